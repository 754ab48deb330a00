/*
 * A lazily built singleton maps fully qualified request class names to Handler objects; handle
 * looks up the handler by the class name the request reports and delegates to it. The constructor
 * registers five handlers: stop or restart, task info, HTML5 viewer, info lookups and
 * configuration. release empties the map and clears the singleton, so a later getInstance builds a
 * fresh set.
 */
package oz.scheduler.cp;

import java.util.HashMap;
import java.util.Map;

import oz.scheduler.cp.message.OZSCHDRequestAbstract;
import oz.scheduler.cp.message.OZSCHDRequestConfig;
import oz.scheduler.cp.message.OZSCHDRequestInfo;
import oz.scheduler.cp.message.OZSCHDRequestStop;
import oz.scheduler.cp.message.OZSCHDRequestSVGViewer;
import oz.scheduler.cp.message.OZSCHDRequestTaskInfo;
import oz.scheduler.cp.message.OZSCHDResponseAbstract;
import oz.scheduler.cp.message.OZSCHDResponseConfig;
import oz.scheduler.cp.message.OZSCHDResponseResult;
import oz.scheduler.cp.message.OZSCHDResponseServerInfo;
import oz.scheduler.cp.message.OZSCHDResponseTaskHoliday;
import oz.scheduler.holiday.TaskHolidayLoader;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.PropertiesManager;
import oz.util.SortProperties;

/**
 * Finds the handler of each request class the scheduler answers.
 */
public class OZHandlerManage {
    /** Answers one kind of request. */
    public interface Handler {
        OZSCHDResponseAbstract handle(OZSCHDRequestAbstract request) throws Exception;
    }

    private static OZHandlerManage instance;
    /**
     * Keyed by Class.getName() of each request type; a request whose getClassName gives any other
     * text finds no handler.
     */
    private final Map<String, Handler> handlers = new HashMap<String, Handler>();

    private OZHandlerManage() {
        handlers.put(OZSCHDRequestStop.class.getName(), new Handler() {
            public OZSCHDResponseAbstract handle(OZSCHDRequestAbstract request) {
                final boolean shutdown = ((OZSCHDRequestStop) request).isShutdown();
                // Stopping waits for the daemon to end, so it runs after this reply is sent.
                new Thread("StopRequest") {
                    public void run() {
                        if (shutdown)
                            OZScheduler.stop();
                        else
                            OZScheduler.restart();
                    }
                }.start();
                // Success is reported as soon as the thread is started; the outcome of the stop or
                // restart itself is not reported.
                return new OZSCHDResponseResult(true, null);
            }
        });
        handlers.put(OZSCHDRequestTaskInfo.class.getName(), new TaskInfoHandler());
        handlers.put(OZSCHDRequestSVGViewer.class.getName(), new SVGViewerRequestHandler());
        handlers.put(OZSCHDRequestInfo.class.getName(), new Handler() {
            public OZSCHDResponseAbstract handle(OZSCHDRequestAbstract request) throws Exception {
                int type = ((OZSCHDRequestInfo) request).getType();
                // Type 121 gets a server-info response carrying only its type; every other type
                // shares the holiday response class.
                if (type == 121) {
                    OZSCHDResponseServerInfo response = new OZSCHDResponseServerInfo();
                    response.setType(type);
                    return response;
                }
                OZSCHDResponseTaskHoliday response = new OZSCHDResponseTaskHoliday();
                response.setType(type);
                // 61 fills the holiday list and 62 the holiday group list; any other type throws,
                // and the daemon sends that back as a failed result.
                if (type == 61)
                    response.setTaskHolidayInfoList(TaskHolidayLoader.getTaskHolidayInfoList());
                else if (type == 62)
                    response.setTaskHolidayGroupInfoList(TaskHolidayLoader.getTaskHolidayGroupInfoList());
                else
                    throw new Exception("Unknown info type " + type);
                return response;
            }
        });
        handlers.put(OZSCHDRequestConfig.class.getName(), new Handler() {
            public OZSCHDResponseAbstract handle(OZSCHDRequestAbstract request) throws Exception {
                SortProperties properties = ((OZSCHDRequestConfig) request).getProperties();
                // Without properties the request only reads the configuration; with them they are
                // stored first, so the reply carries the configuration as it is after the update.
                if (properties != null)
                    PropertiesManager.setProperties(properties);
                OZSCHDResponseConfig response = new OZSCHDResponseConfig();
                response.setProperties(PropertiesManager.getProperties());
                return response;
            }
        });
    }

    public static synchronized OZHandlerManage getInstance() {
        if (instance == null)
            instance = new OZHandlerManage();
        return instance;
    }

    /** Drops the handlers; the next getInstance builds them anew. */
    public void release() {
        // Locks the class, the same monitor the static synchronized getInstance uses, so clearing
        // and nulling can't interleave with getInstance creating or returning the singleton.
        synchronized (OZHandlerManage.class) {
            handlers.clear();
            instance = null;
        }
    }

    public OZSCHDResponseAbstract handle(OZSCHDRequestAbstract request) throws Exception {
        // A missing handler throws, and the daemon returns that to the client as a failed result
        // with this message.
        Handler handler = handlers.get(request.getClassName());
        if (handler == null)
            throw new Exception("No handler for " + request.getClassName());
        return handler.handle(request);
    }
}
