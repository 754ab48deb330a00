package oz.framework.cp.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * DataOutputStream that also writes strings: an int byte count, then the UTF-8 bytes; -1 for null.
 */
public class OZDataOutputStream extends DataOutputStream {
    public OZDataOutputStream(OutputStream out) {
        super(out);
    }

    public void writeString(String s) throws IOException {
        if (s == null) {
            writeInt(-1);
            return;
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeInt(bytes.length);
        write(bytes);
    }
}
