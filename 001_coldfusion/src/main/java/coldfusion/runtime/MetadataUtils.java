package coldfusion.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The metadata of components, read from their files.
 */
public class MetadataUtils {
    private static final Pattern COMMENTS = Pattern.compile("<!---.*?--->|/\\*.*?\\*/", Pattern.DOTALL);
    private static final Pattern TAG_DECLARATION = Pattern.compile("<cfcomponent\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern SCRIPT_DECLARATION = Pattern.compile("^\\s*component\\b([^{]*)\\{",
        Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([\\w.]+))");

    private MetadataUtils() {
    }

    /**
     * The attributes that the component in {@code file} declares on its cfcomponent tag or its
     * script {@code component} statement (IMPLEMENTS, EXTENDS, OUTPUT, ...), plus NAME (the
     * given name), PATH and TYPE. {@code pageContext} and {@code inherit} are taken for the
     * callers; only the file's own declaration is read.
     */
    public static Object getComponentMetadata(File file, NeoPageContext pageContext, String name, boolean inherit)
        throws IOException {
        String source = COMMENTS.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).replaceAll("");
        Matcher declaration = TAG_DECLARATION.matcher(source);
        if (!declaration.find()) {
            declaration = SCRIPT_DECLARATION.matcher(source);
            if (!declaration.find())
                throw new ApplicationException(file + " does not declare a component.");
        }
        AttributeCollection metadata = new AttributeCollection();
        Matcher attribute = ATTRIBUTE.matcher(declaration.group(1));
        while (attribute.find()) {
            String value = attribute.group(2) != null ? attribute.group(2)
                : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
            metadata.put(attribute.group(1).toUpperCase(), value);
        }
        metadata.put("NAME", name);
        metadata.put("PATH", file.getAbsolutePath());
        metadata.put("TYPE", "component");
        return metadata;
    }
}
