package oz.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.ResourceManager;
import oz.util.file.FilePathUtil;

/**
 * String Operator class.
 * 
 */
public class StringUtil
{

    /**
     * Check if the input is empty.
     * @param s String to test for emptiness.
     * @return True, if it is empty.
     */
    public static boolean isEmpty (String s)
    {
        // Whitespace-only strings are not empty.
        return null == s || zero_length == s.length ();
    }

    /**
     * Parsing style strings into integer bytes. <br />
     * eg: -1, 100kB, 100, 1MB.
     * @param s String to parse. the format should be "1234KB", "1234MB" or "1234"
     * @param defaultValue the default value.
     * @return the size information , it would be -1, if it is unlimited.
     */
    public static int parseSize (final String s, final int defaultValue)
    {
        if (isEmpty (s))
            return defaultValue;
        int multiplier = 1;
        // Upper-casing also accepts "kb" and "Mb". KB is tested before MB, and any text after the
        // unit is ignored, so "5KBx" gives 5120.
        String workingString = s.trim ().toUpperCase ();
        // pos is reassigned by the indexOf below before it is read.
        int pos = -minus_one;
        if (minus_one != (pos = workingString.indexOf ("KB")))
        {
            workingString = workingString.substring (zero, pos);
            multiplier = 1024;
        }
        else if (minus_one != (pos = workingString.indexOf ("MB")))
        {
            workingString = workingString.substring (zero, pos);
            multiplier = 1048576;
        }
        // "100KB" gives 100 * 1024 = 102400, and "-1" gives -1 (unlimited). Text toInt cannot
        // parse, such as "1.5MB", gives 0 rather than defaultValue. The product is int arithmetic,
        // so "2048MB" wraps to -2147483648.
        return toInt (workingString) * multiplier;
    }

    /**
     * Convert string to size.
     * @param newSize the main params
     * @param oldSize the prior params
     * @return the parsed size
     */
    public static int parseSizeWithDefault (final String newSize, final String oldSize)
    {
        // A zero from newSize, whether it was empty, unparsable or a literal "0", falls back to
        // oldSize. If both give 0, the result is 0.
        int size = parseSize (newSize, zero);
        if (zero == size)
        {
            size = parseSize (oldSize, zero);
        }
        return size;
    }

    /**
     * parse string to int. If the given string is null or error ,it returns 0.
     * @param s the number string.
     * @return the number , 0 if parse fail.
     */
    public static int toInt (final String s)
    {
        int value = 0;
        if (isEmpty (s))
            return value;
        try
        {
            // parseInt does not trim, so " 5" returns 0. Values outside the int range also return
            // 0.
            value = Integer.parseInt (s);
        }
        catch (Exception e)
        {
            // return default value 0.
        }
        return value;
    }
    
    /**
     * parse string to int. If the given string is null or error ,it returns a default value.
     * @param s the number string.
     * @param defaultValue the default value.
     * @return the number , defaultVale if parse fail.
     */
    public static int toIntOrDefault (final String s, final int defaultValue)
    {
        int value = defaultValue;
        if (isEmpty (s))
            return value;
        try
        {
            // As in toInt: untrimmed or out-of-range text yields defaultValue.
            value = Integer.parseInt (s);
        }
        catch (Exception e)
        {
            // return default value.
        }
        return value;
    }

    /**
     * parse string to long.If the given string is empty, it returns 0.
     * @param s the number string.
     * @return the number , 0 if parse fail.
     */
    public static long toLong (final String s)
    {
        if (isEmpty (s))
            return 0;
        try
        {
            // Throwable is caught, so any failure yields 0.
            return Long.parseLong (s);
        }
        catch (Throwable e)
        {
            // return 0
        }
        return 0;
    }

    /**
     * parse string to boolean. The possible values is "true" and "false". <br />
     * The match is case insensitived.
     * @param s String to parse.
     * @return the boolean value.
     */
    public static boolean toBoolean (String s)
    {
        // Null, and any text other than "true" in any case, gives false.
        return "true".equalsIgnoreCase (s);
    }

