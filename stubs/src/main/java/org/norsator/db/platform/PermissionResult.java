// Stand-in for the host engine's database layer: the outcome of checking one database right.
package org.norsator.db.platform;

public class PermissionResult {

    public enum PermissionCategory {
        TABLE_MODIFICATION, TRIGGERS, ADDITIONAL
    }

    public enum Status {
        PASS, FAIL
    }

    private PermissionType permissionType;
    private String testDetails;
    private Status status = Status.FAIL;
    private String solution;
    private Exception exception;

    public PermissionResult(PermissionType permissionType, String testDetails) {
        this.permissionType = permissionType;
        this.testDetails = testDetails;
    }

    public PermissionType getPermissionType() { return permissionType; }
    public void setPermissionType(PermissionType permissionType) { this.permissionType = permissionType; }
    public String getTestDetails() { return testDetails; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
    public String getSolution() { return solution; }
    public void setSolution(String solution) { this.solution = solution; }
    public Exception getException() { return exception; }
    public void setException(Exception exception) { this.exception = exception; }

    public PermissionCategory getCategory() {
        if (permissionType == null) {
            return PermissionCategory.ADDITIONAL;
        }
        switch (permissionType) {
            case CREATE_TABLE: case DROP_TABLE: case ALTER_TABLE:
                return PermissionCategory.TABLE_MODIFICATION;
            case CREATE_TRIGGER: case DROP_TRIGGER:
                return PermissionCategory.TRIGGERS;
            default:
                return PermissionCategory.ADDITIONAL;
        }
    }
}
