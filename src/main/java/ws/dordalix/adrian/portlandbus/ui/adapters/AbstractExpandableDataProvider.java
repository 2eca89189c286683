/*
 * Defines the abstract data source for an expandable, swipeable list of groups that hold children.
 * Items are addressed by group position, plus child position for children. GroupData and ChildData
 * share the text and swipe-pinning state of BaseData, and each adds its own id; GroupData also
 * adds a section-header flag. Subclasses supply the storage, reordering, removal and undo
 * behaviour.
 */
package ws.dordalix.adrian.portlandbus.ui.adapters;

public abstract class AbstractExpandableDataProvider {

    public static abstract class BaseData {
        public abstract String getText();

        abstract public boolean isPinnedToSwipeLeft();

        abstract public void setPinnedToSwipeLeft(boolean pinnedToSwipeLeft);

        abstract public int getSwipeReactionType();
    }

    public static abstract class ChildData extends BaseData {
        public abstract long getChildId();
    }

    public static abstract class GroupData extends BaseData {
        abstract public boolean isSectionHeader();

        abstract public long getGroupId();
    }

    public abstract int getChildCount(int groupPosition);

    public abstract ChildData getChildItem(int groupPosition, int childPosition);

    public abstract int getGroupCount();

    public abstract GroupData getGroupItem(int groupPosition);

    public abstract void moveGroupItem(int fromGroupPosition, int toGroupPosition);

    public abstract void moveChildItem(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition);

    public abstract void removeChildItem(int groupPosition, int childPosition);

    public abstract void removeGroupItem(int groupPosition);

    public abstract long undoLastRemoval();
}
