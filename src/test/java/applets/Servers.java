/*
 * url() copies System.err into a buffer while start runs, restores System.err afterward, and
 * returns the first "url = ..." line it finds. Output printed after start returns is not searched.
 * policy() sends a policy request to port 843 and returns the NUL-terminated answer.
 */
package applets;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper: starts the program and reads the url it prints, asks the policy server. */
public class Servers {

	public interface Start {
		void run() throws Exception;
	}

	public static URL url(Start start) throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// The autoflushing PrintStream over the tee keeps the output visible on the real
		// System.err while it is captured.
		System.setErr(new PrintStream(new TeeStream(log, err), true));
		try {
			start.run();
		} finally {
			System.setErr(err);
		}
		// (?m) lets ^ match at every line start. Only the first match is used.
		Matcher m = Pattern.compile("(?m)^url = (\\S+)").matcher(log.toString("UTF-8"));
		if (!m.find()) {
			throw new AssertionError("no url printed: " + log);
		}
		return new URL(m.group(1));
	}

	public static String policy() throws Exception {
		// Retries a refused connection every 100 ms. On the 52nd refusal (i = 51) it rethrows,
		// after about 5 seconds in total.
		for (int i = 0;; i++) {
			try {
				Socket socket = new Socket("127.0.0.1", 843);
				try {
					OutputStream out = socket.getOutputStream();
					out.write("<policy-file-request/>\0".getBytes("UTF-8"));
					out.flush();
					InputStream in = socket.getInputStream();
					ByteArrayOutputStream answer = new ByteArrayOutputStream();
					int c;
					// A read of 0 (the NUL) or -1 (end of stream) ends the answer.
					while ((c = in.read()) > 0) {
						answer.write(c);
					}
					return answer.toString("UTF-8");
				} finally {
					socket.close();
				}
			} catch (java.net.ConnectException e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	private static class TeeStream extends OutputStream {
		private final OutputStream a, b;
		TeeStream(OutputStream a, OutputStream b) { this.a = a; this.b = b; }
		@Override
		public void write(int c) throws java.io.IOException { a.write(c); b.write(c); }
	}
}
