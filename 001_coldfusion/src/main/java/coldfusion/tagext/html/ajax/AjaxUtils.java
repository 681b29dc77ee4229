/*
 * Holds helpers shared by the AJAX tags: validating CSS sizes, overflow values and hex colours,
 * and tying AJAX requests to the calling client. The client id is an MD5 string digest of the
 * session or client urltoken. verifyClientToken compares it with the _cf_clientid request
 * parameter and throws ClientVerificationException on any mismatch. encryptAppName and
 * decryptAppName must derive the same key: a random server value made once per class load,
 * followed by at most five characters of the client id.
 */
package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFRestHTTPException;
import coldfusion.runtime.ClientScope;
import coldfusion.runtime.MD5;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.Scope;
import coldfusion.runtime.SessionScope;
import coldfusion.util.Hex;
import coldfusion.xml.rpc.CFCInvocationException;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * Utility methods for the AJAX tags.
 */
public class AjaxUtils {

    /** The server's secret part of every app name key; only the client id part travels with the token. */
    private static final String DEFAULT_ENCRYPTION_KEY = new SecureRandom().nextLong() + "";

    /**
     * Returns a trimmed number plus unit, or null when invalid. A trailing digit keeps the default
     * "px". A trailing '%' keeps "%". Otherwise the last two characters must be a known unit.
     * Example: " 3 EM " gives unit "em" and number "3", returning "3em"; "abc" yields "bc" and
     * returns null.
     */
    public static String checkValidCSSUnits(
            final String size) {

        String podwidthStr = size.trim();
        // Used only when the size ends in a digit, so "10" becomes "10px".
        String podwidthUnits = "px"; // default
        if (podwidthStr.length() == 0) {
            return null;
        }
        char lastpodWidthChar = podwidthStr.charAt(podwidthStr.length() - 1);
        if (!Character.isDigit(lastpodWidthChar)) {
            if (lastpodWidthChar == '%') {
                podwidthUnits = "%";
            } else {
                // a single character has no two-letter unit, and "" is none of those below
                podwidthUnits = podwidthStr.length() < 2 ? "" : podwidthStr.substring(podwidthStr.length() - 2).toLowerCase();
                if (!podwidthUnits.equals("px")
                        && !podwidthUnits.equals("em")
                        && !podwidthUnits.equals("ex")
                        && !podwidthUnits.equals("in")
                        && !podwidthUnits.equals("cm")
                        && !podwidthUnits.equals("mm")
                        && !podwidthUnits.equals("pt")
                        && !podwidthUnits.equals("pc")) {
                    return null;
                }
            }
            if (lastpodWidthChar == '%') {
                // Strips the unit so only the number remains for parsing.
                podwidthStr = podwidthStr.substring(0, podwidthStr.length() - 1);
            } else {
                podwidthStr = podwidthStr.substring(0, podwidthStr.length() - 2);
            }
            podwidthStr = podwidthStr.trim();
        }
        try {
            // Zero, negative or non-numeric values are rejected, so "0px" and "-5em" both return
            // null.
            double d = Double.parseDouble(podwidthStr);
            if (d <= 0) {
                return null;
            }
        } catch (NumberFormatException nEx) {
            return null;
        }
        return podwidthStr + podwidthUnits;
    }

    /**
     * A null overflow passes, since the tag then keeps its own default. Any other value must be
     * auto, visible, hidden or scroll in any case, or the tag name is reported in the exception.
     */
    public static void validateOverFlowValues(
            final String overflow,
            final String tagname) {
        if (overflow != null) {
            if (overflow.equalsIgnoreCase("auto") || overflow.equalsIgnoreCase("visible")
                    || overflow.equalsIgnoreCase("hidden") || overflow.equalsIgnoreCase("scroll")) {
            } else {
                throw new AjaxOverflowInvalidUsageException(tagname);
            }
        }
    }

    /**
     * Carries the name of the tag whose overflow attribute failed validation.
     */
    public static class AjaxOverflowInvalidUsageException extends TagValidationException {

        public String ajaxtagname = null;

        AjaxOverflowInvalidUsageException(
                final String ajaxtagname) {
            this.ajaxtagname = ajaxtagname;
        }

    }

