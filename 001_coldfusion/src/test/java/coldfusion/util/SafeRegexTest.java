/*
 * Checks SafeRegex, which matches with RE2/J where it can and otherwise falls back to the JDK
 * engine under a time limit. It also checks regexGate, which refuses null patterns, patterns
 * longer than 1000 characters, subjects longer than 100000 characters and patterns whose counted
 * repetition would expand past 100000. runWithMatchBudget sets one deadline for everything run
 * inside it, nested calls included.
 */
package coldfusion.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SafeRegexTest {

    /**
     * The backreference keeps this pattern off RE2/J, and the nested star makes the JDK engine
     * backtrack exponentially over a subject of a's that has no b.
     */
    private static final String CATASTROPHIC = "(a*)*b\\1";
    private static final String RUNAWAY_SUBJECT = "a".repeat(40) + "!";

    @Test
    void matchesOnRe2OrJdkAndStopsRunawayMatches() {
        assertNotNull(SafeRegex.getRe2Pattern("a+b", true));
        assertTrue(SafeRegex.matches("a+b", "aaab", true));
        // The last argument selects case-sensitive matching, so "AAAB" fails here and matches once
        // it is false.
        assertFalse(SafeRegex.matches("a+b", "AAAB", true));
        assertTrue(SafeRegex.matches("a+b", "AAAB", false));
        // RE2/J refuses backreferences; the JDK engine takes them
        assertNull(SafeRegex.getRe2Pattern("(a)\\1", true));
        assertTrue(SafeRegex.matches("(a)\\1", "aa", true));
        assertFalse(SafeRegex.matches("(a)\\1", "ab", true));
        // A pattern that cannot be parsed yields false rather than an exception.
        assertFalse(SafeRegex.matches("(", "(", true));

        long start = System.nanoTime();
        assertFalse(SafeRegex.matches(CATASTROPHIC, RUNAWAY_SUBJECT, true));
        // The runaway match must give up within three seconds.
        assertTrue(System.nanoTime() - start < 3_000_000_000L);
    }

    @Test
    void gateRefusesOversizedInputsAndExpansion() {
        assertTrue(SafeRegex.regexGate("a{5000}", "x"));
        // 5000 alone fits the expansion budget, but 5000 times 5000 is far past it.
        assertFalse(SafeRegex.regexGate("a{5000}{5000}", "x"));
        assertFalse(SafeRegex.regexGate("a".repeat(1001), "x"));
        assertFalse(SafeRegex.regexGate("a", "x".repeat(100_001)));
        assertFalse(SafeRegex.regexGate(null, "x"));
        // Keeps only the first 100000 characters.
        assertEquals(100_000, SafeRegex.boundedPrefix("x".repeat(100_001)).length());
    }

    @Test
    void budgetIsSharedAcrossNestedCalls() {
        boolean[] seen = new boolean[3];
        SafeRegex.runWithMatchBudget(() -> {
            seen[0] = SafeRegex.regexGate("a", "a");
            // the runaway match uses up the whole deadline of the call
            SafeRegex.matches(CATASTROPHIC, RUNAWAY_SUBJECT, true);
            SafeRegex.runWithMatchBudget(() -> seen[1] = SafeRegex.regexGate("a", "a"));
            seen[2] = SafeRegex.matches("a", "a", true);
        });
        // Once the deadline is spent, gate checks and matches fail in the same scope and in nested
        // ones. After the outer scope exits, matching works again.
        assertArrayEquals(new boolean[] {true, false, false}, seen);
        assertTrue(SafeRegex.matches("a", "a", true));
    }

    @Test
    void expansionEstimator() {
        // counted quantifiers multiply, chained ones too; {n,} counts n + 1
        assertTrue(SafeRegex.withinExpansionBudget("a{100000}"));
        assertFalse(SafeRegex.withinExpansionBudget("a{100001}"));
        // (ab) counts 2, times 5, times 10000 gives exactly 100000.
        assertTrue(SafeRegex.withinExpansionBudget("(ab){5}{10000}"));
        assertFalse(SafeRegex.withinExpansionBudget("(ab){5}{10001}"));
        // a{100000,} counts 100001, and a range counts its upper bound.
        assertFalse(SafeRegex.withinExpansionBudget("a{100000,}"));
        assertFalse(SafeRegex.withinExpansionBudget("a{2,100001}"));
        // Braces without a number are not counted as quantifiers, and * and + do not push the
        // estimate over.
        assertTrue(SafeRegex.withinExpansionBudget("a{x}b*c+?" + "{".repeat(3)));
        // A count too large for a number fails instead of overflowing.
        assertFalse(SafeRegex.withinExpansionBudget("a{99999999999999999999}"));
        // Alternatives add up: 1 for a plus 100000 for b{100000} is one over.
        assertFalse(SafeRegex.withinExpansionBudget("a|b{100000}"));
        // nesting past the depth limit
        assertTrue(SafeRegex.withinExpansionBudget("(".repeat(500) + "a" + ")".repeat(500)));
        assertFalse(SafeRegex.withinExpansionBudget("(".repeat(501) + "a" + ")".repeat(501)));
        // a character class counts one, whatever it holds
        assertTrue(SafeRegex.withinExpansionBudget("[]{}\\]a-z]{100000}"));
        // One for the class plus 100000 for b{100000} is one over.
        assertFalse(SafeRegex.withinExpansionBudget("[ab]b{100000}"));
        // group prefixes are not content; empty groups count one
        assertTrue(SafeRegex.withinExpansionBudget("(?:ab){50000}"));
        assertTrue(SafeRegex.withinExpansionBudget("(?<name>ab){50000}"));
        // The lookbehind's two characters plus 2 × 49999 make exactly 100000.
        assertTrue(SafeRegex.withinExpansionBudget("(?<=ab)(?i:ab){49999}"));
        assertFalse(SafeRegex.withinExpansionBudget("(?i:abc){50000}"));
        // The flag group adds nothing and the empty group counts one, so 100001 repetitions exceed
        // the budget.
        assertFalse(SafeRegex.withinExpansionBudget("(?i)(){100001}"));
    }
}
