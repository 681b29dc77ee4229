package coldfusion.runtime;

import java.util.HashMap;

/**
 * The logged-in identity of a request or session: the keys are the user's roles.
 */
public class SecurityTable extends HashMap
{
    /**
     * How the identity was established.
     */
    public enum Provenance { NONE, ADMIN }

    private final String userName;
    private Provenance provenance = Provenance.NONE;
    private boolean adminRejectionLogged;

    public SecurityTable(String userName)
    {
        this.userName = userName;
    }

    public String getUserName()
    {
        return userName;
    }

    public Provenance getProvenance()
    {
        return provenance;
    }

    public void setProvenance(Provenance provenance)
    {
        this.provenance = provenance;
    }

    /**
     * True only the first time it is called.
     */
    public synchronized boolean markAdminRejectionLogged()
    {
        boolean first = !adminRejectionLogged;
        adminRejectionLogged = true;
        return first;
    }
}
