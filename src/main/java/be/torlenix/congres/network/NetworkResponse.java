/*
 * The answer to a request sent by Network.doRequest. The status code is read once when the
 * response is made, so getResponseCode never throws. readResponse returns the body as text: the
 * error stream for codes of 400 and above, and an empty string when there is no body.
 * connection stays public for reading response headers such as EO-Timestamp.
 */
package be.torlenix.congres.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class NetworkResponse {

	public final HttpURLConnection connection;
	private final int responseCode;

	NetworkResponse(HttpURLConnection connection) throws IOException {
		this.connection = connection;
		this.responseCode = connection.getResponseCode();
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String readResponse() throws IOException {
		InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
			connection.disconnect();
		}
	}
}
