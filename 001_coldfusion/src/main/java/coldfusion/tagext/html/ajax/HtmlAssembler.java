package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.OutputException;
import coldfusion.tagext.html.HtmlheadTag;
import coldfusion.util.RB;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Assembles what the page's Ajax and form tags write: the head (script and style sheet
 * imports, each once per page, and script blocks) and the body HTML (divs and text), and
 * writes each to the page's writer. The ids it hands out are unique on the page. Its static
 * encoders make text safe for the HTML and JavaScript contexts the tags write into.
 */
public class HtmlAssembler {

    private static final String PAGE_KEY = HtmlAssembler.class.getName();
    private static final String IDS_KEY = PAGE_KEY + ".ids";
    private static final String WRITTEN_KEY = PAGE_KEY + ".written";
    private static final String AJAX_SETUP = "#ajax-setup";
    private static final Pattern JS_CALLBACK = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");

    private final PageContext pageContext;
    private final String defaultScriptSrc;
    private String scriptSrc;
    private boolean ajaxComponent;
    private final Deque<String> containerIds = new ArrayDeque<String>();
    /** Imports not yet written, by URL. */
    private final Map<String, String> imports = new LinkedHashMap<String, String>();
    private final StringBuilder head = new StringBuilder();
    private final StringBuilder html = new StringBuilder();
    /** Where appended content goes: the head while a script block is open, else the body. */
    private StringBuilder content = html;

    private HtmlAssembler(PageContext pageContext) {
        this.pageContext = pageContext;
        String src = ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getCFFormScriptSrc();
        if (src == null || src.trim().length() == 0) {
            src = contextPath() + "/cf_scripts/scripts";
        }
        defaultScriptSrc = withoutEndSlash(src.trim());
        scriptSrc = defaultScriptSrc;
    }

    /**
     * The page's assembler. When the page has none yet, a new one is made; with {@code create}
     * it is kept for the tags that follow on the page, else it serves this caller only (ids and
     * written imports are still those of the page).
     */
    public static HtmlAssembler getInstance(PageContext pageContext, boolean create) {
        HtmlAssembler kept = (HtmlAssembler) pageContext.getAttribute(PAGE_KEY);
        if (kept != null) {
            return kept;
        }
        HtmlAssembler made = new HtmlAssembler(pageContext);
        if (create) {
            pageContext.setAttribute(PAGE_KEY, made);
        }
        return made;
    }

    private String contextPath() {
        ServletRequest request = pageContext.getRequest();
        return request instanceof HttpServletRequest ? ((HttpServletRequest) request).getContextPath() : "";
    }

    private static String withoutEndSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    private int nextId() {
        AtomicInteger ids = (AtomicInteger) pageContext.getAttribute(IDS_KEY);
        if (ids == null) {
            ids = new AtomicInteger();
            pageContext.setAttribute(IDS_KEY, ids);
        }
        return ids.incrementAndGet();
    }

    private Set<String> written() {
        Set<String> written = (Set<String>) pageContext.getAttribute(WRITTEN_KEY);
        if (written == null) {
            written = new HashSet<String>();
            pageContext.setAttribute(WRITTEN_KEY, written);
        }
        return written;
    }

    /**
     * A new id, unique on the page.
     */
    public int getId() {
        return nextId();
    }

    /**
     * Marks the page as holding Ajax components: its head then also tells the Ajax library the
     * application's context path and script source.
     */
    public void setAjaxComponent(boolean ajaxComponent) {
        this.ajaxComponent = ajaxComponent;
    }

    /**
     * Imports the style sheet {@code path} of the Ajax library.
     */
    public void importStylesheet(String path) {
        String url = scriptSrc + "/ajax" + path;
        imports.put(url, "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + htmlAttributeEncode(url) + "\"/>");
    }

    /**
     * Imports the script {@code path} of the Ajax library.
     */
    public void importJS(String path) {
        importJS(path, null, true);
    }

    /**
     * Imports the script {@code path} under {@code base} (null: the page's script source); an
     * {@code ajax} script is in the source's Ajax library folder.
     */
    public void importJS(String path, String base, boolean ajax) {
        String url = (base != null ? withoutEndSlash(base) : scriptSrc) + (ajax ? "/ajax" : "") + path;
        imports.put(url, "<script type=\"text/javascript\" src=\"" + htmlAttributeEncode(url) + "\"></script>");
    }

    /**
     * Makes {@code src} the script source of the imports that follow.
     */
    public void setScriptSrc(String src) {
        scriptSrc = withoutEndSlash(src.trim());
    }

    public void resetScriptSrc() {
        scriptSrc = defaultScriptSrc;
    }

    /**
     * Enters the container {@code id}: it is the container until {@link #resetContainerId()}.
     */
    public void setContainerId(String id) {
        containerIds.push(id);
    }

    /**
     * The id of the container the tags are in, or null.
     */
    public String getContainerId() {
        return containerIds.peek();
    }

    /**
     * Leaves the current container; the enclosing one, if any, is the container again.
     */
    public void resetContainerId() {
        containerIds.poll();
    }

    /**
     * Whether the page was requested by the browser itself, not loaded into a container by an
     * Ajax call.
     */
    public boolean isTopPage() {
        ServletRequest request = pageContext.getRequest();
        return !(request instanceof HttpServletRequest)
                || !"XMLHttpRequest".equalsIgnoreCase(((HttpServletRequest) request).getHeader("X-Requested-With"));
    }

    public void openDivTag(String id, String className, String style) {
        content.append("<div");
        attribute("id", id);
        attribute("class", className);
        attribute("style", style);
        content.append('>');
    }

    private void attribute(String name, String value) {
        if (value != null) {
            content.append(' ').append(name).append("=\"").append(htmlAttributeEncode(value)).append('"');
        }
    }

