/*
 * Provides one shared ProxySelector that sends every connection direct. select returns a
 * one-element list holding Proxy.NO_PROXY for any non-null URI and rejects null with
 * IllegalArgumentException. connectFailed ignores failures because no proxy is ever used.
 */
package proxy;

import kotlin.collections.CollectionsKt;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public final class NoProxySelector extends ProxySelector {
    public static final NoProxySelector INSTANCE = new NoProxySelector();
    private NoProxySelector() {}

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        //no-op
    }

    @Override
    public List<Proxy> select(URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        }
        return CollectionsKt.listOf(Proxy.NO_PROXY);
    }
}
