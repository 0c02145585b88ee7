// Stand-in for ch.boye.httpclientandroidlib.HttpEntity (repackaged Apache HttpClient 4): the Apache httpcore HttpEntity.
package ch.boye.httpclientandroidlib;

public interface HttpEntity extends org.apache.http.HttpEntity {
}
