/*
 * Stand-in for a KDC reader: a plain byte peer for the SDK's tests and example, on the test class
 * path only. It ignores 00 bytes, answers each "W" with "@", answers each command with the reply
 * registered for its prefix ("@" when none is), answers POS request frames with the 'S' frame
 * registered for their code, keeps every command it received, and sends the packets it is asked
 * to. It stores no settings and computes nothing of the SDK's: every answer is what its caller
 * registered.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.shadows.ShadowSystemClock;

import static org.robolectric.Shadows.shadowOf;

public class StandInScanner {

    public static final byte ACK = '@';
    public static final byte NAK = '!';

    /** Silence after which the bytes received so far make one command. */
    private static final long COMMAND_GAP_MS = 100;

    private final Map<String, byte[]> replies = new ConcurrentHashMap<>();
    private final Map<Integer, byte[]> posReplies = new ConcurrentHashMap<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final ConcurrentLinkedQueue<byte[]> outgoing = new ConcurrentLinkedQueue<>();
    private final List<String> rawAfter = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean raw;
    private volatile boolean running;
    private Thread thread;

    /** Answers commands that start with prefix with text followed by "@". */
    public StandInScanner reply(String prefix, String text) {
        return reply(prefix, text.getBytes(StandardCharsets.ISO_8859_1), true);
    }

    /** Answers commands that start with prefix with payload followed by "@", or by "!" when not ok. */
    public StandInScanner reply(String prefix, byte[] payload, boolean ok) {
        byte[] answer = new byte[payload.length + 1];
        System.arraycopy(payload, 0, answer, 0, payload.length);
        answer[payload.length] = ok ? ACK : NAK;
        replies.put(prefix, answer);
        return this;
    }

    /** Answers POS requests with this command code with an 'S' frame carrying resultCode and payload. */
    public StandInScanner replyPOS(int code, int resultCode, byte[] payload) {
        posReplies.put(code, posFrame('S', code, resultCode, payload));
        return this;
    }

    /**
     * After a command with this prefix (one that enters a download mode), the bytes are taken as
     * they come: every chunk is a command, and 00, "W" and 02 have no meaning of their own.
     */
    public StandInScanner rawAfter(String prefix) {
        rawAfter.add(prefix);
        return this;
    }

    /** The commands received so far, as ISO-8859-1 text (POS frames whole). */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Sends bytes to the host in one write. */
    public void send(byte[] bytes) {
        outgoing.add(bytes);
    }

    /**
     * A data packet: header, 3 length bytes, the inner length (2 bytes in the 2D layout, else 1),
     * the type, the data, the packed timestamp and a checksum byte.
     */
    public static byte[] packet(int header, boolean is2D, int type, byte[] data, Date timestamp) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (is2D) {
            body.write((data.length + 7) >> 8);
            body.write(data.length + 7);
        } else {
            body.write(data.length + 5);
        }
        body.write(type);
        body.write(data, 0, data.length);
        byte[] ts = timestamp(timestamp);
        body.write(ts, 0, ts.length);
        return frame(header, body.toByteArray());
    }

    /** A UHF tag list packet (header 07): the data type, then each item (k, RSSI, frequency, EPC). */
    public static byte[] uhfListPacket(int dataType, byte[]... items) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(dataType);
        for (byte[] item : items) body.write(item, 0, item.length);
        return frame(0x07, body.toByteArray());
    }

    private static byte[] frame(int header, byte[] body) {
        int length = body.length + 3;
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(header);
        packet.write(length >> 16);
        packet.write(length >> 8);
        packet.write(length);
        packet.write(body, 0, body.length);
        packet.write(0);
        return packet.toByteArray();
    }

    /** The reader's 4-byte timestamp: year-2000 (6 bits), month, day, pm, hour (0-11), minute, second. */
    public static byte[] timestamp(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int year = c.get(Calendar.YEAR) - 2000, month = c.get(Calendar.MONTH) + 1, day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY), pm = hour >= 12 ? 1 : 0, minute = c.get(Calendar.MINUTE), second = c.get(Calendar.SECOND);
        hour -= 12 * pm;
        return new byte[] { (byte) (year << 2 | month >> 2), (byte) ((month & 3) << 6 | day << 1 | pm),
                (byte) (hour << 4 | minute >> 2), (byte) ((minute & 3) << 6 | second) };
    }

    /** A POS frame: 02, kind, total length, 4 zero bytes, code, result, payload, CRC-16 low byte first. */
    public static byte[] posFrame(char kind, int code, int result, byte[] payload) {
        int length = 12 + payload.length + 2;
        byte[] frame = new byte[length];
        frame[0] = 0x02;
        frame[1] = (byte) kind;
        frame[2] = (byte) (length >> 8);
        frame[3] = (byte) length;
        frame[8] = (byte) (code >> 8);
        frame[9] = (byte) code;
        frame[10] = (byte) (result >> 8);
        frame[11] = (byte) result;
        System.arraycopy(payload, 0, frame, 12, payload.length);
        short crc = KDCUtils.CalculateCRC16ForDownload(frame, 0, length - 2);
        frame[length - 2] = (byte) crc;
        frame[length - 1] = (byte) (crc >> 8);
        return frame;
    }

    /** Serves the host end of a Robolectric Bluetooth socket. */
    public void attach(BluetoothSocket socket) {
        attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
    }

    /**
     * Serves a Bluetooth LE device as a GATT UART service: what the host writes to TX comes in,
     * answers go out as RX notifications. Robolectric's GATT shadow answers writes on the writing
     * thread, so the callbacks are handed on the way a device sends them: write results from
     * another thread, the descriptor result after the caller's pending work on its own looper.
     * The link comes up one second of (simulated) time after the connection request, when the
     * host discovers the services.
     */
    public void attachBle(BluetoothDevice device) {
        final UUID uart = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
        final BluetoothGattService service = new BluetoothGattService(uart, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        final PipedInputStream fromHost = new PipedInputStream(4096);
        final PipedOutputStream hostWrites;
        try {
            hostWrites = new PipedOutputStream(fromHost);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final BluetoothGatt[] link = new BluetoothGatt[1];
        final BluetoothGattCallback[] host = new BluetoothGattCallback[1];
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(rx);
            host[0] = shadowOf(gatt).getGattCallback();
            link[0] = gatt;
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) { host[0].onConnectionStateChange(g, status, newState); }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) { host[0].onServicesDiscovered(g, status); }

                @Override
                public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
                    try {
                        hostWrites.write(c.getValue());
                        hostWrites.flush();
                    } catch (IOException e) {
                        return;
                    }
                    new Thread(() -> host[0].onCharacteristicWrite(g, c, status)).start();
                }

                @Override
                public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
                    new Handler(Looper.myLooper()).post(() -> host[0].onDescriptorWrite(g, d, status));
                }

                @Override
                public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) { host[0].onPhyUpdate(g, txPhy, rxPhy, status); }
            });
            new Thread(() -> {
                host[0].onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            }).start();
        });
        attach(fromHost, new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                rx.setValue(java.util.Arrays.copyOfRange(bytes, offset, offset + length));
                host[0].onCharacteristicChanged(link[0], rx);
            }
        });
    }

    /**
     * Serves a USB device through ShadowStandInUsbDeviceConnection's bulk transfers.
     */
    public void attachUsb() {
        try {
            PipedInputStream fromHost = new PipedInputStream(4096);
            ShadowStandInUsbDeviceConnection.toDevice = new PipedOutputStream(fromHost);
            PipedInputStream toHost = new PipedInputStream(4096);
            ShadowStandInUsbDeviceConnection.fromDevice = toHost;
            attach(fromHost, new PipedOutputStream(toHost));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Serves a link: reads what the host writes from fromHost and writes answers to toHost, from
     * one long-lived thread (pipes break when their writing thread ends).
     */
    public void attach(final InputStream fromHost, final OutputStream toHost) {
        running = true;
        thread = new Thread("StandInScanner") {
            @Override
            public void run() {
                serve(fromHost, toHost);
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        running = false;
        if (thread != null) thread.interrupt();
    }

    private void serve(InputStream fromHost, OutputStream toHost) {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        long lastByte = System.currentTimeMillis();
        try {
            while (running) {
                for (byte[] bytes; (bytes = outgoing.poll()) != null; ) write(toHost, bytes);
                int available = fromHost.available();
                if (available > 0) {
                    byte[] buffer = new byte[available];
                    int length = fromHost.read(buffer);
                    for (int i = 0; i < length; i++) {
                        byte b = buffer[i];
                        if (!raw && command.size() == 0 && b == 0) continue;
                        if (!raw && command.size() == 0 && b == 'W') {
                            write(toHost, new byte[] { ACK });
                            continue;
                        }
                        command.write(b);
                        byte[] bytes = command.toByteArray();
                        if (!raw && bytes[0] == 0x02 && bytes.length >= 4 && bytes.length == ((bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF))) {
                            received.add(new String(bytes, StandardCharsets.ISO_8859_1));
                            byte[] answer = posReplies.get((bytes[8] & 0xFF) << 8 | (bytes[9] & 0xFF));
                            if (answer != null) write(toHost, answer);
                            command.reset();
                        }
                    }
                    lastByte = System.currentTimeMillis();
                } else if (command.size() > 0 && (raw || command.toByteArray()[0] != 0x02) && System.currentTimeMillis() - lastByte >= COMMAND_GAP_MS) {
                    answer(toHost, command.toByteArray());
                    command.reset();
                } else {
                    Thread.sleep(2);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The link is gone.
        }
    }

    private void answer(OutputStream toHost, byte[] bytes) throws IOException {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        received.add(text);
        String match = null;
        for (String prefix : replies.keySet()) {
            if (text.startsWith(prefix) && (match == null || prefix.length() > match.length())) match = prefix;
        }
        write(toHost, match == null ? new byte[] { ACK } : replies.get(match));
        synchronized (rawAfter) {
            for (String prefix : rawAfter) raw |= text.startsWith(prefix);
        }
    }

    private static void write(OutputStream toHost, byte[] bytes) throws IOException {
        toHost.write(bytes);
        toHost.flush();
    }
}