    /**
     * Get the clientId from the urltoken in the session (or client).
     */
    public static String constructClientId(FusionContext fc) {
        // The session urltoken is used first, and the client scope only when the session has none.
        // With neither, the result is null.
        String urltoken = null;
        Scope ss = (Scope) (fc.hiddenScope.get("SESSION"));
        if (ss != null && ss instanceof SessionScope) {
            urltoken = (String) (ss.get("urltoken"));
        }
        if (urltoken == null) {
            Scope cs = (Scope) (fc.hiddenScope.get("CLIENT"));
            if (cs != null && cs instanceof ClientScope) {
                urltoken = (String) (cs.get("urltoken"));
            }
        }
        String cid = null;
        if (urltoken != null) {
            MD5 md5 = new MD5(urltoken);
            try {
                // An IOException from getDigest is ignored, and the string digest is still read.
                md5.getDigest();
            } catch (java.io.IOException ieo) { }
            cid = md5.getStringDigest();
        }
        return cid;
    }

    /**
     * Ensure the supplied dispatch request carries the correct per-client token.
     */
    public static void verifyClient() {
        // Differs from verifyClientBeforeDispatch only in the flag stored on the thrown exception.
        verifyClientToken(false);
    }

    /**
     * Ensure the supplied pre-dispatch AJAX request carries the correct per-client token.
     */
    public static void verifyClientBeforeDispatch() {
        verifyClientToken(true);
    }

    private static void verifyClientToken(
            final boolean preDispatch) {
        // The URL scope is checked first, and FORM only when URL has no _cf_clientid.
        FusionContext fc = FusionContext.getCurrent();
        Object submittedToken = requestClientId(fc, "URL");
        if (submittedToken == null) {
            submittedToken = requestClientId(fc, "FORM");
        }

        // A non-String parameter counts as missing. The server id is built only when a token was
        // submitted.
        String requestClientId = submittedToken instanceof String ? (String) submittedToken : null;
        String clientId = requestClientId != null ? constructClientId(fc) : null;
        // A missing token, a missing urltoken and a wrong value all take the same path: a
        // security-log warning, then a throw.
        if (requestClientId == null || clientId == null
                || !java.security.MessageDigest.isEqual(clientId.getBytes(StandardCharsets.UTF_8),
                requestClientId.getBytes(StandardCharsets.UTF_8))) {
            ClientVerificationException denial = new ClientVerificationException(preDispatch);
            CFLogs.SECURITY_LOG.warn(denial.getMessage());
            throw denial;
        }
    }

    private static Object requestClientId(
            final FusionContext fc,
            final String scopeName) {
        Scope scope = (Scope) fc.hiddenScope.get(scopeName);
        // Returns the raw value, which may not be a String. A missing scope gives null.
        return scope != null ? scope.get("_cf_clientid") : null;
    }

    /**
     * Encrypt the application name using the clientId passed in and return the hex value of the encryption.
     */
    public static String encryptAppName(
            final String appName,
            final String clientId) {
        // An empty or null name yields "", so callers always get a String.
        if (appName == null || appName.length() == 0) {
            return "";
        }

        // Uses the platform default charset, as does the new String in decryptAppName, so the two
        // match on one server.
        byte[] appNameBytes = appName.getBytes();
        String key = clientId;

        // Example: client id "ABCDEF123" is cut to "ABCDE" and appended to the server key. A null
        // id uses the server key alone.
        if (key == null) {
            key = DEFAULT_ENCRYPTION_KEY;
        } else {
            if (key.length() > 5) {
                // only the first 5 characters of the client id are used, after the server's key
                key = key.substring(0, 5);
            }
            key = DEFAULT_ENCRYPTION_KEY + key;
        }

        byte[] encryptedBytes = null;

        // Any failure leaves encryptedBytes null, so the method returns "" instead of throwing.
        try {
            encryptedBytes = coldfusion.runtime.Encryptor.encrypt(appNameBytes, key);
        } catch (java.lang.Exception e) {
        }

        return encryptedBytes == null ? "" : Hex.bytesToHex(encryptedBytes);
    }

