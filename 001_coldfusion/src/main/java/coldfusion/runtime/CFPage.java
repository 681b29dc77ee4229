package coldfusion.runtime;

/**
 * A compiled page of the server, the one whose functions run.
 */
public class CFPage {
    public static Object _invokeUDF(UDFMethod method, String name, CFPage page, Object[] args) throws Throwable {
        return method.invoke(page, args);
    }

    /**
     * Escapes the HTML special characters &amp;, &lt;, &gt; and &quot;.
     */
    public static String HTMLEditFormat(String s) {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
