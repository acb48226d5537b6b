package pelvatia.kdc.sdk;

/**
 * The check values of the key in one key slot of a payment terminal.
 */
public class KPOSKeyCheckValue
{
    private final short keySlot;

    private final byte[] kcvXor;

    private final byte[] kcvIv;

    KPOSKeyCheckValue(short keySlot, byte[] kcvXor, byte[] kcvIv)
    {
        this.keySlot = keySlot;
        this.kcvXor = kcvXor.clone();
        this.kcvIv = kcvIv.clone();
    }

    public short GetKeySlot()
    {
        return keySlot;
    }

    public byte[] GetKCVXor()
    {
        return kcvXor.clone();
    }

    public byte[] GetKCVIv()
    {
        return kcvIv.clone();
    }
}
