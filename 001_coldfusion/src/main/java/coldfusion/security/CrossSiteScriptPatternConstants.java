/*
 * Only constants live here and the class cannot be instantiated: four regular-expression pattern
 * strings, each paired with the text that replaces what it matches, a property name, and an
 * unmodifiable set of superseded pattern strings.
 */
package coldfusion.security;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Patterns and replacements for scriptprotect, and the earlier forms of the built-in patterns.
 */
public final class CrossSiteScriptPatternConstants {

    private CrossSiteScriptPatternConstants() {
    }

    /**
     * Matches a less-than sign, optional whitespace, then one of the listed tag names, so "<
     * iframe" matches as well as "<iframe"; only the opening part up to the name is matched.
     */
    public static final String PATTERN_INVALID_TAGS = "<\\s*(script|noscript|object|embed|applet|iframe|frame|frameset|form|input|textarea|select|button|fieldset|label|link|style|img|audio|video|source|track|meta|title|base|head|body|html|canvas|svg|math|details|summary|dialog|template)";
    public static final String REPLACEMENT_INVALID_TAGS = "<InvalidTag";

    /**
     * The run of whitespace or control characters between "java" and "script" lets split forms
     * such as "java\tscript:" match; data URLs match only with a text/html type.
     */
    public static final String PATTERN_JAVASCRIPT_PROTOCOL = "(java[\\s\\x00-\\x20]*script\\s*:|vbscript\\s*:|data\\s*:\\s*text\\s*/\\s*html)";
    public static final String REPLACEMENT_JAVASCRIPT_PROTOCOL = "InvalidProtocol:";

    /**
     * Optional whitespace is allowed before the parenthesis, so "eval (" matches as well as
     * "eval(".
     */
    public static final String PATTERN_INVALID_JS_FUNCTIONS = "(alert|confirm|prompt|eval|setTimeout|setInterval|Function|execScript|navigate|open)\\s*\\(";
    public static final String REPLACEMENT_INVALID_JS_FUNCTIONS = "InvalidJSFunction(";

    /**
     * The word boundary keeps "on" from matching in the middle of a word, while any run of letters
     * after it covers handler names beyond a fixed list, for example "onpointerup =".
     */
    public static final String PATTERN_INVALID_EVENT_HANDLERS = "\\bon[a-z]+\\s*=";
    public static final String REPLACEMENT_INVALID_EVENT_HANDLERS = "InvalidEventHandler";

    /** Name of the property that controls merging of the default patterns. */
    public static final String MERGE_DEFAULTS_PROPERTY = "coldfusion.scriptprotect.mergedefaults";

    /** Earlier forms of the built-in patterns. */
    public static final Set<String> SUPERSEDED_PATTERNS = Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList(
                    "<\\s*(object|embed|script|applet|meta)",
                    "<\\s*(object|embed|script|applet|meta|iframe)",
                    "javascript\\s*:",
                    "(on(click|load|mouseover|mouseout|submit|change|focus|blur|keypress|keydown|keyup|resize|scroll|dblclick|contextmenu|dragstart|drop|wheel|touchstart|touchend|pointerdown|error|abort|beforeunload|hashchange|message|popstate|animationend|canplay|ended|timeupdate|volumechange|waiting))\\s*=",
                    "on[a-z]+\\s*=")));
}
