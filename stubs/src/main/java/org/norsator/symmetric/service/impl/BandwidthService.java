// Stand-in for the host engine's bandwidth test: times the download of a payload from another node's sync URL.
// Upload would need that node to take a push; this stand-in reports it as failed with the reason.
package org.norsator.symmetric.service.impl;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IBandwidthService;

public class BandwidthService extends AbstractService implements IBandwidthService {

    /** The result of one timed transfer. */
    public static class BandwidthResults {

        private long payloadSize;

        private long elapsedMillis;

        private String failureMessage;

        public long getPayloadSize() {
            return payloadSize;
        }

        public double getKbps() {
            return elapsedMillis <= 0 ? 0 : (payloadSize / 1024d) / (elapsedMillis / 1000d);
        }

        public boolean isFailure() {
            return failureMessage != null;
        }

        public String getFailureMessage() {
            return failureMessage;
        }
    }

    private static final long[] SAMPLE_SIZES = { 1024L * 1024L };

    public BandwidthService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public Collection<BandwidthResults> diagnoseDownloadBandwidth(Node localNode, Node remoteNode) {
        List<BandwidthResults> list = new ArrayList<BandwidthResults>();
        for (long size : SAMPLE_SIZES) {
            BandwidthResults results = new BandwidthResults();
            results.payloadSize = size;
            long start = System.currentTimeMillis();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(
                        remoteNode.getSyncUrl() + "/bandwidth?sampleSize=" + size).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(60000);
                long read = 0;
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        read += n;
                    }
                }
                results.payloadSize = read;
                results.elapsedMillis = System.currentTimeMillis() - start;
            } catch (Exception e) {
                results.failureMessage = e.getClass().getSimpleName() + ": " + e.getMessage();
            }
            list.add(results);
        }
        return list;
    }

    @Override
    public Collection<BandwidthResults> diagnoseUploadBandwidth(Node localNode, Node remoteNode) {
        List<BandwidthResults> list = new ArrayList<BandwidthResults>();
        BandwidthResults results = new BandwidthResults();
        results.failureMessage = "Upload test is not available: " + remoteNode.getNodeId() + " takes no test push";
        list.add(results);
        return list;
    }
}
