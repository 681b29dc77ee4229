/*
 * Drives FormTag through TagPage. formPage renders an HTML form whose action comes from the
 * request's query string. Fields validated on the server turn into hidden inputs, and fields
 * validated in the browser turn into a generated JavaScript check function; formLifecycle checks
 * that output. The other test covers a form inside a pod on an Ajax request, nesting under a menu
 * or layout area, the XML format, and rejected format and skin values.
 */
package coldfusion.tagext.html.form;

import static coldfusion.tagext.html.TagPage.run;
import static coldfusion.tagext.html.TagPage.tag;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.tagext.html.ajax.LayoutAreaTag;
import coldfusion.tagext.html.ajax.MenuTag;
import coldfusion.tagext.html.ajax.PodTag;
import coldfusion.tagext.validation.IllegalSwitchValueException;

public class FormTagTest
{
    /** A field as its tag (such as CFINPUT) adds it to its form. */
    static FormField field(String name, boolean onServer, String... validate)
    {
        // Every getter answers a fixed value, so min 1, max 9, max length 20 and the message
        // "Check <name>" appear in the expected output.
        return new FormField() {
            public String getType() { return "CFINPUT"; }
            public String getName() { return name; }
            public boolean getValidateAt_onServer() { return onServer; }
            public ArrayList getValidate() { return new ArrayList<>(Arrays.asList(validate)); }
            public Object getMin() { return "1"; }
            public Object getMax() { return 9; }
            public int getMaxLength() { return 20; }
            public String getPattern() { return "^[a-z]+$"; }
            public String getMessage() { return "Check " + name; }
            public boolean getRequired() { return true; }
        };
    }

    /** A text input with a mask, as its tag adds it to its form. */
    static void maskedInput(FormTag form, String name)
    {
        // The input is registered as a masked child, as the first child and as an ordinary child.
        // The focus script checked later comes from these entries.
        InputTagData input = new InputTagData();
        input.name = name;
        input.id = name + "_id";
        input.type = "text";
        form.childrenWithMask.add(input);
        form.firstChild = input;
        form.addChild(input);
    }

    /** A page with an HTML form whose action comes from the request, with fields validated on the server and in the browser. */
    public static String formPage() throws Exception
    {
        // The request decodes %253C once to %3C, and the action keeps that value. The valueless
        // flag parameter is dropped from the action.
        return run("?q=%253Cx%253E&flag&n=1", false, pc -> {
            FormTag form = new FormTag();
            tag(pc, null, form, f -> {
                f.setName("order-form");
                Map<String, Object> attributes = new LinkedHashMap<>();
                // In the output, quotes in a value become &quot;, the quote in the name on"x is
                // dropped, and ENABLECAB is left out.
                attributes.put("class", "wide \"x\"");
                attributes.put("on\"x", "y");
                attributes.put("ENABLECAB", "yes");
                f.setAttributecollection(attributes);
                // The user's onSubmit code moves into the generated _CF_checkorder_form, named
                // from the form with the hyphen replaced. It runs there just before return true.
                f.setOnSubmit("return confirm('Send?')");
            }, body -> {
                body.getOut().write("<input name=\"qty\"><input name=\"code\">");
                // qty is validated on the server, so each rule becomes a hidden _CFFORM input,
                // plus REQUIRED because the field is required. code is validated in the browser.
                form.addChild(field("qty", true, "RANGE", "MAXLENGTH", "REGEX", "INTEGER"));
                form.addChild(field("code", false, "INTEGER", "RANGE"));
                maskedInput(form, "code");
            });
        });
    }

    @Test
    void formLifecycle() throws Exception
    {
        String html = formPage();
        assertTrue(html.startsWith("<form name=\"order-form\" id=\"order-form\" action=\"/app/page.cfm?q=%3Cx%3E&n=1\" method=\"post\""
                + " class=\"wide &quot;x&quot;\" onx=\"y\" onsubmit=\"return _CF_checkorder_form(this)\"><input name=\"qty\"><input name=\"code\">"
                + "<input type='hidden' name='qty_CFFORMRANGE' value='MIN=1 MAX=9'>\n"
                + "<input type='hidden' name='qty_CFFORMMAXLENGTH' value='20'>\n"
                + "<input type='hidden' name='qty_CFFORMREGEX' value='^[a-z]+$'>\n"
                + "<input type='hidden' name='qty_CFFORMINTEGER' value='Check qty'>\n"
                + "<input type='hidden' name='qty_CFFORMREQUIRED' value='Check qty'>\n</form>\n"
                + "<script  type=\"text/javascript\">\n"), html);
        assertTrue(html.contains("    document.getElementById('code_id').focus();\n"), html);
        assertTrue(html.contains("<script type=\"text/javascript\">\n_CF_checkorder_form = function(_CF_this)\n{\n"), html);
        // The browser check of code combines the required, integer and 1-to-9 range tests in one
        // condition and pushes its message on failure.
        assertTrue(html.contains("    (function(v) { if (!/\\S/.test(v) || (v != '' && !/^[-+]?\\d+$/i.test(v)) || (v != '' && (isNaN(v) || +v < 1.0 || +v > 9.0)))"
                + " _CF_errors.push('Check code'); })(_CF_value('code'));\n"), html);
        // The server-validated qty gets no browser check.
        assertFalse(html.contains("_CF_value('qty')"), html);
        assertTrue(html.endsWith("    return confirm('Send?');\n    return true;\n};\n</script>\n"), html);
    }

