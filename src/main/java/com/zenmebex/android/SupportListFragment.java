package com.zenmebex.android;

import android.support.v4.app.ListFragment;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.configuration.GatheringConfiguration;
import com.zenmebex.android.data.configuration.GatheringDesign;
import com.zenmebex.android.data.configuration.MessagesFeature;

/**
 * Base of the app's list fragments: gives access to the application and to the gathering whose
 * rows the list shows.
 */
public class SupportListFragment extends ListFragment {

    int loaderIdCounter;

    public Application getGDApplication() {
        return (Application) getActivity().getApplication();
    }

    /**
     * The gathering the list belongs to; the active one unless a subclass says otherwise.
     */
    protected Gathering getGathering() {
        return getGDApplication().getActiveGathering();
    }

    public GatheringDesign getGatheringDesign() {
        return getGathering().getDesign();
    }

    public GatheringConfiguration getGatheringConfiguration() {
        return getGathering().getConfiguration();
    }

    public MessagesFeature getMessagesFeature() {
        return getGatheringConfiguration().getFeatures().get("messages", MessagesFeature.class);
    }

    /**
     * Ids are unique within this fragment's LoaderManager.
     */
    public int generateLoaderId() {
        return ++loaderIdCounter;
    }
}
