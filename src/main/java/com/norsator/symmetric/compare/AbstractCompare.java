/*
 * Shared base for the table compare steps: it locates staged files for each step, decides which
 * node starts a compare, and builds the table model both nodes compare. getTable is the main path:
 * it loads a cached table definition, copies it, trims columns by trigger and transform settings,
 * marks key columns and sorts columns so source and target line up by name. getInitialLoadSelect
 * supplies the row filter, and subclasses use the checksum, chunk size and status helpers as they
 * read rows. Nearly every method reaches its services through the engine field, so it must be set
 * before they are called.
 */
package com.norsator.symmetric.compare;

import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;

import java.nio.charset.Charset;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.commons.codec.digest.PureJavaCrc32;
import org.apache.commons.codec.digest.XXHash32;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.Reference;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.exception.IoException;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SymmetricException;
import org.norsator.symmetric.io.data.transform.ColumnPolicy;
import org.norsator.symmetric.io.data.transform.TransformColumn;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.impl.AbstractOfflineDetectorService;
import org.norsator.symmetric.service.impl.TransformService;
import org.norsator.util.FormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class AbstractCompare extends AbstractOfflineDetectorService {

    final protected Logger log = LoggerFactory.getLogger(AbstractCompare.class);
    
    /**
     * Gives access to the node id, staging manager, trigger, transform, node and parameter
     * services used throughout; must be non-null before use.
     */
    protected ISymmetricEngine engine;
    
    /**
     * Used only by setStatusIfNotSet, to persist status changes on the source node.
     */
    protected ICompareService compareService;
    
    /**
     * The staging path is keyed by the source node id on both nodes, so a step's files sit under
     * the same id wherever they are read; cleanUp treats a null result as absent.
     */
    protected IStagedResource findResource(CompareTableStatus status, String name) {
        return engine.getStagingManager().find(new Object[] {"compare", status.getSourceNodeId(), getFileName(name, status)});
    }

    /**
     * Uses the same path components as findResource, so the two agree for the same status and
     * name.
     */
    protected IStagedResource createResource(CompareTableStatus status, String name) {
        return engine.getStagingManager().create(new Object[] {"compare", status.getSourceNodeId(), getFileName(name, status)});
    }
    
    /**
     * Prefixes the name with compare id and step number so each step's files stay apart, e.g.
     * compare 7, step 2, name chunk gives 7-2-chunk.
     */
    protected String getFileName(String name, CompareTableStatus status) {
        return String.format("%d-%d-%s", status.getCompareId(), status.getStepNumber(), name);
    }
    
    /**
     * Maps the compare level to a staged file name: T table, C chunk, R row, F repair. At level R
     * the name becomes row-filtered when the chunk diff count is above 0; any other level,
     * including null, throws a SymmetricException.
     */
    protected String getResourceName(CompareTableStatus status) {
        String name = null;
        if ("T".equals(status.getLevel())) {
            name = "table";
        } else if ("C".equals(status.getLevel())) {
            name = "chunk";
        } else if ("R".equals(status.getLevel())) {
            if (status.getChunkDiffCount() > 0) {
                name = "row-filtered";
            } else {
                name = "row";
            }
        } else if ("F".equals(status.getLevel())) {
            name = "repair";
        } else {
            throw new SymmetricException("Invalid compare level of " + status.getLevel());
        }
        return name;
    }
    
    protected void cleanUp(CompareTableStatus status) {
        // Deletes both the local file and its -remote counterpart for each name, skipping any that
        // are absent.
        for (String name : new String[] {"table", "chunk", "row", "row-unsorted", "row-filtered"}) {
            IStagedResource resource = findResource(status, name);
            if (resource != null && resource.exists()) {
                resource.delete();
            }
            resource = findResource(status, name + "-remote");
            if (resource != null && resource.exists()) {
                resource.delete();
            }
        }                
    }

    /**
     * Joins values with a pipe and no trailing separator, null becoming the text null, e.g. (a, 1,
     * null) gives a|1|null; no arguments give an empty string.
     */
    protected String buildKey(Object... keys) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            sb.append(keys[i]);
            if (i + 1 < keys.length) {
                sb.append("|");
            }
        }
        return sb.toString();
    }
    
    protected boolean isSource(CompareTableStatus status) {
        return isNode(status.getSourceNodeId());
    }
    
    protected boolean isTarget(CompareTableStatus status) {
        return isNode(status.getTargetNodeId());
    }
    
    /**
     * False when this engine has no node id, so such a node is neither source nor target.
     */
    protected boolean isNode(String nodeId) {
        String myNodeId = engine.getNodeId();
        if (myNodeId != null) {
            return myNodeId.equals(nodeId);
        }
        return false;
    }
    
    /**
     * Decides whether this node starts the compare, from the data event actions on the group links
     * in each direction between the source and target node groups. Source link P with reverse link
     * W makes the source the initiator; any other pairing of P and W makes the target the
     * initiator; a missing link or any other action throws CompareFatalException. Returns false
     * without checking links when this node has no id, and an unknown node id also ends in
     * CompareFatalException.
     */
    protected boolean isInitiator(CompareRequest request) {
        String myNodeId = engine.getNodeId();
        if (myNodeId != null) {
            Node sourceNode = findNode(request.getSourceNodeId(), request);
            Node targetNode = findNode(request.getTargetNodeId(), request);
            
            // Stay null when no link matches; when several links match one direction, the last one
            // wins.
            NodeGroupLinkAction sourceAction = null;
            NodeGroupLinkAction targetAction = null;

            List<NodeGroupLink> links = engine.getConfigurationService().getNodeGroupLinks(false);
            for (NodeGroupLink link : links) {
                if (link.getSourceNodeGroupId().equals(sourceNode.getNodeGroupId()) &&
                        link.getTargetNodeGroupId().equals(targetNode.getNodeGroupId())) {
                    sourceAction = link.getDataEventAction();
                }
                if (link.getSourceNodeGroupId().equals(targetNode.getNodeGroupId()) &&
                        link.getTargetNodeGroupId().equals(sourceNode.getNodeGroupId())) {
                    targetAction = link.getDataEventAction();
                }
            }
            
            if (sourceAction == NodeGroupLinkAction.P && targetAction == NodeGroupLinkAction.W) {
                return myNodeId.equals(request.getSourceNodeId());
            } else if (sourceAction == NodeGroupLinkAction.W && targetAction == NodeGroupLinkAction.P ||
                    sourceAction == NodeGroupLinkAction.P && targetAction == NodeGroupLinkAction.P ||
                    sourceAction == NodeGroupLinkAction.W && targetAction == NodeGroupLinkAction.W) {
                return myNodeId.equals(request.getTargetNodeId());
            } else {
                // The message marks which direction's link was found, to show which one is
                // missing.
                String message = "Missing a group link between source node " + request.getSourceNodeId() + " (" +
                        (sourceAction == null ? "missing" : "found") + ") to target node " + request.getTargetNodeId() +
                        " (" + (targetAction == null ? "missing" : "found") + ") for compare request created at " +
                        request.getCreateTime(); 
                throw new CompareFatalException(message, true);
            }
        }
        return false;
    }

    /**
     * Builds the table model one side compares, isSource choosing the source or target names from
     * the status. Steps run in a fixed order: trigger column filtering, date/time remapping, key
     * fallback, transform filtering, then name sorting, so the key fallback sees only the columns
     * left after filtering and the sort sees transform renames.
     */
    protected Table getTable(CompareTableStatus status, boolean isSource) {

        // Both nodes are resolved first; an unknown id throws before any table work.
        Node sourceNode = findNode(status.getCompareRequest().getSourceNodeId(), status.getCompareRequest());
        Node targetNode = findNode(status.getCompareRequest().getTargetNodeId(), status.getCompareRequest());

        IDatabasePlatform platform = engine.getTargetDialect().getTargetPlatform();
        Table table = null;

        if (isSource) {            
            table = platform.getTableFromCache(status.getSourceCatalogName(), 
                    status.getSourceSchemaName(), 
                    status.getSourceTableName(), true);
        } else {
            table = platform.getTableFromCache(status.getTargetCatalogName(), 
                    status.getTargetSchemaName(), 
                    status.getTargetTableName(), true);
        }
        // Later steps remove, retype and reorder columns, so they are made on a clone rather than
        // the object the cache returned; if cloning is refused the cached object itself is used.
        if (table != null) {
            try {
                table = (Table)table.clone();
            } catch (CloneNotSupportedException e) {
            }
        }
        
        if (table == null) {
            throw new CompareFatalException("Missing table " + (isSource ? Table.getFullyQualifiedTableName(status.getSourceCatalogName(), 
                    status.getSourceSchemaName(), status.getSourceTableName()) :
                    Table.getFullyQualifiedTableName(status.getTargetCatalogName(), 
                    status.getTargetSchemaName(), status.getTargetTableName())));
        }

        filterIncludeExcludeColumns(table, status.getCompareRequest().getTriggerId(),
                status.getCompareRequest().isExcludeSurrogate());
        
        treatDatetimeAsVarchar(table);

        // With no key left, either none defined or all removed as surrogates, every remaining
        // column becomes a key so rows can still be matched.
        if (table.getPrimaryKeyColumnCount() == 0) {
            table = platform.makeAllColumnsPrimaryKeys(table);
        }
        
        Map<String, String> renamedColumns = filterTransforms(table, 
                sourceNode.getNodeGroupId(), 
                targetNode.getNodeGroupId(), status,
                isSource);
                
        orderColumnNames(table, renamedColumns);
   
        return table;
        
    }
    
    /**
     * Applies one trigger's column settings to the table. triggerId ALL takes the first trigger
     * matching the table's catalog, schema and name; any other value fetches the trigger by id.
     * With excludeSurrogate, primary key columns are dropped when the trigger names sync keys or
     * the table has unique indices, and local foreign key columns are dropped in every case.
     * Included or excluded column lists then rebuild the column set, and the trigger's sync key
     * columns are marked as keys. With no trigger the table is left untouched apart from a log
     * line.
     */
    protected void filterIncludeExcludeColumns(Table table, String triggerId,
            boolean excludeSurrogate) {
        Trigger trigger = null;
        if (! "ALL".equals(triggerId)) {
            trigger = engine.getTriggerRouterService().getTriggerById(triggerId, true);
        } else {
            List<Trigger> triggers = engine.getTriggerRouterService().getTriggersForCurrentNode(false);
            Collection<Trigger> matchingTriggers = engine.getTriggerRouterService().findMatchingTriggers(triggers, table.getCatalog(), table.getSchema(), table.getName());
            if (matchingTriggers != null && matchingTriggers.size() > 0) {
                trigger = matchingTriggers.iterator().next();  
            }
        }
        if (trigger != null) {

            if (excludeSurrogate) {
                if (StringUtils.isNotBlank(trigger.getSyncKeyNames()) || table.getUniqueIndices().length != 0) {
                    for (Column column : table.getColumns()) {
                        if (column.isPrimaryKey()) {
                            table.removeColumn(column);
                        }
                    }
                }
                for (ForeignKey fk : table.getForeignKeys()) {
                    for (Reference ref : fk.getReferences()) {
                        // A reference may carry only the column name; it is then matched
                        // case-insensitively against the table's columns.
                        if (ref.getLocalColumn() != null) {
                            table.removeColumn(ref.getLocalColumn());
                        } else {
                            for (Column column : table.getColumns()) {
                                if (column.getName().equalsIgnoreCase(ref.getLocalColumnName())) {
                                    table.removeColumn(column);
                                }
                            }
                        }
                    }
                }
            }

            if (StringUtils.isNotBlank(trigger.getExcludedColumnNames()) ||
                    StringUtils.isNotBlank(trigger.getIncludedColumnNames())) {
                Column[] columns = trigger.filterExcludedAndIncludedColumns(table.getColumns());
                table.removeAllColumns();
                for (Column column : columns) {
                    table.addColumn(column);
                }                
            }

            for (Column column : trigger.getSyncKeysColumnsForTable(table)) {
                column.setPrimaryKey(true);
            }

        } else {
            log.info("No trigger config found for table {}", table.getFullyQualifiedTableName());
        }
    }
    
    /**
     * When db.treat.date.time.as.varchar.enabled is on, DATE, TIME and TIMESTAMP columns are
     * mapped as VARCHAR so their values are handled as text; null entries in the column array are
     * skipped.
     */
    protected void treatDatetimeAsVarchar(Table table) {
        if (engine.getParameterService().is("db.treat.date.time.as.varchar.enabled")) {
            for (Column column : table.getColumns()) {
                if (column != null) {
                    int typeCode = column.getMappedTypeCode();
                    if (typeCode == Types.TIMESTAMP || typeCode == Types.TIME || typeCode == Types.DATE) {
                        column.setMappedTypeCode(Types.VARCHAR);
                    }
                }
            }
        }
    }

    /**
     * Applies transforms in both directions: those from the source group to the target group for
     * this table's name, collecting renames, then those from the target group back to the source
     * group for the target table name, with the side flag flipped and renames ignored. Only the
     * first pass's renames are returned, for column ordering.
     */
    protected Map<String, String> filterTransforms(Table table, String sourceNodeGroupId,
            String targetNodeGroupId, CompareTableStatus status, boolean isSource) {
        List<TransformService.TransformTableNodeGroupLink> transforms = engine.getTransformService()
                .findTransformsFor(sourceNodeGroupId, targetNodeGroupId, table.getName());
        Map<String, String> renamedColumns = filterTransforms(transforms, table, isSource, true);

        transforms = engine.getTransformService().findTransformsFor(targetNodeGroupId, sourceNodeGroupId, status.getTargetTableName());
        filterTransforms(transforms, table, !isSource, false);            
        return renamedColumns;    
    }

    /**
     * Uses only the first transform in the list. The source side looks columns up as transform
     * sources, the target side as transform targets. A column with no transform entry is removed
     * when the column policy is SPECIFIED. On the target side a column whose transform has no
     * source column is removed, and when renames are wanted a differing source name is recorded as
     * upper-case target to upper-case source, e.g. CUST_NO to CUSTOMER_ID. Null or empty
     * transforms give an empty map.
     */
    protected Map<String, String> filterTransforms(
            List<TransformService.TransformTableNodeGroupLink> transforms, Table table, boolean isSource,
            boolean shouldRenameColumns) {
        
        Map<String, String> renamedColumns = new HashMap<String, String>();
        
        if (transforms != null && transforms.size() > 0) {
            TransformService.TransformTableNodeGroupLink transform = transforms.get(0);
            for (Column column : table.getColumns()) {
                List<TransformColumn> transformColumns = isSource ? transform
                        .getTransformColumnFor(column.getName()) : transform
                        .getTransformColumnTo(column.getName());
                if (transformColumns.isEmpty()) {
                    if (transform.getColumnPolicy() == ColumnPolicy.SPECIFIED) {
                        table.removeColumn(column);
                        log.info(
                                "Excluding column {} from table {} because unspecified transform",
                                column.getName(), table.getName());
                    }
                } else if (! isSource) {
                    TransformColumn transformColumn = transformColumns.get(0);
                    if (StringUtils.isBlank(transformColumn.getSourceColumnName())) {
                        table.removeColumn(column);
                        log.info("Excluding column {} from table {} because no source column",
                                column.getName(), table.getName());
                    } else if (shouldRenameColumns && ! transformColumn.getSourceColumnName().equalsIgnoreCase(
                            transformColumn.getTargetColumnName())) {
                        renamedColumns.put(transformColumn.getTargetColumnName().toUpperCase(),
                                transformColumn.getSourceColumnName().toUpperCase());
                        log.info("Renaming column {} to {} on table {} because of transform", transformColumn.getTargetColumnName(),
                                transformColumn.getSourceColumnName().toUpperCase(), table.getName());
                    }
                }
            }
        }
        return renamedColumns;
    }
    
    /**
     * Sorts columns by their source-side names, so a renamed target column takes its source
     * column's place and both sides list columns in one order. E.g. if target column ZETA maps to
     * source AAA, target columns ALPHA and ZETA sort as ZETA, ALPHA, matching the source order
     * AAA, ALPHA.
     */
    protected void orderColumnNames(Table table, final Map<String, String> renamedColumns) {
        String[] orderedColumnNames = table.getColumnNames();
        Arrays.sort(orderedColumnNames, new Comparator<String>() {
            public int compare(String o1, String o2) {
                return getColumnName(renamedColumns, o1.toUpperCase()).compareTo(getColumnName(renamedColumns, o2.toUpperCase()));
            }
        });
        table.orderColumns(orderedColumnNames);
    }

    /**
     * Callers pass upper-cased names, matching the keys filterTransforms stores; unmapped names
     * come back unchanged.
     */
    protected String getColumnName(Map<String, String> renamedColumns, String columnName) {
        String newName = renamedColumns.get(columnName);
        if (newName != null) {
            columnName = newName;
        }
        return columnName;
    }
    
    /**
     * Returns the SQL condition limiting the rows compared, defaulting to 1=1. The source side
     * with a named trigger uses that trigger and router directly; otherwise the first trigger
     * matching the table is taken and its router whose link targets the other node's group is
     * used. A leading where keyword is cut off, e.g. '  WHERE id > 5' becomes ' id > 5'. A
     * non-default router without an initial load select is fatal. Finally the other node's
     * groupId, externalId and nodeId are substituted through FormatUtils.
     */
    protected String getInitialLoadSelect(CompareTableStatus status, boolean isSource, Table table) {

        String whereSql = "1=1";
        
        TriggerRouter triggerRouter = null;
        if (isSource && ! "ALL".equals(status.getCompareRequest().getTriggerId())) {
            triggerRouter = engine.getTriggerRouterService().findTriggerRouterById(status.getCompareRequest().getTriggerId(),
                    status.getCompareRequest().getRouterId(), false);
        } else {
            List<Trigger> triggers = engine.getTriggerRouterService().getTriggersForCurrentNode(false);
            Collection<Trigger> matchingTriggers = engine.getTriggerRouterService().findMatchingTriggers(triggers,
                    table.getCatalog(), table.getSchema(), table.getName());
            if (matchingTriggers.size() > 0) {
                Map<String, List<TriggerRouter>> triggerRoutersById = engine
                        .getTriggerRouterService().getTriggerRoutersForCurrentNode(false);
                List<TriggerRouter> triggerRouters = triggerRoutersById.get(matchingTriggers.iterator()
                        .next().getTriggerId());
                // The other node's group is the wanted link target: the target node on the source
                // side, the source node otherwise.
                String targetNodeGroup = findNode((isSource ? status.getTargetNodeId()
                        : status.getSourceNodeId()), status.getCompareRequest()).getNodeGroupId();
                for (TriggerRouter tr : triggerRouters) {
                    if (tr.getRouter().getNodeGroupLink().getTargetNodeGroupId()
                            .equals(targetNodeGroup)) {
                        triggerRouter = tr;
                        break;
                    }
                }
            } 
        }

        if (triggerRouter != null) {
            if (StringUtils.isNotBlank(triggerRouter.getInitialLoadSelect())) {
                whereSql = triggerRouter.getInitialLoadSelect();
                if (whereSql.toLowerCase().trim().startsWith("where")) {
                    whereSql = whereSql.trim().substring(5);                    
                }
            } else if (! "default".equals(triggerRouter.getRouter().getRouterType())) {
                throw new CompareFatalException("Ignoring compare request " + status.getNodeCompareIdStep() + 
                        " for table " + table.getFullyQualifiedTableName() +
                        " because non-default router is missing initial load select that is required for optimal comparison.");
            }
            
        } else {
            log.info("No trigger router found for table {}", table.getFullyQualifiedTableName());
        }
        
        Node node = findNode((isSource ? status.getTargetNodeId() : status.getSourceNodeId()), 
                status.getCompareRequest());
        
        whereSql = FormatUtils.replace("groupId", node.getNodeGroupId(), whereSql);
        whereSql = FormatUtils.replace("externalId", node.getExternalId(), whereSql);
        whereSql = FormatUtils.replace("nodeId", node.getNodeId(), whereSql);
    
        return whereSql;
            
    }
    
    /**
     * Resolves a node id or throws CompareFatalException, naming the request by compare id when it
     * is positive and by creation time otherwise.
     */
    protected Node findNode(String nodeId, CompareRequest request) {
        Node node = engine.getNodeService().findNode(nodeId);
        if (node == null) {
            String message = "Node " + nodeId + " not found for compare request with source node " + request.getSourceNodeId() +
                    ", target node " + request.getTargetNodeId() + ", " +
                    (request.getCompareId() > 0 ? "compare ID " + request.getCompareId() : "created on " + request.getCreateTime());
            throw new CompareFatalException(message, true);
        }        
        return node;
    }
    
    /**
     * Acts only when the status changes, and only on the node that owns this level: the source for
     * every level except F, the target for F. It clears any error, and the change is written
     * through compareService only on the source node, so on the target it stays in memory.
     */
    protected void setStatusIfNotSet(CompareTableStatus tableStatus, String status) {
        if (! status.equals(tableStatus.getStatus()) && (
                (isSource(tableStatus) && !tableStatus.getLevel().equals("F")) ||
                (isTarget(tableStatus) && tableStatus.getLevel().equals("F")))) {
            
            tableStatus.setErrorFlag(false);
            tableStatus.setErrorMessage(null);
            tableStatus.setStatus(status);

            if (isSource(tableStatus)) {
                compareService.updateCompareTableStatus(tableStatus);
            }
        }        
    }
    
    /**
     * Feeds one value into a running checksum; null feeds CompareConstants.BYTES_EMPTY. Bytes come
     * from the JVM default charset, so the same text gives the same bytes only where that charset
     * matches.
     */
    protected void updateChecksum(Checksum checksum, String value) {
        byte[] bytes = CompareConstants.BYTES_EMPTY;
        if (value != null) {
            bytes = value.getBytes(Charset.defaultCharset());
        }
        checksum.update(bytes, 0, bytes.length);
    }
    
    /**
     * Picks the checksum by case-insensitive name from the request; an unknown or null name falls
     * back to CRC32 with a warning.
     */
    protected Checksum getChecksumAlgo(CompareRequest request) {
        Checksum checksum = null;
        String name = request.getChecksumAlgorithm();
        if ("PureJavaCrc32".equalsIgnoreCase(name)) {
            checksum = new PureJavaCrc32();
        } else if ("Adler32".equalsIgnoreCase(name)) {
            checksum = new Adler32();
        } else if ("XXHash32".equalsIgnoreCase(name)) {
            checksum = new XXHash32();
        } else if ("CRC32".equalsIgnoreCase(name)) {
            checksum = new CRC32();
        } else {
            log.warn("Unrecognized checksum algorithm '{}'.  Using CRC32 instead.", name);
            checksum = new CRC32();
        }
        return checksum;
    }
    
    /**
     * Above MAX_CHUNKS_REACHED_ROW_COUNT the size is rowCount divided by MAX_CHUNK_COUNT with no
     * floor. Below it the chunk count scales with rowCount over 200,000,000, raised to 3 percent
     * once rowCount exceeds 100,000, e.g. 1,000,000 rows gives 0.005, raised to 0.03, so the count
     * is 3 percent of MAX_CHUNK_COUNT. A count truncated to 0 becomes 1, so 0 rows gives a chunk
     * size of 10,000.
     */
    protected long getChunkSize(long rowCount) {
    
        // Very large tables are split into 200 chunks; smaller ones get at least 10000 rows per chunk
        long chunkSize = 0;
        if (rowCount > CompareConstants.MAX_CHUNKS_REACHED_ROW_COUNT) {
            chunkSize = rowCount / CompareConstants.MAX_CHUNK_COUNT;
        } else {
            float percent = rowCount / 200000000f;
            if (rowCount > 100000 && percent < .03f) {
                percent = .03f;
            }
            long numChunks = (long)(CompareConstants.MAX_CHUNK_COUNT * percent);
            if (numChunks == 0) {
                numChunks = 1;
            }
            chunkSize = Long.max(10000, rowCount / numChunks);
        }
        return chunkSize;
    } 
        
    /**
     * Lets long compare loops stop on interrupt by throwing the unchecked IoException.
     */
    protected void checkInterrupted() {        
        if (Thread.currentThread().isInterrupted()) {
            throw new IoException("This thread was interrupted");
        }
    }

}
