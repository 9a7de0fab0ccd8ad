/*
 * Tests logger search over UDP, moving between selected devices, demo mode, and reading and
 * writing a device's table over HTTP. search() builds discovery replies with answer() and sends
 * them to the app's UDP port on loopback every 300 ms for as long as the activity's search thread
 * runs, up to 4 s. It then joins that thread and runs the looper so the list calls reach loaded().
 * listed() counts exact setUdpList calls. The HTTP tests serve a device with serve() and wait with
 * await(), because requests end off the main thread.
 */
package rensalix.glconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Jobs that talk to loggers; the test plays the loggers' part on this machine. */
public class DeviceTest extends AppTest {

    /** A discovery reply in the layout that sendUDP() reads. */
    private static byte[] answer(String model, String name, int lastOctet, int sensor) {
        // The array ends with the name field; bytes that are never set stay zero.
        byte[] data = new byte[MainActivity.UDP_NAME_IDX + MainActivity.UDP_NAME_LEN];
        byte[] modelBytes = model.getBytes(StandardCharsets.US_ASCII);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(modelBytes, 0, data, MainActivity.UDP_MODEL_IDX, modelBytes.length);
        // The same name goes in both the host and name fields.
        System.arraycopy(nameBytes, 0, data, MainActivity.UDP_HOST_IDX, nameBytes.length);
        System.arraycopy(nameBytes, 0, data, MainActivity.UDP_NAME_IDX, nameBytes.length);
        byte[] ip = {127, 0, 0, (byte) lastOctet};
        System.arraycopy(ip, 0, data, MainActivity.UDP_IPADDR_IDX, 4);
        // Only the second byte of each sensor field is set; sensor 2 is always 2. For a GL100
        // reply with sensor 1, the list call shows '1', '2'.
        data[MainActivity.UDP_SENS1_IDX + 1] = (byte) sensor;
        data[MainActivity.UDP_SENS2_IDX + 1] = 2;
        return data;
    }

    /** Opens the list page and answers the search, as loggers would, until it ends. */
    private void search(String listPage) throws Exception {
        // Logger A answers twice to check that duplicates are listed once, and the XY000 reply
        // checks that an unlisted model is left out.
        List<byte[]> answers = List.of(answer("GL100", "Logger A", 2, 1), answer("GL100", "Logger A", 2, 1),
                answer("GL100", "Logger B", 3, 3), answer("GL840", "Logger C", 4, 0), answer("XY000", "Other", 5, 1));
        start();
        open(listPage);
        // A cap of 4000 ms, so a search that never ends cannot hang the test.
        long end = System.currentTimeMillis() + 4000;
        try (DatagramSocket socket = new DatagramSocket()) {
            while (searchThread().isAlive() && System.currentTimeMillis() < end) {
                for (byte[] a : answers) {
                    socket.send(new DatagramPacket(a, a.length, InetAddress.getLoopbackAddress(), MainActivity.UDPPORT));
                }
                // Replies are sent again each round because the test cannot tell when the app's
                // socket is ready to receive.
                Thread.sleep(300);
            }
        }
        // Joining before idle() means every list call the thread posted is run.
        searchThread().join();
        idle();
    }

    private int listed(String call) {
        // Matches the whole call, so a call with any other argument does not count.
        return Collections.frequency(loaded(), "javascript:window.setUdpList(" + call + ")");
    }

    @Test
    public void searchListsEachKnownLoggerOnce() throws Exception {
        search(page("list.html"));
        // Logger A is listed once even though it answered twice per round.
        assertEquals(1, listed("'Logger A', '1', '2', '127.0.0.2:80', '0'"));
        assertEquals(1, listed("'Logger B', '3', '2', '127.0.0.3:80', '0'"));
        assertEquals(1, listed("'Logger C', '85', '170', '127.0.0.4:80', '1'"));
        // Three calls in all: the XY000 reply is never listed.
        assertEquals(3, loaded().stream().filter(u -> u.contains("setUdpList")).count());
    }

    @Test
    public void searchInAgricultureModeLeavesOutUnusableSensors() throws Exception {
        // The mode is saved before start() so the activity opens in agriculture mode.
        prefs().edit().putInt("AppMode", MainActivity.APP_MODE_AGRI).commit();
        search("file:///android_asset/html/agriculture/list.html");
        assertEquals(1, listed("'Logger A', '1', '2', '127.0.0.2:80', '0'"));
        // Logger B, whose reply carries sensor value 3, is left out in this mode.
        assertEquals(0, listed("'Logger B', '3', '2', '127.0.0.3:80', '0'"));
        assertEquals(1, listed("'Logger C', '85', '170', '127.0.0.4:80', '1'"));
    }

