/*
 * Serializable tree node with a name, type, description, a typed property bag and a mutable child
 * list, used to search, prune and query a hierarchy. Equality and hash use only name and type, so
 * findNode and removeNode match any node with the same pair regardless of description, properties
 * or children. Searches test all direct children before descending into each one, while
 * getNamesOfType collects matching names depth-first in pre-order.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.norsator.properties.TypedProperties;

public class TreeNode implements Serializable {
	
    private static final long serialVersionUID = 1L;

    protected String name;
    protected String description;
    protected String type;
    protected TypedProperties properties = new TypedProperties();
    /**
     * setChildren may replace this list with null; findNode and removeNode check for that, but
     * hasChildren and collectNamesOfType expect a non-null list.
     */
    protected List<TreeNode> children = new ArrayList<>();

    public TreeNode(String name, String type) {
        this.name = name;
        this.type = type;
    }
    
    /**
     * Leaves name and type null; getNamesOfType calls getType().equals, so type must be set before
     * that is used.
     */
    public TreeNode() {
    	
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return name;
    }

    public boolean hasChildren() {
        return children.size() > 0;
    }

    /**
     * Returns the live list, so adding to or removing from it changes the tree directly.
     */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    /**
     * Returns the node held in the tree, which can be a different instance from the argument,
     * since matching goes by name and type.
     */
    public TreeNode findNode(TreeNode treeNode) {
        if (this.equals(treeNode)) {
            return this;
        }
        if (children != null && children.size() > 0) {
            Iterator<TreeNode> it = children.iterator();
            while (it.hasNext()) {
                TreeNode child = it.next();
                if (child.equals(treeNode)) {
                    return child;
                }
            }
            for (TreeNode child : children) {
                TreeNode found = child.findNode(treeNode);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Only descendants are removed, never the receiver; Iterator.remove avoids a
     * ConcurrentModificationException, and only the first match is removed, leaving later
     * duplicates in place.
     */
    public boolean removeNode(TreeNode treeNode) {
        if (children != null && children.size() > 0) {
            Iterator<TreeNode> it = children.iterator();
            while (it.hasNext()) {
                TreeNode child = it.next();
                if (child.equals(treeNode)) {
                    it.remove();
                    return true;
                }
            }
            for (TreeNode child : children) {
                if (child.removeNode(treeNode)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * For example a root db/catalog with child t1/table whose child is t2/table gives ["t1", "t2"]
     * for "table".
     */
    public List<String> getNamesOfType(String type) {
        List<String> names = new ArrayList<String>();
        if (getType().equals(type)) {
            names.add(getName());
        }
        collectNamesOfType(type, getChildren(), names);
        return names;
    }

    public void collectNamesOfType(String type, List<TreeNode> treeNodes, List<String> names) {
        for (TreeNode treeNode : treeNodes) {
            // Each node's type must be non-null here, because equals is called on it.
            if (treeNode.getType().equals(type)) {
                names.add(treeNode.getName());
            }
            collectNamesOfType(type, treeNode.getChildren(), names);
        }
    }

    public void setProperties(TypedProperties properties) {
        this.properties = properties;
    }

    public TypedProperties getProperties() {
        return properties;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing classes means a subclass instance never equals a plain TreeNode, even with the
        // same name and type.
        if (getClass() != obj.getClass())
            return false;
        TreeNode other = (TreeNode) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        return true;
    }

}
