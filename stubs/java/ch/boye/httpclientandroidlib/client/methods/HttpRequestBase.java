// Stand-in for ch.boye.httpclientandroidlib.client.methods.HttpRequestBase (repackaged Apache HttpClient 4):
// an Apache httpclient request of the given method (the GET or POST that com.egeniq.utils.api.APIClient sends).
package ch.boye.httpclientandroidlib.client.methods;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpRequestBase extends HttpEntityEnclosingRequestBase {
	private final String _method;

	public HttpRequestBase(String method, String url) {
		_method = method;
		setURI(URI.create(url));
	}

	@Override
	public String getMethod() {
		return _method;
	}
}