    @Test
    void formInContainersMenusAndOtherFormats() throws Exception
    {
        // On an Ajax request inside a pod, the unnamed form becomes CFForm_0. It submits through
        // ColdFusion.Ajax.checkForm into the pod's box_body container with the given handlers.
        String html = run("?a=1", true, pc -> {
            tag(pc, null, new PodTag(), p -> p.setName("box"), pod -> {
                FormTag form = new FormTag();
                tag(pc, null, form, f -> { f.setOnSuccess("app.done"); f.setOnError("app.fail"); }, b -> maskedInput(form, "code"));
                // onSuccess must be a function reference, not a call.
                assertThrows(TagValidationException.class, () -> tag(pc, null, new FormTag(), f -> f.setOnSuccess("alert(document.cookie)"), b -> { }));
            });
            // A form under CFMENU is refused, and the exception names that parent tag.
            assertEquals("CFMENU", assertThrows(FormTag.InvalidFormTagNestingException.class,
                    () -> tag(pc, new MenuTag(), new FormTag(), f -> { }, b -> { })).parentTag);
            // The format pdf is refused, and flash refuses the skin purple. With xml, the same
            // skin fails while its stylesheet is compiled.
            assertThrows(IllegalSwitchValueException.class, () -> tag(pc, null, new FormTag(), f -> f.setFormat("pdf"), b -> { }));
            assertThrows(IllegalSwitchValueException.class, () -> tag(pc, null, new FormTag(), f -> { f.setFormat("flash"); f.setSkin("purple"); }, b -> { }));
            assertThrows(FormTag.xslCompileException.class, () -> tag(pc, null, new FormTag(), f -> { f.setFormat("xml"); f.setSkin("purple"); }, b -> { }));
            FormTag xml = new FormTag();
            // In xml format the form's XML is stored in a page attribute named after the form, and
            // the page also gets an HTML rendering of it.
            tag(pc, null, xml, f -> { f.setName("x"); f.setFormat("xml"); }, b -> xml.addChild(field("email", false)));
            assertEquals("<form name=\"x\" id=\"x\" action=\"/app/page.cfm?a=1\" method=\"post\">\n  <field name=\"email\" tag=\"CFINPUT\" required=\"true\"/>\n</form>\n",
                    pc.getAttribute("x"));
            tag(pc, null, new FormTag(), f -> { f.setName("y"); f.setFormat("xml"); f.setSkin("none"); }, b -> { });
            assertTrue(((String) pc.getAttribute("y")).startsWith("<form name=\"y\""));
            FormTag inArea = new FormTag();
            // Inside a layout area, the hidden server-side inputs are followed by a hidden text
            // input before </form>.
            tag(pc, new LayoutAreaTag(), inArea, f -> f.setName("z"), b -> inArea.addChild(field("t", true)));
        });
        assertTrue(html.contains("<script type=\"text/javascript\" src=\"/app/cf_scripts/scripts/cfform.js\"></script>"), html);
        assertTrue(html.contains("<form name=\"CFForm_0\" id=\"CFForm_0\" action=\"/app/page.cfm?a=1\" method=\"post\" onsubmit=\"return ColdFusion.Ajax.checkForm(this, _CF_checkCFForm_0,'box_body', app.done, app.fail)\">"), html);
        // not the top page: the masks are set up where the form is
        assertTrue(html.contains("</script>\n<script  type=\"text/javascript\">\n// set focus to each field with a mask"), html);
        assertTrue(html.contains("<form name=\"x\" id=\"x\" action=\"/app/page.cfm?a=1\" method=\"post\"><div><label for=\"email\">email</label>"
                + "<input type=\"text\" name=\"email\" id=\"email\" required></div></form>"), html);
        assertTrue(html.contains("<input type='hidden' name='t_CFFORMREQUIRED' value='Check t'>\n<input type='text' style='display:none' /></form>"), html);
    }
}
