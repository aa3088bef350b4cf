/*
 * Shows a one-page guide on keeping the app running in the background, with settings paths,
 * battery settings and a hint for locking the app in recents, each matched to the device's vendor.
 * onCreate first records that the guide was shown. It then resolves a brand key once, from a
 * vendor system class through reflection or else from Build.MANUFACTURER, and feeds that key into
 * switches that pick the header, the background-settings texts, the battery texts and the lock
 * hint. Every view lookup is null-checked, so a layout missing one of these ids just skips that
 * text.
 */
package com.fenvevia.ocean;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Locale;

import unnamed.GuideClickListener;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class HarmonyOsGuideActivity extends Activity {
    public static final int STABLE = 0;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_harmony_os_guide);
        // The "guide_shown" flag is written before any view is filled, so it is set even if the
        // guide is closed at once. apply() writes to disk asynchronously.
        getSharedPreferences("background_guide", MODE_PRIVATE).edit().putBoolean("guide_shown", true).apply();
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String brand = null;
        // HarmonyOS devices report their OS brand through a Huawei system class
        try {
            // The class exists only on some vendor builds. Elsewhere Class.forName throws, the
            // catch leaves brand null, and detection falls through to the manufacturer. getOsBrand
            // is static, hence invoke(null), and only the two exact spellings checked below count.
            // Any other value, or a result that is not a String, also leaves brand null.
            Method method = Class.forName("com.huawei.system.BuildEx").getMethod("getOsBrand");
            Object invoke = method.invoke(null);
            String osBrand = invoke instanceof String ? (String) invoke : null;
            if (Intrinsics.areEqual(osBrand, "harmony") || Intrinsics.areEqual(osBrand, "Harmony")) {
                brand = "harmony";
            }
        } catch (Exception e) {
        }
        // The substrings are checked in order and the first match wins. The final else always
        // assigns a value, so brand is non-null from here on. Example: a manufacturer that matches
        // none of the listed substrings becomes "generic", which reaches the default branch of
        // every switch below.
        if (brand == null) {
            if (StringsKt.contains(manufacturer, "xiaomi", false) || StringsKt.contains(manufacturer, "redmi", false)) {
                brand = "xiaomi";
            } else if (StringsKt.contains(manufacturer, "oppo", false)) {
                brand = "oppo";
            } else if (StringsKt.contains(manufacturer, "vivo", false)) {
                brand = "vivo";
            } else if (StringsKt.contains(manufacturer, "huawei", false) || StringsKt.contains(manufacturer, "honor", false)) {
                brand = "huawei";
            } else if (StringsKt.contains(manufacturer, "oneplus", false)) {
                brand = "oneplus";
            } else if (StringsKt.contains(manufacturer, "realme", false)) {
                brand = "realme";
            } else {
                brand = StringsKt.contains(manufacturer, "samsung", false) ? "samsung" : "generic";
            }
        }

        String title;
        // Three keys share one case group here and in the next two switches, so they always get
        // identical text. One key that has its own case in the later switches has none here, so it
        // gets the default title.
        switch (brand) {
            case "oneplus":
            case "realme":
            case "oppo":
                title = "\ud83d\udd0b OPPO/\u4e00\u52a0\u540e\u53f0\u8bbe\u7f6e";
                break;
            case "huawei":
                title = "\ud83d\udd0b \u534e\u4e3a\u540e\u53f0\u8fd0\u884c\u8bbe\u7f6e";
                break;
            case "xiaomi":
                title = "\ud83d\udd0b \u5c0f\u7c73\u540e\u53f0\u8fd0\u884c\u8bbe\u7f6e";
                break;
            case "vivo":
                title = "\ud83d\udd0b vivo \u540e\u53f0\u8fd0\u884c\u8bbe\u7f6e";
                break;
            case "harmony":
                title = "\ud83d\udd0b \u9e3f\u8499\u540e\u53f0\u8fd0\u884c\u8bbe\u7f6e";
                break;
            default:
                title = "\ud83d\udd0b \u540e\u53f0\u8fd0\u884c\u8bbe\u7f6e";
                break;
        }
        TextView headerView = findViewById(R.id.header_tip);
        if (headerView != null) {
            headerView.setText(title);
        }

        TextView settingsPathView = findViewById(R.id.settings_path_text);
        TextView settingsSearchPathView = findViewById(R.id.settings_search_path_text);
        TextView backgroundHintView = findViewById(R.id.background_hint_text);
        // The strings are declared without initial values, so every case must assign all three
        // before they are read below; Java's definite-assignment rule makes a missing assignment a
        // compile error.
        String settingsPath;
        String settingsSearchPath;
        String backgroundHint;
        switch (brand) {
            case "oneplus":
            case "realme":
            case "oppo":
                settingsPath = "\u8bbe\u7f6e \u2192 \u5e94\u7528\u7ba1\u7406 \u2192 \u6797\u67a2 \u2192 \u5e94\u7528\u6743\u9650";
                settingsSearchPath = "\u5f00\u542f\u300c\u81ea\u542f\u52a8\u300d\u300c\u5173\u8054\u542f\u52a8\u300d\u300c\u540e\u53f0\u8fd0\u884c\u300d";
                backgroundHint = "\u2705 \u5141\u8bb8\u81ea\u542f\u52a8\n\u2705 \u5141\u8bb8\u5173\u8054\u542f\u52a8\n\u2705 \u540e\u53f0\u8fd0\u884c";
                break;
            case "huawei":
                settingsPath = "\u8bbe\u7f6e \u2192 \u5e94\u7528\u548c\u670d\u52a1 \u2192 \u5e94\u7528\u542f\u52a8\u7ba1\u7406";
                settingsSearchPath = "\u627e\u5230\u300c\u6797\u67a2\u300d\uff0c\u9009\u62e9\u300c\u624b\u52a8\u7ba1\u7406\u300d";
                backgroundHint = "\u2705 \u5141\u8bb8\u81ea\u542f\u52a8\n\u2705 \u5141\u8bb8\u5173\u8054\u542f\u52a8\n\u2705 \u5141\u8bb8\u540e\u53f0\u6d3b\u52a8";
                break;
            case "xiaomi":
                settingsPath = "\u8bbe\u7f6e \u2192 \u5e94\u7528\u8bbe\u7f6e \u2192 \u5e94\u7528\u7ba1\u7406 \u2192 \u6797\u67a2";
                settingsSearchPath = "\u6253\u5f00\u300c\u81ea\u542f\u52a8\u300d\u300c\u540e\u53f0\u5f39\u51fa\u754c\u9762\u300d\u300c\u663e\u793a\u5728\u5176\u4ed6\u5e94\u7528\u7684\u4e0a\u5c42\u300d";
                backgroundHint = "\u2705 \u81ea\u542f\u52a8\n\u2705 \u540e\u53f0\u5f39\u51fa\u754c\u9762\n\u2705 \u663e\u793a\u5728\u5176\u4ed6\u5e94\u7528\u4e0a\u5c42";
                break;
            case "vivo":
                settingsPath = "\u8bbe\u7f6e \u2192 \u5e94\u7528\u4e0e\u6743\u9650 \u2192 \u5e94\u7528\u7ba1\u7406 \u2192 \u6797\u67a2";
                settingsSearchPath = "\u5f00\u542f\u300c\u81ea\u542f\u52a8\u300d\u300c\u540e\u53f0\u8fd0\u884c\u300d\u300c\u540e\u53f0\u5f39\u51fa\u754c\u9762\u300d";
                backgroundHint = "\u2705 \u81ea\u542f\u52a8\n\u2705 \u540e\u53f0\u8fd0\u884c\n\u2705 \u540e\u53f0\u5f39\u51fa\u754c\u9762";
                break;
            case "harmony":
                settingsPath = "\u8bbe\u7f6e \u2192 \u5e94\u7528\u548c\u670d\u52a1 \u2192 \u5e94\u7528\u542f\u52a8\u7ba1\u7406";
                settingsSearchPath = "\u627e\u5230\u300c\u6797\u67a2\u300d\uff0c\u70b9\u51fb\u53f3\u4fa7\u5f00\u5173\uff0c\u9009\u62e9\u300c\u624b\u52a8\u7ba1\u7406\u300d";
                backgroundHint = "\u2705 \u5141\u8bb8\u81ea\u542f\u52a8\n\u2705 \u5141\u8bb8\u5173\u8054\u542f\u52a8\n\u2705 \u5141\u8bb8\u540e\u53f0\u6d3b\u52a8";
                break;
            case "samsung":
                settingsPath = "\u8bbe\u7f6e \u2192 \u5e94\u7528\u7a0b\u5e8f \u2192 \u6797\u67a2";
                settingsSearchPath = "\u5f00\u542f\u300c\u5141\u8bb8\u540e\u53f0\u6d3b\u52a8\u300d\u300c\u5141\u8bb8\u5728\u540e\u53f0\u8fd0\u884c\u300d";
                backgroundHint = "\u2705 \u5141\u8bb8\u540e\u53f0\u6d3b\u52a8\n\u2705 \u540e\u53f0\u8fd0\u884c";
                break;
            default:
                settingsPath = "\u8bbe\u7f6e \u2192 \u5e94\u7528\u7ba1\u7406 \u2192 \u6797\u67a2";
                settingsSearchPath = "\u5f00\u542f\u300c\u81ea\u542f\u52a8\u300d\u300c\u540e\u53f0\u8fd0\u884c\u300d\u76f8\u5173\u6743\u9650";
                backgroundHint = "\u2705 \u81ea\u542f\u52a8\n\u2705 \u540e\u53f0\u8fd0\u884c";
                break;
        }
        if (settingsPathView != null) {
            settingsPathView.setText(settingsPath);
        }
        if (settingsSearchPathView != null) {
            settingsSearchPathView.setText(settingsSearchPath);
        }
        if (backgroundHintView != null) {
            backgroundHintView.setText(backgroundHint);
        }

        TextView batteryPathView = findViewById(R.id.battery_path_text);
        TextView batteryHintView = findViewById(R.id.battery_hint_text);
        String batteryPath;
        String batteryHint;
        // The brand grouping matches the switch above: three keys share one case, and an unmatched
        // key, including "generic", takes the default path and hint.
        switch (brand) {
            case "oneplus":
            case "realme":
            case "oppo":
                batteryPath = "\u8bbe\u7f6e \u2192 \u7535\u6c60 \u2192 \u5e94\u7528\u8017\u7535\u7ba1\u7406 / \u7535\u6c60\u4f18\u5316";
                batteryHint = "\u627e\u5230\u300c\u6797\u67a2\u300d\uff0c\u9009\u62e9\u300c\u5141\u8bb8\u540e\u53f0\u8fd0\u884c\u300d\u6216\u300c\u65e0\u9650\u5236\u300d";
                break;
            case "huawei":
                batteryPath = "\u8bbe\u7f6e \u2192 \u7535\u6c60 \u2192 \u5e94\u7528\u542f\u52a8\u7ba1\u7406 / \u7701\u7535\u6a21\u5f0f";
                batteryHint = "\u627e\u5230\u300c\u6797\u67a2\u300d\uff0c\u5173\u95ed\u300c\u81ea\u52a8\u7ba1\u7406\u300d\uff0c\u624b\u52a8\u5f00\u542f\u5168\u90e8\u9009\u9879\uff1b\u7701\u7535\u6a21\u5f0f\u4e2d\u8bbe\u4e3a\u300c\u65e0\u9650\u5236\u300d";
                break;
            case "xiaomi":
                batteryPath = "\u8bbe\u7f6e \u2192 \u7701\u7535\u4e0e\u7535\u6c60 \u2192 \u5e94\u7528\u7701\u7535\u7b56\u7565 / \u7535\u6c60\u4f18\u5316";
                batteryHint = "\u627e\u5230\u300c\u6797\u67a2\u300d\uff0c\u9009\u62e9\u300c\u65e0\u9650\u5236\u300d\uff1b\u5e76\u5728\u7535\u6c60\u4f18\u5316\u4e2d\u9009\u62e9\u300c\u4e0d\u9650\u5236\u300d";
                break;
            case "vivo":
                batteryPath = "\u8bbe\u7f6e \u2192 \u7535\u6c60 \u2192 \u540e\u53f0\u8017\u7535\u7ba1\u7406 / \u7701\u7535\u7b56\u7565";
                batteryHint = "\u627e\u5230\u300c\u6797\u67a2\u300d\uff0c\u9009\u62e9\u300c\u5141\u8bb8\u540e\u53f0\u9ad8\u8017\u7535\u300d\u6216\u300c\u65e0\u9650\u5236\u300d";
                break;
            case "harmony":
                batteryPath = "\u8bbe\u7f6e \u2192 \u7535\u6c60 \u2192 \u5e94\u7528\u8017\u7535\u7ba1\u7406";
                batteryHint = "\u627e\u5230\u300c\u6797\u67a2\u300d\uff0c\u9009\u62e9\u300c\u4e0d\u5141\u8bb8\u300d\uff08\u4e0d\u9650\u5236\u540e\u53f0\uff09\u6216\u300c\u5141\u8bb8\u540e\u53f0\u9ad8\u8017\u7535\u300d";
                break;
            case "samsung":
                batteryPath = "\u8bbe\u7f6e \u2192 \u7535\u6c60 \u2192 \u540e\u53f0\u4f7f\u7528\u9650\u5236 / \u5e94\u7528\u7701\u7535";
                batteryHint = "\u786e\u4fdd\u300c\u6797\u67a2\u300d\u4e0d\u5728\u300c\u672a\u76d1\u89c6\u7684\u5e94\u7528\u300d\u6216\u300c\u4f11\u7720\u5e94\u7528\u300d\u4e2d\uff0c\u6dfb\u52a0\u5230\u300c\u4ece\u4e0d\u4f11\u7720\u7684\u5e94\u7528\u300d";
                break;
            default:
                batteryPath = "\u8bbe\u7f6e \u2192 \u7535\u6c60 \u2192 \u7535\u6c60\u4f18\u5316 / \u540e\u53f0\u9650\u5236";
                batteryHint = "\u627e\u5230\u300c\u6797\u67a2\u300d\uff0c\u9009\u62e9\u300c\u4e0d\u9650\u5236\u300d\u6216\u300c\u5141\u8bb8\u540e\u53f0\u65e0\u9650\u5236\u8fd0\u884c\u300d";
                break;
        }
        if (batteryPathView != null) {
            batteryPathView.setText(batteryPath);
        }
        if (batteryHintView != null) {
            batteryHintView.setText(batteryHint);
        }

        TextView lockHintView = findViewById(R.id.lock_hint_text);
        // Only one brand key gets its own lock hint. Every other key, including "generic", shares
        // the second text.
        if (Intrinsics.areEqual(brand, "samsung")) {
            if (lockHintView != null) {
                lockHintView.setText("\u627e\u5230\u300c\u6797\u67a2\u300d\u5e94\u7528\u5361\u7247\uff0c\u70b9\u51fb\u56fe\u6807\uff0c\u9009\u62e9\u300c\u9501\u5b9a\u6b64\u5e94\u7528\u300d");
            }
        } else if (lockHintView != null) {
            lockHintView.setText("\u627e\u5230\u300c\u6797\u67a2\u300d\u5e94\u7528\u5361\u7247\uff0c\u4e0b\u62c9\u6216\u957f\u6309\uff0c\u70b9\u51fb\ud83d\udd12\u9501\u5b9a\u56fe\u6807");
        }
        // The close button is optional in the layout; if it is absent, no listener is attached.
        View closeButton = findViewById(R.id.guide_close_btn);
        if (closeButton != null) {
            closeButton.setOnClickListener(new GuideClickListener(this));
        }
    }
}
