package org.zentador.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Compiles small Boolean search expressions into a {@link Predicate} that
 * tests whether a string matches. The syntax supports:
 * <ul>
 * <li>Terms (whitespace separated) combined with the case-insensitive
 *     operators {@code AND}, {@code OR} and {@code NOT} (NOT may also be
 *     written as a leading {@code -}). Adjacent terms are implicitly ANDed.</li>
 * <li>Grouping with parentheses.</li>
 * <li>Terms that contain spaces or parentheses, enclosed in double quotes,
 *     e.g. {@code "sounds (like)"}.</li>
 * </ul>
 * Matching is case-insensitive substring matching against the target string.
 * For example, the query {@code int AND dts AND (stream2 OR stream3)} is true for
 * the string {@code intermediate dts stream2}, but not for {@code dts} alone.<br><br>
 * Missing terms can partially be recovered with {@code compileLenient }. 
 * These are some examples in which the used query and the interpreted query are shown:
 * <ul>
 * <li> {@code   cat  dog  AND}  ...  {@code  cat AND dog}
 * <li> {@code   cat AND (dog}   ...  {@code  cat AND (dog)}
 * <li> {@code   cat AND dog) }  ...  {@code  cat AND dog      (ends with error, cannot be removed)}
 * <li> {@code   cat AND dog OR}  ...  {@code  cat AND dog}
 * <li> {@code   cat AND dog AND AND}  ...  {@code  cat AND dog} 
 * </ul>
 */
public final class BooleanSearch {

    private BooleanSearch() {
    }

    /**
     * Compile the query into a case-insensitive predicate.
     *
     * @param query the Boolean search expression; empty matches everything
     * @return a predicate to apply to candidate strings
     * @throws IllegalArgumentException if the expression is malformed
     */
    public static Predicate<String> compile(String query) {
        if (query == null) {
            throw new IllegalArgumentException("Query must not be null");
        }
        return compileTokens(tokenize(query));
    }

    /**
     * Compile a query, tolerating partially entered expressions
     * (e.g. {@code cat AND}) so that they still match something reasonable
     * instead of failing. Trailing operators and open parentheses
     * are dropped, unclosed parentheses are closed, an unterminated
     * quoted phrase is accepted, and other invalid input is still rejected.
     *
     * @param query the Boolean search expression; must not be null
     * @return a predicate to apply to candidate strings
     */
    public static Predicate<String> compileLenient( String query ) {
        if (query == null) {
            throw new IllegalArgumentException("Query must not be null");
        }
        List<Token> tokens = tokenize(query, true);
        boolean changed;
        // Repeat the trimming, because dropping a trailing "(" can expose another operator; "cat
        // AND (" loses the "(" first and then the AND.
        do {
            changed = false;
            // remove dangling operators at the end, e.g. "cat AND".
            while (!tokens.isEmpty()) {
                Type last = tokens.get(tokens.size() - 1).type;
                if (last == Type.AND || last == Type.OR || last == Type.NOT) {
                    tokens.remove(tokens.size() - 1);
                    changed = true;
                    continue;
                }
                break;
            }
            // remove a trailing open parenthesis, e.g. "cat AND (".
            if (!tokens.isEmpty() && tokens.get(tokens.size() - 1).type == Type.LPAREN) {
                tokens.remove(tokens.size() - 1);
                changed = true;
                continue;
            }
        } while (changed);

        // close dangling parentheses
        int depth = 0;
        for (Token token : tokens) {
            if (token.type == Type.LPAREN) {
                depth++;
            } else if (token.type == Type.RPAREN) {
                if (--depth < 0) {
                    throw new IllegalArgumentException("Unexpected closing ')'");
                }
            }
        }
        while (depth-- > 0) {
            tokens.add(new Token(Type.RPAREN, ")"));
        }
        // If trimming removed every token, the query compiles to a predicate that matches
        // everything.
        return compileTokens(tokens);
    }

    private static Predicate<String> compileTokens(List<Token> tokens) {
        Parser parser = new Parser(tokens);
        // An empty token list can't be parsed, since parsePrimary needs at least one term, so it
        // matches everything instead.
        if (tokens.isEmpty()) {
            return text -> true;
        }
        Predicate<String> result = parser.parseOr();
        // Leftover tokens mean the expression ended early, e.g. the ")" in "cat )".
        if (parser.peek() != null) {
            throw new IllegalArgumentException("Unexpected token: "
                    + parser.peek().value);
        }
        // The text is lowercased once per test with Locale.ROOT, matching how terms are
        // lowercased, so matching doesn't depend on the default locale. A null text is treated as
        // empty.
        return text -> result.test(text == null ? "" : text.toLowerCase(Locale.ROOT));
    }

