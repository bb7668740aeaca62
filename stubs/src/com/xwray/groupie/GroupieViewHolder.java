// Stand-in for com.xwray.groupie.GroupieViewHolder (Groupie RecyclerView library): the holder an Item binds.
package com.xwray.groupie;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GroupieViewHolder extends RecyclerView.ViewHolder {
    public GroupieViewHolder(View rootView) {
        super(rootView);
    }
}
