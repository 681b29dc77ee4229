/*
 * Handles remote calls to component methods. It resolves the target method and runs client
 * verification when the method's metadata asks for it. It builds the argument collection from a
 * serialized url or form argumentCollection, merged with the URL and form scopes. It writes the
 * method's return value as WDDX, plain text or JSON. Keys naming disabled scopes are rejected
 * unless a JVM system property allows them, and the format exceptions carry HTML-escaped copies of
 * the bad value.
 */
package coldfusion.filter;

import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.html.ajax.AjaxUtils;
import coldfusion.wddx.WddxDeserializer;
import coldfusion.wddx.WddxSerializer;
import coldfusion.xml.XmlNodeList;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletRequest;

import org.xml.sax.InputSource;

/**
 * Utilities for remote component method calls.
 */
public class FilterUtils {

    /** Flag used to enable scopes within the argument collection */
    public static final String ARGUMENT_COLLECTION_FLAG = "coldfusion.argumentcollection.allowscopes";
    /**
     * Used to cut a key such as "session.user" down to its leading "session" prefix before the
     * disabled-scope check.
     */
    private static final String DOT_SEPARATOR = ".";

    /**
     * Result of client verification and method resolution. Carries the resolved method and its metadata.
     */
    static final class VerifiedClientMethod {

        /**
         * Holds the requested method, or onMissingMethod when the requested one is absent, or null
         * when neither exists.
         */
        private final UDFMethod method;
        private final Map<?, ?> metadata;
        /**
         * False whenever the fallback lookup was used, even if onMissingMethod was found.
         */
        private final boolean requestedMethodFound;

        VerifiedClientMethod(UDFMethod method, Map<?, ?> metadata, boolean requestedMethodFound) {
            this.method = method;
            this.metadata = metadata;
            this.requestedMethodFound = requestedMethodFound;
        }

        UDFMethod method() {
            return method;
        }

        Map<?, ?> metadata() {
            return metadata;
        }

        boolean requestedMethodFound() {
            return requestedMethodFound;
        }
    }

    /**
     * Resolves {@code methodName} (or {@code onMissingMethod} as a fallback) on the supplied proxy and, when the resolved method has {@code verifyClient=true} metadata, verifies the client. Returns the resolved method plus its metadata.
     */
    static VerifiedClientMethod resolveAndVerifyClient(TemplateProxy proxy, String methodName) {
        // When the named method is missing, onMissingMethod is tried. If both are missing, method
        // and metadata stay null and no verification runs.
        UDFMethod method = proxy.resolveMethod(methodName, false);
        boolean requestedMethodFound = method != null;
        if (!requestedMethodFound) {
            method = proxy.resolveMethod("onMissingMethod", false);
        }

        Map<?, ?> metadata = (method != null ? (Map<?, ?>) method.getMetadata() : null);
        Object verifyClient = (metadata != null) ? metadata.get("verifyClient") : null;
        // Verification runs only when the verifyClient key is present and casts to true. It
        // happens before the result is returned, so it precedes any dispatch done with that
        // result.
        if (verifyClient != null && Cast._boolean(verifyClient)) {
            AjaxUtils.verifyClientBeforeDispatch();
        }
        return new VerifiedClientMethod(method, metadata, requestedMethodFound);
    }

    /**
     * Resolves the method and verifies the client if the method requires it.
     */
    public static void verifyClientForMethod(TemplateProxy proxy, String methodName) {
        // The resolution result is discarded; only the verification side effect is wanted here.
        resolveAndVerifyClient(proxy, methodName);
    }

    /**
     * Returns the argument collection based on the specified request.
     *
     * @param context
     *            Fusion context.
     * @return The argument collection (if provided).
     */
    public static Map GetArgumentCollection(FusionContext context) throws Throwable {
        ServletRequest request = context.request;
        // url.argumentCollection takes precedence; form.argumentCollection is read only when the
        // URL value is absent.
        String attr = (String) context.pageContext.findAttribute("url.argumentCollection");
        if (attr == null) {
            attr = (String) context.pageContext.findAttribute("form.argumentCollection");
        }

        Struct argumentCollection;
        // A missing or blank value yields an empty Struct, so the scope merging below still has a
        // target.
        if (attr == null || attr.trim().length() == 0) {
            argumentCollection = new Struct();
        } else {
            attr = attr.trim();
            // A leading '{' selects JSON decoding and anything else is treated as WDDX. Either way
            // the decoded value must be a struct or the cast throws.
            if (attr.charAt(0) == '{') {
                argumentCollection = (Struct) JSONUtils.deserializeJSON(attr);
            } else {
                argumentCollection = (Struct) WDDXDeserialize(attr);
            }
        }

        // Boolean.getBoolean reads the system property, so the check is skipped only when it
        // equals "true". For key "form.x", the prefix "FORM" is tested, and any disabled prefix
        // fails the whole request.
        if (!Boolean.getBoolean(ARGUMENT_COLLECTION_FLAG)) {
            Enumeration keys = argumentCollection.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement().toString();
                if (key.contains(DOT_SEPARATOR)) {
                    key = key.substring(0, key.indexOf(DOT_SEPARATOR));
                }
                if (ArgumentCollection.isScopeDisabledForArgumentCollection(key.toUpperCase()))
                    throw new InvalidArgumentCollectionException(key, ArgumentCollection.disabledScopesForArgumentCollection.toString(), ARGUMENT_COLLECTION_FLAG);
            }
        }

