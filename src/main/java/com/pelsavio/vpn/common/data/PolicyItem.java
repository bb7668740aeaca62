/*
 * Immutable-looking value object for one policy entry: a type string, group, integer policy, item
 * string and optional uid. The constructors set every field, and only uid can change later through
 * setUID. toString flattens all five fields for logging.
 */
package com.pelsavio.vpn.common.data;

import java.io.Serializable;

public class PolicyItem implements Serializable {

    /**
     * Sentinel meaning no uid has been attached yet.
     */
    public static final int UID_INVALID = -1;

    /**
     * The constants match the two top-level policy keys, but the type field is stored as a plain
     * String rather than this enum.
     */
    public enum TYPE_E {
        Domain,
        AppPolicy,
    }

    private String type;
    private String group;
    private int policy;
    private String item;
    /**
     * Initialised to -1 so the four-argument constructor leaves the uid unset.
     */
    private int uid = UID_INVALID;

    public PolicyItem(String type, String group, int policy, String item) {
        this.type = type;
        this.group = group;
        this.policy = policy;
        this.item = item;

    }

    public PolicyItem(String type, String group, int policy, String item, int uid) {
        this(type, group, policy, item);
        this.uid = uid;
    }

    public void setUID(int uid) {
        this.uid = uid;
    }

    public String getType() {
        return type;
    }

    public String getGroup() {
        return group;
    }

    public int getPolicy() {
        return policy;
    }

    public String getItem() {
        return item;
    }

    public int getUID() {
        return uid;
    }

    @Override
    public String toString() {
        return "type=" + type + "; group=" + group + "; policy=" + policy + "; item=" + item + "; uid=" + uid;
    }

}
