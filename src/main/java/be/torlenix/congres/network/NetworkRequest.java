/*
 * One HTTP request for Network.doRequest or Network.downloadImage: the URL, the method, the
 * headers and an optional body. The second constructor argument is passed as null by every caller
 * and is not used. Headers whose value is null are skipped when the request is sent. The body is
 * either a text (sent as UTF-8) or raw bytes.
 */
package be.torlenix.congres.network;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class NetworkRequest {

	public enum Method {
		GET, POST, PUT, DELETE, RESET
	}

	private final String url;
	private final Method method;
	private final Map<String, String> headers;
	private byte[] data;

	public NetworkRequest(String url) {
		this(url, null, Method.GET);
	}

	public NetworkRequest(String url, Map<String, String> params, Method method) {
		this(url, params, method, null);
	}

	public NetworkRequest(String url, Map<String, String> params, Method method, Map<String, String> headers) {
		this.url = url;
		this.method = method;
		// Copied, because some callers keep one static header map for all their requests.
		this.headers = headers == null ? new HashMap<String, String>() : new HashMap<>(headers);
	}

	public void setData(String data) {
		this.data = data == null ? null : data.getBytes(StandardCharsets.UTF_8);
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	String getUrl() {
		return url;
	}

	Method getMethod() {
		return method;
	}

	Map<String, String> getHeaders() {
		return headers;
	}

	byte[] getData() {
		return data;
	}
}
