/*
 * Stores a notification row whose expression is kept as JSON text and turned into a typed object
 * on demand. getExpressionClass maps the type string to Expression, LogExpression or
 * EmailExpression. getExpression parses the stored JSON with that class through one shared Gson,
 * and falls back to a fresh instance with field defaults when the text is blank or parses to null.
 * setExpression(Expression) serializes the other way, while setExpression(String) and
 * getExpressionString move the raw text unchanged. Changing the type after storing text therefore
 * changes which class later reads the same JSON.
 */
package com.norsator.symmetric.console.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.google.gson.Gson;

import org.norsator.symmetric.model.IModelObject;

/**
 * A notification (table notification): sends the monitor events of at least its severity, on
 * the nodes it targets, through one notification type ("log", "email" or another). Its expression
 * is stored as JSON text; getExpression() reads it into the expression class of the type.
 */
public class Notification implements IModelObject {

    /**
     * Shared by every Notification for both reading and writing expressions; with default settings
     * it maps JSON names to the declared field names.
     */
    private static final Gson GSON = new Gson();

    private String notificationId;
    /**
     * This field and nodeGroupId both start as the text "ALL" rather than null.
     */
    private String externalId = "ALL";
    private String nodeGroupId = "ALL";
    private String targetNode;
    private String type;
    /**
     * The raw JSON text; when it is null or blank, getExpression returns a default instance of the
     * type's class.
     */
    private String expression;
    /**
     * The key that getSeverityLevelName looks up in Monitor.getSeverityLevelNames().
     */
    private int severityLevel;
    private boolean enabled = true;
    /**
     * Both times default to the moment of construction, so an object built in memory has them set
     * before it is stored.
     */
    private Date createTime = new Date();
    private String lastUpdateBy;
    private Date lastUpdateTime = new Date();

    public Expression getExpression() {
        Class<? extends Expression> expressionClass = getExpressionClass();
        Expression parsed = null;
        // Skips Gson for null, empty or whitespace-only text and leaves parsed null, so the
        // default instance is built below.
        if (StringUtils.isNotBlank(expression)) {
            // Parses into the class for the current type: for type "email", JSON fields such as
            // emails and subject fill an EmailExpression. Gson ignores JSON names with no matching
            // field, and malformed text makes it throw JsonSyntaxException, which is not caught
            // here.
            parsed = GSON.fromJson(expression, expressionClass);
        }
        // Gson returns null for the JSON literal null, so this branch covers that case as well as
        // blank text.
        if (parsed == null) {
            try {
                // Uses the no-argument constructor, so the result carries the field defaults, e.g.
                // a LogExpression with its two default message lines and an empty monitorIds list.
                parsed = expressionClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // Rethrows a reflection failure, such as a missing no-argument constructor, as an
                // unchecked exception.
                throw new IllegalStateException(e);
            }
        }
        return parsed;
    }

    /**
     * The literal is on the left, so a null type causes no NullPointerException. Any type other
     * than "email" or "log", null included, gets the base class, which holds only monitor ids.
     */
    protected Class<? extends Expression> getExpressionClass() {
        if ("email".equals(type)) {
            return EmailExpression.class;
        } else if ("log".equals(type)) {
            return LogExpression.class;
        }
        return Expression.class;
    }

    public void setExpression(Expression expression) {
        // Gson serializes the runtime class, so an EmailExpression passed here keeps its e-mail
        // fields in the text; null clears the stored text.
        this.expression = expression == null ? null : GSON.toJson(expression);
    }

    public void setExpression(String expression) {
        // Stores the text without parsing it, so malformed JSON surfaces only when getExpression
        // runs.
        this.expression = expression;
    }

    public String getExpressionString() {
        return expression;
    }

