package oz.scheduler.cp;

import java.util.HashMap;
import java.util.Map;

import oz.scheduler.cp.message.OZSCHDRequestAbstract;
import oz.scheduler.cp.message.OZSCHDRequestStop;
import oz.scheduler.cp.message.OZSCHDResponseAbstract;
import oz.scheduler.cp.message.OZSCHDResponseResult;
import oz.scheduler.main.OZScheduler;

/**
 * Finds the handler of each request class the scheduler answers.
 */
public class OZHandlerManage {
    /** Answers one kind of request. */
    public interface Handler {
        OZSCHDResponseAbstract handle(OZSCHDRequestAbstract request) throws Exception;
    }

    private static OZHandlerManage instance;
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
                return new OZSCHDResponseResult(true, null);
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
        synchronized (OZHandlerManage.class) {
            handlers.clear();
            instance = null;
        }
    }

    public OZSCHDResponseAbstract handle(OZSCHDRequestAbstract request) throws Exception {
        Handler handler = handlers.get(request.getClassName());
        if (handler == null)
            throw new Exception("No handler for " + request.getClassName());
        return handler.handle(request);
    }
}
