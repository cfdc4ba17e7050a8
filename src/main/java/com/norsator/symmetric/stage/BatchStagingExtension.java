/*
 * Staging purge hook for the "compare" category. beforeClean reads every source node id and
 * compare id from the compare status table, when that table exists, into a set stored in the purge
 * context. shouldCleanPath then keeps compare files whose request is still listed. beforeClean
 * must run on the same context before shouldCleanPath.
 */
package com.norsator.symmetric.stage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.Row;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.ext.IBatchStagingExtension;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.StagingPurgeContext;

public class BatchStagingExtension implements IBatchStagingExtension, IBuiltInExtensionPoint, ISymmetricEngineAware {

  protected static final String KEY_COMPARE_REQUESTS = "compareRequests";

  protected ISymmetricEngine engine;

  @Override
  public void beforeClean(StagingPurgeContext context) {
    Set<String> compareRequests = new HashSet<>();
    IDatabasePlatform platform = engine.getDatabasePlatform();
    String prefix = engine.getParameterService().getTablePrefix();
    // The table is checked first so that a missing table leaves the set empty instead of failing
    // the query.
    if (platform.readTableFromDatabase(null, null, TableConstants.getTableName(prefix, "compare_status")) != null) {
        List<Row> rows = engine.getSqlTemplate().query("select source_node_id, compare_id from " + prefix + "_compare_status");
        for (Row row : rows) {
            String sourceNodeId = row.getString("source_node_id");
            long compareId = row.getLong("compare_id");
            // Each key joins the node id and the compare id, so node "store-1" with compare id 42
            // becomes "store-1-42".
            compareRequests.add(sourceNodeId + "-" + Long.toString(compareId));
        }
    }
    context.putContextValue("compareRequests", compareRequests);
  }

  @Override
  public boolean isValidPath(String category) {
    // Only the "compare" category is handled by this extension.
    if (category.equals("compare")) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  // The path checked for compare is assumed to be in the form:
  // compare/${source.node.id}/${compare.id}-...
  public boolean shouldCleanPath(IStagedResource resource, long ttlInMs, StagingPurgeContext context, String[] path, boolean resourceIsOld, boolean resourceClearsMinTimeHurdle) {
    // This is the set built by beforeClean for this purge run.
    Set<String> compareRequests = (Set<String>) context.getContextValue("compareRequests");
    try {
      // For the path ["compare","store-1","42-x"], the key becomes "store-1-42". The node id comes
      // whole from the second-to-last segment, so dashes in it are kept.
      String sourceNodeCompareId = path[path.length-2] + "-" + path[path.length-1].split("-")[0];
      // A file is removed once it clears the minimum age and its request is gone from the status
      // table; a ttl of 0 removes it regardless.
      if ((resourceClearsMinTimeHurdle && !compareRequests.contains(sourceNodeCompareId)) || ttlInMs == 0l) {
        return true;
      } else {
        return false;
      }
    } catch (IndexOutOfBoundsException e) {
      // Paths with fewer than two segments throw here, and their removal falls back to the
      // resource's age or a zero ttl.
      if (resourceIsOld || ttlInMs == 0l) {
        return true;
      } else {
        return false;
      }
    }
  }

  @Override
  public void setSymmetricEngine(ISymmetricEngine engine) {
    this.engine = engine;
  }

}
