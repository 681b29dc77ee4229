package coldfusion.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Dialect-aware lexical scanner for multi-statement SQL.
 *
 * <p>Splits on {@code ;} using a lexical pass that understands comments and quoting
 * per dialect so a {@code ;} inside a comment or a string does not end a statement.
 * MySQL honors backslash string escapes, PostgreSQL does so in {@code E'...'} strings.
 * SQL Server supports nested block comments and bracketed identifiers; Oracle has
 * {@code q'...'} alternative literals.
 */
final class SqlStatementParser {

    private SqlStatementParser() {
    }

    /**
     * One top-level SQL statement. {@code text} is the raw slice with comments replaced by
     * a space; {@code masked} is the same slice with the contents of string literals removed
     * and non-word characters inside quoted or bracketed identifiers replaced by underscores.
     * {@code dialect} is the scanner profile ({@code mysql}, {@code postgresql},
     * {@code sqlserver}, {@code oracle}, {@code ansi}) that produced it.
     */
    static final class Statement {
        private final String text;
        private final String masked;
        private final String dialect;

        Statement(String text, String masked, String dialect) {
            this.text = text;
            this.masked = masked;
            this.dialect = dialect;
        }

        String text() {
            return text;
        }

        String masked() {
            return masked;
        }

        String dialect() {
            return dialect;
        }

        /**
         * Dialect is left out of equality, so the same slice found by two profiles collapses in
         * the scan's set and keeps the first profile's dialect. hashCode uses the same two fields.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Statement
                    && text.equals(((Statement) o).text)
                    && masked.equals(((Statement) o).masked);
        }

        @Override
        public int hashCode() {
            return 31 * text.hashCode() + masked.hashCode();
        }
    }

    static final class ScanResult {
        private final List<Statement> statements;
        private final boolean hasExecutableComment;

        ScanResult(List<Statement> statements, boolean hasExecutableComment) {
            this.statements = statements;
            this.hasExecutableComment = hasExecutableComment;
        }

        List<Statement> statements() {
            return statements;
        }

        boolean hasExecutableComment() {
            return hasExecutableComment;
        }
    }

    /** Dialect-specific lexical features a scanner profile can enable. */
    private enum LexFeature {
        HASH_COMMENT,          // '#'-to-end-of-line comments (MySQL)
        BACKSLASH_ESCAPES,     // backslash escapes inside quoted text (MySQL)
        DASH_NEEDS_SPACE,      // '--' starts a comment only before whitespace or a control char (MySQL)
        NESTED_COMMENTS,       // /* ... /* ... */ ... */ (PostgreSQL/SQL Server)
        DOLLAR_QUOTES,         // $tag$ ... $tag$ literals (PostgreSQL)
        E_STRINGS,             // E'...' strings read their backslashes as escapes (PostgreSQL)
        BRACKET_IDENTIFIERS,   // [...] identifiers with ]] escapes (SQL Server)
        EXEC_COMMENTS,         // /*! / /*!NNNNN executable comments (MySQL)
        Q_QUOTES               // Oracle alternative literals q'X ... X'
    }

    private static final class Profile {
        private final String name;
        private final Set<LexFeature> features;

        Profile(String name, Set<LexFeature> features) {
            this.name = name;
            this.features = features;
        }

        String name() {
            return name;
        }

        Set<LexFeature> features() {
            return features;
        }

        boolean has(LexFeature f) {
            return features.contains(f);
        }
    }

    private static Profile profile(String name, LexFeature... features) {
        Set<LexFeature> set = EnumSet.noneOf(LexFeature.class);
        for (LexFeature f : features) {
            set.add(f);
        }
        return new Profile(name, set);
    }

    private static final Profile MYSQL = profile("mysql",
            LexFeature.HASH_COMMENT, LexFeature.BACKSLASH_ESCAPES,
            LexFeature.DASH_NEEDS_SPACE, LexFeature.EXEC_COMMENTS);
    private static final Profile POSTGRES = profile("postgresql",
            LexFeature.NESTED_COMMENTS, LexFeature.DOLLAR_QUOTES,
            LexFeature.E_STRINGS);
    private static final Profile MSSQL = profile("sqlserver",
            LexFeature.NESTED_COMMENTS, LexFeature.BRACKET_IDENTIFIERS);
    private static final Profile ORACLE = profile("oracle",
            LexFeature.Q_QUOTES);
    private static final Profile ANSI = profile("ansi");

