// Stand-in for the host engine's named counters and timers of a batch.
package org.norsator.util;

import java.util.HashMap;
import java.util.Map;

public class Statistics {

    private final Map<String, Long> stats = new HashMap<>();

    private final Map<String, Long> timerStarts = new HashMap<>();

    public long get(String name) {
        Long value = stats.get(name);
        return value == null ? 0 : value;
    }

    public void set(String name, long value) {
        stats.put(name, value);
    }

    public void increment(String name) {
        increment(name, 1);
    }

    public void increment(String name, long count) {
        stats.merge(name, count, Long::sum);
    }

    public void startTimer(String name) {
        timerStarts.put(name, System.currentTimeMillis());
    }

    /** Adds the time since startTimer to the named value and returns it. */
    public long stopTimer(String name) {
        Long start = timerStarts.remove(name);
        long elapsed = start == null ? 0 : System.currentTimeMillis() - start;
        increment(name, elapsed);
        return elapsed;
    }
}