    @Test
    public void searchEndsWhenItsPortIsTaken() throws Exception {
        // Holding UDPPORT first makes the search unable to bind its socket. The thread must still
        // end, and the latest dialog must exist and be closed; getLatestDialog() returning null
        // would fail the test.
        try (DatagramSocket taken = new DatagramSocket(MainActivity.UDPPORT)) {
            start();
            open(page("list.html"));
            searchThread().join();
            idle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void connectOpensEachSelectedDeviceAndNextAndBackCycleThem() throws Exception {
        start();
        // With no device selected, ending the list check leaves the app on the top page.
        bridge().endListCheck();
        idle();
        assertEquals(page("top.html"), web().getLastLoadedUrl());

        // Arguments are the ip:port and the list index as a string.
        bridge().setSelectDevice("127.0.0.2:80", "0");
        bridge().setSelectDevice("127.0.0.3:80", "1");
        bridge().endListCheck();
        idle();
        // With devices selected, the first one opens on the digital page.
        assertEquals(page("digital.html"), web().getLastLoadedUrl());
        open(page("digital.html"));
        assertEquals("(1/2)", count());

        // "Next" loads the second device's own address over HTTP and shows "(2/2)".
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_nextmodel));
        assertEquals("http://127.0.0.3:80", web().getLastLoadedUrl());
        open("http://127.0.0.3:80");
        assertEquals("(2/2)", count());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_nextmodel));
        // "Next" from the last device wraps to the first, which opens on digital.html again.
        assertEquals(page("digital.html"), web().getLastLoadedUrl());
        // "Back" from the first device wraps to the last.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_backmodel));
        assertEquals("http://127.0.0.3:80", web().getLastLoadedUrl());
    }

    private String count() throws Exception {
        // The menu is read from the private field mMenu to check the count item's title.
        Field menu = MainActivity.class.getDeclaredField("mMenu");
        menu.setAccessible(true);
        return ((Menu) menu.get(activity)).findItem(R.id.action_modelCount).getTitle().toString();
    }

    @Test
    public void demoOpensTheDigitalPageInDemoMode() {
        start();
        bridge().startDemo();
        idle();
        assertEquals(page("digital.html"), web().getLastLoadedUrl());
        open(page("digital.html"));
        // The demo start call is made only once the page has finished loading.
        assertTrue(loaded().contains("javascript:startDigitalDemo()"));
    }

    @Test
    public void xmlGetGivesTheTableOrNothing() throws Exception {
        // The served body holds newlines.
        String device = serve(exchange -> reply(exchange, 200, "<renesas_tla>\n<ch1>21.5</ch1>\n</renesas_tla>"));
        start();
        bridge().setSelectDevice(device, "0");
        bridge().xmlGet();
        // In the expected call each newline appears as the two characters \n inside the
        // single-quoted string.
        String table = "javascript:rcvExecGet('<renesas_tla>\\n<ch1>21.5</ch1>\\n</renesas_tla>')";
        await(() -> loaded().contains(table));
        assertTrue(loaded().contains(table));

        // With the server stopped, the next read fails and the page gets an empty string.
        server.stop(0);
        bridge().xmlGet();
        await(() -> loaded().contains("javascript:rcvExecGet('')"));
        assertTrue(loaded().contains("javascript:rcvExecGet('')"));
    }

    @Test
    public void xmlPostSendsTheTagAsXml() throws Exception {
        // Filled by the server thread and read only after await() returns.
        String[] got = new String[3];
        String device = serve(exchange -> {
            got[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            got[1] = exchange.getRequestHeaders().getFirst("Content-Type");
            // ISO-8859-1 maps each byte to one character, so the body is compared byte for byte.
            got[2] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            reply(exchange, 200, "");
        });
        start();
        bridge().setSelectDevice(device, "0");
        bridge().xmlPost("interval", "5");
        await(() -> loaded().contains("javascript:rcvExecPost('OK')"));
        assertTrue(loaded().contains("javascript:rcvExecPost('OK')"));
        assertEquals("POST /table.xml", got[0]);
        assertTrue(got[1].startsWith("text/xml"));
        // The body must be exactly what makeXml() gives for the same tag and value.
        assertEquals(activity.makeXml("interval", "5"), got[2]);
        // A successful post must not be followed by a failed read.
        assertFalse(loaded().contains("javascript:rcvExecGet('')"));
    }
}
