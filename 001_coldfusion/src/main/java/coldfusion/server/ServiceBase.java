package coldfusion.server;

/**
 * Base of the server's services: a service is running between start and stop.
 */
public class ServiceBase implements Service {
    /** The id of this server node. */
    public static int serverId = Integer.getInteger("coldfusion.serverid", 0);

    private volatile boolean running = true;

    public void start() throws ServiceException {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
