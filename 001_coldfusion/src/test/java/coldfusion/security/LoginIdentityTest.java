/*
 * Tests how UserUtils and AdminCredentialEvidence decide on a login identity and its ADMIN
 * provenance. A temporary root directory with a security.properties file is installed before the
 * security service starts, and the service is restarted afterwards. `request` builds a
 * FusionContext with proxy request and session objects for the container user "webuser" in role
 * "web", and installs it as current. Later recording and decision calls read that context, so the
 * order of `request` and `saml` calls within a test matters. Security log messages are collected
 * in LOGGED.
 */
package coldfusion.security;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.*;

import javax.servlet.http.*;

import org.junit.jupiter.api.*;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.SecurityScopeTracker;
import coldfusion.runtime.SecurityTable;
import coldfusion.runtime.SecurityTable.Provenance;
import coldfusion.runtime.ServletPageContext;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;

class LoginIdentityTest {

    static final Logger SECURITY = Logger.getLogger("coldfusion.security");
    static final List<String> LOGGED = new CopyOnWriteArrayList<>();
    /**
     * One security service shared by all tests; it is restarted in `settings` and `restore` so it
     * rereads its properties.
     */
    static final SecurityService sec = ServiceFactory.getSecurityService();
    static String oldRoot;

    @BeforeAll
    static void settings() throws Exception {
        SECURITY.addHandler(new Handler() {
            public void publish(LogRecord r) { LOGGED.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        });
        // The file turns admin security on, names the root user "admin", gives "ops" the roles
        // coldfusion.datasources and cfadmin, and gives "bob" coldfusion.mappings.
        Path root = Files.createTempDirectory("cfroot");
        Files.createDirectories(root.resolve("lib"));
        Files.write(root.resolve("lib/security.properties"), ("admin.security.enabled=true\nadmin.rootuserid=admin\n"
            + "user.ops.roles=coldfusion.datasources, cfadmin\nuser.bob.roles=coldfusion.mappings\n").getBytes(StandardCharsets.UTF_8));
        // `setProperty` returns the previous value, which `restore` puts back.
        oldRoot = System.setProperty("coldfusion.rootdir", root.toString());
        // Started only after the root directory property points at the temporary files.
        sec.start();
    }

    @AfterAll
    static void restore() {
        if (oldRoot != null)
            System.setProperty("coldfusion.rootdir", oldRoot);
        // Restarted so the service no longer runs on the temporary settings.
        sec.start();
        FusionContext.setCurrent(null);
    }

    /** A request of application {@code app} by the container user "webuser" (role "web"), with these attributes. */
    static FusionContext request(String app, Map<String, Object> requestAttrs, Map<String, Object> sessionAttrs) {
        // The session proxy answers `getAttribute` from `sessionAttrs` and returns null for all
        // other calls.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(LoginIdentityTest.class.getClassLoader(),
            new Class<?>[] { HttpSession.class }, (p, m, a) -> m.getName().equals("getAttribute") ? sessionAttrs.get(a[0]) : null);
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(LoginIdentityTest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
                switch (m.getName()) {
                    case "getRemoteUser": return "webuser";
                    case "isUserInRole": return "web".equals(a[0]);
                    case "getAttribute": return requestAttrs.get(a[0]);
                    case "getSession": return session;
                    case "getParameterMap": return Map.of();
                    default: return null;
                }
            });
        FusionContext fc = new FusionContext();
        fc.setApplicationName(app);
        // Attaching the page context links the proxy request to `fc`, which is how the identity
        // checks find the request and session attributes.
        new ServletPageContext(null, req, null).attach(fc);
        FusionContext.setCurrent(fc);
        return fc;
    }

    @Test
    void userUtilsAnswersFromTheLoginIdentityAndHidesNonAdminOnesInTheAdministrator() {
        FusionContext fc = request("shop", new HashMap<>(), Map.of());
        assertEquals("webuser", UserUtils.getAuthUser());
        // With no security table, the container user is reported, but its container roles are not
        // listed.
        assertEquals("", UserUtils.getUserRoles());
        assertFalse(UserUtils.isUserInRole("a"));
        // The role " b" has a leading space, yet `getUserRoles` reports "a,b" below, so roles are
        // trimmed.
        SecurityTable alice = new SecurityTable("alice", List.of("a", " b"));
        // NONE because no admin evidence was recorded for this request.
        assertEquals(Provenance.NONE, alice.getProvenance());
        fc = request("shop", Map.of(SecurityScopeTracker.attributeName(), alice), Map.of());
        assertEquals("alice", UserUtils.getAuthUser());
        assertSame(alice, fc.getSecureTable());
        assertTrue(UserUtils.isUserInRole("a"));
        // A comma list in `isUserInRole` needs every role, so one missing role, as in "a,c", makes
        // it false.
        assertTrue(UserUtils.isUserInRole("a,b"));
        assertFalse(UserUtils.isUserInRole("a,c"));
        assertTrue(UserUtils.isUserInRole("web"), "the container's roles count too");
        assertTrue(UserUtils.isUserInAnyRole("c, b"));
        assertFalse(UserUtils.isUserInAnyRole("c, d"));
        assertTrue(UserUtils.isUserInRoleList(List.of("c", "a")));
        assertFalse(UserUtils.isUserInRoleList(List.of("c")));
        assertEquals("a,b", UserUtils.getUserRoles());
        // the admin-side forms hide a table without ADMIN provenance in every application
        assertEquals("webuser", UserUtils.getAuthUserInternal());
        // The Internal forms skip a table whose provenance is not ADMIN and fall back to the
        // container user.
        assertFalse(UserUtils.isUserInRoleInternal("a"));

        // the one kept in the session, in the administrator: hidden, and logged once
        LOGGED.clear();
        // In the administrator application, a table found under the session's
        // "CFAUTHORIZATION_cfadmin" attribute is ignored.
        request("cfadmin", Map.of(), Map.of("CFAUTHORIZATION_cfadmin", alice));
        assertEquals("webuser", UserUtils.getAuthUser());
        assertFalse(UserUtils.isUserInRole("a"));
        // Two lookups hit the hidden table, but only one message names "alice".
        assertEquals(1, LOGGED.stream().filter(m -> m.contains("alice")).count(), LOGGED.toString());

        // an admin login with its evidence recorded makes an ADMIN identity
        fc = request("cfadmin", new HashMap<>(), Map.of());
        // Evidence is recorded for the current request before the table is built, and the
        // constructor decides provenance from it: ADMIN for "ops".
        AdminCredentialEvidence.recordAdminSamlResponse(Map.of("AUTHENTICATED", true, "NAMEID", "ops"), null);
        SecurityTable ops = new SecurityTable("ops", List.of("cfadmin"));
        assertEquals(Provenance.ADMIN, ops.getProvenance());
        fc.setSecureTable(ops);
        assertEquals("ops", UserUtils.getAuthUser());
        assertTrue(UserUtils.isUserInAnyRoleInternal("x,cfadmin"));
        assertTrue(UserUtils.isUserInRoleListInternal(List.of("cfadmin")));
    }

    /**
     * Tells the recorder to read the groups from the SAML attribute named "memberOf".
     */
    static final Map<String, String> SAML_CONFIG = Map.of("groupName", "memberOf");

    /**
     * Records an authenticated SAML response for `nameId` with the given groups, against the
     * current request's context.
     */
    static void saml(String nameId, String... groups) {
        AdminCredentialEvidence.recordAdminSamlResponse(Map.of("AUTHENTICATED", "TRUE", "NAMEID", nameId,
            "ATTRIBUTES", Map.of("memberOf", List.of(groups))), SAML_CONFIG);
    }

    @Test
    void samlEvidenceMakesAdminOnlyForTheSamePrincipalGroupsAndStoredRoles() {
        FusionContext fc = request("cfadmin", Map.of(), Map.of());
        saml("carol", "Ops", "dev");
        // Identity strings put the principal first and the groups after, separated by "::|::".
        // "dave" is not the principal the evidence names, so the result is NONE.
        assertEquals(Provenance.NONE, AdminCredentialEvidence.decideAndConsume("dave::|::ops", List.of("cfadmin")));
        // Principal and group match without regard to case ("CAROL" against "carol", "ops" against
        // "Ops").
        assertEquals(Provenance.ADMIN, AdminCredentialEvidence.decideAndConsume("CAROL::|::ops", List.of("cfadmin")));
        assertEquals(Provenance.NONE, AdminCredentialEvidence.decideAndConsume("carol::|::ops", List.of("cfadmin")), "consumed");
        saml("carol", "ops");
        // Every claimed group has to appear in the evidence, so "qa" sinks the claim.
        assertEquals(Provenance.NONE, AdminCredentialEvidence.decideAndConsume("carol::|::ops::|::qa", List.of()), "group not in the evidence");
        saml("carol", "ops");
        // The stored roles of the group ("ops": coldfusion.datasources, cfadmin) must include the
        // role asked about; coldfusion.mappings is not one of them.
        assertEquals(Provenance.NONE, AdminCredentialEvidence.decideAndConsume("carol::|::ops", List.of("coldfusion.mappings")), "role not stored");
        saml("carol", "ops");
        assertEquals(Provenance.ADMIN, AdminCredentialEvidence.decideAndConsume("carol::|::ops", List.of("coldfusion.datasources")));
        saml("carol");
        assertEquals(Provenance.NONE, AdminCredentialEvidence.decideAndConsume("carol", List.of()), "carol is no user and claims no group");

        saml("carol", "ops");
        request("cfadmin", Map.of(), Map.of());
        // Evidence belongs to the context it was recorded in; after `request` installs a new
        // context it no longer applies.
        assertEquals(Provenance.NONE, AdminCredentialEvidence.decideAndConsume("carol::|::ops", List.of()), "another request's evidence");
        long now = System.currentTimeMillis();
        // An entry aged one millisecond past MAX_AGE_MILLIS.
        AdminCredentialEvidence.Entry old = new AdminCredentialEvidence.Entry(AdminCredentialEvidence.Kind.SAML, "carol",
            List.of("ops"), fc, now - AdminCredentialEvidence.MAX_AGE_MILLIS - 1);
        assertFalse(old.isUsableBy(fc, now), "stale");

        AdminCredentialEvidence.recordAdminSamlResponse(Map.of("AUTHENTICATED", false, "NAMEID", "ops"), null);
        assertEquals(Provenance.NONE, AdminCredentialEvidence.decideAndConsume("ops", List.of()), "not authenticated");
        // With no current context, the following recording has nothing to attach to and stores
        // nothing.
        FusionContext.setCurrent(null);
        AdminCredentialEvidence.recordAdminSamlResponse(Map.of("AUTHENTICATED", true, "NAMEID", "ops"), null);
        request("cfadmin", Map.of(), Map.of());
        assertEquals(Provenance.NONE, AdminCredentialEvidence.decideAndConsume("ops", List.of()), "no context, nothing recorded");
    }

    @Test
    void decideRulesAndIdentityNames() {
        FusionContext fc = request("cfadmin", Map.of(), Map.of());
        List<AdminCredentialEvidence.Entry> ev = List.of(new AdminCredentialEvidence.Entry(
            AdminCredentialEvidence.Kind.PASSWORD, "x", List.of("ops"), fc, System.currentTimeMillis()));
        // "Admin" matches the root user id "admin" without regard to case, which is ADMIN whatever
        // the roles.
        assertEquals(Provenance.ADMIN, AdminCredentialEvidence.decide(ev, "Admin", List.of(), List.of("coldfusion.anything"), sec), "root");
        assertEquals(Provenance.NONE, AdminCredentialEvidence.decide(ev, "x", List.of(), List.of(), sec), "nothing binds x");
        // Group "ops" and the role coldfusion.datasources, which "ops" holds, bind the group,
        // whatever else is in the list.
        assertEquals(Provenance.ADMIN, AdminCredentialEvidence.decide(ev, "x", List.of("ops"),
            List.of("cfadminX", "ADMIN", "coldfusion.admindefault", "coldfusion.datasources", "plain"), sec), "binding group");
        // Bob holds only coldfusion.mappings, so coldfusion.datasources gives NONE and
        // coldfusion.mappings gives ADMIN.
        assertEquals(Provenance.NONE, AdminCredentialEvidence.decide(ev, "bob", List.of(), List.of("coldfusion.datasources"), sec));
        assertEquals(Provenance.ADMIN, AdminCredentialEvidence.decide(ev, "bob", List.of(), List.of("coldfusion.mappings"), sec));
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("tr"));
            // Under Turkish rules, default-locale lower-casing turns "I" into dotless "ı", yet the
            // upper-case role still matches, so the comparison does not rest on that.
            assertEquals(Provenance.ADMIN, AdminCredentialEvidence.decide(ev, "x", List.of("ops"), List.of("COLDFUSION.DATASOURCES"), sec));
            // dotted capital I: sensitive only in the default-locale form
            assertEquals(Provenance.NONE, AdminCredentialEvidence.decide(ev, "x", List.of("ops"), List.of("COLDFUS\u0130ON.MAPPINGS"), sec));
        } finally {
            Locale.setDefault(locale);
        }

        assertEquals("alice", AdminCredentialEvidence.principalOf("alice::|::ops", sec));
        // An empty principal stands for the root user id from the properties file, "admin".
        assertEquals("admin", AdminCredentialEvidence.principalOf("::|::ops", sec), "no user id needed: the root admin");
        // Empty group segments are dropped. A string without a separator, or null, yields no
        // groups.
        assertEquals(List.of("ops", "dev"), AdminCredentialEvidence.claimedGroupsOf("alice::|::ops::|::::|::dev"));
        assertEquals(List.of(), AdminCredentialEvidence.claimedGroupsOf("alice"));
        assertEquals(List.of(), AdminCredentialEvidence.claimedGroupsOf(null));
    }
}