    /**
     * whether the two strings are equal or not. If they are both null, return true.
     * @param s source string
     * @param s2 destination string
     * @return whether the two strings are equal or not.If they are both null, return true
     */
    public static boolean isEqual (String s, String s2)
    {
        // Reference equality also covers the case where both are null.
        if (s == s2)
            return true;
        if (null == s || null == s2)
            return false;
        return s.equals (s2);
    }
    
    /**
     * check if the given char is a separator char like '/' or '\'
     * @param c char to compare
     * @return true if given char is a separator char like '/' or '\'
     * 
     */
    private static boolean isSeparatorChar(final char c)
    {
        return '\\' == c || '/' == c;
    }
    
    /**
     * Remove any consecutive separators.<br/>
     * It converts '\' to '/' in the same time.
     *
     * @param s string to process
     * @return string, no consecutive separators.
     */
    private static String collapseSeparators(final String s)
    {
        // A run of '/' and '\' characters becomes a single '/', so "a\b//c" gives "a/b/c". A
        // leading "//" likewise becomes "/".
        final StringBuffer buf = new StringBuffer ();
        boolean bConsecutive = false;
        final int len = s.length ();
        for (int i = 0; i < len; i++)
        {
            final char c = s.charAt (i);
            if (isSeparatorChar (c))
            {
                // encounter first separator
                if (!bConsecutive)
                {
                    // convert '\' to '/' style
                    buf.append ('/');
                }
                // we are in the midst of separators
                bConsecutive = true;
            }
            else
            {
                // we have non-separator
                buf.append (c);
                // not in consecutive state
                bConsecutive = false;
            }
        }
        return buf.toString ();
    }

    /**
     * combines all non-empty array elements into a path starting with '/', ingoring trailing '/', '\' chars.
     * @param elements the array of strings to join
     * @return path
     * 
     */
    public static String joinPath (final String[] elements)
    {
        final StringBuffer buf = new StringBuffer ();
        final int len = null == elements ? 0 : elements.length;
        // The leading '/' plus the '/' added before each element always yields "//...", which
        // collapseSeparators reduces. For example, {"a\", "b/"} becomes "//a\/b/", loses its
        // trailing '/', and ends as "/a/b". The trailing loop stops at index 0, so null, empty or
        // all-empty input yields "/".
        buf.append ('/');
        for (int i = 0; i < len; i++)
        {
            final String s = elements[i];
            if (isEmpty (s))
                continue;
            buf.append ('/');
            buf.append (s);
        }
        // remove any trailing '/' for the last element
        for (int i = buf.length () - 1; i > zero && isSeparatorChar (buf.charAt (i)); i--)
            buf.deleteCharAt (i);
        return collapseSeparators (buf.toString ());
    }

    /**
     * break a string into tokens using the given delimiter.
     * 
     * @param s string to split
     * @param delimiter delimiter for separating each token
     * @return array of tokens in string
     */
    public static String[] splitToStrings (final String s, final String delimiter)
    {
        // StringTokenizer treats each char of delimiter as a separator and skips empty tokens, so
        // "a;;b" split on ";" gives {"a", "b"}. A null s throws NullPointerException.
        final StringTokenizer st = new StringTokenizer (s, delimiter);
        final int total = st.countTokens ();
        final String[] strings = new String[total];
        for (int i = 0; i < total; i++)
            strings[i] = st.nextToken ();
        return strings;
    }
    
    /**
     * break a string of numbers into integer array.
     * 
     * @param string the string of numbers
     * @param delimiter delimiter for separating each number token
     * @return array of int
     * @throws NumberFormatException
     */
    public static int[] splitToInts (final String string, final String delimiter) throws NumberFormatException
    {
        // Empty tokens are skipped as in splitToStrings. Any non-integer token throws
        // NumberFormatException.
        final StringTokenizer st = new StringTokenizer (string, delimiter);
        final int total = st.countTokens ();
        final int[] ints = new int[total];
        for (int i = 0; i < total; i++)
            ints[i] = Integer.parseInt (st.nextToken ());
        return ints;
    }
    
    /**
     * strips "{" and "}"
     * @param str the string to strip
     * @return string
     */
    public static String stripBraces (String str)
    {
      // Both braces must be present; "{}" yields "". A null str throws NullPointerException.
      if (str.startsWith("{") && str.endsWith("}"))
      {
          return str.substring(1, str.length() - 1);
      }
      return str;
    }

