package coldfusion.centralconfig.client;

import java.io.File;
import java.util.Map;

/**
 * This node's client state of the central config server.
 * (Skeleton: the config-trigger work fills it in.)
 */
public class CentralConfigClientUtil
{
    private CentralConfigClientUtil()
    {
    }

    public static boolean isEnabled()
    {
        return false;
    }

    public static File pullFromCCSFile(String path) throws Exception
    {
        return null;
    }

    public static void modifyFileMetadata(File file)
    {
    }

    public static void pushToCCS(String path, Map properties) throws Exception
    {
    }
}
