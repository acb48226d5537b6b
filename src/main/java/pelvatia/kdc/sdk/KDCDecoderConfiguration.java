/*
 * Stores string settings in the app-private SharedPreferences file named by PREFERENCE_NAME.
 * putString writes any key, while getString answers only the firmware version key. It falls back
 * to that key's default when nothing is stored or no Context is given.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.content.SharedPreferences;

class KDCDecoderConfiguration {

    private static final String PREFERENCE_NAME = "decode_pref";

    class ConfigKey {
        static final String FIRMWARE_VERSION = "firmware_version";
    }

    class Default {
        static final String FIRMWARE_VERSION = "1.00.00";
    }

    /**
     * With a null Context nothing is written, and apply saves in the background without reporting
     * failure.
     */
    void putString(Context context, String key, String value) {
        SharedPreferences preferences = null;
        if(context != null) {
            preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        }

        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    String getString(Context context, String key) {
        SharedPreferences preferences = null;
        if(context != null) {
            preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        }

        // Any key other than the firmware version returns this empty string, even if putString
        // stored a value under it.
        String sRet = "";
        switch (key) {
            case ConfigKey.FIRMWARE_VERSION:
                if(preferences != null) {
                    sRet = preferences.getString(key, Default.FIRMWARE_VERSION);
                }else {
                    sRet = Default.FIRMWARE_VERSION;
                }
                break;

            default:
                break;
        }
        return sRet;
    }
}
