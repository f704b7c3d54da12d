package check;

import java.net.URI;

/**
 * Decides which URLs a context may fetch and which referers the servlets trust.
 * A deployer who trusts another site adds it here.
 */
public class CheckURI {

	/**
	 * No host (relative or file:) or a loopback host passes; else host, scheme and port must equal
	 * the base's, and an absent port (-1) differs from 80.
	 */
	public static boolean checkURI(URI uri, URI base) {
		String host = uri.getHost();
		if (host == null) {
			return true;
		}
		if (isLoopback(host)) {
			return true;
		}
		if (base == null || base.getHost() == null) {
			return false;
		}
		return host.equalsIgnoreCase(base.getHost())
				&& uri.getPort() == base.getPort()
				&& uri.getScheme() != null
				&& uri.getScheme().equalsIgnoreCase(base.getScheme());
	}

	// told from the text alone: no name lookup
	private static boolean isLoopback(String host) {
		return host.equalsIgnoreCase("localhost")
				|| host.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")
				|| host.equals("[::1]"); // URI.getHost writes IPv6 in brackets
	}
}
