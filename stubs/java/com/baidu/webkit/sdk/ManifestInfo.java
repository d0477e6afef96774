/*
 * Stand-in for the embedded browser engine's ManifestInfo: a page's web app manifest, read from its
 * JSON text. Colours are ARGB ints (0 when missing); display is 1 browser, 2 minimal-ui,
 * 3 standalone, 4 fullscreen; icon URLs are absolute; mManifestExtra is the whole JSON text.
 */
package com.baidu.webkit.sdk;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ManifestInfo {

    private static final List<String> DISPLAYS = Arrays.asList("browser", "minimal-ui", "standalone", "fullscreen");

    public String mName;
    public int mThemeColor;
    public int mBgColor;
    public int mDisplay;
    public List<IconInfo> mIcons = new ArrayList<>();
    public String mManifestExtra;

    public static class IconInfo {
        public String mIconUrl;
        public String mIconType;
        public int mWidth1;
        public int mHeight1;
    }

    ManifestInfo(String manifestUrl, String text) throws JSONException, MalformedURLException {
        JSONObject json = new JSONObject(text);
        mManifestExtra = text;
        mName = json.optString("name", json.optString("short_name"));
        mThemeColor = parseColor(json.optString("theme_color"));
        mBgColor = parseColor(json.optString("background_color"));
        mDisplay = DISPLAYS.indexOf(json.optString("display", "browser")) + 1;
        JSONArray icons = json.optJSONArray("icons");
        for (int i = 0; icons != null && i < icons.length(); i++) {
            JSONObject icon = icons.getJSONObject(i);
            IconInfo info = new IconInfo();
            info.mIconUrl = new URL(new URL(manifestUrl), icon.optString("src")).toString();
            info.mIconType = icon.optString("type");
            String[] size = icon.optString("sizes").split("[xX ]");
            if (size.length >= 2) {
                try {
                    info.mWidth1 = Integer.parseInt(size[0]);
                    info.mHeight1 = Integer.parseInt(size[1]);
                } catch (NumberFormatException e) {
                    // "any" or a malformed size: left at 0
                }
            }
            mIcons.add(info);
        }
    }

    private static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) { // missing or not a colour
            return 0;
        }
    }
}
