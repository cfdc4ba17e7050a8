// Stand-in for the host engine's transforms: a row after a transform, by target column, as handed to a transform script.
package org.norsator.symmetric.io.data.transform;

import java.util.LinkedHashMap;
import java.util.Map;

import org.norsator.symmetric.io.data.DataEventType;

public class TransformedData {

    protected TransformTable transformation;

    protected DataEventType targetDmlType;

    protected Map<String, String> targetValues = new LinkedHashMap<>();

    protected Map<String, String> sourceValues;

    public TransformedData(TransformTable transformation, DataEventType targetDmlType, Map<String, String> sourceValues) {
        this.transformation = transformation;
        this.targetDmlType = targetDmlType;
        this.sourceValues = sourceValues;
    }

    public TransformTable getTransformation() {
        return transformation;
    }

    public DataEventType getTargetDmlType() {
        return targetDmlType;
    }

    public Map<String, String> getTargetValues() {
        return targetValues;
    }

    public Map<String, String> getSourceValues() {
        return sourceValues;
    }

    public String getTableName() {
        return transformation.getTargetTableName();
    }
}
