// Stand-in for com.xwray.groupie.GroupDataObserver (Groupie RecyclerView library): told when a group's rows change.
package com.xwray.groupie;

public interface GroupDataObserver {
    void onChanged(Group group);
}
