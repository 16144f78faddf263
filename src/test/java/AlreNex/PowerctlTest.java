package AlreNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import browser.AppletPage;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PowerctlTest {

    // a point inside each hotspot of remotemask.gif
    private static final int[] MODE1 = {50, 40}, MODE2 = {50, 80}, SEND = {320, 75}, CONSOLE = {190, 95},
            REBOOT = {100, 50}, SHUTDOWN = {190, 50}, CANCEL = {270, 50};

    private int port;
    private Pages.Card card;
    private AppletPage page;
    private powerctl panel;

    @Before
    public void open() throws Exception {
        port = Pages.freePort();
        // A fresh service on a fresh port for each test.
        card = new Pages.Card(port);
        page = AppletPage.open("AlreNex.powerctl", "width=380", "height=140", "Port=" + port);
        panel = (powerctl) page.getApplet();
    }

    @After
    public void close() throws Exception {
        page.close();
        card.close();
    }

    private void click(int[] at) throws Exception {
        Pages.click(panel.drawarea, at[0], at[1]);
    }

    private boolean shows(int[] image, int x, int y) {
        // pixels1 is 380 wide and stored row by row; a spot shows an image when it matches that
        // image's first pixel.
        return panel.pixels1[y * 380 + x] == image[0];
    }

    @Test
    public void modeActionAndSendReachTheCard() throws Exception {
        Object[][] cases = {
            {MODE1, 1, REBOOT, 1, "graceful reboot in 30 s"},
            {MODE1, 1, SHUTDOWN, 2, "graceful shutdown in 30 s"},
            {MODE1, 1, CANCEL, 3, "cancel the pending graceful action"},
            {MODE2, 2, REBOOT, 1, "forced reboot"},
            {MODE2, 2, SHUTDOWN, 2, "forced power off"},
        };
        for (Object[] c : cases) {
            click((int[]) c[0]);
            // Every click waits for the panel's state before the next one, so the steps cannot
            // overtake each other.
            Pages.await("mode " + c[1], () -> panel.funcMode == (int) c[1]);
            click((int[]) c[2]);
            Pages.await("action " + c[3], () -> panel.funcNum == (int) c[3]);
            click(SEND);
            Pages.await(c[4] + " at the card", () -> card.lines.contains(c[4]));
        }
        // The service's ready line plus the five commands.
        assertEquals(6, card.lines.size());
    }

    @Test
    public void consoleButtonShowsPressedAndOpensConsole() throws Exception {
        int mark = Pages.mark();
        Pages.mouse(panel.drawarea, MouseEvent.MOUSE_PRESSED, CONSOLE[0], CONSOLE[1]);
        // mouse() returns after dispatch, so the pressed image must show at once.
        assertTrue(shows(panel.pixelsb4d, 137, 85));
        Pages.mouse(panel.drawarea, MouseEvent.MOUSE_RELEASED, CONSOLE[0], CONSOLE[1]);
        assertTrue(shows(panel.pixelsb4u, 137, 85));
        Pages.mouse(panel.drawarea, MouseEvent.MOUSE_CLICKED, CONSOLE[0], CONSOLE[1]);
        Pages.await("openConsole()", () -> Pages.printedSince(mark).contains("openConsole()\n"));
    }

    @Test
    public void ledFollowsTheCard() throws Exception {
        Pages.await("LED on", () -> shows(panel.pixelsLEDOn, 314, 27));
        card.close();
        Pages.await("LED off", () -> shows(panel.pixelsLEDOff, 314, 27));
        card = new Pages.Card(port);
        Pages.await("LED on again", () -> shows(panel.pixelsLEDOn, 314, 27));
    }

    @Test
    public void tableInTwoSegmentsStillEncodesCommands() throws Exception {
        List<String> commands = Collections.synchronizedList(new ArrayList<>());
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread service = new Thread(() -> {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    // Consumes the panel's four opening bytes before sending the table.
                    in.readNBytes(4);
                    byte[] table = new byte[257];           // no rotation, b is sent as b ^ 0x5a
                    for (int i = 0; i < 256; i++) table[i + 1] = (byte) (i ^ 0x5a);
                    // The table goes out in two writes 300 ms apart, so the panel has to read
                    // across segments.
                    out.write(table, 0, 100);
                    out.flush();
                    Thread.sleep(300);
                    out.write(table, 100, 157);
                    out.flush();
                    // Each request is six bytes, answered with two zero bytes; the loop ends on a
                    // short read.
                    for (byte[] r; (r = in.readNBytes(6)).length == 6; out.write(new byte[2])) {
                        // Requests whose second byte decodes to 6 are not recorded, which leaves
                        // only the command.
                        if ((r[2] ^ 0x5a) != 6) commands.add((r[1] ^ 0x5a) + " " + (r[2] ^ 0x5a) + " " + (r[3] ^ 0x5a));
                    }
                } catch (Exception e) {
                    commands.add(e.toString());
                }
            });
            service.setDaemon(true);
            service.start();
            // The panel opened in open() talks to the card; this one is pointed at the local
            // server instead.
            page.close();
            page = AppletPage.open("AlreNex.powerctl", "width=380", "height=140", "Port=" + server.getLocalPort());
            panel = (powerctl) page.getApplet();
            click(MODE1);
            Pages.await("mode 1", () -> panel.funcMode == 1);
            click(REBOOT);
            Pages.await("reboot", () -> panel.funcNum == 1);
            click(SEND);
            Pages.await("graceful reboot in 30 s", () -> !commands.isEmpty());
            // The decoded bytes 4, 0, 30, which the card logs as a graceful reboot in 30 s.
            assertEquals("[4 0 30]", commands.toString());
        }
    }

    @Test
    public void sendWithoutModeSendsNothing() throws Exception {
        int lamp = panel.pixels1[11 * 380 + 119];
        click(SEND);
        // With nothing to wait for, a fixed pause replaces polling.
        Thread.sleep(1500);
        assertEquals("the Send lamp did not blink", lamp, panel.pixels1[11 * 380 + 119]);
        // Only the service's ready line.
        assertEquals(1, card.lines.size());
    }
}
