/*
 * Forwards one action to the current context after Save's referer check. The action is picked from
 * the first parameter present, in this order: "param" (JSON, sent via send with its result
 * echoed), "abort", "eof", then "message". The last three answer with "{}". A NullPointerException
 * during handling becomes a 500, and the writer is closed in every case.
 */
package servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;

import util.AbstractContext;
import util.IContext;

public class Write extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    public void init(ServletConfig config) throws ServletException {
    }

    @Override
    protected void doGet(HttpServletRequest request
            , HttpServletResponse response)
            throws ServletException, IOException {
        {
			if (!Save.checkReferer(request, response)) {
				return;
			}
		}
        // The JSON content type has to be set before getWriter is called for it to apply to this
        // writer.
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        try {
            IContext context = AbstractContext.getCurrentContext(request);
            if (context == null) {
                System.err.println("Save: context initialization failure!");
                response.sendError(400
                	, "<span style='color:red'>Context not ready.</span>");
                return;
            }
            String param = request.getParameter("param");
            // The JSON is decoded only when "param" is present; a null json falls through to the
            // flag parameters.
            HashMap<String, Object> json
            		= param == null ? null : JSON.decode(param);

            if (json != null) {
                String ret = context.send(json);
                out.printf("%s\r\n", ret);
            } else {
                String abortS = request.getParameter("abort");
                // Only "true" or "yes", in any letter case, count; a value such as "1" is treated
                // as false.
                boolean abort = (abortS != null && (
                        abortS.equalsIgnoreCase("true")
                        || abortS.equalsIgnoreCase("yes")));
                if (abort) {
                    context.abort();
                    out.printf("{}\r\n");
                } else {
                    String eofS  = request.getParameter("eof");
                    boolean eof  = (eofS != null && (
                     eofS.equalsIgnoreCase("true")
                     || eofS.equalsIgnoreCase("yes")));
                    if (eof) {
                        context.eof();
                        out.printf("{}\r\n");
                    } else {
                        String message
                        		= request.getParameter("message");
                        if (message != null) {
                            // %n adds the platform line separator, so "ls" reaches the context as
                            // "ls" followed by a newline.
                            context.write(String.format("%s%n", message));
                            out.printf("{}\r\n");
                        } else {
                            // With no usable parameter, nothing is written and the response body
                            // stays empty.
                            System.err.println("Write: no effective parameter");
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            // These headers are set just before sendError, on the error path only.
            response.setHeader("Connection", "Keep-Alive");
            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Pragma", "no-cache");
            e.printStackTrace();
            response.sendError(500, "<span style='color:red'>Null Pointer Exception.</span>");
        } finally {
            // Closing happens in finally, so the writer is closed after early returns and errors
            // too.
            out.close();
        }
    }
    @Override
    protected void doPost(HttpServletRequest request
            , HttpServletResponse response)
            throws ServletException, IOException {
        doGet(request, response);
    }
}
