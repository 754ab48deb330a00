/*
 * Carries an ok flag and a text after the header, written as a boolean and then a string. The
 * no-argument constructor is the one receive uses before read fills the fields. The two-argument
 * constructor builds a reply ready to send.
 */
package oz.scheduler.cp.message;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * A reply that only says whether the request was carried out, and why not.
 */
public class OZSCHDResponseResult extends OZSCHDResponseAbstract {
    private boolean ok;
    /**
     * The text goes on the wire after the ok flag and is restored in that order.
     */
    private String message;

    public OZSCHDResponseResult() {
        setClassName("oz.scheduler.cp.message.OZSCHDResponseResult");
    }

    public OZSCHDResponseResult(boolean ok, String message) {
        this();
        this.ok = ok;
        this.message = message;
    }

    public boolean isOk() {
        return ok;
    }

    public String getMessage() {
        return message;
    }

    public void read(OZDataInputStream in, int inSize) throws IOException {
        super.read(in, inSize);
        ok = in.readBoolean();
        message = in.readString();
    }

    public void write(OZDataOutputStream out) throws IOException {
        super.write(out);
        out.writeBoolean(ok);
        out.writeString(message);
    }
}