    /**
     * whether this string end with known string or not.
     * @param s known string
     * @param ending the unknown string
     * @param bIgoreCase whether the comparison is case independent or not
     * @return truly whether this string end with known string or not
     */
    public static boolean endsWithRegion (final String s, final String ending, final boolean bIgoreCase)
    {
        if (null == s || null == ending)
            return false;
        final int length = s.length ();
        final int endingLen = ending.length ();
        if (length < endingLen)
            return false;
        // Only the tail is compared, and an empty ending always matches.
        return s.regionMatches (bIgoreCase, length - endingLen, ending, zero, endingLen);
    }
    
    /**
     * remove '.' + {suffix}. For example,<br>
     * 1. removeSuffix("Makefile.ant", "ant") --> "Makefile" <br>
     * 2. removeSuffix("Makefile.ant", ".ant") --> "Makefile" <br>
     * 3. removeSuffix("Makefile.ant", "build") --> "Makefile.ant" <br>
     *
     * @param s string to remove the suffix
     * @param suffix suffix to remove
     * @return string
     * @throws IllegalArgumentException if any of the input parameter is empty
     */
    public static String removeSuffix (final String s, String suffix)
    {
        if (isEmpty (s) || isEmpty (suffix))
            throw new IllegalArgumentException ("Parameter should not be null. ");

        // check with and without first '.'
        if ('.' != suffix.charAt (zero))
            suffix = "." + suffix;

        // The suffix gets a leading '.' if it lacks one, and the match ignores case, so
        // ("Makefile.ANT", "ant") gives "Makefile". A string equal to ".ant" gives "".
        return endsWithRegion (s, suffix, true) ? s.substring (zero, s.length () - suffix.length ()) : s;
    }

