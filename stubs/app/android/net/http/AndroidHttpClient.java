/*
 * Stand-in for Android's legacy HTTP library class android.net.http.AndroidHttpClient, which no
 * served package holds: it keeps only what Item calls and hands each request on to Apache httpclient.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {
	// The client WebService uses too.
	private final DefaultHttpClient client = new DefaultHttpClient();

	/**
	 * Android's sets 60-second timeouts and no redirects; this sets neither.
	 */
	private AndroidHttpClient(String userAgent) {
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	public void close() {
		client.getConnectionManager().shutdown();
	}
}
