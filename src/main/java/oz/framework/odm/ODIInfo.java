/*
 * Holds a data source name and moves it over the protocol streams: the input overload reads the
 * name into this object, and the output overload writes it as a string.
 */
package oz.framework.odm;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * A data source (ODI) a report reads, by name.
 */
public class ODIInfo {
    public String name;

    public ODIInfo() {
    }

    public ODIInfo(String name) {
        this.name = name;
    }

    /**
     * Overwrites name with the string read; this is how an object made by the no-argument
     * constructor gets its name.
     */
    public void serialize(OZDataInputStream in) throws IOException {
        name = in.readString();
    }

    public void serialize(OZDataOutputStream out) throws IOException {
        out.writeString(name);
    }
}
