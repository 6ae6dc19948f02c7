/*
 * Reads an optional "--lenient" flag and a query from the arguments, compiles the query into a
 * line filter with BooleanSearch, and echoes the matching lines of standard input; a query
 * rejected by compilation ends the run with exit status 1.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.function.Predicate;
import org.zentador.util.BooleanSearch;

// Prints each line of standard input that matches the query. Run after the build:
// java -cp target/classes example/Example.java [--lenient] QUERY < lines.txt
public class Example {

    public static void main(String[] args) throws IOException {
        boolean lenient = args.length > 0 && args[0].equals("--lenient");
        // The query is always the last argument; with no arguments, or only "--lenient", the
        // length test fails (for example 1 > 1 is false) and the query is "".
        String query = args.length > (lenient ? 1 : 0) ? args[args.length - 1] : "";
        Predicate<String> filter;
        try {
            filter = lenient ? BooleanSearch.compileLenient(query) : BooleanSearch.compile(query);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            // The return is never reached at run time, but without it the compiler would see
            // filter as possibly unassigned in the read loop.
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (filter.test(line)) {
                System.out.println(line);
            }
        }
    }
}
