// Stand-in for ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity (repackaged Apache HttpClient 4):
// the Apache httpclient UrlEncodedFormEntity, here encoding the form as UTF-8.
package ch.boye.httpclientandroidlib.client.entity;

import java.io.UnsupportedEncodingException;
import java.util.List;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.NameValuePair;

public class UrlEncodedFormEntity extends org.apache.http.client.entity.UrlEncodedFormEntity implements HttpEntity {
	public UrlEncodedFormEntity(List<? extends NameValuePair> parameters) throws UnsupportedEncodingException {
		super(parameters, "UTF-8");
	}
}
