/*
 * A layout that shows the chosen server location as a text label, plus an adapter that draws each
 * server row in a list with selected, recommended, maintenance and flag markers. updateServerList
 * fills the static SERVERS list and sets the selected code. The label text is always derived from
 * that code through ServerListHelper.convertCode2Name. The selected code and the first recommended
 * server survive view recreation through SavedState. The adapter keeps its own selected code and
 * recommendation, apart from the spinner's, so callers must update both.
 */
package com.pelsavio.uicomponent;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.pelsavio.model.Server;
import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.ServerListHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ServerLocationSpinner extends ConstraintLayout {

    /**
     * Static, so it is shared by every instance; the last updateServerList call from any spinner
     * decides its contents.
     */
    public static List<Server> SERVERS = new ArrayList<>();
    private TextView mSelected;
    private String recommendedServer;
    private String recommendedServer2nd;
    private String selectedServerCode;

    public ServerLocationSpinner(Context context) {
        this(context, null);
    }

    public ServerLocationSpinner(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflating with this as the root attaches the layout's views as children of this view, which
     * is why findViewById on this can locate the label right after.
     */
    public ServerLocationSpinner(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_server_location, this);
        mSelected = findViewById(R.id.tv_selected_server_location);
    }

    /**
     * Clearing before addAll copies the caller's elements into SERVERS instead of keeping the
     * caller's list, so later additions to that list are not seen here.
     */
    public void updateServerList(List<Server> servers, String selectedServer) {
        SERVERS.clear();
        SERVERS.addAll(servers);
        this.selectedServerCode = selectedServer;
        updateSelectionContent();
    }

    public void setRecommendedServer(String text) {
        this.recommendedServer = text;
    }

    @Nullable
    public String getRecommendedServer() {
        return recommendedServer;
    }

    public void setRecommendedServer2nd(String text) {
        this.recommendedServer2nd = text;
    }

    @Nullable
    public String getRecommendedServer2nd() {
        return recommendedServer2nd;
    }

    @Nullable
    public String getSelectedServerCode() {
        return selectedServerCode;
    }

    /**
     * Null or empty codes are rejected: setSelectedServerCode("") returns false and leaves the
     * previous selection and label in place.
     */
    public boolean setSelectedServerCode(String serverCode) {
        if (!TextUtils.isEmpty(serverCode)) {
            this.selectedServerCode = serverCode;
            updateSelectionContent();
            return true;
        }
        return false;
    }

    /**
     * Only the label colour changes; true picks the disabled colour, false the normal one, and the
     * selection itself stays as it is.
     */
    public void setServerMaintained(boolean maintained) {
        mSelected.setTextColor(ContextCompat.getColor(getContext(), maintained ?
                R.color.disabled_text_color : R.color.normal_text_color));
    }

    private void updateSelectionContent() {
        // Guards against the label lookup having found nothing, since this is also reached from
        // restore and setter paths.
        if (mSelected != null) {
            mSelected.setText(ServerListHelper.convertCode2Name(selectedServerCode));
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the selected code and the first recommendation are saved; recommendedServer2nd is
        // not part of SavedState.
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.selected = selectedServerCode;
        savedState.recommended = recommendedServer;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State not produced by onSaveInstanceState here goes straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // A null saved value does not overwrite the current field, so a value set earlier survives
        // a restore that carried none.
        if (savedState.selected != null) {
            selectedServerCode = savedState.selected;
            updateSelectionContent();
        }
        if (savedState.recommended != null) {
            recommendedServer = savedState.recommended;
        }
    }

    private static class SavedState extends BaseSavedState {
        /**
         * The framework uses CREATOR to rebuild SavedState from a Parcel during restore.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private String selected;
        private String recommended;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Read order must mirror writeToParcel, recommended first and then selected; changing the
         * order on only one side would swap the two values after restore.
         */
        private SavedState(Parcel in) {
            super(in);
            recommended = in.readString();
            selected = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(recommended);
            out.writeString(selected);
        }
    }

    public static class LocationSpinnerAdapter extends BaseAdapter {

        private String selectedServerCode;
        private String recommend;
        private List<Server> serverList;
        private final Context context;

        public LocationSpinnerAdapter(Context context) {
            this.context = context;
        }

        /**
         * Reports zero rows until setServers has been given a non-null list.
         */
        @Override public int getCount() {
            return serverList == null ? 0 : serverList.size();
        }

        @Override public Server getItem(int position) {
            return serverList.get(position);
        }

        @Override public long getItemId(int position) {
            return position;

        }

        /**
         * Rows are recycled: a new view gets a ViewHolder stored as its tag, and a reused view
         * gets its holder back from that tag, so every field below must be set on each call.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server_location, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Server server = getItem(position);

            // The selected mark needs a matching server code and a server not under maintenance;
            // the recommend mark compares recommend with the server name, not its code.
            holder.mImgSelected.setVisibility(!server.getMaintained() && TextUtils.equals(server.getServerCode(), selectedServerCode) ? View.VISIBLE : View.GONE);
            holder.mImgRecommend.setVisibility(TextUtils.equals(recommend, server.getServerName()) && !server.getMaintained() ? View.VISIBLE : View.GONE);
            holder.mTvLocation.setText(server.getServerName());
            if (server.getMaintained()) {
                holder.mTvLocation.setTextColor(ContextCompat.getColor(context, R.color.disabled_text_color));
                holder.mTvMaintained.setVisibility(View.VISIBLE);
            } else {
                holder.mTvLocation.setTextColor(ContextCompat.getColor(context, R.color.normal_text_color));
                holder.mTvMaintained.setVisibility(View.GONE);
            }

            // The flag is looked up by resource name, e.g. country code "us" gives "flag_us"; a
            // positive id counts as found.
            int flagId = Utils.getDrawableResource(context, "flag_" + server.getCountryCode());
            if (flagId > 0) {
                holder.mImgFlag.setImageResource(flagId);
            } else {
                // A transparent drawable clears any flag left over from a recycled row.
                holder.mImgFlag.setImageDrawable(new ColorDrawable(0));
            }

            return convertView;
        }

        public void setServers(List<Server> serverList) {
            this.serverList = serverList;
        }

        /**
         * Holds a server name that getView compares with getServerName; no notifyDataSetChanged
         * here, so visible rows change only on their next redraw.
         */
        public void setRecommendPosition(String position) {
            recommend = position;
        }

        /**
         * Redraws only when the code actually changes, so repeating the same code does nothing.
         */
        public void setSelectedServerCode(String selectedServerCode) {
            if (!TextUtils.equals(this.selectedServerCode, selectedServerCode)) {
                this.selectedServerCode = selectedServerCode;
                notifyDataSetChanged();
            }
        }

        /**
         * Needs setServers to have been called first. It changes Server objects in the held list
         * and sorts that list in place, so the list given to setServers is reordered too; servers
         * are only ever marked maintained here, never cleared.
         */
        public void updateMaintenanceServers(Set<String> serverList) {
            Log.d(getClass().getSimpleName(), "updateMaintenanceServers");
            for (int i = 0; i < this.serverList.size(); i++) {
                Server server = this.serverList.get(i);
                if (serverList.contains(server.getServerCode())) {
                    Log.d(getClass().getSimpleName(), server.getServerCode());
                    server.setMaintained(true);
                }
            }
            Collections.sort(this.serverList, new ServerListHelper.MaintenanceCmp());
            notifyDataSetChanged();
        }

    }

    /**
     * Caches a row's child views so getView skips repeated lookups on recycled rows.
     */
    static class ViewHolder {
        TextView mTvLocation;
        TextView mImgRecommend;
        ImageView mImgSelected;
        ImageView mImgFlag;
        TextView mTvMaintained;

        ViewHolder(View itemView) {
            mTvLocation = itemView.findViewById(R.id.text_location);
            mImgRecommend = itemView.findViewById(R.id.img_recommend);
            mImgSelected = itemView.findViewById(R.id.img_selected);
            mImgFlag = itemView.findViewById(R.id.img_flag);
            mTvMaintained = itemView.findViewById(R.id.text_maintained);
        }
    }

}
