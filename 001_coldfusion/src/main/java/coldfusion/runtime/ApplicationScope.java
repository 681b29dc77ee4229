package coldfusion.runtime;

/**
 * The APPLICATION scope of a named application: where the application lives and its settings.
 */
public class ApplicationScope {
    private final String name;
    private final String applicationPath;
    private final ApplicationSettings settings = new ApplicationSettings();

    /**
     * @param applicationPath the path of the application's Application.cfc or Application.cfm
     */
    public ApplicationScope(String name, String applicationPath) {
        this.name = name;
        this.applicationPath = applicationPath;
    }

    public String getName() {
        return name;
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    public ApplicationSettings getApplicationSettings() {
        return settings;
    }
}
