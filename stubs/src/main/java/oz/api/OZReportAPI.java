/*
 * Stand-in for the report engine and renderer (oz.api.OZReportAPI), which cannot be had here. It
 * does not lay out reports: it reads the viewer parameter file it is given and writes the files
 * and output blocks its callers read, computed from that input. An export file holds the report
 * name and the parameters of the run (a one-page PDF for the pdf format, text otherwise); a
 * report and each bound child report count as one page. Bad input is answered with an
 * "oz app error" line.
 */
package oz.api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OZReportAPI {

    private static final Map<String, byte[]> binaries = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();

    /** Keeps report data (an OZD document) in memory and answers the URL that opens it. */
    public String MakeOZBinaryURL(byte[] data) {
        String url = "ozbinary://" + java.util.UUID.randomUUID();
        binaries.put(url, data);
        return url;
    }

    /**
     * Exports for the report server from the settings in table: export.format (several separated
     * by '/'), export.path and export.filename, for the report (connection.openfile, a binary URL,
     * or connection.reportname) and each bound report childN (viewer.childcount), whose file is
     * childN.export.filename or the report's name with "_N". With export.saveonefile=true all go
     * into one file. Answers the files by path (export.path + file name).
     */
    public Hashtable runToServer(Object caller, Object request, Object response, Hashtable table, Object logger) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (Object key : table.keySet())
            params.put(String.valueOf(key), String.valueOf(table.get(key)));
        String path = params.getOrDefault("export.path", "");
        String fileName = params.getOrDefault("export.filename", "report.pdf");
        String base = fileName.lastIndexOf('.') > 0 ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        int children = Math.max(0, toInt(params.get("viewer.childcount")));
        boolean oneFile = "true".equalsIgnoreCase(params.get("export.saveonefile"));
        Hashtable files = new Hashtable();
        for (String format : params.getOrDefault("export.format", "pdf").toLowerCase().split("/")) {
            List<String> all = new ArrayList<String>();
            for (int i = 0; i <= children; i++) {
                String prefix = i == 0 ? "" : "child" + i + ".";
                List<String> lines = document(params, prefix);
                if (oneFile) {
                    all.addAll(lines);
                    continue;
                }
                String name = i == 0 ? base + "." + format : params.getOrDefault(prefix + "export.filename", base + "_" + i + "." + format);
                files.put(path + name, render(format, lines));
            }
            if (oneFile)
                files.put(path + base + "." + format, render(format, all));
        }
        return files;
    }

    /** The lines an export of one document shows: its report or data, and its parameters. */
    private static List<String> document(Map<String, String> params, String prefix) {
        List<String> lines = new ArrayList<String>();
        String open = params.get(prefix + "connection.openfile");
        byte[] data = open == null ? null : binaries.get(open);
        lines.add(data != null ? new String(data, StandardCharsets.UTF_8) : "report=" + params.get(prefix + "connection.reportname"));
        for (Map.Entry<String, String> param : params.entrySet())
            if (param.getKey().startsWith(prefix + "connection.args"))
                lines.add(param.getValue());
        return lines;
    }

    /** Runs the parameter file; returns the viewer's output lines. Export files go to disk. */
    public String runToScheduler(String paramFile, String separator, Object logger, String key) {
        Hashtable files = new Hashtable();
        String output = run(paramFile, separator, files);
        for (Object name : files.keySet()) {
            if (!"errorMsg".equals(name))
                write(new File((String) name), (byte[]) files.get(name));
        }
        return output;
    }

    /** Runs the parameter file; returns the export files by path, and "errorMsg" the output. */
    public Hashtable runToSchedulerByMemory(String paramFile, String separator, Object logger, String key) {
        Hashtable files = new Hashtable();
        files.put("errorMsg", run(paramFile, separator, files));
        return files;
    }

    private String run(String paramFile, String separator, Hashtable files) {
        Map<String, String> params;
        try {
            params = readParams(paramFile, separator);
        } catch (IOException e) {
            return "oz app error can't read " + paramFile + ": " + e.getMessage() + "\n";
        }
        if (params.containsKey("html5svgviewer.command"))
            return runHtml5(params);
        String report = params.get("connection.reportname");
        if (report == null || report.trim().isEmpty())
            return "oz app error connection.reportname is not given\n";
        int pages = 1;
        for (String name : params.keySet())
            if (name.matches("child\\d+\\.connection\\.reportname"))
                pages++;
        StringBuilder out = new StringBuilder();
        if (params.containsKey("ozadoc.pcount"))
            return runAViewer(report, params, pages, files);
        if ("print".equalsIgnoreCase(params.get("applet.mode"))) {
            int copies = Math.max(1, toInt(params.get("print.copies")));
            String printer = params.getOrDefault("print.printername", "Default Printer");
            out.append("oz printer\n").append(report).append("\n0\nprint\n").append(printer).append('\n')
                    .append(copies).append('\n').append(pages).append('\n')
                    .append(params.getOrDefault("print.pagerange", "1-" + pages)).append("\n-\n")
                    .append(params.getOrDefault("print.drivername", printer)).append("\n/oz printer\n");
            return out.toString();
        }
        for (String name : params.keySet()) {
            if (!name.endsWith(".filename"))
                continue;
            String item = name.substring(0, name.length() - 9);
            String path = params.get(item + ".path");
            if (path == null)
                continue;
            String format = item.substring(item.lastIndexOf('.') + 1);
            String file = path + "/" + params.get(name);
            files.put(file, render(format, report, params));
            out.append("oz export\n").append(format).append('\n').append(path).append('\n')
                    .append(params.get(name)).append('\n').append(pages).append("\n/oz export\n");
        }
        if (out.length() == 0)
            return "oz app error no export item in " + paramFile + "\n";
        return out.toString();
    }

    /**
     * The HTML5 viewer's commands. newframe lays the report out into html5svgviewer.rootpath:
     * docs/N/ (doc_init, one page in ingpageinfo and paperinfo, doc_end) for the report and each
     * bound child, then frame_end. getpage writes page pageindex of document docindex as
     * tmp.svg, tmp.html (getpage_format mht) or tmp.pdf into html5svgviewer.exportpath; the other
     * commands write export files there and export_end.mark. A failure writes error.json and
     * error.mark.
     */
    private String runHtml5(Map<String, String> params) {
        String command = params.get("html5svgviewer.command");
        String root = params.getOrDefault("html5svgviewer.rootpath", "");
        String dir = params.getOrDefault("html5svgviewer.exportpath", root);
        String report = params.containsKey("connection.reportname") ? params.get("connection.reportname")
                : params.get("connection.openfile");
        if (!"newframe".equals(command) && !command.startsWith("requestscheduler")) {
            String docInit = root + "/docs/" + params.getOrDefault("html5svgviewer.docindex", "0") + "/doc_init.json";
            try {
                String json = new String(Files.readAllBytes(new File(docInit).toPath()), StandardCharsets.UTF_8);
                report = json.substring(json.indexOf(":\"") + 2, json.lastIndexOf('"'));
            } catch (IOException e) {
                report = null;
            }
        }
        if (report == null || report.trim().isEmpty()) {
            String message = "no report for " + command;
            write(new File(dir, "error.json"), message.getBytes(StandardCharsets.UTF_8));
            write(new File(dir, "error.mark"), new byte[0]);
            return "oz app error " + message + "\n";
        }
        List<String> lines = new ArrayList<String>();
        lines.add("report=" + report);
        if ("newframe".equals(command)) {
            int docs = 1 + Math.max(0, toInt(params.get("viewer.childcount")));
            for (int i = 0; i < docs; i++) {
                String doc = root + "/docs/" + i + "/";
                String name = i == 0 ? report : params.getOrDefault("child" + i + ".connection.reportname",
                        params.getOrDefault("child" + i + ".connection.openfile", report));
                write(new File(doc + "doc_init.json"), ("{\"report\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8));
                write(new File(doc + "doc_init.mark"), new byte[0]);
                write(new File(doc + "ingpageinfo/1.data"), name.getBytes(StandardCharsets.UTF_8));
                write(new File(doc + "paperinfo/1.json"), "[{\"width\":595,\"height\":842}]".getBytes(StandardCharsets.UTF_8));
                write(new File(doc + "doc_end.json"), "{\"pagecount\":1}".getBytes(StandardCharsets.UTF_8));
                write(new File(doc + "doc_end.mark"), new byte[0]);
            }
            write(new File(root, "frame_end.json"), ("{\"doccount\":" + docs + "}").getBytes(StandardCharsets.UTF_8));
            write(new File(root, "frame_end.mark"), new byte[0]);
            return "oz export\nsvg\n" + root + "\nframe\n" + docs + "\n/oz export\n";
        }
        if ("getpage".equals(command)) {
            lines.add("page=" + params.getOrDefault("html5svgviewer.pageindex", "0"));
            String format = params.getOrDefault("html5svgviewer.getpage_format", "svg");
            format = "mht".equals(format) ? "html" : format;
            byte[] page = "svg".equals(format)
                    ? ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"595\" height=\"842\"><text x=\"50\" y=\"50\">"
                            + String.join(" ", lines) + "</text></svg>").getBytes(StandardCharsets.UTF_8)
                    : render(format, report, params);
            write(new File(dir, params.getOrDefault(format + ".filename", "tmp." + format)), page);
            return "oz export\n" + format + "\n" + dir + "\ntmp." + format + "\n1\n/oz export\n";
        }
        String formats = command.equals("requestschedulerexport") || command.equals("requestexport")
                ? params.getOrDefault("export.format", "pdf") : "pdf";
        String base = report.substring(report.lastIndexOf('/') + 1);
        base = base.lastIndexOf('.') > 0 ? base.substring(0, base.lastIndexOf('.')) : base;
        StringBuilder out = new StringBuilder();
        for (String format : formats.split("/")) {
            write(new File(dir, base + "." + format), render(format, report, params));
            out.append("oz export\n").append(format).append('\n').append(dir).append('\n').append(base).append('.')
                    .append(format).append("\n1\n/oz export\n");
        }
        write(new File(dir, "export_end.mark"), new byte[0]);
        return out.toString();
    }

    /**
     * The AViewer form: the converter arguments ozadoc.argsN hold "item.SaveFileName=name" and
     * "item.SaveFilePath=folder" for each file to write.
     */
    private String runAViewer(String report, Map<String, String> params, int pages, Hashtable files) {
        Map<String, String> args = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            int eq = param.getValue().indexOf('=');
            if (param.getKey().startsWith("ozadoc.args") && eq > 0)
                args.put(param.getValue().substring(0, eq), param.getValue().substring(eq + 1));
        }
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> arg : args.entrySet()) {
            if (!arg.getKey().endsWith(".SaveFileName"))
                continue;
            String item = arg.getKey().substring(0, arg.getKey().length() - 13);
            String path = args.get(item + ".SaveFilePath");
            String format = arg.getValue().substring(arg.getValue().lastIndexOf('.') + 1);
            files.put(path + "/" + arg.getValue(), render(format, report, params));
            out.append("oza export\n").append(format).append('\n').append(path).append('\n').append(arg.getValue())
                    .append('\n').append(pages).append("\n/oza export\n");
        }
        return out.length() == 0 ? "oza app error no file to save\n" : out.toString();
    }

    /** key=value entries separated by separator, in a UTF-8 file that may start with a BOM. */
    private static Map<String, String> readParams(String paramFile, String separator) throws IOException {
        String text = new String(Files.readAllBytes(new File(paramFile).toPath()), StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF"))
            text = text.substring(1);
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String entry : text.split(java.util.regex.Pattern.quote(separator))) {
            int eq = entry.indexOf('=');
            if (eq > 0)
                params.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
        }
        return params;
    }

    private static byte[] render(String format, String report, Map<String, String> params) {
        List<String> lines = new ArrayList<String>();
        lines.add("report=" + report);
        for (Map.Entry<String, String> param : params.entrySet())
            if (param.getKey().startsWith("connection.args") || param.getKey().startsWith("odi."))
                lines.add(param.getValue());
        return render(format, lines);
    }

    private static byte[] render(String format, List<String> lines) {
        if ("pdf".equalsIgnoreCase(format))
            return pdf(lines);
        return (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** A one-page PDF that shows the lines. */
    private static byte[] pdf(List<String> lines) {
        StringBuilder content = new StringBuilder("BT /F1 11 Tf 50 780 Td 14 TL\n");
        for (String line : lines)
            content.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
        content.append("ET\n");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "endstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder();
        append(pdf, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.size()));
            append(pdf, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int start = pdf.size();
        append(pdf, "xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n" + xref + "trailer\n<< /Size "
                + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return pdf.toByteArray();
    }

    private static void append(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }

    private static void write(File file, byte[] bytes) {
        file.getParentFile().mkdirs();
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            out.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException("can't write " + file, e);
        }
    }

    private static int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
