// Stand-in for ch.boye.httpclientandroidlib.NameValuePair (repackaged Apache HttpClient 4): the Apache httpcore NameValuePair.
package ch.boye.httpclientandroidlib;

public interface NameValuePair extends org.apache.http.NameValuePair {
}
