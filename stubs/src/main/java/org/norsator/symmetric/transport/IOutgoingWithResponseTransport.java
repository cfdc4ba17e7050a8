// Stand-in for the host engine's outgoing transport whose receiver answers (with the status of what it received).
package org.norsator.symmetric.transport;

import java.io.BufferedReader;
import java.io.IOException;

public interface IOutgoingWithResponseTransport extends IOutgoingTransport {

    BufferedReader readResponse() throws IOException;
}
