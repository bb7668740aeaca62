/*
 * Shows one app as a Groupie row whose add icon or added label follows isAdded. Tapping a row that
 * is not yet added passes its position and AppInfo to block, then marks it added and rebinds it.
 */
package com.pelsavio.SettingPage.tunneling.item

import android.view.View
import com.pelsavio.SettingPage.tunneling.AppInfo
import com.pelsavio.wifiprotection.us.R
import com.xwray.groupie.Item

open class AppItem(private val appInfo: AppInfo, var isAdded: Boolean, val block: (position: Int, appInfo: AppInfo) -> Unit) : Item<AppViewHolder>() {

    override fun getLayout(): Int {
        return R.layout.item_apps
    }

    override fun createViewHolder(itemView: View): AppViewHolder {
        return AppViewHolder(itemView)
    }

    override fun bind(viewHolder: AppViewHolder, position: Int) {
        viewHolder.textAppName.text = appInfo.name
        viewHolder.imgIcon.setImageDrawable(appInfo.iconDrawable)
        viewHolder.imgAdd.visibility=if(isAdded)View.GONE else View.VISIBLE
        viewHolder.textAdded.visibility=if(isAdded)View.VISIBLE else View.GONE

        viewHolder.itemView.setOnClickListener {
            // Once the row is added, taps do nothing, because this item only ever sets isAdded to
            // true.
            if (!isAdded) {
                block(position, appInfo)
                isAdded = true
                notifyChanged()
            }
        }
    }
}
