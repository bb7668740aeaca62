/*
 * Shows a dialog that replaces the AppCompat alert content with one inflated layout: a logo,
 * title, message, custom-view frame, list and three buttons. The overridden setters write into
 * those views rather than into the base dialog's own fields. Builder collects settings, and
 * create() builds the dialog, fills in or hides each part in setupDialogContext, installs the
 * choice list and sizes the window. In the choice list the checked flags in mList hold the
 * selection; DlgAdapter draws rows from them, and row clicks and radio clicks both move the flag
 * through setRadioChecked. Button clicks run through convertDialogOnClickListener, which reports
 * the click and then dismisses.
 */
package com.pelsavio.uicomponent;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the list's item-click listener, so row taps reach onItemClick with the row
 * position.
 */
public class AlertDialog extends androidx.appcompat.app.AlertDialog implements AdapterView.OnItemClickListener {

    private static final String LOG_TAG = "AlertDialog";

    private Context mContext;
    private View mLogo;
    private TextView mTitle;
    private TextView mMessage;

    /**
     * Backing data for the choice list; it stays null until setSingleChoiceItems runs, and the
     * adapter reports zero rows while it is null.
     */
    private List<ItemData> mList;
    /**
     * Holds views passed to setView; it starts hidden and is shown only once a view is added.
     */
    private FrameLayout mCustomView;

    private ListView mListView;
    private DlgAdapter mAdapter;

    /**
     * Container for all three buttons, hidden as a whole when the Builder shows no button.
     */
    private View mLyButtons;

    private Button mBtnNegative;
    private Button mBtnNeutral;
    private Button mBtnPositive;

    /**
     * Fixed when the list is set up; it picks radio or checkbox rows and how a row tap is handled.
     */
    private boolean mIsSingleChoice;
    private DialogInterface.OnClickListener mOnClickListener;
    private boolean mShowRadioOrCheckbox = true;
    /**
     * Index of the item whose flag is set, or an out-of-range value such as -1 when none is
     * checked.
     */
    private int mCheckedItem;

    public AlertDialog(Context context) {
        super(context);
        // initView uses only its parameter, so mContext can be assigned afterwards; the adapter
        // reads mContext only later, when rows are inflated.
        initView(context);
        mContext = context;
    }

