package oz.version;

/**
 * OZ+ Scheduler 서비스관련 버전 정보를 관리한다.
 */
public class OZSCHEDULERVER
{
    public static String MAJOR_VERSION = "7.0.0101";
    public static String MINOR_VERSION = "20190306 15:20.33";
 
    public static String LOG_VERSION = "oz70";        

    /**
     * Built once at class load, e.g. "7.0.0101.20190306 15:20.33"; later changes to MAJOR_VERSION
     * or MINOR_VERSION do not update it.
     */
    public static String VER = MAJOR_VERSION+"."+MINOR_VERSION;    
    
    /**
     * 로그 버전 정보를 반환한다.
     * @return String
     */
    public static String getLogVer() {
        return LOG_VERSION;
    }
    /**
     * Major Version 정보를 반환한다.
     * @return String
     */
    public static String getMajor() {
        return MAJOR_VERSION;
    }
    /**
     * Minor Version을 반환한다.
     * @return String
     */
    public static String getMinor() {
        return MINOR_VERSION;
    }
    
    /**
     * MAJOR,MINOR 버전을 반환한다.
     * @return String
     */
    public static String getVersion() {
        return VER;
    }    
    
    /**
     * Full 버전정보를 반환한다.
     * @return    String
     */
    public static String getFullVersion() {
        // Output starts with a space: " OZScheduler Version : " followed by VER.
        StringBuffer out = new StringBuffer();
        out.append(" OZScheduler Version : ");
        out.append(VER);
          
        return out.toString();
    }
      
}
