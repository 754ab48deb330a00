package oz.scheduler.svgviewer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import oz.util.FileCopyUtils;

/**
 * Gzip compression of the pages sent to the HTML5 viewer.
 */
public class GzipUtil {
    /** Writes everything in to out gzip-compressed and closes out. */
    public static void gzip(InputStream in, OutputStream out) throws IOException {
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            FileCopyUtils.copy(in, gzip);
        }
    }
}
