package coldfusion.server;

import java.util.List;

import coldfusion.runtime.SecurityTable;

/**
 * The server's security settings: its users and roles, admin security and scriptprotect.
 */
public class SecurityService extends ServiceBase
{
    // Identity members: filled by the login-identity work.
    public String getRootAdminUserId()
    {
        return "admin";
    }

    public boolean isAuthorizedUser(String user)
    {
        return false;
    }

    public boolean isAdminUserIdRequired()
    {
        return false;
    }

    public boolean isAdminSecurityEnabled()
    {
        return true;
    }

    public List getRoles(String user)
    {
        throw new coldfusion.security.SecurityManager.AuthorizedUserNotFound(user);
    }

    public SecurityTable getSecurityState()
    {
        return null;
    }

    // Scriptprotect: filled by the remote-call work.
    public String crossSiteProtectString(String value)
    {
        return value;
    }
}
