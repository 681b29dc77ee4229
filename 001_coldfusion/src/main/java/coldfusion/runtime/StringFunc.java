package coldfusion.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import coldfusion.regex.oro.MatchResult;
import coldfusion.regex.oro.Pattern;
import coldfusion.regex.oro.PatternMatcher;
import coldfusion.regex.oro.PatternMatcherInput;
import coldfusion.regex.oro.Substitution;
import coldfusion.util.SafeRegex;

/**
 * The runtime's string functions. The regex ones run on coldfusion.regex.oro, each call under
 * one SafeRegex budget: the pattern and subject pass SafeRegex's gate first, and the match is
 * stopped when it runs past the budget.
 */
public final class StringFunc {
    private StringFunc() {
    }

    /**
     * Replaces the first ("ONE") or every ("ALL") match of {@code regex} in {@code string} with
     * {@code substring}, in which \0 to \9 stand for the text of the match and its groups.
     */
    public static String REReplace(String string, String regex, String substring, String scope, boolean caseSensitive) {
        final String replacement = substring == null ? "" : substring;
        return reReplace(string, regex, scope, caseSensitive,
                (buffer, match, count, input, matcher, pattern) -> appendReplacement(buffer, match, replacement));
    }

    /**
     * Replaces the first ("ONE") or every ("ALL") match of {@code regex} in {@code string} with
     * the result of {@code callback}, which is called for each match with the match struct (see
     * {@link #parseREFindResult}, plus "matches", the matched text), the 0-based offset of the
     * match, the input and the substitution's number. An exception of the callback reaches the
     * caller wrapped in a RuntimeWrapper.
     */
    public static String REReplace(String string, String regex, UDFMethod callback, String scope, boolean caseSensitive) {
        return reReplace(string, regex, scope, caseSensitive, new UDFMethodSubstitution(callback));
    }

    /**
     * Replaces the first ("ONE") or every ("ALL") occurrence of {@code substring1} in
     * {@code string} with {@code substring2}, matching case.
     */
    public static String Replace(String string, String substring1, String substring2, String scope) {
        boolean all = isAll(scope);
        if (string == null || substring1 == null || substring1.isEmpty())
            return string;
        String with = substring2 == null ? "" : substring2;
        StringBuilder sb = new StringBuilder(string.length());
        int from = 0;
        int at;
        while ((at = string.indexOf(substring1, from)) >= 0) {
            sb.append(string, from, at).append(with);
            from = at + substring1.length();
            if (!all)
                break;
        }
        return sb.append(string, from, string.length()).toString();
    }

    /**
     * The match as a struct: "pos" and "len" hold the 1-based position and the length of the
     * whole match and then of each group (0 and 0 for a group that took no part), and, when
     * {@code withText} is true, "match" holds their texts ("" for a group that took no part).
     */
    public static Struct parseREFindResult(MatchResult result, boolean withText) {
        List<Object> pos = new ArrayList<Object>();
        List<Object> len = new ArrayList<Object>();
        List<Object> text = new ArrayList<Object>();
        for (int g = 0; g < result.groups(); g++) {
            int begin = result.beginOffset(g);
            boolean took = begin >= 0;
            pos.add(took ? begin + 1 : 0);
            len.add(took ? result.endOffset(g) - begin : 0);
            text.add(took ? result.group(g) : "");
        }
        Struct s = new Struct();
        s.put("pos", pos);
        s.put("len", len);
        if (withText)
            s.put("match", text);
        return s;
    }

    private static boolean isAll(String scope) {
        if ("ALL".equalsIgnoreCase(scope))
            return true;
        if ("ONE".equalsIgnoreCase(scope))
            return false;
        throw new ApplicationException("The scope " + scope + " is not valid: use ONE or ALL.");
    }

    private static String reReplace(final String string, final String regex, String scope, final boolean caseSensitive,
            final Substitution substitution) {
        final boolean all = isAll(scope);
        final String[] result = new String[1];
        SafeRegex.runWithMatchBudget(() -> {
            // The gate runs before the pattern is compiled, so an oversized or over-expanding
            // pattern is never compiled.
            if (!SafeRegex.regexGate(regex, string))
                throw new ApplicationException("The regular expression or the string exceeds the regex limits.");
            Pattern pattern;
            try {
                pattern = new Pattern(regex, caseSensitive);
            } catch (PatternSyntaxException e) {
                throw new ApplicationException("Malformed regular expression " + regex + ": " + e.getDescription());
            }
            result[0] = SafeRegex.runOroBounded(() -> substitute(string, pattern, substitution, all), null);
        });
        if (result[0] == null)
            throw new ApplicationException("The regular expression " + regex + " ran past its time budget.");
        return result[0];
    }

    private static String substitute(String string, Pattern pattern, Substitution substitution, boolean all) {
        PatternMatcher matcher = new PatternMatcher();
        PatternMatcherInput input = new PatternMatcherInput(string);
        StringBuffer sb = new StringBuffer(string.length());
        int last = 0;
        int count = 0;
        while (matcher.contains(input, pattern)) {
            MatchResult match = matcher.getMatch();
            sb.append(string, last, match.beginOffset(0));
            substitution.appendSubstitution(sb, match, ++count, input, matcher, pattern);
            last = match.endOffset(0);
            if (!all)
                break;
        }
        return sb.append(string, last, string.length()).toString();
    }

    private static void appendReplacement(StringBuffer buffer, MatchResult match, String replacement) {
        for (int i = 0; i < replacement.length(); i++) {
            char c = replacement.charAt(i);
            char next = i + 1 < replacement.length() ? replacement.charAt(i + 1) : ' ';
            if (c == '\\' && next >= '0' && next <= '9') {
                int group = replacement.charAt(++i) - '0';
                String text = group < match.groups() ? match.group(group) : null;
                if (text != null)
                    buffer.append(text);
            } else {
                buffer.append(c);
            }
        }
    }
}
