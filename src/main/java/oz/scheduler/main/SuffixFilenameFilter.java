/*
 * Tests file names for a dot-led suffix and rejects directories and names made of the suffix
 * alone.
 */
package oz.scheduler.main;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts regular files whose names end with the given extension.
 */
public class SuffixFilenameFilter implements FilenameFilter {
    String suffix;
    public SuffixFilenameFilter(String suffix) {
        // "log" becomes ".log"; an empty suffix throws StringIndexOutOfBoundsException.
        if(suffix.charAt(0) == '.')
            this.suffix = suffix;
        else
            this.suffix = "." + suffix;
    }

    public boolean accept(File dir, String name) {
        if(new File(dir, name).isDirectory())
            return false;
        // For the name "a.log", ndx1 = 5 - 4 = 1 and the last ".log" starts at 1, so it is
        // accepted; ".log" gives 0 and is rejected.
        int ndx1 = name.length() - suffix.length();
        if(ndx1 > 0 && name.lastIndexOf(suffix) == ndx1)
            return true;
        else
            return false;
    }
}
