package oz.server;

import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;

/**
 * Starts the report server on the OZ home given by -Dpath.oz.home: builds its resources and serves
 * TCP clients on the configured port until stopped; a restart builds the resources again.
 * "-bare" starts it bare stand-alone: the embedded web server (BareServlet at /bareserver, static
 * files from the viewer folder) on the configured port of the loopback address, and the TCP
 * service on the next free loopback port (BareStandAlone_port).
 */
public class OZServer {
    public static boolean isBareStandAlone = false;
    /** The port of the bare stand-alone server's TCP service. */
    public static int BareStandAlone_port;

    public static void showStatus(String status) {
        System.out.println("OZ Server : " + status);
    }

    private static boolean listening(int port) {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        org.apache.log4j.BasicConfigurator.configure();
        isBareStandAlone = args.length > 0 && "-bare".equalsIgnoreCase(args[0]);
        BareStandAlone_port = PathProperties.getInstance().getPortNo();
        if (isBareStandAlone) {
            String temp = OZRepositoryAdapterManager.getTempDirectory();
            new java.io.File(temp).mkdirs();
            new Thread(new BareWebServer(temp), "BareWebServer").start();
            // The web server takes the configured port first; the TCP service then moves on.
            for (int i = 0; i < 100 && !listening(BareStandAlone_port); i++)
                Thread.sleep(100);
        }
        while (true) {
            ResourceManager resources;
            try {
                resources = new ResourceManager();
            } catch (Exception e) {
                showStatus("Start Error : " + e.getMessage());
                System.exit(1);
                return;
            }
            new TcpServer(resources).start();
        }
    }
}
