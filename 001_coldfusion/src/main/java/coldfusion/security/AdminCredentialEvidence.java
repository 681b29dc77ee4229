package coldfusion.security;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.SecurityTable;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Records, per thread, how a principal just authenticated (password, LDAP, client certificate or
 * SAML) and grades a freshly populated login identity against that evidence. Security tables
 * without {@code ADMIN} provenance are hidden from admin views while admin security is enabled.
 */
public final class AdminCredentialEvidence {

    /** The separator {@code GetAuthUser()} uses between a user and the groups it claims. */
    static final String GROUP_DELIMITER = "::|::";
    static final String ADMIN_APPLICATION = "cfadmin";
    static final String ROLE_ADMIN = "admin";
    static final String ROLE_ADMIN_DEFAULT = "coldfusion.admindefault";
    static final String ROLE_PREFIX_CFADMIN = "cfadmin";
    static final String ROLE_PREFIX_COLDFUSION = "coldfusion.";
    /** Bounds the per-thread queue size so repeated logins cannot grow it without limit. */
    static final int MAX_ENTRIES = 8;
    /** Evidence older than this is treated as stale. */
    static final long MAX_AGE_MILLIS = 5 * 60 * 1000L;

    /** Which authentication proof produced the evidence. */
    enum Kind {
        PASSWORD,
        LDAP,
        CLIENT_CERT,
        SAML
    }

    /**
     * Evidence is kept per thread and tied to the FusionContext that recorded it; the queue is
     * created lazily by record and dropped by clear.
     */
    private static final ThreadLocal<Deque<Entry>> EVIDENCE = new ThreadLocal<Deque<Entry>>();

    private AdminCredentialEvidence() {
    }

    /**
     * One observed authentication, bound to the owning context and its creation time: it is only
     * usable by the same context and while not stale.
     */
    static final class Entry {
        final Kind kind;
        final String principal;
        final Set<String> groups;
        /**
         * Weak so an entry does not keep its context alive; once collected, get() returns null,
         * which never equals a non-null current context, so the entry becomes unusable.
         */
        private final WeakReference<FusionContext> owner;
        private final long createdMillis;

        Entry(Kind kind, String principal, Collection<?> groups, FusionContext owner, long createdMillis) {
            this.kind = kind;
            this.principal = principal;
            this.groups = lowerCase(groups);
            this.owner = new WeakReference<FusionContext>(owner);
            this.createdMillis = createdMillis;
        }

        boolean isUsableBy(FusionContext current, long now) {
            // Usable only by the recording context and up to 300000 ms later: an entry made at t=0
            // still passes at t=300000 but not at t=300001.
            return current != null && owner.get() == current && (now - createdMillis) <= MAX_AGE_MILLIS;
        }

        boolean matches(String identity) {
            // Case-insensitive; an entry with a null principal never matches.
            return principal != null && principal.equalsIgnoreCase(identity);
        }
    }