    public AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView(context);
        mContext = context;
    }

    protected AlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, 0);
        initView(context);
        mContext = context;

        // The cancel settings are applied after the layout is installed, so the base dialog gets
        // them in the normal way.
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
    }

    private void initView(Context context) {
        // No parent is passed because the base dialog, not this call, attaches the layout.
        View contextView = LayoutInflater.from(context).inflate(R.layout.common_dialog, null);

        mLogo = contextView.findViewById(R.id.logo);
        mTitle = contextView.findViewById(R.id.title);
        mMessage = contextView.findViewById(R.id.message);
        mCustomView = contextView.findViewById(R.id.custom);

        mListView = contextView.findViewById(R.id.list);

        mLyButtons = contextView.findViewById(R.id.ly_buttons);

        mBtnNegative = contextView.findViewById(R.id.btn_cancel);
        mBtnNeutral = contextView.findViewById(R.id.btn_neutral);
        mBtnPositive = contextView.findViewById(R.id.btn_ok);

        mCustomView.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);

        // The base setView is called on purpose: the overridden setView would put the whole layout
        // inside its own custom frame. Zero spacing makes the layout fill the base dialog's
        // content area.
        super.setView(contextView, 0, 0, 0, 0);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes to the layout's own title view; the base dialog's title is never set, so it is
        // not shown twice.
        mTitle.setText(title);
    }

    @Override
    public void setMessage(CharSequence message) {
        mMessage.setText(message);
    }

    @Override
    public void setView(View view) {
        // Each call adds another child to the frame and keeps earlier ones, so two calls stack two
        // views.
        mCustomView.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mCustomView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
        mCustomView.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The spacing becomes padding on the custom frame, not on the whole dialog.
        mCustomView.setPadding(viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
        mCustomView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns this layout's buttons, not the base dialog's; any value other than the three button
     * constants gives null.
     */
    public Button getButton(int whichButton) {
        switch (whichButton) {
            case BUTTON_POSITIVE:
                return mBtnPositive;
            case BUTTON_NEGATIVE:
                return mBtnNegative;
            case BUTTON_NEUTRAL:
                return mBtnNeutral;
        }
        return null;
    }

    @Deprecated
    @Override
    public void setButton(int whichButton, CharSequence text, Message msg) {
        // Only the label changes; the message is never sent, so this overload attaches no click
        // action.
        Button b = getButton(whichButton);
        if (b != null) {
            b.setText(text);
        }
    }

    /**
     * Set the text and the click listener of one of the dialog's buttons.
     * @param whichButton Which button to set the listener on, can be one of
     *            {@link DialogInterface#BUTTON_POSITIVE}, {@link DialogInterface#BUTTON_NEGATIVE},
     *            or {@link DialogInterface#BUTTON_NEUTRAL}
     */
    public void setButton(int whichButton, CharSequence text, final DialogInterface.OnClickListener listener) {
        Button b = getButton(whichButton);
        if (b != null) {
            b.setText(text);
            // A null listener still gives a click listener, so the button dismisses without
            // reporting the click.
            b.setOnClickListener(convertDialogOnClickListener(this, listener, whichButton));
        }
    }

    public ListView getListView() {
        return mListView;
    }

    /**
     * Requires a non-null items array. An item is marked checked only when its index equals
     * checkedItem, so with three items and checkedItem 1 the flags are false, true, false, and -1
     * marks none. The showRadioOrCheckbox argument only hides the indicators; the single-choice
     * logic still runs.
     */
    private void setSingleChoiceItems(CharSequence[] items, int checkedItem, OnClickListener listener, boolean showRadioOrCheckbox) {
        mListView.setVisibility(View.VISIBLE);

        mList = new ArrayList<ItemData>();
        for (int i=0; i<items.length; i++) {
            ItemData data = new ItemData();
            data.cs = items[i];
            data.checked = (checkedItem == i);
            mList.add(data);
        }

        mCheckedItem = checkedItem;
        mIsSingleChoice = true;
        mShowRadioOrCheckbox = showRadioOrCheckbox;
        mOnClickListener = listener;
        // A new adapter is made on each call, so every row is built for the mode set just above.
        mAdapter = new DlgAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setDividerHeight(0);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * The listener is called before dismiss, so it still sees the dialog showing; the dialog is
     * dismissed even when the listener is null.
     */
    private static View.OnClickListener convertDialogOnClickListener(final AlertDialog dialog,
            final DialogInterface.OnClickListener dlgListener, final int whichButton) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                if (dlgListener != null) {
                    dlgListener.onClick(dialog, whichButton);
                }
                dialog.dismiss();
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows made by DlgAdapter always carry a ViewHolder tag; a row without one is ignored.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder != null) {
            Log.e(LOG_TAG, "onItemClick: " + position);
            ItemData item = mList.get(position);
            if (mIsSingleChoice) {
                // Tapping the row that is already checked leaves the selection as it is, but the
                // listener below is still called with that position.
                if (!item.checked) {
                    setRadioChecked(position);
                }
            } else {
                // In the multi-choice case the box is toggled here, while the item's stored flag
                // is left unchanged.
                holder.cbSelected.setChecked(!holder.cbSelected.isChecked());
            }
            if (mOnClickListener != null) {
                // The position is passed as the listener's which argument; a row tap never
                // dismisses the dialog, only a button does.
                mOnClickListener.onClick(AlertDialog.this, position);
            }
        }
    }

    private void setRadioChecked(int toPosition) {
        // the previous selection may be -1 when no item was checked initially
        if (mCheckedItem >= 0 && mCheckedItem < mList.size()) {
            mList.get(mCheckedItem).checked = false;
        }
        mList.get(toPosition).checked = true;
        mCheckedItem = toPosition;
        // Rebinding the visible rows redraws every radio from the flags, which clears the old
        // radio and checks the new one.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * One list row: its label and its checked flag, which is the only saved selection state; the
     * row widgets just mirror it.
     */
    private class ItemData {
        public CharSequence cs;
        public boolean checked;
    }
    
    private class ViewHolder {
        public TextView tvItem;
        public CheckBox cbSelected;

        public RadioButton radioButton;
    }

    /**
     * Row views show only what mList holds; selection changes go through setRadioChecked, which
     * refreshes the rows with notifyDataSetChanged.
     */
    private class DlgAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return (mList != null) ? mList.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return (mList != null) ? mList.get(i) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id because rows have no key of their own.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.common_dialog_item, null);
                holder = new ViewHolder();

                holder.tvItem = ((TextView) convertView.findViewById(R.id.desc));
                holder.cbSelected = (CheckBox) convertView.findViewById(R.id.checkbox);
                holder.radioButton = (RadioButton) convertView.findViewById(R.id.radio);

                // Visibility is set only when a row is first inflated; recycled rows keep it,
                // which holds because the mode is fixed before this adapter exists.
                holder.cbSelected.setVisibility(!mIsSingleChoice && mShowRadioOrCheckbox ? View.VISIBLE : View.GONE);
                holder.radioButton.setVisibility(mIsSingleChoice && mShowRadioOrCheckbox ? View.VISIBLE : View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ItemData item = mList.get(position);
            holder.tvItem.setText(item.cs);

            if (mShowRadioOrCheckbox) {
                if (mIsSingleChoice) {
                    // The radio's listener is replaced on each bind because a recycled row now
                    // shows another position and item.
                    holder.radioButton.setOnClickListener(null);
                    holder.radioButton.setChecked(item.checked);
                    // A tap on the radio itself does not reach onItemClick, so the same selection
                    // step is repeated here. Unlike a row tap, a tap on the radio that is already
                    // checked returns early and reports nothing.
                    holder.radioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (item.checked) return;
                            setRadioChecked(position);
                            if (mOnClickListener != null) {
                                mOnClickListener.onClick(AlertDialog.this, position);
                            }
                        }
                    });
                } else {
                    // The listener is cleared before setChecked so that syncing a recycled row to
                    // its item does not fire the listener left from its old item.
                    holder.cbSelected.setOnCheckedChangeListener(null);
                    holder.cbSelected.setChecked(item.checked);
                    holder.cbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        }
                    });
                }
            }
            return convertView;
        }
    }

    @Deprecated
    @Override
    public void setCustomTitle(View customTitleView) {

    }

    @Deprecated
    @Override
    public void setIconAttribute(int attrId) {

    }

    @Deprecated
    @Override
    public void setIcon(int resId) {

    }

    @Deprecated
    @Override
    public void setIcon(Drawable icon) {

    }

    /**
     * Settings are only stored until create(), so each setter can be called in any order; where
     * two setters write the same field, the last call wins.
     */
    public static class Builder {

        private Context mContext;
        /**
         * Controls only whether the logo view is kept; with false it is hidden.
         */
        private boolean mShowTmmsLogo;

        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mCustomView;
        private CharSequence[] mItems;

        private CharSequence mNegativeButtonText;
        private OnClickListener mNegativeButtonListener;
        private CharSequence mPositiveButtonText;
        private OnClickListener mPositiveButtonListener;
        private CharSequence mNeutralButtonText;
        private OnClickListener mNeutralButtonListener;

        private boolean mCancelable = true;
        private OnCancelListener mOnCancelListener;
        private OnDismissListener mOnDismissListener;
        private OnKeyListener mOnKeyListener;

        /**
         * -1 means no theme was given; any value of 0 or more, 0 included, is passed on to the
         * dialog.
         */
        private int mThemeResId = -1;

        private boolean mIsSingleChoice;
        private OnClickListener mOnClickListener;
        private boolean mShowRadioOrCheckbox = true;
        private int mCheckedItem;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder(Context context, int themeResId) {
            mContext = context;
            mThemeResId = themeResId;
        }

        /**
         * The icon id is not stored; the logo toggle is the only control over the top image.
         */
        public Builder setIcon(int iconId) {
            return this;
        }

        public Builder setShowLogo(boolean showTmmsLogo) {
            mShowTmmsLogo = showTmmsLogo;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            mTitle = mContext.getText(titleId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            mMessage = mContext.getText(messageId);
            return this;
        }

        public Builder setView(View customView) {
            mCustomView = customView;
            return this;
        }

        public Builder setNegativeButton(int textId, OnClickListener listener) {
            mNegativeButtonText = mContext.getText(textId);
            mNegativeButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            mNegativeButtonText = text;
            mNegativeButtonListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, OnClickListener listener) {
            mPositiveButtonText = mContext.getText(textId);
            mPositiveButtonListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            mPositiveButtonText = text;
            mPositiveButtonListener = listener;
            return this;
        }

        public Builder setNeutralButton(int textId, OnClickListener listener) {
            mNeutralButtonText = mContext.getText(textId);
            mNeutralButtonListener = listener;
            return this;
        }

        public Builder setNeutralButton(CharSequence text, OnClickListener listener) {
            mNeutralButtonText = text;
            mNeutralButtonListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener listener) {
            mOnCancelListener = listener;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            mOnDismissListener = listener;
            return this;
        }

        public Builder setOnKeyListener(OnKeyListener listener) {
            mOnKeyListener = listener;
            return this;
        }


        public Builder setSingleChoiceItems(int itemsId, int checkedItem, OnClickListener listener) {
            // The array is loaded now, so the resource is read with the Builder's context and not
            // the dialog's themed one.
            mItems = mContext.getResources().getTextArray(itemsId);
            mOnClickListener = listener;
            mCheckedItem = checkedItem;
            mIsSingleChoice = true;
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, OnClickListener listener) {
            mItems = items;
            mOnClickListener = listener;
            mCheckedItem = checkedItem;
            mIsSingleChoice = true;
            return this;
        }

        /**
         * A plain list is built as a single-choice list with hidden indicators. mCheckedItem keeps
         * its value, 0 by default, so item 0's flag starts set; tapping it still reports position
         * 0 but does not move the selection. Calling setSingleChoiceItems afterwards does not turn
         * the indicators back on.
         */
        public Builder setItems(CharSequence[] items, OnClickListener listener) {
            mItems = items;
            mOnClickListener = listener;
            mIsSingleChoice = true;
            mShowRadioOrCheckbox = false;
            return this;
        }

        public AlertDialog create() {
            // A given theme is used as is; otherwise the library style MyDialog is applied.
            AlertDialog dlg = (mThemeResId >= 0) ? new AlertDialog(mContext, mThemeResId) : new AlertDialog(mContext, R.style.MyDialog);
            dlg.setCancelable(mCancelable);
            if (mCancelable) {
                // Outside touches cancel only a cancelable dialog; for a non-cancelable one the
                // base default is left unchanged.
                dlg.setCanceledOnTouchOutside(true);
            }
            // Content is filled in before the list is set up; both only change views inside the
            // already inflated layout.
            setupDialogContext(dlg);

            if (mIsSingleChoice) {
                dlg.setSingleChoiceItems(mItems, mCheckedItem, mOnClickListener, mShowRadioOrCheckbox);
            }
            dlg.setOnCancelListener(mOnCancelListener);
            dlg.setOnDismissListener(mOnDismissListener);
            // A null key listener is skipped, so the base dialog keeps its own key handling.
            if (mOnKeyListener != null) {
                dlg.setOnKeyListener(mOnKeyListener);
            }

            // dialog width is 80% of the screen width
            DisplayMetrics metrics = dlg.getContext().getResources().getDisplayMetrics();
            // The width is set on the window's layout parameters before the dialog is shown. With
            // widthPixels 1080 the width is 864; with 1079 it is 863.2, and the cast cuts it to
            // 863.
            WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
            lp.width = (int) (metrics.widthPixels * 0.8);
            dlg.getWindow().setAttributes(lp);

            View decorView = dlg.getWindow().getDecorView();
            android.util.Log.d("commdialog", "create: "
                    + Utils.convertPixelToDp(decorView.getPaddingLeft(), mContext) + ", "
                    + decorView.getPaddingRight() + ", "
                    + decorView.getPaddingTop() + ", "
                    + decorView.getPaddingBottom());

            return dlg;
        }

        /**
         * Builds the dialog with create(), shows it, and returns it so the caller can dismiss it
         * later.
         */
        public AlertDialog show() {
            AlertDialog dlg = create();
            dlg.show();
            return dlg;
        }

        /**
         * Reads the dialog's private views directly, which works because Builder is nested in the
         * same class. Each part with empty or null text is hidden instead of being left blank.
         */
        private void setupDialogContext(AlertDialog dlg) {
            if (!mShowTmmsLogo) {
                dlg.mLogo.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(mTitle)) {
                dlg.mTitle.setText(mTitle);
            } else {
                dlg.mTitle.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(mMessage)) {
                dlg.mMessage.setText(mMessage);
            } else {
                dlg.mMessage.setVisibility(View.GONE);
            }

            if (mCustomView != null) {
                dlg.setView(mCustomView);
            }

            // Counts how many buttons are shown, so the button row can be hidden when none are.
            int btnShowCount = 0;
            if (!TextUtils.isEmpty(mNegativeButtonText)) {
                btnShowCount++;
                dlg.mBtnNegative.setText(mNegativeButtonText);
                // The listener is wrapped the same way as in setButton, so a button with text but
                // a null listener still dismisses the dialog.
                dlg.mBtnNegative.setOnClickListener(convertDialogOnClickListener(dlg, mNegativeButtonListener, DialogInterface.BUTTON_NEGATIVE));
            } else {
                dlg.mBtnNegative.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(mPositiveButtonText)) {
                btnShowCount++;
                dlg.mBtnPositive.setText(mPositiveButtonText);
                dlg.mBtnPositive.setOnClickListener(convertDialogOnClickListener(dlg, mPositiveButtonListener, DialogInterface.BUTTON_POSITIVE));
            } else {
                dlg.mBtnPositive.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(mNeutralButtonText)) {
                btnShowCount++;
                dlg.mBtnNeutral.setText(mNeutralButtonText);
                dlg.mBtnNeutral.setOnClickListener(convertDialogOnClickListener(dlg, mNeutralButtonListener, DialogInterface.BUTTON_NEUTRAL));
            } else {
                dlg.mBtnNeutral.setVisibility(View.GONE);
            }
            // With no button text at all, the whole bar is hidden, so no empty row of buttons is
            // left at the bottom.
            if (btnShowCount < 1) {
                dlg.mLyButtons.setVisibility(View.GONE);
            }
        }

    }

}
