/*
 * A list of group configurations with lookup by identifier, which is source followed by name.
 */
package com.zenmebex.android.data.configuration;

import java.util.ArrayList;

public class GroupList extends ArrayList<GroupConfiguration> {

    /**
     * Scans linearly and returns the first match, or null if there is none.
     */
    public GroupConfiguration get(String identifier) {
        for (GroupConfiguration groupConfiguration : this) {
            if (groupConfiguration.getIdentifier().equals(identifier)) {
                return groupConfiguration;
            }
        }
        return null;
    }
}
