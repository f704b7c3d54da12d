/*
 * Runs an embedded Jetty server that hosts one web application under the /WappenLite context,
 * either as an applet or from the command line. The applet path builds a small control panel,
 * sends standard output and error into a log area, reads wappen.* parameters resolved against the
 * page's document base and calls startServer. main reads the same kind of settings from positional
 * arguments. startServer configures and starts the server, reports the actual port and may open a
 * start page. destroy and the stop button both stop the server it stores.
 */
package applets;

import java.applet.AppletContext;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import netscape.javascript.JSObject;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.TypeUtil;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;

import util.SocketPolicyServer;

public class Main extends JApplet {
	private static final long serialVersionUID = 1L;
	private Server server;
	/**
	 * Created only when an ephemeral port was chosen and a policy server was requested; destroy
	 * closes it if present.
	 */
	private SocketPolicyServer policyServer;
	private static final String contextName = "WappenLite";
	/**
	 * Non-null only after init runs, so startServer uses it to tell the applet path from the
	 * command-line path.
	 */
	private JLabel portLabel;
	@Override
	public void init() {
		TypeUtil.convertHexDigit((byte) '0');

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		final JButton stop = new JButton("stop");
		add(stop);
		portLabel = new JLabel("Server Port Number: (not yet started)");
		add(portLabel);
		final JCheckBox toggle = new JCheckBox("Show Server Log");
		toggle.setSelected(false);
		add(toggle);
		final JTextArea error = new JTextArea(20, 80);
		final JScrollPane scroll = new JScrollPane(error);

		add(scroll);
		scroll.setVisible(false);
		// Both replacement streams still echo to the previous console streams, so output stays
		// visible outside the applet too.
		System.setOut(new JTextAreaStream(error, System.out));
		System.setErr(new JTextAreaStream(error, System.err));
		URL baseURL = getDocumentBase();
		try {
			String config = getParameter("wappen.config");
			if (config != null)
				config = new URL(baseURL, config).toExternalForm();
			String json = getParameter("wappen.json");
			String war = getParameter("wappen.war");
			String start = getParameter("wappen.start");
			String target = getParameter("wappen.target");
			String eval = getParameter("wappen.eval");
			String port = getParameter("wappen.port");
			// Zero, the default and the fallback for an unparsable value, makes Jetty pick a free
			// port.
			int portN = 0;
			if ( port != null ) {
				try {
					portN = Integer.parseInt(port);
				} catch (NumberFormatException e) {
					System.err.printf("wappen.port is specified but cannot be parsed (ignored): %s%n",port);
				}
			}
			if (war != null) {
				war = new URL(baseURL, war).toExternalForm();
				if (war.endsWith(".war")) {
					war = new StringBuilder("jar:").append(war).append("!/")
							.toString();
				}
				startServer(war, config, json, start, target, eval, "127.0.0.1", portN,true);
			} else {
				String dir = getParameter("wappen.dir");
				if (dir == null) {
					System.err
							.println("Either wappen.dir or wappen.war must be specified.");
					// Returning here skips wiring the stop button and the log toggle.
					return;
				}
				dir = new URL(baseURL, dir).toExternalForm();
				startServer(dir, config, json, start, target, eval, "127.0.0.1", portN,true);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		stop.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					server.stop();
				} catch (Exception e1) {
					e1.printStackTrace();
					System.err.printf("could not stop server for some reason!%n");
				}
			}
		});
		toggle.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (toggle.isSelected()) {
					scroll.setVisible(true);
					// Revalidating lays the panel out again so the shown or hidden scroll pane
					// takes or gives back its space.
					validate();
				} else {
					scroll.setVisible(false);
					validate();
				}
			}
		});
	}

	@Override
	public void destroy() {
		System.out.println("destroy");
		if (policyServer != null) {
			policyServer.close();
		}
		try {
			server.stop();
		} catch (Exception e) {
			e.printStackTrace();
			System.err
					.printf("could not stop server for some reason!%n");
		}
	}

	/**
	 * Arguments are positional: directory or .war, start-page format ("-" for none), port,
	 * force-policy flag and host.
	 */
	public static void main(String[] args) throws IOException {
		TypeUtil.convertHexDigit((byte) '0');
		int argslen = args.length;
		String dir = argslen > 0 ? args[0] : null;
		if ( dir != null && dir.endsWith(".war")) {
			dir = new StringBuilder("jar:").append(dir).append("!/").toString();
		}
		String start = argslen > 1 ? args[1] : null;
		if ( start != null && start.equals("-")) start = null;
		int port = 0;
		try{
			// With fewer than three arguments this throws an index exception that is caught,
			// leaving port 0; the message is printed only for a present but unparsable value.
			port = Integer.parseInt(args[2]);
		}catch(Exception e){
			if (argslen > 2) System.err.printf("port is specified but cannot be parsed (ignored): %s%n", args[2]);
		}
		boolean forcePolicy = (argslen> 3) && (args[3].equalsIgnoreCase("true") || args[3].equalsIgnoreCase("yes"));
		// On this path the host appears only in the printed URL, since the connector host is set
		// on the applet path alone.
		String host = argslen > 4 ? args[4] : InetAddress.getLocalHost().getHostAddress();
		new Main().startServer(dir, null, null, start, null, null, host, port,forcePolicy);
	}

	private void startServer(String url, String config, String json,
			String start, String target, String eval,String host, int port, boolean forcePolicy) throws IOException {
		System.err.printf("startServer: url = %s, port = %d.%n",url,port);
		Resource resource = null;
		if (url != null) {
			try {
				resource = Resource.newResource(url);
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			}
		}

		// A missing resource is only reported; the server still starts without a base resource.
		if (resource != null && !resource.exists()) {
			System.err.printf("resource (%s) does not exist.%n",url);
			resource = null;
		}

		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setPort(port);
		if ( portLabel != null ) { // the applet: reachable from this machine alone
			connector.setHost(host);
		}

		this.server = new Server();
		server.setConnectors(new Connector[] { connector });

		WebAppContext web = new WebAppContext();
		if (resource != null) {
			web.setBaseResource(resource);
		}
		web.setContextPath(String.format("/%s", contextName));
		try {
			if (config != null) { // if config is not null then pass it as an
									// init param.
				web.setInitParameter("config", config);
			} else if (json != null) { // if json is not null then pass it as an
										// init param.
				web.setInitParameter("json", json);
				// Only the JSON form passes the document base; with a config URL it is not set.
				URL documentBase = getDocumentBase();
				if (documentBase != null) {
					web.setInitParameter("documentBase",
							documentBase.toExternalForm());
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			System.err.println(web.getServletContext().toString());
		}
		web.setConfigurationClasses(new String[] { "org.eclipse.jetty.webapp.WebXmlConfiguration" });
		server.setHandler(web);
		try {
			server.start();
			Connector currentConnector = server.getConnectors()[0];
			// With port 0 this is the port Jetty actually bound, which is why it is read after
			// start.
			int realPort = currentConnector.getLocalPort();
			if ( port==0 && forcePolicy){
				policyServer = new SocketPolicyServer(realPort);
				policyServer.start();
			}
			if ( portLabel != null ) {
				portLabel.setText(String.format("Server Port Number: %d", realPort));
			}
			String urlStr = String.format("http://%s:%d/%s/", host, realPort, contextName);
			System.err.printf("url = %s%n", urlStr); 
			if (eval != null) {
				JSObject window = JSObject.getWindow(this);
				// eval is a format string whose %s receives the server URL before the page's
				// window evaluates it.
				window.eval(String.format(eval, urlStr));
			} else if (start != null) {
				String callStr = String.format(start, urlStr);
				System.err.println(callStr);
				try {
					AppletContext appContext = this.getAppletContext();
					System.err.printf("myURL = %s%n", urlStr);
					// The call string is resolved against the document base, so it may be
					// relative; it opens in the named target or else a new window.
					if (target!=null) {
						appContext.showDocument(new URL(getDocumentBase(),callStr),target);
					} else {
						appContext.showDocument(new URL(getDocumentBase(),callStr),"_blank");
					}
				} catch (NullPointerException e1) {
					// Without an applet stub, as when started from main, the applet-context calls
					// throw NullPointerException and the system browser opens the URL instead.
					Desktop.getDesktop().browse(new URI(callStr));
				}
			}
		} catch (Exception e) {
			System.err.println("server failed to start:");
			e.printStackTrace(System.err);
		}
	}
}
