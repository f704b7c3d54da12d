/*
 * Keeps a working directory under the system temp directory and a set of project files in it,
 * described by the properties map given to configure. Files listed in sources, hiddens and jars
 * are fetched from URLs resolved against baseURL, each checked by CheckURI against refererURI, and
 * jar locations build classpath. Text is cached in the content map, which load, save, delete and
 * rename keep in step with disk and with the sources array. view returns target files and send
 * dispatches a request map. configure must run first, since it creates the maps and arrays the
 * rest use.
 */
package util;

import check.CheckURI;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.arnx.jsonic.JSON;

import servlets.View;

abstract public class AbstractContext implements IContext {
	
    /**
     * Returned as the same instance by getStatus, so callers read and change this map directly.
     */
    protected HashMap<String, Object> status;
    protected HashMap<String, String> properties;
    protected String baseURL;
    /**
     * Stays null when the refererURI property is absent or does not parse; it is passed to
     * CheckURI before every download.
     */
    protected URI refererURI = null;
    
    /**
     * Root for every relative path handled here; isInsideBaseDir compares against its canonical
     * form.
     */
    protected File baseDir = null;
    /**
     * Cache of text by relative path, filled by load and saveContents; it is also the monitor used
     * by waitForLoad and contentChangeNotify.
     */
    protected HashMap<String, String> content;
    protected boolean contentChanged = false;
    
    /**
     * Maps a local path to the URL it was last downloaded from, so repeating the same URL for the
     * same path is skipped.
     */
    protected HashMap<String, URL> origin; 
    
    /**
     * Whitespace-separated lists from the properties; sources grows and shrinks as files are saved
     * and deleted.
     */
    protected String[] sources = null;
    protected String[] hiddens = null;
	protected String[] targets = null;
	protected String[] jars = null;
	/**
	 * Canonical jar paths, each followed by File.pathSeparator, appended by loadContents.
	 */
	protected String classpath = "";
	protected String output = null;
	protected String upload = null;
	protected String encoding = null;
	protected String watchDir = null;
	protected HashMap<String, Long> watched;

    public String getUpload() { return upload; }
    public String getEncoding() { return encoding; }
	
	/**
	 * The working directory exists from construction, before configure supplies any properties.
	 */
	protected AbstractContext() {
		status = new HashMap<String, Object>();
		mkWorkingDir();
	}
	/**
	 * Names the directory Project followed by the current two-digit year, month, day, hour,
	 * minute, second and three-digit millisecond, so contexts made in different milliseconds get
	 * different directories.
	 */
	private void mkWorkingDir() {
		String tmp = System.getProperty("java.io.tmpdir");
		long time = System.currentTimeMillis();
		String name = String.format("Project%1$ty%1$tm%1$td%1$tH%1$tM%1$tS%1$tL", time);
		baseDir = new File(tmp, name);
		baseDir.mkdirs();
	}
	
	/**
	 * Each list property is split on runs of whitespace; an absent property gives an empty array,
	 * so the loops over these arrays never meet null.
	 */
	protected void initialize(HashMap<String, String> map) throws IOException {
		properties = map;
        baseURL = properties.get("baseURL");
		
        origin = new HashMap<String, URL>(); 
		
  		String wappenSources = properties.get("sources");
  		if (wappenSources != null) {
  			sources = wappenSources.split("\\s+");
  		} else {
  			sources = new String[0];
  		}
  		
  		String wappenHiddens = properties.get("hiddens");
  		if (wappenHiddens != null) {
  			hiddens = wappenHiddens.split("\\s+");
  		} else {
  			hiddens = new String[0];
  		}

  		String wappenJars = properties.get("jars");
  		if (wappenJars != null) {
  			jars = wappenJars.split("\\s+");
  		} else {
  			jars = new String[0];
  		}

		String wappenTargets = properties.get("targets");
		if (wappenTargets != null) {
			targets = wappenTargets.split("\\s+");
		} else {
			targets = new String[0];
		}

		output = properties.get("output");

		upload = properties.get("upload");

		encoding = properties.get("encoding");
    	
		watchDir = properties.get("watchDir");
		if (watchDir != null) {
			new File(baseDir, watchDir).mkdirs();
		}
  		
  		content = new HashMap<String, String>();		
  		watched = new HashMap<String, Long>();
   		
    	// A malformed referer is ignored and refererURI keeps its previous value.
    	String refererURIString = properties.get("refererURI");
        if (refererURIString != null) {
            try {
                refererURI = new URI(refererURIString);
            } catch (URISyntaxException e) {
                
            }
        }
	}
	
