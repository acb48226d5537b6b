/*
 * Shares one Bluetooth reader link through EzVSPService: the tests register the service and its
 * START and BIND filter in the shadow package manager, then a client KDCReader set up with
 * SetVSPServiceContext binds it and sees the connection states, identity and barcodes of the
 * service's link to the fixture device. A second test checks the outcome when no service or two
 * services match.
 */
package pelvatia.kdc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * One reader link shared through EzVSPService, bound in-process as an app's merged manifest
 * would declare it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInsecureBluetoothDevice.class)
public class VspServiceTest {

    /**
     * Actions matched when the service is resolved; declareService puts both in one filter.
     */
    private static final String START = "intent.action.pelvatia.kdc.ezvsp.START";
    private static final String BIND = "intent.action.pelvatia.kdc.ezvsp.BIND";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<KVSPServiceInfo.KVSPState> serviceStates = new CopyOnWriteArrayList<>();

    /**
     * Registers the component under the app's package with a filter for both actions, so resolving
     * either intent finds it.
     */
    private ComponentName declareService(String className) {
        ComponentName component = new ComponentName(app.getPackageName(), className);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        IntentFilter filter = new IntentFilter(START);
        filter.addAction(BIND);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, filter);
        return component;
    }

    private KDCReader vspClient() {
        KDCReader reader = new KDCReader();
        assertTrue(reader.SetVSPServiceContext(app));
        return reader;
    }

    @Test
    public void commandsAndBarcodesCrossTheService() throws Exception {
        ReaderFixture fixture = new ReaderFixture(ReaderFixture.FEATURES_1D);
        ComponentName component = declareService(EzVSPService.class.getName());
        // Binding is answered in-process with the binder from a created service, so no real
        // service lifecycle runs beyond onCreate.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                Robolectric.buildService(EzVSPService.class).create().get().onBind(new Intent(BIND)));

        KDCReader reader = vspClient();
        reader.SetKDCConnectionListener((device, state) -> fixture.states.add(state));
        reader.SetBarcodeDataReceivedListener(fixture.barcodes::add);
        List<String> activated = new CopyOnWriteArrayList<>();
        // The activation callback is expected exactly once, after the looper idles below.
        reader.ActivateVSPCommunication(() -> activated.add("activated"));
        reader.BindVSPService(info -> serviceStates.add(info.getStateCode()));
        // Idling the main looper delivers the service connection, after which the state list must
        // hold just CONNECTED.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(KVSPServiceInfo.KVSPState.CONNECTED), serviceStates);
        assertEquals(List.of("activated"), activated);
        ReaderFixture.await(() -> fixture.states.contains(3));
        assertEquals(ReaderFixture.SERIAL, reader.GetKDCSerialNumber());

        fixture.scanner.send(StandInScanner.packet(0x03, false, 0x01, "12345678".getBytes(StandardCharsets.US_ASCII), new Date()));
        ReaderFixture.await(() -> fixture.barcodes.size() == 1);
        assertEquals("12345678", fixture.barcodes.get(0).GetData());

        // After deactivation a further barcode must not reach the client; the half-second sleep
        // gives it time to arrive if it would.
        reader.DeactivateVSPCommunication();
        fixture.scanner.send(StandInScanner.packet(0x03, false, 0x01, "87654321".getBytes(StandardCharsets.US_ASCII), new Date()));
        Thread.sleep(500);
        assertEquals(1, fixture.barcodes.size());
        fixture.scanner.close();
    }

    @Test
    public void noServiceAndTwoServicesAreReported() {
        // No service is declared yet, so this bind must report SERVICE_NOT_EXIST; once two match,
        // the next bind reports SECURITY_PROBLEM.
        vspClient().BindVSPService(info -> serviceStates.add(info.getStateCode()));
        declareService("one.Service");
        declareService("two.Service");
        vspClient().BindVSPService(info -> serviceStates.add(info.getStateCode()));
        assertEquals(List.of(KVSPServiceInfo.KVSPState.SERVICE_NOT_EXIST, KVSPServiceInfo.KVSPState.SECURITY_PROBLEM), serviceStates);
    }
}
