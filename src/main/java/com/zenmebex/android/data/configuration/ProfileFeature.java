/*
 * Exposes three profile permission flags; each getter turns a missing (null) value into false, so
 * an absent setting leaves the capability off.
 */
package com.zenmebex.android.data.configuration;

public class ProfileFeature extends BasicFeature {
    Boolean profile_hideable;
    public Boolean profileHideable() { return (profile_hideable != null) ? profile_hideable : false; }

    Boolean profiles_editable;
    public Boolean profilesEditable() { return (profiles_editable != null) ? profiles_editable : false; }

    Boolean profiles_creatable;
    public Boolean profilesCreatable() { return (profiles_creatable != null) ? profiles_creatable : false; }
}
