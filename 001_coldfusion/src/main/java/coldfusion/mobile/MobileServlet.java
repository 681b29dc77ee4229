package coldfusion.mobile;

import javax.servlet.http.HttpServlet;

/**
 * The servlet of the server's mobile REST calls: its CORS switch and its URL mapping.
 */
public class MobileServlet extends HttpServlet {
    private static volatile boolean corsEnabled;
    private static volatile String mobileRestMapping = "/mobile";

    public static void enableCORS(boolean enable) {
        corsEnabled = enable;
    }

    public static boolean isCORSEnabled() {
        return corsEnabled;
    }

    public static void setMobileRestMapping(String mapping) {
        mobileRestMapping = mapping;
    }
}
