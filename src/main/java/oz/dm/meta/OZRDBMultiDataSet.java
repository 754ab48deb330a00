package oz.dm.meta;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import oz.dm.OZBindException;

/**
 * A data set of a group (MULTISETNAME) that reads the results of one database call: the host
 * (index 0) runs it, the others (index 1, 2, ...) take its further results.
 */
public abstract class OZRDBMultiDataSet extends OZDataSet {
    private int index;
    private String groupName;
    /** Set on the host while the group's call is open. */
    private boolean activated;

    public abstract void init() throws OZBindException;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Group getGroup() {
        return new Group();
    }

    /** The data sets of the module in this one's group, by index. */
    public class Group {
        public List getDataSets() {
            List<OZRDBMultiDataSet> members = new ArrayList<OZRDBMultiDataSet>();
            for (OZDataSet dataSet : getDataModule().getDataSets())
                if (dataSet instanceof OZRDBMultiDataSet && groupName != null
                        && groupName.equals(((OZRDBMultiDataSet) dataSet).getGroupName()))
                    members.add((OZRDBMultiDataSet) dataSet);
            members.sort(Comparator.comparingInt(OZRDBMultiDataSet::getIndex));
            return members;
        }

        public OZRDBMultiDataSet getHostDataSet() {
            for (Object member : getDataSets())
                if (((OZRDBMultiDataSet) member).getIndex() == 0)
                    return (OZRDBMultiDataSet) member;
            return OZRDBMultiDataSet.this;
        }

        public boolean isLastDataSet(int index) {
            List members = getDataSets();
            return members.isEmpty() || ((OZRDBMultiDataSet) members.get(members.size() - 1)).getIndex() == index;
        }

        public boolean IsActivated() {
            return getHostDataSet().activated;
        }

        public void setActivated(boolean active) {
            getHostDataSet().activated = active;
        }
    }
}
