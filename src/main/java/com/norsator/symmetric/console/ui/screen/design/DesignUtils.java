/*
 * Static helpers for the design diagram screen. They place node groups on the diagram, load
 * database icons as base64 text or as streams, and summarize what a node group link replicates.
 * buildTableCountsByGroupLink drives the summary: it gathers transforms per table through
 * getTransformTables and file directories through getFileDirectories. It then passes each trigger
 * router on the link to buildTableCounts, which counts default versus other routers and flags
 * matched transforms as bound, and afterwards collects the transforms left unflagged. The node
 * group queries for database type, log-based and load-only each read just the first enabled node
 * the node service returns.
 */
package com.norsator.symmetric.console.ui.screen.design;

import com.norsator.symmetric.console.service.IDesignService;
import com.norsator.symmetric.console.ui.common.IUIController;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.exception.IoException;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.impl.TransformService;

/**
 * Only static methods; the public constructor makes an instance with no state.
 */
public class DesignUtils {

    public DesignUtils() {
    }
    
    /**
     * Returns the existing diagram group whose id equals nodeGroupId, or else a new group the
     * method does not store itself. The scan tracks the largest x and the largest y seen, which
     * may come from different groups. A new group goes at maxX plus 450 and at maxY, or at 25,25
     * when every coordinate is 0. Example: groups at (25,25) and (475,100) give a new group at
     * (925,100).
     */
    public static DiagramGroup addDatabaseToDesgin(IDesignService designService, DesignDiagram diagram, String nodeGroupId, String databaseType, String prefix) {
        
        Map<String,Object> conditions = new HashMap<>();
        conditions.put("id",nodeGroupId);
       
        List<DiagramGroup> results = designService.findDiagramGroups(diagram);
        int maxX = 0;
        int maxY = 0;
        for (DiagramGroup diagramNodeGroup : results) {
            maxX = diagramNodeGroup.getX() > maxX ? diagramNodeGroup.getX() : maxX;
            maxY = diagramNodeGroup.getY() > maxY ? diagramNodeGroup.getY() : maxY;
            if (diagramNodeGroup.getId().equals(nodeGroupId)) {
                return diagramNodeGroup;
            }            
        }
        DiagramGroup newGroup = new DiagramGroup();
        newGroup.setX(maxX + (maxX > 0 ? 450 : 25));
        newGroup.setY(maxY + (maxY > 0 ? 0 : 25));
        newGroup.setId(nodeGroupId);
        newGroup.setDatabaseType(databaseType);
        // Every new group gets the fixed diagram id configuration, whatever diagram was passed in.
        newGroup.setDiagramId("configuration");
        return newGroup;
    }
    