    /**
     * Convenience method: compile the query and test a single string.
     */
    public static boolean matches(String query, String text) {
        // This compiles the query again on every call; keep the result of compile when testing
        // many strings.
        return compile(query).test(text);
    }

    // Syntax:
    //   expression := orExpr
    //   orExpr     := andExpr ( 'OR' andExpr )*
    //   andExpr    := notExpr ( 'AND' notExpr )*  (implicit AND allowed between terms)
    //   notExpr    := 'NOT' notExpr | '-' notExpr | primary
    //   primary    := term | '(' orExpr ')'
    private enum Type {
        WORD, AND, OR, NOT, LPAREN, RPAREN
    }

    private static final class Token {

        final Type type;
        final String value;

        Token(Type type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    private static List<Token> tokenize(String query) {
        return tokenize(query, false);
    }

    /**
     * When lenient is true, a quote with no closing quote takes the rest of the query as the
     * phrase instead of throwing.
     */
    private static List<Token> tokenize( String query, boolean lenient ) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < query.length()) {
            char ch = query.charAt(i);
            if (Character.isWhitespace(ch)) {
                i++;
            } else if (ch == '(' || ch == ')') {
                tokens.add(new Token(ch == '(' ? Type.LPAREN : Type.RPAREN, Character.toString(ch)));
                i++;
            } else if (ch == '"') {
                i++;
                int start = i;
                while (i < query.length() && query.charAt(i) != '"') {
                    i++;
                }
                if (i == query.length() && !lenient) {
                    throw new IllegalArgumentException("Unterminated quoted phrase");
                }
                // An empty pair of quotes yields an empty term, which String.contains reports as
                // present in every string.
                tokens.add(new Token(Type.WORD, query.substring(start, i)));
                if (i < query.length()) {
                    i++;
                }
            } else if (ch == '-') {
                // a leading dash means NOT; a dash inside a word (e.g. stream-2) stays part of the word
                tokens.add(new Token(Type.NOT, "-"));
                i++;
            } else {
                int start = i;
                // A word ends only at whitespace or a parenthesis, so dashes and quotes inside it
                // stay part of the term, e.g. ab"c is one word.
                while (i < query.length()
                        && !Character.isWhitespace(query.charAt(i))
                        && query.charAt(i) != '(' && query.charAt(i) != ')') {
                    i++;
                }
                String word = query.substring(start, i);
                Type type;
                // Keywords are recognised in any case, so "and" and "Or" are operators; quote them
                // to search for the words themselves.
                switch (word.toUpperCase(Locale.ROOT)) {
                    case "AND":
                        type = Type.AND;
                        break;
                    case "OR":
                        type = Type.OR;
                        break;
                    case "NOT":
                        type = Type.NOT;
                        break;
                    default:
                        type = Type.WORD;
                        break;
                }
                tokens.add(new Token(type, word));
            }
        }
        return tokens;
    }

    /**
     * The method order sets precedence: NOT binds tighter than AND, and AND tighter than OR, so "a
     * OR b c" means a OR (b AND c).
     */
    private static final class Parser {

        final List<Token> tokens;
        int pos;

        Parser(List<Token> tokens) {
            this.tokens = tokens;
        }

        /**
         * Returns null at the end of the token list; callers treat that as end of input.
         */
        Token peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        boolean accept(Type type) {
            if (peek() != null && peek().type == type) {
                pos++;
                return true;
            }
            return false;
        }

        Predicate<String> parseOr() {
            Predicate<String> left = parseAnd();
            while (accept(Type.OR)) {
                left = left.or(parseAnd());
            }
            return left;
        }

        Predicate<String> parseAnd() {
            Predicate<String> left = parseNot();
            while (true) {
                if (accept(Type.AND)) {
                    left = left.and(parseNot());
                } else if (peek() != null
                        && (peek().type == Type.WORD || peek().type == Type.LPAREN
                        || peek().type == Type.NOT)) {
                    // implicit AND between adjacent terms
                    left = left.and(parseNot());
                } else {
                    break;
                }
            }
            return left;
        }

        Predicate<String> parseNot() {
            // Recursion lets NOT stack; "NOT NOT cat" is the same as "cat".
            if (accept(Type.NOT)) {
                return parseNot().negate();
            }
            return parsePrimary();
        }

        private Predicate<String> parsePrimary() {
            if (accept(Type.LPAREN)) {
                Predicate<String> inner = parseOr();
                if (!accept(Type.RPAREN)) {
                    throw new IllegalArgumentException("Missing closing ')'");
                }
                return inner;
            }
            Token token = peek();
            if (token == null || token.type != Type.WORD) {
                throw new IllegalArgumentException("Expected a search term or '('");
            }
            pos++;
            // The term is lowercased once here, and the text is lowercased in compileTokens before
            // the test.
            String term = token.value.toLowerCase(Locale.ROOT);
            return text -> text.contains(term);
        }
    }
}
