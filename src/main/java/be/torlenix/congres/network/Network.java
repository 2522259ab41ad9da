/*
 * Sends the app's HTTP requests with HttpURLConnection. doRequest does not throw on HTTP error
 * codes: callers read the code and then the body, which for codes of 400 and above comes from the
 * error stream. HttpURLConnection refuses the RESET verb, so RESET goes out as a POST carrying
 * the X-HTTP-Method-Override: RESET header. downloadImage stores a response body in a file and
 * throws unless the server answered 2xx. handleAndShowError may be called from background
 * threads and from services, so it posts its toast to the main looper.
 */
package be.torlenix.congres.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import be.torlenix.congres.R;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class Network {

	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 60000;

	public static NetworkResponse doRequest(NetworkRequest request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		if (request.getMethod() == NetworkRequest.Method.RESET) {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("X-HTTP-Method-Override", "RESET");
		} else {
			connection.setRequestMethod(request.getMethod().name());
		}
		for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
			if (header.getValue() != null) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		byte[] data = request.getData();
		if (data != null) {
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(data);
			} finally {
				out.close();
			}
		}
		return new NetworkResponse(connection);
	}

	public static void downloadImage(File target, NetworkRequest request) throws IOException {
		NetworkResponse response = doRequest(request);
		int code = response.getResponseCode();
		if (code < 200 || code >= 300) {
			response.connection.disconnect();
			throw new IOException("HTTP " + code + " for " + request.getUrl());
		}
		File parent = target.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		InputStream in = response.connection.getInputStream();
		OutputStream out;
		try {
			out = new FileOutputStream(target);
		} catch (IOException e) {
			in.close();
			response.connection.disconnect();
			throw e;
		}
		boolean done = false;
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			done = true;
		} finally {
			out.close();
			in.close();
			response.connection.disconnect();
			// A partly written file would later pass for a downloaded one.
			if (!done) {
				target.delete();
			}
		}
	}

	/**
	 * Used for floor plan backgrounds; the file is written the same way as any other image.
	 */
	public static void downloadImage(boolean floorImage, File target, NetworkRequest request) throws IOException {
		downloadImage(target, request);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The app languages are two-letter codes, which are valid Accept-Language values as they are.
	 */
	public static String getAcceptLanguageHeader(String language) {
		return language;
	}

	/**
	 * Shows the server's "text" from an error body such as {"error_id": 3, "text": "..."}, or a
	 * generic message when there is none.
	 */
	public static void handleAndShowError(Context context, JSONObject error) {
		final Context appContext = context.getApplicationContext();
		String text = error == null ? null : error.optString("text", null);
		final String message = TextUtils.isEmpty(text) ? appContext.getString(R.string.unknown_error) : text;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
