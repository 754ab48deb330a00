package oz.scheduler.cp.message;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.util.SortProperties;

/**
 * Base of the scheduler's replies.
 */
public abstract class OZSCHDResponseAbstract extends OZSCHDMessage {

    /** A properties block: the count of pairs (-1 for none), then each key and value. */
    protected void writeProperties(OZDataOutputStream out, SortProperties props) throws IOException {
        if (props == null) {
            out.writeInt(-1);
            return;
        }
        Vector names = props.propertyNames();
        out.writeInt(names.size());
        for (int i = 0; i < names.size(); i++) {
            out.writeString((String) names.elementAt(i));
            out.writeString(props.getProperty((String) names.elementAt(i)));
        }
    }

    protected SortProperties readProperties(OZDataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0)
            return null;
        SortProperties props = new SortProperties();
        for (int i = 0; i < count; i++)
            props.setProperty(in.readString(), in.readString());
        return props;
    }
}
