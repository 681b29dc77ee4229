package coldfusion.regex.oro;

/**
 * Thrown by {@link PatternMatcher} when the installed
 * {@link MatchCancellation} is cancelled during a match.
 */
public class MatchInterruptedException extends RuntimeException {

    public MatchInterruptedException() {
        // No stack trace: it is thrown from deep inside a match and only
        // tells the caller that the match was stopped.
        super("regex match cancelled", null, false, false);
    }
}
