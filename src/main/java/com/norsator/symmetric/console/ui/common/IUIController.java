/*
 * Declares the controller contract the console screens program against: getters for service
 * objects and ISymmetricEngine instances, the signed-in user and role, database metadata lookups,
 * license checks, tab and dashboard state, wizard display and navigation. Only notification has a
 * body, and every other method is abstract, so all behaviour comes from the implementing class.
 * The no-argument getSymmetricEngine, getCurrentCatalog and getCurrentSchema take no input, so
 * they can only answer from state the implementation keeps. The metadata lookups instead take the
 * engine name on every call.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.license.ILicenseService;
import com.norsator.symmetric.console.license.LicenseKey;
import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.Violation;
import com.norsator.symmetric.console.remote.IRemoteStatusService;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IMailService;
import com.norsator.symmetric.console.service.IMetaDataService;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.service.ITableGroupService;
import com.norsator.symmetric.console.ui.BackgroundRefresherService;
import com.norsator.symmetric.console.ui.wizard.load.LoadDataWizard;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.notification.NotificationVariant;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.transport.http.HttpConnection;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Single access point for console services, engines, the current user, licensing and UI state.
 */
public interface IUIController {

    /**
     * Takes a route plus any number of parameters and returns a Component.
     */
    Component goToView(String route, Object... parameters);

    /**
     * Each service getter returns a service type. Nothing declared here says whether repeated
     * calls yield the same instance, so callers should not rely on identity.
     */
    public IConsoleUserService getConsoleUserService();

    public IConsoleEventService getConsoleEventService();

    public ILicenseService getLicenseService();

    public ITableGroupService getTableGroupService();

    public IMonitorService getMonitorService();

    public IMailService getMailService();

    public BackgroundRefresherService getBackgroundRefresherService();

    /**
     * Takes only a name and returns nothing, so a caller that needs the engine afterwards reads it
     * through the no-argument getter. getSymmetricEngine(String) below takes the same kind of name
     * directly.
     */
    public void setSymmetricEngine(String name);

    public ISymmetricEngine getSymmetricEngine();

    public Collection<ISymmetricEngine> getSymmetricEngines();

    public ISymmetricEngine getSymmetricEngine(String symmetricEngineName);

    public SymmetricEngineHolder getSymmetricEngineHolder();

    public ConsoleUser getConsoleUser();

    public ConsoleRole getConsoleRole();

    public int getTimezoneOffset();

    public void enableLogout();

    /**
     * The UI is an Optional, so callers must handle it being empty.
     */
    public Optional<UI> getUI();

    /**
     * Resolves a message key; any args are passed along for formatting.
     */
    public String getMessage(String key, Object... args);

    /**
     * Unlike getSchemas and getTables, these two take no engine name, so they answer from whatever
     * catalog and schema context the implementation holds.
     */
    public String getCurrentSchema();

    public String getCurrentCatalog();

    /**
     * Declares IOException, so callers must handle a failed connection.
     */
    public HttpConnection getHttpConnection(String node) throws IOException;

    public void refreshNodeList();

    public void setLoggingInWithSaml(boolean value);
    
    public void setLoggingInWithOAuth2(boolean value);

    public void logout();

    public boolean isExperimentOn();
    
    public void refreshAlerts();
    
    public void refreshDashboard();

    /**
     * Takes the UI as an argument instead of going through getUI, so a caller already holding a UI
     * need not unwrap the Optional.
     */
    public void updateAppearance(UI ui, String theme);

    public boolean isRunningStandalone();
    
    /**
     * These three take a confirm flag and return a boolean result.
     */
    public boolean displayAddTables(boolean confirm);
    
    public boolean displayConnectDatabase(boolean confirm);
    
    public boolean displayLoadData(boolean confirm);
    
    /**
     * Matches among the given triggers by catalog, schema and table name.
     */
    public Collection<Trigger> findMatchingTriggers(List<Trigger> entities, String catalogName, String schemaName, String tableName);
    
    /**
     * Like findMatchingTriggerRouter's trigger lookup, but also narrowed by the node group link.
     */
    public TriggerRouter findMatchingTriggerRouter(List<TriggerRouter> entities, NodeGroupLink nodeGroupLink, String catalogName, String schemaName, String tableName);
        
    public boolean isShowAdvanced();
    
    public void setShowAdvanced(boolean advanced);
    
    public boolean isTabsInitialized();
    
    public boolean isTabsVisible();
    
    public boolean isDashboardTab();
    
    /**
     * The three overloads add node violations and then a license key in turn.
     */
    public boolean checkLicenseViolations(int newNumberOfWarehouses, int warehouseViolations, Collection<String> violationNodes);
    
    public boolean checkLicenseViolations(int newNumberOfWarehouses, int warehouseViolations, Collection<String> violationNodes, List<Violation> nodeViolations);

    public boolean checkLicenseViolations(int newNumberOfWarehouses, int warehouseViolations, Collection<String> violationNodes, List<Violation> nodeViolations, LicenseKey licenseKey);
    
    public boolean checkIfGlassIsStillBroken();
    
    public void initializeTabs();
    
    public void resetLicense();
    
    public Badge getBadge();
    
    public List<MonitorEvent> getSevereMonitorEventList();
    
    public IRemoteStatusService getRemoteStatusService();
    
    public IMetaDataService getMetaDataService();
    
    /**
     * The metadata lookups narrow step by step: catalogs need only an engine name, schemas also
     * need a catalog, and tables also need a schema. A caller walks getCatalogs, then getSchemas,
     * then getTables, passing each chosen value down.
     */
    public List<String> getCatalogs(String engineName);
    
    public List<String> getSchemas(String engineName, String catalogName);
    
    public List<String> getTables(String engineName, String catalogName, String schemaName);
    
    public String getDefaultCatalog(String engineName);
    
    public String getDefaultSchema(String engineName);
   
    public int getTableCount();

    public String getSessionId();
    
    public IProConsoleService getProConsoleService();
    
    public String getContextPath();
    
    public String getUrlPath();
    
    public void setPageTitle(String title);
    
    /**
     * refreshArgs is varargs, the same shape as IView.onRefresh.
     */
    public void initAndRefreshView(IView view, boolean refreshAdvancedTables, Object... refreshArgs);
    
    public void setLoadDataWizard(LoadDataWizard wizard);
    
    /**
     * Both counts take no parameters and return plain ints, so they report state held by the
     * implementation rather than computing it from arguments.
     */
    public int getTriggersToSyncCount();
    
    public int getTriggersSyncedCount();

    /**
     * Shows a notification with a caption, in the given theme variant.
     */
    public default void notification(String caption, String message, NotificationVariant variant) {
        // Caption and message go to CommonUiUtils.notify, and the chosen variant is then added to
        // the notification it returns. Implementations may override this default.
        CommonUiUtils.notify(caption, message).addThemeVariants(variant);
    }
}
