package oz.server;

import oz.util.SortProperties;

/**
 * Whether the server keeps its usage log (USL.useCheck of server.properties, on by default).
 */
public class USLManager {
    private final boolean useUSL;

    public USLManager(SortProperties serverConfig) {
        this.useUSL = !"false".equalsIgnoreCase(serverConfig.getProperty("USL.useCheck"));
    }

    public boolean isUseUSL() {
        return useUSL;
    }
}
