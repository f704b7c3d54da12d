/*
 * Builds a temporary web app from the project's web.xml and a src folder holding a Java source, a
 * Haskell source and a small binary file, then starts the program on it. Each test sends requests
 * through call, which by default sets the Referer to this server's index page. The tests cover the
 * happy path (Init, View, Save, Write, Upload) and the refusals: missing or foreign referers,
 * paths that climb out with .., unknown ids, and failed Inits.
 */
package servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import applets.Main;
import applets.Servers;

public class SessionTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static URL url;
	private static String page;
	/**
	 * Each test appends the baseURL value: either src/ or an encoded URL of another site.
	 */
	private static final String INIT = "Init?wappen.class=util.FileContext&wappen.sources=Hello.java+Main.hs"
			+ "&wappen.hiddens=p.png&wappen.targets=p.png&wappen.upload=up&wappen.baseURL=";

	@BeforeClass
	public static void startServer() throws Exception {
		final File webapp = folder.newFolder("webapp");
		File src = new File(webapp, "src");
		src.mkdirs();
		new File(webapp, "WEB-INF").mkdirs();
		Files.copy(new File("src/main/webapp/WEB-INF/web.xml").toPath(), new File(webapp, "WEB-INF/web.xml").toPath());
		Files.write(new File(src, "Hello.java").toPath(), "public class Hello {}\n".getBytes("UTF-8"));
		// Jetty serves .hs with no Content-Type
		Files.write(new File(src, "Main.hs").toPath(), "main = print 1\n".getBytes("UTF-8"));
		Files.write(new File(src, "p.png").toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 0 });
		// url is the address the program prints when it starts.
		url = Servers.url(() -> Main.main(new String[] { webapp.getPath(), "-", "0", "no", "127.0.0.1" }));
		// Used as the default Referer, so requests look as if they come from a page on this
		// server.
		page = url + "index.html";
	}

	@Before
	public void newSession() {
		// A fresh cookie store drops the session cookie, so each test starts with an empty context
		// list and its first Init answers contextId 0.
		CookieHandler.setDefault(new CookieManager());
	}

	/**
	 * Returns the status code alone for anything other than 200, or "200 " followed by the trimmed
	 * body.
	 */
	private static String call(String referer, String query) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url, "Session/" + query).openConnection();
		if (referer != null) {
			c.setRequestProperty("Referer", referer);
		}
		int code = c.getResponseCode();
		if (code != 200) {
			return String.valueOf(code);
		}
		Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		// hasNext guards against an empty body, where next() would throw NoSuchElementException.
		return "200 " + (s.hasNext() ? s.next().trim() : "");
	}

	private static String call(String query) throws IOException {
		return call(page, query);
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	@Test
	public void initViewSaveWriteUpload() throws Exception {
		// With baseURL src/, the View calls below return the files written into webapp/src.
		assertEquals("200 {\"contextId\":0}", call(INIT + "src/"));
		assertEquals("200 public class Hello {}", call("View?contextId=0&path=Hello.java"));
		assertEquals("200 main = print 1", call("View?contextId=0&path=Main.hs"));

		// The save parameter holds a JSON map of new files, and each edit:<path> parameter
		// replaces that file's text.
		assertEquals("200 \"Compilation Succeeded 2.\"", call("Save?contextId=0&save=" + enc("{\"New.java\":\"class New {}\"}")
				+ "&" + enc("edit:Hello.java") + "=" + enc("class Hello { int x; }")));
		assertEquals("200 class New {}", call("View?contextId=0&path=New.java"));
		assertEquals("200 class Hello { int x; }", call("View?contextId=0&path=Hello.java"));

		assertEquals("200 {}", call("Write?contextId=0&param=" + enc("{\"rename\":[\"New.java\",\"Renamed.java\"]}")));
		assertEquals("200 class New {}", call("View?contextId=0&path=Renamed.java"));
		// After the rename, the old name no longer exists and View answers 500.
		assertEquals("500", call("View?contextId=0&path=New.java"));
		assertEquals("200 {}", call("Write?contextId=0&param=" + enc("{\"delete\":\"Renamed.java\"}")));
		assertEquals("500", call("View?contextId=0&path=Renamed.java"));
		assertEquals("200 {}", call("Write?contextId=0&message=hi"));

		String upload = call("Upload?contextId=0");
		// Sources appear in the Upload page with their current contents, and newlines are escaped
		// as \n.
		assertTrue(upload, upload.contains("\"Main.hs\":\"main = print 1\\n\""));
		assertTrue(upload, upload.contains("\"Hello.java\":\"class Hello { int x; }\""));
		assertTrue(upload, upload.contains("var targets = {\r\n  \"p.png\": \"iVBORwAA\"\r\n}\r\n;"));
		// The form posts to the wappen.upload value given in INIT.
		assertTrue(upload, upload.contains("<form action='up' method='post'>"));
	}

	@Test
	public void refusals() throws Exception {
		assertEquals("200 {\"contextId\":0}", call(INIT + "src/"));
		// A request with no Referer is refused.
		assertEquals("403", call(null, "Save?contextId=0&edit:a.txt=x"));
		assertEquals("403", call("http://elsewhere.example/", "Write?contextId=0&message=hi"));
		assertEquals("403", call("http://elsewhere.example/", "Upload?contextId=0"));
		// A .. that leaves the folder is refused, whether it appears in a path value or inside an
		// edit: parameter name.
		assertEquals("403", call("View?contextId=0&path=../x"));
		assertEquals("403", call("Save?contextId=0&" + enc("edit:a/../../x") + "=x"));
		// An id with no context behind it answers 500, not 403.
		assertEquals("500", call("View?contextId=5&path=Hello.java"));
		// Expects 400, the code Init sends when no context is created.
		assertEquals("400", call("Init"));

		// The failed Init added nothing, so the list still holds only context 0 and the new
		// context gets id 1.
		assertEquals("200 {\"contextId\":1}", call(INIT + enc("http://elsewhere.example/")));
		// Writing to the context based on the other site fails, and a second try fails the same
		// way.
		assertEquals("500", call("Write?contextId=1&message=hi"));
		assertEquals("500", call("Write?contextId=1&message=hi"));
	}
}
