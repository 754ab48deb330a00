/*
 * Reads strings as an int byte count and that many UTF-8 bytes. A negative count gives null,
 * matching the -1 that OZDataOutputStream writes for null.
 */
package oz.framework.cp.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * DataInputStream that also reads the strings OZDataOutputStream writes.
 */
public class OZDataInputStream extends DataInputStream {
    public OZDataInputStream(InputStream in) {
        super(in);
    }

    public String readString() throws IOException {
        int length = readInt();
        if (length < 0)
            return null;
        byte[] bytes = new byte[length];
        // Throws EOFException if the stream ends before all the bytes arrive.
        readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
