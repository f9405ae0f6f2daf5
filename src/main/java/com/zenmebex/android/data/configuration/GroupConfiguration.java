/*
 * A Parcelable description of one grouping: its source, type, name, label and order strings. The
 * predicates compare source with "association", "attribute", "categories" or "favorites", and some
 * also check the name.
 */
package com.zenmebex.android.data.configuration;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupConfiguration implements Parcelable {
    String source;
    String type;
    String name;
    String label;
    String order;

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other mixes up the fields.
     */
    private GroupConfiguration(Parcel in) {
        source  = in.readString();
        type    = in.readString();
        name    = in.readString();
        label   = in.readString();
        order   = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Joins source and name with no separator, and a null name adds nothing. For example,
     * "attribute" with "city" gives "attributecity", and "favorites" with no name gives
     * "favorites"; GroupList.get matches on this value.
     */
    public String getIdentifier() {
        return source + (name == null ? "" : name);
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getSource() {
        return source;
    }

    public String getType() {
        return type;
    }

    /**
     * These predicates call equals on source, so they expect source to be non-null.
     */
    public boolean isAssociation() {
        return source.equals("association");
    }

    public boolean isAssociation(String named) {
        return isAssociation() && isNamed(named);
    }

    public boolean isAttribute() {
        return  source.equals("attribute");
    }

    public boolean isAttribute(String named) {
        return isAttribute() && isNamed(named);
    }

    public boolean isCategories() {
        return source.equals("categories");
    }

    public boolean isFavorites() {
        return source.equals("favorites");
    }

    /**
     * A null argument gives false, and a stored null name never matches.
     */
    public boolean isNamed(String name) {
        return name != null && name.equals(getName());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(source);
        parcel.writeString(type);
        parcel.writeString(name);
        parcel.writeString(label);
        parcel.writeString(order);
    }

    public static final Parcelable.Creator<GroupConfiguration> CREATOR = new Parcelable.Creator<GroupConfiguration>() {
        @Override
        public GroupConfiguration createFromParcel(Parcel in) {
            return new GroupConfiguration(in);
        }

        @Override
        public GroupConfiguration[] newArray(int size) {
            return new GroupConfiguration[size];
        }
    };
}
