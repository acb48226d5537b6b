package pelvatia.kdc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The camera decoder stays behind its licence: the activation server refuses, so the decoder is
 * neither listed nor connected.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftwareDecoderTest {

    @Test
    public void refusedActivationKeepsTheDecoderLocked() throws Exception {
        // Must be installed before ActivateSoftwareDecoder sends its request.
        StandInActivationServer.install();
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> errors = new CopyOnWriteArrayList<>();
        KDCReader reader = new KDCReader();
        reader.SetContext(app);
        reader.SetKDCErrorListener((device, code) -> errors.add(code));

        KDCSWDecoderActivationResult result = reader.ActivateSoftwareDecoder(app, "CODE-1234");
        // The code and message the refusal must produce.
        assertEquals(62822, result.GetResultCode());
        assertEquals("Invalid activation code", result.GetResultMessage());
        List<String> requests = StandInActivationServer.requests();
        assertTrue(requests.get(requests.size() - 1).contains("\"activationCode\":\"CODE-1234\""));

        assertFalse(reader.IsSoftwareDecoderActivated(app));
        assertTrue(reader.GetAvailableDeviceListEx("SoftwareDecoder").isEmpty());
        assertTrue(reader.GetAvailableDeviceListEx("SoftwareDecoder", SoftwareDevice.class).isEmpty());
        assertFalse(reader.ConnectEx(new KDCDevice<>(new SoftwareDevice())));
        assertEquals(List.of(62770), errors);
        // A null context gives result code 62720 instead.
        assertEquals(62720, reader.ActivateSoftwareDecoder(null, "CODE-1234").GetResultCode());
    }
}
