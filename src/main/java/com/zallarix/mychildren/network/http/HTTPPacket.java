package com.zallarix.mychildren.network.http;

import java.util.HashMap;

public class HTTPPacket {
	private HashMap<String, String> header = new HashMap<String, String>();
	private byte data[] = null;
	
	public void addToHeader(String parameter, String value) {
		// Both name and value are trimmed and the name is lower-cased, so lookups ignore case and
		// values keep theirs. A repeated name replaces the earlier value.
		this.header.put(parameter.trim().toLowerCase(), value.trim());
	}
	
	public void addToHeader(String rawString) {
		// Splits at the first colon only, so "host: a:80" keeps "a:80". Lines without a colon are
		// ignored.
		String s[] = rawString.split(":", 2);
		if (s.length >= 2)
			addToHeader(s[0], s[1]);
	}
	
	public void clearHeader() {
		this.header.clear();
	}
	
	public void setData(byte data[]) {
		this.data = data;
	}
	
	public byte[] getData() {
		return this.data;
	}
	
	public String getHeader(String field) {
		// header keys are stored trimmed and lower-cased
		String key = field == null ? null : field.trim().toLowerCase();
		return key != null && header.containsKey(key) ? header.get(key) : null;
	}
	
	public String getContentType() {
		return getHeader("content-type");
	}
}
