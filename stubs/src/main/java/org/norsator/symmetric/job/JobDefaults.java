// Stand-in for the host engine's defaults of a job: its schedule, whether it starts, its description.
package org.norsator.symmetric.job;

public class JobDefaults {

    private String schedule;

    private boolean enabled = true;

    private String description;

    public JobDefaults schedule(String schedule) {
        this.schedule = schedule;
        return this;
    }

    public JobDefaults enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public JobDefaults description(String description) {
        this.description = description;
        return this;
    }

    public String getSchedule() {
        return schedule;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDescription() {
        return description;
    }
}
