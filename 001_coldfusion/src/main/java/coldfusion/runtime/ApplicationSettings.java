package coldfusion.runtime;

/**
 * The settings an application declares for itself.
 */
public class ApplicationSettings {
    private final String serializeQueryFormat = "row";

    /**
     * How queries are written as JSON: row, column or struct (default row).
     */
    public String getSerializeQueryFormat() {
        return serializeQueryFormat;
    }
}
