package pelvatia.kdc.sdk;

/**
 * Constants of the payment-terminal commands.
 */
public class KPOSConstants {

    /**
     * The language of a message on the terminal's display: its id on the terminal and the
     * character set its text is sent in.
     */
    public enum KPOSLocale {
        ENGLISH((byte) 0, "US-ASCII");

        private final byte id;
        private final String encoding;

        KPOSLocale(byte id, String encoding) {
            this.id = id;
            this.encoding = encoding;
        }

        public byte getId() {
            return id;
        }

        public String getEncoding() {
            return encoding;
        }
    }

    /**
     * Where the masked keypad input stands on its line.
     */
    public enum KPOSAlign {
        LEFT(0),
        CENTER(1),
        RIGHT(2);

        private final int value;

        KPOSAlign(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }
}
