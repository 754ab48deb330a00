package oz.scheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.stream.Stream;

import oz.framework.log.OZLogManager;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.cp.OZHandlerManage;
import oz.scheduler.cp.SchedulerTCPDaemon;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.main.TaskInfoStore;
import oz.scheduler.run.PeriodicCheckThread;
import oz.scheduler.run.QueueConsumerThread;
import oz.scheduler.run.TaskQueue;

/**
 * A copy of the sample scheduler home in a temporary folder, and its configuration loaded the way
 * PropertiesManager.startLoader loads it, without the licence check that ends startLoader (the
 * parts started after it run behind the check).
 */
public class SchedulerHome {
    public final File dir;

    /**
     * Copies sample/scheduler; settings are key, value pairs put into scheduler_server.properties,
     * or into scheduler_server_log.properties for keys starting with "log:".
     */
    public SchedulerHome(String... settings) throws IOException {
        dir = Files.createTempDirectory("schhome").toFile();
        Path from = new File("sample/scheduler").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Path to = dir.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path))
                    Files.createDirectories(to);
                else
                    Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        for (int i = 0; i < settings.length; i += 2) {
            boolean log = settings[i].startsWith("log:");
            File conf = file(log ? "conf/scheduler_server_log.properties" : "conf/scheduler_server.properties");
            Properties props = new Properties();
            try (java.io.InputStream in = new java.io.FileInputStream(conf)) {
                props.load(in);
            }
            props.setProperty(log ? settings[i].substring(4) : settings[i], settings[i + 1]);
            try (OutputStream out = new FileOutputStream(conf)) {
                props.store(out, null);
            }
        }
    }

    public SchedulerHome(File dir) {
        this.dir = dir;
    }

    /** Runs a scheduler behind the licence check on the home given as argument. */
    public static void main(String[] args) throws Exception {
        new SchedulerHome(new File(args[0])).start();
    }

    /** Writes a task file into the task folder. */
    public File task(String name, String... lines) throws IOException {
        File task = file("ScheduledTask/" + name);
        task.getParentFile().mkdirs();
        Files.write(task.toPath(), String.join("\n", lines).getBytes("ISO-8859-1"));
        return task;
    }

    public File file(String path) {
        return new File(dir, path);
    }

    /** What loadSettings does before its licence call. */
    public void load() throws Exception {
        Constructor<PropertiesManager> ctor = PropertiesManager.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        ctor.newInstance();
        String home = dir.getPath();
        set("schedulerHomePath", home);
        set("homePath", home);
        set("schedulerPortNo", Integer.MIN_VALUE);
        set("ozSchedulerPropertiesPath", home + "/conf/ozscheduler.properties");
        set("schedulerServerFilePath", home + "/conf/scheduler_server.properties");
        set("schedulerFilePath", "%SCH_HOME%/conf/scheduler_server.properties");
        set("logConfigFilePath", home + "/conf/scheduler_server_log.properties");
        set("schedulerLogFilePath", "%SCH_HOME%/conf/scheduler_server_log.properties");
        set("taskHolidayFilePath", home + "/conf/TaskHoliday.xml");
        set("html5SVGConfigPath", home + "/conf/html5svgviewer.properties");
        call("loadServerConfig");
        call("loadSVGViewerConfig");
    }

    /**
     * What OZScheduler.startServer starts after startLoader: the task store, the daemon, the
     * checker and the dispatcher, kept in OZScheduler's fields as startServer keeps them.
     */
    public void start() throws Exception {
        oz.framework.cp.io.Environment.s_viewer_type = 256; // as OZScheduler.main before its licence call
        load();
        setScheduler("schedulerLog", OZLogManager.getLogger("OZScheduler"));
        ClientManager.getInstance();
        TaskInfoStore store = TaskInfoStore.getInstance();
        TaskInfoStore.getEntries().clear();
        OZScheduler.queue = new TaskQueue();
        store.loadFrom(PropertiesManager.getTaskInfoDir());
        OZHandlerManage handlers = OZHandlerManage.getInstance();
        SchedulerTCPDaemon daemon = new SchedulerTCPDaemon(handlers);
        PeriodicCheckThread checker = new PeriodicCheckThread(TaskInfoStore.getEntries(), OZScheduler.queue,
                PropertiesManager.getViewerConcurrentcount());
        QueueConsumerThread dispatcher = new QueueConsumerThread(OZScheduler.queue);
        setScheduler("taskInfoStore", store);
        setScheduler("handlerManage", handlers);
        setScheduler("tcpDaemon", daemon);
        setScheduler("checker", checker);
        setScheduler("dispatcher", dispatcher);
        daemon.start();
        checker.start();
        dispatcher.start();
        for (int i = 0; i < 100; i++) {
            try (java.net.Socket probe = new java.net.Socket("127.0.0.1", PropertiesManager.getSchedulerPortNo())) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
    }

    /** Ends what start started, without the JVM exit of OZScheduler.stop. */
    public static void stop() throws Exception {
        OZScheduler.getChecker().stopThread();
        ((SchedulerTCPDaemon) getScheduler("tcpDaemon")).stop(false);
        ((QueueConsumerThread) getScheduler("dispatcher")).resetQueue();
        ((SchedulerTCPDaemon) getScheduler("tcpDaemon")).join();
    }

    /** Makes the checker look at the tasks now instead of after its 40 second wait. */
    public static void wakeChecker() {
        synchronized (TaskInfoStore.getEntries()) {
            TaskInfoStore.getEntries().notifyAll();
        }
    }

    private static void setScheduler(String field, Object value) throws Exception {
        Field f = OZScheduler.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object getScheduler(String field) throws Exception {
        Field f = OZScheduler.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(String field, Object value) throws Exception {
        Field f = PropertiesManager.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void call(String method) throws Exception {
        Method m = PropertiesManager.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(null);
    }
}
