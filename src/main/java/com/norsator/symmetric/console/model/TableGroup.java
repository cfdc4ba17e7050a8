/*
 * Describes one table group as a bean keyed by id. It pairs a description and a node group link
 * with a writer type that defaults to DEFAULT, plus audit fields whose create and update times
 * default to construction time. toString returns the id, so wherever the object is turned into
 * text, its id stands for it.
 */
package com.norsator.symmetric.console.model;

import org.norsator.symmetric.model.IModelObject;

import java.util.Date;

import org.norsator.symmetric.model.NodeGroupLink;

/**
 * A group of related tables sent together to a document or hierarchical target (table
 * table_group), for one node group link.
 */
public class TableGroup implements IModelObject {

    /**
     * Holds the chosen writer as a value; nothing in this class behaves differently by it.
     */
    public enum WriterType {
        DEFAULT, JSON, ASSIGNMENT
    }

    private String id;
    private String description;
    private NodeGroupLink nodeGroupLink;
    private WriterType writerType = WriterType.DEFAULT;
    private String createBy;
    private Date createTime = new Date();
    private String lastUpdateBy;
    private Date lastUpdateTime = new Date();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public NodeGroupLink getNodeGroupLink() { return nodeGroupLink; }
    public void setNodeGroupLink(NodeGroupLink nodeGroupLink) { this.nodeGroupLink = nodeGroupLink; }
    public WriterType getWriterType() { return writerType; }
    public void setWriterType(WriterType writerType) { this.writerType = writerType; }
    public String getCreateBy() { return createBy; }
    public void setCreateBy(String createBy) { this.createBy = createBy; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public String getLastUpdateBy() { return lastUpdateBy; }
    public void setLastUpdateBy(String lastUpdateBy) { this.lastUpdateBy = lastUpdateBy; }
    public Date getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(Date lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }

    @Override
    public String toString() {
        // Returns the id field directly, so an unset id makes toString return null, while string
        // concatenation of the object still prints "null".
        return id;
    }
}
