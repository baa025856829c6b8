/*
 * Tests MotionElfService under Robolectric while the test plays the assistant, a loopback server
 * on PORT that the service connects to when it starts. setUp resets the service's static instance
 * and opens the listener before any service exists, and tearDown closes it so the next test can
 * bind the same port. USB remotes are faked through the shadow UsbManager by attachRemote, and the
 * reports sent to them are read back from the shadow connection. The service's callbacks arrive on
 * other threads, so the tests poll with idleUntil instead of asserting right away.
 */
package com.android.motionelfdriver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MotionElfServiceTest {
    /**
     * A non-numeric ZHUSHOU_PORT makes parseInt throw, which fails class initialization and with
     * it every test.
     */
    private static final int PORT = Integer.parseInt(System.getenv().getOrDefault("ZHUSHOU_PORT", "9876"));

    private ServerSocket assistant;

    /** A USB remote with one interface and one OUT endpoint, attached with the app's permission. */
    static void attachRemote() {
        UsbInterface remote = new UsbInterface(0, 0, "remote", UsbConstants.USB_CLASS_HID, 0, 0);
        // The address is OUT with endpoint number 1, using interrupt transfers with 8-byte
        // packets; UsbSock looks only at the direction.
        remote.setEndpoints(new Parcelable[] {
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1) });
        UsbConfiguration configuration = new UsbConfiguration(1, "remote", 0, 0);
        configuration.setInterfaces(new Parcelable[] { remote });
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] { configuration }, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // Passing true grants the app permission, without which UsbSock skips the device.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
                .addOrUpdateUsbDevice(device, true);
    }

    /** Idles the main looper until done, for up to 5 s: callbacks arrive on other threads. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 50 ms give the 5 s limit; each round idles the main looper so that posted
        // callbacks run.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String readLine(Socket link) throws IOException {
        // Each call wraps the stream in a new reader, and bytes it buffers past the first line are
        // lost, so callers read one line per link.
        return new BufferedReader(new InputStreamReader(link.getInputStream(), UTF_8)).readLine();
    }

    /** The reports that the app wrote to the remote, 8 bytes each. */
    private static InputStream remote() {
        // Needs a remote attached before the write; the stream accumulates every bulk transfer, so
        // available() counts the bytes of all reports so far.
        return shadowOf(MotionElfService.m_UsbSock.m_Connection).getOutgoingDataStream();
    }

    /** Plays the assistant: listens on its port. */
    private void listen() throws IOException {
        assistant = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress());
        // accept() then throws after 5 s, so a service that never connects fails the test instead
        // of hanging it.
        assistant.setSoTimeout(5000);
    }

    @Before
    public void setUp() throws IOException {
        // Static fields outlive a test within the JVM, so the instance is cleared here.
        MotionElfService.mInstance = null; // as in a new process
        // The port is open before the service starts, so its first connection attempt succeeds.
        listen();
    }

    @After
    public void tearDown() throws IOException {
        assistant.close();
    }

    @Test
    public void serviceStartInstallsTheIdcFileInTheForeground() throws Exception {
        MotionElfService service = Robolectric.setupService(MotionElfService.class);
        // Waits for the service to connect, which shows start-up got that far, then hangs up at
        // once.
        assistant.accept().close();
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/TormerenAirMouse.idc")),
                Files.readAllBytes(Paths.get("/data/system/devices/idc/TormerenAirMouse.idc")));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void nativeInitLinksToTheAssistantAndStartsTheFloatingWindow() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Robolectric.setupService(MotionElfService.class);
        Socket link = assistant.accept();
        assertEquals("init 1", readLine(link));
        // The floating window is started from a callback, not inside setupService.
        idleUntil(() -> app.peekNextStartedService() != null);
        assertEquals("com.game.motionelf/com.android.motionelf.FloatingWindow",
                app.getNextStartedService().getComponent().flattenToString());

        // Once the assistant hangs up, socketupdate(1) is only logged.
        Const.DEBUG_MSG = true;
        link.close();
        idleUntil(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("socketupdate:1")));
        // Reset so the debug logging does not carry into later tests.
        Const.DEBUG_MSG = false;
        // Nothing further was started after the hang-up.
        assertNull(app.getNextStartedService());
    }

    @Test
    public void nativeInitRetriesUntilThePortIsReady() throws Exception {
        // With no listener, the service's first connection attempt is refused.
        assistant.close();
        Robolectric.setupService(MotionElfService.class);
        // Waits for the toast that the service shows after a failed attempt.
        idleUntil(() -> "端口还没准备好".equals(ShadowToast.getTextOfLatestToast()));
        // Reopens the same port; the service's retry then links and sends its first line.
        listen();
        try (Socket link = assistant.accept()) {
            assertEquals("init 1", readLine(link));
        }
    }

    @Test
    public void assistantsDialogShowsAsAToast() throws Exception {
        Robolectric.setupService(MotionElfService.class);
        try (Socket link = assistant.accept()) {
            // The text after the "dialog " prefix, up to the newline, is what the toast must show.
            link.getOutputStream().write("dialog 遥控器已连接\n".getBytes(UTF_8));
            idleUntil(() -> "遥控器已连接".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void usbhostwriteSendsOneZeroPaddedReportToTheRemote() throws Exception {
        // The remote is attached first, so the UsbSock constructor opens it when the service is
        // created.
        attachRemote();
        MotionElfService service = Robolectric.setupService(MotionElfService.class);
        assistant.accept().close();
        service.usbhostwrite(new byte[] { 1, 2, 3, 4, 5 });
        // Five bytes become one 8-byte report, zero-padded from the sixth byte on.
        assertEquals(8, remote().available());
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 0, 0, 0 }, remote().readNBytes(8));
    }

    @Test
    public void usbhostwriteCutsToOneReportForARemotePluggedInLater() throws Exception {
        MotionElfService service = Robolectric.setupService(MotionElfService.class);
        assistant.accept().close();
        // With no remote yet, write finds none and sends nothing; remote() cannot be read at this
        // point.
        service.usbhostwrite(new byte[] { 9 });
        attachRemote();
        // The remote is found on this call, and only the first 8 of the 9 bytes are sent.
        service.usbhostwrite(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 });
        assertEquals(8, remote().available());
        // The single report shows that the earlier {9} write left nothing behind.
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, remote().readNBytes(8));
    }
}
