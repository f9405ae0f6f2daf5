/*
 * Resolves named theme colors, letting hex strings stored in the map itself override built-in
 * values. getColor checks a per-instance cache, then the map's own entries, then the computed
 * table, then the default table, and caches what it finds. getDrawable wraps that color in a
 * ColorDrawable and caches it by name. Computed colors call back into getColor, so they follow any
 * override of the colors they are derived from.
 */
package com.zenmebex.android.data.configuration;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.zenmebex.android.util.UI;

import java.util.HashMap;
import java.util.Map;

public class ColorMap extends HashMap<String, String> {
    /**
     * Ties each text role to the key its color is stored under, so callers pass colorName to
     * getColor.
     */
    public enum TextColor {
        PRIMARY("primary_text"), SECONDARY("secondary_text"), TERTIARY("tertiary_text"), BODY("body_text"), MENU("menu_text"), BUTTON("button_text"), ACTION("action");
        public String colorName;

        TextColor(String colorName) {
            this.colorName = colorName;
        }
    }

    public static final Map<String, Integer> defaultColorValues = new HashMap<>();
    public static final Map<String, ColorComputation> computedColorValues;
    static {
        defaultColorValues.put("bg", 0xFF454548);
        defaultColorValues.put("embed_background", Color.TRANSPARENT);
        defaultColorValues.put("list_background", 0xFF454548);
        defaultColorValues.put("toolbar", 0xFF000000);
        defaultColorValues.put("selection", 0xFF5E5E63);
        defaultColorValues.put("button_bg", 0xFFDDDDDD);
        defaultColorValues.put("action", 0xFF00AEEF);
        defaultColorValues.put("menu_bg", 0xFF000000);

        defaultColorValues.put(TextColor.PRIMARY.colorName, 0xFFFFFFFF);
        defaultColorValues.put(TextColor.SECONDARY.colorName, 0xFFE8AF00);
        defaultColorValues.put(TextColor.TERTIARY.colorName, 0xFFAAAAAA);
        defaultColorValues.put(TextColor.BODY.colorName, 0xFFFFFFFF);
        defaultColorValues.put(TextColor.MENU.colorName, 0xFFFFFFFF);
        defaultColorValues.put(TextColor.BUTTON.colorName, 0xFF000000);
        // The key "action" was already put above, so this put replaces that entry.
        defaultColorValues.put(TextColor.ACTION.colorName, 0xFF00AEEF);
    }
    static {
        computedColorValues = new HashMap<>();
        // "inset_background" is derived from whatever "bg" resolves to for this map, so a custom
        // "bg" also changes it; isLightColor(bg) is passed as the third argument.
        computedColorValues.put("inset_background", new ColorComputation() {
            @Override
            public int compute(ColorMap self) {
                int bg = self.getColor("bg");
                return UI.offsetColor(bg, 0.1f, UI.isLightColor(bg));
            }
        });
    }

    /**
     * Per-instance caches: once a name is resolved, later changes to the map's entries are not
     * reread for that name.
     */
    Map<String, Integer> colorValues = new HashMap<>();
    Map<String, ColorDrawable> colorDrawables = new HashMap<>();
    public int getColor(String name) {
        Integer color = colorValues.get(name);
        if (color == null) {
            String customColorHex = get(name);
            if (customColorHex != null) {
                // Color.parseColor throws IllegalArgumentException if the stored string is not a
                // color it can parse.
                color = Color.parseColor(customColorHex);
            } else {
                ColorComputation computation = computedColorValues.get(name);
                if (computation != null) {
                    color = computation.compute(this);
                } else {
                    // A name found in none of the three sources gives null here, and intValue()
                    // then throws NullPointerException.
                    color = defaultColorValues.get(name).intValue();
                }
            }
            colorValues.put(name, color);
        }
        return color;
    }
    public ColorDrawable getDrawable(String name) {
        ColorDrawable drawable = colorDrawables.get(name);
        if (drawable == null) {
            // Every caller gets the same ColorDrawable instance for a name.
            drawable = new ColorDrawable(getColor(name));
            colorDrawables.put(name, drawable);
        }
        return drawable;
    }

    interface ColorComputation {
        public int compute(ColorMap colorMap);
    }
}
