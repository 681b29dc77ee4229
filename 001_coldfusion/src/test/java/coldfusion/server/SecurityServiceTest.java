/*
 * Checks that crossSiteProtectString rewrites script tags, script-protocol URLs, JavaScript calls
 * and event-handler attributes into fixed placeholder words, leaves ordinary text unchanged and
 * returns null for null.
 */
package coldfusion.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SecurityServiceTest
{
    @Test
    void crossSiteProtectStringReplacesTheBuiltInPatterns()
    {
        SecurityService s = ServiceFactory.getSecurityService();
        assertEquals("<InvalidTag>InvalidJSFunction(1)</script>", s.crossSiteProtectString("<SCRIPT>alert(1)</script>"));
        // A tab inside the protocol name still matches, so "Java\tScript:" becomes
        // InvalidProtocol.
        assertEquals("<a href='InvalidProtocol:x()'>", s.crossSiteProtectString("<a href='Java\tScript:x()'>"));
        assertEquals("InvalidJSFunction(code)", s.crossSiteProtectString("eval (code)"));
        assertEquals("<div InvalidEventHandler 'go()'>", s.crossSiteProtectString("<div onClick = 'go()'>"));
        assertEquals("Plain text, button=1 & 2 < 3", s.crossSiteProtectString("Plain text, button=1 & 2 < 3"));
        assertNull(s.crossSiteProtectString(null));
    }
}
