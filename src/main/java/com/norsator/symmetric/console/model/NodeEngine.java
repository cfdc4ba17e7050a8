/*
 * Carries the identity and connection details of one node, together with the name of its engine
 * file, as a plain bean. Its eight string fields are each null until their setter is called, and
 * nothing here checks the values or links them to one another.
 */
package com.norsator.symmetric.console.model;

/**
 * A node found in a database while setting one up, with the engine file that runs it.
 */
public class NodeEngine {

    private String nodeId;
    private String nodeGroupId;
    private String externalId;
    private String syncUrl;
    private String registrationUrl;
    private String symmetricVersion;
    /**
     * A node id separate from nodeId; both are plain strings, and nothing here checks that either
     * names an existing node.
     */
    private String createdAtNodeId;
    /**
     * Only the file's name, held as a string; the file is not opened or checked here.
     */
    private String engineFileName;

    public String getNodeId() { return nodeId; }
    public void setNodeId(String nodeId) { this.nodeId = nodeId; }
    public String getNodeGroupId() { return nodeGroupId; }
    public void setNodeGroupId(String nodeGroupId) { this.nodeGroupId = nodeGroupId; }
    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }
    public String getSyncUrl() { return syncUrl; }
    public void setSyncUrl(String syncUrl) { this.syncUrl = syncUrl; }
    public String getRegistrationUrl() { return registrationUrl; }
    public void setRegistrationUrl(String registrationUrl) { this.registrationUrl = registrationUrl; }
    public String getSymmetricVersion() { return symmetricVersion; }
    public void setSymmetricVersion(String symmetricVersion) { this.symmetricVersion = symmetricVersion; }
    public String getCreatedAtNodeId() { return createdAtNodeId; }
    public void setCreatedAtNodeId(String createdAtNodeId) { this.createdAtNodeId = createdAtNodeId; }
    public String getEngineFileName() { return engineFileName; }
    public void setEngineFileName(String engineFileName) { this.engineFileName = engineFileName; }
}
