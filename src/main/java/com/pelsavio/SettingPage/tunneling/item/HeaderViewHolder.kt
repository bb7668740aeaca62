/*
 * Looks up the label and toggle-icon views of item_group_app once for each holder, so HeaderItem's
 * bind reuses them.
 */
package com.pelsavio.SettingPage.tunneling.item

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelsavio.wifiprotection.us.R
import com.xwray.groupie.GroupieViewHolder

class HeaderViewHolder(rootView: View): GroupieViewHolder(rootView) {
    val textLabel: TextView = rootView.findViewById(R.id.text_label)
    val imgToggle: ImageView = rootView.findViewById(R.id.img_toggle)
}
