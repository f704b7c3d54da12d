/*
 * Builds an HTML page whose form posts to the context's upload URL. The context's load output is
 * embedded as the JavaScript value sources and its view output as targets. A script in the page
 * then writes one textarea per entry, so the browser submits one field per path. The request first
 * passes Save's referer check and needs a current context.
 */
package servlets;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.AbstractContext;
import util.IContext;

@WebServlet(name = "Upload", urlPatterns = "/Session/Upload")
public class Upload extends HttpServlet {
    private static final long serialVersionUID = 1L;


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
        {
			// This is the referer check Save uses, so a rejection has already sent a 403 when it
			// returns false.
			if (!Save.checkReferer(request, response)) {
				return;
			}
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
        PrintWriter out = response.getWriter();
		// The form action comes from context.getUpload(), so the browser posts the fields to
		// whatever URL the context reports.
		uploadFileByExternalBrowser(out, context
    					, context.getUpload());
        out.close();
    }

	/**
	 * Writes the whole page straight into out; the caller closes the writer afterwards.
	 */
	private void uploadFileByExternalBrowser(
            PrintWriter out, IContext context
            , String uploadURL)
            throws IOException {
        final String encoding = "utf-8";
        out.printf("<html>%n");
        out.printf("<head>");
        out.printf("<meta http-equiv=\"Content-Type\""
                + " content=\"text/html;charset=%s\">%n", encoding);
        out.printf("<title>Uploading files</title>%n");
		
        out.printf("<script type='text/javascript'>");
        // context.load writes between "var sources = " and ";", so its output must be a JavaScript
        // value; the script below reads it as an object keyed by path.
        out.printf("var sources = ");
		context.load(out);
		out.printf(";%n");
        // context.view(out) fills targets the same way, and the second loop iterates over it.
        out.printf("var targets = ");
		context.view(out);
		out.printf(";%n");
        out.printf("</script>%n");

        out.printf("</head>%n");
        out.printf("<body>%n");
        out.printf("<h1>ファイルのアップロード</h1>%n");
        // uploadURL is inserted into the action attribute exactly as given.
        out.printf("<form action='%s' method='post'>%n", uploadURL);

        out.printf("<input type='submit' value='送信' /><br/>%n");
        out.printf("<script type='text/javascript'>");
		out.printf("for (var path in sources) {%n");
		out.printf("    document.writeln(\"<b>\" + path + \"</b><br/>\");%n");
		// Each textarea is named after its path, so the submitted field name is the path itself.
		out.printf("    document.writeln(\"<textarea name='\" + path"
						+ " + \"' cols='256' rows='40'>\");");
		out.printf("    document.writeln(sources[path]);%n");
		out.printf("    document.writeln(\"</textarea><br/>\");%n");
		out.printf("}%n");
		out.printf("for (var path in targets) {%n");
		out.printf("    document.writeln(\"<b>\" + path + \"</b><br/>\");%n");
		// Target fields get the suffix ".B64" and a borderless, zero-width box, so they go along
		// with the form but are almost invisible.
		out.printf("    document.writeln(\"<textarea name='\" + path + \".B64'"
					+ " style='border-style:none;width:0;height:1'>\");");
		out.printf("    document.writeln(targets[path]);%n");
		out.printf("    document.writeln(\"</textarea><br/>\");%n");
		out.printf("}%n");
		out.printf("</script>%n");
        // A second submit button after the fields saves scrolling back up past the 256-column
        // textareas.
        out.printf("<input type='submit' value='送信' />%n");
        out.printf("</form>%n");
        out.printf("<hr/>%n");
        out.printf("</body>%n");
        out.printf("</html>%n");
    }
}
