package coldfusion.runtime;

import java.util.HashMap;
import java.util.List;

import coldfusion.security.AdminCredentialEvidence;

/**
 * The logged-in identity of a request or session: the keys are the user's roles.
 */
public class SecurityTable extends HashMap {
    /**
     * How the identity was established.
     */
    public enum Provenance { NONE, ADMIN }

    private final String userName;
    private Provenance provenance = Provenance.NONE;
    private boolean adminRejectionLogged;

    public SecurityTable(String userName) {
        this.userName = userName;
    }

    /**
     * The identity a login makes: the user and its roles (each trimmed), with the provenance that
     * the credential evidence recorded for this login gives it; ADMIN only for a verified admin
     * login.
     */
    public SecurityTable(String userName, List roles) {
        this(userName);
        for (Object role : roles)
            put(role.toString().trim(), Boolean.TRUE);
        provenance = AdminCredentialEvidence.decideAndConsume(userName, roles);
    }

    public String getUserName() {
        return userName;
    }

    public Provenance getProvenance() {
        return provenance;
    }

    /**
     * True only the first time it is called.
     */
    public synchronized boolean markAdminRejectionLogged() {
        boolean first = !adminRejectionLogged;
        adminRejectionLogged = true;
        return first;
    }
}
