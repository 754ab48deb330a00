/*
 * Supplies the server framework's version strings through static getters; the values live in
 * public static fields that any code may reassign.
 */
package oz.version;

/**
 * OZServer FrameWork 버전 정보를 관리한다.
 */
public class OZSERVERFRAMEWORKVER
{
    public static String LOG_VERSION = "oz70"; 
    public static String MAJOR_VERSION = "7.0.0101";
    public static String MINOR_VERSION = "20190306 15:20.33";

    /**
     * Built once at class load, so reassigning MAJOR_VERSION or MINOR_VERSION later leaves VER
     * unchanged.
     */
    public static String VER = MAJOR_VERSION+"."+MINOR_VERSION;    
    
    public static String getLogVer() {
        return LOG_VERSION;
    }
    public static String getMajor() {
        return MAJOR_VERSION;
    }
   
    public static String getMinor() {
        return MINOR_VERSION;
    }
    
    public static String getVersion() {
        return VER;
    }    
    
    /**
     * The result keeps the label's leading space.
     */
    public static String getFullVersion() {
        StringBuffer out = new StringBuffer();
        out.append(" OZServerFrameWork Version : ");
        out.append(VER);
          
        return out.toString();
    }
      
}
