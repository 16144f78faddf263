package AlreNex;

import static org.junit.Assert.fail;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

/** What the tests share: the page's printed lines, waiting, the user's mouse, the card's service. */
final class Pages {

    /**
     * StringBuffer because applet threads append while test threads read.
     */
    private static final StringBuffer printed = new StringBuffer();

    static {
        PrintStream console = System.out;
        // System.out is replaced once per JVM, and every byte is copied into printed. Each byte
        // becomes one char, so only ASCII output matches reliably.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                printed.append((char) b);
            }
        }, true));
    }

    /** Where the printed lines stand now; printedSince(mark) gives what came after. */
    static int mark() {
        // A character offset into everything printed in this JVM so far.
        return printed.length();
    }

    static String printedSince(int mark) {
        return printed.substring(mark);
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms and fails after 15 s, naming what it was waiting for.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
        }
    }

    /** A press, release and click of the left button at x, y of the component. */
    static void click(Component c, int x, int y) throws Exception {
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
            mouse(c, id, x, y);
        }
    }

    static void mouse(Component c, int id, int x, int y) throws Exception {
        // invokeAndWait runs the handlers on the event thread and returns only after they finish,
        // so state can be checked straight after.
        EventQueue.invokeAndWait(() -> c.dispatchEvent(
                new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    /** The colour on the screen at x, y of the component. */
    static int screen(Component c, int x, int y) {
        Point at = c.getLocationOnScreen();
        try {
            // Robot reads the real screen, so the component must be showing and uncovered; the
            // alpha byte is masked off.
            return new Robot().getPixelColor(at.x + x, at.y + y).getRGB() & 0xffffff;
        } catch (AWTException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The colour of a placeholder image in the code base. */
    static int art(String name) throws Exception {
        // Needs the built resources under target/classes, and compares only the top-left pixel.
        return ImageIO.read(new File("target/classes/AlreNex/" + name)).getRGB(0, 0) & 0xffffff;
    }

    /** A field of an applet's part, by its path: "fanMeter.m_ShowString". */
    static Object field(Object o, String path) throws Exception {
        for (String name : path.split("\\.")) {
            // getDeclaredField sees only fields declared by the object's own class, not inherited
            // ones.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            o = f.get(o);
        }
        return o;
    }

    static int freePort() throws Exception {
        // The port is free once closed, though another process could take it before the caller
        // binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** card.CardService, started as a user starts it; its printed lines are kept. */
    static final class Card implements AutoCloseable {
        final List<String> lines = Collections.synchronizedList(new ArrayList<>());
        private final Process process;

        Card(int port, String... values) throws Exception {
            List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                    "--limit-modules", "java.se", "-cp", "target/classes", "card.CardService", "" + port));
            command.addAll(Arrays.asList(values));
            // stderr is merged, so the service's errors also land in lines.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; ) lines.add(line);
                } catch (Exception e) {
                    lines.add(e.toString());
                }
            });
            reader.setDaemon(true);
            reader.start();
            // The constructor returns only after the service prints its ready line.
            await("the card's service", () -> lines.contains("card service on port " + port));
        }

        public void close() throws Exception {
            process.destroy();
            // Waiting for exit frees the port before a new Card may start on it.
            process.waitFor();
        }
    }
}
