/*
 * Parses the holiday file into two maps keyed by name, one for ungrouped holidays and one for
 * groups. Each load fills new maps and swaps them into the static fields only after the whole file
 * has parsed, so a failed load keeps the previous holidays. The fields are static, so every
 * instance and the static methods share them, and the latest successful load of any path wins.
 * isHoliday tests a date against the ungrouped holidays plus those of one group.
 */
package oz.scheduler.holiday;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oz.scheduler.SchedulerException;
import oz.util.OZMap;

/**
 * Reads TaskHoliday.xml:
 * <pre>
 * &lt;TaskHoliday&gt;
 *   &lt;Holiday name="NewYear" date="01-01"/&gt;
 *   &lt;HolidayGroup name="Company"&gt;
 *     &lt;Holiday name="Founding" date="2027-03-02"/&gt;
 *   &lt;/HolidayGroup&gt;
 * &lt;/TaskHoliday&gt;
 * </pre>
 * The holidays and groups last loaded are kept for the whole scheduler, by name.
 */
public class TaskHolidayLoader {
    /**
     * These static maps are replaced wholesale by load and read without locking by isHoliday and
     * the getters.
     */
    private static OZMap holidays = new OZMap();
    private static OZMap holidayGroups = new OZMap();
    private final String path;

    public TaskHolidayLoader(String path) {
        this.path = path;
    }

    public void load() throws SchedulerException {
        // Filling new maps means a parse that fails midway leaves the current maps untouched.
        OZMap newHolidays = new OZMap();
        OZMap newGroups = new OZMap();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                // Skips text, whitespace and comment nodes between elements.
                if (!(node instanceof Element))
                    continue;
                Element element = (Element) node;
                // Only direct children of the root are examined; a Holiday inside a group is
                // reached only through the HolidayGroup branch.
                if ("Holiday".equals(element.getTagName())) {
                    newHolidays.put(element.getAttribute("name"), holiday(element));
                } else if ("HolidayGroup".equals(element.getTagName())) {
                    TaskHolidayGroupInfo group = new TaskHolidayGroupInfo(element.getAttribute("name"));
                    // getElementsByTagName finds Holiday elements at any depth inside the group,
                    // not only its direct children.
                    NodeList members = element.getElementsByTagName("Holiday");
                    for (int j = 0; j < members.getLength(); j++)
                        group.getHolidays().add(holiday((Element) members.item(j)));
                    newGroups.put(group.getName(), group);
                }
            }
        } catch (Exception e) {
            // Any parse or I/O error ends the load here, before the swap below, so the old maps
            // stay in force.
            throw new SchedulerException("[Holiday File : " + path + "] can't be read: " + e.getMessage(), e);
        }
        // The swap happens only after the whole document has been processed.
        holidays = newHolidays;
        holidayGroups = newGroups;
    }

    private static TaskHolidayInfo holiday(Element element) {
        return new TaskHolidayInfo(element.getAttribute("name"), element.getAttribute("date"));
    }

    /**
     * Whether day is one of the holidays outside groups, or of the named group (none: no group).
     */
    public static boolean isHoliday(Date day, String groupName) {
        // Copies the ungrouped holidays into a new Vector, so adding the group's holidays does not
        // change the shared map.
        Vector<TaskHolidayInfo> candidates = new Vector<TaskHolidayInfo>(holidays.values());
        // A null or unknown group name leaves only the ungrouped holidays as candidates.
        TaskHolidayGroupInfo group = groupName == null ? null : (TaskHolidayGroupInfo) holidayGroups.get(groupName);
        if (group != null)
            candidates.addAll(group.getHolidays());
        // Formats in the default time zone. For example, a day formatting as "2027-03-02" matches
        // a holiday dated "2027-03-02" through full, or "03-02" through substring(5).
        String full = new SimpleDateFormat("yyyy-MM-dd").format(day);
        for (TaskHolidayInfo holiday : candidates) {
            String date = holiday.getDate();
            if (full.equals(date) || full.substring(5).equals(date))
                return true;
        }
        return false;
    }

    /** TaskHolidayInfo by name. */
    public static OZMap getTaskHolidayInfoList() {
        // Returns the live map, not a copy; a later load replaces the field, so a caller holding
        // this map keeps the old one.
        return holidays;
    }

    /** TaskHolidayGroupInfo by name. */
    public static OZMap getTaskHolidayGroupInfoList() {
        return holidayGroups;
    }
}
