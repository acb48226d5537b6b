/*
 * Stores decoder settings as ints in the private SharedPreferences file sw_decoder_pref, with a
 * per-key default from Default when nothing is stored. getInt recognises only the six keys in its
 * switch and returns -1 for any other key or for a null context. getString ignores stored values
 * and returns the fixed serial number and firmware version, so nothing in this class reads back
 * what putString writes. setDefault empties the file, after which getInt returns the defaults.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.content.SharedPreferences;

class KDCSWDecoderConfiguration
{
    //Private static member variables
    private static final String PREFERENCE_NAME = "sw_decoder_pref";

    void putString(Context context, String key, String value)
    {
        SharedPreferences preferences = (context != null) ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE) : null;

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(key, value);
            editor.apply();
        }
    }

    /**
     * Any key other than the two in the switch yields an empty string. A null key throws
     * NullPointerException from the string switch.
     */
    String getString(Context context, String key)
    {
        SharedPreferences preferences = (context != null) ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE) : null;
        String value = "";

        // Fixed values are returned; the stored preferences are not consulted
        switch (key)
        {
            case Key.SERIAL_NUMBER:
                value = Default.SERIAL_NUMBER;
                break;
            case Key.FIRMWARE_VERSION:
                value = Default.FIRMWARE_VERSION;
                break;
        }

        return value;
    }

    void putInt(Context context, String key, int value)
    {
        SharedPreferences preferences = (context != null) ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE) : null;

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            editor.putInt(key, value);
            editor.apply();
        }
    }

    /**
     * A stored -1 cannot be told apart from an unknown key or a null context. A null key throws
     * from the switch once preferences exist.
     */
    int getInt(Context context, String key)
    {
        SharedPreferences preferences = (context != null) ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE) : null;
        int value = -1;

        if (preferences != null)
        {
            switch (key)
            {
                case Key.ONE_OPTIONS:
                    value = preferences.getInt(key, Default.ONE_OPTIONS);
                    break;
                case Key.ONE_SYMBOL:
                    value = preferences.getInt(key, Default.ONE_SYMBOL);
                    break;
                case Key.TWO_OPTIONS:
                    value = preferences.getInt(key, Default.TWO_OPTIONS);
                    break;
                case Key.TWO_SYMBOL:
                    value = preferences.getInt(key, Default.TWO_SYMBOL);
                    break;
                case Key.MINIMUM_LENGTH:
                    value = preferences.getInt(key, Default.MINIMUM_LENGTH);
                    break;
                // The default is an enum ordinal, so reordering KDCConstants.DataProcess changes
                // which mode both the default and any saved int select.
                case Key.DATA_PROCESS:
                    value = preferences.getInt(key, Default.DATA_PROCESS);
                    break;
            }
        }

        return value;
    }

    /**
     * Removes every key in this file, including any written through putString.
     */
    void setDefault(Context context)
    {
        SharedPreferences preferences = (context != null) ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE) : null;

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            editor.clear();
            editor.apply();
        }
    }

    //Construct
    KDCSWDecoderConfiguration()
    {
    }

    //
    // Default values
    //
    private static class Default
    {
        /**
         * These values are used as written. 0x80100008 sets the sign bit, so as an int it is
         * negative and reads below zero in signed comparisons.
         */
        static final int ONE_SYMBOL = 0x1FFFFFF;
        static final int ONE_OPTIONS = 0x80100008;
        static final int TWO_SYMBOL = 0x7FF;
        static final int TWO_OPTIONS = 0x4444E63;
        static final int MINIMUM_LENGTH = 4;

        //KDCSWDecoderConfiguration 만의 기본 설정 값
        static final int DATA_PROCESS = KDCConstants.DataProcess.WEDGE_ONLY.ordinal();

        static final String SERIAL_NUMBER = "11z0000000";
        static final String FIRMWARE_VERSION = "1.00.00";
    }

    //
    // Preference keys
    //
    static class Key
    {
        /**
         * Each key is also the SharedPreferences name, so renaming one leaves the values already
         * stored under the old name unread.
         */
        static final String ONE_SYMBOL = "ONE_SYMBOL";
        static final String ONE_OPTIONS = "ONE_OPTIONS";
        static final String TWO_SYMBOL = "TWO_SYMBOL";
        static final String TWO_OPTIONS = "TWO_OPTIONS";
        static final String MINIMUM_LENGTH = "MINIMUM_LENGTH";

        //KDCSWDecoderConfiguration 만의 기본 설정 값
        static final String DATA_PROCESS = "DATA_PROCESS";

        static final String SERIAL_NUMBER = "SERIAL_NUMBER";
        static final String FIRMWARE_VERSION = "FIRMWARE_VERION";
    }
}
