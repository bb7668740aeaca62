// Stand-in for com.xwray.groupie.NestedGroup (Groupie RecyclerView library): a group made of child groups.
package com.xwray.groupie;

import java.util.List;

public abstract class NestedGroup implements Group, GroupDataObserver {
    private GroupDataObserver parentDataObserver;

    /** The child groups whose rows are shown, in order. */
    protected abstract List<Group> getVisibleGroups();

    @Override
    public int getItemCount() {
        int count = 0;
        for (Group group : getVisibleGroups()) {
            count += group.getItemCount();
        }
        return count;
    }

    @Override
    public Item getItem(int position) {
        int offset = 0;
        for (Group group : getVisibleGroups()) {
            int size = group.getItemCount();
            if (position < offset + size) {
                return group.getItem(position - offset);
            }
            offset += size;
        }
        throw new IndexOutOfBoundsException("Wanted item at " + position + " but there are only " + offset + " items");
    }

    @Override
    public int getPosition(Item item) {
        int offset = 0;
        for (Group group : getVisibleGroups()) {
            int position = group.getPosition(item);
            if (position >= 0) {
                return offset + position;
            }
            offset += group.getItemCount();
        }
        return -1;
    }

    public void notifyChanged() {
        onChanged(this);
    }

    @Override
    public void onChanged(Group group) {
        if (parentDataObserver != null) {
            parentDataObserver.onChanged(this);
        }
    }

    @Override
    public void registerGroupDataObserver(GroupDataObserver observer) {
        // This stub holds one observer, and a new one replaces the last, while Groupie's
        // NestedGroup keeps a list and notifies every registered observer.
        parentDataObserver = observer;
    }

    @Override
    public void unregisterGroupDataObserver(GroupDataObserver observer) {
        if (parentDataObserver == observer) {
            parentDataObserver = null;
        }
    }

    void add(List<Group> into, Group group) {
        into.add(group);
        group.registerGroupDataObserver(this);
    }

    void remove(List<Group> from, Group group) {
        if (from.remove(group)) {
            group.unregisterGroupDataObserver(this);
        }
    }
}
