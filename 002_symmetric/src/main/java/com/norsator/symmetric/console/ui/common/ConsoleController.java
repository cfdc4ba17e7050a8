/*
 * Lists what console views and services call on the session-level controller: navigation by view
 * name, engine selection and lookup, the current user and role, localized messages, node
 * connections, license checks, error and offline-node tracking, design-screen rebuilds, and
 * catalog, schema and table lookups. The interface holds no state or default methods, so every
 * behavior, including threading and null handling, comes from the implementing class.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.impl.LicenseService;
import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.Violation;
import com.norsator.symmetric.console.remote.IRemoteStatusService;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IDesignService;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.BackgroundRefresherService;
import com.vaadin.flow.component.UI;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.transport.http.HttpConnection;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.util.LogSummary;

/**
 * Gives views access to engines, services, the current user, messages and the shared
 * BackgroundRefresherService.
 */
public interface ConsoleController {

    /**
     * Parameters travel as untyped varargs, so the target view must expect them in the same order
     * and with the same types.
     */
    public void goToView(String viewName, Object... params);

    public IConsoleUserService getConsoleUserService();

    public IConsoleEventService getConsoleEventService();

    public LicenseService getLicenseService();

    /**
     * BackgroundRefresherService uses this controller in two ways: its constructor reads getConsoleUser
     * to name threads, and refreshItem calls getUI to push updates.
     */
    public BackgroundRefresherService getBackgroundRefresherService();

    public void setSymmetricEngine(String name);

    public ISymmetricEngine getSymmetricEngine();

    public Collection<ISymmetricEngine> getSymmetricEngines();

    public ISymmetricEngine getSymmetricEngine(String name);

    public SymmetricEngineHolder getSymmetricEngineHolder();

    /**
     * May return null. BackgroundRefresherService then uses a thread prefix without a user id.
     */
    public ConsoleUser getConsoleUser();

    public ConsoleRole getConsoleRole();

    public void enableLogout();

    /**
     * Returns an Optional, so each caller must handle the case where no UI is available.
     */
    public Optional<UI> getUI();

    public String getMessage(String key, Object... args);

    public String getCurrentSchema();

    public String getCurrentCatalog();

    /**
     * Declared to throw IOException, so callers must handle a failure to reach the node.
     */
    public HttpConnection getHttpConnection(String nodeId) throws IOException;

    public void refreshNodeList();

    public void logout();

    public boolean isExperimentOn();

    public void refreshAlerts();

    public void refreshDashboard();

    public boolean isRunningStandalone();

    public boolean displayQuickStart(boolean isNew);

    public boolean displayConnectNode(boolean isNew);

    public boolean displayLoadData(boolean isNew);

    /**
     * Both methods match against a list the caller passes in, using catalog, schema and table
     * names. The router variant also needs a NodeGroupLink and returns one TriggerRouter instead
     * of a collection.
     */
    public Collection<Trigger> findMatchingTriggers(List<Trigger> triggers, String catalogName, String schemaName, String tableName);

    public TriggerRouter findMatchingTriggerRouter(List<TriggerRouter> triggerRouters, NodeGroupLink link, String catalogName, String schemaName,
            String tableName);

    /**
     * Getter and setter pair for the advanced-view flag.
     */
    public boolean isShowAdvanced();

    public void setShowAdvanced(boolean showAdvanced);
    
    /**
     * isTabsInitialized and isTabsVisible report two separate conditions; initializeTabs is the
     * matching action.
     */
    public boolean isTabsInitialized();

    public boolean isTabsVisible();

    /**
     * The two overloads differ only by a List of Violation parameter.
     */
    public boolean checkLicenseViolations(boolean isParsing,int editionType);
    
    public boolean checkLicenseViolations(boolean isParsing,int editionType,List <Violation> violations);

    public void initializeTabs();
    
    public void resetLicense();

    public ErrorBadge getBadge();

    public Map<String, BackgroundRefreshable> getBatchErrorMap();

    public Map<String, List<LogSummary>> getLogBatchErrorMap();

    public Map<String, List<LogSummary>> getLogErrorMap();

    public Set<String> getOfflineNodes();

    public IRemoteStatusService getRemoteStatusService();
    
    /**
     * Metadata lookups narrow step by step: schemas need a catalog, tables need a catalog and a
     * schema, and every call names its engine by a String.
     */
    public List<String> getCatalogs(String engine);
    
    public List<String> getSchemas(String engine, String catalog);
    
    public List<String> getTables(String engine, String catalog, String schema);
    
    public String getDefaultCatalog(String engine);
    
    public String getDefaultSchema(String engine);
    
    public int getTableCount();
    
    public String getSessionId();
    
    public IProConsoleService getProConsoleService();
    
    public IDesignService getDesignService();
    
    public void rebuildDesignScreen();
    
    public String getUrlPath();

    public void setPageTitle(String title);

}
