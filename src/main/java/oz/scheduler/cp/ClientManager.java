package oz.scheduler.cp;

import java.io.IOException;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

/**
 * The client connections the scheduler is serving, so that a stop can close what is still open.
 */
public class ClientManager {
    private static ClientManager instance;
    private final Set<Socket> clients = new HashSet<Socket>();

    public static synchronized ClientManager getInstance() {
        if (instance == null)
            instance = new ClientManager();
        return instance;
    }

    public synchronized void add(Socket client) {
        clients.add(client);
    }

    public synchronized void remove(Socket client) {
        clients.remove(client);
    }

    public synchronized void closeAll() {
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException e) {
                // already gone
            }
        }
        clients.clear();
    }
}
