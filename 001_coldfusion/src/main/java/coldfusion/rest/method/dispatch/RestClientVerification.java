package coldfusion.rest.method.dispatch;

import coldfusion.filter.FilterUtils;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.TemplateProxy;
import coldfusion.tagext.html.ajax.AjaxUtils;
import coldfusion.xml.rpc.CFComponentSkeleton;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Client verification (verifyClient) for native REST-exposed CFC functions.
 * <p>
 * Set the system property {@value #ENFORCE_PROPERTY} to "false" to skip
 * enforcement (a warning is logged once).
 * <p>
 * Two enforcement paths: invokeVerified, used by the dispatchers before invoking
 * the resource method, and verifySkeletonInvocation, for skeleton invocations
 * during a REST service call that were not already verified.
 */
public final class RestClientVerification {

    /**
     * Switch: "false" disables enforcement. Default (unset / anything else) -> enforce.
     */
    public static final String ENFORCE_PROPERTY = "coldfusion.rest.verifyclient.enforce";

    /**
     * Guards the disabled-enforcement warning so it is logged at most once per JVM.
     */
    private static final AtomicBoolean disabledWarningLogged = new AtomicBoolean();

    /** Marks that the current thread is inside a verified dispatch. */
    private static final ThreadLocal<Boolean> verifiedDispatch = new ThreadLocal<Boolean>();

    private RestClientVerification() {
    }

    static boolean isEnforced() {
        // Read on every check, so changing the property at runtime applies to the next call. For
        // example, " FALSE " disables enforcement (trimmed, case-insensitive), while "no"
        // enforces.
        String value = System.getProperty(ENFORCE_PROPERTY);
        // only an explicit "false" disables; everything else (unset/true/typo) fails safe = enforce
        return value == null || !"false".equalsIgnoreCase(value.trim());
    }
    
    /**
     * Logs the disabled-enforcement warning once per JVM, but only when enforcement
     * is actually disabled.
     * 
     * @return {@code true} if the warning was just logged (disabled and first
     *         call), {@code false} if enforcement is active or the warning was
     *         already issued.
     */
    public static boolean warnIfDisabled() {
        // isEnforced is checked first, so the once-only guard is not used up while enforcement is
        // on.
        if (!isEnforced() && disabledWarningLogged.compareAndSet(false, true)) {
            CFLogs.SECURITY_LOG.warn("-Dcoldfusion.rest.verifyclient.enforce=false: "
                    + "verifyClient=\"true\" is not enforced for native REST CFC functions "
                    + "invoked without an Application.cfc onRESTRequest/onCfcRequest handler, "
                    + "or for REST sub-resource locators.");
            return true;
        }
        return false;
    }

    /** Test hook: re-arms the once-per-JVM warning guard. */
    static void resetDisabledWarningForTest() {
        disabledWarningLogged.set(false);
    }

    /**
     * Verifies the resource's function (unless enforcement is disabled) and invokes
     * it, marking the dispatch as verified while it runs. Nested calls restore the
     * outer marker on unwind.
     */
    static Object invokeVerified(Object resource, Method definitionMethod,
            InvocationHandler invoker, Object[] params) throws Throwable {
        verifyBeforeInvoke(resource, definitionMethod);
        // The outer marker is saved so nested verified dispatches do not clear it early.
        Boolean outer = verifiedDispatch.get();
        verifiedDispatch.set(Boolean.TRUE);
        try {
            // While this runs, verifySkeletonInvocation sees the marker and skips a second check.
            return invoker.invoke(resource, definitionMethod, params);
        } finally {
            if (outer == null) {
                // remove() rather than set(null), so pooled threads do not keep an entry after the
                // outermost dispatch ends.
                verifiedDispatch.remove();
            } else {
                verifiedDispatch.set(outer);
            }
        }
    }

    /**
     * Enforces verifyClient for the method of a component skeleton resource.
     * Other resources, a missing method and skeletons without a template proxy
     * are skipped.
     */
    static void verifyBeforeInvoke(Object resource, Method definitionMethod) {
        // Only CFC skeletons carry verifyClient settings; other resources pass without a check.
        if (!(resource instanceof CFComponentSkeleton) || definitionMethod == null) {
            return;
        }
        TemplateProxy targetBean = ((CFComponentSkeleton) resource).__getTemplateProxy();
        if (targetBean == null) {
            return;
        }
        verify(targetBean, definitionMethod.getName());
    }

    /**
     * Enforces verifyClient on a skeleton invocation during a REST service call
     * that was not already verified by invokeVerified.
     */
    public static void verifySkeletonInvocation(TemplateProxy targetBean, String functionName) {
        FusionContext fusionContext = FusionContext.getCurrent();
        // Skips when there is no REST service call in progress, or when invokeVerified already
        // checked this dispatch.
        if (targetBean == null || fusionContext == null
                || !fusionContext.isRestServiceCall()
                || Boolean.TRUE.equals(verifiedDispatch.get())) {
            // not an active REST call, or this dispatch is already verified
            return;
        }
        try {
            verify(targetBean, functionName);
        } catch (AjaxUtils.ClientVerificationException denial) {
            // render the denial as a 403
            throw new javax.ws.rs.WebApplicationException(denial, 
                    javax.ws.rs.core.Response.Status.FORBIDDEN);
        }
    }

    private static void verify(TemplateProxy targetBean, String functionName) {
        // When enforcement is disabled, every call is allowed and only the one-time warning is
        // logged.
        if (!isEnforced()) {
            warnIfDisabled();
            return;
        }
        try {
            FilterUtils.verifyClientForMethod(targetBean, functionName);
        } catch (AjaxUtils.ClientVerificationException denial) {
            // log denial events at debug level
            if (CFLogs.SECURITY_LOG.isDebugEnabled()) {
                CFLogs.SECURITY_LOG.debug("Native REST call to "
                        + targetBean.getCfcFullyQualifiedName() + "." + functionName
                        + " denied by verifyClient.");
            }
            // The same exception is rethrown so that callers can recognise it as a denial and map
            // it to 403.
            throw denial;
        }
    }

    /**
     * Maps an uncaught throwable from native REST dispatch to a 403 response if it
     * represents a pre-dispatch client-verification denial, or {@code null} to
     * handle it normally.
     */
    public static Response denialResponse(Throwable t) {
        // Only denials raised before dispatch map to 403; null tells the caller to treat the
        // throwable as an ordinary failure.
        return AjaxUtils.ClientVerificationException.findPreDispatchDenial(t) != null
                ? Response.status(Response.Status.FORBIDDEN).build() : null;
    }
}
