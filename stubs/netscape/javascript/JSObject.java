/*
 * Stand-in for the browser's Java Plug-in LiveConnect class: the page's window as the plug-in hands
 * it to an applet. Only what the applets call; each call prints one line on standard output and
 * returns null.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    /** Prints {@code name(arg, arg)}. */
    public Object call(String name, Object... args) {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; args != null && i < args.length; i++) {
            line.append(i > 0 ? ", " : "").append(args[i]);
        }
        System.out.println(line.append(')'));
        // Always null; LiveConnect returns the called function's result.
        return null;
    }

    /** Prints the script itself. */
    public Object eval(String script) {
        System.out.println(script);
        return null;
    }
}
