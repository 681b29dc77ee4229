/*
 * Tests AjaxUtils through a FusionContext set as the current context. The tests cover three
 * groups: attribute checks for CSS sizes, overflow values and hex colours; a client id built as an
 * MD5 digest of the session or client urltoken, and the check of that id when it comes back in the
 * URL or form; and encryption of an application name keyed by the client id. Each test builds its
 * scopes with context(), which installs the context, and clear() removes it afterwards.
 */
package coldfusion.tagext.html.ajax;

import static org.junit.jupiter.api.Assertions.*;

import java.security.GeneralSecurityException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import coldfusion.filter.FusionContext;
import coldfusion.filter.UrlScope;
import coldfusion.runtime.ApplicationSessionScope;
import coldfusion.runtime.CFRestHTTPException;
import coldfusion.runtime.ClientScope;
import coldfusion.runtime.Encryptor;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.MD5;
import coldfusion.tagext.html.ajax.AjaxUtils.ClientVerificationException;
import coldfusion.util.Hex;
import coldfusion.xml.rpc.CFCInvocationException;

class AjaxUtilsTest
{
    private static final String TOKEN = "CFID=7&CFTOKEN=8";
    /**
     * The expected client id is the MD5 string digest of TOKEN, which the scopes below supply as
     * their urltoken.
     */
    private static final String CID = new MD5(TOKEN).getStringDigest();

    @AfterEach
    void clear()
    {
        FusionContext.setCurrent(null);
    }

    @Test
    void tagAttributeChecksAnswerFromTheirInput()
    {
        // A bare number gets "px". Spaces are dropped and units are lowercased, so " 50 % "
        // becomes "50%" and "2.5EM" becomes "2.5em". Unknown units, zero and non-numbers give
        // null.
        assertEquals("100px", AjaxUtils.checkValidCSSUnits("100"));
        assertEquals("50%", AjaxUtils.checkValidCSSUnits(" 50 % "));
        assertEquals("2.5em", AjaxUtils.checkValidCSSUnits("2.5EM"));
        assertNull(AjaxUtils.checkValidCSSUnits("10xx"));
        assertNull(AjaxUtils.checkValidCSSUnits("0px"));
        assertNull(AjaxUtils.checkValidCSSUnits("abpx"));

        AjaxUtils.validateOverFlowValues("Auto", "cfpod");
        AjaxUtils.validateOverFlowValues(null, "cfpod");
        assertEquals("cfpod", assertThrows(AjaxUtils.AjaxOverflowInvalidUsageException.class,
                () -> AjaxUtils.validateOverFlowValues("wrap", "cfpod")).ajaxtagname);

        assertTrue(AjaxUtils.checkHexaColorFormat("00ffAA"));
        assertFalse(AjaxUtils.checkHexaColorFormat("00ffAG"));
        assertFalse(AjaxUtils.checkHexaColorFormat("fff"));
        assertFalse(AjaxUtils.checkHexaColorFormat(null));
    }

    private FusionContext context(Object session, Object client)
    {
        FusionContext fc = new FusionContext();
        fc.hiddenScope.put("SESSION", session);
        fc.hiddenScope.put("CLIENT", client);
        fc.hiddenScope.put("URL", new UrlScope());
        fc.hiddenScope.put("FORM", new LocalScope());
        FusionContext.setCurrent(fc);
        return fc;
    }

    @Test
    void clientIdComesFromTheSessionOrClientUrltoken()
    {
        // The session's urltoken wins over the client scope, whose get answers "other" for any
        // key. Without a session, the client's value is hashed instead, and with neither scope
        // there is no id.
        ApplicationSessionScope session = new ApplicationSessionScope("shop", "s1") { { bind("urltoken", TOKEN); } };
        ClientScope client = new ClientScope() { public Object get(String key) { return "other"; } };
        assertEquals(CID, AjaxUtils.constructClientId(context(session, client)));
        assertEquals(new MD5("other").getStringDigest(), AjaxUtils.constructClientId(context(null, client)));
        assertNull(AjaxUtils.constructClientId(context(null, null)));
    }

    @Test
    void verifyClientNeedsTheRightClientIdInUrlOrForm()
    {
        ClientScope client = new ClientScope() { public Object get(String key) { return TOKEN; } };
        FusionContext fc = context(null, client);
        // With no _cf_clientid in the URL or form, verifyClient refuses, and its denial is not
        // marked as pre-dispatch.
        assertFalse(assertThrows(ClientVerificationException.class, AjaxUtils::verifyClient).isPreDispatch());
        ((LocalScope) fc.hiddenScope.get("FORM")).put("_cf_clientid", CID);
        AjaxUtils.verifyClient();
        ((UrlScope) fc.hiddenScope.get("URL")).put("_cf_clientid", CID.toLowerCase());
        ClientVerificationException denial = assertThrows(ClientVerificationException.class, AjaxUtils::verifyClientBeforeDispatch);
        assertTrue(denial.isPreDispatch());
        ((UrlScope) fc.hiddenScope.get("URL")).put("_cf_clientid", CID);
        AjaxUtils.verifyClientBeforeDispatch();

        Throwable wrapped = new CFRestHTTPException(new CFCInvocationException(denial));
        // findPreDispatchDenial follows causes through CFRestHTTPException and
        // CFCInvocationException to a pre-dispatch denial. It gives null for a denial that is not
        // pre-dispatch, and for one wrapped in IllegalStateException.
        assertSame(denial, ClientVerificationException.findPreDispatchDenial(wrapped));
        assertNull(ClientVerificationException.findPreDispatchDenial(new CFCInvocationException(new ClientVerificationException())));
        assertNull(ClientVerificationException.findPreDispatchDenial(new IllegalStateException(denial)));
    }

    @Test
    void appNameRoundTripsThroughTheClientId()
    {
        FusionContext fc = context(null, null);
        String token = AjaxUtils.encryptAppName("shop", CID);
        ((UrlScope) fc.hiddenScope.get("URL")).put("_cf_ajaxproxytoken", token);
        // decryptAppName reads both the token and the id from the URL. The token alone gives null,
        // and so does an id that is only in the form.
        assertNull(AjaxUtils.decryptAppName());
        ((LocalScope) fc.hiddenScope.get("FORM")).put("_cf_clientid", CID);
        ((LocalScope) fc.hiddenScope.get("FORM")).put("_cf_ajaxproxytoken", token);
        assertNull(AjaxUtils.decryptAppName());
        ((UrlScope) fc.hiddenScope.get("URL")).put("_cf_clientid", CID.substring(0, 5) + "ignored");
        // The id's first five characters are enough to open the token here: a changed tail still
        // decrypts, while an extra leading character does not.
        assertEquals("shop", AjaxUtils.decryptAppName());
        ((UrlScope) fc.hiddenScope.get("URL")).put("_cf_clientid", "X" + CID);
        assertNotEquals("shop", AjaxUtils.decryptAppName());
        // the client id sent along with the token does not open it
        assertThrows(GeneralSecurityException.class, () -> Encryptor.decrypt(Hex.hexToBytes(token), CID.substring(0, 5)));
        // An empty name stays empty, and encrypting the same name again gives a different token.
        assertEquals("", AjaxUtils.encryptAppName("", CID));
        assertNotEquals(token, AjaxUtils.encryptAppName("shop", CID));
    }
}
