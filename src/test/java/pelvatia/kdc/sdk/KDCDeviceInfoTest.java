/*
 * Checks how KDCDeviceInfo derives a model from a serial number. An 11-character serial stays
 * UNVERIFIED until parseModelFeatureStr reads a name followed by comma-separated flags. A
 * 10-character serial picks its model from its third character.
 */
package pelvatia.kdc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDCDeviceInfoTest {

    @Test
    public void elevenCharacterSerialTakesItsFeaturesFromTheICString() {
        KDCDeviceInfo info = new KDCDeviceInfo("SN123456789");
        assertEquals(KDCConstantsPrivate.KDC.ModelConfig.UNVERIFIED, info.getModelConfig());
        // Flag 1 set gives IsModel2D; the other asserted flags come from the same positions.
        assertTrue(info.parseModelFeatureStr("STANDIN,1,0,0,1,0,0,0,0,0,0,1,0,0,0,1,0,0"));
        assertEquals("STANDIN", info.GetModelName());
        assertTrue(info.IsModel2D());
        assertTrue(info.IsNFC());
        assertFalse(info.IsPOS());
    }

    @Test
    public void shortOrMalformedFeatureStringIsRefused() {
        KDCDeviceInfo info = new KDCDeviceInfo("SN123456789");
        // The string is refused when it has too few fields or a space before a field.
        assertFalse(info.parseModelFeatureStr("STANDIN,1,0"));
        assertFalse(info.parseModelFeatureStr("STANDIN, 1,0,0,1,0,0,0,0,0,0,1,0,0,0,1,0,0"));
    }

    @Test
    public void tenCharacterSerialSelectsTheModelByItsThirdCharacter() {
        // 'z' selects KDCSWDECODER, while '#' matches no model and gives UNKNOWN.
        assertEquals(KDCConstantsPrivate.KDC.ModelConfig.KDCSWDECODER, new KDCDeviceInfo("11z0000000").getModelConfig());
        assertEquals(KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN, new KDCDeviceInfo("11#0000000").getModelConfig());
    }
}