    public String getNotificationId() { return notificationId; }
    public void setNotificationId(String notificationId) { this.notificationId = notificationId; }
    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }
    public String getNodeGroupId() { return nodeGroupId; }
    public void setNodeGroupId(String nodeGroupId) { this.nodeGroupId = nodeGroupId; }
    public String getTargetNode() { return targetNode; }
    public void setTargetNode(String targetNode) { this.targetNode = targetNode; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public int getSeverityLevel() { return severityLevel; }
    public void setSeverityLevel(int severityLevel) { this.severityLevel = severityLevel; }
    /**
     * Looks the name up by the int level; what an unknown level returns depends on the collection
     * that Monitor provides.
     */
    public String getSeverityLevelName() { return Monitor.getSeverityLevelNames().get(severityLevel); }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public String getLastUpdateBy() { return lastUpdateBy; }
    public void setLastUpdateBy(String lastUpdateBy) { this.lastUpdateBy = lastUpdateBy; }
    public Date getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(Date lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }

    /**
     * The monitors whose events the notification sends; an empty list means all of them.
     */
    public static class Expression {

        /**
         * Both accessors below guard against null, because Gson sets this field to null when the
         * JSON holds "monitorIds": null.
         */
        private List<String> monitorIds = new ArrayList<String>();

        public List<String> getMonitorIds() {
            // Replaces a null list lazily, so this getter never returns null and callers can add
            // to the result.
            if (monitorIds == null) {
                monitorIds = new ArrayList<String>();
            }
            return monitorIds;
        }

        public void setMonitorIds(Collection<String> monitorIds) {
            // Copies into a new ArrayList, so later changes to the caller's collection do not
            // reach this one; null becomes an empty list.
            this.monitorIds = monitorIds == null ? new ArrayList<String>() : new ArrayList<String>(monitorIds);
        }
    }

    /**
     * Log lines for unresolved and resolved events; $(name) tokens are filled from the event.
     */
    public static class LogExpression extends Expression {

        /**
         * The $(...) tokens stay as literal text here; nothing in this class fills them in.
         */
        private String unresolved = "Monitor $(eventMonitorId) on node $(eventNodeId) reached $(eventValue), threshold $(eventThreshold)";
        private String resolved = "Monitor $(eventMonitorId) on node $(eventNodeId) is resolved";

        public String getUnresolved() { return unresolved; }
        public void setUnresolved(String unresolved) { this.unresolved = unresolved; }
        public String getResolved() { return resolved; }
        public void setResolved(String resolved) { this.resolved = resolved; }
    }

    /**
     * An e-mail to a list of addresses: subject, text before and after the events, a line per
     * unresolved or resolved event, and named templates per monitor type ("default" for the rest).
     */
    public static class EmailExpression extends Expression {

        /**
         * Gson builds these objects with the no-argument constructor and sets only the names
         * present in the JSON, so any field the JSON omits keeps the default written here.
         */
        private List<String> emails = new ArrayList<String>();
        private String subject = "Monitor events for $(eventNodeIds)";
        private String bodyBefore = "";
        private String bodyAfter = "";
        private String unresolved = "Monitor $(eventMonitorId) on node $(eventNodeId) reached $(eventValue), threshold $(eventThreshold)";
        private String resolved = "Monitor $(eventMonitorId) on node $(eventNodeId) is resolved";
        private Map<String, String> templates = new HashMap<String, String>();

        public List<String> getEmails() { return emails; }
        /**
         * Keeps the caller's list itself, not a copy, and stores null as given.
         */
        public void setEmails(List<String> emails) { this.emails = emails; }
        public String getSubject() { return subject; }
        public void setSubject(String subject) { this.subject = subject; }
        public String getBodyBefore() { return bodyBefore; }
        public void setBodyBefore(String bodyBefore) { this.bodyBefore = bodyBefore; }
        public String getBodyAfter() { return bodyAfter; }
        public void setBodyAfter(String bodyAfter) { this.bodyAfter = bodyAfter; }
        public String getUnresolved() { return unresolved; }
        public void setUnresolved(String unresolved) { this.unresolved = unresolved; }
        public String getResolved() { return resolved; }
        public void setResolved(String resolved) { this.resolved = resolved; }

        public Map<String, String> getTemplateMap() {
            // Replaces a null map lazily, as getMonitorIds does, because Gson can set the field to
            // null.
            if (templates == null) {
                templates = new HashMap<String, String>();
            }
            return templates;
        }

        /**
         * Stores the given map itself rather than a copy, unlike setMonitorIds. Gson reads and
         * writes this field under the name "templates".
         */
        public void setTemplates(Map<String, String> templates) { this.templates = templates; }
    }
}
