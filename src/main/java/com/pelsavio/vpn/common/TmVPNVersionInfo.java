/*
 * Parcelable record that carries a package's id, name, version string and enabled flag (held as an
 * int) across binder calls.
 */
package com.pelsavio.vpn.common;

import android.os.Parcel;
import android.os.Parcelable;

public class TmVPNVersionInfo implements Parcelable {
    /**
     * VPNServiceVersion
     */
    private int id;
    private String pkg;
    private String version;
    private int isEnabled;

    @Override
    public int describeContents() {
        // No file descriptors are packed, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written as id, pkg, version, isEnabled, and CREATOR reads them in that same
        // order, so changing one side requires changing the other.
        dest.writeInt(id);
        dest.writeString(pkg);
        dest.writeString(version);
        dest.writeInt(isEnabled);
    }

    public void setId(int id){
        this.id = id;
    }
    
    public int getId(){
        return id;
    }
    
    public void setPkg(String pkg){
        this.pkg = pkg;
    }
    
    public void setVersion(String version) {
        this.version = version;
    }

    public String getPkg(){
        return pkg;
    }
    
    public String getVersion() {
        return version;
    }
    
    public void setEnable(int isEnabled) {
        this.isEnabled = isEnabled;
    }
   
    /**
     * Returns the raw int as passed to setEnable, not a boolean; this class gives no meaning to
     * particular values.
     */
    public int isEnable() {
        return isEnabled;
    }

    public static final Parcelable.Creator<TmVPNVersionInfo> CREATOR = new Parcelable.Creator<TmVPNVersionInfo>() {

        @Override
        public TmVPNVersionInfo createFromParcel(Parcel source) {
            int idx = source.readInt();
            String pkg = source.readString();
            String version = source.readString();
            int isEnabled = source.readInt();

            TmVPNVersionInfo info = new TmVPNVersionInfo();
            info.setId(idx);
            info.setPkg(pkg);
            info.setVersion(version);
            info.setEnable(isEnabled);
            return info;
        }

        @Override
        public TmVPNVersionInfo[] newArray(int size) {
            return new TmVPNVersionInfo[size];
        }
    };
}
