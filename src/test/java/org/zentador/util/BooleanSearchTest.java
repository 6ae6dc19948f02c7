/*
 * Fixes the query language of BooleanSearch through its three entry points: compile,
 * compileLenient and matches. The tests pin down operator precedence, the spellings of NOT, quoted
 * phrases, case-insensitive keywords and matching, null text, and which malformed queries strict
 * mode rejects. They also check which leftovers lenient mode trims. Each test compiles a query
 * once and probes the resulting Predicate with short texts, so a grammar change shows up as a
 * flipped assertion.
 */
package org.zentador.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Predicate;
import org.junit.jupiter.api.Test;

class BooleanSearchTest {

    @Test
    void compileMatchesTheClassJavadocExample() {
        Predicate<String> query = BooleanSearch.compile("int AND dts AND (stream2 OR stream3)");
        assertTrue(query.test("intermediate dts stream2"));
        assertFalse(query.test("dts"));
    }

    @Test
    void compileLenientBehavesAsTheJavadocTableInterpretsEachQuery() {
        // Each row pairs a query as typed with the well-formed query that compileLenient should
        // treat it as.
        String[][] usedAndInterpreted = {
            {"cat  dog  AND", "cat AND dog"},
            {"cat AND (dog", "cat AND (dog)"},
            {"cat AND dog OR", "cat AND dog"},
            {"cat AND dog AND AND", "cat AND dog"},
        };
        for (String[] pair : usedAndInterpreted) {
            Predicate<String> lenient = BooleanSearch.compileLenient(pair[0]);
            Predicate<String> strict = BooleanSearch.compile(pair[1]);
            // The empty string is included so that both predicates must also agree on text that
            // contains no term.
            for (String text : new String[] {"cat", "dog", "cat dog", ""}) {
                assertEquals(strict.test(text), lenient.test(text), pair[0] + " on " + text);
            }
        }
        // Lenient mode does not discard a stray closing parenthesis, so this query still fails.
        assertThrows(IllegalArgumentException.class, () -> BooleanSearch.compileLenient("cat AND dog)"));
    }

    @Test
    void matchesCompilesAndTestsOneString() {
        assertTrue(BooleanSearch.matches("cat -dog", "Cat"));
        assertFalse(BooleanSearch.matches("cat -dog", "cat dog"));
    }

    @Test
    void notBindsTighterThanAndWhichBindsTighterThanOr() {
        // With AND binding tighter, this reads as a OR (b AND c), so "b" alone fails and "b c"
        // passes.
        Predicate<String> orOfAnd = BooleanSearch.compile("a OR b c");
        assertTrue(orOfAnd.test("a"));
        assertFalse(orOfAnd.test("b"));
        assertTrue(orOfAnd.test("b c"));
        // NOT applies only to a, giving (NOT a) AND b, so the text "a" fails both halves.
        assertFalse(BooleanSearch.compile("NOT a b").test("a"));
        Predicate<String> grouped = BooleanSearch.compile("(a OR b) c");
        assertFalse(grouped.test("a"));
        assertTrue(grouped.test("a c"));
    }

    @Test
    void notIsAKeywordALeadingDashOrStackedButADashInsideAWordIsLiteral() {
        assertFalse(BooleanSearch.compile("cat NOT dog").test("cat dog"));
        assertTrue(BooleanSearch.compile("cat -dog").test("cat"));
        Predicate<String> doubleNot = BooleanSearch.compile("NOT NOT cat");
        assertTrue(doubleNot.test("cat"));
        assertFalse(doubleNot.test("dog"));
        // The dash is not leading, so it stays part of the term, and "stream" lacks the "-2".
        Predicate<String> dashed = BooleanSearch.compile("stream-2");
        assertTrue(dashed.test("stream-2"));
        assertFalse(dashed.test("stream"));
    }

    @Test
    void quotedPhrasesKeepSpacesAndParenthesesAndMakeKeywordsTerms() {
        Predicate<String> phrase = BooleanSearch.compile("\"sounds (like)\"");
        assertTrue(phrase.test("it sounds (like) rain"));
        assertFalse(phrase.test("sounds like"));
        // Quoting turns a keyword into a plain term, so this matches the word "and" in the text.
        Predicate<String> quotedKeyword = BooleanSearch.compile("\"and\"");
        assertTrue(quotedKeyword.test("this and that"));
        assertFalse(quotedKeyword.test("this or that"));
    }

    @Test
    void keywordsAreRecognisedInAnyCase() {
        assertTrue(BooleanSearch.compile("cat Or dog").test("dog"));
        assertFalse(BooleanSearch.compile("cat and dog").test("cat"));
        assertTrue(BooleanSearch.compile("cat not dog").test("cat"));
    }

    @Test
    void matchingIgnoresCaseAndTakesNullTextAsEmpty() {
        assertTrue(BooleanSearch.compile("CAT").test("a cat"));
        assertTrue(BooleanSearch.compile("cat").test("A CAT"));
        // Null text counts as empty, so a required term is absent, while a negated term is
        // satisfied.
        assertFalse(BooleanSearch.compile("cat").test(null));
        assertTrue(BooleanSearch.compile("-cat").test(null));
    }

    @Test
    void emptyQueryMatchesEverything() {
        assertTrue(BooleanSearch.compile("  ").test("anything"));
    }

    @Test
    void lenientTrimsUntilNoLeftoverRemainsAndMayLeaveNothing() {
        // The dangling "(" is trimmed first, which exposes a dangling "AND" that is trimmed too,
        // leaving just "cat".
        Predicate<String> trimmedTwice = BooleanSearch.compileLenient("cat AND (");
        assertTrue(trimmedTwice.test("cat"));
        assertFalse(trimmedTwice.test("dog"));
        // Trimming removes every token here, and the remaining empty query matches any text.
        assertTrue(BooleanSearch.compileLenient("NOT (").test("anything"));
    }

    @Test
    void nullQueryIsRejectedByBothCompileCalls() {
        assertThrows(IllegalArgumentException.class, () -> BooleanSearch.compile(null));
        assertThrows(IllegalArgumentException.class, () -> BooleanSearch.compileLenient(null));
    }

    @Test
    void unterminatedQuoteIsRejectedStrictlyAndTakesTheRestLeniently() {
        assertThrows(IllegalArgumentException.class, () -> BooleanSearch.compile("\"sounds (like"));
        // The unterminated quote runs to the end of the query, so the phrase is "sounds (like"
        // with its parenthesis kept literal.
        Predicate<String> lenient = BooleanSearch.compileLenient("\"sounds (like");
        assertTrue(lenient.test("it sounds (like"));
        assertFalse(lenient.test("sounds"));
    }

    @Test
    void unbalancedParenthesesAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> BooleanSearch.compile("(cat"));
        assertThrows(IllegalArgumentException.class, () -> BooleanSearch.compile("cat )"));
    }

    @Test
    void anOperatorWithoutItsTermIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> BooleanSearch.compile("cat AND"));
        assertThrows(IllegalArgumentException.class, () -> BooleanSearch.compile("AND cat"));
    }

    @Test
    void lenientStillRejectsInvalidInputThatIsNotATrailingLeftover() {
        // The doubled OR sits in the middle rather than at the end, so trimming does not apply and
        // the query is rejected.
        assertThrows(IllegalArgumentException.class, () -> BooleanSearch.compileLenient("cat OR OR dog"));
    }
}
