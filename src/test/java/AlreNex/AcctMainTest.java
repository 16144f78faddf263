package AlreNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import browser.AppletPage;
import java.applet.AppletStub;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AcctMainTest {

    private AppletPage page;
    private AcctMain form;
    private int mark;

    @Before
    public void open() throws Exception {
        page = AppletPage.open("AlreNex.AcctMain", "width=260", "height=300");
        form = (AcctMain) page.getApplet();
        // Taken after the applet has opened, so printedSince(mark) holds only what this test's own
        // actions print.
        mark = Pages.mark();
    }

    @After
    public void close() {
        page.close();
    }

    /** The page's script calls the form, as typed on AppletPage's standard input. */
    private void pageCalls(String line) throws Exception {
        page.call(line);
        // Waits until the form's fields show, because every test fills or clicks them next.
        Pages.await("the form", () -> form.ID.isVisible());
    }

    private void fill(String id, int pri, String pwd, String confirm) {
        if (id != null) form.ID.setText(id);
        form.PRI.select(pri);
        form.PWD.setText(pwd);
        form.CPWD.setText(confirm);
    }

    private void awaitDrop(String call) throws Exception {
        // The trailing newline makes this match a whole printed line, so a drop with more
        // arguments does not count.
        Pages.await(call, () -> Pages.printedSince(mark).contains(call + "\n"));
    }

    @Test
    public void addNewFadesInEmptyAndDropsDigest() throws Exception {
        pageCalls("AddNew");
        // The top byte of an ARGB pixel is its alpha; 0xff means the form has fully faded in.
        assertEquals(0xff, form.pixels[0] >>> 24);
        assertEquals("", form.ID.getText());
        fill("bob", 1, "pw1", "pw1");
        Pages.click(form.jb1, 10, 10);
        awaitDrop("drop(1, bob, 1, 29c36de696b05cee50428135647a98ba)"); // MD5 of "bobpw1"
    }

    @Test
    public void refusalsShowTheirMessageAndDropNothing() throws Exception {
        pageCalls("AddNew");
        Object[][] cases = {
            {"", "pw", "pw", 3},          // no ID
            {"bob", "", "", 3},           // no password
            {"bob", "pw", "px", 1},       // confirmation differs
            {"admin", "pw", "pw", 2},     // in cgi-bin/user.dat
        };
        for (Object[] c : cases) {
            // Every field is set on each pass, so one case's values never carry into the next.
            fill((String) c[0], 0, (String) c[1], (String) c[2]);
            Pages.click(form.jb1, 10, 10);
            assertEquals("msgnum for " + c[0] + "/" + c[1] + "/" + c[2], c[3], form.msgnum);
        }
        page.call("ModifyPwd carol 0");
        Pages.click(form.jb2, 10, 10);
        assertEquals("empty new password", 3, form.msgnum);
        // None of the refused attempts above, the ModifyPwd one included, may print a drop line.
        assertFalse(Pages.printedSince(mark).contains("drop("));
    }

    @Test
    public void modifyPriDropsWithoutDigest() throws Exception {
        pageCalls("ModifyPri carol 0");
        form.PRI.select(1);
        Pages.click(form.jb2, 10, 10);
        // A privilege-only change ends with an empty digest argument.
        awaitDrop("drop(2, carol, 1, )");
    }

    @Test
    public void modifyPwdDropsDigest() throws Exception {
        pageCalls("ModifyPwd carol 1");
        fill(null, 1, "new", "new");
        Pages.click(form.jb2, 10, 10);
        awaitDrop("drop(3, carol, 1, 889e4bd3d986b86a2475b2fea8f89540)"); // MD5 of "carolnew"
    }

    @Test
    public void modifyPriPwdDropsBoth() throws Exception {
        pageCalls("ModifyPriPwd carol 1");
        fill(null, 0, "new", "new");
        Pages.click(form.jb2, 10, 10);
        awaitDrop("drop(4, carol, 0, 889e4bd3d986b86a2475b2fea8f89540)");
    }

    /** Serves the next request for cgi-bin/user.dat with these pieces of the list, one segment each. */
    private static void serveList(ServerSocket server, String... pieces) {
        new Thread(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                // last keeps the last four bytes read; 0x0d0a0d0a is CR LF CR LF, the blank line
                // that ends the request headers.
                for (int last = 0, b; (b = in.read()) >= 0 && (last = last << 8 | b) != 0x0d0a0d0a; ) { }
                OutputStream out = s.getOutputStream();
                // HTTP/1.0 with no Content-Length, so the body ends only when the socket closes.
                out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                for (String piece : pieces) {
                    out.write(piece.getBytes());
                    out.flush();
                    // The pause makes each piece arrive in its own read, so a reader that stops
                    // after one read never sees the later pieces.
                    Thread.sleep(300);
                }
            } catch (Exception e) {
                // An exception here reaches only the thread's uncaught handler; the test itself
                // fails on its own assertions.
                throw new IllegalStateException(e);
            }
        }).start();
    }

    @Test
    public void userListReadWholeWhetherSplitOrEmpty() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            URL served = new URL("http://127.0.0.1:" + server.getLocalPort() + "/");
            // Only getCodeBase is sent to the local server; every other stub call goes to the page
            // as before.
            form.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletStub.class},
                    (proxy, method, args) -> method.getName().equals("getCodeBase") ? served : method.invoke(page, args)));
            pageCalls("AddNew");
            fill("bob", 0, "pw", "pw");
            serveList(server, "admin;0\r\n", "bob;1\r\n");
            Pages.click(form.jb1, 10, 10);
            assertEquals("bob, in the list's second segment", 2, form.msgnum);
            // Each serveList answers one connection; with no pieces the list is empty, so bob is
            // new and the add goes through.
            serveList(server);
            Pages.click(form.jb1, 10, 10);
            awaitDrop("drop(1, bob, 0, f64ec58f956f20eb2b94f83a93d89993)"); // MD5 of "bobpw"
        }
    }

    @Test
    public void cancelHidesFieldsAndFadesOut() throws Exception {
        pageCalls("AddNew");
        Pages.click(form.jb3, 10, 10);
        assertFalse(form.ID.isVisible());
        // Alpha 0 means fully faded out.
        Pages.await("the fade-out", () -> form.pixels[0] >>> 24 == 0);
        assertEquals(0, form.funcnum);
    }
}
