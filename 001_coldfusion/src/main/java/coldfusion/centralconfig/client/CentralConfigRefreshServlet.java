/*
 * Receives trigger requests from a Central Config Server (CCS) peer and applies them to this node,
 * keeping all lasting state in static CentralConfigClientUtil calls. Both doGet and doPost first
 * compare the secretkey parameter with the stored key and then check the caller's address against
 * the expected peer. Only after that do they record the local port and context path and dispatch
 * on request parameters. GET drives node lifecycle actions, gated by isActionPermittedByCCSState,
 * while POST clears caches and reloads one module through reloadModule, which maps a module file
 * name to the services to stop and start. Any Throwable raised while handling a request is logged
 * to the server log instead of being returned to the caller.
 */
package coldfusion.centralconfig.client;

import coldfusion.log.CFLogs;
import coldfusion.mobile.MobileServlet;
import coldfusion.runtime.ServletConfigWrapper;
import coldfusion.server.Service;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.UpdateService;

import com.restfb.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no per-instance state, so concurrent requests share whatever CentralConfigClientUtil
 * stores, and the last request processed wins for port, context and peer details.
 */
public class CentralConfigRefreshServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Actions that are only acted upon while the Central Config Server is
     * available.
     */
    static final Set<String> ACTIONS_REQUIRING_CCS_AVAILABLE = new HashSet<>(Arrays.asList("reloadall", "restart"));

    /**
     * Actions that are only acted upon while this node is CCS-enabled.
     */
    static final Set<String> ACTIONS_REQUIRING_CCS_ENABLED = new HashSet<>(Arrays.asList("ccsup", "ccsdown"));

    /**
     * Returns whether a CCS-trigger GET {@code action} is permitted, given this
     * node's current CCS state. Actions in {@link #ACTIONS_REQUIRING_CCS_AVAILABLE}
     * require the CCS to be available; {@link #ACTIONS_REQUIRING_CCS_ENABLED} require
     * this node to be CCS-enabled. The availability check is passed as a supplier
     * so it is only evaluated for actions that need it.
     */
    static boolean isActionPermittedByCCSState(String action, boolean ccsEnabled, BooleanSupplier ccsAvailable) {
        if (action == null) {
            return true; // missing action is a no-op; the caller drops it
        }
        // Checked before the enabled set, so an action listed in both sets would need
        // availability. For example, "restart" evaluates the supplier, while "metadata" never
        // calls it and is always permitted.
        if (ACTIONS_REQUIRING_CCS_AVAILABLE.contains(action)) {
            return ccsAvailable.getAsBoolean();
        }
        if (ACTIONS_REQUIRING_CCS_ENABLED.contains(action)) {
            return ccsEnabled;
        }
        return true; // all other actions are never state-gated
    }

    /**
     * The checks run in a fixed order: key, enabled flag, source host, then availability and
     * serverid. A wrong key therefore gets the error body even when CCS is off, while a correct
     * key on a disabled node gets an empty response with nothing changed.
     */
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
        throws IOException, ServletException {
        try {
            if (!this.validateRequest(request)) {
                this.sendError(response);
                return;
            } else if (!CentralConfigClientUtil.isEnabled()) {
                CFLogs.SERVER_LOG
                    .debug("Ignored CCS POST: Central Config Server is not enabled.");
                return;
            } else if (!this.validateHost(request)) {
                this.sendError(response);
                return;
            }

            // The port and context are recorded only after the key and source have been accepted,
            // but before the availability check, so they are refreshed even when the POST itself
            // is then ignored.
            initPort(request.getServerPort());

            initContext(request);

            if (!CentralConfigClientUtil.isCCSAvailaible()) {
                CFLogs.SERVER_LOG
                    .debug("Ignored CCS POST: Central Config Server is not available.");
                return;
            } else if (sameServer(request)) {
                return;
            }

            // Both handlers run on the same request, so one POST can carry an action parameter and
            // a module parameter together.
            doButtonAction(request);

            doNeoAction(request);

        } catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
    }

    private boolean sameServer(final HttpServletRequest request) {
        // Integer.parseInt throws NumberFormatException when serverid is missing or not numeric.
        // The catch in doPost logs it, so such a POST performs no action.
        final int serverId = Integer.parseInt(request.getParameter("serverid"));
        if (serverId == ServiceBase.serverId) {
            return true;
        }
        return false;
    }

    private void doNeoAction(final HttpServletRequest request) throws Exception {
        // Continues only when the current version string is exactly "-1". Any other value returns
        // before the module parameter or the body is read.
        if (!CentralConfigClientUtil.getCurrentVersion().equals("-1")) {
            return;
        }

        final String module = request.getParameter("module");
        if (module == null) {
            return;
        }

        // Only reload modules allowed in CCS, and never an excluded module.
        if (!CentralConfigClientUtil.isModuleAllowedInCCS(module) || CentralConfigClientUtil.excludeFile(module)) {
            CFLogs.SECURITY_LOG.error("Rejected CCS module reload for disallowed/excluded module: " + module);
            return;
        }

        // Reads the whole body through the request reader and rejoins its lines with the platform
        // separator, so CRLF input becomes the local line ending.
        final String body = request.getReader().lines()
            .collect(Collectors.joining(System.lineSeparator()));
        reloadModule(module, body, false);
    }

    /**
     * Unknown or missing actions fall through and do nothing. Each known action uses param1 as its
     * only argument, where it needs one.
     */
    private void doButtonAction(final HttpServletRequest request) {

        final String action = request.getParameter("action");
        if (action == null) {
            return;
        } else if (action.equals("enablecors")) {
            // Boolean.valueOf yields true only for a case-insensitive "true". A missing param1 or
            // "yes" therefore disables CORS.
            final boolean param = Boolean.valueOf(request.getParameter("param1"));
            MobileServlet.enableCORS(param);
        } else if (action.equals("setmobilecontext")) {
            final String param = request.getParameter("param1");
            MobileServlet.setMobileRestMapping(param);
        } else if (action.equals("clearcomponentcache")) {
            ServiceFactory.getRuntimeService().clearComponentCache(false);
        } else if (action.equals("clearfoldercache")) {
            final String param = request.getParameter("param1");
            // param1 is passed on exactly as received, including null when it is absent.
            ServiceFactory.getRuntimeService().clearTemplateFolderFromCache(param, false);
        } else if (action.equals("cleartrustedcache")) {
            ServiceFactory.getRuntimeService().clearTrustedCache(false);
        } else if (action.equals("clearquerycache")) {
            ServiceFactory.getDataSourceService().purgeQueryCache(false);
        }
    }

    private void initPort(final int port) {
        CentralConfigClientUtil.initHostport(port);

    }

    /**
     * Called only from the GET "add" branch. The hostname parameter is stored even when it is
     * null.
     */
    private void initHostname(final HttpServletRequest request) {
        String hostname = request.getParameter("hostname");
        CentralConfigClientUtil.initHostname(hostname);
    }

    /**
     * Used for every request except a bootstrap add. It compares the caller with the server
     * recorded earlier by initCCSDetails.
     */
    private boolean validateHost(final HttpServletRequest request) {
        if (!CentralConfigClientUtil.isPeerConfigured()) {
            // Fail closed until a CCS peer is registered on this node: there is
            // no peer to check the source against yet.
            CFLogs.SECURITY_LOG.error("Rejected CCS request: no CCS peer has been configured on this node yet.");
            return false;
        }
        final String server = CentralConfigClientUtil.getServer();
        return sourceMatchesServer(request, server);
    }

    /**
     * Verifies the request came from the expected CCS server. The supplied
     * {@code expectedServer} may be a hostname or an IP; it is resolved and each
     * of its addresses is compared against the actual remote address.
     */
    boolean sourceMatchesServer(final HttpServletRequest request, final String expectedServer) {
        // getByName on the remote address (normally an IP literal) parses it, while getAllByName
        // on the expected server may do a DNS lookup. InetAddress.equals compares address bytes,
        // so a peer name that resolves to several addresses matches a caller on any one of them.
        final String remoteAddr = request.getRemoteAddr();
        if (remoteAddr != null && expectedServer != null && !expectedServer.isEmpty()) {
            try {
                final java.net.InetAddress actual = java.net.InetAddress.getByName(remoteAddr);
                for (final java.net.InetAddress expected : java.net.InetAddress.getAllByName(expectedServer)) {
                    if (expected.equals(actual)) {
                        return true;
                    }
                }
            } catch (java.net.UnknownHostException e) {
                // A lookup failure is logged and then falls through to the rejection below, so an
                // unresolvable peer name rejects every request.
                CFLogs.SECURITY_LOG.error(e);
            }
        }
        CFLogs.SECURITY_LOG.error("Rejected CCS request: source " + remoteAddr + " does not match configured peer "
            + expectedServer);
        return false;
    }

    /**
     * Constant-time string equality for caller-supplied versus expected secrets,
     * so a mismatch can't be used to recover the key from response timing. Returns
     * false for null/empty operands.
     */
    static boolean constantTimeEquals(final String a, final String b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) {
            return false;
        }
        // Both strings are encoded as UTF-8 so that MessageDigest.isEqual compares like byte
        // forms. Differing lengths give false.
        final byte[] aBytes = a.getBytes(StandardCharsets.UTF_8);
        final byte[] bBytes = b.getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(aBytes, bBytes);
    }

    /**
     * Used as the first gate of both doGet and doPost, and again inside some GET branches.
     */
    private boolean validateRequest(final HttpServletRequest request) {
        final String secretKey = request.getParameter("secretkey");
        return constantTimeEquals(secretKey, CentralConfigClientUtil.getSecretKey());
    }

    /**
     * Unlike doPost, this method checks neither the enabled flag nor availability up front. Those
     * gates apply per action below, which lets enable and add work on a node that is currently
     * disabled.
     */
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
        throws IOException, ServletException {
        try {
            if (!this.validateRequest(request)) {
                this.sendError(response);
                return;
            }

            final String action = request.getParameter("action");

            // Source check: a bootstrap "add" must come from the server it names;
            // anything else must come from the configured CCS peer.
            final boolean isBootstrapAddNode = "add".equals(action) && CentralConfigClientUtil.isPeerBootstrapAllowed();
            final boolean validSource = isBootstrapAddNode
                ? sourceMatchesServer(request, request.getParameter("server"))
                : validateHost(request);
            if (!validSource) {
                this.sendError(response);
                return;
            }

            initPort(request.getServerPort());

            initContext(request);

            // Single chokepoint for the CCS-state gates: reload/restart require
            // the CCS to be available, ccsup/ccsdown require this node to be
            // CCS-enabled.
            if (!isActionPermittedByCCSState(action,
                CentralConfigClientUtil.isEnabled(),
                CentralConfigClientUtil::recheckCCSAvailability)) {
                CFLogs.SECURITY_LOG.warn("Ignored CCS action '" + action + "' from " + request.getRemoteAddr()
                    + ": Central Config Server is not enabled or not available on this node.");
                return;
            }

            if (null == action) {
                return;
            } else if (action.equals("metadata")) {
                // Returns a JSON object with the version source, the enabled flag, the environment
                // and the cluster name, printed directly to the response writer.
                JsonObject jobj = new JsonObject();
                jobj.put("currentversion", CentralConfigClientUtil.getLoadVersionFrom());
                jobj.put("enabled", CentralConfigClientUtil.isEnabled());

                jobj.put("environment", CentralConfigClientUtil.getEnv());
                jobj.put("clustername", CentralConfigClientUtil.getClusterName());
                response.getWriter().print(jobj);
            } else if (action.equals("disable")) {
                CFLogs.AUDIT_LOG.info("CCS node disabled via trigger request from " + request.getRemoteAddr());
                // The disable and delete branches store the same single-argument
                // setEnabled("false"). Enable and add use the two-argument form.
                CentralConfigClientUtil.setEnabled("false");
            } else if (action.equals("enable")) {
                CFLogs.AUDIT_LOG.info("CCS node enabled via trigger request from " + request.getRemoteAddr());
                CentralConfigClientUtil.setEnabled("true", false);
            } else if (action.equals("delete")) {
                CFLogs.AUDIT_LOG.info("CCS node deleted via trigger request from " + request.getRemoteAddr());
                CentralConfigClientUtil.setEnabled("false");
            } else if (action.equals("add")) {
                // Registering a peer requires the shared-secret key.
                if (!this.validateRequest(request)) {
                    this.sendError(response);
                    return;
                }
                // Reject a blank or missing CCS server.
                final String requestedServer = request.getParameter("server");
                // Trimming rejects whitespace-only values: a server of "  " is refused just like a
                // missing one.
                if (requestedServer == null || requestedServer.trim().length() == 0) {
                    CFLogs.SECURITY_LOG.error("Rejected CCS add-node request: missing/blank server parameter from "
                        + request.getRemoteAddr());
                    this.sendError(response);
                    return;
                }
                // An add must not change the protocol of an already-configured peer.
                final String requestedProtocol = request.getParameter("protocol");
                // The protocol is compared case-insensitively, so "HTTPS" against a configured
                // "https" passes. An absent or empty protocol never blocks the add, and
                // initCCSDetails then keeps the existing protocol.
                if (CentralConfigClientUtil.isPeerConfigured()
                    && requestedProtocol != null && !requestedProtocol.isEmpty()
                    && !requestedProtocol.equalsIgnoreCase(CentralConfigClientUtil.getCcsServerProtocol())) {
                    CFLogs.SECURITY_LOG.error("Rejected CCS add-node request: protocol change from "
                        + CentralConfigClientUtil.getCcsServerProtocol()
                        + " to " + requestedProtocol + " while a CCS peer is configured, from "
                        + request.getRemoteAddr());
                    this.sendError(response);
                    return;
                }
                CFLogs.AUDIT_LOG.info("CCS peer registered via trigger request from " + request.getRemoteAddr()
                    + ": server=" + request.getParameter("server") + " port=" + request.getParameter("port")
                    + " protocol=" + requestedProtocol);
                // The order is hostname, then server, port and protocol, then enabling, so the
                // peer details are stored before the node is marked enabled.
                initHostname(request);
                initCCSDetails(request);
                CentralConfigClientUtil.setEnabled("true", false);
            } else if (action.equals("reloadall")) {
                // The gate above has already rechecked availability, and this helper tests
                // isCCSAvailaible once more before reloading.
                reloadAllModulesIfAvailable();
            } else if (action.equals("vaidatekey")) {
                // Repeats the key check and writes the error body when it fails, with nothing else
                // done for this action.
                if (!this.validateRequest(request)) {
                    this.sendError(response);
                }
            } else if (action.equals("ccsup")) {
                CentralConfigClientUtil.confirmCCSUp();
            } else if (action.equals("ccsdown")) {
                CentralConfigClientUtil.setCCSServerStatus(false);
            } else if (action.equals("restart")) {
                // Availability is rechecked immediately before restartServer, after the gate's own
                // recheck.
                if (CentralConfigClientUtil.recheckCCSAvailability()) {
                    CentralConfigClientUtil.restartServer();
                }
            }

        } catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }

    }

    /**
     * The context is taken as the first path segment. "/app/ccs/trigger" splits into ["", "app",
     * "ccs", "trigger"], so "app" is stored, while "/trigger" splits into only two parts and
     * nothing is recorded.
     */
    private void initContext(final HttpServletRequest request) {
        if (request.getRequestURI() != null) {
            final String[] uriSplit = request.getRequestURI().split("/");
            if (uriSplit.length > 2) {
                final String context = uriSplit[1];
                CentralConfigClientUtil.initContext(context);
            }
        }

    }

    /**
     * Writes {"error":"invalidkey"} without changing the status code. Key, source and
     * add-parameter failures all produce this same body.
     */
    private void sendError(final HttpServletResponse response) {
        JsonObject jobj = new JsonObject();
        jobj.put("error", "invalidkey");
        try {
            response.getWriter().print(jobj);
        } catch (IOException e) {
            // A write failure is only printed to standard error; the caller's return proceeds
            // either way.
            e.printStackTrace();
        }
    }

    /**
     * Server and port are stored exactly as given, even when null. The protocol is replaced only
     * when a non-empty value is supplied.
     */
    private void initCCSDetails(final HttpServletRequest request) {

        final String server = request.getParameter("server");
        final String port = request.getParameter("port");
        final String protocol = request.getParameter("protocol");

        CentralConfigClientUtil.setServer(server);
        CentralConfigClientUtil.setPort(port);
        if (protocol != null && !protocol.isEmpty()) {
            CentralConfigClientUtil.setCcsServerProtocol(protocol);
        }
    }

    /**
     * Reloads all modules, but only while the CCS is available.
     */
    private static void reloadAllModulesIfAvailable() {
        if (CentralConfigClientUtil.isCCSAvailaible()) {
            reloadAllModules();
        }
    }

    /**
     * Initiates a restart of the full set of server services.
     */
    public static void reloadAllModules() {
        // An empty module name matches none of the names, so only the reloadAll branches
        // contribute. neo-nosql-datasource.xml is tested without reloadAll, so the NoSQL service
        // is not part of a full reload.
        reloadModule("", "", true);
    }

    public static void reloadModule(final String module, final String body, final boolean reloadAll) {

        // A HashSet collapses repeats, so the runtime service, reached from both neo-runtime.xml
        // and neo-watch.xml, is restarted once per call. HashSet iteration order is unspecified,
        // so services restart in no fixed order.
        final Set<Service> services = new HashSet<>();
        // Names match exactly and case-sensitively. An unrecognised module leaves the set empty,
        // and nothing is stopped or started.
        if (module.equals("neo-solr.xml") || reloadAll) {
            services.add(ServiceFactory.getSolrService());
        }
        if (module.equals("neo-graphing.xml") || reloadAll) {
            services.add(ServiceFactory.getNewGraphingService());
        }
        if (module.equals("neo-logging.xml") || reloadAll) {
            services.add(ServiceFactory.getLoggingService());
        }
        if (module.equals("neo-runtime.xml") || reloadAll) {
            services.add(ServiceFactory.getRuntimeService());
        }
        if (module.equals("neo-watch.xml") || reloadAll) {
            services.add(ServiceFactory.getRuntimeService());
            services.add(ServiceFactory.getWatchService());
        }
        if (module.equals("neo-clientstore.xml") || reloadAll) {
            services.add(ServiceFactory.getClientScopeService());
        }
        if (module.equals("neo-event.xml") || reloadAll) {
            services.add(ServiceFactory.getEventProcessorService());
        }
        if (module.equals("neo-mail.xml") || reloadAll) {
            services.add(ServiceFactory.getMailSpoolService());
        }
        if (module.equals("neo-metric.xml") || reloadAll) {
            services.add(ServiceFactory.getMetricsService());
        }
        if (module.equals("neo-jaxrs.xml") || reloadAll) {
            services.add(ServiceFactory.getJaxRsService());
        }
        if (module.equals("neo-websocket.xml") || reloadAll) {
            services.add(ServiceFactory.getWebsocketService());
        }

        if (module.equals("neo-document.xml") || reloadAll) {
            services.add(ServiceFactory.getDocumentService());
            services.add((Service) ServiceFactory.getPDFGService());
        }
        if (module.equals("neo-datasource.xml") || module.equals("neo-drivers.xml") || reloadAll) {
            services.add(ServiceFactory.getDataSourceService());
        }
        if (module.equals("neo-solr.xml") || reloadAll) {
            services.add(ServiceFactory.getSolrService());
        }
        if (module.equals("neo-nosql-datasource.xml")) {
            services.add(ServiceFactory.getNoSQLService());
        }
        if (module.equals("neo-xmlrpc.xml") || reloadAll) {
            services.add(ServiceFactory.getXmlRpcService());
        }
        if (module.equals("neo-cloud-config.xml") || reloadAll) {
            services.add(ServiceFactory.getCloudConfigService());
        }
        if (module.equals("neo-cloudcredential.xml") || reloadAll) {
            services.add(ServiceFactory.getVendorCredentialService());
        }
        if (module.equals("neo-debug.xml") || reloadAll) {
            services.add(ServiceFactory.getDebuggingService());
        }
        if (module.equals("neo-monitoring.xml") || reloadAll) {
            services.add(ServiceFactory.getMonitoringService());
        }
        if (module.equals("neo-archivedeploy.xml") || reloadAll) {
            services.add(ServiceFactory.getArchiveDeployService());
        }
        if (module.equals("neo-security.xml") || reloadAll) {
            services.add(ServiceFactory.getSecurityService());
        }
        if (module.equals("neo-saml.xml") || reloadAll) {
            services.add((Service) ServiceFactory.getSamlService(false));
        }
        if (module.equals("license.properties") || reloadAll) {
            services.add(ServiceFactory.getLicenseService());
        }
        // This branch calls updateUpdateService at once, before the other services are restarted,
        // and adds nothing to the set.
        if (module.equals("neo_updates.xml") || reloadAll) {
            // UpdateService is re-initialised from its settings directly
            // instead of being stopped and started.
            updateUpdateService();
        }
        if (module.equals("neo-graphql-config.xml") || module.equals("graphql_serviceconfig.pom") || reloadAll) {
            services.add(ServiceFactory.getGraphQLConfigService(false));
        }

        // Null entries from the factory getters are skipped. A failed stop is logged and start is
        // still attempted. A ServiceException from start is printed, while any other Throwable
        // from start propagates to the caller.
        for (final Service service : services) {
            if (null == service) {
                continue;
            }
            try {
                service.stop();
            } catch (Throwable t) {
                CFLogs.SERVER_LOG.error(t);
            }

            try {
                service.start();
            } catch (final ServiceException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-initialises the singleton with the settings it already holds, then persists them through
     * store(false).
     */
    private static void updateUpdateService() {
        UpdateService instance = UpdateService.getInstance();
        Map settings = instance.getSettings();
        instance.init(settings);
        instance.store(false);
    }

    @Override
    public void init(final ServletConfig config) throws ServletException {
        // The container's config is wrapped in ServletConfigWrapper before HttpServlet.init stores
        // it, so getServletConfig returns the wrapper.
        super.init(new ServletConfigWrapper(config));
    }

}