        // Merge the URL scope into the argument collection, regardless of the value of form.fieldnames.
        UrlScope us = (UrlScope) context.hiddenScope.get("URL");
        // With no URL scope in the hidden scope, nothing is merged at this step.
        if (us != null) {
            Iterator attrs = us.keys();
            while (attrs.hasNext()) {
                String attrName = (String) attrs.next();
                // Reserved control keys and unfilled entries are skipped so they never become
                // method arguments.
                if (canAddKey(us, attrName))
                    argumentCollection.put(attrName, us.get(attrName));
            }
        }

        // Form fields are merged only for POST requests. The URL keys are then put again, so on a
        // clash such as "id" in both scopes the URL value, written last, wins.
        if (context.getRequest().getMethod().equalsIgnoreCase("post")) {
            Iterator fields = context.formScope.keys();
            while (fields.hasNext()) {
                String fieldName = (String) fields.next();
                if (canAddKey(context.formScope, fieldName))
                    argumentCollection.put(fieldName, context.formScope.get(fieldName));
            }

            Object obj = context.hiddenScope.get("URL");
            if (obj instanceof UrlScope) {
                UrlScope url = (UrlScope) obj;
                Iterator urlfields = url.keys();
                while (urlfields.hasNext()) {
                    String fieldName = (String) urlfields.next();
                    if (canAddKey(url, fieldName))
                        argumentCollection.put(fieldName, url.get(fieldName));
                }
            }
        }

        // Put last, so this request attribute replaces any "name" argument taken from the
        // collection or the scopes.
        String cfcName = (String) request.getAttribute("cfcName");
        if (cfcName != null) {
            argumentCollection.put("name", cfcName);
        }