    /** Scanner profiles, in the order they are tried. */
    private static final List<Profile> PROFILES = Collections.unmodifiableList(Arrays.asList(
            MYSQL, POSTGRES, MSSQL, ORACLE, ANSI));

    /**
     * Upper bound for the scanner's initial buffer capacity. The scan itself stays
     * correct past this size, so input length is not a statement-splitting limit.
     */
    private static final int MAX_INITIAL_CAPACITY = 8192;

    /**
     * Scans the sql under every applicable profile and collects the distinct top-level
     * statements. Stops after the first profile that finds an executable comment.
     */
    static ScanResult scan(String sql) {
        // Null scans as "". The always-applicable ANSI pass turns that into one empty statement.
        String s = sql == null ? "" : sql;
        // LinkedHashSet keeps first-seen order and drops statements that several profiles split
        // identically.
        Set<Statement> all = new LinkedHashSet<>();
        boolean sawExec = false;
        for (Profile p : PROFILES) {
            if (!profileApplies(p, s)) {
                continue;
            }
            Lexer lexer = new Lexer(s, p, all);
            lexer.run();
            // Stopping is enough because an executable comment already denies the batch before
            // statements are checked.
            if (lexer.sawExec) {
                sawExec = true;
                break;
            }
        }
        return new ScanResult(new ArrayList<>(all), sawExec);
    }

    /**
     * A profile earns a pass only when one of the constructs it interprets may occur in the sql;
     * a profile without features always applies. Every trigger must over-approximate: when in
     * doubt the profile runs, since missing a construct is an unsafe miss while a spurious pass
     * is merely slow.
     */
    private static boolean profileApplies(Profile p, String sql) {
        for (LexFeature f : p.features()) {
            if (featureTrigger(f, sql)) {
                return true;
            }
        }
        // Only a profile without features, ANSI, always applies; "SELECT 1" has none of the
        // triggers and is scanned by ANSI alone.
        return p.features().isEmpty();
    }

    private static boolean featureTrigger(LexFeature f, String sql) {
        switch (f) {
            case HASH_COMMENT:
                return sql.indexOf('#') >= 0;
            case BACKSLASH_ESCAPES:
                return sql.indexOf('\\') >= 0;
            case DASH_NEEDS_SPACE:
                return sql.contains("--");
            case NESTED_COMMENTS:
            case EXEC_COMMENTS:
                return sql.contains("/*");
            case DOLLAR_QUOTES:
                return sql.indexOf('$') >= 0;
            case BRACKET_IDENTIFIERS:
                return sql.indexOf('[') >= 0;
            case E_STRINGS:
                // This over-approximates: any e before a quote counts, including the end of a name
                // such as "type'".
                return hasPrefixedQuote(sql, 'e', 'E');
            case Q_QUOTES:
                return hasPrefixedQuote(sql, 'q', 'Q');
            // A feature without a trigger makes its profile run every time.
            default:
                return true;
        }
    }

