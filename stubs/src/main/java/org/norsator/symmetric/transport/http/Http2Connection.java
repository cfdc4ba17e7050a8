// Stand-in for the host engine's HTTP/2 connection to another node; here the same URL connection as HttpConnection.
package org.norsator.symmetric.transport.http;

import java.io.IOException;
import java.net.URL;

public class Http2Connection extends HttpConnection {

    public Http2Connection(URL url) throws IOException {
        super(url);
    }
}
