package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothManagerTest.waitFor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The command protocol over a live link: the test plays the other phone through the socket's
 * streams, and the bytes it sends reach the handler the way the panels hand them on.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandHandlerTest {
    static CommandHandler handler;

    public static class Host extends AppCompatActivity implements BluetoothManager.DataListener {
        final AtomicInteger chunks = new AtomicInteger();

        @Override
        public void onDataReceived(byte[] data) {
            handler.onReceive(data);
            chunks.incrementAndGet();
        }
    }

    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final CommandHandler.CommandListener listener = new CommandHandler.CommandListener() {
        public void onCommand(String tag, int value) {
            events.add(tag + " " + value);
        }

        public void onData(byte[] data, int len) {
            events.add("data " + str(data, len));
        }

        public void onFinish(byte[] data, boolean acknowledged) {
            events.add("finish " + str(data, data.length) + " " + acknowledged);
        }

        public void onPartial(byte[] data, int len) {
            events.add("partial " + str(data, len));
        }
    };
    private final Host host = new Host();
    private BluetoothSocket link;
    private InputStream sink;
    private final StringBuilder sent = new StringBuilder();
    private int seen;
    private final List<String> awaited = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        BluetoothManager.initialize(host, new Handler(Looper.getMainLooper()));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice peer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        BluetoothManager.getInstance().connect(peer);
        waitFor("link", () -> BluetoothManager.getInstance().isConnected());
        link = peer.createRfcommSocketToServiceRecord(BluetoothManagerTest.SPP);
        sink = shadowOf(link).getOutputStreamSink();
    }

    @After
    public void tearDown() throws Exception {
        handler.finishQueue();
        BluetoothManager.getInstance().disconnect();
        shadowOf(link).getInputStreamFeeder().close();
        BluetoothManager.getInstance().unregisterReceiver();
        Field f = BluetoothManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void cameraSyncsThenSendsFramesAndStops() throws Exception {
        handler = new CommandHandler(listener, 0, "camera");
        handler.sendSystemCommand();
        expectSent("syst");
        peer("akit");
        awaitEvent("finish syst true");
        handler.sendResponse(";flash-mode=0;".getBytes());
        expectSent(";flash-mode=0;syed");
        peer("asdr");
        expectSent("akse");
        awaitEvent("finish syed true");
        // a frame carries the camera's next command in its trailer
        handler.addPendingCommand("tmst".getBytes());
        handler.sendDataFrame(new byte[]{'J', 'P', 'G'});
        expectSent("reneeciouJPGtmstdted");
        // the shutter's ack carries its own command
        peer("flh\u0001akdr");
        expectSent("aked");
        awaitEvent("finish tmstdted true");
        handler.sendDataFrame(new byte[]{'J', 'P', 'G'});
        expectSent("reneeciouJPGnocddted");
        peer("nocdakdr");
        awaitEvent("finish nocddted true");
        handler.stopHandler();
        assertTrue(handler.isStopped());
        assertFalse(handler.addPendingCommand("snap".getBytes()));
        expectSent("svps");
        peer("ctps");
        awaitEvent("finish svps true");
        handler.reset();
        assertFalse(handler.isStopped());
        assertEvents(List.of("akit 0", "finish syst true", "asdr 0", "finish syed true", "flh 1", "akdr 0",
                "finish tmstdted true", "nocd 0", "akdr 0", "finish nocddted true", "ctps 0", "finish svps true"));
    }

    @Test
    public void unackedFrameCommandGoesWithTheNextFrameAndALateAckCountsForNothing() throws Exception {
        handler = new CommandHandler(listener, 0, "camera");
        handler.addPendingCommand("tmst".getBytes());
        handler.sendDataFrame(new byte[]{'J', 'P', 'G'});
        expectSent("reneeciouJPGtmstdted");
        awaitEvent("finish tmstdted false"); // no ack came
        handler.sendDataFrame(new byte[]{'J', 'P', 'G'});
        expectSent("reneeciouJPGtmstdted");
        peer("nocdakdr");
        awaitEvent("finish tmstdted true");
        peer("nocdakdr"); // the same ack once more, while nothing waits
        handler.sendSystemCommand();
        expectSent("syst");
        peer("akit");
        awaitEvent("finish syst true");
    }

    @Test
    public void shutterAnswersSyncAndAcksFramesWithItsCommands() throws Exception {
        handler = new CommandHandler(listener, 1, "shutter");
        peer("syst");
        expectSent("akit");
        peer(";flash-mode=0;");
        peer("syed");
        awaitEvent("finish akit true");
        expectSent("asdr");
        peer("akse");
        awaitEvent("finish asdr true");
        // frame and trailer arriving apart
        peer("reneeciouJPG");
        peer("nocddted");
        expectSent("nocdakdr");
        peer("aked");
        awaitEvent("finish nocdakdr true");
        // frame and trailer in one read; the ack carries the shutter's pending command
        handler.addPendingCommand("snap".getBytes());
        peer("reneeciouJPGflh\u0002dted");
        expectSent("snapakdr");
        peer("aked");
        awaitEvent("finish snapakdr true");
        // a resync: parameters and their end in one read
        peer("syst");
        expectSent("akit");
        peer(";iso=100;syed");
        awaitEvent("finish akit true");
        expectSent("asdr");
        peer("akse");
        awaitEvent("finish asdr true");
        peer("svps");
        expectSent("ctps");
        assertEvents(List.of("syst 0", "finish akit true", "partial ;flash-mode=0;", "finish asdr true", "akse 0",
                "nocd 0", "data reneeciouJPG", "finish nocdakdr true", "aked 0",
                "data reneeciouJPG", "flh 2", "finish snapakdr true", "aked 0",
                "syst 0", "finish akit true", "partial ;iso=100;", "finish asdr true", "akse 0", "svps 0"));
    }

    @Test
    public void unansweredCommandIsSentThreeTimesAndStrayInputIsIgnored() throws Exception {
        handler = new CommandHandler(listener, 1, "shutter");
        handler.onReceive(null);
        handler.onReceive(new byte[0]);
        peer("zzzz");
        peer("zzzzyyyy");
        peer("syst");
        expectSent("akit");
        peer("syer"); // the camera has no parameters
        awaitEvent("finish asdr false");
        drain();
        assertEquals(3, sent.toString().split("asdr", -1).length - 1);
        peer("syed"); // nothing buffered: no answer
        long until = System.currentTimeMillis() + 300;
        waitFor("300 ms", () -> System.currentTimeMillis() > until);
        assertFalse(drain().contains("asdr"));
        assertEvents(List.of("syst 0", "finish akit true", "finish asdr false"));
    }

    // the other phone writes one chunk; waits until the handler has taken it
    private void peer(String data) throws Exception {
        int before = host.chunks.get();
        shadowOf(link).getInputStreamFeeder().write(data.getBytes(StandardCharsets.ISO_8859_1));
        shadowOf(link).getInputStreamFeeder().flush();
        waitFor("chunk " + data, () -> host.chunks.get() > before);
    }

    private void expectSent(String data) throws Exception {
        waitFor("sent " + data, () -> {
            drain();
            return sent.indexOf(data, seen) >= 0;
        });
        seen = sent.indexOf(data, seen) + data.length();
    }

    private String drain() {
        int from = sent.length();
        try {
            while (sink.available() > 0)
                sent.append((char) (sink.read() & 0xff));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return sent.substring(from);
    }

    // waits for one more occurrence of the event than already awaited
    private void awaitEvent(String event) throws Exception {
        int n = Collections.frequency(awaited, event);
        waitFor(event, () -> Collections.frequency(events, event) > n);
        awaited.add(event);
    }

    // events from the link thread and the handler thread may interleave
    private void assertEvents(List<String> expected) {
        List<String> a = new ArrayList<>(expected), b = new ArrayList<>(events);
        Collections.sort(a);
        Collections.sort(b);
        assertEquals(a, b);
    }

    private static String str(byte[] data, int len) {
        return new String(data, 0, len, StandardCharsets.ISO_8859_1);
    }
}
