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

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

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
     * into one file. With one format the report's file is export.filename as given, with several
     * its name with each format's extension. Answers the files by path (export.path + file name).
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
        String[] formats = params.getOrDefault("export.format", "pdf").toLowerCase().split("/");
        Hashtable files = new Hashtable();
        for (String format : formats) {
            List<String> all = new ArrayList<String>();
            String mainName = formats.length == 1 ? fileName : base + "." + format;
            for (int i = 0; i <= children; i++) {
                String prefix = i == 0 ? "" : "child" + i + ".";
                List<String> lines = document(params, prefix);
                if (oneFile) {
                    all.addAll(lines);
                    continue;
                }
                String name = i == 0 ? mainName : params.getOrDefault(prefix + "export.filename", base + "_" + i + "." + format);
                files.put(path + name, render(format, lines));
            }
            if (oneFile)
                files.put(path + mainName, render(format, all));
        }
        return files;
    }

    /** The lines an export of one document shows: its report or data, and its parameters. */
    private static List<String> document(Map<String, String> params, String prefix) {
        List<String> lines = new ArrayList<String>();
        String open = params.get(prefix + "connection.openfile");
        byte[] data = open == null ? null : binaries.get(open);
        lines.add(data != null ? new String(data, StandardCharsets.UTF_8) : "report=" + params.getOrDefault(prefix + "connection.reportname", open));
        for (Map.Entry<String, String> param : params.entrySet())
            if (param.getKey().startsWith(prefix + "connection.args"))
                lines.add(param.getValue());
        return lines;
    }

    /** Runs the parameter file; returns the viewer's output lines. Export files go to disk. */
    public String runToScheduler(String paramFile, String separator, Object logger, String key) {
        return (String) runToSchedulerByMemory(paramFile, separator, logger, key).get("errorMsg");
    }

    /** Runs the parameter file; export files go to disk and are answered by path, "errorMsg" the output. */
    public Hashtable runToSchedulerByMemory(String paramFile, String separator, Object logger, String key) {
        Hashtable files = new Hashtable();
        String output = run(paramFile, separator, files);
        for (Object name : files.keySet())
            write(new File((String) name), (byte[]) files.get(name));
        files.put("errorMsg", output);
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
        String report = params.getOrDefault("connection.reportname", params.get("reportName"));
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
     * docs/N/ (doc_init with the document's report and lines, one page in ingpageinfo and
     * paperinfo, doc_end) for the report and each bound child, then frame_end. getpage writes page
     * pageindex of document docindex as tmp.svg, tmp.html (getpage_format mht, with a blank image of
     * the page under html.imagepath, named after the end of ie_image_url and shown through it) or
     * tmp.pdf into html5svgviewer.exportpath; requestexport and requestprint export document
     * docindex there. These show the document's lines and the connection.argsN values of their
     * own parameter file. requestschedulerprint and requestschedulerexport export the report and each
     * bound child (viewer.childcount), into one file with export.saveonefile=true. Each command
     * that exports writes export_end.mark. A failure writes error.json and error.mark.
     */
    private String runHtml5(Map<String, String> params) {
        String command = params.get("html5svgviewer.command");
        String root = params.getOrDefault("html5svgviewer.rootpath", "");
        String dir = params.getOrDefault("html5svgviewer.exportpath", root);
        String report = params.containsKey("connection.reportname") ? params.get("connection.reportname")
                : params.get("connection.openfile");
        List<List<String>> docs = new ArrayList<List<String>>();
        if ("newframe".equals(command) || command.startsWith("requestscheduler")) {
            for (int i = 0; i <= Math.max(0, toInt(params.get("viewer.childcount"))); i++)
                docs.add(document(params, i == 0 ? "" : "child" + i + "."));
        } else {
            String docInit = root + "/docs/" + params.getOrDefault("html5svgviewer.docindex", "0") + "/doc_init.json";
            try {
                JSONObject json = (JSONObject) new JSONParser().parse(new String(Files.readAllBytes(new File(docInit).toPath()), StandardCharsets.UTF_8));
                report = (String) json.get("report");
                List<String> lines = new ArrayList<String>((List<String>) json.get("lines"));
                List<String> own = document(params, "");
                for (String arg : own.subList(1, own.size()))
                    if (!lines.contains(arg))
                        lines.add(arg);
                docs.add(lines);
            } catch (IOException | ParseException e) {
                report = null;
            }
        }
        if (report == null || report.trim().isEmpty()) {
            String message = "no report for " + command;
            write(new File(dir, "error.json"), message.getBytes(StandardCharsets.UTF_8));
            write(new File(dir, "error.mark"), new byte[0]);
            return "oz app error " + message + "\n";
        }
        if ("newframe".equals(command)) {
            for (int i = 0; i < docs.size(); i++) {
                String doc = root + "/docs/" + i + "/";
                String name = i == 0 ? report : params.getOrDefault("child" + i + ".connection.reportname",
                        params.getOrDefault("child" + i + ".connection.openfile", report));
                JSONObject init = new JSONObject();
                init.put("report", name);
                init.put("lines", docs.get(i));
                write(new File(doc + "doc_init.json"), init.toJSONString().getBytes(StandardCharsets.UTF_8));
                write(new File(doc + "doc_init.mark"), new byte[0]);
                write(new File(doc + "ingpageinfo/1.data"), name.getBytes(StandardCharsets.UTF_8));
                write(new File(doc + "paperinfo/1.json"), "[{\"width\":595,\"height\":842}]".getBytes(StandardCharsets.UTF_8));
                write(new File(doc + "doc_end.json"), "{\"pagecount\":1}".getBytes(StandardCharsets.UTF_8));
                write(new File(doc + "doc_end.mark"), new byte[0]);
            }
            write(new File(root, "frame_end.json"), ("{\"doccount\":" + docs.size() + "}").getBytes(StandardCharsets.UTF_8));
            write(new File(root, "frame_end.mark"), new byte[0]);
            return "oz export\nsvg\n" + root + "\nframe\n" + docs.size() + "\n/oz export\n";
        }
        if ("getpage".equals(command)) {
            String pageIndex = params.getOrDefault("html5svgviewer.pageindex", "0");
            List<String> lines = new ArrayList<String>(docs.get(0));
            lines.add("page=" + pageIndex);
            String format = params.getOrDefault("html5svgviewer.getpage_format", "svg");
            byte[] page;
            if ("mht".equals(format)) {
                String imageUrl = params.getOrDefault("ie_image_url", "");
                String image = "page" + pageIndex + ".jpg";
                write(new File(params.get("html.imagepath"), imageUrl.substring(imageUrl.lastIndexOf('=') + 1) + image), blankImage());
                page = ("<html><body><pre>" + String.join("\n", lines) + "</pre><img src=\"" + imageUrl + image + "\"/></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
                format = "html";
            } else if ("svg".equals(format)) {
                page = ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"595\" height=\"842\"><text x=\"50\" y=\"50\">"
                        + String.join(" ", lines) + "</text></svg>").getBytes(StandardCharsets.UTF_8);
            } else {
                page = render(format, lines);
            }
            write(new File(dir, params.getOrDefault(format + ".filename", "tmp." + format)), page);
            return "oz export\n" + format + "\n" + dir + "\ntmp." + format + "\n1\n/oz export\n";
        }
        String formats = command.equals("requestschedulerexport") || command.equals("requestexport")
                ? params.getOrDefault("export.format", "pdf") : "pdf";
        boolean oneFile = "true".equalsIgnoreCase(params.get("export.saveonefile"));
        String base = report.substring(report.lastIndexOf('/') + 1);
        base = base.lastIndexOf('.') > 0 ? base.substring(0, base.lastIndexOf('.')) : base;
        StringBuilder out = new StringBuilder();
        for (String format : formats.split("/")) {
            List<String> all = new ArrayList<String>();
            for (int i = 0; i < docs.size(); i++) {
                if (oneFile || i == 0)
                    all.addAll(docs.get(i));
                else
                    out.append(export(dir, base + "_" + i + "." + format, format, docs.get(i)));
            }
            out.append(export(dir, base + "." + format, format, all));
        }
        write(new File(dir, "export_end.mark"), new byte[0]);
        return out.toString();
    }

    /** Writes one export file of the lines; answers its output block. */
    private static String export(String dir, String name, String format, List<String> lines) {
        write(new File(dir, name), render(format, lines));
        return "oz export\n" + format + "\n" + dir + "\n" + name + "\n1\n/oz export\n";
    }

    /** A blank white placeholder image of a page. */
    private static byte[] blankImage() {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(595, 842, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(java.awt.Color.WHITE);
        graphics.fillRect(0, 0, 595, 842);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "jpg", jpeg);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return jpeg.toByteArray();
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
