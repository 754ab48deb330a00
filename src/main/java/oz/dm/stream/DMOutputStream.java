package oz.dm.stream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The stream a data set writes its rows to: DataOutputStream big-endian values, and text as
 * writeUTF2 writes it, an int byte count and the UTF-8 bytes (no 64 KB limit as in writeUTF).
 */
public class DMOutputStream extends DataOutputStream {
    public DMOutputStream(OutputStream out) {
        super(out);
    }

    public void writeUTF2(String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeInt(bytes.length);
        write(bytes);
    }
}
