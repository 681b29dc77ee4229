package coldfusion.regex.oro;

import java.util.regex.Matcher;

/**
 * Finds matches of a {@link Pattern} in a {@link PatternMatcherInput}, on
 * the JDK regex engine. While it matches it polls the thread's installed
 * {@link MatchCancellation} at every character the engine reads, and throws
 * {@link MatchInterruptedException} once that token is cancelled.
 */
public class PatternMatcher {

    private MatchResult match;

    /**
     * Searches {@code input} for the next match of {@code pattern}, starting
     * at the input's current offset. On success the match is kept (see
     * {@link #getMatch()}) and the offset moves to its end, or one past it for
     * an empty match, so repeated calls walk through every match.
     */
    public boolean contains(PatternMatcherInput input, Pattern pattern) {
        match = null;
        String text = input.input;
        int from = input.currentOffset;
        if (from > text.length()) {
            return false;
        }
        MatchCancellation token = MatchCancellation.installed();
        CharSequence subject = text;
        if (token != null) {
            if (token.isCancelled()) {
                throw new MatchInterruptedException();
            }
            subject = new PolledText(text, token);
        }
        Matcher m = pattern.compiled().matcher(subject);
        if (!m.find(from)) {
            return false;
        }
        int n = m.groupCount() + 1;
        int[] begin = new int[n];
        int[] end = new int[n];
        for (int g = 0; g < n; g++) {
            begin[g] = m.start(g);
            end[g] = m.end(g);
        }
        match = new MatchResult(text, begin, end);
        input.currentOffset = end[0] == begin[0] ? end[0] + 1 : end[0];
        return true;
    }

    /**
     * The match found by the last successful {@link #contains}, else null.
     */
    public MatchResult getMatch() {
        return match;
    }

    /**
     * The input as the engine reads it: each character read first checks the
     * token.
     */
    private static final class PolledText implements CharSequence {
        private final String text;
        private final int offset;
        private final int length;
        private final MatchCancellation token;

        PolledText(String text, MatchCancellation token) {
            this(text, 0, text.length(), token);
        }

        private PolledText(String text, int offset, int length, MatchCancellation token) {
            this.text = text;
            this.offset = offset;
            this.length = length;
            this.token = token;
        }

        @Override
        public char charAt(int index) {
            if (token.isCancelled()) {
                throw new MatchInterruptedException();
            }
            return text.charAt(offset + index);
        }

        @Override
        public int length() {
            return length;
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return new PolledText(text, offset + start, end - start, token);
        }

        @Override
        public String toString() {
            return text.substring(offset, offset + length);
        }
    }
}
