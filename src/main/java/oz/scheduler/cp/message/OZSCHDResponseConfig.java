/*
 * Carries a configuration after the header as a single properties block. A null properties value
 * is written as count -1 and read back as null. An empty set is written as count 0 and read back
 * as an empty SortProperties.
 */
package oz.scheduler.cp.message;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.util.SortProperties;

/**
 * The scheduler's configuration in force (PropertiesManager.getProperties).
 */
public class OZSCHDResponseConfig extends OZSCHDResponseAbstract {
    private SortProperties properties;

    public OZSCHDResponseConfig() {
        setClassName("oz.scheduler.cp.message.OZSCHDResponseConfig");
    }

    public SortProperties getProperties() { return properties; }
    public void setProperties(SortProperties properties) { this.properties = properties; }

    /**
     * Reads the header through super first and then the block, the same order write uses.
     */
    public void read(OZDataInputStream in, int inSize) throws IOException {
        super.read(in, inSize);
        properties = readProperties(in);
    }

    public void write(OZDataOutputStream out) throws IOException {
        super.write(out);
        writeProperties(out, properties);
    }
}
