package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Answers socket policy requests on TCP port 843 with a policy that allows the given port.
 */
public class SocketPolicyServer extends Thread {
	public static final int policyPort = 843;
	private final int port;
	private volatile ServerSocket serverSocket;
	private volatile boolean closed = false;

	public SocketPolicyServer(int port) {
		this.port = port;
		// Daemon, so a server still listening does not keep the JVM from exiting.
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			// Bound here, not in the constructor, so a failure only logs and ends this thread.
			serverSocket = new ServerSocket(policyPort);
		} catch (IOException e) {
			System.err.printf("SocketPolicyServer: cannot listen on port %d (%s); no policy is served.%n", policyPort, e);
			return;
		}
		String policy = String.format("<?xml version=\"1.0\"?><cross-domain-policy><allow-access-from domain=\"*\" to-ports=\"%d\"/></cross-domain-policy>", port);
		while (!closed) {
			try {
				Socket socket = serverSocket.accept();
				try {
					InputStream in = socket.getInputStream();
					// read() > 0 stops at the NUL (0) and also at end of stream (-1).
					while (in.read() > 0) {
						// read the request (<policy-file-request/>) up to its NUL byte
					}
					OutputStream out = socket.getOutputStream();
					out.write(policy.getBytes("UTF-8"));
					out.write(0);
					out.flush();
				} finally {
					socket.close();
				}
			} catch (IOException e) {
				// close() makes accept throw; that exception is expected and not logged.
				if (!closed) System.err.printf("SocketPolicyServer: %s%n", e);
			}
		}
		close();
	}

	/** Stops answering and frees the policy port. */
	public void close() {
		closed = true;
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException e) {
		}
	}
}
