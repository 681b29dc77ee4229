package coldfusion.regex.oro;

/**
 * A compiled regular expression.
 */
public final class Pattern {

    private final java.util.regex.Pattern compiled;

    /**
     * Compiles {@code regex}.
     *
     * @throws java.util.regex.PatternSyntaxException when the expression is malformed
     */
    public Pattern(String regex, boolean caseSensitive) {
        this.compiled = java.util.regex.Pattern.compile(regex,
                caseSensitive ? 0 : java.util.regex.Pattern.CASE_INSENSITIVE);
    }

    java.util.regex.Pattern compiled() {
        return compiled;
    }
}
