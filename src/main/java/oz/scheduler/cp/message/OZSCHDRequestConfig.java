package oz.scheduler.cp.message;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.util.SortProperties;

/**
 * Asks for the scheduler's configuration, or (with properties) changes and saves it; answered by
 * OZSCHDResponseConfig with the configuration in force.
 */
public class OZSCHDRequestConfig extends OZSCHDRequestAbstract {
    private SortProperties properties;

    public OZSCHDRequestConfig() {
        setClassName("oz.scheduler.cp.message.OZSCHDRequestConfig");
    }

    public SortProperties getProperties() { return properties; }
    public void setProperties(SortProperties properties) { this.properties = properties; }

    public void read(OZDataInputStream in, int inSize) throws IOException {
        super.read(in, inSize);
        properties = readProperties(in);
    }

    public void write(OZDataOutputStream out) throws IOException {
        super.write(out);
        writeProperties(out, properties);
    }
}
