// Stand-in for ch.boye.httpclientandroidlib.message.BasicHeader (repackaged Apache HttpClient 4): the Apache httpcore BasicHeader.
package ch.boye.httpclientandroidlib.message;

import ch.boye.httpclientandroidlib.Header;

public class BasicHeader extends org.apache.http.message.BasicHeader implements Header {
	public BasicHeader(String name, String value) {
		super(name, value);
	}
}
