// Stand-in for the host engine's data type: a job's definition (built-in or user written), as stored in the job table
package org.norsator.symmetric.model;

import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class JobDefinition implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected String jobName;
    protected JobType jobType = JobType.BUILT_IN;
    protected String jobExpression;
    protected String description;
    protected String nodeGroupId = "ALL";
    protected String schedule;
    protected String defaultSchedule;
    protected boolean automaticStartup = true;
    protected boolean defaultAutomaticStartup = true;
    protected boolean clustered;
    protected boolean requiresRegistration = true;
    protected String createBy;
    protected Date createTime;
    protected String lastUpdateBy;
    protected Date lastUpdateTime;

    /** Where a job's work comes from: the engine itself, a BeanShell script, Java source or SQL. */
    public enum JobType {
        BUILT_IN, BSH, JAVA, SQL
    }

    public JobDefinition() {
    }

    private String parameterBase() {
        return jobName == null ? "" : jobName.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", ".");
    }

    /** The parameter that says whether the job starts with the engine. */
    public String getStartParameter() {
        return "start." + parameterBase() + ".job";
    }

    /** The parameter that holds the job's period in milliseconds. */
    public String getPeriodicParameter() {
        return "job." + parameterBase() + ".period.time.ms";
    }

    /** The parameter that holds the job's cron expression. */
    public String getCronParameter() {
        return "job." + parameterBase() + ".cron";
    }

    /** True when the schedule is a cron expression rather than a period in milliseconds. */
    public boolean isCronSchedule() {
        return schedule != null && !schedule.trim().matches("\\d+");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobDefinition && Objects.equals(jobName, ((JobDefinition) o).jobName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(jobName);
    }

    @Override
    public String toString() {
        return jobName;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getJobExpression() {
        return jobExpression;
    }

    public void setJobExpression(String jobExpression) {
        this.jobExpression = jobExpression;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNodeGroupId() {
        return nodeGroupId;
    }

    public void setNodeGroupId(String nodeGroupId) {
        this.nodeGroupId = nodeGroupId;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public String getDefaultSchedule() {
        return defaultSchedule;
    }

    public void setDefaultSchedule(String defaultSchedule) {
        this.defaultSchedule = defaultSchedule;
    }

    public boolean isAutomaticStartup() {
        return automaticStartup;
    }

    public void setAutomaticStartup(boolean automaticStartup) {
        this.automaticStartup = automaticStartup;
    }

    public boolean isDefaultAutomaticStartup() {
        return defaultAutomaticStartup;
    }

    public void setDefaultAutomaticStartup(boolean defaultAutomaticStartup) {
        this.defaultAutomaticStartup = defaultAutomaticStartup;
    }

    public boolean isClustered() {
        return clustered;
    }

    public void setClustered(boolean clustered) {
        this.clustered = clustered;
    }

    public boolean isRequiresRegistration() {
        return requiresRegistration;
    }

    public void setRequiresRegistration(boolean requiresRegistration) {
        this.requiresRegistration = requiresRegistration;
    }

    public String getCreateBy() {
        return createBy;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getLastUpdateBy() {
        return lastUpdateBy;
    }

    public void setLastUpdateBy(String lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
