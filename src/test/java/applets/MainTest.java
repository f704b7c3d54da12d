/*
 * Starts the program from its command line and checks the printed url's host and path and that it
 * answers 200. It also checks that the policy served on port 843 allows exactly that url's port.
 */
package applets;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class MainTest {

	@Test
	public void commandLineWithPortZeroAndPolicyServesThePolicyForTheRealPort() throws Exception {
		URL url = Servers.url(() -> Main.main(new String[] { "src/main/webapp", "-", "0", "yes", "127.0.0.1" }));
		assertEquals("127.0.0.1", url.getHost());
		assertEquals("/WappenLite/", url.getPath());
		assertEquals(200, ((HttpURLConnection) url.openConnection()).getResponseCode());
		assertEquals("<?xml version=\"1.0\"?><cross-domain-policy><allow-access-from domain=\"*\" to-ports=\""
				+ url.getPort() + "\"/></cross-domain-policy>", Servers.policy());
	}
}
