// Stand-in for ch.boye.httpclientandroidlib.message.BasicNameValuePair (repackaged Apache HttpClient 4): the Apache httpcore BasicNameValuePair.
package ch.boye.httpclientandroidlib.message;

import ch.boye.httpclientandroidlib.NameValuePair;

public class BasicNameValuePair extends org.apache.http.message.BasicNameValuePair implements NameValuePair {
	public BasicNameValuePair(String name, String value) {
		super(name, value);
	}
}
