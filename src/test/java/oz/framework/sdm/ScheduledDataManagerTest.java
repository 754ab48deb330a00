/*
 * Checks that ScheduledDataManager keeps data module images keyed by report path, data set name
 * and parameter set, and finds them by the parameters regardless of their order. The helper image
 * builds an image as the parameter count, then each name and value, then the data bytes in UTF-8.
 * Writing the same key again replaces the earlier data.
 */
package oz.framework.sdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import oz.dm.Parameter;
import oz.dm.intermediate.IDataModule;
import oz.framework.cp.io.OZDataOutputStream;
import oz.server.OZHome;

public class ScheduledDataManagerTest {

    /** A data module image as the manager keeps it: the parameters, then the data. */
    private static byte[] image(Parameter[] params, String data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OZDataOutputStream out = new OZDataOutputStream(bytes);
        out.writeInt(params.length);
        for (Parameter p : params) {
            out.writeString(p.name);
            out.writeString(p.value);
        }
        out.write(data.getBytes("UTF-8"));
        out.flush();
        return bytes.toByteArray();
    }

    @Test
    public void dataIsFoundByItsParametersOnly() throws Exception {
        // Sets up the server home before the manager's singleton is fetched.
        OZHome.get();
        ScheduledDataManager sdm = ScheduledDataManager.getInstance();
        assertTrue(sdm.useScheduledData);
        Parameter[] march = { new Parameter("month", "3"), new Parameter("region", "north") };
        assertTrue(sdm.writeDataModule("/sales/daily.odi", "SALES", march, image(march, "march rows")));
        Parameter[] april = { new Parameter("month", "4"), new Parameter("region", "north") };
        assertTrue(sdm.writeDataModule("/sales/daily.odi", "SALES", april, image(april, "april rows")));
        // This write has the same path, name and parameters as the first one, so lookups for march
        // now return this newer data.
        assertTrue(sdm.writeDataModule("/sales/daily.odi", "SALES", march, image(march, "march rows again")));

        // The same values as march, listed in the opposite order.
        Parameter[] asked = { new Parameter("region", "north"), new Parameter("month", "3") };
        IDataModule found = sdm.findDataModule("/sales/daily.odi", "SALES", asked);
        assertEquals("march rows again", new String(found.getData(), "UTF-8"));
        assertEquals("april rows", new String(sdm.findDataModule("/sales/daily.odi", "SALES", april).getData(), "UTF-8"));
        // Neither a set holding only month=5 nor a different report path matches anything.
        assertNull(sdm.findDataModule("/sales/daily.odi", "SALES", new Parameter[] { new Parameter("month", "5") }));
        assertNull(sdm.findDataModule("/sales/other.odi", "SALES", march));
    }
}
