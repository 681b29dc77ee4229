/*
 * Builds one script element that defines the JavaScript function _CF_check followed by the form's
 * nameForFunction, taking the form element as its argument. getJSString first writes a helper that
 * reads a field's current value, then checks walks the form tag tree depth first, in page order,
 * adding one test for each FormField not validated on the server. Each failing test pushes its
 * field's message onto _CF_errors. If any message was pushed, a single alert joins them and the
 * function returns false; otherwise the form's onSubmit code runs and the function returns true.
 */
package coldfusion.tagext.html.form;

import coldfusion.tagext.html.ajax.HtmlAssembler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The script of a form's validation function {@code _CF_check<form name>}, which the form's
 * onsubmit calls: it checks the fields validated in the browser, shows the messages of those
 * that are not valid and then refuses the submit, else runs the form's onSubmit code.
 */
public class JavascriptHelper {

    /** The value patterns of the validations checked by a pattern. */
    private static final Map<String, String> patterns = new HashMap<String, String>();

    static {
        // Each pattern is placed between slashes in a JavaScript literal with the i flag, so it
        // must be valid JavaScript regex syntax, and a type must match its key exactly in upper
        // case.
        patterns.put("INTEGER", "^[-+]?\\d+$");
        patterns.put("FLOAT", "^[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?$");
        patterns.put("NUMERIC", "^[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?$");
        patterns.put("EMAIL", "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
        patterns.put("ZIPCODE", "^\\d{5}([- ]?\\d{4})?$");
        patterns.put("SSN", "^\\d{3}[- ]?\\d{2}[- ]?\\d{4}$");
        patterns.put("SOCIAL_SECURITY_NUMBER", "^\\d{3}[- ]?\\d{2}[- ]?\\d{4}$");
        patterns.put("UUID", "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{16}$");
        patterns.put("GUID", "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
        patterns.put("BOOLEAN", "^(true|false|yes|no|-?\\d+(\\.\\d+)?)$");
    }

    /**
     * The form supplies the function name, the onSubmit code and the root of the tree walk.
     */
    private final FormTag form;

    public JavascriptHelper(FormTag form) {
        this.form = form;
    }

    public String getJSString() {
        StringBuilder js = new StringBuilder("<script type=\"text/javascript\">\n");
        js.append("_CF_check").append(form.nameForFunction).append(" = function(_CF_this)\n{\n");
        js.append("    var _CF_errors = [];\n");
        js.append("    var _CF_value = function(n) {\n");
        js.append("        var e = _CF_this.elements[n];\n");
        js.append("        if (!e) return '';\n");
        // A group of same-named elements, such as radio buttons, has a length but no tagName; a
        // select element has both, so it takes the single-element path.
        js.append("        if (e.length !== undefined && e.tagName === undefined) {\n");
        js.append("            for (var i = 0; i < e.length; i++) if (e[i].checked) return e[i].value;\n");
        js.append("            return '';\n");
        js.append("        }\n");
        js.append("        return (e.type == 'checkbox' || e.type == 'radio') && !e.checked ? '' : e.value;\n");
        js.append("    };\n");
        // All field tests are written before the error check, so every field is checked before the
        // one alert.
        checks(form, js);
        js.append("    if (_CF_errors.length > 0)\n    {\n        alert(_CF_errors.join('\\n'));\n        return false;\n    }\n");
        // A null or blank onSubmit adds nothing; its code runs only when no test failed.
        if (form.onSubmit != null && form.onSubmit.trim().length() > 0) {
            js.append("    ").append(form.onSubmit).append(";\n");
        }
        js.append("    return true;\n};\n</script>\n");
        return js.toString();
    }

    private void checks(Object tag, StringBuilder js) {
        if (tag instanceof FormField) {
            FormField field = (FormField) tag;
            // Fields validated on the server get no browser test.
            if (!field.getValidateAt_onServer()) {
                check(field, js);
            }
        } else if (tag instanceof FormParent) {
            List children = ((FormParent) tag).getChildren();
            for (int i = 0; i < children.size(); i++) {
                checks(children.get(i), js);
            }
        }
    }

    private static void check(FormField field, StringBuilder js) {
        // A null list is treated as empty, so only the required flag can add a test.
        ArrayList types = field.getValidate() == null ? new ArrayList() : field.getValidate();
        String message = HtmlAssembler.singleQuote(field.getMessage() != null ? field.getMessage()
                : "The value of " + field.getName() + " is not valid.");
        List<String> tests = new ArrayList<String>();
        // This test fails when the value has no non-space character; for example "   " fails.
        if (field.getRequired() || types.contains("REQUIRED") || types.contains("NOBLANKS")) {
            tests.add("!/\\S/.test(v)");
        }
        for (Object t : types) {
            String type = String.valueOf(t);
            if (patterns.containsKey(type)) {
                // An empty value passes pattern tests, so "" passes INTEGER unless the field is
                // also required.
                tests.add("(v != '' && !/" + patterns.get(type) + "/i.test(v))");
            } else if (type.equals("MAXLENGTH")) {
                // This compares JavaScript string length; with a maximum of 5, "abcdef" (length 6)
                // fails.
                tests.add("v.length > " + field.getMaxLength());
            } else if (type.equals("REGEX") || type.equals("REGULAR_EXPRESSION")) {
                tests.add("(v != '' && !new RegExp(" + HtmlAssembler.singleQuote(field.getPattern()) + ").test(v))");
            } else if (type.equals("RANGE")) {
                // A null or unparsable bound is dropped; min "1" with no max gives "(v != '' &&
                // (isNaN(v) || +v < 1.0))".
                String min = number(field.getMin()), max = number(field.getMax());
                tests.add("(v != '' && (isNaN(v)" + (min != null ? " || +v < " + min : "") + (max != null ? " || +v > " + max : "") + "))");
            }
        }
        // Tests are joined with ||, so a field shows at most one message. Unknown types and fields
        // with no tests write nothing.
        if (!tests.isEmpty()) {
            js.append("    (function(v) { if (").append(String.join(" || ", tests)).append(") _CF_errors.push(").append(message)
                    .append("); })(_CF_value(").append(HtmlAssembler.singleQuote(field.getName())).append("));\n");
        }
    }

    /** {@code bound} as a JavaScript number, or null when it is none. */
    private static String number(Object bound) {
        try {
            // Parsing through Double turns the bound into a plain numeric literal; for example "
            // 10 " becomes "10.0".
            return bound == null ? null : String.valueOf(Double.parseDouble(bound.toString().trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
