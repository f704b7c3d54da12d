package applets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Scanner;

import org.junit.Test;

public class AppletTest {

	private static String get(URL url) throws Exception {
		// The \A delimiter makes next() return the whole stream as one token.
		Scanner s = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A");
		return s.next().trim();
	}

	@Test
	public void initPassesTheJsonToInitAndDestroyStopsTheServer() throws Exception {
		final HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("wappen.dir", "src/main/webapp");
		parameters.put("wappen.json", "{\"class\":\"util.FileContext\",\"sources\":\"pom.xml\"}");
		final URL base = new File(".").getCanonicalFile().toURI().toURL();
		final Main applet = new Main();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return parameters.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		URL url = Servers.url(() -> applet.init());

		// The cookie store carries the session cookie from Init to View, because the context list
		// lives in the session.
		CookieHandler.setDefault(new CookieManager());
		assertEquals("{\"contextId\":0}", get(new URL(url, "Session/Init")));
		// the context's files come from the document base
		String pom = new String(Files.readAllBytes(new File("pom.xml").toPath()), "UTF-8");
		// The file comes from the working folder, matching the sources entry in wappen.json.
		assertEquals(pom.trim(), get(new URL(url, "Session/View?contextId=0&path=pom.xml")));

		// the applet's server listens on 127.0.0.1 alone: not even 127.0.0.2 reaches it
		try {
			// Only a refused connection passes this check. Any other IOException fails the test.
			new Socket("127.0.0.2", url.getPort()).close();
			fail("the applet's server listens on other addresses");
		} catch (ConnectException e) {
		}

		applet.destroy();
		try {
			((HttpURLConnection) url.openConnection()).getResponseCode();
			fail("the server still answers after destroy()");
		} catch (ConnectException e) {
		}
	}
}
