/*
 * Draws a section header for a Groupie ExpandableGroup, which passes itself in through
 * setExpandableGroup. That call must come before any tap, since the click listener reads the
 * lateinit group. With showToggle set, a tap flips the group's expansion and plays the matching
 * animated icon. It calls block only when the group expands.
 */
package com.pelsavio.SettingPage.tunneling.item

import android.graphics.drawable.Animatable
import android.view.View
import androidx.annotation.StringRes
import com.pelsavio.wifiprotection.us.R
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.ExpandableItem
import com.xwray.groupie.Group
import com.xwray.groupie.Item

class HeaderItem(@StringRes val textRes: Int, val showToggle:Boolean=false, val block: (item:Group)->Unit): Item<HeaderViewHolder>(), ExpandableItem
{
    private lateinit var onToggleListener: ExpandableGroup

    override fun getLayout(): Int {
        return R.layout.item_group_app
    }

    override fun createViewHolder(itemView: View): HeaderViewHolder {
        return HeaderViewHolder(itemView)
    }

    override fun bind(viewHolder: HeaderViewHolder, position: Int) {
        viewHolder.textLabel.setText(textRes)
        viewHolder.imgToggle.visibility=if(showToggle) View.VISIBLE else View.GONE

        if(showToggle){
            viewHolder.itemView.setOnClickListener {
                onToggleListener.onToggleExpanded()

                // isExpanded is read after the toggle, so a collapsed group that is tapped open
                // gets collapse_animated.
                val scaledIconRes=if (onToggleListener.isExpanded) R.drawable.collapse_animated else R.drawable.expand_animated
                viewHolder.imgToggle.setImageResource(scaledIconRes)

                // Animate the drawable currently set on the toggle image
                (viewHolder.imgToggle.drawable as Animatable).start()

                if(onToggleListener.isExpanded)
                    block(this)
            }
        }
        else{
            // Clearing the listener stops a recycled holder from keeping a previous header's
            // toggle handler.
            viewHolder.itemView.setOnClickListener(null)
        }
    }

    override fun setExpandableGroup(onToggleListener: ExpandableGroup) {
        this.onToggleListener = onToggleListener
    }
}