    public void closeDivTag() {
        content.append("</div>");
    }

    public void newLine() {
        content.append('\n');
    }

    public HtmlAssembler appendContent(String text) {
        content.append(text);
        return this;
    }

    public HtmlAssembler appendContent(char c) {
        content.append(c);
        return this;
    }

    /**
     * Opens a script block in the head; the content appended until {@link #closeScriptTag()}
     * goes into it.
     */
    public void openScriptTag() {
        head.append("<script type=\"text/javascript\">\n");
        content = head;
    }

    public void closeScriptTag() {
        head.append("</script>\n");
        content = html;
    }

    /**
     * Opens the function {@code _cf_<prefix>_<name>} (with {@code unique}, followed by a page
     * id) with the parameters {@code params} (null: none), as a function expression assigned to
     * the name ({@code assign}) or as a declaration; returns the name.
     */
    public String openFunction(String prefix, String name, boolean unique, boolean assign, String[] params) {
        String fn = "_cf_" + sanitizeJsIdentifier(prefix) + "_" + sanitizeJsIdentifier(name) + (unique ? "_" + nextId() : "");
        StringBuilder list = new StringBuilder();
        for (int i = 0; params != null && i < params.length; i++) {
            list.append(i > 0 ? "," : "").append(sanitizeJsIdentifier(params[i]));
        }
        content.append(assign ? fn + "=function(" + list + ")\n{" : "function " + fn + "(" + list + ")\n{");
        return fn;
    }

    public void closeFunction() {
        content.append("};\n");
    }

    /**
     * Runs the function {@code fn} once the page has loaded (on a page loaded into a container,
     * at once).
     */
    public void setEventOnLoad(String fn) {
        String name = validateJsCallbackName(fn, "onload");
        content.append(isTopPage() ? "window.addEventListener('load', " + name + ");\n" : name + "();\n");
    }

    /**
     * Writes the body HTML assembled so far.
     */
    public void writeHtml(JspWriter out) throws IOException {
        if (html.length() > 0) {
            out.write(html.toString());
            html.setLength(0);
        }
    }

    /**
     * Writes the head assembled so far (imports the page has not had yet, then script blocks)
     * into the page's head, or where the page is when its head cannot be reached.
     */
    public void writeHead(JspWriter out) {
        StringBuilder text = new StringBuilder();
        Set<String> written = written();
        if (ajaxComponent && written.add(AJAX_SETUP)) {
            text.append("<script type=\"text/javascript\">var _cf_contextpath=").append(singleQuote(contextPath()))
                    .append(", _cf_ajaxscriptsrc=").append(singleQuote(scriptSrc + "/ajax")).append(";</script>\n");
        }
        for (Map.Entry<String, String> e : imports.entrySet()) {
            if (written.add(e.getKey())) {
                text.append(e.getValue()).append('\n');
            }
        }
        imports.clear();
        text.append(head);
        head.setLength(0);
        if (text.length() == 0) {
            return;
        }
        try {
            try {
                HtmlheadTag.writeToHead(text.toString(), out);
            } catch (HtmlheadTag.InvalidHtmlHeadException e) {
                out.write(text.toString());
            }
        } catch (IOException e) {
            throw new OutputException(e);
        }
    }

    /**
     * {@code s} as HTML text: &amp;, &lt;, &gt; and quotes escaped (null gives "").
     */
    public static String htmlTextEncode(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * {@code s} as the value of a quoted HTML attribute.
     */
    public static String htmlAttributeEncode(String s) {
        return htmlTextEncode(s);
    }

    /**
     * The characters of {@code s} for a JavaScript string: quotes, backslash, &lt;, &gt;, &amp;,
     * control characters and line separators as \\u escapes, so the text can neither end the
     * string nor the script element, and holds nothing an HTML attribute would decode.
     */
    private static String jsEscape(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == 0x7f || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&'
                    || c == '\u2028' || c == '\u2029') {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * {@code s} as a single-quoted JavaScript string literal (null gives null).
     */
    public static String singleQuote(String s) {
        return s == null ? "null" : "'" + jsEscape(s) + "'";
    }

    /**
     * {@code s} as the content of a JavaScript string inside an HTML attribute value.
     */
    public static String jsStringForHtmlAttribute(String s) {
        return s == null ? "" : jsEscape(s);
    }

    /**
     * A JavaScript identifier made from {@code name}: characters other than letters, digits,
     * _ and $ become _, and a leading digit (or an empty name) gets a _ before it.
     */
    public static String sanitizeJsIdentifier(String name) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; name != null && i < name.length(); i++) {
            char c = name.charAt(i);
            b.append((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '$' ? c : '_');
        }
        if (b.length() == 0 || Character.isDigit(b.charAt(0))) {
            b.insert(0, '_');
        }
        return b.toString();
    }

    /**
     * {@code name} if it names a JavaScript function (identifiers joined by dots); otherwise
     * throws a TagValidationException naming the tag attribute {@code attribute}.
     */
    public static String validateJsCallbackName(String name, String attribute) {
        if (name == null || !JS_CALLBACK.matcher(name.trim()).matches()) {
            throw new TagValidationException(RB.getString(HtmlAssembler.class, "InvalidJsCallback", attribute));
        }
        return name.trim();
    }

    /**
     * The HTML attribute {@code  name="value"}: the name keeps only letters, digits and
     * _ : . - (an attribute whose name keeps none is left out), the value is encoded.
     */
    public static String formatPassthroughAttribute(String name, String value) {
        StringBuilder n = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == ':' || c == '.' || c == '-') {
                n.append(c);
            }
        }
        return n.length() == 0 ? "" : " " + n + "=\"" + htmlAttributeEncode(value) + "\"";
    }
}
