package oz.system2;

import java.io.IOException;

import oz.framework.cp.io.OZDataOutputStream;

/**
 * This machine as a licence describes it: host name, addresses, OS, CPU count and Java version.
 */
public class SystemInfo {
    public final String hostName;
    public final String[] addresses;
    public final String osName;
    public final int cpuCount;
    public final String javaVersion;

    public SystemInfo(String hostName, String[] addresses, String osName, int cpuCount, String javaVersion) {
        this.hostName = hostName;
        this.addresses = addresses;
        this.osName = osName;
        this.cpuCount = cpuCount;
        this.javaVersion = javaVersion;
    }

    /** Writes entry index of count: "index/count", the host, the OS, the CPU count, Java, the addresses. */
    public void writeTo(OZDataOutputStream out, int count, int index) throws IOException {
        out.writeString((index + 1) + "/" + count);
        out.writeString(hostName);
        out.writeString(osName);
        out.writeInt(cpuCount);
        out.writeString(javaVersion);
        out.writeInt(addresses.length);
        for (String address : addresses)
            out.writeString(address);
    }
}
