// Stand-in for ch.boye.httpclientandroidlib.Header (repackaged Apache HttpClient 4): the Apache httpcore Header.
package ch.boye.httpclientandroidlib;

public interface Header extends org.apache.http.Header {
}
