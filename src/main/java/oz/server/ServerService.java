package oz.server;

/**
 * The server's client service, as the server's resources know it.
 */
public interface ServerService {
    void start();

    void stop(boolean manualStop);

    void restart();

    void stopForNTService();
}
