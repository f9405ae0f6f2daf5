package com.zenmebex.android.data.configuration;

import java.util.HashMap;

// Images keyed by name.
public class ImageMap extends HashMap<String, Image> {
}
