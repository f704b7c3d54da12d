/*
 * Stand-in for the JSObject of the browser's Java Plug-in, which is gone.
 * Only the members that applets.Main calls: getWindow(Applet) answers a window
 * that stands in for the page's JavaScript and prints each script it is asked
 * to evaluate on System.err. Run with `java --limit-modules java.se` so that
 * the JDK's own jdk.jsobject (which has no getWindow) does not hide this class.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object eval(String script) {
		System.err.printf("JSObject.eval: %s%n", script);
		// Always null; the real eval returns the script's result.
		return null;
	}
}
