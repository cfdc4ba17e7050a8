// Stand-in for the host engine's trigger-router service: triggers, routers, their links and the trigger history, kept in the engine's tables.
package org.norsator.symmetric.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.db.model.Table;
import org.norsator.symmetric.config.ITriggerCreationListener;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;

public interface ITriggerRouterService {

    void clearCache();

    void addExtraConfigTable(String table);

    List<Trigger> getTriggers();

    List<Trigger> getTriggers(boolean replaceTokens);

    Trigger getTriggerById(String triggerId, boolean refreshCache);

    List<Trigger> getTriggersForCurrentNode(boolean refreshCache);

    Collection<Trigger> findMatchingTriggers(List<Trigger> triggers, String catalog, String schema, String table);

    void saveTrigger(Trigger trigger);

    void saveTriggerAsCopy(String originalId, Trigger trigger);

    void renameTrigger(String oldTriggerId, Trigger trigger);

    void deleteTrigger(Trigger trigger);

    void insertTriggers(Set<Trigger> triggers);

    void updateTriggers(Set<Trigger> triggers);

    void deleteTriggers(Set<Trigger> triggers);

    List<Router> getRouters();

    List<Router> getRouters(boolean replaceVariables);

    List<Router> getRoutersByGroupLink(NodeGroupLink link);

    boolean isRouterBeingUsed(String routerId);

    void saveRouter(Router router);

    Router saveRouterAsCopy(Router router);

    void renameRouter(String oldRouterId, Router router);

    void deleteRouter(Router router);

    List<TriggerRouter> getTriggerRouters(boolean refreshCache);

    List<TriggerRouter> getTriggerRoutersFromDatabase();

    TriggerRouter findTriggerRouterById(String triggerId, String routerId);

    TriggerRouter findTriggerRouterById(String triggerId, String routerId, boolean refreshCache);

    Map<String, List<TriggerRouter>> getTriggerRoutersForCurrentNode(boolean refreshCache);

    List<TriggerRouter> getAllTriggerRoutersForCurrentNode(String sourceNodeGroupId);

    Map<String, List<TriggerRouter>> getTriggerRoutersByChannel(String nodeGroupId);

    Map<Integer, TriggerRouter> getTriggerRoutersByTriggerHist(String targetNodeGroupId, boolean refreshCache);

    void saveTriggerRouter(TriggerRouter triggerRouter, boolean updateTriggerRouterTableOnly);

    void renameTriggerRouter(String oldTriggerId, String oldRouterId, TriggerRouter triggerRouter);

    void deleteTriggerRouter(TriggerRouter triggerRouter);

    void deleteTriggerRouter(String triggerId, String routerId);

    void insertTriggerRouters(Collection<TriggerRouter> triggerRouters);

    void updateTriggerRouters(Set<TriggerRouter> triggerRouters);

    void deleteTriggerRouters(Set<TriggerRouter> triggerRouters);

    void insertTriggersAndTriggerRouters(Collection<Trigger> triggers, Collection<TriggerRouter> triggerRouters);

    void createTriggersOnChannelForTables(String channelId, String catalogName, String schemaName,
            List<String> tables, String lastUpdateBy);

    Map<Integer, List<TriggerRouter>> fillTriggerRoutersByHistId(String sourceNodeGroupId,
            String targetNodeGroupId, List<TriggerHistory> triggerHistories);

    Map<Integer, List<TriggerRouter>> fillTriggerRoutersByHistId(String sourceNodeGroupId,
            String targetNodeGroupId, String targetExternalId, List<TriggerHistory> triggerHistories);

    Map<Integer, List<TriggerRouter>> fillTriggerRoutersByHistIdAndSortHist(String sourceNodeGroupId,
            String targetNodeGroupId, List<TriggerHistory> triggerHistories);

    Map<Integer, List<TriggerRouter>> fillTriggerRoutersByHistIdAndSortHist(String sourceNodeGroupId,
            String targetNodeGroupId, String channelId, List<TriggerHistory> triggerHistories, boolean useReloadChannel);

    TriggerHistory findTriggerHistory(String catalogName, String schemaName, String tableName);

    TriggerHistory findTriggerHistoryForGenericSync();

    List<TriggerHistory> getActiveTriggerHistories();

    List<TriggerHistory> getActiveTriggerHistories(String tableName);

    List<TriggerHistory> getActiveTriggerHistoriesFromCache();

    Map<Long, TriggerHistory> getHistoryRecords();

    Map<String, TriggerHistory> getLastErrorTriggerHistories();

    void insert(TriggerHistory history);

    void dropTriggers(TriggerHistory history);

    boolean syncTriggers();

    void syncTriggers(Table table, boolean force);

    boolean syncTriggers(List<Trigger> triggers, ITriggerCreationListener listener, boolean force,
            boolean verifyInDatabase);

    void syncTrigger(Trigger trigger, ITriggerCreationListener listener, boolean force);
}
