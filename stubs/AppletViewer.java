/*
 * Stand-in for the browser's Java Plug-in, which ran applets.Main in a page and is gone.
 * It does the plug-in's part and no more: the name=value arguments are the applet's
 * parameters, the current folder is its document base and code base, and
 * showDocument prints the URL and the target on System.err in place of a browser
 * opening it. Closing the window stops and destroys the applet.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JFrame;

import applets.Main;

public class AppletViewer {

	public static void main(String[] args) throws Exception {
		final HashMap<String, String> parameters = new HashMap<String, String>();
		for (String arg : args) {
			int idx = arg.indexOf('=');
			parameters.put(arg.substring(0, idx), arg.substring(idx + 1));
		}
		final URL base = new File(".").getCanonicalFile().toURI().toURL();
		final AppletContext context = new AppletContext() {
			public AudioClip getAudioClip(URL url) { return null; }
			public Image getImage(URL url) { return null; }
			public Applet getApplet(String name) { return null; }
			public Enumeration<Applet> getApplets() { return null; }
			public void showDocument(URL url) { showDocument(url, "_self"); }
			public void showDocument(URL url, String target) {
				System.err.printf("showDocument: %s %s%n", url, target);
			}
			public void showStatus(String status) { }
			public void setStream(String key, InputStream stream) { }
			public InputStream getStream(String key) { return null; }
			public Iterator<String> getStreamKeys() { return null; }
		};
		final Main applet = new Main();
		applet.setStub(new AppletStub() {
			// Always true, even before start and after stop; the plug-in reports active only
			// between those calls.
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return parameters.get(name); }
			public AppletContext getAppletContext() { return context; }
			public void appletResize(int width, int height) { }
		});
		final JFrame frame = new JFrame("applets.Main");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
			}
		});
		frame.add(applet);
		applet.init();
		applet.start();
		frame.setSize(960, 480); // the size a page gives the applet
		frame.setVisible(true);
	}
}