    /** Whether some {@code X'} pair has {@code X} equal to {@code lo} or {@code hi}. */
    private static boolean hasPrefixedQuote(String sql, char lo, char hi) {
        // Starts at 1 because the quote needs a preceding character.
        for (int i = 1; i < sql.length(); i++) {
            if (sql.charAt(i) == '\'') {
                char b = sql.charAt(i - 1);
                if (b == lo || b == hi) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Splits under the MySQL profile only and returns the statement texts; for tests. */
    static List<String> splitTopLevelStatementsMySqlForTest(String sql) {
        List<Statement> stmts = new ArrayList<>();
        // Bypasses profile selection and deduplication, so tests see every split, including empty
        // ones.
        new Lexer(sql == null ? "" : sql, MYSQL, stmts).run();
        List<String> out = new ArrayList<>(stmts.size());
        for (Statement s : stmts) {
            out.add(s.text());
        }
        return out;
    }

    /**
     * Returns the leading alphabetic token (case preserved) at the start of {@code stmt}, skipping
     * whitespace and leading parentheses, braces, question marks, and assignment signs. Returns
     * {@code ""} if none.
     */
    static String firstKeyword(String stmt) {
        if (stmt == null) {
            return "";
        }
        int n = stmt.length();
        int i = 0;
        // Example: "{? = call p(?)}" yields "call", so JDBC call escapes classify by their verb.
        while (i < n && isLeadingNoise(stmt.charAt(i))) {
            i++;
        }
        int start = i;
        // Letters only: "drop2 x" yields "drop", and "_x" yields "", which the policy treats as
        // unclassified.
        while (i < n && Character.isLetter(stmt.charAt(i))) {
            i++;
        }
        return stmt.substring(start, i);
    }

    private static boolean isLeadingNoise(char c) {
        return Character.isWhitespace(c) || c == '(' || c == '{' || c == '?' || c == '=';
    }

    private static boolean isIdentPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static final class Lexer {
        private final String sql;
        private final Profile p;
        private final int n;
        private final Collection<Statement> out;
        private final StringBuilder cur;
        private final StringBuilder masked;
        private int i;
        private boolean sawExec;

        Lexer(String sql, Profile p, Collection<Statement> sink) {
            this.sql = sql == null ? "" : sql;
            this.p = p;
            this.n = this.sql.length();
            this.out = sink;
            // Capacity is only a starting hint; the builders grow past it.
            this.cur = new StringBuilder(Math.min(n, MAX_INITIAL_CAPACITY));
            this.masked = new StringBuilder(Math.min(n, MAX_INITIAL_CAPACITY));
        }

        void run() {

            int execDepth = 0; // open MySQL /*! ... */ executable comments
            while (i < n) {
                char c = sql.charAt(i);
                if (p.has(LexFeature.EXEC_COMMENTS) && c == '/' && peek(1) == '*' && isExecOpener(i + 2)) {
                    // /*! body */ (and /*!NNNNN body */, version-gated): its body is live SQL on
                    // MySQL. Only the marker is consumed and reported; the body is lexed as
                    // ordinary SQL.
                    i += 2;
                    if (sql.charAt(i) != '!') {
                        i++;
                    }
                    i++;
                    while (i < n && Character.isDigit(sql.charAt(i))) {
                        i++;
                    }
                    execDepth++;
                    sawExec = true;
                    // Replaces the marker with a space in both copies so neighbouring tokens stay
                    // apart.
                    blank();
                    continue;
                }
                if (execDepth > 0 && c == '*' && peek(1) == '/') {
                    i += 2;
                    execDepth--;
                    blank();
                    continue;
                }
                if (c == '/' && peek(1) == '*') {
                    skipBlockComment();
                    blank();
                    continue;
                }
                // Without DASH_NEEDS_SPACE, any "--" starts a comment.
                if (c == '-' && peek(1) == '-' && (!p.has(LexFeature.DASH_NEEDS_SPACE) || dashCommentFollows())) {
                    skipLine();
                    blank();
                    continue;
                }
                if (p.has(LexFeature.HASH_COMMENT) && c == '#') {
                    skipLine();
                    blank();
                    continue;
                }
                if (c == '\'') {
                    // An Oracle q-quote takes precedence over a plain literal.
                    if (p.has(LexFeature.Q_QUOTES) && isQQuoteStart()) {
                        readQQuote();
                        continue;
                    }
                    // Backslash escapes apply to single-quoted literals on MySQL and, on
                    // PostgreSQL, only after an E prefix.
                    readQuoted('\'', p.has(LexFeature.BACKSLASH_ESCAPES)
                            || (p.has(LexFeature.E_STRINGS) && isEStringPrefix()), true);
                    continue;
                }
                if (c == '"') {
                    // Backslash escapes apply only on profiles with backslash escapes.
                    readQuoted('"', p.has(LexFeature.BACKSLASH_ESCAPES), false);
                    continue;
                }
                if (c == '`') {
                    // Backticks never take backslash escapes and are identifiers, so their word
                    // characters stay in the masked copy.
                    readQuoted('`', false, false);
                    continue;
                }
                if (p.has(LexFeature.BRACKET_IDENTIFIERS) && c == '[') {
                    readBracketIdentifier();
                    continue;
                }
                // When the $ is not a dollar-quote opener nothing is consumed, and it falls
                // through as an ordinary character.
                if (p.has(LexFeature.DOLLAR_QUOTES) && c == '$' && readDollarQuoted()) {
                    continue;
                }
                if (c == ';') {
                    // Only a top-level ';' splits, and the ';' itself goes into neither copy.
                    flush();
                    i++;
                    continue;
                }
                cur.append(c);
                masked.append(c);
                i++;
            }
            // The final flush always runs, so "a;" gives "a" and a trailing "", and empty input
            // gives one "".
            flush();
        }

        private char peek(int offset) {
            int idx = i + offset;
            // '\0' stands for past the end and matches no marker.
            return idx < n ? sql.charAt(idx) : '\0';
        }

        private void blank() {
            cur.append(' ');
            masked.append(' ');
        }

        private void flush() {
            // Each statement records the profile that split it.
            out.add(new Statement(cur.toString(), masked.toString(), p.name()));
            cur.setLength(0);
            masked.setLength(0);
        }

        /** True when the text at {@code idx}, after a {@code /*}, is {@code !} or {@code M!}. */
        private boolean isExecOpener(int idx) {
            if (idx >= n) {
                return false;
            }
            char a = sql.charAt(idx);
            if (a == '!') {
                return true;
            }
            // Accepts "M!" as well as "!"; an M without a following "!" is an ordinary comment.
            return (a == 'M' || a == 'm') && idx + 1 < n && sql.charAt(idx + 1) == '!';
        }

        /**
         * Skips a {@code /*...*\/} comment from {@code i} through the closing {@code *\/}
         * (to the end of input when unterminated). Nested on dialects that allow it
         * (PostgreSQL, SQL Server): a plain first-{@code *\/} scan would otherwise expose
         * keywords from inside a nested comment as live tokens.
         */
        private void skipBlockComment() {
            i += 2;
            if (p.has(LexFeature.NESTED_COMMENTS)) {
                int depth = 1;
                while (i < n && depth > 0) {
                    if (sql.charAt(i) == '/' && peek(1) == '*') {
                        depth++;
                        i += 2;
                    } else if (sql.charAt(i) == '*' && peek(1) == '/') {
                        depth--;
                        i += 2;
                    } else {
                        i++;
                    }
                }
                return;
            }
            while (i + 1 < n && !(sql.charAt(i) == '*' && sql.charAt(i + 1) == '/')) {
                i++;
            }
            // The cap leaves i at n when the comment is unterminated.
            i = Math.min(i + 2, n);
        }

        /**
         * MySQL recognizes {@code --} as a comment start only when the marker is followed by
         * whitespace or a control character; end of input counts as one.
         * {@code --(1)} and {@code --a=a-(-5)} are two subtractions, and treating
         * either as a comment would erase injected tails from classification.
         */
        private boolean dashCommentFollows() {
            if (i + 2 >= n) {
                return true;
            }
            char d = sql.charAt(i + 2);
            return Character.isWhitespace(d) || Character.isISOControl(d);
        }

        private void skipLine() {
            // The line break itself is not consumed, so it is appended as ordinary text.
            while (i < n && sql.charAt(i) != '\n' && sql.charAt(i) != '\r') {
                i++;
            }
        }

        /** An {@code e}/{@code E} opener makes its quote start a backslash-escaped literal on
         *  PostgreSQL; a preceding identifier character makes the e part of a name
         *  ({@code special'}), where the quote starts a plain literal. */
        private boolean isEStringPrefix() {
            if (i == 0) {
                return false;
            }
            char e = sql.charAt(i - 1);
            // i == 1 means the E is the first character, which cannot be part of a name.
            return (e == 'E' || e == 'e') && (i == 1 || !isIdentPart(sql.charAt(i - 2)));
        }

        /**
         * Reads a quoted span starting at {@code i}. A doubled quote is an escaped quote; with
         * {@code backslash} a backslash escapes the next character. {@code literal} marks a
         * string constant as opposed to an identifier: its interior is left out of the masked
         * copy, while an identifier keeps its word characters there.
         */
        private void readQuoted(char quote, boolean backslash, boolean literal) {
            cur.append(quote);
            masked.append(quote);
            i++;
            while (i < n) {
                char d = sql.charAt(i);
                cur.append(d);
                i++;
                // The escaped character is consumed here, so "\'" never closes the span.
                if (backslash && d == '\\' && i < n) {
                    char e = sql.charAt(i);
                    cur.append(e);
                    if (!literal) maskIdent(e);
                    i++;
                    continue;
                }
                if (d == quote) {
                    // A doubled quote keeps "'it''s'" as one literal; in an identifier the masked
                    // copy gets "_" for it.
                    if (i < n && sql.charAt(i) == quote) {
                        cur.append(quote);
                        if (!literal) masked.append('_');
                        i++;
                        continue;
                    }
                    break;
                }
                if (!literal) maskIdent(d);
            }
            // The closing quote is appended even when input ends first, so a literal always masks
            // to a quote pair with nothing between.
            masked.append(quote);
        }

        /** SQL Server {@code [...]} identifier, where {@code ]]} escapes a closing bracket. */
        private void readBracketIdentifier() {
            cur.append('[');
            masked.append('[');
            i++;
            while (i < n) {
                char d = sql.charAt(i);
                cur.append(d);
                i++;
                if (d == ']') {
                    // "]]" is one escaped bracket inside the name, not the closer.
                    if (i < n && sql.charAt(i) == ']') {
                        cur.append(']');
                        masked.append('_');
                        i++;
                        continue;
                    }
                    break;
                }
                maskIdent(d);
            }
            masked.append(']');
        }

        /** Appends an identifier character to the masked copy, replacing non-word characters with {@code _}. */
        private void maskIdent(char d) {
            masked.append(isIdentPart(d) ? d : '_');
        }

        /**
         * True when the {@code '} at {@code i} opens an Oracle alternative literal: a
         * {@code q} or {@code Q} prefix that is not part of a longer identifier
         * ({@code plq'...'} is an identifier followed by a plain literal) and is followed by
         * a non-whitespace delimiter.
         */
        private boolean isQQuoteStart() {
            if (i == 0 || i + 1 >= n) {
                return false;
            }
            char q = sql.charAt(i - 1);
            if (q != 'q' && q != 'Q') {
                return false;
            }
            if (i > 1 && isIdentPart(sql.charAt(i - 2))) {
                return false;
            }
            // A whitespace delimiter, as in "q' x'", makes the quote a plain literal.
            return !Character.isWhitespace(sql.charAt(i + 1));
        }

        /**
         * Reads an Oracle {@code q'X...X'} alternative literal starting at the {@code '}.
         * The four bracket-style delimiters pair up ({@code q'[a ] ; b]'}); any other
         * delimiter closes at the next {@code X'} pair. An unterminated literal runs to the
         * end of input. The masked copy gets an empty {@code ''}.
         */
        private void readQQuote() {
            char open = sql.charAt(i + 1);
            char close;
            switch (open) {
                case '(': close = ')'; break;
                case '[': close = ']'; break;
                case '{': close = '}'; break;
                case '<': close = '>'; break;
                default: close = open;
            }
            int end = i + 2;
            // Example: in "q'[a ] ; b]'" the "] " does not close, only "]'", so the ';' stays
            // inside the literal.
            while (end + 1 < n
                    && !(sql.charAt(end) == close && sql.charAt(end + 1) == '\'')) {
                end++;
            }
            // When unterminated, the loop stops at n-1 and the cap leaves end at n.
            end = Math.min(end + 2, n);
            cur.append(sql, i, end);
            // Literal content is left out of the masked copy, the same as for plain literals.
            masked.append("''");
            i = end;
        }

        /**
         * Tries to read a PostgreSQL dollar-quoted literal — {@code $$...$$} or
         * {@code $tag$...$tag$} — starting at the {@code $} at {@code i}. The whole literal is
         * appended to {@code cur} and skipped, so a {@code ;} inside it can't split the statement;
         * an unterminated literal runs to the end of input.
         * Returns {@code false} (consuming nothing) when the {@code $} is not a dollar-quote
         * opener — a bind parameter such as {@code $1}, an identifier character before it
         * ({@code var$a$b$}), or a {@code $} not followed by a tag and a closing {@code $}.
         */
        private boolean readDollarQuoted() {
            if (i > 0 && isIdentPart(sql.charAt(i - 1))) {
                // The $ continues an identifier or number (var$a$b$), not an opener.
                return false;
            }
            int j = i + 1;
            if (j < n && Character.isDigit(sql.charAt(j))) {
                // $1 is a bind-parameter reference, not an opener.
                return false;
            }
            while (j < n && isIdentPart(sql.charAt(j))) {
                j++;
            }
            if (j < n && sql.charAt(j) == '$') {
                // The tag includes both dollars, as in "$fn$" or "$$", and the literal ends at the
                // next identical tag.
                String tag = sql.substring(i, j + 1);
                int close = sql.indexOf(tag, j + 1);
                // An unterminated literal runs to the end of input.
                int end = close < 0 ? n : close + tag.length();
                cur.append(sql, i, end);
                masked.append("''");
                i = end;
                return true;
            }
            return false;
        }
    }
}