    /**
     * Reads the 48x48 PNG for the mapped type from the classpath under
     * META-INF/resources/icons/databases and returns its bytes as base64 text, or null when no
     * such resource exists. Read errors are rethrown as IoException, and the finally block closes
     * the stream once it has been opened.
     */
    public static String getBase64RepresentationOfImageForDatabaseType(String databaseType) throws IoException {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        InputStream is = classLoader.getResourceAsStream("META-INF/resources/icons/databases/" + getMappedDatabaseType(databaseType) + "-48x48.png");
        if (is != null) {
            try {
                byte[] bytes = IOUtils.toByteArray(is);
                return new String(Base64.encodeBase64(bytes));
            } catch (IOException e) {
                throw new IoException(e);
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
        return null;
    }
    
    /**
     * Builds prefix plus one underscore-joined token per camel-case word of the class's simple
     * name, cut at the first occurrence of Name. Example: prefix sym and class TriggerRouterName
     * give sym_Trigger_Router; case is kept as is. A simple name that starts with Name leaves an
     * empty substring and so just the prefix.
     */
    protected static String tableName(Class<?> clazz, String prefix) {
        StringBuilder name = new StringBuilder(prefix);
        int end = clazz.getSimpleName().indexOf("Name");
        if (end < 0) {
            end = clazz.getSimpleName().length();
        }
        String[] tokens = StringUtils.splitByCharacterTypeCamelCase(clazz.getSimpleName().substring(0, end));
        for (String string : tokens) {
            name.append("_");
            name.append(string);
        }
        return name.toString();
    }

    /**
     * Groups some common database types together to match the image library.
     */
    public static String getMappedDatabaseType(String type) {
        // Null maps to unknown, so the base64 lookup then asks for the unknown icon.
        if (type == null) {
            return "unknown";
        }
        // The mssql test is case-sensitive while the other two compare lowercased text: a type
        // beginning Microsoft SQL Server in any case maps to mssql and one beginning Postgres maps
        // to postgres, but MSSQL in capitals is returned unchanged.
        if (type.startsWith("mssql") || type.toLowerCase().startsWith("microsoft sql server")) {
            return "mssql";
        } else if (type.toLowerCase().startsWith("postgres")) {
            return "postgres";
        } else {
            return type;
        }
    }

    public static NodeGroupLinkSummary buildTableCountsByGroupLink(ISymmetricEngine engine, NodeGroupLink link) {
        NodeGroupLinkSummary linkSummary = new NodeGroupLinkSummary();
        List<TriggerRouter> triggerRouters = engine.getTriggerRouterService().getTriggerRouters(false);
        linkSummary.setDefaultTables(new HashSet<TriggerRouter>());
        linkSummary.setSubsetTables(new HashSet<TriggerRouter>());
        // Transforms must be loaded before any trigger router is counted, because buildTableCounts
        // looks them up in this map and flags the ones it matches; only after every router is
        // processed can the unflagged ones be treated as unbound.
        linkSummary.setTransformTables(getTransformTables(link, engine));
        linkSummary.setDefaultCatSchemaCounts(new HashMap<Router, Integer>());
        linkSummary.setSubsetCatSchemaCounts(new HashMap<Router, Integer>());
        linkSummary.setFileDirectories(getFileDirectories(link, engine));

        for (TriggerRouter triggerRouter : triggerRouters) {
            // A null link matches no trigger router, so no tables are counted and nothing gets
            // flagged bound.
            if (link != null && triggerRouter.getRouter().getNodeGroupLink().equals(link)) {
                buildTableCounts(triggerRouter, linkSummary);
            }
        }
        
        for (Entry<String, Map<TransformPoint, List<TransformService.TransformTableNodeGroupLink>>> entry : linkSummary.getTransformTables().entrySet()) {
            for (Entry<TransformPoint, List<TransformService.TransformTableNodeGroupLink>> entry2 : entry.getValue().entrySet()) {
                for (TransformService.TransformTableNodeGroupLink transformTableLink : entry2.getValue()) {
                    // Only default routers set the bound flag, so a transform whose table is
                    // routed only by non-default routers is reported here as unbound. The unbound
                    // list is created on the first unbound transform.
                    if (!transformTableLink.isBound()) {
                        linkSummary.incrementDefaultUnboundTableTransformCount();
                        
                        if (linkSummary.getUnboundTransformTables() == null) {
                            linkSummary.setUnboundTransformTables(new ArrayList<>());
                        }
                        linkSummary.getUnboundTransformTables().add(transformTableLink);
                    }
                }
            }
        }

        return linkSummary;
    }
    
    /**
     * A trigger router goes into the default bucket only when its router type is exactly default,
     * and into the subset bucket otherwise, a null type included. Each bucket counts
     * sync-on-incoming triggers, counts extract and load transforms for the router's target table,
     * and keeps per-router counts of routers that name a target catalog or schema.
     */
    public static void buildTableCounts(TriggerRouter triggerRouter, NodeGroupLinkSummary summary) {
        if (triggerRouter.getRouter().getRouterType() != null && triggerRouter.getRouter().getRouterType().equals("default")) {
            summary.getDefaultTables().add(triggerRouter);
            if (triggerRouter.getTrigger().isSyncOnIncomingBatch()) {
                summary.incrementDefaultSyncOnIncomingCount();
            }
            
            // The map from getTransformTables is keyed by each transform's fully qualified source
            // table and is probed here with the router's target table name. An entry may hold only
            // EXTRACT or only LOAD, hence the separate null checks.
            if (summary.getTransformTables().containsKey(getFullyQualifiedTargetTableName(triggerRouter))) {
                List<TransformService.TransformTableNodeGroupLink> extractTransforms =  summary.getTransformTables().get(getFullyQualifiedTargetTableName(triggerRouter)).get(TransformPoint.EXTRACT);
                List<TransformService.TransformTableNodeGroupLink> loadTransforms = summary.getTransformTables().get(getFullyQualifiedTargetTableName(triggerRouter)).get(TransformPoint.LOAD);
                
                if (extractTransforms != null) {
                    // Flagging bound keeps these transforms out of the unbound list. A transform
                    // matched by two default routers is counted twice but flagged once.
                    summary.incrementDefaultTableTransformCount(extractTransforms.size());
                   for (TransformService.TransformTableNodeGroupLink transformLink : extractTransforms) {
                       transformLink.setBound(true);
                   }
                }
                
                if (loadTransforms != null) {
                    summary.incrementDefaultTableTransformCount(loadTransforms.size());
                    for (TransformService.TransformTableNodeGroupLink transformLink : loadTransforms) {
                        transformLink.setBound(true);
                    }
                }
            }
            
            if (summary.getDefaultCatSchemaCounts() != null) {
                if (StringUtils.isNotBlank(triggerRouter.getRouter().getTargetCatalogName()) || StringUtils.isNotBlank(triggerRouter.getRouter().getTargetSchemaName())) {
                    // The count is kept per router object: three trigger routers sharing one
                    // router that sets a target schema give that router a count of 3.
                    Integer count = summary.getDefaultCatSchemaCounts().get(triggerRouter.getRouter());
                    if (count == null) {count = 0;}
                    summary.getDefaultCatSchemaCounts().put(triggerRouter.getRouter(), ++count);
                }
                
            }
            
        } else {
            // Subset routers add to their own counts but never flag transforms as bound.
            summary.getSubsetTables().add(triggerRouter);
            if (triggerRouter.getTrigger().isSyncOnIncomingBatch()) {
                summary.incrementSubsetSyncOnIncomingCount();
            }
            
            if (summary.getTransformTables().containsKey(getFullyQualifiedTargetTableName(triggerRouter))) {
                List<TransformService.TransformTableNodeGroupLink> extractTransforms =  summary.getTransformTables().get(getFullyQualifiedTargetTableName(triggerRouter)).get(TransformPoint.EXTRACT);
                List<TransformService.TransformTableNodeGroupLink> loadTransforms = summary.getTransformTables().get(getFullyQualifiedTargetTableName(triggerRouter)).get(TransformPoint.LOAD);
                if (extractTransforms != null) {
                    summary.incrementSubsetTableTransformCount(extractTransforms.size());
                }
                
                if (loadTransforms != null) {
                    summary.incrementSubsetTableTransformCount(loadTransforms.size());
                }
            }
            
            if (summary.getSubsetCatSchemaCounts() != null) {
                if (StringUtils.isNotBlank(triggerRouter.getRouter().getTargetCatalogName()) || StringUtils.isNotBlank(triggerRouter.getRouter().getTargetSchemaName())) {
                    Integer count = summary.getSubsetCatSchemaCounts().get(triggerRouter.getRouter());
                    if (count == null) {count = 0;}
                    summary.getSubsetCatSchemaCounts().put(triggerRouter.getRouter(), ++count);
                }
            }
        }
    }
    
    /**
     * With useSourceCatalogSchema set, the trigger's source catalog and schema are kept, and only
     * a null router target table falls back to the source table; an empty one is passed on.
     * Otherwise the router's target catalog and schema are used, and an empty or null target table
     * falls back. Example: source table orders with no router target table resolves to orders
     * under the catalog and schema the chosen branch supplies.
     */
    public static String getFullyQualifiedTargetTableName(TriggerRouter tr) {
        String name;
        if (tr.getRouter().isUseSourceCatalogSchema()) {
            name = Table.getFullyQualifiedTableName(tr.getTrigger().getSourceCatalogName(), tr.getTrigger().getSourceSchemaName(),
                    tr.getRouter().getTargetTableName() == null ? tr.getTrigger().getSourceTableName() : tr.getRouter().getTargetTableName());
        } else {
            name = Table.getFullyQualifiedTableName(tr.getRouter().getTargetCatalogName(), tr.getRouter().getTargetSchemaName(),
                    StringUtils.isNotEmpty(tr.getRouter().getTargetTableName()) ? tr.getRouter().getTargetTableName() : tr.getTrigger().getSourceTableName());
        }
        return name;
    }
    
    /**
     * Builds a map from table name to transform point to the transforms found for the link. The
     * extract pass creates each inner map together with its EXTRACT list. The load pass runs
     * second and may have to add a LOAD list to a map the extract pass made, so an entry can hold
     * either list or both. A null result from findTransformsFor is skipped.
     */
    public static Map<String, Map<TransformPoint, List<TransformService.TransformTableNodeGroupLink>>> getTransformTables(NodeGroupLink link, ISymmetricEngine engine) {
        Map<String, Map<TransformPoint, List<TransformService.TransformTableNodeGroupLink>>> transformTables = new HashMap<>();
        List<TransformService.TransformTableNodeGroupLink> extractTransforms = engine.getTransformService().findTransformsFor(link, TransformPoint.EXTRACT);
        List<TransformService.TransformTableNodeGroupLink> loadTransforms = engine.getTransformService().findTransformsFor(link, TransformPoint.LOAD);
        
        if (extractTransforms != null) {
            for (TransformService.TransformTableNodeGroupLink tableTransform : extractTransforms) {
                // Transforms on tables whose name starts with the engine's table prefix are left
                // out: with prefix sym, one on sym_node is skipped while one on orders is kept.
                if (!tableTransform.getSourceTableName().startsWith(engine.getTablePrefix())) {
                    if (transformTables.get(tableTransform.getFullyQualifiedSourceTableName()) == null) {
                        transformTables.put(tableTransform.getFullyQualifiedSourceTableName(), new HashMap<>());
                        transformTables.get(tableTransform.getFullyQualifiedSourceTableName()).put(TransformPoint.EXTRACT, new ArrayList<>());
                    }
    
                    transformTables.get(tableTransform.getFullyQualifiedSourceTableName()).get(TransformPoint.EXTRACT).add(tableTransform);
                }
            }
        }
        
        if (loadTransforms != null) {
            for (TransformService.TransformTableNodeGroupLink tableTransform : loadTransforms) {
                if (!tableTransform.getSourceTableName().startsWith(engine.getTablePrefix())) {
    
                    if (transformTables.get(tableTransform.getFullyQualifiedSourceTableName()) == null) {
                        transformTables.put(tableTransform.getFullyQualifiedSourceTableName(), new HashMap<>());
                        
                    }
                    // Needed because an entry made in the extract pass has no LOAD list yet.
                    if (transformTables.get(tableTransform.getFullyQualifiedSourceTableName()).get(TransformPoint.LOAD) == null) {
                        transformTables.get(tableTransform.getFullyQualifiedSourceTableName()).put(TransformPoint.LOAD, new ArrayList<>());
                    }
                    
                    transformTables.get(tableTransform.getFullyQualifiedSourceTableName()).get(TransformPoint.LOAD).add(tableTransform);
                }
            }
        }
   
        return transformTables;
    }
    
    /**
     * Collects the base directory of each file trigger router whose router is on this link. The
     * set merges duplicate directories, and a null router list gives an empty set.
     */
    public static Set<String> getFileDirectories(NodeGroupLink link, ISymmetricEngine engine) {
        Set<String> fileDirectories = new HashSet<>();
        List<FileTriggerRouter> fileTriggerRouters = engine.getFileSyncService().getFileTriggerRouters(false);
        if (fileTriggerRouters != null) {
            for (FileTriggerRouter ftr : fileTriggerRouters) {
                if (ftr.getRouter().getNodeGroupLink().equals(link)) {
                    fileDirectories.add(ftr.getFileTrigger().getBaseDir());
                }
            }
        }
        return fileDirectories;
    }
    
    /**
     * Reads only the first node the collection yields, so with several enabled nodes the result
     * depends on its iteration order. A node with a deployment subtype reports its database type,
     * one without reports its database name, and no enabled nodes give unknown.
     */
    public static String getDatabaseTypeByNodeGroup(ISymmetricEngine engine, String groupId) {
        Collection<Node> nodes = engine.getNodeService().findEnabledNodesFromNodeGroup(groupId);
        String databaseType = "unknown";
        if (nodes.size() > 0) {
            Node node = nodes.iterator().next();
            if (node.getDeploymentSubType() != null) {
                databaseType = node.getDatabaseType();
            } else {
                databaseType = node.getDatabaseName();
            }
        }
        return databaseType;
    }
    
    /**
     * True only when the first enabled node's deployment subtype is exactly log-based; no nodes or
     * a null subtype give false.
     */
    public static boolean isLogBased(ISymmetricEngine engine, String groupId) {
        boolean logBased = false;
        Collection<Node> nodes = engine.getNodeService().findEnabledNodesFromNodeGroup(groupId);
        if (nodes.size() > 0) {
            Node node = nodes.iterator().next();
            if (node.getDeploymentSubType() != null) {
                logBased = node.getDeploymentSubType().equals("log-based");
            }
        }
        return logBased;
    }
    
    /**
     * True only when the first enabled node's deployment subtype is exactly load-only; no nodes or
     * a null subtype give false.
     */
    public static boolean isLoadOnly(ISymmetricEngine engine, String groupId) {
        boolean loadOnly = false;
        Collection<Node> nodes = engine.getNodeService().findEnabledNodesFromNodeGroup(groupId);
        if (nodes.size() > 0) {
            Node node = nodes.iterator().next();
            if (node.getDeploymentSubType() != null) {
                loadOnly = node.getDeploymentSubType().equals("load-only");
            }
        }
        return loadOnly;
    }

    /**
     * Embeds the base64 icon in a centered img tag as a PNG data URI. The type is mapped here and
     * again inside the icon lookup, which is harmless because mssql and postgres map to
     * themselves.
     */
    public static String getDatabaseImageHtml(String databaseType) {
        return String.format("<img style=\"display: block; margin-left: auto; margin-right: auto\" src=\"data:image/png;base64,%s\"/>", getBase64RepresentationOfImageForDatabaseType(getMappedDatabaseType(databaseType)));
    }
    
    /**
     * Retrieve an icon for the provided database type. The InputStream is used to stream the graphic
     */
    public static InputStream getDatabaseImageInputStream(String databaseType) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // Looks under databases/ rather than the META-INF icon folder used for base64, and uses
        // the type without mapping it. When the resource is missing it falls back to the unknown
        // icon and prints the lookup to standard output. The caller receives the open stream and
        // must close it.
        InputStream is = classLoader.getResourceAsStream("databases/" + databaseType + "-48x48.png");
        if (is == null) {
            is = classLoader.getResourceAsStream("databases/unknown-48x48.png");
            System.out.println("Retrieving image for " + databaseType + ", resource=" + is.toString());
        }
        return is;
    }
    
    public static void clearDiagrams(IDesignService designService) {
        // Passes straight through to the design service.
        designService.clearDiagrams();
    }
    
    /**
     * Returns the node group at the other end of each link that has this group as source or
     * target. A group linked in both directions appears twice. findFirst().get() needs each linked
     * id to exist among all node groups, otherwise it throws NoSuchElementException.
     */
    public static List<NodeGroup> getDependentNodes(IUIController controller, NodeGroup group) {
       List<NodeGroup> nodeGroups = new ArrayList<>();
       List<NodeGroupLink> groupLinks = controller.getSymmetricEngine().getConfigurationService().getNodeGroupLinks(false);
       List<NodeGroup> allNodeGroups = controller.getSymmetricEngine().getConfigurationService().getNodeGroups();
       
       for (NodeGroupLink link : groupLinks) {
           if (group.getNodeGroupId().equals(link.getSourceNodeGroupId())) {
               nodeGroups.add(allNodeGroups.stream().filter(nodeGroup -> {
                   return link.getTargetNodeGroupId().equals(nodeGroup.getNodeGroupId());
               }).findFirst().get());
           } else if(group.getNodeGroupId().equals(link.getTargetNodeGroupId())) {
               nodeGroups.add(allNodeGroups.stream().filter(nodeGroup -> {
                   return link.getSourceNodeGroupId().equals(nodeGroup.getNodeGroupId());
               }).findFirst().get());
           }
       }
       
       return nodeGroups;
    }
}
