package coldfusion.server;

/**
 * A service of the server that can be started and stopped.
 */
public interface Service {
    void start() throws ServiceException;

    void stop();
}
