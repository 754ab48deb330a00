/*
 * Builds the server's shared resources in a fixed order and publishes them through a static
 * instance. The connection pools and the three managers read from server.properties come first.
 * The instance is published before the security policy, scheduler and repository are set up,
 * because those steps reach the pools through getInstance(). A failure while opening the
 * repository releases what was built and rethrows. release() unpublishes the instance and then
 * shuts down the health checker, the security policy and the pools.
 */
package oz.server;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import oz.framework.db.ConnectionPoolManager;
import oz.framework.udl.UDLManager;
import oz.framework.log.OZLogManager;
import oz.framework.monitor.HandlerMonitor;
import oz.framework.policy.SecurityPolicy;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.svgviewer.HealthChecker;
import oz.framework.svgviewer.SchedulerManager;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * The report server's shared resources, built once from the files of the OZ home's conf folder:
 * db.properties (connection pools), repository.properties (REPOSITORY_TYPE and the adapter's
 * settings; RepositoryDefaults when missing), security.properties (SecurityPolicy),
 * schedulerforhtml5svgviewer.properties and html5svgviewer_health.properties (the HTML5 viewer's
 * schedulers). The server builds them (new ResourceManager()); until then, and after release(),
 * getInstance() is null.
 */
public class ResourceManager {
    private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".ResourceManager");
    private static ResourceManager instance;
    /** Threads of caches and monitors, which a stopping server waits for. */
    public final ThreadGroup tgrpCache = new ThreadGroup("OZ Cache");
    public final ThreadGroup tgrpMonitor = new ThreadGroup("OZ Monitor");
    private final ConnectionPoolManager poolManager;
    private final USLManager uslManager;
    private final DataBindInfoManager dataBindInfoManager;
    private final UDLManager udlManager;
    private final SecurityPolicy securityPolicy;
    private final SchedulerManager svgViewerManager;
    private HealthChecker healthChecker;
    private ServerService service;

    public ResourceManager() throws Exception {
        PathProperties paths = PathProperties.getInstance();
        // conf ends with a separator, so each file name is appended to it directly.
        String conf = paths.getFullPathOfHome() + "/conf/";
        // A missing db.properties gives the pool manager an empty property set rather than
        // failing.
        poolManager = new ConnectionPoolManager(load(conf + "db.properties", new SortProperties()));
        // server.properties is read once, and the same object configures the usage-log,
        // data-binding and user-defined-log managers.
        SortProperties serverConfig = load(conf + "server.properties", new SortProperties());
        uslManager = new USLManager(serverConfig);
        dataBindInfoManager = new DataBindInfoManager(serverConfig);
        udlManager = new UDLManager(serverConfig);
        // This uses the class lock that the static synchronized getInstance() holds, so readers
        // see the new instance once it is assigned.
        synchronized (ResourceManager.class) {
            instance = this; // the security policy's plug-ins take their connections from this instance's pools
        }
        securityPolicy = SecurityPolicy.getInstance(conf + "security.properties");
        svgViewerManager = new SchedulerManager(conf + "schedulerforhtml5svgviewer.properties", conf + "html5svgviewer_health.properties");
        // With health checks inactive, healthChecker stays null, which release() checks for.
        if (svgViewerManager.isHealthCheckActive()) {
            healthChecker = new HealthChecker(svgViewerManager.getSchedulers(), svgViewerManager.getHealthInterval(),
                    svgViewerManager.getHealthRetry(), svgViewerManager.getHealthTimeout());
            healthChecker.scheduleHealthChecks();
        }
        // The repository adapter comes from a factory singleton and is not a field of this
        // instance.
        try { // the repository takes its connections from this instance's pools
            getRepositoryAdapter().open(load(conf + "repository.properties", RepositoryDefaults.defaults));
        } catch (Exception e) {
            // Releasing here unpublishes this instance and closes the security policy and pools
            // before the constructor's exception reaches the caller.
            release();
            throw e;
        }
        logger.info("Server resources are built from " + conf);
    }

    /** The resources the server built, or null. */
    public static synchronized ResourceManager getInstance() {
        return instance;
    }

    /**
     * If the file is missing, the defaults object itself is returned, not a copy. If the file
     * exists, only its own keys are loaded, and defaults are not merged in for keys it lacks.
     */
    private static SortProperties load(String path, SortProperties defaults) throws IOException {
        File file = new File(path);
        if (!file.exists())
            return defaults;
        SortProperties props = new SortProperties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    public PathProperties getPathProperties() {
        return PathProperties.getInstance();
    }

    public OZRepositoryAdapterManager getRepositoryAdapter() {
        return OZRepositoryAdapterFactory.getInstance();
    }

    public HandlerMonitor getMonitor() {
        return HandlerMonitor.getInstance();
    }

    public ConnectionPoolManager getPoolManager() {
        return poolManager;
    }

    public USLManager getUSLManager() {
        return uslManager;
    }

    public DataBindInfoManager getDataBindInfoManager() {
        return dataBindInfoManager;
    }

    public UDLManager getUDLManager() {
        return udlManager;
    }

    public SecurityPolicy getSecurityPolicyManagerEx() {
        return securityPolicy;
    }

    public SchedulerManager getSVGViewerManager() {
        return svgViewerManager;
    }

    public void setService(ServerService service) {
        this.service = service;
    }

    public void release() {
        synchronized (ResourceManager.class) {
            // The instance is cleared only when it is still this object, so releasing an older
            // ResourceManager does not unpublish a newer one.
            if (instance == this)
                instance = null;
        }
        if (healthChecker != null)
            healthChecker.shutdown();
        // The security policy is released before the pools, because its plug-ins take their
        // connections from those pools.
        securityPolicy.release();
        poolManager.release();
    }
}
