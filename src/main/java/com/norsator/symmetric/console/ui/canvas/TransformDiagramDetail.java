package com.norsator.symmetric.console.ui.canvas;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the table transform diagram draws: the source and target tables, the transforms between
 * them (linkMap, source name to target names), the tables mapped by name without a transform
 * (autoLinkMap, source name to target name), and the tables selected.
 */
public class TransformDiagramDetail {

    private Set<TransformDiagramTable> sourceTableSet = new LinkedHashSet<>();

    private Set<TransformDiagramTable> targetTableSet = new LinkedHashSet<>();

    private Map<String, Set<String>> linkMap = new HashMap<>();

    private Map<String, String> autoLinkMap = new LinkedHashMap<>();

    private String selectedSourceTableName;

    private String selectedTargetTableName;

    private boolean readOnly;

    /**
     * One table box. A table known to be missing doesn't exist; one not checked yet counts as
     * existing. The mapped column count is -1 when not given.
     */
    public class TransformDiagramTable {

        private String name;

        private boolean exists;

        private int mappedColumnCount = -1;

        public TransformDiagramTable(String name, Boolean exists) {
            this.name = name;
            this.exists = !Boolean.FALSE.equals(exists);
        }

        public TransformDiagramTable(String name, Boolean exists, int mappedColumnCount) {
            this(name, exists);
            this.mappedColumnCount = mappedColumnCount;
        }

        public String getName() {
            return name;
        }

        public boolean isExists() {
            return exists;
        }

        public int getMappedColumnCount() {
            return mappedColumnCount;
        }

    }

    public void addLink(String sourceTableName, String targetTableName) {
        linkMap.computeIfAbsent(sourceTableName, name -> new LinkedHashSet<>()).add(targetTableName);
    }

    public Set<TransformDiagramTable> getSourceTableSet() {
        return sourceTableSet;
    }

    public Set<TransformDiagramTable> getTargetTableSet() {
        return targetTableSet;
    }

    public Map<String, Set<String>> getLinkMap() {
        return linkMap;
    }

    public Map<String, String> getAutoLinkMap() {
        return autoLinkMap;
    }

    public String getSelectedSourceTableName() {
        return selectedSourceTableName;
    }

    public void setSelectedSourceTableName(String selectedSourceTableName) {
        this.selectedSourceTableName = selectedSourceTableName;
    }

    public String getSelectedTargetTableName() {
        return selectedTargetTableName;
    }

    public void setSelectedTargetTableName(String selectedTargetTableName) {
        this.selectedTargetTableName = selectedTargetTableName;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

}
