/*
 * Configuration for the home feature: layout, images, headings, buttons and a rotating-message
 * limit, read through getters. A helper also picks which images to load ahead of time.
 */
package com.zenmebex.android.data.configuration;

import java.util.ArrayList;
import java.util.List;

public class HomeFeature extends BasicFeature {
    int                  layout;
    Image                logo_image;
    Image                banner_image;
    Image                fullpage_image;
    String               heading1;
    String               heading2;
    String               heading3;
    List<String>         buttons;
    List<Image>          content_images;
    int                  rotating_messages_limit;

    public List<String> getButtons() {
        return buttons;
    }

    /**
     * Builds a new list on each call, in fixed order: logo, banner, full-page image, then the
     * first content image, skipping nulls, so it holds at most four images. With only a banner and
     * three content images, it returns the banner and the first content image.
     */
    public List<Image> getImagesForPrefetch() {
        List<Image> prefetchImages = new ArrayList<Image>();
        if (logo_image != null) {
            prefetchImages.add(logo_image);
        }
        if (banner_image != null) {
            prefetchImages.add(banner_image);
        }
        if (fullpage_image != null) {
            prefetchImages.add(fullpage_image);
        }
        // Only the first content image is prefetched.
        if (content_images != null && !content_images.isEmpty()) {
            prefetchImages.add(content_images.get(0));
        }
        return prefetchImages;
    }

    public String getHeading1(){
        return heading1;
    }

    public String getHeading2(){
        return heading2;
    }

    public String getHeading3(){
        return heading3;
    }

    public int getLayout() {
        return layout;
    }

    public Image getLogoImage() {
        return logo_image;
    }

    public Image getBannerImage() {
        return banner_image;
    }

    public Image getFullpageImage() {
        return fullpage_image;
    }

    public List<Image> getContentImages() {
        return content_images;
    }

    public int getRotatingMessageLimit() {
        return rotating_messages_limit;
    }
}
