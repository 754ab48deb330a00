package oz.framework.svgviewer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SchedulerSelectorTest {
    @Test
    public void withWeightingEveryOtherRoundGoesToTheLeastLoaded() throws Exception {
        List<Object> list = new ArrayList<Object>();
        list.add(new WeightedScheduler("127.0.0.1", 9521, "idle"));
        list.add(new WeightedScheduler("127.0.0.1", 9522, "busy"));
        ((WeightedScheduler) list.get(1)).scheduler.currentLoad = 40;
        SchedulerSelector selector = new SchedulerSelector(list);
        selector.setWeighted(true);
        StringBuilder picks = new StringBuilder();
        for (int i = 0; i < 8; i++)
            picks.append(selector.nextScheduler().alias).append(' ');
        // a plain round, then a round in the order by load
        assertEquals("idle busy idle busy idle idle idle busy ", picks.toString());
    }
}
