/*
 * Mirrors everything printed to it into a Swing text area and, when a second stream is given, into
 * that stream as well. Byte writes reach both targets through the inner OutputStream, while the
 * append overrides pass characters straight through without byte encoding.
 */
package applets;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JTextArea;

class JTextAreaStream extends PrintStream {
	private JTextArea textArea;
	private PrintStream another;

	public JTextAreaStream(final JTextArea textArea, final PrintStream another) {
		super(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				textArea.append(new String(new byte[] { (byte) b }));
				if (another != null)
					another.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				textArea.append(new String(b, off, len));
				if (another != null)
					another.write(b, off, len);
			}
		});
		// The inner stream captures the constructor parameters, so these fields serve only the
		// append overrides.
		this.textArea = textArea;
		this.another = another;
	}

	@Override
	public PrintStream append(char c) {
		textArea.append(new String(new char[] { c }));
		if (another != null)
			another.append(c);
		return this;
	}

	@Override
	public PrintStream append(CharSequence csq) {
		textArea.append(csq.toString());
		if (another != null)
			another.append(csq);
		return this;
	}

	@Override
	public PrintStream append(CharSequence csq, int start, int end) {
		textArea.append(csq.subSequence(start, end).toString());
		if (another != null)
			another.append(csq, start, end);
		return this;
	}
}