    /**
     * check if a string "starts with" another string. 
     * @param s input string.
     * @param substring substring to check to see if input string starts with.
     * @return true if first argument starts with the second argument 
     */
    public static boolean startsWithIgnoreCase(final String s, final String substring)
    {
        // Unlike String.startsWith, an empty prefix gives false, as does a null or empty s.
        // Characters are compared one by one after toLowerCase.
        if (isEmpty(s))
        {
            return false;
        }
        if (isEmpty(substring))
        {
            return false;
        }

        final int nSLength = s.length();
        final int nSubStrLength = substring.length();
        if (nSubStrLength > nSLength)
        {
            return false;
        }

        char cs, csub;
        for (int i = 0; i < nSubStrLength; i++)
        {
            cs = s.charAt(i);
            csub = substring.charAt(i);
            if (Character.toLowerCase(cs) != Character.toLowerCase(csub))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves a filename to be an absolute path-name.<br><br>
     * 
     * 1. If the input path-name has already been a full path-name, such as<br>
     *    "Z:\Optimal OZ\webapps\docman\test" <br>
     * function will just return the input. http and https URLs are returned unchanged.<br><br>
     * 
     * 2. If the input path-name is a relative path-name at all, such as<br>
     *    "zip/docman.war" <br><br>
     * Function will consider them is relative to the home directory of the path properties.
     * The output would be something like below:<br>
     *    "/opt/OZ/webapps/docman/test"  <br><br>
     * 
     * 3. Leading "." and ".." segments are resolved against the home directory; if they follow
     *    a normal segment, an IllegalArgumentException would be thrown
     * @param s relative file path-name.
     * @return     a absolute path-name.
     * @throws IllegalArgumentException if the path is invalid.
     */
    public static String resolvePath(String s) throws IllegalArgumentException
    {
        return resolveFilePath(s, false);
    }

    /**
     * Resolves a filename to be an absolute path-name, include shared files.<br><br>
     * 
     * 1. If the input path-name has already been a full path-name, such as<br>
     *    "Z:\Optimal OZ\webapps\docman\test" <br>
     * function will just return the input. http and https URLs are returned unchanged.<br><br>
     * 
     * 2. If the input path-name is a relative path-name at all, such as<br>
     *    "zip/docman.war" <br><br>
     * Function will consider them is relative to the home directory of the path properties.
     * The output would be something like below:<br>
     *    "/opt/OZ/webapps/docman/test"  <br><br>
     * 
     * 3. Leading "." and ".." segments are resolved against the home directory; if they follow
     *    a normal segment, an IllegalArgumentException would be thrown
     * 
     * @param s relative file path-name.
     * @param bSharedPath whether allow use of shared file path
     * @return     a absolute path-name.
     * @throws IllegalArgumentException if the path is invalid.
     */
    public static String resolveFilePath(String s, final boolean bSharedPath) throws IllegalArgumentException
    {
        if (StringUtil.isEmpty (s))
            return "";
        // URLs are checked before normalizePath, so they are returned exactly as given.
        if (StringUtil.startsWithIgnoreCase (s, "http://") || StringUtil.startsWithIgnoreCase (s, "https://"))
          return s;
        // The literal is two backslashes, i.e. a share path. It is returned as is only when
        // bSharedPath is true; otherwise it goes on to normalization.
        if (bSharedPath && StringUtil.startsWithIgnoreCase (s, "\\\\"))
            return s;
        if (StringUtil.startsWithIgnoreCase (s, "ozp://"))
        {
            // expand ozp path
            String adapterName = s.substring (6);
            int index = adapterName.indexOf (":");

            if (index >= 0)
                adapterName = adapterName.substring (0, index);
            ResourceManager.getInstance ().getRepositoryAdapter ();
            s = OZRepositoryAdapterManager.ROOT_PATH + "/" + adapterName;
        }
        String normalizedPath = FilePathUtil.normalizePath (s);
        if (System.getProperty ("os.name").startsWith ("Windows"))
        {
            // on Windows, a path containing ':' is absolute
            if (normalizedPath.indexOf (":") >= 0)
                return normalizedPath;
        }
        else
        {
            // on other systems, a path starting with '/' is absolute
            if (normalizedPath.startsWith ("/"))
                return normalizedPath;
        }
        // relative path, consider it relative to home dir
        String directory = ResourceManager.getInstance ().getPathProperties ().getFullPathOfHome ();
        final String parent = FilePathUtil.normalizePath (directory);
        // if the path does not include any '/', just append it to the parent path
        if (normalizedPath.indexOf ("/") < zero)
            return parent + "/" + normalizedPath;
        // if the path does include '/'
        // parsing the path, if it include '../', remove its parent
        // otherwise, append it to the parent.
        // For example:./abc/def, it's useful
        final StringTokenizer st = new StringTokenizer (normalizedPath, "/");
        // Once set, any later "." or ".." throws. These may therefore appear only as a leading
        // run, such as "./../a/b".
        boolean hasMetNormalNode = false;
        while (st.hasMoreTokens ())
        {
            final String nodeName = st.nextToken ();
            if (nodeName.equals ("."))
            {
                if (hasMetNormalNode) // abc/./
                    throw new IllegalArgumentException (
                            "Relative path is not supported by '../abc/./def' path format.");
                // "." resets to the normalized home rather than staying put, so "./a" and "a"
                // resolve to the same place.
                directory = parent;
            }
            else if (nodeName.equals (".."))
            {
                if (hasMetNormalNode) // abc/../
                    throw new IllegalArgumentException (
                            "Relative path is not supported by '../abc/../def' path format.");
                // ".." moves up one level from the current directory via PathUtil.getParentPath.
                // For example, with home /opt/OZ, "../x" gives the parent of /opt/OZ followed by
                // "/x".
                directory = PathUtil.getParentPath (directory);
            }
            else
            {
                hasMetNormalNode = true;
                // Empty segments from "a//b" never reach here, because the tokenizer skips them.
                directory = directory + "/" + nodeName;
            }
        }
        return FilePathUtil.normalizePath (directory); // "/" from the root's parent gives no "//"
    }

    /**
     * Expand ozp:// to full path. If input is not a "ozp://" style path, return a unmodified input back.<br>
     * 
     * @param path the path
     * @return the expanded path
     * 
     */
    public static String expandOzpPath(String path)
    {
      if (startsWithIgnoreCase (path, "ozp://"))
      {
          // expand ozp path
          String adaptName = path.substring (6);
          int index = adaptName.indexOf (":");
          if (index >= 0)
              adaptName = adaptName.substring (0, index);
          ResourceManager.getInstance ().getRepositoryAdapter ();
          path = OZRepositoryAdapterManager.ROOT_PATH + "/" + adaptName;
      }
      return path;
    }
    
    /**
     * Transform Throwable stack trace to a string.
     * @param e the Throwable object
     * @return the stack trace after convert to string. It would be a EmptyString("") if the throwable is null.
     */
    public static String stackTraceToString (Throwable e)
    {
        if (e == null)
            return "";
        try {
            // PrintStream encodes with the platform default charset and new String decodes with
            // the same, so the text round-trips. Any failure gives "".
            ByteArrayOutputStream bytesArray = new ByteArrayOutputStream ();
            PrintStream output = new PrintStream (bytesArray);
            e.printStackTrace (output);
            bytesArray.flush ();
            return new String (bytesArray.toByteArray ());
        } catch (Exception ee)
        {
            return "";
        }
    }

    /**
     * Convert string's encoding.
     * @param in input string.<br>
     *             if the input string is null, would return a null string.
     * @param srcEncode The original encode of source
     * @param destEncode The result encode.
     * @return the converted string.
     */
    public static String convertEncoding (String in, String srcEncode, String destEncode)
    {
        if (null == in)
            return null;
        // Names are compared exactly, so "UTF-8" against "utf-8" still goes through the byte step.
        // A null srcEncode throws NullPointerException.
        if (srcEncode.equals (destEncode))
            return in;
        try
        {
            // This reads the bytes of in, encoded with srcEncode, as if they were destEncode. An
            // empty name means the platform default on that side. An unknown charset gives an
            // error text rather than an exception.
            if (srcEncode.equals (""))
                return new String (in.getBytes (), destEncode);
            else if (destEncode.equals (""))
                return new String (in.getBytes (srcEncode));
            else
                return new String (in.getBytes (srcEncode), destEncode);
        }
        catch (UnsupportedEncodingException e)
        {
            return "Encode/Decode Error. UnsupportedEncodingException. " + e.getMessage ();
        }
    }

    /**
     * Convert byte array to the string with specified encoding.
     * @param byts the byte array
     * @param encode The encode to convert with
     * @return the string. When the byte array is null, return null.
     */
    public static String bytesToString (byte[] byts, String encode)
    {
        if (null == byts)
            return null;
        try
        {
            // Same error-text convention as convertEncoding.
            return new String (byts, encode);
        }
        catch (UnsupportedEncodingException e)
        {
            return "Encode/Decode Error. UnsupportedEncodingException. " + e.getMessage ();
        }
    }

    /**
     * use a String type value to replace string type value in another string. <br>
     * @param src the source string.
     * @param match the string which you would like to find and replace.
     * @param replace the string which you would like to use to replace.
     * @return the new string.
     */
    public static String replaceAll (String src, String match, String replace)
    {
        if (null == src)
            return src;
        if (null == match)
            return src;
        // A null replace deletes every match.
        if (null == replace)
            replace = "";
        int len = replace.length ();
        int index = src.indexOf(match);
        while (index != minus_one)
        {
            src = src.substring (zero, index) + replace + src.substring (index + match.length ());
            // The search resumes after the inserted text, so a replacement that contains match is
            // not replaced again. Replacing "a" with "aa" in "aa" gives "aaaa".
            index = src.indexOf(match, index + len);
        }
        return src;
    }
    /**
     * use a String type value to replace string type value in another string. <br>
     * @param src the source string.
     * @param match the string which you would like to find and replace.
     * @param by the string which you would like to use to replace.
     * @return the new string.
     */
    public static String replaceEach(String src, String match, String by)
    {
      final StringBuffer sb = new StringBuffer();
      int i = 0;
      do
        {
          // This is a single left-to-right pass over non-overlapping matches, so "aaa" with match
          // "aa" gives by + "a". A null src throws NullPointerException.
          final int j = src.indexOf(match, i);
          if (j == -1)
            break;
          sb.append(src.substring(i, j));
          sb.append(by);
          i = j + match.length();
        }
      while (i < src.length());
      // When the last match ends the string, i equals its length and an empty tail is appended.
      sb.append(src.substring(i, src.length()));
      return sb.toString();
    }
    /**
     * Dump the stacks of all threads, 
     * 
     * @return a formatted String
     * @throws Throwable if the reflective calls fail
     */
    public static String threadDump() throws Throwable
    {
        StringBuffer sb = new StringBuffer();
        Thread carrier = Thread.currentThread();

        // getAllStackTraces is static, so the carrier receiver is ignored. Each value is a
        // StackTraceElement array, read here as Object[].
        Map m = (Map) carrier.getClass().getMethod("getAllStackTraces").invoke(carrier);

        Set s = m.keySet();
        Iterator it = s.iterator();
        while (it.hasNext())
        {
            Thread thread = (Thread) it.next();
            
            String name = thread.getName();
            String day = thread.isDaemon() ? "daemon" : "";
            int prio = thread.getPriority();
            Object l = carrier.getClass().getMethod("getId").invoke(thread);
            // Id and state are read after the snapshot, so the state shown may differ from the
            // trace. Lines end with CRLF, and each thread block ends with a blank line.
            Object state = carrier.getClass().getMethod("getState").invoke(thread);
            
            sb.append("\"" + name + "\"" + " " + day + " prio=" + prio + " Thread id=" + l + " " + state);
            sb.append("\r\n");
            
            Object[] traceArray = (Object[]) m.get(thread);
            for (int i = 0; i < traceArray.length; i++)
            {
                sb.append("\t" + traceArray[i]);
                sb.append("\r\n");
            }
            sb.append("\r\n");
        }
        return sb.toString();
    }
    
    /**
     * Looks for any of the characters in the second string do occur in first string.
     * 
     * @param s1 The first string
     * @param s2 The string with the character to look for
     * @return true - if one of the chars in the second string is contained in the first string.
     *         false - if not
     */
    public static boolean containsAnyChar (String s1, String s2)
    {
        // An empty s2 gives false, and a null argument throws NullPointerException. Characters are
        // compared exactly, with no case folding.
        int n1 = s1.length ();
        for (int i = 0; i < s2.length (); i++)
        {
            char c = s2.charAt (i);
            for (int ii = 0; ii < n1; ii++)
            {
                if (s1.charAt (ii) == c)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * parse IPs. If the string is null or error in parsing ,it returns an empty array.
     * @param s the IP string. Supported format: [0-255].[0-255].[0-255].[0-255], an address ending with "*" and [ipaddress]-[ipaddress] as well, several areas separated by ';'
     * @return the ranges as {from, to} pairs, to is 0 for a single address.
     * 
     */
    public static long[][] parseIpRanges (String s)
    {
        // Null or empty input yields a zero-length array.
        if (isEmpty (s))
            s = "";
		long[][] ipAreas = null;
        ArrayList ipAreaList = new ArrayList ();
      
        if (s.indexOf (";") >= zero) // differens areas have been defined
        {
            String[] areastmp = splitToStrings (s, ";");
            for (int i = 0; i < areastmp.length; i++)
            {
    			try
    			{
    	    			int minusIndex = areastmp[i].indexOf ("-");
    	        		// Index 0 does not count as a range, so text with a leading '-' goes to
    	        		// parseIpRange.
    	        		if (minusIndex > 0)  // ipaddress1 - ipaddress2
    	        		{
    	        		    long ipFrom = ipToLong (areastmp[i].substring (zero, minusIndex)); 
    	        		    ipAreaList.add (new long[] { ipFrom, parseIpUpperBound (areastmp[i].substring (minusIndex + 1)) });
    	        		}
    	        		else     // ipaddress
    	        		{
                			long[] tmpIps = parseIpRange (areastmp[i]);
                			ipAreaList.add (new long[] {tmpIps[0], tmpIps[1]});
    	        		}
    				}
    				catch (Exception e){} 
            }
            // Each row is a {from, to} pair. toArray fills the preallocated array in list order.
            ipAreas = new long[ipAreaList.size ()][2];
            ipAreaList.toArray (ipAreas);
            return ipAreas;
        }
        else
        {
      
        	if (isEmpty (s))
        	{
        		ipAreas = new long[0][0];
        	}
        	else    			
        	{
        		try
    			{		
        			ipAreas = new long[1][2];
      
					int minusIndex = s.indexOf ("-"); 
					if (minusIndex > 0) // ipaddress1-ipaddress2
					{
					    ipAreas[0][0] = ipToLong (s.substring (zero, minusIndex));
					    String s2 = s.substring (minusIndex + 1);
						ipAreas[0][1] = parseIpUpperBound (s2);
					}
					else
					{
						long[] tmpIps = parseIpRange (s);
						ipAreas[0][0] = tmpIps[0];
						ipAreas[0][1] = tmpIps[1];
					} 				
      
    			}
    			catch (Exception e)
    			{
    				ipAreas = new long[0][0];
    			}
    		}
        } 
        return ipAreas;
    }

    /**
     * expand each ip range to the other value
     * @param s - the ip range (either single ip addresss or an address ending with "*", like 123.23.3.*)
     * @return {first, last} of the range; for a single address the second element is 0
     * 
     */
    public static long[] parseIpRange (String s)
    {
        long[] ips = new long[2];
        if (s.endsWith ("*"))
        {
            ips[0] = ipToLong (s.substring (zero, s.lastIndexOf ("*")) + zero);
            // cut off the last byte
            ips[1] = ipToLong (s.substring (zero, s.lastIndexOf (".")) + ".255");
        }
        else
        {
            ips[0] = ipToLong (s);
            // An upper bound of 0 marks a single address; isIpInRange relies on this.
            ips[1] = zero;
        }
        return ips;
    }
    
    /**
     * return the upper bound of the given range, eg ip string "123.23.3.*" --> 123.23.3.255
     * @param s - the ip range (either single ip addresss or an address ending with "*")
     * @return upper bound (a single ip is returned as it is)
     * 
     */
    public static long parseIpUpperBound (final String s)
    {
        String ipstr = "";
        if (s.endsWith ("*"))
        {
            // cut off the last byte
            ipstr = s.substring (zero, s.lastIndexOf (".")) + ".255";
            return ipToLong (ipstr);
        }
        return ipToLong (s);
    }
    
    /**
     * the given ipstring would be transformed to a corresponding number, eg ipstring "1.0.0.1" --> 16777217
     * @param ipstring - any ip as string
     * @return whole number of ip address
     * 
     */
    public static long ipToLong (final String ipstring)
    {
        // Empty parts between dots are skipped by the tokenizer, so "1..2" is read as "1.2".
        final String[] ips = splitToStrings (ipstring, ".");
        long mn = 0;
        for (int i = 0; i < ips.length; i++)
            mn += (Integer.parseInt (ips[i]) % 256) * Math.pow (256, 3 - i);
        return mn;
    }

    
    /**
     * Checks whether an ip address is within the given range.
     * 
     * @param rangeFrom First ip in the range (as long number)
     * @param rangeUpTo Last ip in the range (as long number), 0 for a single address. This value is not check for a valid ip adress.
     * @param ipAddress the ip address to check
     * @return true - if the ipAddress is within the given range.
     *         false - if not
     */
	public static boolean isIpInRange (final long rangeFrom, final long rangeUpTo, final String ipAddress)
	{
	    // A malformed ipAddress throws NumberFormatException here.
	    final long currIP = ipToLong (ipAddress);   
	 
	    // 0 means an exact-address match, mirroring the second element parseIpRange returns for a
	    // plain address. When rangeFrom is greater than a nonzero rangeUpTo, nothing matches.
	    if (rangeUpTo == 0)
	    {
	        if (rangeFrom == currIP)
	            return true;
	        else
	            return false;
	    }
	    else
	    {
	    	 if ((rangeFrom <= currIP) && (rangeUpTo >= currIP))
	    	     return true;
	    	 else
	    	     return false;	
		}
	}
    
    /** byte 0 */
    private static final byte zero = 0;
    /** byte -1 */
    private static final byte minus_one = -1;
    /** byte 0 */
    private static final byte zero_length = 0;
}
