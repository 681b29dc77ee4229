package coldfusion.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import coldfusion.runtime.SecurityTable;
import coldfusion.security.CrossSiteScriptPatternConstants;

/**
 * The server's security settings: its users and roles, admin security and scriptprotect.
 */
public class SecurityService extends ServiceBase {
    // Identity members: the users, their roles and the admin settings come from the security
    // settings file in the server's lib folder, read when first needed and again on each start.
    /** The security settings file in the server's lib folder. */
    public static final String SETTINGS_FILE = "security.properties";

    private volatile Settings settings;

    /** The settings as read from the file; user ids are held in lower case. */
    private static final class Settings {
        boolean adminSecurityEnabled;
        boolean adminUserIdRequired;
        String rootAdminUserId;
        final Map<String, List<String>> roles = new HashMap<String, List<String>>();
    }

    /**
     * Starts the service: (re)reads the security settings, so a changed file takes effect.
     */
    @Override
    public void start() throws ServiceException {
        settings = readSettings();
        super.start();
    }

    private Settings settings() {
        Settings s = settings;
        if (s == null)
            settings = s = readSettings();
        return s;
    }

    private static Settings readSettings() {
        File file = new File(ServiceFactory.getRuntimeService().getLibDir(), SETTINGS_FILE);
        Properties p = new Properties();
        // without the file, admin security stays on and no user is authorized
        if (!file.isFile()) {
            coldfusion.log.CFLogs.SERVER_LOG.warn("The security settings " + file + " are missing; admin security is on and there are no users.");
        } else {
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                p.load(in);
            } catch (IOException e) {
                throw new ServiceException("The security settings " + file + " could not be read.", e);
            }
        }
        Settings s = new Settings();
        // a missing switch leaves admin security on
        s.adminSecurityEnabled = !"false".equalsIgnoreCase(p.getProperty("admin.security.enabled", "true").trim());
        s.adminUserIdRequired = Boolean.parseBoolean(p.getProperty("admin.userid.required", "false").trim());
        s.rootAdminUserId = p.getProperty("admin.rootuserid", "admin").trim();
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("user.") && key.endsWith(".roles") && key.length() > 11) {
                List<String> roles = new ArrayList<String>();
                for (String role : p.getProperty(key).split(","))
                    if (!role.trim().isEmpty())
                        roles.add(role.trim());
                s.roles.put(userKey(key.substring(5, key.length() - 6)), Collections.unmodifiableList(roles));
            }
        }
        return s;
    }

    private static String userKey(String user) {
        return user.trim().toLowerCase(Locale.ROOT);
    }

    /** The user id of the root administrator. */
    public String getRootAdminUserId() {
        return settings().rootAdminUserId;
    }

    /** Whether {@code user} (a user or a group, matched without regard to case) is one of the server's users. */
    public boolean isAuthorizedUser(String user) {
        return user != null && settings().roles.containsKey(userKey(user));
    }

    /** Whether an admin login must name its user; when not, an empty user name is the root administrator. */
    public boolean isAdminUserIdRequired() {
        return settings().adminUserIdRequired;
    }

    /** Whether the administrator (the cfadmin application and the admin API) needs an admin login. */
    public boolean isAdminSecurityEnabled() {
        return settings().adminSecurityEnabled;
    }

    /**
     * The roles stored for {@code user}.
     *
     * @throws coldfusion.security.SecurityManager.AuthorizedUserNotFound for a user that is not one
     *         of the server's users
     */
    public List getRoles(String user) {
        List<String> roles = user == null ? null : settings().roles.get(userKey(user));
        if (roles == null)
            throw new coldfusion.security.SecurityManager.AuthorizedUserNotFound(user);
        return roles;
    }

    /**
     * The identity the admin API runs as without an admin login: the root administrator while
     * admin security is off, none while it is on.
     */
    public SecurityTable getSecurityState() {
        Settings s = settings();
        return s.adminSecurityEnabled ? null : new SecurityTable(s.rootAdminUserId);
    }

    // Scriptprotect: each built-in pattern, matched without regard to case, is replaced by its
    // replacement, in this order.
    private static final Pattern[] SCRIPT_PROTECT_PATTERNS = {
        Pattern.compile(CrossSiteScriptPatternConstants.PATTERN_INVALID_TAGS, Pattern.CASE_INSENSITIVE),
        Pattern.compile(CrossSiteScriptPatternConstants.PATTERN_JAVASCRIPT_PROTOCOL, Pattern.CASE_INSENSITIVE),
        Pattern.compile(CrossSiteScriptPatternConstants.PATTERN_INVALID_JS_FUNCTIONS, Pattern.CASE_INSENSITIVE),
        Pattern.compile(CrossSiteScriptPatternConstants.PATTERN_INVALID_EVENT_HANDLERS, Pattern.CASE_INSENSITIVE),
    };
    private static final String[] SCRIPT_PROTECT_REPLACEMENTS = {
        CrossSiteScriptPatternConstants.REPLACEMENT_INVALID_TAGS,
        CrossSiteScriptPatternConstants.REPLACEMENT_JAVASCRIPT_PROTOCOL,
        CrossSiteScriptPatternConstants.REPLACEMENT_INVALID_JS_FUNCTIONS,
        CrossSiteScriptPatternConstants.REPLACEMENT_INVALID_EVENT_HANDLERS,
    };

    /**
     * {@code value} with the scriptprotect patterns replaced (null stays null).
     */
    public String crossSiteProtectString(String value) {
        if (value == null)
            return null;
        for (int i = 0; i < SCRIPT_PROTECT_PATTERNS.length; i++)
            value = SCRIPT_PROTECT_PATTERNS[i].matcher(value)
                    .replaceAll(Matcher.quoteReplacement(SCRIPT_PROTECT_REPLACEMENTS[i]));
        return value;
    }
}
