// Stand-in for com.xwray.groupie.ExpandableGroup (Groupie RecyclerView library): a header row whose child groups show only while expanded.
package com.xwray.groupie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExpandableGroup extends NestedGroup {
    private final Group parent;
    private final List<Group> children = new ArrayList<>();
    private boolean isExpanded;

    public ExpandableGroup(Group expandableItem, boolean isExpanded) {
        this.parent = expandableItem;
        this.isExpanded = isExpanded;
        expandableItem.registerGroupDataObserver(this);
        if (expandableItem instanceof ExpandableItem) {
            ((ExpandableItem) expandableItem).setExpandableGroup(this);
        }
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void onToggleExpanded() {
        // Toggling reports a whole change here, while Groupie's ExpandableGroup notifies only the
        // child rows it inserts or removes.
        isExpanded = !isExpanded;
        notifyChanged();
    }

    public void addAll(Collection<? extends Group> groups) {
        for (Group group : groups) {
            add(children, group);
        }
        notifyChanged();
    }

    @Override
    protected List<Group> getVisibleGroups() {
        List<Group> groups = new ArrayList<>(children.size() + 1);
        groups.add(parent);
        if (isExpanded) {
            groups.addAll(children);
        }
        return groups;
    }
}
