package coldfusion.runtime;

import javax.servlet.jsp.PageContext;

/**
 * The server's page context: a JSP page context that also resolves the built-in scopes.
 */
public abstract class NeoPageContext extends PageContext {
    /**
     * The built-in scope named {@code name} (URL, FORM, CGI, SESSION, ...), or null.
     */
    public abstract Object SymTab_findBuiltinScope(String name);
}
