/*
 * Creates a new context for the caller's session and answers its id as JSON. The settings come
 * from AuthFilter.initEnv, which gets the request, the Referer header, and the servlet's config,
 * json and documentBase init parameters. Contexts are kept in a list stored in the session, and a
 * context's id is its index in that list.
 */
package servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import filters.AuthFilter;

import util.IContext;

public class Init extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request
            , HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST requests are handled the same way.
        doPost(request, response);
    }
    @Override
    protected void doPost(HttpServletRequest request
            , HttpServletResponse response)
            throws ServletException, IOException {
        ServletContext scontext = getServletContext();
        HashMap<String, String> env = AuthFilter.initEnv(request
                , scontext.getInitParameter("config")
                , scontext.getInitParameter("json")
                , request.getHeader("Referer")
                , scontext.getInitParameter("documentBase"));
        HttpSession session = request.getSession();
        // Locking the session stops two Init calls in one session from taking the same id or
        // losing an add.
        synchronized (session) {
            @SuppressWarnings("unchecked")
            ArrayList<IContext> contextList = (ArrayList<IContext>) session
                    .getAttribute("contextList");
            if (contextList == null) {
                contextList = new ArrayList<IContext>();
                session.setAttribute("contextList", contextList);
            }
            // The id is the list size before the add, so with two contexts stored the new one gets
            // id 2 and is placed at index 2.
            int contextId = contextList.size();
            env.put("contextId", String.valueOf(contextId));
            IContext context;
            try {
                context = AuthFilter.createContext(env);
            } catch (Exception e) {
                throw new ServletException(e);
            }
            // On failure nothing is added, so the next Init call gets this same id.
            if (context == null) {
                System.err.println("Init: context initialization failure!");
                response.sendError(400
                        , "<span style='color:red'>Context not ready.</span>");
                return;
            }
            contextList.add(context);
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.printf("{\"contextId\":%d}%n", contextId);
            out.close();
        }
    }
}
