/*
 * Holds one instance of each service in static final fields, created when the class loads, and
 * each getter hands out that same instance. Callers therefore share state such as the runtime
 * service's component cache and the security settings. The typed getters return concrete services;
 * the rest are plain ServiceBase objects that only track whether they are running. No getter
 * creates or looks anything up, so none throws ServiceNotAvailableException.
 */
package coldfusion.server;

import coldfusion.runtime.RuntimeServiceImpl;

/**
 * Where the server's services are found.
 */
public class ServiceFactory {
    /**
     * A service that this server does not have.
     */
    public static class ServiceNotAvailableException extends RuntimeException {
        /**
         * new ServiceNotAvailableException("Solr") carries the message "The Solr service is not
         * available."
         */
        public ServiceNotAvailableException(String name) {
            super("The " + name + " service is not available.");
        }
    }

    /**
     * TemplateProxyFactory casts the returned RuntimeService back to RuntimeServiceImpl to reach
     * its component cache, so this instance must stay a RuntimeServiceImpl.
     */
    private static final RuntimeService runtimeService = new RuntimeServiceImpl();
    /**
     * Constructing SecurityService reads no settings; its file is read on first use or on start,
     * through getRuntimeService, once this class has loaded.
     */
    private static final SecurityService securityService = new SecurityService();
    private static final DebuggingService debuggingService = new DebuggingService();
    private static final DocumentService documentService = new DocumentService();
    private static final CachingService cachingService = new CachingService();
    private static final DataSourceService dataSourceService = new DataSourceService();
    /**
     * From here on each service is a bare ServiceBase: it begins running, and start and stop only
     * set that flag.
     */
    private static final Service solrService = new ServiceBase();
    private static final Service graphingService = new ServiceBase();
    private static final Service loggingService = new ServiceBase();
    private static final Service watchService = new ServiceBase();
    private static final Service clientScopeService = new ServiceBase();
    private static final Service eventProcessorService = new ServiceBase();
    private static final Service mailSpoolService = new ServiceBase();
    private static final Service metricsService = new ServiceBase();
    private static final Service jaxRsService = new ServiceBase();
    private static final Service websocketService = new ServiceBase();
    private static final Service noSQLService = new ServiceBase();
    private static final Service xmlRpcService = new ServiceBase();
    private static final Service cloudConfigService = new ServiceBase();
    private static final Service vendorCredentialService = new ServiceBase();
    private static final Service monitoringService = new ServiceBase();
    private static final Service archiveDeployService = new ServiceBase();
    private static final Service licenseService = new ServiceBase();
    private static final Service graphQLConfigService = new ServiceBase();
    private static final Service pdfgService = new ServiceBase();
    private static final Service samlService = new ServiceBase();

    private ServiceFactory() {
    }

    public static RuntimeService getRuntimeService() { return runtimeService; }
    public static SecurityService getSecurityService() { return securityService; }
    public static DebuggingService getDebuggingService() { return debuggingService; }
    public static DocumentService getDocumentService() { return documentService; }
    public static CachingService getCachingService() { return cachingService; }
    public static DataSourceService getDataSourceService() { return dataSourceService; }
    public static Service getSolrService() { return solrService; }
    public static Service getNewGraphingService() { return graphingService; }
    public static Service getLoggingService() { return loggingService; }
    public static Service getWatchService() { return watchService; }
    public static Service getClientScopeService() { return clientScopeService; }
    public static Service getEventProcessorService() { return eventProcessorService; }
    public static Service getMailSpoolService() { return mailSpoolService; }
    public static Service getMetricsService() { return metricsService; }
    public static Service getJaxRsService() { return jaxRsService; }
    public static Service getWebsocketService() { return websocketService; }
    public static Service getNoSQLService() { return noSQLService; }
    public static Service getXmlRpcService() { return xmlRpcService; }
    public static Service getCloudConfigService() { return cloudConfigService; }
    public static Service getVendorCredentialService() { return vendorCredentialService; }
    public static Service getMonitoringService() { return monitoringService; }
    public static Service getArchiveDeployService() { return archiveDeployService; }
    public static Service getLicenseService() { return licenseService; }
    /**
     * The create argument is not used; the same shared instance comes back either way, as in
     * getSamlService.
     */
    public static Service getGraphQLConfigService(boolean create) { return graphQLConfigService; }
    /**
     * Typed as Object, unlike the Service getters, so callers must cast the result to use it as a
     * Service.
     */
    public static Object getPDFGService() { return pdfgService; }
    public static Object getSamlService(boolean create) { return samlService; }
}
