/*
 * Resolves the login user name and role membership for the current request. There are two parallel
 * paths: the public methods read a table through getAuthMap, which asks the security service only
 * for admin API calls and filters through contextView; the protected Internal variants use
 * getAuthMapInternal, which always asks the service first and filters through adminView. Both
 * paths fall back to getAuthMapFromKey, which caches its result on the FusionContext. When no
 * cflogin table yields a name or role, the servlet request's container login is consulted instead.
 */
package coldfusion.security;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.SecurityScopeTracker;
import coldfusion.runtime.SecurityTable;
import coldfusion.server.ServiceFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class UserUtils {
	/**
	 * returns the valid ColdFusion Login User Id.
	 *
	 * @return String
	 */

	public static final String getAuthUser() {
		String authUser = cflogin_GetAuthUser();

		// An empty name means no visible cflogin table, so the container-authenticated user is
		// used instead.
		if (authUser.equals("")) {
			PageContext pageContext = FusionContext.getCurrent().pageContext;
			authUser = ((HttpServletRequest) pageContext.getRequest())
					.getRemoteUser();
		}

		// The servlet API returns null from getRemoteUser for an unauthenticated request; callers
		// always get a string.
		if (authUser == null)
			authUser = "";

		return authUser;
	}

	/**
	 * checks if the user is in the role
	 *
	 * @return boolean
	 */

	public static final boolean isUserInRole(Object role) {
		PageContext pageContext = FusionContext.getCurrent().pageContext;

		// The whole role value goes to the container as a single name, so "a,b" is checked there
		// as one role.
		return cflogin_IsUserInRole(role)
				|| ((HttpServletRequest) pageContext.getRequest())
						.isUserInRole(role.toString());
	}

	/**
	 * checks if the user has any of the roles
	 *
	 * @return boolean
	 */

	public static final boolean isUserInAnyRole(String roleList) {
		// Tokens are trimmed; an empty list returns false and the first matching role returns
		// true.
		StringTokenizer tokens = new StringTokenizer(roleList, ",");
		while (tokens.hasMoreTokens()) {
			String role = tokens.nextToken().trim();
			if (isUserInRole(role))
				return true;
		}

		return false;
	}

	private static final String cflogin_GetAuthUserInternal() {
		SecurityTable tab = getAuthMapInternal();
		if (tab == null)
			return "";

		return tab.getUserName();
	}

	private static final boolean cflogin_IsUserInRoleInternal(Object role) {
		Map roleMap = getAuthMapInternal();
		if (roleMap == null)
			return false;
		// Unlike the "any role" methods, a comma list here requires every role: "admin,editor"
		// needs both keys present in the table.
		List groups = getGroups(role);
		if (groups == null)
			return false;

		Iterator itr = groups.iterator();
		while (itr.hasNext()) {
			if (roleMap.containsKey(itr.next()) == false)
				return false;
		}

		return true;
	}

	protected static final String getAuthUserInternal() {
		String authUser = cflogin_GetAuthUserInternal();

		if (authUser.equals("")) {
			PageContext pageContext = FusionContext.getCurrent().pageContext;
			authUser = ((HttpServletRequest) pageContext.getRequest())
					.getRemoteUser();
		}

		if (authUser == null)
			authUser = "";

		return authUser;
	}

	/**
	 * checks if the user is in the role
	 *
	 * @return boolean
	 */

	protected static final boolean isUserInRoleInternal(Object role) {
		PageContext pageContext = FusionContext.getCurrent().pageContext;

		return cflogin_IsUserInRoleInternal(role)
				|| ((HttpServletRequest) pageContext.getRequest())
						.isUserInRole(role.toString());
	}

	/**
	 * checks if the user has any of the roles
	 *
	 * @return boolean
	 */

	protected static final boolean isUserInAnyRoleInternal(String roleList) {
		StringTokenizer tokens = new StringTokenizer(roleList, ",");
		while (tokens.hasMoreTokens()) {
			String role = tokens.nextToken().trim();
			if (isUserInRoleInternal(role))
				return true;
		}

		return false;
	}

	/**
	 * Checks if the user is in any of the roles on the passed list.
	 */
	protected static final boolean isUserInRoleListInternal(List roles) {
		boolean isInList = false;
		for (int i = 0; i < roles.size(); i++) {
			if (isUserInRoleInternal(roles.get(i))) {
				isInList = true;
				break;
			}
		}
		return isInList;
	}

	protected static SecurityTable getAuthMapInternal() {
		// Unlike getAuthMap, the service state is tried for every caller, not only admin API
		// calls.
		SecurityTable stab = ServiceFactory.getSecurityService()
				.getSecurityState();
		if (stab == null) {
			stab = getAuthMapFromKey();
		}
		// adminView returns null for a table without ADMIN provenance while admin security is on,
		// so such a login then looks like no login at all.
		return AdminCredentialEvidence.adminView(stab);
	}

	/**
	 * checks if the user is in any of the roles on the passed list.
	 */
	public static final boolean isUserInRoleList(List roles) {
		boolean isInList = false;
		for (int i = 0; i < roles.size(); i++) {
			if (isUserInRole(roles.get(i))) {
				isInList = true;
				break;
			}
		}
		return isInList;
	}

	private static final boolean cflogin_IsUserInRole(Object role) {
		Map roleMap = getAuthMap();
		if (roleMap == null)
			return false;
		List groups = getGroups(role);
		if (groups == null)
			return false;

		Iterator itr = groups.iterator();
		while (itr.hasNext()) {
			if (roleMap.containsKey(itr.next()) == false)
				return false;
		}

		return true;
	}

	private static List getGroups(Object groups) {
		// A String is split on commas without trimming and a List is returned as is; any other
		// type yields null, which makes the role check false.
		ArrayList groupList = new ArrayList(25);
		if (groups instanceof String) {
			StringTokenizer stok = new StringTokenizer((String) groups, ",");
			while (stok.hasMoreElements())
				groupList.add(stok.nextElement());
			return groupList;
		}
		if (groups instanceof List) {
			return (List) groups;
		}

		return null;
	}

	private static final String cflogin_GetAuthUser() {
		SecurityTable tab = getAuthMap();
		if (tab == null) {
			return "";
		}
		return tab.getUserName();
	}

	private static final SecurityTable getAuthMap() {
		FusionContext current = FusionContext.getCurrent();

		boolean isAdminAPI = current.isAdminAPI();
		SecurityTable stab = null;
		if (isAdminAPI) {
			stab = ServiceFactory.getSecurityService().getSecurityState();
		}

		if (stab == null) {
			stab = getAuthMapFromKey();
		}
		// The table is hidden only in an admin context, so ordinary applications still see
		// non-admin logins.
		return AdminCredentialEvidence.contextView(current, stab);
	}

	private static SecurityTable getAuthMapFromKey() {
		FusionContext current = FusionContext.getCurrent();

		// Lookup order: the table cached on the context, then the tracker by page context, then
		// the session; a found table is cached so later calls in the same request skip the
		// tracker.
		SecurityTable stab = current.getSecureTable();
		if (stab == null) {

			PageContext pageContext = current.pageContext;
			stab = SecurityScopeTracker.getInstance().getSecurity(pageContext);
			if (stab == null) {
				stab = SecurityScopeTracker.getInstance()
						.getSecurityTableFromSession(pageContext);
			}
			if (stab != null) {
				current.setSecureTable(stab);
			}
		}

		return stab;
	}

	public static final String getUserRoles() {
		SecurityTable tab = getAuthMap();
		if (tab == null)
			return "";

		// Keys are joined with commas in key-set order, for example "admin,editor"; no table gives
		// "".
		StringBuffer roleListBuf = new StringBuffer(4);
		String comma = "";
		Iterator iter = tab.keySet().iterator();
		while (iter.hasNext()) {
			String role = (String) iter.next();
			roleListBuf.append(comma).append(role);
			comma = ",";
		}
		return roleListBuf.toString();
	}
}
