/*
 * Guards requests that carry a contextId parameter: the number picks an IContext from the
 * session's contextList, and setAccount then logs in or rejects before the chain continues.
 * Requests without a parsable contextId, and CORS preflight OPTIONS requests with an Origin
 * header, pass through untouched. The static initEnv builds a settings map from a JSON document or
 * inline JSON, request parameters and a resolved baseURL, and createContext turns that map into a
 * configured IContext named by its class entry.
 */
package filters;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.arnx.jsonic.JSON;

import util.IContext;

public class AuthFilter implements Filter {

	/**
	 * Loads the class without initializing it and requires it to implement IContext and have a
	 * public no-argument constructor; configure receives the full settings map before the instance
	 * is returned.
	 */
	private static IContext getContextInstance(HashMap<String, String> env,
			String myClass) throws Exception {
		IContext context = null;
		if (myClass != null) {
			Class<? extends IContext> c = Class.forName(myClass, false,
					AuthFilter.class.getClassLoader()).asSubclass(IContext.class);
			Constructor<? extends IContext> cons = c.getConstructor();
			context = cons.newInstance();
			context.configure(env);
			return context;
		}
		return context;
	}

	public void init(FilterConfig fConfig) throws ServletException {
	}

	public void destroy() {
	}

	public static HashMap<String, String> initEnv(HttpServletRequest request,
			String config, String expr, String referer, String documentBase)
			throws MalformedURLException {
		HashMap<String, String> env=null;
		URL configURL;
		if (config != null) {
			if (referer != null) {
				configURL = new URL(new URL(referer), config);
			} else {
				configURL = new URL(config);
			}
			Reader rd = null;
			try {
				rd = new InputStreamReader(configURL.openStream(), "UTF-8");
				env = JSON.decode(rd);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				System.err.printf("failed to read %s%n",
						configURL.toExternalForm());
				e.printStackTrace();
			}
			finally {
				try {
					if (rd != null)
						rd.close();
				} catch (IOException e) { }
			}
		} else {
			if (expr != null)
				env = JSON.decode(expr);
			configURL = null;
		}
		// A failed read or absent source leaves an empty map rather than null.
		if (env == null) {
			env = new HashMap<String, String>();
		}
		Enumeration<?> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			// Parameters prefixed config. or wappen. override file values with the prefix
			// stripped, so config.user=x sets user to x; if both prefixes name the same key, the
			// one enumerated later wins.
			if (name.startsWith("config.")) {
				String value = request.getParameter(name);
				name = name.substring("config.".length());
				env.put(name, value);
			} else if (name.startsWith("wappen.")) {
				String value = request.getParameter(name);
				name = name.substring("wappen.".length());
				env.put(name, value);
			}
		}
		String baseURLString=null;
		if (env.containsKey("baseURL")) { // if baseURL par is given but is
											// relative, resolve it into
											// absolute one.
			baseURLString = env.get("baseURL");
			// Constructing the URL only tests whether baseURL is already absolute; an absolute
			// value is kept as is.
			try {
				@SuppressWarnings("unused")
				URL absolute = new URL(baseURLString);
			} catch (MalformedURLException e) {
				URL parent = null;
				if (documentBase != null) {
					parent = new URL(documentBase);
				} else if (configURL != null) {
					parent = configURL;
				} else if (referer != null) {
					parent = new URL(referer);
				}
				if (parent != null) {
					URL absolute = new URL(parent, baseURLString);
					env.put("baseURL", absolute.toExternalForm());
				}//else: cannot reslove relative URL for baseURL; ignore it for now.
			}
		}else{ // if there is no baseURL par
			// Without a baseURL entry, the same fallback order supplies one directly; with none
			// available the key stays absent.
			if ( documentBase != null) {
				baseURLString = documentBase;
			}else if (configURL != null ) {
				baseURLString = configURL.toExternalForm();
			}else if (referer != null) {
				baseURLString = referer;
			}
			if ( baseURLString != null ) {
				env.put("baseURL",baseURLString);
			}
		}
		// The Referer header is stored apart from the referer argument passed in.
		String refererURI = request.getHeader("Referer");
		if ( refererURI != null ) {
			env.put("refererURI",refererURI);
		}
		return env;
	}

	public static IContext createContext(HashMap<String, String> env)
			throws Exception {
		String myClass = env.get("class");
		// A map without a class entry yields null rather than an error; load failures are logged
		// and rethrown.
		if (myClass == null) {
			return null;
		}
		try {
			return getContextInstance(env, myClass);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw e;
		}
	}

	public void doFilter(ServletRequest servletRequest,
		ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		request.setCharacterEncoding("UTF-8");
		String origin = request.getHeader("Origin");
		String method = request.getMethod();
		// CORS preflight requests skip authentication entirely.
		if ( origin != null && method.equals("OPTIONS")) {
			chain.doFilter(servletRequest, servletResponse);
			return;
		}
		String contextIdStr = request.getParameter("contextId");
		int contextId=-1;
		if ( contextIdStr != null ) {
			try {
				// A non-numeric contextId is not rejected; the request continues without
				// authentication.
				contextId = Integer.parseInt(contextIdStr);
			} catch (Exception e) {
				chain.doFilter(servletRequest, servletResponse);				
				return;
			}
			// check for contextId
			IContext context = null;
			synchronized (this) {
				HttpSession session = request.getSession();
				@SuppressWarnings("unchecked")
				ArrayList<IContext> contextList = (ArrayList<IContext>) session
						.getAttribute("contextList"); // may be null; handled below
				// A missing list, or an index outside it including negatives, throws here and is
				// swallowed, leaving context null for the 500 response below.
				try {
					context = contextList.get(contextId);
				} catch (Exception e) {
				}
				if (context == null) { // context initialization error;
						// (contextId no good)
					System.err
							.println("AuthFilter#doFilter: context initialization failure!");
					response.sendError(500,
							"<span style='color:red'>context initialization failure!</span>");
					return;
				}
			}	
			// When setAccount fails it has already sent the error response, so the chain must not
			// run.
			if (!setAccount(request, response, context))
				return;
			chain.doFilter(request, response);
			return;
		}
		// no contextId => pass the request on unchanged
		chain.doFilter(servletRequest, servletResponse);
		return;
	}

	/**
	 * Returns true when the context already has an account; otherwise it starts the context with
	 * the request's account and passwd when authentication is required, answering 401 on failure,
	 * or as anonymous with an empty password, answering 403 if that start fails.
	 */
	public static boolean setAccount(HttpServletRequest request, HttpServletResponse response, IContext context) throws IOException {
		boolean needAuthentication = context.isAuthenticationNecessary();
		String account = context.getAccount();
		// at this point, authentication (if necessary) nor not is not known yet.
		// return true if authentication successful or not necessary; return false otherwise.
		if (account == null) { // not logged-in yet
			if (needAuthentication) { // if authentication is required => sendError
				String account0 = request.getParameter("account");
				String passwd = request.getParameter("passwd");
				if (account0 != null && context.start(account0, passwd)) {
					return true;
				}
				response.sendError(401,
					"<span style='color:red'>need authentication.</span>");
				return false;
			} else { // no need of authentication
				account = "anonymous";
				if (context.start(account, "")) {
					return true;
				}
				System.err.println("context.start failure");
				response.sendError(403);
				return false;
			}
		}else{
			return true;
		}
	}
	

	
	static String originalURL(HttpServletRequest request){
		StringBuffer originalURL = request.getRequestURL();
		String qs = request.getQueryString();
		if (qs != null && !qs.equals("")){
			qs = qs.replace("&","%26");
			qs = qs.replace("=","%3d");
			originalURL.append("?");
			originalURL.append(qs);
		}
		return originalURL.toString();
	}
}
