/*
 * Declares what a context offers: configuration, reading and receiving output, writing and sending
 * requests, running or executing with options, loading, saving and viewing files, starting and
 * stopping with an account, and status.
 */
package util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public interface IContext {
	
    /**
     * Multipart boundary that AbstractContext writes before each uploaded part and at the end of
     * the body.
     */
    public final static String defaultBoundary = "----------------3243F6A8885A308D31319";
    
    /**
     * AbstractContext builds its lists, caches and referer from this map, so this call comes
     * before the file operations.
     */
    public void configure(HashMap<String, String> map) throws Exception;
    
    public ArrayList<HashMap<String, Object>> read() throws IOException;
    
    public ArrayList<HashMap<String, Object>> read(int index) throws IOException;
    
    public ArrayList<HashMap<String, Object>> read(int index, int encode) throws IOException;

    public boolean waitForRead() throws IOException;
    
    public boolean waitForRead(int index) throws IOException;

    public ArrayList<HashMap<String, Object>> receive() throws IOException;
    
    public ArrayList<HashMap<String, Object>> receive(int index) throws IOException;
    
    public ArrayList<HashMap<String, Object>> receive(int index, int encode) throws IOException;

    public boolean waitForReceive() throws IOException;
    
    public boolean waitForReceive(int index) throws IOException;

    public void reset() throws IOException;
    
    public void connect(IConnection wsc);
    
    public void disconnect(IConnection wsc);
    
    public String write(String string) throws IOException;
    
    public String eof() throws IOException;
    
    public String abort();
    
    /**
     * The map's keys select one action; AbstractContext handles save, delete, rename, abort, eof
     * and message.
     */
    public String send(HashMap<String, Object> json) throws IOException;

	public int run(String[] options) throws IOException;

	public Process exec(String[] options) throws IOException;
	
	public void view(String path, OutputStream out) throws IOException; 
	
	public String view() throws IOException;
	
	public void view(Appendable out) throws IOException;

	public void load(Appendable out) throws IOException;

	public String load() throws IOException;

	public void load(String name, Appendable out) throws IOException;

	public String load(String string) throws IOException;

    public boolean waitForLoad() throws IOException;

    /**
     * AbstractContext returns null after writing, and save(HashMap) skips null results.
     */
    public String save(String file, String content) throws IOException;
    
    public boolean isAuthenticationNecessary();
    
    public boolean start(String account, String password) throws IOException;
 
    public boolean stop() throws IOException;

    public HashMap<String, Object> getStatus();
    
    public String save(HashMap<String, String> map) throws IOException;
    
    public String getUpload();
    public String getAccount();
    public void setAccount(String account);
    public int getIndex();
    public String getEncoding();

}
