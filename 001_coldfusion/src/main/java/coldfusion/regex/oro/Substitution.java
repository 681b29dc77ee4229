package coldfusion.regex.oro;

/**
 * Produces the text put in place of one match during a replace.
 */
public interface Substitution {

    /**
     * Appends the replacement for {@code match} to {@code appendBuffer}.
     *
     * @param substitutionCount the number of this substitution, counting from 1
     * @param originalInput     the input being searched
     * @param matcher           the matcher that found the match
     * @param pattern           the pattern that matched
     */
    void appendSubstitution(StringBuffer appendBuffer, MatchResult match, int substitutionCount,
            PatternMatcherInput originalInput, PatternMatcher matcher, Pattern pattern);
}
