/*
 * Holds a group name with its holidays. They are written as the name, the holiday count, and then
 * each holiday's name and date; read restores them in that order.
 */
package oz.scheduler.holiday;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * A named group of holidays of TaskHoliday.xml.
 */
public class TaskHolidayGroupInfo {
    private String name;
    private Vector<TaskHolidayInfo> holidays = new Vector<TaskHolidayInfo>();

    public TaskHolidayGroupInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Vector<TaskHolidayInfo> getHolidays() {
        return holidays;
    }

    /**
     * Overwrites the name given to the constructor with the one from the stream.
     */
    public void read(OZDataInputStream in) throws IOException {
        name = in.readString();
        int count = in.readInt();
        // Builds a fresh Vector, so any holidays added before the read are dropped rather than
        // merged.
        holidays = new Vector<TaskHolidayInfo>();
        for (int i = 0; i < count; i++) {
            // read sets both name and date, so the name passed here does not survive.
            TaskHolidayInfo holiday = new TaskHolidayInfo("");
            holiday.read(in);
            holidays.add(holiday);
        }
    }

    public void write(OZDataOutputStream out) throws IOException {
        out.writeString(name);
        out.writeInt(holidays.size());
        for (TaskHolidayInfo holiday : holidays)
            holiday.write(out);
    }
}
