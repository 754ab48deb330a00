package oz.scheduler.holiday;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * One holiday of TaskHoliday.xml: a name and a date, "yyyy-MM-dd" for one day or "MM-dd" for
 * that day every year.
 */
public class TaskHolidayInfo {
    private String name;
    private String date;

    public TaskHolidayInfo(String name) {
        this.name = name;
    }

    public TaskHolidayInfo(String name, String date) {
        this.name = name;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public void read(OZDataInputStream in) throws IOException {
        name = in.readString();
        date = in.readString();
    }

    public void write(OZDataOutputStream out) throws IOException {
        out.writeString(name);
        out.writeString(date);
    }
}
