// Stand-in for com.xwray.groupie.ExpandableItem (Groupie RecyclerView library): the header row of an ExpandableGroup.
package com.xwray.groupie;

public interface ExpandableItem {
    void setExpandableGroup(ExpandableGroup onToggleListener);
}
