/*
 * Sends a debug message to Android's log only while its category is in a shared enabled set, which
 * enableDebugCategory edits from any thread through a synchronized wrapper.
 */
package pelvatia.kdc.sdk;

import android.util.Log;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Debug logging by category, each category switched on by KDCReader.EnableDebug.
 */
final class LogUtils {

    /**
     * Starts empty, so all debug output is off until a category is enabled.
     */
    private static final Set<KDCConstants.DebugCategory> enabledCategories = Collections.synchronizedSet(EnumSet.noneOf(KDCConstants.DebugCategory.class));

    private LogUtils() {
    }

    static void LOGD(KDCConstants.DebugCategory category, String tag, String msg) {
        if (isDebugCategoryEnabled(category)) Log.d(tag, msg);
    }

    static boolean isDebugCategoryEnabled(KDCConstants.DebugCategory category) {
        return enabledCategories.contains(category);
    }

    /**
     * Answers from the same set as isDebugCategoryEnabled.
     */
    static boolean isDebugCategoryExplicitEnabled(KDCConstants.DebugCategory category) {
        return enabledCategories.contains(category);
    }

    static void enableDebugCategory(KDCConstants.DebugCategory category, boolean isEnable) {
        if (isEnable) enabledCategories.add(category);
        else enabledCategories.remove(category);
    }
}
