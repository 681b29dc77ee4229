package coldfusion.server;

/**
 * The document (cfdocument) service.
 */
public class DocumentService extends ServiceBase {
    /**
     * Whether {@code tag} is a CFDOCUMENT tag: an instance of a class named DocumentTag (the
     * server's tag classes are named after their tags, as PodTag and FormTag are).
     */
    public boolean isInstanceOfDocumentTag(Object tag) {
        for (Class<?> c = tag == null ? null : tag.getClass(); c != null; c = c.getSuperclass())
            if (c.getSimpleName().equals("DocumentTag"))
                return true;
        return false;
    }
}
