// Stand-in for com.xwray.groupie.Section (Groupie RecyclerView library): an optional header row followed by child groups.
package com.xwray.groupie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Section extends NestedGroup {
    private Group header;
    private final List<Group> children = new ArrayList<>();

    public Section() {
    }

    public Section(Group header, Collection<? extends Group> children) {
        if (header != null) {
            this.header = header;
            header.registerGroupDataObserver(this);
        }
        for (Group child : children) {
            add(this.children, child);
        }
    }

    public void addAll(Collection<? extends Group> groups) {
        for (Group group : groups) {
            add(children, group);
        }
        // Groupie's Section notifies the inserted or removed row ranges, while this stub reports a
        // whole change after each edit.
        notifyChanged();
    }

    public void removeAll(Collection<? extends Group> groups) {
        for (Group group : new ArrayList<Group>(groups)) {
            remove(children, group);
        }
        notifyChanged();
    }

    public void clear() {
        for (Group group : new ArrayList<>(children)) {
            remove(children, group);
        }
        notifyChanged();
    }

    @Override
    protected List<Group> getVisibleGroups() {
        List<Group> groups = new ArrayList<>(children.size() + 1);
        if (header != null) {
            groups.add(header);
        }
        groups.addAll(children);
        return groups;
    }
}
