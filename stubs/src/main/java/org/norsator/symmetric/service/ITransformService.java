// Stand-in for the host engine's transform service: table and column transforms of the engine's transform tables.
package org.norsator.symmetric.service;

import java.util.List;
import java.util.Map;

import org.norsator.symmetric.io.data.transform.TransformColumn;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;

public interface ITransformService {

    boolean clearCache();

    Map<String, String> getColumnTransforms();

    List<TransformTableNodeGroupLink> getTransformTables(boolean includeColumns);

    List<TransformTableNodeGroupLink> getTransformTables(boolean includeColumns, boolean replaceTokens);

    List<TransformTableNodeGroupLink> findTransformsFor(NodeGroupLink link, TransformPoint transformPoint);

    List<TransformTableNodeGroupLink> findTransformsFor(String sourceNodeGroupId, String targetNodeGroupId,
            String table);

    List<TransformColumn> getTransformColumnsForTable(String transformId);

    void saveTransformTable(TransformTableNodeGroupLink transformTable, boolean saveTransformColumns);

    void saveTransformTableAsCopy(String newTransformId, TransformTableNodeGroupLink transformTable);

    void renameTransformTable(String oldTransformId, TransformTableNodeGroupLink transformTable);

    void deleteTransformTable(String transformId);
}