    /**
     * Records an authentication for the current context, dropping unusable entries and the
     * oldest one when the queue is full. Does nothing without a current context.
     */
    static void record(Kind kind, String principal, Collection<?> groups) {
        FusionContext current = FusionContext.getCurrent();
        if (current == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Deque<Entry> queue = EVIDENCE.get();
        if (queue == null) {
            queue = new ArrayDeque<Entry>(2);
            EVIDENCE.set(queue);
        }
        // Purging first means stale entries and entries from other contexts do not count toward
        // the limit, and a request never sees another context's evidence.
        queue.removeIf(entry -> !entry.isUsableBy(current, now));
        // With MAX_ENTRIES 8, a ninth live entry evicts the oldest, so the queue never holds more
        // than 8.
        if (queue.size() >= MAX_ENTRIES) {
            queue.removeFirst();
        }
        queue.addLast(new Entry(kind, principal, groups, current, now));
    }

    /**
     * Records an admin SAML login from a SAML response map and the admin SAML config: the
     * NameID is the principal and the configured group attribute holds its groups. Does nothing
     * when the response is not authenticated or has no NameID.
     */
    public static void recordAdminSamlResponse(Map<?, ?> response, Map<?, ?> adminSamlConfig) {
        // isTrue accepts Boolean.TRUE or any value whose text is "true" ignoring case.
        if (response == null || !isTrue(response.get("AUTHENTICATED"))) {
            return;
        }
        Object nameId = response.get("NAMEID");
        if (nameId == null || nameId.toString().isEmpty()) {
            return;
        }
        List<Object> groups = new ArrayList<Object>();
        Object groupKey = adminSamlConfig == null ? null : adminSamlConfig.get("groupName");
        Object attributes = response.get("ATTRIBUTES");
        // Only a Collection or Object[] attribute value yields groups; any other type, such as a
        // single String, records the principal with no groups.
        if (groupKey != null && attributes instanceof Map) {
            Object values = ((Map<?, ?>) attributes).get(groupKey);
            if (values instanceof Collection) {
                groups.addAll((Collection<?>) values);
            } else if (values instanceof Object[]) {
                Collections.addAll(groups, (Object[]) values);
            }
        }
        // record ignores the call when there is no current context.
        record(Kind.SAML, nameId.toString(), groups);
    }

    /** Drops any evidence on this thread. */
    public static void clear() {
        EVIDENCE.remove();
    }

    /**
     * Grades the given login identity against the recorded evidence and consumes the matching
     * entries. Failures to verify are logged and yield {@code NONE}.
     */
    public static SecurityTable.Provenance decideAndConsume(String authUser, List<?> authRoles) {
        // With no evidence the security service is never consulted.
        Deque<Entry> queue = EVIDENCE.get();
        if (queue == null || queue.isEmpty()) {
            return SecurityTable.Provenance.NONE;
        }
        FusionContext current = FusionContext.getCurrent();
        final SecurityService security;
        try {
            security = ServiceFactory.getSecurityService();
        } catch (ServiceFactory.ServiceNotAvailableException e) {
            CFLogs.SECURITY_LOG.warn("Security service unavailable; login identity not trusted");
            return SecurityTable.Provenance.NONE;
        }
        final String principal = principalOf(authUser, security);
        final long now = System.currentTimeMillis();
        List<Entry> matching = new ArrayList<Entry>(2);
        // Usable entries for other principals stay queued; matching ones are removed before
        // grading, so they are consumed even when the result is NONE.
        Iterator<Entry> it = queue.iterator();
        while (it.hasNext()) {
            Entry entry = it.next();
            if (!entry.isUsableBy(current, now)) {
                it.remove();
                continue;
            }
            if (entry.matches(principal)) {
                matching.add(entry);
                it.remove();
            }
        }
        if (matching.isEmpty()) {
            return SecurityTable.Provenance.NONE;
        }
        final SecurityTable.Provenance result;
        try {
            result = decide(matching, principal, claimedGroupsOf(authUser), authRoles, security);
        } catch (RuntimeException e) {
            CFLogs.SECURITY_LOG.warn("Could not verify the roles of login identity \""
                    + sanitize(authUser) + "\"", e);
            return SecurityTable.Provenance.NONE;
        }
        if (result == SecurityTable.Provenance.NONE) {
            CFLogs.SECURITY_LOG.warn(RB.getString(AdminCredentialEvidence.class, "AdminCredentialMismatch",
                    sanitize(authUser)));
        }
        return result;
    }

    /**
     * The verification core: the claimed groups must all be covered by the evidence; the
     * principal must be the root admin, an authorized user, or claim an authorized group; and
     * any sensitive role other than the base admin roles must be stored for the principal or
     * one of its authorized groups.
     */
    static SecurityTable.Provenance decide(List<Entry> matching, String principal, List<String> claimedGroups,
                                           List<?> authRoles, SecurityService security) {
        // Groups are pooled across all matching entries; both sides are compared lower-cased in
        // the root locale.
        Set<String> evidenceGroups = new HashSet<String>();
        for (Entry entry : matching) {
            evidenceGroups.addAll(entry.groups);
        }
        // Every claimed group must appear in the evidence; a name that claims no groups passes
        // this step.
        for (String group : claimedGroups) {
            if (!evidenceGroups.contains(group.toLowerCase(Locale.ROOT))) {
                return SecurityTable.Provenance.NONE;
            }
        }
        // principalOf never returns null; a null root id simply makes this false.
        boolean isRoot = principal.equalsIgnoreCase(security.getRootAdminUserId());
        boolean principalBinds = !isRoot && security.isAuthorizedUser(principal);
        List<String> bindingGroups = new ArrayList<String>();
        for (String group : claimedGroups) {
            if (security.isAuthorizedUser(group)) {
                bindingGroups.add(group);
            }
        }
        // At least one binding is required: root, the principal itself, or a claimed group that is
        // an authorized user.
        if (!isRoot && !principalBinds && bindingGroups.isEmpty()) {
            return SecurityTable.Provenance.NONE;
        }
        // Root skips the stored-role check entirely.
        if (isRoot) {
            return SecurityTable.Provenance.ADMIN;
        }
        // Stored roles are only fetched once a role actually needs them.
        Set<String> permitted = null;
        for (Object roleObject : authRoles == null ? Collections.emptyList() : authRoles) {
            String role = roleObject == null ? "" : roleObject.toString();
            // Each role is checked in two forms, default-locale and root-locale lower case, which
            // can differ under some default locales; a sensitive form must be granted in each. A
            // null role becomes "", which is not sensitive.
            for (String form : new String[]{storedKey(role).trim(), role.trim().toLowerCase(Locale.ROOT)}) {
                // cfadmin*, "admin" and coldfusion.admindefault need no stored grant; any other
                // coldfusion.* role must be stored for a binding identity.
                if (isSensitiveRole(form) && !isBaseAdminRole(form)) {
                    if (permitted == null) {
                        permitted = grantedRoles(principal, principalBinds, bindingGroups, security);
                    }
                    if (!permitted.contains(form)) {
                        return SecurityTable.Provenance.NONE;
                    }
                }
            }
        }
        return SecurityTable.Provenance.ADMIN;
    }

    /** Every stored role of the principal and of each authorized group claimed at login. */
    private static Set<String> grantedRoles(String principal, boolean principalBinds,
                                            List<String> bindingGroups, SecurityService security) {
        Set<String> roles = new HashSet<String>();
        if (principalBinds) {
            addRoles(roles, principal, security);
        }
        for (String group : bindingGroups) {
            addRoles(roles, group, security);
        }
        return roles;
    }

    private static void addRoles(Set<String> roles, String identity, SecurityService security) {
        try {
            List<?> stored = security.getRoles(identity);
            if (stored != null) {
                for (Object role : stored) {
                    if (role != null) {
                        String r = role.toString().trim();
                        // Both lower-case forms are stored so either form produced in decide can
                        // match.
                        roles.add(r.toLowerCase(Locale.ROOT));
                        roles.add(storedKey(r));
                    }
                }
            }
        } catch (SecurityManager.AuthorizedUserNotFound e) {
            CFLogs.SECURITY_LOG.debug("No roles for removed user " + sanitize(identity));
        }
    }

    /** The role key lower-cased in the default locale. */
    static String storedKey(String role) {
        // Default locale on purpose, unlike the root locale used elsewhere in this class.
        return role.toLowerCase(Locale.getDefault());
    }

    static boolean isSensitiveRole(String role) {
        String r = role.toLowerCase(Locale.ROOT);
        // Prefix tests are case-insensitive, so "CFAdminX" counts; "admin" must match exactly.
        return r.startsWith(ROLE_PREFIX_CFADMIN) || r.startsWith(ROLE_PREFIX_COLDFUSION) || r.equals(ROLE_ADMIN);
    }

    private static boolean isBaseAdminRole(String role) {
        String r = role.toLowerCase(Locale.ROOT);
        return r.startsWith(ROLE_PREFIX_CFADMIN) || r.equals(ROLE_ADMIN) || r.equals(ROLE_ADMIN_DEFAULT);
    }

    /** The user portion of a {@code GetAuthUser()}-style name: everything before the first separator. */
    static String principalOf(String authUser, SecurityService security) {
        String user = authUser == null ? "" : authUser;
        // For "alice::|::ops::|::dev" the principal is "alice"; a name without a separator is
        // returned whole.
        int idx = user.indexOf(GROUP_DELIMITER);
        String principal = idx < 0 ? user : user.substring(0, idx);
        // When admin user ids are not required, an empty user name stands for the root admin.
        if (principal.isEmpty() && !security.isAdminUserIdRequired()) {
            String root = security.getRootAdminUserId();
            return root == null ? "" : root;
        }
        return principal;
    }

    /** The groups a {@code GetAuthUser()}-style name claims, each following a separator. */
    static List<String> claimedGroupsOf(String authUser) {
        List<String> groups = new ArrayList<String>();
        if (authUser == null) {
            return groups;
        }
        // For "alice::|::ops::|::::|::dev" this gives [ops, dev]; empty segments are skipped and
        // group names are kept as given.
        int idx = authUser.indexOf(GROUP_DELIMITER);
        while (idx >= 0) {
            int start = idx + GROUP_DELIMITER.length();
            int next = authUser.indexOf(GROUP_DELIMITER, start);
            String group = next < 0 ? authUser.substring(start) : authUser.substring(start, next);
            if (!group.isEmpty()) {
                groups.add(group);
            }
            idx = next;
        }
        return groups;
    }

    /** True when this is an admin API call or a request targeting the cfadmin application. */
    public static boolean isAdminContext(FusionContext context) {
        return context != null && (context.isAdminAPI() || isAdminApplication(context.getApplicationName()));
    }

    private static boolean isAdminApplication(String applicationName) {
        return ADMIN_APPLICATION.equalsIgnoreCase(applicationName);
    }

    /**
     * Hides a table in any context, not only admin ones, unless its provenance is ADMIN; null
     * passes through.
     */
    public static SecurityTable adminView(SecurityTable st) {
        if (st != null && st.getProvenance() != SecurityTable.Provenance.ADMIN && adminSecurityEnabled()) {
            logRejected(st, FusionContext.getCurrent());
            return null;
        }
        return st;
    }

    /**
     * Hides a table only in admin contexts, and only when admin security is enabled.
     */
    public static SecurityTable contextView(FusionContext current, SecurityTable st) {
        if (st != null && isAdminContext(current)
                && st.getProvenance() != SecurityTable.Provenance.ADMIN && adminSecurityEnabled()) {
            logRejected(st, current);
            return null;
        }
        return st;
    }

    private static boolean adminSecurityEnabled() {
        try {
            return ServiceFactory.getSecurityService().isAdminSecurityEnabled();
        } catch (ServiceFactory.ServiceNotAvailableException e) {
            CFLogs.SECURITY_LOG.warn("Security service unavailable; assuming admin security");
            // When admin security cannot be checked, it is assumed to be on, so tables are hidden
            // rather than exposed.
            return true;
        }
    }

    /**
     * Logs a rejected identity at WARN, once per security table, for the cfadmin application,
     * and at DEBUG otherwise.
     */
    private static void logRejected(SecurityTable st, FusionContext current) {
        if (current != null && isAdminApplication(current.getApplicationName())) {
            if (st.markAdminRejectionLogged()) {
                CFLogs.SECURITY_LOG.warn(RB.getString(AdminCredentialEvidence.class, "AdminIdentityRejected",
                        sanitize(st.getUserName()), sanitize(current.getApplicationName())));
            }
        } else if (CFLogs.SECURITY_LOG.isDebugEnabled()) {
            CFLogs.SECURITY_LOG.debug(RB.getString(AdminCredentialEvidence.class, "AdminIdentityRejected",
                    sanitize(st.getUserName()),
                    sanitize(current == null ? "" : current.getApplicationName())));
        }
    }

    private static String sanitize(String value) {
        // CR and LF become '_' so a logged value stays on one line: "a\nb" is logged as "a_b".
        return value == null ? "" : value.replace('\r', '_').replace('\n', '_');
    }

    private static boolean isTrue(Object value) {
        return value instanceof Boolean ? (Boolean) value : (value != null && "true".equalsIgnoreCase(value.toString()));
    }

    private static Set<String> lowerCase(Collection<?> values) {
        Set<String> result = new HashSet<String>();
        if (values != null) {
            for (Object value : values) {
                if (value != null) {
                    result.add(value.toString().toLowerCase(Locale.ROOT));
                }
            }
        }
        return result;
    }
}
