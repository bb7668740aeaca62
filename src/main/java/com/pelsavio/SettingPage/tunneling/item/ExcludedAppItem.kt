/*
 * Shows one excluded app, using the same row layout and holder as AppItem. The app name is dimmed
 * when the given switch is off, and the checkbox is shown only in edit mode. Tapping the row
 * toggles the checkbox, then reports the app, its new checked state and this item to block.
 */
package com.pelsavio.SettingPage.tunneling.item

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.pelsavio.SettingPage.tunneling.AppInfo
import com.pelsavio.wifiprotection.us.R
import com.xwray.groupie.Group
import com.xwray.groupie.Item

class ExcludedAppItem(private val appInfo: AppInfo,
                      private val editMode: Boolean,
                      private val switchCompat: SwitchCompat,
                      private val deletePackageSet: Set<String>,
                      val block: (appInfo: AppInfo, checked: Boolean, item:Group) -> Unit): Item<AppViewHolder>() {

    override fun createViewHolder(itemView: View): AppViewHolder {
        return AppViewHolder(itemView)
    }

    override fun bind(viewHolder: AppViewHolder, position: Int) {

        viewHolder.textAppName.text = appInfo.name
        // The colour is read from the switch only at bind time, so a switch change shows only
        // after the item rebinds.
        viewHolder.textAppName.setTextColor(if(switchCompat.isChecked) ContextCompat.getColor(viewHolder.itemView.context, R.color.normal_text_color) else ContextCompat.getColor(viewHolder.itemView.context, R.color.disabled_text_color))
        viewHolder.imgIcon.setImageDrawable(appInfo.iconDrawable)
        // The checked state is restored from deletePackageSet on each bind, so a recycled holder
        // never keeps another app's tick.
        viewHolder.checkBox.isChecked = deletePackageSet.contains(appInfo.packageName)
        viewHolder.checkBox.setVisibility(if(editMode) View.VISIBLE else View.GONE)

        viewHolder.itemView.setOnClickListener {
            viewHolder.checkBox.toggle()
            block(appInfo, viewHolder.checkBox.isChecked, this)
        }
    }

    override fun getLayout(): Int {
        return R.layout.item_apps
    }
}
