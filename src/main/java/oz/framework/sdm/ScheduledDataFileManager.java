package oz.framework.sdm;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.Vector;

import oz.dm.Parameter;
import oz.dm.intermediate.IDataModule;
import oz.framework.cp.io.OZDataInputStream;

/**
 * The files of the scheduled data manager. The data of a data module dmName fetched as type with
 * some parameters is kept in SDM_PATH/dmName/type_SUFFIX_N.sdm, where SUFFIX is a hash of the
 * parameters (none without parameters) and N numbers the files whose parameters share a hash.
 * A file holds a data module image: an int count of parameters, each parameter's name and value
 * (OZDataOutputStream strings), then the data.
 */
public class ScheduledDataFileManager {
    private final String sdmPath;

    public ScheduledDataFileManager(String sdmPath) {
        this.sdmPath = sdmPath.endsWith("/") ? sdmPath.substring(0, sdmPath.length() - 1) : sdmPath;
    }

    /** "" without parameters, else "_" and a hash of the sorted name=value pairs. */
    public String buildParameterSuffix(Parameter[] params) {
        if (params == null || params.length == 0)
            return "";
        return "_" + Integer.toHexString(pairs(params).hashCode());
    }

    private static String pairs(Parameter[] params) {
        TreeSet<String> sorted = new TreeSet<String>();
        for (int i = 0; params != null && i < params.length; i++)
            sorted.add(params[i].name + "=" + params[i].value);
        return sorted.toString();
    }

    /** "/dmName/type" + the parameter suffix. */
    public String buildBaseFileName(String dmName, String type, String paramSuffix) {
        return (dmName.startsWith("/") ? dmName : "/" + dmName) + "/" + type + paramSuffix;
    }

    /** The folder of a base file name, ending in '/'. */
    public String directoryOf(String baseFileName) {
        return sdmPath + baseFileName.substring(0, baseFileName.lastIndexOf('/') + 1);
    }

    /** Whether the file is there; a name not under the SDM folder is taken as relative to it. */
    public boolean exists(String name) {
        return new File(name.startsWith(sdmPath) ? name : sdmPath + name).exists();
    }

    /** The name in folder for the data of these parameters: the file that has them, or a new one. */
    public String fullFileName(String baseFileName, String folder, String dmName, String type, Parameter[] params)
            throws ScheduledDataIOException {
        String base = baseFileName.substring(baseFileName.lastIndexOf('/') + 1);
        for (int n = 1;; n++) {
            String name = base + "_" + n + ".sdm";
            IDataModule existing = loadFile(folder + name, new long[1]);
            if (existing == null || matchesParameters(existing, params))
                return name;
        }
    }

    public boolean writeBytes(String path, byte[] image) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(image);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The files of the data module and type whose parameters share the suffix, in order. */
    public Vector<String> listFiles(String dmName, String type, String paramSuffix) {
        String base = buildBaseFileName(dmName, type, paramSuffix);
        String folder = directoryOf(base);
        final String prefix = base.substring(base.lastIndexOf('/') + 1) + "_";
        String[] names = new File(folder).list();
        Vector<String> files = new Vector<String>();
        if (names == null)
            return files;
        Arrays.sort(names);
        for (String name : names)
            if (name.startsWith(prefix) && name.endsWith(".sdm") && name.substring(prefix.length(), name.length() - 4).matches("\\d+"))
                files.add(folder + name);
        return files;
    }

    /** The data module of the file, or null when there is none; its length goes to length[0]. */
    public IDataModule loadFile(String path, long[] length) throws ScheduledDataIOException {
        File file = new File(path);
        if (!file.isFile())
            return null;
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            length[0] = bytes.length;
            ByteArrayInputStream image = new ByteArrayInputStream(bytes);
            OZDataInputStream in = new OZDataInputStream(image);
            final Parameter[] params = new Parameter[in.readInt()];
            for (int i = 0; i < params.length; i++)
                params[i] = new Parameter(in.readString(), in.readString());
            final byte[] data = image.readAllBytes();
            return new IDataModule() {
                public Parameter[] getParameters() {
                    return params;
                }

                public byte[] getData() {
                    return data;
                }
            };
        } catch (IOException e) {
            throw new ScheduledDataIOException("Can't read scheduled data " + path, e);
        }
    }

    public boolean matchesParameters(IDataModule module, Parameter[] params) {
        return pairs(module.getParameters()).equals(pairs(params));
    }
}
