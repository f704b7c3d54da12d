/*
 * Serves one file named by the "path" parameter through the context's view and picks the
 * Content-Type from its extension. Text types from aExtMap get the context's encoding appended as
 * a charset. Other types come from bExtMap, then the container's MIME lookup, then
 * application/octet-stream. The path rules match Save's, and both GET and POST land in doGet.
 */
package servlets;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.AbstractContext;
import util.IContext;

public class View extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Kept from init so doGet can ask the container for MIME types it has no entry for.
     */
    private ServletContext scontext;

    @Override
    public void init(ServletConfig config) throws ServletException {
        scontext  = config.getServletContext();
    }
    /**
     * Both maps are built once when the class loads and are only read by doGet here.
     */
    public static HashMap<String,String> aExtMap = prepareAExtMap();
    public static HashMap<String,String> bExtMap = prepareBExtMap();

    /**
     * Extensions listed here are treated as text, so doGet adds a charset to their type.
     */
    public static HashMap<String,String> prepareAExtMap() {
        HashMap<String,String> extMap = new HashMap<String,String>();
        extMap.put("svg" , "image/svg+xml");
        extMap.put("x3d" , "model/x3d+xml");
        extMap.put("dae" , "text/xml");
        extMap.put("xml" , "text/xml");
        extMap.put("json", "application/json");
        extMap.put("html", "text/html");
        extMap.put("htm" , "text/html");
        extMap.put("txt" , "text/plain");
        extMap.put("js"  , "text/javascript");
        extMap.put("ps"  , "application/postscript");
		extMap.put("eps" , "application/postscript");
        // source file extensions are served as plain text
        for (String ext : new String[]{
                "c"
                , "c++", "cpp"
                , "java", "scala"
                , "j", "y", "l", "lex"
                , "jflex", "jacc"
                , "mk", "makefile"
                , "hs", "lhs"
                , "s"
                , "scm"
                , "pl" , "ruby", "rb", "perl"
                , "py" 
				, "php"
                }) {
            // Each source-code extension maps to text/plain, so it also gets the context's
            // charset.
            extMap.put(ext, "text/plain");
        }
        return extMap;
    }
    /**
     * Binary types never get a charset suffix.
     */
    public static HashMap<String,String> prepareBExtMap() {
        HashMap<String,String> extMap = new HashMap<String,String>();
        extMap.put("bmp", "image/x-ms-bmp");
        extMap.put("png", "image/png");
        extMap.put("jpeg", "image/jpeg");
        extMap.put("jpg", "image/jpg");
        extMap.put("zip", "application/zip");
        extMap.put("pdf", "application/pdf");
        extMap.put("mid", "audio/midi");
        extMap.put("wav", "audio/wav");
        return extMap;
    }

    /**
     * When the name has no dot, lastIndexOf gives -1 and substring(0) returns the whole name
     * lowercased. So "Makefile" becomes "makefile", which aExtMap lists, and "img/Logo.PNG"
     * becomes "png".
     */
    public static String getExtention(String name) {
        int idx = name.lastIndexOf(".");
        return name.substring(idx + 1).toLowerCase();
    }
    @Override
    protected void doGet(HttpServletRequest request
            , HttpServletResponse response)
            throws ServletException, IOException {
        String path = request.getParameter("path");

        // The path is validated before the context lookup, so a bad path gets a 403 even when no
        // context exists.
        if (!safePath(path)) {
            System.err.printf("Invalid path %s%n", path);
            response.sendError(403, "Invalid path");
            return;
        }
        IContext context = AbstractContext.getCurrentContext(request);
        if (context == null) {
            System.err.println("Save: context initialization failure!");
            response.sendError(400
            		, "<span style='color:red'>Context not ready.</span>");
            return;
        }
        
        String ext = getExtention(path);
        {
            String type = aExtMap.get(ext);
            if (type != null) {
                // For "Main.java" with encoding UTF-8, the type becomes "text/plain; charset =
                // UTF-8".
                type += String.format("; charset = %s", context.getEncoding());
            } else {
                type = bExtMap.get(ext);
                if (type == null) {
                    // The container lookup is used only for extensions missing from both maps.
                    type = scontext.getMimeType(path);
                }
                if (type == null) {
                    type = "application/octet-stream";
                }           
            }
            // The type is set before getOutputStream so it applies to the bytes that view writes.
            response.setContentType(type);
        }
        OutputStream out = response.getOutputStream();
        // context.view streams the file content straight into the response body.
        context.view(path, out);
	}
    private boolean safePath(String path) {
        if (path == null
                || path.startsWith("/")
                || path.startsWith("\\")) {
            return false;
        }
        for (String dir : path.split("/|\\\\")) {
            if (dir.equals("..")) {
                return false;
            }
        }
        return true;
    }
    @Override
    protected void doPost(HttpServletRequest request
            , HttpServletResponse response)
            throws ServletException, IOException {
        doGet(request, response);
    }
}
