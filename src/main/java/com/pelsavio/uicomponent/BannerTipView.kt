/*
 * Inflates a banner layout into itself and exposes its tip text and operation text, letting
 * callers set the text, show or hide the operation and handle taps on it.
 */
package com.pelsavio.uicomponent

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.pelsavio.wifiprotection.us.R

class BannerTipView constructor(
    context: Context, attributeSet: AttributeSet? = null
) : FrameLayout(context, attributeSet) {
    private val mTextTip: TextView
    private val mTextOperation: TextView

    init {
        // Inflation must come first, since both text views are looked up inside the inflated
        // layout.
        LayoutInflater.from(context).inflate(R.layout.view_banner_tip, this)
        mTextTip = findViewById(R.id.hint_title)
        mTextOperation = findViewById(R.id.hint_operate)
    }

    fun setTipText(@StringRes res: Int) = mTextTip.setText(res)

    /**
     * Takes literal text instead of a string resource id.
     */
    fun setTipText(res: CharSequence) = mTextTip.setText(res, TextView.BufferType.NORMAL)

    fun setOperationVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so hidden operation text takes no layout space.
        mTextOperation.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setOperationOnClickListener(listener: OnClickListener) =
        mTextOperation.setOnClickListener(listener)
}
