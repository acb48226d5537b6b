package pelvatia.kdc.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

/**
 * The UHF section below sends each setting as a KDCCommand through execCommand. Getters return
 * null, -1 or false when UHF is unsupported or not attached, or when the command fails.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {

    /**
     * Set only by SendUHFUniqueTag: true after a successful EPC, TID or EPC_TID data-type write,
     * false for any other type.
     */
    private boolean isUniqueUhfEnabled = false;

    /**
     * Cleared by SendUHFUniqueTag and ClearUHFUniqueTag, so it must be non-null before either is
     * called.
     */
    private Map<String, String> uniqueUhfData;

    //=====================================================//

    /**
     * This is UHF Data Format setting command.
     * The hex data can be converted to readable string when this option is enabled.
     *
     * @return If success, data format type is returned.
     *         if failed, Null is returned.
     */
    public KDCConstants.UHFDataFormat GetUHFDataFormat() {
        KDCConstants.UHFDataFormat dataFormat = null;
        if (IsUHFSupported()) {
            // Null is returned both when UHF is unsupported and when the command fails.
            KDCCommandResult result = execCommand(new KDCCommand("GRUDG"));
            if (result.getStatus()) {
                dataFormat = KDCConstants.UHFDataFormat.getDataFormat(KDCConverter.ToInt32(result.getRawResult()));
            } else {
                dataFormat = null;
            }
        }

        return dataFormat;
    }

    /**
     * This is UHF Data Format setting command.
     * The hex data can be converted to readable string when this option is enabled.
     *
     * @param format of data.
     * @return true when the operation is successful, else false
     */
    public boolean SetUHFDataFormat(KDCConstants.UHFDataFormat format) {
        boolean bRet = false;
        if (IsUHFSupported()) {
            if (format != null) {
                // The enum ordinal is what goes to the device, while GetUHFDataFormat maps the
                // reply back through getDataFormat. Reordering the enum constants therefore
                // changes the value sent.
                KDCCommand command = new KDCCommand("GRUDS", format.ordinal()).setTerminator("#");
                KDCCommandResult result = execCommand(command);
                bRet = result.getStatus();
            }
        }
        return bRet;
    }

    //=====================================================//

    /**
     * Get the RF Power Level
     *
     * @return If success, power level type is returned.
     *         If failed, Null is returned.
     */
    public KDCConstants.UHFPowerLevel GetUHFPowerLevel() {
        KDCConstants.UHFPowerLevel powerLevel = null;

        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUAG"));
            if (result.getStatus()) {
                powerLevel = KDCConstants.UHFPowerLevel.getPowerLevel(KDCConverter.ToInt32(result.getRawResult()));
            } else {
                powerLevel = null;
            }
        }

        return powerLevel;
    }

    /**
     * Sets the RF Power Level
     *
     * @param level is power level type.
     * @return true when the operation is successful, else false
     */
    public boolean SetUHFPowerLevel(KDCConstants.UHFPowerLevel level) {
        boolean bRet = false;
        if (isUHFAttached()) {
            if (level != null) {
                // The ordinal is sent, so UHFPowerLevel constant order must line up with
                // getPowerLevel. This command is gated on isUHFAttached rather than IsUHFSupported
                // and allows a 5000 wait time.
                KDCCommand command = new KDCCommand("GRUAS", level.ordinal()).setTerminator("#").setWaitTime(5000);
                KDCCommandResult result = execCommand(command);
                bRet = result.getStatus();
            }
        }

        return bRet;
    }

    //=====================================================//

    /**
     * checks if the single RF Read Operation Mode is enabled for the specified
     * scanner.
     *
     * @return true when the single RF Read Operation Mode is enabled
     */
    public boolean IsUHFSingleReadEnabled() {
        int readOperationMode = -1;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GROG"));
            if (result.getStatus()) {
                readOperationMode = KDCConverter.ToInt32(result.getRawResult());
            } else {
                readOperationMode = -1;
            }
        }

        // Only the value 0 means single read, so failure, lack of support and multiple read all
        // return false.
        return (readOperationMode == 0);
    }

    /**
     * enables the single RF Read Operation Mode
     *
     * @return true when the operation is successful, else false
     */
    public boolean EnableUHFSingleRead() {
        boolean bRet = false;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GROS", 0));
            bRet = result.getStatus();
        }
        return bRet;
    }

    /**
     * checks if the multiple RF Read Operation Mode is enabled for the specified
     * scanner.
     *
     * @return true when the multiple RF Read Operation Mode is enabled
     */
    public boolean IsUHFMultipleReadEnabled() {
        int readOperationMode = -1;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GROG"));
            // The raw result is converted without checking status, and true requires the value to
            // be exactly 1. An unsupported reader keeps -1 and returns false.
            readOperationMode = KDCConverter.ToInt32(result.getRawResult());
        }

        return (readOperationMode == 1) ? true : false;
    }

    /**
     * Enable the multiple read operation mode
     *
     * @return true when the operation is successful, else false
     */
    public boolean EnableUHFMultipleRead() {
        boolean bRet = false;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GROS", 1));
            bRet = result.getStatus();
        }
        return bRet;
    }

    //=====================================================//

    /**
     * Gets the RF read mode.
     *
     * @return Returns a RF read mode for the scanner, or null on failure.
     */
    public KDCConstants.UHFReadMode GetUHFReadMode() {
        KDCConstants.UHFReadMode mode = null;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRRG"));
            if (result.getStatus()) {
                mode = KDCConstants.UHFReadMode.getReadMode(KDCConverter.ToInt32(result.getRawResult()));
            } else {
                mode = null;
            }
        }
        return mode;
    }

    /**
     * Sets the RF read mode.
     *
     * @param mode defines the read mode
     * @return true when the operation is successful, else false
     */
    public boolean SetUHFReadMode(KDCConstants.UHFReadMode mode) {
        boolean bRet = false;
        if (IsUHFSupported()) {
            if (mode != null) {
                // The ordinal is sent and GetUHFReadMode decodes through getReadMode, so both
                // depend on the same constant order.
                KDCCommand command = new KDCCommand("GRRS", mode.ordinal()).setTerminator("#");
                KDCCommandResult result = execCommand(command);
                bRet = result.getStatus();
            }
        }
        return bRet;
    }

    //=====================================================//

    /**
     * Gets the Data Type setting for the RF read.
     *
     * @return Returns a data type, or null on failure.
     */
    public KDCConstants.UHFDataType GetUHFDataType() {
        KDCConstants.UHFDataType dataType = null;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUMG"));
            if (result.getStatus()) {
                dataType = KDCConstants.UHFDataType.getDataType(KDCConverter.ToInt32(result.getRawResult()));
            } else {
                dataType = null;
            }
        }

        return dataType;
    }

    /**
     * Sets the Data Type setting for the RF read.
     *
     * @param type defines the RF Read Data Type
     * @return true when the operation is successful, else false
     */
    public boolean SetUHFDataType(KDCConstants.UHFDataType type) {
        boolean bRet = false;
        if (IsUHFSupported()) {
            if (type != null) {
                // The ordinal is sent, and SendUHFUniqueTag relies on this method to switch EPC,
                // TID and EPC_TID.
                KDCCommand command = new KDCCommand("GRUMS", type.ordinal())
                        .setTerminator("#");
                KDCCommandResult result = execCommand(command);
                bRet = result.getStatus();
            }
        }

        return bRet;
    }

    //=====================================================//

    /**
     * checks if the RF duplicate check is enabled for the specified scanner.
     *
     * @return true when the RF duplicate check is enabled
     */
    public boolean IsUHFDuplicateCheckEnabled() {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUdG"));
        bRet = KDCConverter.ToBoolean(result.getRawResult());

        return bRet;
    }

    /**
     * Enables the RF duplicate check
     *
     * @param isEnabled defines whether the feature is enabled/disabled
     * @return true when the operation is successful, else false
     */
    public boolean EnableUHFDuplicateCheck(boolean isEnabled) {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUdS", isEnabled));
        bRet = result.getStatus();

        return bRet;
    }

    //=====================================================//

    /**
     * Gets the RF Module ID
     *
     * @return If success, RF Module ID is returned.
     *         if failed, Null is returned.
     */
    public String GetUHFId() {
        String sRet = null;
        if (isUHFAttached()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUq"));
            if (result.getStatus()) {
                // The ID is taken from getResult() as text rather than converted from the raw
                // result.
                sRet = result.getResult();
            } else {
                sRet = null;
            }
        }

        return sRet;
    }

    //=====================================================//

    /**
     * Gets the RF Read Timeout of the scanner.
     *
     * @return timeout value on success, else -1
     */
    public int GetUHFReadingTimeout() {
        // -1 is returned both when UHF is unsupported and when the command fails.
        int i = -1;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUtG"));
            if (result.getStatus()) {
                i = KDCConverter.ToInt32(result.getRawResult());
            }
        }
        return i;
    }

    /**
     * Sets the RF Read Timeout for the scanner.
     *
     * @param timeout value clamped to 0 ~ 65535
     * @return true when the operation is successful, else false
     */
    public boolean SetUHFReadingTimeout(int timeout) {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        // Out-of-range values are clamped rather than rejected, so -5 sends 0 and 70000 sends
        // 65535.
        if (timeout < 0) {
            timeout = 0;
        } else if (timeout > 65535) {
            timeout = 65535;
        }

        KDCCommand command = new KDCCommand("GRUtS", timeout).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        bRet = result.getStatus();

        return bRet;
    }

    //=====================================================//

    /**
     * Gets the RF Tag Mode.
     *
     * @return Returns read tag mode
     */
    public KDCConstants.UHFReadTagMode GetUHFReadTagMode() {
        KDCConstants.UHFReadTagMode mode = null;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUsG"));
            if (result.getStatus()) {
                int r = KDCConverter.ToInt32(result.getRawResult());
                // A nonzero GRUsG value means ACTIVE, and GROG is never queried. Only zero leads
                // to the second query, where nonzero means MULTIPLE and zero means SINGLE.
                if (r == 0) {
                    result = execCommand(new KDCCommand("GROG"));
                    // If the second query fails, the method returns null even though the first
                    // query succeeded.
                    if (result.getStatus()) {
                        r = KDCConverter.ToInt32(result.getRawResult());
                        if (r != 0) {
                            mode = KDCConstants.UHFReadTagMode.MULTIPLE;
                        } else {
                            mode = KDCConstants.UHFReadTagMode.SINGLE;
                        }
                    }
                } else {
                    mode = KDCConstants.UHFReadTagMode.ACTIVE;
                }
            }
        }
        return mode;
    }

    /**
     * Sets the RF Tag Mode.
     *
     * @param mode Read tag mode
     * @return true when the operation is successful, else false
     */
    public boolean SetUHFReadTagMode(KDCConstants.UHFReadTagMode mode) {
        boolean bRet = false;
        if (IsUHFSupported()) {
            if (mode != null) {
                // The active flag is written first and GROS is sent only if that write succeeds.
                // ACTIVE leaves the single/multiple setting on the device untouched.
                KDCCommandResult result = execCommand(new KDCCommand("GRUsS", (mode == KDCConstants.UHFReadTagMode.ACTIVE)));
                bRet = result.getStatus();
                if (bRet) {
                    if (mode != KDCConstants.UHFReadTagMode.ACTIVE) {
                        // MULTIPLE sends true and SINGLE sends false, matching the 1 and 0 that
                        // EnableUHFMultipleRead and EnableUHFSingleRead send with GROS. If this
                        // second write fails, the first one is not undone.
                        result = execCommand(new KDCCommand("GROS", (mode != KDCConstants.UHFReadTagMode.MULTIPLE) ? false : true));
                        // The result reflects only the GROS write, and the GRUsS write has already
                        // been applied.
                        bRet = result.getStatus();
                    }
                }
            }
        }
        return bRet;
    }

    //=====================================================//

    /**
     * checks if the StopActiveRead is allowed for the specified scanner.
     *
     * @return true when the StopActiveRead is allowed
     */
    public boolean IsUHFStopActiveReadEnabled() {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUoG"));
        bRet = KDCConverter.ToBoolean(result.getRawResult());

        return bRet;
    }

    /**
     * Enables the StopActiveRead
     *
     * @param isEnabled defines whether the feature is enabled/disabled
     * @return true when the operation is successful, else false
     */
    public boolean EnableUHFStopActiveRead(boolean isEnabled) {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUoS", isEnabled));
        bRet = result.getStatus();

        return bRet;
    }

    //=====================================================//

    /**
     * checks the RF Beep Counts.
     *
     * @return beep count on success, else -1
     */
    public int GetUHFBeepCount() {
        int i = -1;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUcG"));
            if (result.getStatus()) {
                i = KDCConverter.ToInt32(result.getRawResult());
            }
        }

        return i;
    }

    /**
     * Sets the RF Beep Counts.
     *
     * @param count defines number of beeps. Range should be between 0~50
     * @return true when the operation is successful, else false
     */
    public boolean SetUHFBeepCount(int count) {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        // Counts are clamped to 0..50, so 80 sends 50.
        if (count < 0) {
            count = 0;
        } else if (count > 50) {
            count = 50;
        }

        KDCCommand command = new KDCCommand("GRUcS", count).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        bRet = result.getStatus();

        return bRet;
    }

    //=====================================================//

    /**
     * checks if the RF StoreData is allowed for the specified scanner.
     *
     * @return true when the RF StoreData is allowed
     */
    public boolean IsUHFStoreDataEnabled() {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUrG"));
        bRet = KDCConverter.ToBoolean(result.getRawResult());

        return bRet;
    }

    /**
     * Enables the RF StoreData
     *
     * @param isEnabled defines whether the feature is enabled/disabled
     * @return true when the operation is successful, else false
     */
    public boolean EnableUHFStoreData(boolean isEnabled) {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUrS", isEnabled));
        bRet = result.getStatus();

        return bRet;
    }

    //=====================================================//

    /**
     * checks if the RF Charging is allowed for the specified scanner.
     *
     * @return true when the RF Charging is allowed
     */
    public boolean IsUHFChargingEnabled() {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUpG"));
        bRet = KDCConverter.ToBoolean(result.getRawResult());

        return bRet;
    }

    /**
     * Enables the RF Charging
     *
     * @param isEnabled defines whether the feature is enabled/disabled
     * @return true when the operation is successful, else false
     */
    public boolean EnableUHFCharging(boolean isEnabled) {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUpS", isEnabled));
        bRet = result.getStatus();

        return bRet;
    }

    //=====================================================//

    /**
     * Enables the RF Burst Mode
     *
     * @return true when the operation is successful, else false
     */
    public boolean EnableUHFBurstMode() {
        boolean bRet = false;
        if (isUHFAttached()) {
            // The no-argument overload sends GRUf, a different command from the GRUBS that
            // EnableUHFBurstMode(boolean) sends.
            KDCCommandResult result = execCommand(new KDCCommand("GRUf"));
            bRet = result.getStatus();
        }
        return bRet;
    }

    /**
     * checks if the RF Burst Mode is allowed for the specified scanner.
     *
     * @return true when the RF Burst Mode is allowed
     */
    public boolean IsUHFBurstModeEnabled() {
        boolean bRet = false;
        if (isUHFAttached()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUBG"));
            bRet = KDCConverter.ToBoolean(result.getRawResult());
        }
        return bRet;
    }

    /**
     * Enables the RF Burst Mode
     *
     * @param isEnabled defines whether the feature is enabled/disabled
     * @return true when the operation is successful, else false
     */
    public boolean EnableUHFBurstMode(boolean isEnabled) {
        boolean bRet = false;
        if (isUHFAttached()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUBS", isEnabled));
            bRet = result.getStatus();
        }
        return bRet;
    }

    //=====================================================//

    /**
     * checks if the RF key event is allowed for the specified scanner.
     *
     * @return true when the RF key event mode is allowed
     */
    public boolean IsUHFKeyEventEnabled() {
        boolean bRet = false;
        if (isUHFAttached()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUGG"));
            bRet = KDCConverter.ToBoolean(result.getRawResult());
        }
        return bRet;
    }

    /**
     * enables the RF Key Event Mode
     *
     * @param isEnabled defines whether the feature is enabled/disabled
     * @return true when the operation is successful, else false
     */
    public boolean EnableUHFKeyEvent(boolean isEnabled) {
        boolean bRet = false;
        if (isUHFAttached()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUGS", isEnabled));
            bRet = result.getStatus();
        }
        return bRet;
    }

    //=====================================================//

    /**
     * Checks if the RF Module is attached.
     *
     * @return true, If RF module is Attached
     */
    public boolean IsUHFModuleAttached() {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        // The reply is not inspected; the method is true exactly when GRUQ reports success.
        KDCCommandResult result = execCommand(new KDCCommand("GRUQ"));
        bRet = result.getStatus();

        return bRet;
    }

    //=====================================================//

    /**
     * Gets the RF Region.
     *
     * @return Returns UHF Region
     */
    public KDCConstants.UHFRegion GetUHFRegion() {
        KDCConstants.UHFRegion region = null;
        if (isUHFAttached()) {
            // Reading the region allows a 5000 wait time.
            KDCCommandResult result = execCommand(new KDCCommand("GRUCG").setWaitTime(5000));
            // The raw result is mapped without checking the command status.
            region = KDCConstants.UHFRegion.getRegion(KDCConverter.ToInt32(result.getRawResult()));
        }
        return region;
    }

    /**
     * Sets the RF Region.
     *
     * @param region Defines region used for RF operation
     * @return true when the operation is successful, else false
     */
    public boolean SetUHFRegion(KDCConstants.UHFRegion region) {
        boolean bRet = false;
        if (isUHFAttached()) {
            if (region != null) {
                // Unlike the other enum setters, this one sends region.GetValue() rather than the
                // ordinal.
                KDCCommand command = new KDCCommand("GRUCS", region.GetValue()).setTerminator("#").setWaitTime(5000);
                KDCCommandResult result = execCommand(command);
                bRet = result.getStatus();
            }
        }
        return bRet;
    }

    //=====================================================//

    /**
     * Executes the RF Smart Hopping.
     *
     * @return true when the operation is successful, else false
     */
    public boolean ExecuteUHFSmartHopping() {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        // Smart hopping allows a 10000 wait time for the reply.
        KDCCommandResult result = execCommand(new KDCCommand("GRUH").setWaitTime(10000));
        bRet = result.getStatus();

        return bRet;
    }

    /**
     * checks the RF Smart Hopping.
     *
     * @return true when the scanner is set to the RF Smart Hopping Mode
     */
    public boolean IsUHFSmartHoppingEnabled() {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUhG"));
        bRet = KDCConverter.ToBoolean(result.getRawResult());

        return bRet;
    }

    /**
     * Enables the RF Smart Hopping.
     *
     * @param isEnable true, to enable the RF Smart Hopping
     * @return true when the operation is successful, else false
     */
    public boolean EnableUHFSmartHopping(boolean isEnable) {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUhS", isEnable));
        bRet = result.getStatus();

        return bRet;
    }

    //=====================================================//

    /**
     * Cancels the RF Reading operation.
     */
    public void CancelUHFReading() {
        if (IsUHFSupported()) {
            // This is sent with wakeup turned off.
            KDCCommand command = new KDCCommand("a")
                    .setWakeupNeeded(false);
            // The command is sent without waiting for a reply, so no status is available and
            // nothing is returned.
            execCommandNoWait(command);
        }
    }

    //=====================================================//

    /**
     * Gets the UHF Module Type.
     *
     * @return UHF Module Type on success, else null
     */
    public KDCConstants.UHFModuleType GetUHFModuleType() {
        KDCConstants.UHFModuleType type = null;

        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUm"));
            if (result.getStatus()) {
                // The reply is converted with ToInt32Ex, not ToInt32, before the enum lookup.
                type = KDCConstants.UHFModuleType.getModuleType(KDCConverter.ToInt32Ex(result.getRawResult()));
            }
        }

        return type;
    }

    /**
     * Gets the UHF Power Level as a raw value.
     *
     * @return Returns the UHF Power Level, or -1 on failure
     */
    public int GetUHFPowerLevelEx() {
        int powerLevel = -1;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUIG"));
            if (result.getStatus()) {
                powerLevel = KDCConverter.ToInt32Ex(result.getRawResult());
            }
        }
        return powerLevel;
    }

    /**
     * Sets the UHF Power Level as a raw value.
     *
     * @param level the power level value.
     * @return Returns the operation status. If success, TRUE is returned. if failed, FALSE is returned
     */
    public boolean SetUHFPowerLevelEx(int level) {
        boolean bRet = false;
        if (isUHFAttached()) {
            // The level is sent as given with no range check, unlike the clamped setters above.
            KDCCommand command = new KDCCommand("GRUIS", level)
                    .setTerminator("#")
                    .setWaitTime(5000);
            KDCCommandResult result = execCommand(command);
            bRet = result.getStatus();
        }
        return bRet;
    }

    //=====================================================//

    /**
     * Gets the UHF Power timeout.
     *
     * @return Returns the UHF Power timeout, or -1 on failure
     */
    public int GetUHFPowerTimeout() {
        int timeout = -1;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUzG"));
            if (result.getStatus()) {
                timeout = KDCConverter.ToInt32(result.getRawResult());
            }
        }
        return timeout;
    }

    /**
     * This is UHF Power timeout setting command.
     * @param timeout the power timeout value.
     * @return Returns the operation status. If success, TRUE is returned. if failed, FALSE is returned
     */
    public boolean SetUHFPowerTimeout(int timeout) {
        boolean bRet = false;
        if (IsUHFSupported()) {
            // The timeout is sent as given, with no clamping.
            KDCCommand command = new KDCCommand("GRUzS", timeout)
                    .setTerminator("#")
                    .setWaitTime(5000);
            KDCCommandResult result = execCommand(command);
            bRet = result.getStatus();
        }
        return bRet;
    }

    //=====================================================//

    /**
     * This is UHF Tag Id Data length setting command.
     * @return Returns the UHF Tag IdData Length, or -1 on failure
     */
    public int GetUHFReadTIDLength() {
        int i = -1;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUXG"));
            if (result.getStatus()) {
                i = KDCConverter.ToInt32(result.getRawResult());
            }
        }
        return i;
    }

    /**
     * This is UHF Tag ID Data length setting command.
     * range : 0 ~ 31
     * @param length the TID data length.
     * @return Returns the operation status. If success, TRUE is returned. if failed, FALSE is returned
     */
    public boolean SetUHFReadTIDLength(int length) {
        boolean bRet = false;
        if (IsUHFSupported()) {
            // Length is clamped to 0..31, so 40 sends 31.
            if (length < 0) {
                length = 0;
            } else if (length > 31) {
                length = 31;
            }
            KDCCommand command = new KDCCommand("GRUXS", length)
                    .setTerminator("#");
            KDCCommandResult result = execCommand(command);
            bRet = result.getStatus();
        }
        return bRet;
    }

    //=====================================================//

    /**
     * This is UHF Tag Id Data Address setting command (TID Command).
     * @return Returns the UHF Tag IdData Address, or -1 on failure
     */
    public int GetUHFReadTIDAddress() {
        int i = -1;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUJG"));
            if (result.getStatus()) {
                i = KDCConverter.ToInt32(result.getRawResult());
            }
        }
        return i;
    }

    /**
     * This is UHF Tag ID Data Read Address setting command (TID Command).
     * range : 0 ~ 31
     * @param address the TID read address.
     * @return Returns the operation status. If success, TRUE is returned. if failed, FALSE is returned
     */
    public boolean SetUHFReadTIDAddress(int address) {
        boolean bRet = false;
        if (IsUHFSupported()) {
            // Address is clamped to 0..31, so -1 sends 0.
            if (address < 0) {
                address = 0;
            } else if (address > 31) {
                address = 31;
            }
            KDCCommand command = new KDCCommand("GRUJS", address)
                    .setTerminator("#");
            KDCCommandResult result = execCommand(command);
            bRet = result.getStatus();
        }
        return bRet;
    }

    //=====================================================//

    /**
     * This is UHF auto session control setting command.
     * @return Returns true, when the command is enabled.
     */
    public boolean IsUHFAutoSessionControlEnabled() {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUkG"));
        bRet = KDCConverter.ToBoolean(result.getRawResult());

        return bRet;
    }

    /**
     * This is UHF auto session control setting command.
     * @param isEnable activates the UHF Auto Session Control
     * @return Returns the operation status. If success, TRUE is returned. if failed, FALSE is returned
     */
    public boolean EnableUHFAutoSessionControl(boolean isEnable) {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUkS", isEnable));
        bRet = result.getStatus();

        return bRet;
    }

    //=====================================================//

    /**
     * This is UHF auto session control timeout setting command.
     * @return Returns the UHF Auto Session Control Timeout, or -1 on failure
     */
    public int GetUHFAutoSessionControlTimeout() {
        int i = -1;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUjG"));
            if (result.getStatus()) {
                i = KDCConverter.ToInt32(result.getRawResult());
            }
        }
        return i;
    }

    /**
     * This is UHF auto session control timeout setting command.
     * @param timeout set the timeout. (range : 1~600)
     * @return Returns the operation status. If success, TRUE is returned. if failed, FALSE is returned
     */
    public boolean SetUHFAutoSessionControlTimeout(int timeout) {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        // The lower bound is 1, not 0, so 0 or a negative value sends 1, and 900 sends 600.
        if (timeout < 1) {
            timeout = 1;
        } else if (timeout > 600) {
            timeout = 600;
        }
        KDCCommand command = new KDCCommand("GRUjS", timeout)
                .setTerminator("#");
        KDCCommandResult result = execCommand(command);
        bRet = result.getStatus();

        return bRet;
    }

    //=====================================================//

    /**
     * Enables unique RF Tag reporting for the given type; any other type disables it.
     *
     * @param type Defines the type of RF Tag to read
     * @return true when the operation is successful, else false
     */
    public boolean SendUHFUniqueTag(KDCConstants.UHFUniqueType type) {
        boolean bRet = false;
        // Returns false without clearing the collected data when disconnected or unsupported.
        if (!IsConnected() || !IsUHFSupported()) return false;

        // The collected tag data is cleared for every call that gets past the connection check,
        // including the default branch that disables reporting.
        uniqueUhfData.clear();

        KDCConstants.UHFDataType dataType = null;
        // Switching on a null enum throws NullPointerException, so type must not be null.
        switch (type) {
            case EPC:
                dataType = KDCConstants.UHFDataType.EPC;
                break;
            case TID:
                dataType = KDCConstants.UHFDataType.TID;
                break;
            case EPC_TID:
                dataType = KDCConstants.UHFDataType.EPC_TID;
                break;
            default:
                // Any type other than the three listed disables unique reporting locally and
                // returns true without sending anything to the device.
                bRet = true;
                isUniqueUhfEnabled = false;
                break;
        }

        if (dataType != null) {
            bRet = SetUHFDataType(dataType);
            // The flag is raised only after the data type is accepted. A failed write leaves
            // isUniqueUhfEnabled as it was, including true from an earlier call.
            if (bRet) isUniqueUhfEnabled = true;
        }

        return bRet;
    }

    /**
     * Clear the unique UHF Tag data list.
     *
     */
    public void ClearUHFUniqueTag() {
        // This clears the collected data only; isUniqueUhfEnabled keeps its value.
        uniqueUhfData.clear();
    }

    //=====================================================//

    /**
     * Gets the RF Module Version
     *
     * @return If success, RF Module Version is returned.
     *         if failed, Null is returned.
     */
    public String GetUHFModuleVersion() {
        String sRet = null;
        if (isUHFAttached()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUv"));
            if (result.getStatus()) {
                sRet = result.getResult();
                if ((sRet != null) && (!sRet.isEmpty())) {
                    // A non-empty reply is trimmed and prefixed with "1.", so " 23 " becomes
                    // "1.23". An empty string is returned unchanged.
                    sRet = "1." + sRet.trim();
                }
            } else {
                sRet = null;
            }
        }

        return sRet;
    }

    //=====================================================//

    /**
     * Starts the user read/write mode
     *
     * @return TRUE, the command is successfully executed. FALSE, error executing the command.
     */
    public boolean StartUHFUserReadWriteMode() {
        boolean bRet = false;
        if (IsUHFSupported()) {
            // Start and finish send the same command, GRUUS, with true and false respectively.
            KDCCommandResult result = execCommand(new KDCCommand("GRUUS", true));
            bRet = result.getStatus();
        }

        return bRet;
    }

    /**
     * finishes the user read/write mode
     *
     * @return TRUE, the command is successfully executed. FALSE, error executing the command.
     */
    public boolean FinishUHFUserReadWriteMode() {
        boolean bRet = false;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUUS", false));
            bRet = result.getStatus();
        }

        return bRet;
    }

    //=====================================================//

    /**
     * Gets the list of the RF Tag.
     *
     * @param timeout the value of the timeout for the specific operation.
     * @param status  the value of the status.
     * @return A RF Tag list object, the command is successfully executed.
     */
    public ArrayList<byte[]> GetUHFTagList(int timeout, UHFStatus status) {
        ArrayList<byte[]> retList = null;
        // With a null status a local one is created, so the caller gets the list but cannot read
        // the error code.
        if (status == null) {
            status = new UHFStatus();
        }
        // 256: no response yet
        status.setErrorCode(256);
        boolean isHexString = false;

        KDCConstants.UHFDataFormat dataFormat = status.GetUHFDataFormat();
        // The format comes from the status object the caller passed, not from the device. A fresh
        // UHFStatus supplies its own default.
        if (dataFormat == KDCConstants.UHFDataFormat.HEX_DECIMAL) {
            isHexString = true;
        }

        // When this check fails, the error code stays 256 and null is returned, and the 128 rule
        // below never applies.
        if (isUHFAttached()) {
            // Integer division truncates, so any timeout from 0 to 99 sends "0", and a negative
            // timeout also sends "0" after the clamp below.
            int time = timeout / 100;
            if (time > 255) {
                time = 255;
            } else if (time < 0) {
                time = 0;
            }

            String timeStr = Integer.toString(time);
            KDCCommand command = new KDCCommand("GRUK", timeStr)
                    .setTerminator("#")
                    .setWaitTime(timeout + 15000);
            // The send-time value is the caller's timeout divided by 100, clamped to 0..255, while
            // the reply wait is the full timeout plus 15000. For example, 3000 sends "30" and
            // waits 18000, and 40000 sends "255" but still waits 55000.
            KDCCommandResult result = execCommand(command);
            if (parseUHFResponseHeader(result, status)) {
                if (status.GetErrorCode() == 0) {
                    try {
                        // The first five characters of the reply are dropped before splitting on
                        // ';'. A reply shorter than five characters throws
                        // IndexOutOfBoundsException, which leaves retList null so the check below
                        // reports code 128.
                        String[] tags = result.getResult().substring(5).split(";");
                        // Duplicate tag strings collapse into the set, so each tag appears once,
                        // but the list order no longer follows the reply order.
                        HashSet<String> tagList = new HashSet<>();
                        Collections.addAll(tagList, tags);
                        retList = new ArrayList<>();
                        for (String tag : tagList) {
                            // Empty pieces from ";;" or a trailing ';' are skipped rather than
                            // returned as zero-length arrays.
                            if (!tag.isEmpty()) {
                                // With HEX_DECIMAL the tag text's own bytes are returned; any
                                // other format passes the text through ASCIIHexString2HexArray.
                                if (isHexString) {
                                    retList.add(tag.getBytes());
                                } else {
                                    retList.add(KDCConverter.ASCIIHexString2HexArray(tag));
                                }
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            }

            // a response without any tag is reported as error code 128
            if ((status.GetErrorCode() != 256) && ((retList == null) || (retList.isEmpty()))) {
                status.setErrorCode(128);
            }
        }

        return retList;
    }

}
