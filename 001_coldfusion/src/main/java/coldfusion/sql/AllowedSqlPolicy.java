package coldfusion.sql;

import coldfusion.log.CFLogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Policy for the "Allow only specific SQL operations" datasource restriction. A statement's
 * leading keyword is mapped to an operation category, which the datasource must allow.
 * Keywords not on the fixed keyword list are allowed only when opted in through
 * {@link #ALLOW_ADDITIONAL_KEYWORDS_PROP}.
 */
final class AllowedSqlPolicy {

    /** A denied operation: the offending keyword and the dialect its statement was parsed under. */
    static final class Denial {
        private final String operation;
        private final String dialect;

        Denial(String operation, String dialect) {
            this.operation = operation;
            this.dialect = dialect;
        }

        String operation() {
            return operation;
        }

        String dialect() {
            return dialect;
        }
    }

    /** Marker for an executable comment that cannot be classified reliably. */
    static final String EXECUTABLE_COMMENT = "/*!";

    /** Fail-closed marker for a top-level statement with no readable leading keyword. */
    static final String UNCLASSIFIED_STATEMENT = "[unclassified statement]";

    /** Leading keyword of a statement with common table expressions. */
    private static final String WITH = "with";
    /** Dialect reported for an executable-comment denial. */
    private static final String MYSQL_DIALECT = "mysql";

    /** Main-statement verbs a WITH clause can wrap. */
    private static final Set<String> MAIN_VERBS = setOf(
            "select", "insert", "update", "delete", "merge", "replace");
    /** Words that put an identifier in table-reference position ("... from <tbl>"). */
    private static final Set<String> TABLE_REF_PREDECESSORS = setOf("from", "join");

    private static Set<String> setOf(String... values) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }

    private AllowedSqlPolicy() {
    }

    /**
     * Keys are lowercase because lookups lowercase with Locale.ROOT. call, exec and execute share
     * the "storedproc" category, so allowing that one category admits all three.
     */
    private static final Map<String, String> KEYWORD_CATEGORY = initKeywordCategory();

    private static Map<String, String> initKeywordCategory() {
        Map<String, String> m = new HashMap<>();
        m.put("select", "select");
        m.put("insert", "insert");
        m.put("update", "update");
        m.put("delete", "delete");
        m.put("drop",   "drop");
        m.put("create", "create");
        m.put("alter",  "alter");
        m.put("grant",  "grant");
        m.put("revoke", "revoke");
        m.put("call",   "storedproc");
        m.put("exec",    "storedproc");
        m.put("execute", "storedproc");
        return Collections.unmodifiableMap(m);
    }

    /**
     * Keywords that can begin a statement wrapping another operation. Opting one of them in
     * lets it prefix any operation, so such opt-ins are logged as risky.
     */
    private static final Set<String> STATEMENT_PREFIX_KEYWORDS = setOf(
            "with", "if", "begin", "do", "set", "declare", "while", "prepare");

    /**
     * Name of the JVM property listing additional comma-separated leading keywords that are
     * allowed JVM-wide on restricted datasources, e.g.
     * {@code -Dcoldfusion.sql.additionalAllowedSqlKeywords=if,begin}. Default: empty.
     */
    public static final String ALLOW_ADDITIONAL_KEYWORDS_PROP =
            "coldfusion.sql.additionalAllowedSqlKeywords";

    /**
     * Read once during class initialization; setting the property later has no effect in this JVM.
     */
    private static final Set<String> ADDITIONAL_ALLOWED_KEYWORDS = initAdditionalKeywords();

    /** Read the JVM opt-in property once; defaults to the empty (strict) set. */
    private static Set<String> initAdditionalKeywords() {
        // An unset property yields null, which parses to the empty set, so by default only the
        // fixed keywords can pass.
        Set<String> result = parseAdditionalKeywords(System.getProperty(ALLOW_ADDITIONAL_KEYWORDS_PROP));
        if (!result.isEmpty()) {
            try {
                logAdditionalKeywords(result);
            } catch (Throwable ignored) {
                // losing log output must not fail class initialization
            }
        }
        return result;
    }

    private static void logAdditionalKeywords(Set<String> keywords) {
        CFLogs.SECURITY_LOG.warn("Allowed SQL restriction is relaxed JVM-wide by "
                + "-D" + ALLOW_ADDITIONAL_KEYWORDS_PROP
                + ": statements starting with " + keywords + " are permitted on restricted datasources.");
        // The sorted copy gives a stable log order, and retainAll works on the copy, so the
        // returned set is untouched.
        Set<String> risky = new TreeSet<>(keywords);
        risky.retainAll(STATEMENT_PREFIX_KEYWORDS);
        if (!risky.isEmpty()) {
            CFLogs.SECURITY_LOG.warn("Allowed SQL opt-in keywords " + risky
                    + " can prefix any other operation and effectively disable the restriction.");
        }
    }

    /** Testable: comma-separated property value to a lowercase keyword set (blank/null → empty). */
    static Set<String> parseAdditionalKeywords(String prop) {
        Set<String> result = new HashSet<>();
        if (prop != null) {
            // Example: " IF , begin,," gives {"if", "begin"}; blank entries are dropped and
            // duplicates collapse.
            for (String kw : prop.split(",")) {
                // Locale.ROOT keeps lowercasing independent of the default locale, so "IF" becomes
                // "if" even under Turkish rules.
                String trimmed = kw.trim().toLowerCase(Locale.ROOT);
                if (!trimmed.isEmpty()) {
                    result.add(trimmed);
                }
            }
        }
        return Collections.unmodifiableSet(result);
    }

    static boolean isOperationAllowed(DataSourceDef def, String firstKeyword) {
        return isOperationAllowed(def, firstKeyword, ADDITIONAL_ALLOWED_KEYWORDS);
    }

    /** Testable seam: decide against an explicit opt-in set (production passes the JVM-property value). */
    static boolean isOperationAllowed(DataSourceDef def, String firstKeyword, Set<String> additionalKeywords) {
        // A statement with no keyword is denied.
        if (firstKeyword == null || firstKeyword.isEmpty()) {
            return false;
        }
        String kw = firstKeyword.toLowerCase(Locale.ROOT);
        String category = KEYWORD_CATEGORY.get(kw);
        if (category == null) {
            // Not on the fixed list: blocked unless the admin opted it in via the system property.
            return additionalKeywords.contains(kw);
        }
        // A keyword on the fixed list is decided only by its category, so listing it in the opt-in
        // property cannot override a denial.
        return def.isCategoryAllowed(category);
    }

    /**
     * Returns the first denied top-level operation, or {@code null} when all are allowed.
     * An executable comment is always denied; otherwise each statement's leading operation
     * keyword is checked.
     */
    static Denial findDeniedOperation(String sql, DataSourceDef def) {
        SqlStatementParser.ScanResult scan = SqlStatementParser.scan(sql);
        // An executable comment denies the whole batch before any statement is checked, since its
        // body may run as SQL on MySQL.
        if (scan.hasExecutableComment()) {
            return new Denial(EXECUTABLE_COMMENT, MYSQL_DIALECT);
        }
        // Statements come from every applied profile in first-seen order. The first denial wins
        // and reports the dialect of the profile that produced that statement.
        for (SqlStatementParser.Statement stmt : scan.statements()) {
            String denied = checkStatement(stmt, def);
            if (denied != null) {
                return new Denial(denied, stmt.dialect());
            }
        }
        return null;
    }

    private static String checkStatement(SqlStatementParser.Statement stmt, DataSourceDef def) {
        String token = SqlStatementParser.firstKeyword(stmt.text());
        if (token.isEmpty()) {
            // Text with no leading keyword cannot be classified: fail closed.
            // Whitespace-only text carries no statement.
            return stmt.text().trim().isEmpty() ? null : UNCLASSIFIED_STATEMENT;
        }
        if (WITH.equalsIgnoreCase(token)) {
            // The operation of a WITH statement is its top-level main verb, found in the
            // masked statement.
            String mainVerb = mainVerb(words(stmt.masked()));
            if (mainVerb == null) {
                // WITH with no recognizable main verb cannot be classified: fail closed.
                return WITH;
            }
            // The denial names the main verb, not "with".
            return isOperationAllowed(def, mainVerb) ? null : mainVerb;
        }
        return isOperationAllowed(def, token) ? null : token;
    }

    /**
     * The statement's operation: the first main-statement verb at top level, skipping words
     * inside parentheses, quoted or dotted words, CTE aliases and table-reference words.
     */
    private static String mainVerb(List<Word> words) {
        for (int k = 0; k < words.size(); k++) {
            Word w = words.get(k);
            // Example: "with a as (select 1) delete from t" reads with, a and as at depth 0,
            // select at depth 1, then delete at depth 0, so the operation is delete.
            if (w.depth != 0 || w.quoted || w.reference || !MAIN_VERBS.contains(w.text)) {
                continue;
            }
            // "with update as (...) select * from update" skips the first update as an alias and
            // the last as a table name, giving select.
            if (isCteAlias(words, k) || isTableReference(words, k)) {
                continue;
            }
            return w.text;
        }
        return null;
    }

    /**
     * True if the word is followed, after an optional column list in parentheses, by "as" and the
     * word after that is inside parentheses.
     */
    private static boolean isCteAlias(List<Word> words, int k) {
        // "with select (n) as (...)": the column list's words are deeper than the alias.
        int j = k + 1;
        while (j < words.size() && words.get(j).depth > words.get(k).depth) {
            j++;
        }
        // The bounds check comes first because the alias test reads two words from j.
        return j + 1 < words.size()
                && "as".equals(words.get(j).text)
                && words.get(j + 1).depth > words.get(k).depth;
    }

    /** True if the word directly follows {@code from} or {@code join}. */
    private static boolean isTableReference(List<Word> words, int k) {
        return k > 0 && TABLE_REF_PREDECESSORS.contains(words.get(k - 1).text);
    }

    /**
     * A maximal identifier run taken from a masked statement. {@code quoted} marks a word
     * directly after a quote or bracket; {@code reference} marks a dotted identifier. A word
     * preceded by {@code @} is a variable and is never emitted.
     */
    private static final class Word {
        private final String text;
        private final int depth;
        private final boolean quoted;
        private final boolean reference;

        Word(String text, int depth, boolean quoted, boolean reference) {
            this.text = text;
            this.depth = depth;
            this.quoted = quoted;
            this.reference = reference;
        }
    }

    /** Lowercased words with their parenthesis depth, read from a statement's masked copy. */
    private static List<Word> words(String masked) {
        List<Word> out = new ArrayList<>();
        int n = masked.length();
        int depth = 0;
        int i = 0;
        while (i < n) {
            char c = masked.charAt(i);
            if (c == '(') {
                depth++;
                i++;
            } else if (c == ')') {
                // Clamped so a stray ')' cannot push depth below zero and hide later top-level
                // words from the depth-0 test.
                depth = Math.max(0, depth - 1);
                i++;
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                // A word starts with a letter or underscore and then takes letters, digits and
                // underscores.
                while (i < n && (Character.isLetterOrDigit(masked.charAt(i)) || masked.charAt(i) == '_')) {
                    i++;
                }
                // '\0' at the start of input matches none of the markers tested below.
                char before = start > 0 ? masked.charAt(start - 1) : '\0';
                // Example: "@delete" emits nothing, so a variable named after a verb is never read
                // as the operation.
                if (before != '@') {
                    // A dot on either side marks a reference, so both s and delete in "s.delete"
                    // are skipped.
                    boolean reference = before == '.' || i < n && masked.charAt(i) == '.';
                    // maskIdent turns spaces inside a quoted identifier into underscores, so "my
                    // delete" arrives as one quoted word, my_delete.
                    boolean quoted = "\"`[".indexOf(before) >= 0;
                    out.add(new Word(masked.substring(start, i).toLowerCase(Locale.ROOT), depth, quoted, reference));
                }
            } else {
                i++;
            }
        }
        return out;
    }
}
