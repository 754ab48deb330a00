package oz.scheduler.svgviewer;

import java.io.File;

import oz.scheduler.main.PropertiesManager;

/**
 * Names for the work folders of the HTML5 viewer repository.
 */
public class RequestToken {
    private static long last;

    /** A name no earlier call gave: the time in milliseconds, kept rising, in base 36. */
    public static synchronized String generate() {
        last = Math.max(last + 1, System.currentTimeMillis());
        return Long.toString(last, 36);
    }

    /**
     * A new work folder of a report for a kind of request: {its path ending in a separator, its
     * name}. The kinds: 3 export or print (exports), 4 an SVG page (svgs), 5 a scheduler print
     * (pdf), 6 a scheduler export (export), 8 a PDF page (pdfs).
     */
    public static String[] tokenize(int type, String reportPath) {
        String kind;
        switch (type) {
        case 3: kind = "exports"; break;
        case 4: kind = "svgs"; break;
        case 5: kind = "pdf"; break;
        case 6: kind = "export"; break;
        case 8: kind = "pdfs"; break;
        default: throw new IllegalArgumentException("Unknown request kind " + type);
        }
        String token = generate();
        String dir = PropertiesManager.getSVGViewerRepositoryPath() + File.separator + reportPath + File.separator + kind
                + File.separator + token + File.separator;
        return new String[] { dir, token };
    }
}
