/*
 * Stand-in for the browser page and its Java Plug-in, which host the applets on the card's web
 * pages: a page holding one applet. It gives the applet its parameters, its code base (the folder
 * its classes were loaded from, laid out like the card's web root) and its window, shows it, and
 * hands each line typed on standard input, "Method arg ...", to the applet's public method of that
 * name, as the page's script calls it.
 *
 *   java --limit-modules java.se -cp target/classes browser.AppletPage AlreNex.Login width=260 height=260 [name=value ...]
 */
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppletPage implements AppletStub, AppletContext {

    private final Applet applet;
    private final Map<String, String> parameters = new HashMap<>();
    private final URL codeBase;
    private final Frame frame;
    private boolean active;

    public static void main(String[] args) throws Exception {
        AppletPage page = open(args);
        page.frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                page.close();
                System.exit(0);
            }
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                page.call(line);
            } catch (Exception e) {
                System.err.println(e);
            }
        }
    }

    /** Creates the applet named by args[0] with the name=value parameters that follow, shows it, calls init() and start(). */
    public static AppletPage open(String... args) throws Exception {
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        AppletPage page = new AppletPage(applet, args);
        applet.init();
        applet.setVisible(true);
        page.frame.validate();
        page.active = true;
        applet.start();
        return page;
    }

    private AppletPage(Applet applet, String[] args) {
        this.applet = applet;
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        codeBase = applet.getClass().getProtectionDomain().getCodeSource().getLocation();
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(Integer.parseInt(parameters.get("width")),
                Integer.parseInt(parameters.get("height"))));
        frame = new Frame(args[0]);
        frame.add(applet);
        frame.pack();
        applet.setVisible(false); // as the plug-in does, shown once init() has run
        frame.setVisible(true);
    }

    public Applet getApplet() {
        return applet;
    }

    /** Calls the applet's public method named by the line's first word with the words that follow. */
    public Object call(String line) throws Exception {
        String name = line.trim().split("\\s+")[0];
        for (Method method : applet.getClass().getMethods()) {
            String[] words = line.trim().split("\\s+", method.getParameterCount() + 1);
            if (method.getName().equals(name) && words.length == method.getParameterCount() + 1) {
                Object[] args = new Object[words.length - 1];
                System.arraycopy(words, 1, args, 0, args.length);
                return method.invoke(applet, args);
            }
        }
        throw new NoSuchMethodException(line);
    }

    /** What closing the page's window does: stop() and destroy(), then the window goes. */
    public void close() {
        active = false;
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    public boolean isActive() { return active; }
    public URL getDocumentBase() { return codeBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return parameters.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
