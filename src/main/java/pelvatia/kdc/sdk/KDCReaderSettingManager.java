/*
 * Keeps the reader's on/off switches as enum flags in a synchronized set, so any thread can add,
 * remove or test one flag per locked call.
 */
package pelvatia.kdc.sdk;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The reader's own switches, a thread-safe set of flags.
 */
class KDCReaderSettingManager {

    enum Setting {
        ACTIVATED,
        AUTO_CONNECTION_MODE,
        AUTO_USB_RECONNECTION,
        REINITIALIZATION_PROCESS
    }

    /**
     * Starts empty, so every switch is off until added; adding a flag that is already present
     * keeps one entry, and removing an absent one changes nothing.
     */
    private final Set<Setting> settings = Collections.synchronizedSet(EnumSet.noneOf(Setting.class));

    void add(Setting setting) {
        settings.add(setting);
    }

    void remove(Setting setting) {
        settings.remove(setting);
    }

    boolean exist(Setting setting) {
        return settings.contains(setting);
    }
}
