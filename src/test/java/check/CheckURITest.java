package check;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.junit.Test;

public class CheckURITest {

	private static boolean check(String uri, String base) throws Exception {
		return CheckURI.checkURI(new URI(uri), base == null ? null : new URI(base));
	}

	@Test
	public void trustsNoHostLoopbackAndTheBaseSiteOnly() throws Exception {
		String base = "http://example.org:8080/WappenLite/";
		assertTrue(check("/WappenLite/page.html", null));
		// A URI with no host passes whatever the base is.
		assertTrue(check("file:/tmp/src/", base));
		assertTrue(check("http://localhost/x", null));
		// Loopback hosts pass even when the base is a relative path.
		assertTrue(check("http://127.1.2.3:9/x", "/Session/Save"));
		assertTrue(check("http://[::1]:80/x", base));
		assertTrue(check("http://example.org:8080/other/", base));

		// A named host fails when the base is null or has no host.
		assertFalse(check("http://example.org:8080/x", null));
		assertFalse(check("http://example.org:8080/x", "/WappenLite/Session/Save"));
		assertFalse(check("http://example.org:9090/x", base));
		assertFalse(check("https://example.org:8080/x", base));
		assertFalse(check("http://elsewhere.example:8080/x", base));
		assertFalse(check("http://localhost.elsewhere.example/x", base));
		assertFalse(check("http://127.0.0.1.elsewhere.example/x", base));
	}
}
