/*
 * Combines the design's background color and its configured fragment CSS into one HTML style
 * element and puts it in front of HTML fragments. onConfigurationLoaded builds the element. Before
 * that call, or when neither the colors nor the fragment styles exist, prependFragmentStyles
 * returns its input unchanged.
 */
package com.zenmebex.android.data.configuration;

import android.text.TextUtils;

import com.zenmebex.android.Application;

public class GatheringDesign extends AppDesign {

    String fragment_styles;

    String fragmentStyleElement;

    public String getFragmentStyles() {
        return fragment_styles;
    }

    public String prependFragmentStyles(String html) {
        // Null or empty html is returned as it is, with no style element added.
        if (fragmentStyleElement != null && !TextUtils.isEmpty(html)) {
            return getFragmentStyleElement() + html;
        }
        return html;
    }

    void onConfigurationLoaded(Application application, Gathering gathering) {
        initializeFragmentStyleElement();
    }

    /**
     * For example, bg "#fff" with fragment_styles "p{margin:0}" produces "<style
     * type='text/css'>body{background:#fff;}p{margin:0}</style>". The colors field comes from
     * AppDesign.
     */
    void initializeFragmentStyleElement() {
        boolean hasFragmentStyles = !TextUtils.isEmpty(fragment_styles);
        if (colors != null || hasFragmentStyles) {
            StringBuilder styles = new StringBuilder("<style type='text/css'>");
            if (colors != null) {
                styles.append("body{background:");
                styles.append(colors.get("bg"));
                styles.append(";}");
            }
            if (hasFragmentStyles) {
                styles.append(fragment_styles);
            }
            styles.append("</style>");
            fragmentStyleElement = styles.toString();
        }
    }

    String getFragmentStyleElement() {
        return fragmentStyleElement;
    }
}
