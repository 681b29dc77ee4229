package coldfusion.regex.oro;

/**
 * One match: the offsets of the whole match (group 0) and of each group in
 * the input. A group that took no part in the match has offsets -1.
 */
public final class MatchResult {

    private final String input;
    private final int[] begin;
    private final int[] end;

    MatchResult(String input, int[] begin, int[] end) {
        this.input = input;
        this.begin = begin;
        this.end = end;
    }

    /**
     * The number of groups, the whole match included.
     */
    public int groups() {
        return begin.length;
    }

    public int beginOffset(int group) {
        return begin[group];
    }

    public int endOffset(int group) {
        return end[group];
    }

    /**
     * The text of {@code group}, or null when it took no part in the match.
     */
    public String group(int group) {
        return begin[group] < 0 ? null : input.substring(begin[group], end[group]);
    }

    /**
     * The text of the whole match.
     */
    @Override
    public String toString() {
        return group(0);
    }
}
