/*
 * Checks FilterUtils' handling of remote component calls. It covers building the argument
 * collection from URL, form and a JSON or WDDX argumentCollection field; writing return values in
 * the requested format; WDDX round trips; and the verifyClient check. request builds dynamic-proxy
 * servlet request and response objects, attaches them through a ServletPageContext to a new
 * FusionContext and makes that context current, which is where FilterUtils reads them. Output
 * collects in body, and clear resets the current context and the argument-collection JVM property
 * after each test so that no test leaks into the next.
 */
package coldfusion.filter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import coldfusion.runtime.ServletPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.tagext.html.ajax.AjaxUtils.ClientVerificationException;

class FilterUtilsTest
{
    private final StringWriter body = new StringWriter();

    @AfterEach
    void clear()
    {
        FusionContext.setCurrent(null);
        System.clearProperty(FilterUtils.ARGUMENT_COLLECTION_FLAG);
    }

    /** A request to /app/c.cfc with the query string and posted fields, made the current context. */
    private FusionContext request(String method, String query, String... posted)
    {
        // A repeated name keeps two values: merge pairs the old and new first elements, so a=1 in
        // the query and a=3 posted give {1,3}. A third value would replace the 3.
        Map<String, String[]> params = new LinkedHashMap<String, String[]>();
        if (query != null)
            for (String pair : query.split("&"))
                params.merge(pair.substring(0, pair.indexOf('=')), new String[] { pair.substring(pair.indexOf('=') + 1) },
                        (a, b) -> new String[] { a[0], b[0] });
        for (int i = 0; i < posted.length; i += 2)
            params.merge(posted[i], new String[] { posted[i + 1] }, (a, b) -> new String[] { a[0], b[0] });
        Map<String, Object> attributes = new HashMap<String, Object>();
        // The cfcName attribute names the component; it appears as the "name" entry in the
        // expected collection.
        attributes.put("cfcName", "comp");
        // The proxy answers only the listed request methods; every other call returns null.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getMethod": return method;
                        case "getQueryString": return query;
                        case "getParameterMap": return params;
                        case "getAttribute": return attributes.get(a[0]);
                        case "getContextPath": return "/app";
                        case "getServletPath": return "/c.cfc";
                        default: return null;
                    }
                });
        PrintWriter out = new PrintWriter(body);
        HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> m.getName().equals("getWriter") ? out : null);
        FusionContext fc = new FusionContext();
        // Attaching the page context fills fc.pageContext, which the form-scope lookup below uses.
        new ServletPageContext(null, req, res).attach(fc);
        FusionContext.setCurrent(fc);
        return fc;
    }

    @Test
    void argumentCollectionMergesUrlFormAndJsonOrWddx() throws Throwable
    {
        // The expected map shows precedence. The URL value a=1 outranks both the JSON "a" and the
        // posted a=3, while the form scope still holds 3.
        FusionContext fc = request("POST", "method=echo&a=1&returnFormat=json", "b", "2", "a", "3",
                "argumentCollection", "{\"c\":{\"d\":[1,2]},\"a\":\"x\",\"e\":true}");
        Map args = FilterUtils.GetArgumentCollection(fc);
        Struct c = new Struct();
        c.put("d", Arrays.asList(1, 2));
        Map<String, Object> expected = new LinkedHashMap<String, Object>();
        expected.put("c", c);
        expected.put("a", "1");
        expected.put("e", true);
        expected.put("b", "2");
        expected.put("name", "comp");
        assertEquals(expected, args);
        assertEquals("3", fc.pageContext.findAttribute("form.a"));

        // The WDDX text of c goes in the query with & and = percent-encoded, so the hand-made pair
        // split keeps it whole. It comes back with the key upper-cased (D) and the numbers as
        // doubles.
        fc = request("GET", "argumentCollection=" + FilterUtils.WDDXSerialize(c).replace("&", "%26").replace("=", "%3D"));
        assertEquals(Arrays.asList(1.0, 2.0), FilterUtils.GetArgumentCollection(fc).get("D"));
    }

    @Test
    void argumentCollectionRefusesScopeNamesUnlessAllowed() throws Throwable
    {
        // A key prefixed with a scope name is refused. The exception names the scope, the JVM
        // property that would allow it, and the full list of scope names.
        FusionContext fc = request("GET", "argumentCollection={\"session.user\":\"admin\",\"x\":1}");
        FilterUtils.InvalidArgumentCollectionException e = assertThrows(FilterUtils.InvalidArgumentCollectionException.class,
                () -> FilterUtils.GetArgumentCollection(fc));
        assertEquals("session", e.disabledScope);
        assertEquals(FilterUtils.ARGUMENT_COLLECTION_FLAG, e.jvmFlag);
        assertTrue(e.allScopes.contains("SESSION"));

        // With the property set, the same key passes through unchanged; clear removes the property
        // after the test.
        System.setProperty(FilterUtils.ARGUMENT_COLLECTION_FLAG, "true");
        assertEquals("admin", FilterUtils.GetArgumentCollection(fc).get("session.user"));
    }

    private String print(String query, Object value, Map meta) throws Throwable
    {
        // Truncating the shared buffer makes each call return only its own output.
        body.getBuffer().setLength(0);
        FusionContext fc = request("GET", query);
        FilterUtils.printReturnValue(value, fc.pageContext, fc, null, "m", meta);
        return body.toString();
    }

    @Test
    void printReturnValueWritesTheAskedFormat() throws Throwable
    {
        Struct s = new Struct();
        s.put("k", Arrays.asList("v", 2.0));
        // With no returnFormat in either the query or the metadata, the output is WDDX, which is
        // read back here.
        assertEquals(s, FilterUtils.WDDXDeserialize(print(null, s, null)));
        assertEquals("hi", print("returnFormat=plain", "hi", null));
        // The method's metadata supplies the format when the query lacks one.
        assertEquals("hi", print(null, "hi", Map.of("returnFormat", "plain")));
        assertThrows(FilterUtils.InvalidPlainReturnFormatTypeException.class, () -> print("returnFormat=plain", s, null));
        // Format names match case-insensitively, and the double 2.0 prints as 2.
        assertEquals("{\"k\":[\"v\",2]}", print("returnFormat=JSON&queryFormat=column", s, null));
        // secureJSON metadata prefixes the JSON with //.
        assertEquals("//{\"k\":[\"v\",2]}", print("returnFormat=json", s, Map.of("secureJSON", "yes")));
        assertEquals("2", print("returnFormat=json", 2.0, null));
        // A string that already holds JSON text is written without added quotes.
        assertEquals("[1,2]", print("returnFormat=json", "[1,2]", null));
        FilterUtils.InvalidQueryFormatException q = assertThrows(FilterUtils.InvalidQueryFormatException.class,
                () -> print("returnFormat=json&queryFormat=<b>", s, null));
        // The rejected queryFormat is kept HTML-escaped in the exception.
        assertEquals("&lt;b&gt;", q.queryFormat);
        // the asked format is script-protected, then HTML-escaped in the error
        FilterUtils.InvalidReturnFormatException f = assertThrows(FilterUtils.InvalidReturnFormatException.class,
                () -> print("returnFormat=%3Cscript%3Ex", s, null));
        assertEquals("&lt;InvalidTag&gt;x", f.returnFormat);
        // An unknown format with a null value writes nothing instead of throwing.
        assertEquals("", print("returnFormat=bogus", null, null));
    }

    @Test
    void wddxRoundTripsNestedValues() throws Throwable
    {
        Struct inner = new Struct();
        // The value mixes quotes, markup characters and control characters, so the round trip
        // exercises escaping.
        inner.put("x", "a<b&'c\"\n\t");
        inner.put("empty", null);
        Struct s = new Struct();
        s.put("list", Arrays.asList(1.5, true, null, inner, new Date(1700000000000L)));
        s.put("n", -3.0);
        assertEquals(s, FilterUtils.WDDXDeserialize(FilterUtils.WDDXSerialize(s)));
        // A tab in a struct key travels through the name attribute and must come back intact.
        assertEquals(inner, ((Map) FilterUtils.WDDXDeserialize(FilterUtils.WDDXSerialize(Map.of("k\tey", inner)))).get("k\tey"));
        // A packet whose DOCTYPE declares an external entity is refused, and so is one holding a
        // recordset element.
        assertThrows(Exception.class, () -> FilterUtils.WDDXDeserialize("<!DOCTYPE x [<!ENTITY e SYSTEM 'file:///etc/passwd'>]><wddxPacket/>"));
        assertThrows(Exception.class, () -> FilterUtils.WDDXDeserialize("<wddxPacket><data><recordset/></data></wddxPacket>"));

    }

    @Test
    void verifyClientForMethodChecksOnlyVerifyClientMethods()
    {
        UDFMethod open = new UDFMethod("open", null, (p, a) -> null);
        UDFMethod guarded = new UDFMethod("guarded", Map.of("verifyClient", "true"), (p, a) -> null);
        request("GET", null);
        // A method without verifyClient passes, and so does a missing name when the component has
        // no onMissingMethod.
        FilterUtils.verifyClientForMethod(new TemplateProxy("c", open, guarded), "open");
        FilterUtils.verifyClientForMethod(new TemplateProxy("c", open), "missing");
        ClientVerificationException e = assertThrows(ClientVerificationException.class,
                () -> FilterUtils.verifyClientForMethod(new TemplateProxy("c", guarded), "guarded"));
        assertTrue(e.isPreDispatch());
        // A missing name falls back to onMissingMethod's metadata. There, verifyClient given as
        // Boolean true is honoured just like the string "true".
        UDFMethod missing = new UDFMethod("onMissingMethod", Map.of("verifyClient", true), (p, a) -> null);
        assertThrows(ClientVerificationException.class,
                () -> FilterUtils.verifyClientForMethod(new TemplateProxy("c", missing), "other"));
    }
}
