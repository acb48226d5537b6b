package pelvatia.kdc.sdk;

import java.io.ByteArrayOutputStream;

/**
 * EMV data objects for ReplyEMVTransaction_POS, kept as BER-TLV bytes in the order they were
 * added.
 */
public class KPOSEMVTagList
{
    private final ByteArrayOutputStream tlvs = new ByteArrayOutputStream();

    public KPOSEMVTagList()
    {

    }

    /**
     * Adds one data object.
     * @param tag the tag's bytes, for example {0x9F, 0x02}
     * @param value the value's bytes
     */
    public void AddTag(byte[] tag, byte[] value)
    {
        tlvs.write(tag, 0, tag.length);
        if (value.length > 0xFF) {
            tlvs.write(0x82);
            tlvs.write(value.length >> 8);
        } else if (value.length > 0x7F) {
            tlvs.write(0x81);
        }
        tlvs.write(value.length);
        tlvs.write(value, 0, value.length);
    }

    public short GetLength()
    {
        return (short) tlvs.size();
    }

    public byte[] GetTLVs()
    {
        return tlvs.toByteArray();
    }
}