    /**
     * Extract application name from the request passed to ajaxproxy.
     */
    public static String decryptAppName() {
        String clientId = null;
        String appnameEnc = null;

        FusionContext fc = FusionContext.getCurrent();
        Scope us = (Scope) (fc.hiddenScope.get("URL"));
        if (us != null) {
            clientId = (String) (us.get("_cf_clientid"));
            appnameEnc = (String) (us.get("_cf_ajaxproxytoken"));
        }

        // FORM is read only when URL has neither value. A URL carrying just one of them stops the
        // fallback.
        if (clientId == null && appnameEnc == null) {
            Scope fs = (Scope) (fc.hiddenScope.get("FORM"));
            if (fs != null) {
                clientId = (String) (fs.get("_cf_clientid"));
                appnameEnc = (String) (fs.get("_cf_ajaxproxytoken"));
            }
        }

        // Without a token there is nothing to decrypt, so null means no application name was sent.
        if (appnameEnc == null) {
            return null;
        }
        byte[] appnameEncBytes = Hex.hexToBytes(appnameEnc);
        String key = clientId;

        // Must mirror encryptAppName's key derivation exactly. A token decrypts only with the same
        // five-character client-id prefix and the same server key.
        if (key == null) {
            key = DEFAULT_ENCRYPTION_KEY;
        } else {

            if (key.length() > 5) {
                // only the first 5 characters of the client id are used, after the server's key
                key = key.substring(0, 5);
            }
            key = DEFAULT_ENCRYPTION_KEY + key;
        }

        byte[] appnameBytes = null;

        // A failed decryption, for example from a different client id, leaves appnameBytes null,
        // so the method returns null.
        try {
            appnameBytes = coldfusion.runtime.Encryptor.decrypt(appnameEncBytes, key);
        } catch (java.lang.Exception e) {
        }

        return appnameBytes == null ? null : new String(appnameBytes);
    }

    /**
     * Marks a request rejected by client verification. preDispatch records whether the check ran
     * before dispatch.
     */
    public static class ClientVerificationException extends ApplicationException {

        private final boolean preDispatch;

        public ClientVerificationException() {
            this(false);
        }

        public ClientVerificationException(
                final boolean preDispatch) {
            this.preDispatch = preDispatch;
        }

        public boolean isPreDispatch() {
            return this.preDispatch;
        }

        /**
         * Returns the denial only when it was raised before dispatch, otherwise null.
         */
        public static ClientVerificationException findPreDispatchDenial(
                final Throwable failure) {
            Throwable cause = NeoException.unwrap(failure);

            // unwrap REST and CFC invocation wrappers to reach the original cause
            while ((cause instanceof CFRestHTTPException || cause instanceof CFCInvocationException)
                    && cause.getCause() != null) {
                cause = NeoException.unwrap(cause.getCause());
            }

            return cause instanceof ClientVerificationException
                    && ((ClientVerificationException) cause).isPreDispatch()
                            ? (ClientVerificationException) cause
                            : null;
        }
    }

    /**
     * This function verifies if the color passed is in Hexadecimal format or not.
     */
    public static boolean checkHexaColorFormat(
            final String color) {
        // Expects exactly six hex digits with no leading '#', so "#FFFFF" fails on '#'.
        // Upper-casing lets "a0b1c2" pass.
        if (color == null || color.length() != 6) {
            return false;
        }
        boolean colorInHexa = true;
        String tempbg = color.toUpperCase();
        for (int i = 0; i < 6; i++) {

            if (!hexaColorChars.contains(tempbg.charAt(i))) {
                colorInHexa = false;
                break;
            }
        }
        return colorInHexa;
    }

    /**
     * Holds boxed Characters, so contains matches the char autoboxed from charAt.
     */
    private static final ArrayList hexaColorChars = new ArrayList(15);

    static {
        //add valid hexadecimal notation chars 0-9 and  A-F
        hexaColorChars.add('0');
        hexaColorChars.add('1');
        hexaColorChars.add('2');
        hexaColorChars.add('3');
        hexaColorChars.add('4');
        hexaColorChars.add('5');
        hexaColorChars.add('6');
        hexaColorChars.add('7');
        hexaColorChars.add('8');
        hexaColorChars.add('9');
        hexaColorChars.add('A');
        hexaColorChars.add('B');
        hexaColorChars.add('C');
        hexaColorChars.add('D');
        hexaColorChars.add('E');
        hexaColorChars.add('F');
    }
}
