package pelvatia.kdc.sdk;

/**
 * Payment-terminal constants kept out of the public surface.
 */
class KPOSConstantsPrivate {

    static class KPOS {
        /**
         * The X.509 SubjectPublicKeyInfo prefix of an RSA-2048 public key; what follows it is the
         * PKCS#1 key itself.
         */
        static final byte[] SEQUENCE_HEADER = {
                0x30, (byte) 0x82, 0x01, 0x22, 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86,
                (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00, 0x03, (byte) 0x82, 0x01, 0x0F, 0x00 };
    }
}
