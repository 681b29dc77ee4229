package coldfusion.regex.oro;

/**
 * An input string and the offset from which the next search starts.
 */
public class PatternMatcherInput {

    final String input;
    /** Where the next search starts; {@link PatternMatcher} moves it past each match. */
    int currentOffset;

    public PatternMatcherInput(String input) {
        this.input = input;
    }

    /**
     * The whole input, a String.
     */
    public Object getInput() {
        return input;
    }
}
