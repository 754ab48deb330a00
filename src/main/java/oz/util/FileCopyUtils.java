package oz.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Stream copying. Neither stream is closed.
 */
public class FileCopyUtils {
    /** Copies everything up to the end of in; returns the number of bytes written. */
    public static int copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        out.flush();
        return total;
    }

    /** Reads gzip data up to the end of in and writes it uncompressed; returns the bytes written. */
    public static int copyDecompressed(InputStream in, OutputStream out) throws IOException {
        return copy(new GZIPInputStream(in), out);
    }

    public static void closeQuietly(Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
