// Stand-in for the host engine's performance checks: times writing, reading and deleting staged files through a staging manager.
package org.norsator.symmetric.io.stage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StagingPerf {

    protected static final String[] NAMES = { "Write", "Read", "Delete" };

    /** Operations a second that rate 1.0 for each operation. */
    protected static final long[] BASELINE = { 2000, 4000, 4000 };

    protected static final String LINE = "insert,\"1\",\"a row of staged test data\",\"2000-01-01 00:00:00.000\"";

    protected IStagingManager stagingManager;

    protected PerfListener listener;

    public StagingPerf(IStagingManager stagingManager, PerfListener listener) {
        this.stagingManager = stagingManager;
        this.listener = listener;
    }

    public static List<PerfResult> getEmptyResults() {
        List<PerfResult> results = new ArrayList<>();
        for (String name : NAMES) {
            results.add(new PerfResult(name));
        }
        return results;
    }

    /** Runs each operation for a share of the given seconds. */
    public List<PerfResult> run(int seconds) {
        List<PerfResult> results = getEmptyResults();
        long millisPerOperation = Math.max(1, seconds) * 1000L / NAMES.length;
        List<IStagedResource> resources = new ArrayList<>();
        try {
            long end = System.currentTimeMillis() + millisPerOperation;
            int i = 0;
            while (System.currentTimeMillis() < end) {
                long start = System.currentTimeMillis();
                IStagedResource resource = stagingManager.create("perftest", i++);
                BufferedWriter writer = resource.getWriter(0);
                for (int line = 0; line < 100; line++) {
                    writer.write(LINE);
                    writer.newLine();
                }
                resource.close();
                resource.setState(IStagedResource.State.DONE);
                resources.add(resource);
                record(results, 0, start, 0.3f);
            }
            end = System.currentTimeMillis() + millisPerOperation;
            for (int j = 0; System.currentTimeMillis() < end && !resources.isEmpty(); j++) {
                long start = System.currentTimeMillis();
                IStagedResource resource = resources.get(j % resources.size());
                try (BufferedReader reader = resource.getReader()) {
                    while (reader.readLine() != null) {
                        // read every line
                    }
                }
                resource.closeReaders();
                record(results, 1, start, 0.3f + 0.3f * Math.min(1, j / (float) resources.size()));
            }
            for (IStagedResource resource : resources) {
                long start = System.currentTimeMillis();
                resource.delete();
                record(results, 2, start, 0.6f + 0.4f * results.get(2).getCount() / resources.size());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            for (IStagedResource resource : resources) {
                if (resource.exists()) {
                    resource.delete();
                }
            }
        }
        if (listener != null) {
            listener.update(results, 1f);
        }
        return results;
    }

    protected void record(List<PerfResult> results, int index, long start, float percentComplete) {
        PerfResult result = results.get(index);
        result.incrementCount(1);
        result.incrementMillis(System.currentTimeMillis() - start);
        result.setRating(result.getMillis() == 0 ? 1f
                : Math.min(1.5f, result.getOperationsPerSecond() / (float) BASELINE[index]));
        if (listener != null && result.getCount() % 50 == 0) {
            listener.update(results, percentComplete);
        }
    }
}
