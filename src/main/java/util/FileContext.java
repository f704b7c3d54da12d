/*
 * Context that does its work in start, which loads the contents and then records the account while
 * ignoring the password. It has no connection and produces no output. Every read and receive
 * overload answers an empty list, both waitForReceive methods answer false, and write and abort
 * answer an empty JSON object.
 */
package util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The program's context: its files are fetched from baseURL into the working folder
 * and changed there. It runs no program, so there is nothing to read or receive.
 */
public class FileContext extends AbstractContext {
	protected String account = null;

	public String getAccount() { return account; }
	public void setAccount(String account) { this.account = account; }

	@Override
	public boolean start(String account, String passwd) throws IOException {
		// If loading throws, the account keeps its old value and the IOException propagates.
		loadContents();
		this.account = account;
		return true;
	}

	public int getIndex() {
		// Parses the contextId property. If that entry is missing, parseInt throws
		// NumberFormatException.
		return Integer.parseInt(properties.get("contextId"));
	}

	public ArrayList<HashMap<String, Object>> read(int index) throws IOException {
		// Returns a new empty list on each call and ignores the index.
		return new ArrayList<HashMap<String, Object>>();
	}

	public ArrayList<HashMap<String, Object>> read(int index, int encode) throws IOException {
		return read(index);
	}

	public ArrayList<HashMap<String, Object>> receive() throws IOException {
		return read(0);
	}

	public ArrayList<HashMap<String, Object>> receive(int index) throws IOException {
		return read(index);
	}

	public ArrayList<HashMap<String, Object>> receive(int index, int encode) throws IOException {
		return read(index);
	}

	public boolean waitForReceive() throws IOException {
		return false;
	}

	public boolean waitForReceive(int index) throws IOException {
		return false;
	}

	public void connect(IConnection wsc) {
	}

	public void disconnect(IConnection wsc) {
	}

	public String write(String string) throws IOException {
		return "{}";
	}

	public String abort() {
		return "{}";
	}
}
