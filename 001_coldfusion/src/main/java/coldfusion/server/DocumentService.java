package coldfusion.server;

/**
 * The document (cfdocument) service.
 */
public class DocumentService extends ServiceBase
{
    public boolean isInstanceOfDocumentTag(Object tag)
    {
        return false;
    }
}
