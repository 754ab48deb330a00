package oz.server;

import oz.util.SortProperties;

/**
 * How data sets send images (server.properties): databind.encoding, the image format the data
 * holds, and databind.imageformat, the one clients get; images are converted when they differ.
 */
public class DataBindInfoManager {
    private final String dataBindEncoding;
    private final String imageFormat;

    public DataBindInfoManager(SortProperties serverConfig) {
        dataBindEncoding = serverConfig.getProperty("databind.encoding", "");
        imageFormat = serverConfig.getProperty("databind.imageformat", "");
    }

    public String getDataBindEncoding() {
        return dataBindEncoding;
    }

    public String getImageFormat() {
        return imageFormat;
    }
}
