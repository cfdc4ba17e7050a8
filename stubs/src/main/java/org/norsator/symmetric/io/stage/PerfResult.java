// Stand-in for the host engine's performance checks: the count, time and rating of one measured operation.
package org.norsator.symmetric.io.stage;

public class PerfResult {

    protected String name;

    protected int count;

    protected long millis;

    protected float rating;

    public PerfResult(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public long getMillis() {
        return millis;
    }

    public void incrementCount(int count) {
        this.count += count;
    }

    public void incrementMillis(long millis) {
        this.millis += millis;
    }

    public long getOperationsPerSecond() {
        return millis == 0 ? 0 : count * 1000 / millis;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    /** The rating as a word: 1 and above is good, a half and above fair, below that poor. */
    public String getOutcome() {
        if (count == 0) {
            return "";
        }
        return rating >= 1f ? "Good" : rating >= 0.5f ? "Fair" : "Poor";
    }
}
