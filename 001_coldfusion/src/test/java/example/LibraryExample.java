/*
 * Prints the results of a few library calls: a regex match, a REReplace with back-references,
 * cross-site protection of a script tag, a Struct as JSON, a CSRF token checked against its
 * session, a session serialized and read back, and a value stored in and read from the object
 * cache. Each call's output is independent of the others except the cache calls, which follow the
 * setup of a current FusionContext.
 */
package example;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationSessionScope;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.StringFunc;
import coldfusion.runtime.Struct;
import coldfusion.runtime.session.external.SessionSerializer;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.util.SafeRegex;

/**
 * The README's short example of the 001 library: a few calls that show what it does.
 */
public class LibraryExample {
    public static void main(String[] args) throws Exception {
        System.out.println(SafeRegex.matches("[a-z]+@[a-z]+\\.com", "joe@example.com", true));
        // "\\2\\1" swaps each letter with the digits after it and "ALL" replaces every match, so
        // "a1-b22" becomes "1a-22b".
        System.out.println(StringFunc.REReplace("a1-b22", "([a-z])(\\d+)", "\\2\\1", "ALL", true));
        System.out.println(ServiceFactory.getSecurityService().crossSiteProtectString("<script>alert(1)</script>"));

        Struct order = new Struct();
        order.put("id", 4711);
        order.put("items", java.util.Arrays.asList("pen", "ink"));
        System.out.println(JSONUtils.serializeJSON(order, "row"));

        SessionScope session = new ApplicationSessionScope("shop", "shop_1_abc");
        String token = session.generateCSRFToken("checkout", false);
        System.out.println("csrf ok: " + session.verifyCSRFToken(token, "checkout"));
        // The round trip through serialize and deSerialize is shown by printing the session id of
        // the copy.
        SessionScope back = (SessionScope) SessionSerializer.deSerialize(SessionSerializer.serialize(session));
        System.out.println("session back: " + back.getSessionId());

        FusionContext context = new FusionContext();
        context.setApplicationName("shop");
        // The context with application name "shop" is made current before the cache calls below.
        FusionContext.setCurrent(context);
        CacheTagHelper.addToObjectCache("cart", "3 items", null, "", "", false);
        System.out.println("cached: " + CacheTagHelper.getFromCache("cart", "OBJECT", "CACHEGET function", null, false));
    }
}
