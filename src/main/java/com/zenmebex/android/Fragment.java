package com.zenmebex.android;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.configuration.GatheringDesign;

/**
 * Base of the app's plain fragments: gives access to the application and the active gathering.
 */
public class Fragment extends android.support.v4.app.Fragment {

    int loaderIdCounter;

    public Application getGDApplication() {
        return (Application) getActivity().getApplication();
    }

    protected Gathering getActiveGathering() {
        return getGDApplication().getActiveGathering();
    }

    public GatheringDesign getGatheringDesign() {
        return getActiveGathering().getDesign();
    }

    /**
     * Ids are unique within this fragment's LoaderManager.
     */
    public int generateLoaderId() {
        return ++loaderIdCounter;
    }
}