	public void configure(HashMap<String, String> map) throws Exception {
		initialize(map);
	}
	
	public String eof() throws IOException {
		return "{}";
	}
	
	/**
	 * Reads from disk only the sources that are not yet cached and that exist, ending every line
	 * with "\n", including the last; missing files are skipped without error. The JSON written is
	 * the whole cache, so it can also hold files cached by other calls.
	 */
	public void load(Appendable out) throws IOException {
		for (String path: sources) {
			if (content.get(path) == null) {
				StringBuilder sb = new StringBuilder();
				File f = new File(baseDir, path);
				if (f.exists()) {
					BufferedReader br;
					if (encoding != null) {
						br = new BufferedReader(new InputStreamReader(new FileInputStream(f), encoding));
					} else {
						br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
					}
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line);
						sb.append("\n");
					}
					br.close();
					content.put(path, sb.toString());
				}
			}
		}
		JSON.encode(content, out);
	}

	public String load() throws IOException {
		StringBuilder sb = new StringBuilder();
		load(sb);
		return sb.toString();
	}
	
	/**
	 * A cached entry is returned as is; otherwise the file must lie inside baseDir and exist, or
	 * an IOException is thrown. Lines go to out and to the cache together, so the cache matches
	 * what this first call returned.
	 */
	public void load(String path, Appendable out) throws IOException {
		if (content.get(path) == null) {
			File f = new File(baseDir, path);
			if (!isInsideBaseDir(f)) {
				throw new IOException("Invalid path: " + path);
			}
			if (f.exists()) {
				BufferedReader br;
				if (encoding != null) {
					br = new BufferedReader(new InputStreamReader(new FileInputStream(f), encoding));
				} else {
					br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
				}
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					out.append(line);
					out.append("\n");
					sb.append(line);
					sb.append("\n");
				}
				br.close();
				content.put(path, sb.toString());
			} else {
				throw new IOException("Invalid path: " + path);
			} 
		} else {
			out.append(content.get(path));
		}
	}
	
	public String load(String path) throws IOException {
		StringBuilder sb = new StringBuilder();
		load(path, sb);
		return sb.toString();
	}

	/**
	 * A hidden file is fetched as text only when its extension has an entry in View.aExtMap,
	 * otherwise as raw bytes. A jar adds to classpath only when it was actually downloaded; a null
	 * result means the same URL was already fetched for that name.
	 */
	protected void loadContents() throws IOException {
		for (String path: sources) {
			downloadTextFileWithPath(path);
		}
        for (String path : hiddens) {
            String ext = View.getExtention(path);
            if (View.aExtMap.get(ext) != null) {
                downloadTextFileWithPath(path);
            } else {
                downloadBinaryFileWithPath(path);
            }
        }
		for (String path: jars) {
			File f = downloadBinaryFileWithPath(path);
			if (f != null) {
				classpath = classpath + f.getCanonicalPath() + File.pathSeparator;
			}
		}
	}

	/**
	 * Example: "lib/a.jar@dist/a.jar" fetches dist/a.jar relative to baseURL and stores it at
	 * lib/a.jar in baseDir. With baseURL null the remote part must be an absolute URL. origin is
	 * updated only after the download returns, so a failed download is tried again on the next
	 * call.
	 */
	protected File downloadBinaryFileWithPath(String path) throws MalformedURLException, IOException, FileNotFoundException {
		URL base = baseURL == null ? null : new URL(baseURL);
        String rPath;
        // "local@remote": the part before '@' is the local name, the part after it the remote path
        int pos = path.indexOf('@');
        if (pos < 0) {
            rPath = path;
        } else {
            rPath = path.substring(pos + 1);
            path = path.substring(0, pos);
        }
		URL url = new URL(base, rPath);
		URL previousUrl = origin.get(path);
		if (previousUrl != null && previousUrl.equals(url)) {
			return null;
		}
		File f = new File(baseDir, path);
		f.getParentFile().mkdirs();
		downloadBinaryFile(url, f);
		origin.put(path, url);
		return f;
	}
	
	/**
	 * Bytes go to a .tmp file first; only after the whole body is read is the target deleted and
	 * replaced, so an exception while reading leaves any earlier copy of the file in place.
	 */
	protected void downloadBinaryFile(URL url, File f) throws IOException, FileNotFoundException {
        try {
            // Refuse URLs that CheckURI does not allow for the referer
            if (!CheckURI.checkURI(url.toURI(), refererURI)) {
                String message = String.format("Illegal URL %s for requestURI %s: Please read the WappenLite document and see check/CheckURI.java.", url.toExternalForm(), refererURI);
                System.err.println(message);
                throw new IOException(message);
            }
        } catch (URISyntaxException e) {
            String message = String.format("Illegal URL %s", url.toExternalForm());
            System.err.println(message);
            throw new IOException(message);
        }
        InputStream uin = url.openStream();
        File ftmp = new File(f.getCanonicalPath() + ".tmp");
        FileOutputStream fout = new FileOutputStream(ftmp);
        byte[] buf = new byte[1024];
        int len;
        while (true) {
            len = uin.read(buf);
            if (len < 0) break;
            fout.write(buf, 0, len);
        }
        uin.close();
        fout.close();
        if (f.exists()) f.delete();
        ftmp.renameTo(f);
	}

	/**
	 * Same local@remote handling and skip rule as downloadBinaryFileWithPath, but the body is
	 * decoded and re-encoded as text.
	 */
	protected File downloadTextFileWithPath(String path) throws MalformedURLException, IOException, FileNotFoundException {
		URL base = baseURL == null ? null : new URL(baseURL);
        String rPath;
        // "local@remote": the part before '@' is the local name, the part after it the remote path
        int pos = path.indexOf('@');
        if (pos < 0) {
            rPath = path;
        } else {
            rPath = path.substring(pos + 1);
            path = path.substring(0, pos);
        }
		URL url = new URL(base, rPath);
		URL previousUrl = origin.get(path);
		if (previousUrl != null && previousUrl.equals(url)) {
			return null;
		}
		File f = new File(baseDir, path);
		f.getParentFile().mkdirs();
		downloadTextFile(url, f);
		origin.put(path, url);
		return f;
	}
	
	protected void downloadTextFile(URL url, File f) throws IOException {
        try {
            // Refuse URLs that CheckURI does not allow for the referer
            if (!CheckURI.checkURI(url.toURI(), refererURI)) {
                String message = String.format("Illegal URL %s for requestURI %s: Please read the WappenLite document and see check/CheckURI.java.", url.toExternalForm(), refererURI);
                System.err.println(message);
                throw new IOException(message);
            }
        } catch (URISyntaxException e) {
            String message = String.format("Illegal URL %s", url.toExternalForm());
            System.err.println(message);
            throw new IOException(message);
        }
		// The incoming charset comes from the connection's content encoding, else from the
		// Content-Type charset, defaulting to utf-8; the file is written in the configured
		// encoding or the platform default, with each line ended by '\n'.
		URLConnection conn = url.openConnection();
		String enc = conn.getContentEncoding();
		if (enc == null) {
			enc = getEncFromContentType(conn.getContentType());
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), enc));
        File ftmp = new File(f.getCanonicalPath() + ".tmp");
        OutputStreamWriter fw;
        if (encoding != null) {
        	fw = new OutputStreamWriter(new FileOutputStream(ftmp), encoding);
        } else {
        	fw = new OutputStreamWriter(new FileOutputStream(ftmp));
        }
		String line;
		while ((line = br.readLine()) != null) {
			fw.append(line);
			fw.append('\n');
		}
		br.close();
		fw.close();
        if (f.exists()) f.delete();
        ftmp.renameTo(f);
	}

	/**
	 * Example: 'Text/HTML; Charset="UTF-8"; x=1' is lowercased, cut after "charset", then after
	 * '=', then at ';', and stripped of quotes and spaces, giving "utf-8". A null type, no charset
	 * or no '=' gives "utf-8".
	 */
	public static String getEncFromContentType(String contentType) {
		if (contentType == null) return "utf-8";
		String type = contentType.toLowerCase();
		int idx = type.indexOf("charset");
		if (idx < 0) return "utf-8";
		type = type.substring(idx + "charset".length());
		idx = type.indexOf('=');
		if (idx < 0) return "utf-8";
		type = type.substring(idx + 1);
		idx = type.indexOf(';');
		if (idx > -1) {
			type =  type.substring(0, idx);
		}
		type = type.replace("\"", "").trim();
		return type;
	}

	public ArrayList<HashMap<String, Object>> read() throws IOException {
		return read(0);
	}
	
	public void reset() {
		
	}
	
	/**
	 * Tries bin and jre/bin under java.home, with and without .exe, returning the first that
	 * exists; otherwise returns plain "java".
	 */
	protected String findJavaExecutable() {
		String home = System.getProperty("java.home");
		String[] candidates = {"bin/java", "bin/java.exe", "jre/bin/java", "jre/bin/java.exe"};
		for (String can: candidates) {
			File f = new File(home, can);
			if (f.exists()) {
				try {
					return f.getCanonicalPath();
				} catch (IOException e) {}
			}
		}
		return "java";
	}
	 
	/**
	 * Posts one multipart part and then the closing boundary to upload, resolved against baseURL.
	 * The first response line must be exactly "success"; otherwise the remaining lines are echoed
	 * to standard error and become the IOException message, without that first line. An empty
	 * response also fails.
	 */
	protected void uploadFile(String path, String upload) throws IOException {
		URL base = baseURL == null ? null : new URL(baseURL);
		URL uploadURL = new URL(base, upload);
		URLConnection urlCon = uploadURL.openConnection();
		urlCon.setDoOutput(true);
		urlCon.setUseCaches(false);
		urlCon.setRequestProperty("Content-Type"
				, String.format("multipart/form-data; boundary=%s", defaultBoundary));
		byte[] bytes = new byte[1024];
		DataOutputStream dos = new DataOutputStream(urlCon.getOutputStream());
		uploadSingleFile(path, dos, bytes, encoding);
		dos.writeBytes(String.format("\r\n--%s--\r\n", defaultBoundary));
		dos.close();
		String enc = urlCon.getContentEncoding();
		if (enc == null) enc = "UTF-8";
		BufferedReader br = new BufferedReader(new InputStreamReader(urlCon.getInputStream(), enc));
		String redirectURL = br.readLine();
		if (!"success".equals(redirectURL)) {
			StringBuilder sb = new StringBuilder();
			while (true) {
				String line = br.readLine();
				if (line == null) break;
				sb.append(line);
				System.err.printf("%s%n", line);
			}
			br.close();
			throw new IOException(sb.toString());
		} 
		br.close();
	}
	
	protected void uploadSingleFile(String path, DataOutputStream dos, byte[] bytes, String enc) throws IOException, FileNotFoundException {
		uploadSingleFile(path, "text/plain", dos, bytes, enc);
	}
	
	/**
	 * A missing file writes no part at all. The part is named by the relative path, with the
	 * canonical path as filename. With enc null the bytes are copied raw, up to 1024 at a time, so
	 * bytes must hold at least 1024; otherwise the file is decoded and re-encoded in enc line by
	 * line with CRLF endings.
	 */
	protected void uploadSingleFile(String path, String mimetype, DataOutputStream dos, byte[] bytes, String enc) throws IOException, FileNotFoundException {
		File f = new File(baseDir, path);
		if (!f.exists()) {
			return;
		}
		dos.writeBytes(String.format("\r\n--%s\r\n", defaultBoundary));
		dos.writeBytes(String.format("content-disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n"
				, path, f.getCanonicalPath()));
		dos.writeBytes(String.format("Content-Type: %s\r\n\r\n", mimetype));
		if (enc == null) {
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
			int len;
			while ((len=bis.read(bytes, 0, 1024)) != -1) {
				dos.write(bytes, 0, len);
			}
			bis.close();
		} else {
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), enc));
			String line;
			while ((line = r.readLine()) != null) {
				line = String.format("%s\r\n", line);
				dos.write(line.getBytes(enc));			
			}
			r.close();
		}
		dos.flush();
	}
	
	/**
	 * The path must resolve inside baseDir and its parent directory must already exist, since
	 * FileOutputStream does not create it. The cache is updated before the write, and a path not
	 * yet in sources is appended so later load calls include it.
	 */
	protected File saveContents(String path, String contents) throws IOException {
        File f = new File(baseDir, path);
        if (!isInsideBaseDir(f)) {
            throw new IOException("Invalid path: " + path);
        }
		content.put(path, contents);
        OutputStreamWriter fw;
        if (encoding != null) {
        	fw = new OutputStreamWriter(new FileOutputStream(f), encoding);
        } else {
        	fw = new OutputStreamWriter(new FileOutputStream(f));
        }
        fw.append(contents);
        fw.close();
		int i;
		for (i = 0; i < sources.length; i++) {
			String n = sources[i];
			if (n.equals(path)) break;
		}
		if (i == sources.length) {
			String[] newSources = new String[sources.length + 1];
			int j;
			for (j = 0; j < sources.length; j++) {
				newSources[j] = sources[j];
			}
			newSources[j] = path;
			sources = newSources;
		}
        return f;
	}
		
	public String save(String path, String contents) throws IOException {
		saveContents(path, contents);
		return null;
	} 
	
	/**
	 * Entries with null content are skipped. Non-null results of save are concatenated, and "{}"
	 * is returned when there are none, as is always the case with save(String, String) here.
	 */
	public String save(HashMap<String, String> json) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String name: json.keySet()) {
			String content = json.get(name);
			if (content != null) {
				String ret = save(name, content);
				if (ret != null) {
					sb.append(ret);
				}
			}
		}
		return sb.length() == 0 ? "{}" : sb.toString();
	}

	/**
	 * A path outside baseDir changes nothing. Only the first matching entry leaves sources: with
	 * [a, b, c] and b, i is 1 and the copy gives [a, c].
	 */
	protected String delete(String path) {
		File f = new File(baseDir, path);
		if (!isInsideBaseDir(f)) {
			return "{}";
		}
		content.remove(path);
		f.delete();
		int i;
		for (i = 0; i < sources.length; i++) {
			String name = sources[i];
			if (name.equals(path)) break;
		}
		if (i < sources.length) {
			String[] newSources = new String[sources.length - 1];
			int j;
			for (j = 0; j < i; j++) {
				newSources[j] = sources[j];
			}
			for (j = i + 1; j < sources.length; j++) {
				newSources[j - 1] = sources[j];
			}
			sources = newSources;
		}
		return "{}";
	}
	
	/**
	 * If path1 was never cached, path2 is cached as null, which load treats as not cached. The
	 * first sources entry equal to path1 is replaced in place, keeping its position.
	 */
	protected String rename(String path1, String path2) {
		File f = new File(baseDir, path1);
		File g = new File(baseDir, path2);
		if (!isInsideBaseDir(f) || !isInsideBaseDir(g)) {
			return "{}";
		}
		String c = content.remove(path1);
		content.put(path2, c);
		f.renameTo(g);
		for (int i = 0; i < sources.length; i++) {
			String name = sources[i];
			if (name.equals(path1)) {
				sources[i] = path2;
				break;
			}
		}
		return "{}";
	}
	/**
	 * These defaults do nothing: start and stop report success, run returns 0 and exec returns
	 * null.
	 */
	public boolean start(String account, String passwd) throws IOException {
		return true;
	}
	
	public boolean stop() throws IOException {
		return true;
	}
	
	public int run(String[] args) throws IOException {
		return 0;
	}
	
	public Process exec(String[] args) throws IOException {
		return null;
	}

	/**
	 * Streams the file's bytes, then closes out as well as the file.
	 */
	public void view(String path, OutputStream out) throws IOException {
		File f = new File(baseDir, path);
		if (!isInsideBaseDir(f)) {
			throw new IOException("Invalid path: " + path);
		}
		FileInputStream in = new FileInputStream(f);
		byte buf[] = new byte[1024];
		int len;
		while ((len = in.read(buf)) >= 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
		return;
	}

	/**
	 * Writes an object mapping each existing target path to its bytes, passed through
	 * JSON.escapeScript in chunks joined by '+'. The first entry is preceded by two spaces and
	 * later ones by ", ". The buffer holds 1536 bytes, a multiple of 3, so a full chunk needs no
	 * padding; an empty file yields "".
	 */
	public void view(Appendable out) throws IOException {
		final int bufSize = 1024 + 512;
		byte[] tmp = new byte[bufSize];

		String sep = "  ";
		out.append("{\r\n");
		for (String path: targets) {
			File f = new File(baseDir, path);
			if (f.exists()) {
				out.append(sep);
				out.append("\"");
				out.append(path);
				out.append("\": ");
				InputStream is = new FileInputStream(new File(baseDir, path));
				String plus = "";
				while (true) {
					int n = is.read(tmp);
					if (n <= 0)
						break;
					if (n == bufSize) {
						out.append(plus);
						JSON.escapeScript(tmp, out);
						plus = "+";
					} else {
						// Example: n = 100 leaves 1 over, so case 1 falls through, zeroing bytes
						// 101 and 100, and size becomes 102; a short chunk ends the loop for this
						// file.
						int size = n;
								// pad the last chunk with zero bytes to a multiple of 3
								switch (n % 3) {
								case 1:
									tmp[n + 1] = 0;
									++size;
								case 2:
									tmp[n] = 0;
									++size;
								}
								byte[] copy = new byte[size];
								System.arraycopy(tmp, 0, copy, 0, size);
								out.append(plus);
								JSON.escapeScript(copy, out);
								plus = "+";
								break;
					}
				}
				is.close();
				if (plus.equals(""))
					out.append("\"\"");
				out.append("\r\n");
				sep = ", ";
			}
		}
		out.append("}\r\n");
	}

	public String view() throws IOException {
		StringBuilder sb = new StringBuilder();
		view(sb);
		return sb.toString();
	}

	/**
	 * Compares canonical paths, so ".." and links are resolved first; the added separator keeps a
	 * sibling such as /tmp/Px from matching /tmp/P. Any IOException counts as outside.
	 */
	private boolean isInsideBaseDir(File f) {
		try {
			String base = baseDir.getCanonicalPath();
			String p = f.getCanonicalPath();
			return p.equals(base) || p.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
    /**
     * Blocks until contentChangeNotify has run, then clears the flag, so several notifications
     * before a wait are consumed as one. An interrupt returns false.
     */
    public boolean waitForLoad() throws IOException {
        try {
			synchronized(content) {
			    while(! contentChanged) content.wait();
			    contentChanged = false;
			}
	        return true;
		} catch (InterruptedException e) {
			return false;
		}
    }
    
    /**
     * Wakes a single thread waiting in waitForLoad.
     */
    protected void contentChangeNotify() {
    	contentChanged = true;
		synchronized(content){
            content.notify();
        }
    }

    public boolean waitForRead() throws IOException {
    	return waitForRead(0);
    }
	
    /**
     * Default: returns false without waiting.
     */
    public boolean waitForRead(int index) throws IOException {
    	return false;
    }
    
	public HashMap<String, Object> getStatus() {
		return status;
	}
	
	public boolean isAuthenticationNecessary() {
		return false;
	}

	/**
	 * The first key present decides the action, checked in the order save, delete, rename, abort,
	 * eof, message; rename needs at least two names or falls through. abort and eof accept "true"
	 * or "yes" in any case. A message gets the platform line separator appended before write. "{}"
	 * is returned when nothing matches.
	 */
	public String send(HashMap<String, Object> json) throws IOException {
        Object param = json.get("save"); 
        if (param != null) {
        	return save((HashMap<String, String>)param);
        }
		Object path = json.get("delete"); 
		if (path != null) {
			return delete((String)path);
		}

		Object ren0 = json.get("rename");
		if (ren0 != null) {
			ArrayList<String> ren = (ArrayList<String>)ren0;
			if (ren.size() > 1) {
				return rename(ren.get(0), ren.get(1));
			}
		}
		String abort = (String)json.get("abort");
		if (abort != null && (abort.equalsIgnoreCase("true") || abort.equalsIgnoreCase("yes"))) {
			return abort();
		}
        String eof= (String)json.get("eof");
        if (eof != null && (eof.equalsIgnoreCase("true") || eof.equalsIgnoreCase("yes"))) {
        	return eof();
        }
        Object message = json.get("message");
        if (message != null) {
        	return write(String.format("%s%n", (String)message));
        }
		return "{}";
	}
	
	/**
	 * The index comes from the contextId parameter; when that is absent or not a number, parseInt
	 * throws and the request attribute is tried. If that is missing or not an Integer, the cast or
	 * unboxing throws and 0 is used. The index selects from the session's contextList.
	 */
	public static IContext getCurrentContext(HttpServletRequest request) {
		HttpSession session = request.getSession();
		int contextId = -1;
        try {
        	contextId = Integer.parseInt(request.getParameter("contextId"));
        } catch (Throwable e) {
        	
        }
        if (contextId == -1) {
        	try {
        		contextId =(Integer)request.getAttribute("contextId");
        	} catch (Throwable e) {
        		contextId = 0;
        	}
        }
        ArrayList<IContext> contextList = (ArrayList<IContext>)session.getAttribute("contextList");
        IContext context = contextList.get(contextId);
        return context;
    }

}
