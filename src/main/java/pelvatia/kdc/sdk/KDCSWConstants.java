package pelvatia.kdc.sdk;

/**
 * Constants of the software (camera) decoder settings.
 */
public class KDCSWConstants {

    /**
     * Whether the decoder reads the whole image or only the window set in the settings. Matched by
     * order to the decoder library's window modes.
     */
    public enum KDCSWDecoderWindowMode {
        FULL,
        WINDOW
    }

    /**
     * The camera the decoder uses; the rear camera comes first.
     */
    public enum KDCSWDecoderCameraType {
        REAR,
        FRONT
    }
}
