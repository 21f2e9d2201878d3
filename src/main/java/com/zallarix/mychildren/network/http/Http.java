package com.zallarix.mychildren.network.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.util.EntityUtils;

/**
 * Fluent GET over HttpClient 4: Http.get(url).use(client).charset(..).header(..).asString().
 */
public class Http {
	private final HttpGet request;
	private HttpClient client;
	private String charset = "UTF-8";

	private Http(String url) {
		request = new HttpGet(url);
	}

	public static Http get(String url) {
		return new Http(url);
	}

	public Http use(HttpClient client) {
		this.client = client;
		return this;
	}

	public Http charset(String charset) {
		this.charset = charset;
		return this;
	}

	public Http followRedirects(boolean follow) {
		request.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, follow);
		return this;
	}

	public Http header(String name, String value) {
		request.addHeader(name, value);
		return this;
	}

	/**
	 * The entity is left unread for the caller.
	 */
	public HttpResponse asResponse() throws Exception {
		return client.execute(request);
	}

	public String asString() throws Exception {
		return EntityUtils.toString(asResponse().getEntity(), charset);
	}
}