        return argumentCollection;
    }

    /**
     * Checks if we can add the key, if the key is not special and key is not empty.
     */
    private static boolean canAddKey(LocalScope scope, String key) {
        // The four reserved names are compared case-insensitively, and the scope must also report
        // the key as filled.
        if (!key.equalsIgnoreCase("method") && !key.equalsIgnoreCase("argumentCollection") && !key.equalsIgnoreCase("fieldNames") && !key.equalsIgnoreCase("returnFormat") && scope.isFilled(key))
            return true;
        return false;
    }

    /**
     * Serializes object to a string.
     *
     * @param o
     *            Object to serialize.
     * @return The serialized object.
     */
    public static String WDDXSerialize(Object o) throws Throwable {
        WddxSerializer serializer = new WddxSerializer();
        // The packet is written to an in-memory buffer and then decoded as UTF-8 ("UTF8" is a Java
        // charset alias).
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializer.serialize(o, out);
        return out.toString("UTF8");
    }

    /**
     * Deserializes object from a string.
     *
     * @param s
     *            Object to deserialize.
     * @return The deserialized object.
     */
    public static Object WDDXDeserialize(String s) throws Throwable {
        WddxDeserializer deserializer = new WddxDeserializer();
        // The string is wrapped in a SAX InputSource, the input type the deserializer accepts.
        InputSource source = new InputSource(new StringReader(s));
        return deserializer.deserialize(source);
    }

    /**
     * Prints the return value in the requested format (WDDX, JSON, XML, etc.)
     *
     * @param returnValue
     *            Return value.
     * @param pageContext
     *            Page context.
     * @param context
     *            Fusion context.
     * @param tp
     *            Template proxy.
     * @param method
     *            Method called.
     */
    public static void printReturnValue(Object returnValue, NeoPageContext pageContext, FusionContext context, TemplateProxy tp, String method, Map methodMetadata) throws Throwable {
        if (returnValue != null) {
            PrintWriter out = context.response.getWriter();
            // A request-supplied format (URL first, then form) overrides the method's metadata
            // returnFormat. Only the request value goes through cross-site protection.
            String returnFormat = (String) pageContext.findAttribute("url.returnFormat");
            if (returnFormat == null) {
                returnFormat = (String) pageContext.findAttribute("form.returnFormat");
            }
            if (returnFormat != null) {
                // Protect against script injection through the requested return format.
                returnFormat = ServiceFactory.getSecurityService().crossSiteProtectString(returnFormat);
            } else {
                returnFormat = methodMetadata != null ? (String) methodMetadata.get("returnFormat") : null;
            }
            // Trimmed so a value like " json " still matches below.
            returnFormat = (returnFormat == null) ? null : returnFormat.trim();

            // A null format, meaning neither the request nor the metadata gave one, defaults to
            // WDDX.
            if (returnFormat == null || (returnFormat != null && returnFormat.equalsIgnoreCase("wddx"))) {
                if (returnValue instanceof XmlNodeList) {
                    // XML node lists are written as raw XML instead of WDDX.
                    pageContext.getResponse().setContentType("text/xml");
                    out.print(returnValue.toString());
                } else {
                    out.print(WDDXSerialize(returnValue));
                }
            } else if (returnFormat.equalsIgnoreCase("plain")) {
                // Plain output accepts only simple values and XML node lists; structs, arrays and
                // other complex values throw.
                if (returnValue instanceof String || returnValue instanceof Number || returnValue instanceof Boolean || returnValue instanceof CFBoolean || returnValue instanceof Date || returnValue instanceof XmlNodeList) {
                    out.print(returnValue);
                } else {
                    throw new InvalidPlainReturnFormatTypeException();
                }
            } else if (returnFormat.equalsIgnoreCase("json")) {
                // Looked up in the same URL-then-form order. Only column, row and struct are
                // accepted, case-insensitively and normalized to lowercase; anything else throws.
                String queryFormat = (String) pageContext.findAttribute("url.queryFormat");
                if (queryFormat == null) {
                    queryFormat = (String) pageContext.findAttribute("form.queryFormat");
                }
                String serializeQueryByColumns = null;
                if (queryFormat != null) {
                    queryFormat = queryFormat.trim();
                    if (queryFormat.equalsIgnoreCase("column")) {
                        serializeQueryByColumns = "column";
                    } else if (queryFormat.equalsIgnoreCase("row")) {
                        serializeQueryByColumns = "row";
                    } else if (queryFormat.equalsIgnoreCase("struct")) {
                        serializeQueryByColumns = "struct";
                    } else {
                        throw new InvalidQueryFormatException(queryFormat);
                    }
                }

                // Fall back to the application's query serialization setting.
                if (serializeQueryByColumns == null) {
                    // Without an explicit queryFormat, the current application's setting is used,
                    // or "row" when no application scope is found.
                    ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());
                    serializeQueryByColumns = appScope == null ? "row" : appScope.getApplicationSettings().getSerializeQueryFormat();
                }
                String json = null;
                // When secureJSON metadata is present, it is cast and passed to the serializer.
                // Otherwise, a value that JSONUtils.isJSON accepts goes through checkForDouble
                // instead of being serialized again.
                Object sjObj = methodMetadata != null ? methodMetadata.get("secureJSON") : null;
                if (sjObj != null) {
                    boolean isSecureJSON = Cast._boolean(sjObj);
                    json = JSONUtils.serializeJSON(returnValue, serializeQueryByColumns, isSecureJSON);
                } else if (JSONUtils.isJSON(returnValue)) {
                    json = checkForDouble(returnValue);
                } else {
                    json = JSONUtils.serializeJSON(returnValue, serializeQueryByColumns);
                }

                out.print(json);
            } else {
                throw new InvalidReturnFormatException(returnFormat);
            }
        }
    }

    /**
     * Returns Double values via toString only when the json.numberasdouble property is "true";
     * every other case, including Doubles with the property unset, uses Cast._String. For example,
     * Double 5.0 prints "5.0" with the property true.
     */
    private static String checkForDouble(Object returnValue) {
        // json.numberasdouble is by default false. To enable double number of json pass it
        // as true.
        boolean isDouble = returnValue instanceof Double;
        if (isDouble && System.getProperty("json.numberasdouble", "false").equalsIgnoreCase("true"))
            return returnValue.toString();
        return Cast._String(returnValue);
    }

    /**
     * Raised when the return format is not wddx, plain or json.
     */
    public static class InvalidReturnFormatException extends NeoException {

        public String returnFormat;

        public InvalidReturnFormatException(String returnFormat) {
            // Stored HTML-escaped, so error output that echoes the requested format cannot inject
            // markup.
            this.returnFormat = CFPage.HTMLEditFormat(returnFormat);
        }
    }

    /**
     * Raised when plain output is requested for a value outside the accepted simple types.
     */
    public static class InvalidPlainReturnFormatTypeException extends NeoException {
    }

    public static class InvalidQueryFormatException extends NeoException {
        public String queryFormat;

        public InvalidQueryFormatException(String queryFormat) {
            // Stored HTML-escaped for the same reason as the return format.
            this.queryFormat = CFPage.HTMLEditFormat(queryFormat);
        }
    }

    /**
     * Carries the offending scope prefix, the disabled-scope list and the property name that lifts
     * the check. Unlike the format exceptions, these values are stored as given.
     */
    public static class InvalidArgumentCollectionException extends NeoException {
        public String disabledScope;
        public String allScopes;
        public String jvmFlag;

        public InvalidArgumentCollectionException(String disabledScope, String allScopes, String jvmFlag) {
            this.disabledScope = disabledScope;
            this.allScopes = allScopes;
            this.jvmFlag = jvmFlag;
        }
    }
}
