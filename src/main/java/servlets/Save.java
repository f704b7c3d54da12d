/*
 * Gathers path-to-content pairs from a JSON "save" parameter and from any parameter prefixed
 * "edit:". It checks every path before saving any of them. It then passes each pair to the current
 * context's save and replies with either a success count or the text that save returned.
 * checkReferer runs before all of this, and Upload and Write call it too.
 */
package servlets;

import check.CheckURI;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;

import util.AbstractContext;
import util.IContext;

public class Save extends HttpServlet  {
    private static final long serialVersionUID = 1L;

    @Override
    public void init(ServletConfig config) throws ServletException {
    }

	public static HashMap<String,String> contents = null;
    @Override
    protected void doGet(HttpServletRequest request
    		, HttpServletResponse response) 
    				throws ServletException, IOException {
    	doPost(request, response);
    }
    @Override
    protected void doPost(HttpServletRequest request
    		, HttpServletResponse response) 
    				throws ServletException, IOException {
    	// The referer check comes first, so a rejected request gets a 403 before any context
    	// lookup or parameter parsing.
    	if (!checkReferer(request, response)) {
    		return;
    	}
        IContext context = AbstractContext.getCurrentContext(request);
        if (context == null) {
            System.err.println("Save: context initialization failure!");
            response.sendError(400
            		, "<span style='color:red'>Context not ready.</span>");
            return;
        }
        response.setContentType("text/html; charset=UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
		@SuppressWarnings("unchecked")
		HashMap<String,String> map;
        {
        	String save = request.getParameter("save");
        	if (save != null) {
    			// The JSON object supplies the starting map; when "save" is absent the map starts
    			// empty.
    			map = JSON.decode(save);
        	} else {
        		map = new HashMap<String,String>();
        	}
        }
        {
  			Enumeration<?> parameters = request.getParameterNames();
  			while (parameters.hasMoreElements()) {
  				String param = (String)parameters.nextElement();
  				// For example, "edit:src/a.c" stores its value under "src/a.c". These puts come
  				// after the JSON decode, so an edit parameter replaces a JSON entry with the same
  				// path.
  				if (param.startsWith("edit:")) {
  					String save = request.getParameter(param);
  					param = param.substring("edit:".length());
  					map.put(param, save);
  				}
  			}
        }
        // Validation runs as its own pass, so a single bad path rejects the whole request before
        // context.save writes anything.
        for (String param : map.keySet()) {
        	if (!safePath(param)) {
        		System.err.printf("Invalid path %s%n", param);
        		response.sendError(403, "Invalid path");
        		return;
        	}
        }
        boolean flag = false;
        int count = 0;
        String ret = "";
        // Every entry adds to count, and any non-null result from save sets flag. With three
        // entries that all return null, the reply is "Compilation Succeeded 3." in quotes.
        for (String param : map.keySet()) {
        	count += 1;
        	String save = map.get(param);
        	String tmp = context.save(param, save);
    		if (tmp != null) {
    			ret += tmp;
    			flag = true;
    		}
        }
        PrintWriter out = response.getWriter();
        if (!flag) {
            out.printf("\"Compilation Succeeded %d.\"%n", count);
        } else {
        	out.print(ret);
        }
    	out.close();
    }

    /**
     * Rejects null, absolute paths with a leading slash or backslash, and any path with a ".."
     * segment; "a/../b" fails, "a/b" passes.
     */
    private static boolean safePath(String path) {
        if (path == null
                || path.startsWith("/")
                || path.startsWith("\\")) {
            return false;
        }
        // The regex splits on either separator, so "a\\..\\b" is caught as well.
        for (String dir : path.split("/|\\\\")) {
            if (dir.equals("..")) {
                return false;
            }
        }
        return true;
    }


		/**
		 * Resolves the Referer against the request URI, so a relative referer becomes comparable,
		 * and normalize drops dot segments. The request is allowed only when CheckURI.checkURI
		 * accepts the pair; otherwise the client gets a 403 and false.
		 */
		static boolean checkReferer(HttpServletRequest request
							, HttpServletResponse response) 
								throws IOException {
	    		String referer = request.getHeader("Referer");
	    		if (referer == null) {
	    			String message
	    				= "referer null not allowed.";
	    			System.err.println(message);
	    			response.sendError(403, message);
	    			return false;
	    		}
	    		try {

		    		URI refererURI  
	    	        		= new URI(request.getRequestURI())
									.resolve(referer)
									.normalize();
    		    	if (CheckURI.checkURI(refererURI
    		    				, new URI(request.getRequestURI()))) {
    		    		return true;
	    			}
		    		String message = String.format(
"referer %s not allowed. Please read the WappenLite document and see check/CheckURI.java."
		    				, referer);
		    		System.err.println(message);
		    		response.sendError(403, message);
		    		return false;
				} catch (URISyntaxException e) { 
					response.sendError(500, "impossible."); 
					return false; 
		    	}
		}
	
}
