package oz.framework.svgviewer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SchedulerSelectorTest {
    @Test
    public void withWeightingEveryOtherRoundGoesToTheLeastLoaded() throws Exception {
        File dir = Files.createTempDirectory("schedulers").toFile();
        // Both files go in a fresh temporary directory, so the manager reads only these two.
        File list = new File(dir, "schedulerforhtml5svgviewer.properties"), health = new File(dir, "html5svgviewer_health.properties");
        Files.write(list.toPath(), ("idle.scheduler_ip=127.0.0.1\nidle.scheduler_port=9521\n"
                + "loaded.scheduler_ip=127.0.0.1\nloaded.scheduler_port=9522\n").getBytes());
        Files.write(health.toPath(), "healthcheck.weighted=true\n".getBytes());
        // weighting from the health file of the manager's first load
        SchedulerSelector selector = new SchedulerManager(list.getPath(), health.getPath()).getSchedulers();
        // Idle keeps its load of 0, so in any round ordered by load it ranks ahead of loaded.
        selector.getSchedulerByAlias("loaded").currentLoad = 40;
        StringBuilder picks = new StringBuilder();
        for (int i = 0; i < 8; i++)
            picks.append(selector.nextScheduler().alias).append(' ');
        // a plain round, then a round in the order by load
        assertEquals("idle loaded idle loaded idle idle idle loaded ", picks.toString());
    }
}
