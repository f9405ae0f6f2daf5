/*
 * Holds a gathering's parsed configuration (resource URLs, the feature list and a sharing flag)
 * and works out which data resources the sync needs. Two static tables drive it: RESOURCE_MAPPINGS
 * lists each resource that can be mapped, and FEATURE_DESCRIPTORS gives each known feature ID its
 * feature class, activity and menu icon. onConfigurationLoaded must run first, because it stores
 * the gathering, builds the FeatureList and adds disabled stubs for features the configuration
 * leaves out. After that, getResourceDependencies, getDependentResources and getUnusedResources
 * each build their result on first call, cache it in a transient field and build on one another.
 */
package com.zenmebex.android.data.configuration;

import com.zenmebex.android.Application;
import com.zenmebex.android.R;
import com.zenmebex.android.activities.AttendeeListActivity;
import com.zenmebex.android.activities.CalendarActivity;
import com.zenmebex.android.activities.ContactListActivity;
import com.zenmebex.android.activities.CustomLinkActivity;
import com.zenmebex.android.activities.EventListActivity;
import com.zenmebex.android.activities.ExhibitorListActivity;
import com.zenmebex.android.activities.HomeActivity;
import com.zenmebex.android.activities.InfoListActivity;
import com.zenmebex.android.activities.LeadListActivity;
import com.zenmebex.android.activities.LeaderboardActivity;
import com.zenmebex.android.activities.LinkListActivity;
import com.zenmebex.android.activities.MemberListActivity;
import com.zenmebex.android.activities.MessageListActivity;
import com.zenmebex.android.activities.MyCreditsListActivity;
import com.zenmebex.android.activities.NewsFeedListActivity;
import com.zenmebex.android.activities.PhotoListActivity;
import com.zenmebex.android.activities.PollListActivity;
import com.zenmebex.android.activities.PostListActivity;
import com.zenmebex.android.activities.PosterListActivity;
import com.zenmebex.android.activities.ProfileActivity;
import com.zenmebex.android.activities.RegistrationActivity;
import com.zenmebex.android.activities.ScheduledEventListActivity;
import com.zenmebex.android.activities.SiteMapListActivity;
import com.zenmebex.android.activities.SpeakerListActivity;
import com.zenmebex.android.activities.SurveyListActivity;
import com.zenmebex.android.activities.TaskListActivity;
import com.zenmebex.android.activities.VideoListActivity;
import com.zenmebex.android.data.IMapping;
import com.zenmebex.android.data.ResourceDependency;
import com.zenmebex.android.data.mappings.AssignedEventMapping;
import com.zenmebex.android.data.mappings.AttendeeMapping;
import com.zenmebex.android.data.mappings.AttendeeProfileMapping;
import com.zenmebex.android.data.mappings.BadgeAwardMapping;
import com.zenmebex.android.data.mappings.BadgeMapping;
import com.zenmebex.android.data.mappings.CategoryMapping;
import com.zenmebex.android.data.mappings.CheckInMapping;
import com.zenmebex.android.data.mappings.CompletedTaskMapping;
import com.zenmebex.android.data.mappings.ContactMapping;
import com.zenmebex.android.data.mappings.CreditAwardMapping;
import com.zenmebex.android.data.mappings.EventMapping;
import com.zenmebex.android.data.mappings.ExhibitorMapping;
import com.zenmebex.android.data.mappings.FavoritedEventMapping;
import com.zenmebex.android.data.mappings.FavoritedExhibitorMapping;
import com.zenmebex.android.data.mappings.InfoMapping;
import com.zenmebex.android.data.mappings.LeadMapping;
import com.zenmebex.android.data.mappings.LinkMapping;
import com.zenmebex.android.data.mappings.LocationMapping;
import com.zenmebex.android.data.mappings.MeetingMapping;
import com.zenmebex.android.data.mappings.MemberMapping;
import com.zenmebex.android.data.mappings.MemberProfileMapping;
import com.zenmebex.android.data.mappings.MessageMapping;
import com.zenmebex.android.data.mappings.NewsFeedMapping;
import com.zenmebex.android.data.mappings.NoteMapping;
import com.zenmebex.android.data.mappings.PersonalEventMapping;
import com.zenmebex.android.data.mappings.PollMapping;
import com.zenmebex.android.data.mappings.SiteMapMapping;
import com.zenmebex.android.data.mappings.SpeakerMapping;
import com.zenmebex.android.data.mappings.SurveyMapping;
import com.zenmebex.android.data.mappings.SurveyResponseMapping;
import com.zenmebex.android.data.mappings.TaskMapping;
import com.zenmebex.android.data.mappings.TweetMapping;
import com.zenmebex.android.data.mappings.VideoMapping;
import com.zenmebex.android.util.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GatheringConfiguration {

    // These mappings define some dependencies for the properties in the
    // supporting resources. The key must match a resource in the config JSON.
    final static Map<String, IMapping> RESOURCE_MAPPINGS = new HashMap<String, IMapping>(32);
    static {
        RESOURCE_MAPPINGS.put("assigned_events",    new AssignedEventMapping());
        RESOURCE_MAPPINGS.put("attendees",          new AttendeeMapping());
        RESOURCE_MAPPINGS.put("attendee_profile",   new AttendeeProfileMapping());
        RESOURCE_MAPPINGS.put("badges",             new BadgeMapping());
        RESOURCE_MAPPINGS.put("badge_awards",       new BadgeAwardMapping());
        RESOURCE_MAPPINGS.put("categories",         new CategoryMapping());
        RESOURCE_MAPPINGS.put("check_ins",          new CheckInMapping());
        RESOURCE_MAPPINGS.put("completed_tasks",    new CompletedTaskMapping());
        RESOURCE_MAPPINGS.put("contacts",           new ContactMapping());
        RESOURCE_MAPPINGS.put("events",             new EventMapping());
        RESOURCE_MAPPINGS.put("exhibitors",         new ExhibitorMapping());
        RESOURCE_MAPPINGS.put("favorited_events",   new FavoritedEventMapping());
        RESOURCE_MAPPINGS.put("favorited_exhibitors", new FavoritedExhibitorMapping());
        RESOURCE_MAPPINGS.put("infos",              new InfoMapping());
        RESOURCE_MAPPINGS.put("leads",              new LeadMapping());
        RESOURCE_MAPPINGS.put("links",              new LinkMapping());
        RESOURCE_MAPPINGS.put("locations",          new LocationMapping());
        RESOURCE_MAPPINGS.put("meetings",           new MeetingMapping());
        RESOURCE_MAPPINGS.put("members",            new MemberMapping());
        RESOURCE_MAPPINGS.put("member_profile",     new MemberProfileMapping());
        RESOURCE_MAPPINGS.put("messages",           new MessageMapping());
        RESOURCE_MAPPINGS.put("credit_awards",      new CreditAwardMapping());
        RESOURCE_MAPPINGS.put("news_feeds",         new NewsFeedMapping());
        RESOURCE_MAPPINGS.put("notes",              new NoteMapping());
        RESOURCE_MAPPINGS.put("personal_events",    new PersonalEventMapping());
        RESOURCE_MAPPINGS.put("polls",              new PollMapping());
        RESOURCE_MAPPINGS.put("speakers",           new SpeakerMapping());
        RESOURCE_MAPPINGS.put("surveys",            new SurveyMapping());
        RESOURCE_MAPPINGS.put("survey_responses",   new SurveyResponseMapping());
        RESOURCE_MAPPINGS.put("site_maps",          new SiteMapMapping());
        RESOURCE_MAPPINGS.put("tasks",              new TaskMapping());
        RESOURCE_MAPPINGS.put("tweets",             new TweetMapping());
        RESOURCE_MAPPINGS.put("videos",             new VideoMapping());
    }

    /**
     * Each entry pairs a feature ID with the class used to create a disabled stub, the activity
     * class and the menu icon; "meetings" and "notes" have no activity class. After
     * onConfigurationLoaded, featureList has a Feature for every ID here unless creating its stub
     * failed.
     */
    final static HashMap<String, FeatureDescriptor> FEATURE_DESCRIPTORS = new HashMap<String, FeatureDescriptor>(28);
    static {
        FEATURE_DESCRIPTORS.put("attendees",     new FeatureDescriptor(AttendeesFeature.class,    AttendeeListActivity.class,         R.drawable.menu_icon_attendees));
        FEATURE_DESCRIPTORS.put("calendar",      new FeatureDescriptor(EventsFeature.class,       CalendarActivity.class,             R.drawable.menu_icon_calendar));
        FEATURE_DESCRIPTORS.put("contacts",      new FeatureDescriptor(BasicFeature.class,        ContactListActivity.class,          R.drawable.menu_icon_contacts));
        FEATURE_DESCRIPTORS.put("custom_link",   new FeatureDescriptor(CustomLinkFeature.class,   CustomLinkActivity.class,           R.drawable.menu_icon_custom_link));
        FEATURE_DESCRIPTORS.put("events",        new FeatureDescriptor(EventsFeature.class,       EventListActivity.class,            R.drawable.menu_icon_events));
        FEATURE_DESCRIPTORS.put("exhibitors",    new FeatureDescriptor(ExhibitorsFeature.class,   ExhibitorListActivity.class,        R.drawable.menu_icon_exhibitors));
        FEATURE_DESCRIPTORS.put("gaming",        new FeatureDescriptor(BasicFeature.class,        LeaderboardActivity.class,          R.drawable.menu_icon_leaderboard));
        FEATURE_DESCRIPTORS.put("home",          new FeatureDescriptor(HomeFeature.class,         HomeActivity.class,                 R.drawable.menu_icon_home));
        FEATURE_DESCRIPTORS.put("infos",         new FeatureDescriptor(BasicFeature.class,        InfoListActivity.class,             R.drawable.menu_icon_infos));
        FEATURE_DESCRIPTORS.put("leads",         new FeatureDescriptor(BasicFeature.class,        LeadListActivity.class,             R.drawable.menu_icon_leads));
        FEATURE_DESCRIPTORS.put("links",         new FeatureDescriptor(BasicFeature.class,        LinkListActivity.class,             R.drawable.menu_icon_links));
        FEATURE_DESCRIPTORS.put("meetings",      new FeatureDescriptor(BasicFeature.class,        null,                               R.drawable.menu_icon_calendar));
        FEATURE_DESCRIPTORS.put("members",       new FeatureDescriptor(MembersFeature.class,      MemberListActivity.class,           R.drawable.menu_icon_members));
        FEATURE_DESCRIPTORS.put("messages",      new FeatureDescriptor(MessagesFeature.class,     MessageListActivity.class,          R.drawable.menu_icon_messages));
        FEATURE_DESCRIPTORS.put("my_credits",    new FeatureDescriptor(MyCreditsFeature.class,    MyCreditsListActivity.class,        R.drawable.menu_icon_my_credits));
        FEATURE_DESCRIPTORS.put("news_feeds",    new FeatureDescriptor(BasicFeature.class,        NewsFeedListActivity.class,         R.drawable.menu_icon_news));
        FEATURE_DESCRIPTORS.put("notes",         new FeatureDescriptor(BasicFeature.class,        null,                               R.drawable.menu_icon_notes));
        FEATURE_DESCRIPTORS.put("photos",        new FeatureDescriptor(PhotosFeature.class,       PhotoListActivity.class,            R.drawable.menu_icon_photos));
        FEATURE_DESCRIPTORS.put("polls",         new FeatureDescriptor(BasicFeature.class,        PollListActivity.class,             R.drawable.menu_icon_polls));
        FEATURE_DESCRIPTORS.put("posts",         new FeatureDescriptor(PostsFeature.class,        PostListActivity.class,             R.drawable.menu_icon_posts));
        FEATURE_DESCRIPTORS.put("posters",       new FeatureDescriptor(BasicFeature.class,        PosterListActivity.class,           R.drawable.menu_icon_posters));
        FEATURE_DESCRIPTORS.put("profile",       new FeatureDescriptor(ProfileFeature.class,      ProfileActivity.class,              R.drawable.menu_icon_account));
        FEATURE_DESCRIPTORS.put("registration",  new FeatureDescriptor(RegistrationFeature.class, RegistrationActivity.class,         R.drawable.menu_icon_register));
        FEATURE_DESCRIPTORS.put("schedule",      new FeatureDescriptor(ScheduleFeature.class,     ScheduledEventListActivity.class,   R.drawable.menu_icon_my_schedule));
        FEATURE_DESCRIPTORS.put("site_maps",     new FeatureDescriptor(BasicFeature.class,        SiteMapListActivity.class,          R.drawable.menu_icon_maps));
        FEATURE_DESCRIPTORS.put("speakers",      new FeatureDescriptor(BasicFeature.class,        SpeakerListActivity.class,          R.drawable.menu_icon_speakers));
        FEATURE_DESCRIPTORS.put("surveys",       new FeatureDescriptor(BasicFeature.class,        SurveyListActivity.class,           R.drawable.menu_icon_surveys));
        FEATURE_DESCRIPTORS.put("tasks",         new FeatureDescriptor(TasksFeature.class,        TaskListActivity.class,             R.drawable.menu_icon_tasks));
        FEATURE_DESCRIPTORS.put("videos",        new FeatureDescriptor(BasicFeature.class,        VideoListActivity.class,            R.drawable.menu_icon_videos));
    }

    /**
     * Returns null for an ID with no descriptor.
     */
    public static FeatureDescriptor getFeatureDescriptor(String featureId) {
        return FEATURE_DESCRIPTORS.get(featureId);
    }

    /**
     * These three non-transient fields come from the parsed configuration. The transient fields
     * below are built after loading and are left out of serialization.
     */
    ResourceUrlMap  resource_urls;
    List<Feature>   features;
    /**
     * Boxed so that an absent value stays null; isSharingEnabled treats null as false.
     */
    Boolean         sharing_enabled;
    /**
     * Set only by onConfigurationLoaded and null until then, so getFeatures and everything built
     * from it need that call first.
     */
    transient FeatureList                   featureList;
    /**
     * These caches, like resourceDependencies, are built once and never rebuilt, so changes to the
     * features made after the first call do not show up in them.
     */
    transient Set<ResourceDependency>       dependentResources;
    transient Set<ResourceDependency>       unusedResources;
    transient Map<String, ResourceDependency> resourceDependencies;
    transient Gathering                     gathering;

    /**
     * Builds the dependent set on first use, then scans it linearly by resource ID. For example,
     * "events" gives true only if an enabled feature lists "events" and "events" is a key in
     * RESOURCE_MAPPINGS.
     */
    public boolean isDependentResource(String resourceId) {
        for (ResourceDependency resourceDependency : getDependentResources()) {
            if (resourceDependency.getResourceId().equals(resourceId)) {
                return true;
            }
        }
        return false;
    }

    public Boolean isSharingEnabled() {
        return sharing_enabled != null ? sharing_enabled : false;
    }

    public FeatureList getFeatures() {
        return featureList;
    }

    public URI getResourceUri(String resourceId) {
        return resource_urls.getUri(resourceId);
    }

    /**
     * Lets resource_urls build the URI for one entity ID of the given resource.
     */
    public URI getResourceUri(String resourceId, long entityId) {
        return resource_urls.getUri(resourceId, entityId);
    }

    /**
     * Goes through the resources listed by each enabled feature and resolves each ID through
     * getResourceDependencies. IDs with no mapping are logged and skipped. Because the result is a
     * set, a resource listed by several features is stored once: two enabled features that both
     * list "events" add one dependency.
     */
    public Set<ResourceDependency> getDependentResources() {
        if (dependentResources == null) {
            Map<String, ResourceDependency> supportedDependencies = getResourceDependencies();
            // Sized to the number of mapped resources, which is the most this set can ever hold.
            dependentResources = new HashSet<ResourceDependency>(supportedDependencies.size());
            for (Feature feature : getFeatures().getEnabled()) {
                for (String resourceId : feature.getResources()) {
                    ResourceDependency dependency = supportedDependencies.get(resourceId);
                    if (dependency == null) {
                        Log.i("com.example.app.GatheringConfiguration", "Feature '" + feature.getId() +
                            "' depends on unsupported resource '" + resourceId +
                            "' and will not be included in the gathering sync.");
                    } else {
                        // Adds the same instance held in resourceDependencies, which
                        // getUnusedResources relies on when it calls contains.
                        dependentResources.add(dependency);
                    }
                }
            }
        }
        return dependentResources;
    }

    /**
     * Returns null for a resource ID that is not a key in RESOURCE_MAPPINGS.
     */
    public ResourceDependency getResourceDependency(String resourceId) {
        return getResourceDependencies().get(resourceId);
    }

    /**
     * Returns the mapped dependencies that no enabled feature uses. For example, if enabled
     * features list only "events" and "speakers", the result holds the other 31 of the 33
     * dependencies.
     */
    public Set<ResourceDependency> getUnusedResources() {
        if (unusedResources == null) {
            Set<ResourceDependency> usedResources = getDependentResources();
            unusedResources = new HashSet<ResourceDependency>(getResourceDependencies().size());
            for (ResourceDependency dependency : getResourceDependencies().values()) {
                // Both sets hold instances taken from the same cached map, so contains finds every
                // dependency in use.
                if (!usedResources.contains(dependency)) {
                    unusedResources.add(dependency);
                }
            }
        }
        return unusedResources;
    }

    /**
     * Creates one ResourceDependency per RESOURCE_MAPPINGS key from the stored gathering, the key,
     * the key's URI from resource_urls and the mapping. It reads the gathering field, so it
     * expects onConfigurationLoaded to have run before its first call; after that the map is
     * reused.
     */
    Map<String, ResourceDependency> getResourceDependencies() {
        if (resourceDependencies == null) {
            resourceDependencies = new HashMap<String, ResourceDependency>(RESOURCE_MAPPINGS.size());
            for (Map.Entry<String, IMapping> mappingEntry : RESOURCE_MAPPINGS.entrySet()) {
                String resourceId = mappingEntry.getKey();
                resourceDependencies.put(resourceId, new ResourceDependency(
                    gathering, resourceId, getResourceUri(resourceId), mappingEntry.getValue()));
            }
        }
        return resourceDependencies;
    }

    /**
     * Runs once after parsing and before any lookup of features or resources.
     */
    void onConfigurationLoaded(Application application, Gathering gathering) {
        // Kept so that getResourceDependencies can pass it to each ResourceDependency.
        this.gathering = gathering;

        features.removeAll(Collections.singleton(null)); // Drop null entries from the parsed list
        // Sized to the descriptor count because the loop below adds a stub for every descriptor ID
        // that the configuration does not include.
        featureList = new FeatureList(FEATURE_DESCRIPTORS.size());
        // Configured features come first, in parsed order, and stubs follow in HashMap iteration
        // order, which is not defined. Configured IDs that have no descriptor also stay in the
        // list.
        featureList.addAll(features);

        // Create 'disabled' feature stubs so that the app gracefully ignores missing
        // features. This keeps parts of the system in sync with the parsed configuration.
        for (Map.Entry<String, FeatureDescriptor> entry : FEATURE_DESCRIPTORS.entrySet()) {
            // A configured feature is used in place of its stub, so a descriptor ID is added only
            // once here.
            if (featureList.hasFeature(entry.getKey())) {
                continue;
            }
            FeatureDescriptor featureDescriptor = entry.getValue();
            try {
                // newInstance needs an accessible no-argument constructor, and the cast needs the
                // descriptor's feature class to be a BasicFeature or a subclass of it.
                BasicFeature disabledFeature = (BasicFeature) featureDescriptor.getFeatureClass().newInstance();
                disabledFeature.initializeDisabledFeature(entry.getKey(), featureDescriptor);
                featureList.add(disabledFeature);
            } catch (InstantiationException e) {
                Log.printStackTrace(e);
            } catch (IllegalAccessException e) {
                Log.printStackTrace(e);
            }
        }
    }

    /**
     * A list of features that can be looked up by ID, with cached subsets for enabled features and
     * navigation features.
     */
    public static class FeatureList extends ArrayList<Feature> {
        /**
         * Both are filled on the first call to their getter and never cleared, so features added
         * to the list afterwards do not appear in them.
         */
        private List<Feature> enabledFeatures;
        private List<Feature> navigationFeatures;

        public FeatureList(int size) {
            super(size);
        }

        /**
         * Scans linearly and returns the first feature with a matching ID. An unknown ID throws
         * IllegalArgumentException instead of returning null.
         */
        public Feature get(String featureId) {
            for (Feature feature : this) {
                if (feature.getId().equals(featureId)) {
                    return feature;
                }
            }
            throw new IllegalArgumentException("Feature '" + featureId + "' not supported!");
        }

        /**
         * Adds a type check to the ID lookup: asking for "contacts" as a HomeFeature throws, and
         * the message names the actual class, when that entry is a plain BasicFeature.
         */
        public <T extends Feature> T get(String featureId, Class<T> featureClass) {
            Feature feature = get(featureId);
            if (!featureClass.isInstance(feature)) {
                throw new IllegalArgumentException("The feature '" + featureId +
                    "' is not registered in FEATURE_DESCRIPTORS as a " + featureClass + ". " +
                    "It is " + feature.getClass());
            }
            // This unchecked cast cannot fail, because isInstance has just passed.
            return (T) feature;
        }

        /**
         * Resolves the IDs in order and keeps duplicates. The first unknown ID throws, so no
         * partial list is ever returned.
         */
        public List<Feature> get(List<String> featureIds) {
            List<Feature> matchingFeatures = new ArrayList<Feature>(featureIds.size());
            for (String featureId : featureIds) {
                matchingFeatures.add(get(featureId));
            }
            return matchingFeatures;
        }

        /**
         * Keeps list order and is built once on the first call.
         */
        public List<Feature> getEnabled() {
            if (enabledFeatures == null) {
                enabledFeatures = new ArrayList<Feature>(this.size());
                for (Feature feature : this) {
                    if (feature.isEnabled()) {
                        enabledFeatures.add(feature);
                    }
                }
            }
            return enabledFeatures;
        }

        /**
         * Keeps the enabled features that contribute navigation, in the order of getEnabled, and
         * is built once.
         */
        public List<Feature> getNavigation() {
            if (navigationFeatures == null) {
                navigationFeatures = new ArrayList<Feature>(this.size());
                for (Feature feature : getEnabled()) {
                    if (feature.isContributeNavigation()) {
                        navigationFeatures.add(feature);
                    }
                }
            }
            return navigationFeatures;
        }

        /**
         * Matches IDs the same way as get(String) but returns false instead of throwing;
         * onConfigurationLoaded uses it to decide which stubs to add.
         */
        public boolean hasFeature(String featureId) {
            for (Feature feature : this) {
                if (feature.getId().equals(featureId)){
                    return true;
                }
            }
            return false;
        }
    }
}
