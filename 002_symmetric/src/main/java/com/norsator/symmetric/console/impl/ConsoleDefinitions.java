/*
 * Builds, once when the class is initialized, a fixed catalog of console privilege strings in two
 * shapes: a tree of tabs, each holding screens, each holding the privileges that screen grants;
 * and three flat lists (full, restricted, limited). The static block fills the tree first and then
 * the flat lists, all from the same string constants, so a privilege is identified purely by its
 * string value. Static getters hand out the shared lists as they are. Three builders walk the full
 * list and turn each string into a ConsolePrivilege tagged ADMIN, WRITE or READ, picking the two
 * boolean flags by whether the string is in the restricted list.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleScreen;
import com.norsator.symmetric.console.model.ConsoleTab;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static state and static methods; every list is ready once class initialization has
 * finished, because the static block runs before any of these methods can be called.
 */
public class ConsoleDefinitions {

    /**
     * Ordered as tabs are added in the static block: Manage, Design, Configure, Help, Explore.
     * This initializer must stay above the static block, since the block calls add on it and a
     * forward reference by simple name would not compile.
     */
    static List<ConsoleTab> tabs = new ArrayList<ConsoleTab>();
    /**
     * Thirteen privileges singled out by the static block; the WRITE and READ builders test
     * membership here to choose their flags. Entries must match the constant strings exactly,
     * because the lookup is by string equality.
     */
    static List<String> restrictedPrivileges;
    /**
     * Every privilege attached to a screen in the tab tree, 109 entries, grouped tab by tab in
     * mostly the same order. It is the source list for all three role builders, so a privilege
     * added to a screen but not here never reaches ADMIN, WRITE or READ.
     */
    static List<String> allPrivileges;
    /**
     * A 62-entry subset of the full list, filled last in the static block; nothing else in this
     * class reads it.
     */
    static List<String> limitedPrivileges;
    /**
     * Each string serves as a tab name, a screen name, a privilege key, or more than one of these;
     * nodesScreen, for example, names a screen and is also the first privilege of that screen
     * after the tab key. Changing a value changes it in every list at once, since all lists hold
     * these same strings.
     */
    public static final String manageTab = "Manage Tab",
            nodesScreen = "Nodes Screen", addNode = "Add Node",
            loadData = "Load Data", startStopNode = "Start/Stop Node",
            uninstallNode = "Uninstall Node", unlockNode = "Unlock Node",
            allowRejectRegistration = "Allow/Reject Registration",
            reopenRegistration = "Reopen Registration",
            unregisterNode = "Unregister Node",
            sendSqlScripts = "Send SQL Scripts",
            sendBshScripts = "Send BSH Scripts",
            tableSchema = "Table Schema",
            configuration = "Configuration",
            testConnection = "Test Connection", terminal = "Terminal",
            manageJobsScreen = "Manage Jobs Screen",
            startStopJobs = "Start/Stop Jobs",
            runJobs = "Run Jobs",
            installedTriggersScreen = "Installed Triggers Screen",
            rebuildAllTriggers = "Rebuild all Triggers",
            rebuildTriggers = "Rebuild Triggers",
            dropTriggers = "Drop Triggers",
            consoleEventsScreen = "Console Events Screen",
            outgoingLoadsScreen = "Outgoing Loads Screen",
            cancelLoad = "Cancel Load",
            outgoingBatchesScreen = "Outgoing Batches Screen",
            ignoreOutgoingBatch = "Ignore Outgoing Batch",
            clearOutgoingBatchError = "Clear Outgoing Batch Error",
            clearOutgoingStaging = "Clear Outgoing Staging",
            clearOutgoingTableCache = "Clear Outgoing Table Cache",
            viewCapturedData = "View Captured Data",
            viewSentData = "View Sent Data",
            downloadOutgoingBatchCsv = "Download Outgoing Batch CSV",
            incomingBatchesScreen = "Incoming Batches Screen",
            ignoreIncomingBatch = "Ignore Incoming Batch",
            clearIncomingBatchError = "Clear Incoming Batch Error",
            clearIncomingBatch = "Clear Incoming Batch",
            clearIncomingStaging = "Clear Incoming Staging",
            clearIncomingTableCache = "Clear Incoming Table Cache",
            viewReceivedData = "View Received Data",
            downloadIncomingBatchCsv = "Download Incoming Batch CSV",
            stagingAreaScreen = "Staging Area Screen",
            clearStaging = "Clear Staging", testStaging = "Test Staging",
            downloadStagingFiles = "Download Staging Files",
            editStagingFiles = "Edit Staging Files",
            removeStagingFiles = "Remove Staging Files",
            activeSessionsScreen = "Active Sessions Screen",
            processesScreen = "Processes Screen",
            threadsScreen = "Threads Screen", jvmScreen = "JVM Screen",
            manageMonitorsScreen = "Manage Monitors Screen",
            securityScreen = "Security Screen",
            restApiKeysScreen = "REST API Keys Screen",
            startupParametersScreen = "Startup Parameters Screen",
            loggingScreen = "Logging Screen", designTab = "Design Tab",
            designOverviewScreen = "Design Overview Screen",
            editNodesAndLinks = "Edit Nodes and Links",
            editPropertySheet = "Edit Property Sheet",
            designTablesGroupLinksScreens = "Design Tables/Group Links Screens",
            addTablesFileSync = "Add Tables/File Sync",
            configureTab = "Configure Tab", overviewScreen = "Overview Screen",
            quickConfig = "Quick Config",
            importConfiguration = "Import Configuration",
            exportConfiguration = "Export Configuration",
            groupsGroupLinksScreen = "Groups/Group Links Screen",
            routersScreen = "Routers Screen", channelsScreen = "Channels Screen",
            autoCreateChannels = "Auto Create Channels",
            tableTriggersRoutersScreen = "Table Triggers/Routers Screen",
            autoCreateTables = "Auto Create Tables",
            createEditDeleteTables = "Create/Edit/Delete Tables",
            fileTriggersRoutersScreen = "File Triggers/Routers Screen",
            autoCreateFiles = "Auto Create Files",
            createEditDeleteFiles = "Create/Edit/Delete Files",
            fileSyncControl = "File Sync Control",
            conflictsScreen = "Conflicts Screen",
            transformsScreen = "Transforms Screen",
            autoCreateTransforms = "Auto Create Transforms",
            editColumns = "Edit Columns", 
            createEditDeleteTransforms = "Create/Edit/Delete Transforms",
            loadFiltersScreen = "Load Filters Screen",
            createEditDeleteLoadFilters = "Create/Edit/Delete Load Filters",
            editScriptFilters = "Edit Script Filters",
            extensionsScreen = "Extensions Screen",
            createEditDeleteExtensions = "Create/Edit/Delete Extensions",
            editScriptExtensions = "Edit Script Extensions",
            configureJobsScreen = "Configure Jobs Screen",
            createEditDeleteJobs = "Create/Edit/Delete Jobs",
            editScriptJobs = "Edit Script Jobs",
            parametersScreen = "Parameters Screen", usersScreen = "Users Screen",
            rolesScreen = "Roles Screen", ldapScreen = "LDAP Screen",
            mailServerScreen = "Mail Server Screen",
            configureMonitorsScreen = "Configure Monitors Screen",
            notificationsScreen = "Notifications Screen",
            licenseKeyScreen = "License Key Screen", helpTab = "Help Tab",
            restApiScreen = "REST API Screen",
            maintenanceScreen = "Maintenance Screen",
            restart = "Restart", uploadPatch = "Upload Patch",
            deletePatch = "Delete Patch",
            modulesScreen = "Modules Screen", exploreTab = "Explore Tab";
    static {
        
        // Both locals are reused as cursors: each new tab or screen gets a fresh list assigned
        // here, and the adds that follow go into whichever list the local points at right now.
        List<ConsoleScreen> screens = new ArrayList<ConsoleScreen>();
        List<String> privileges = new ArrayList<String>();
        
        // The screens list is handed to the tab while still empty and is filled by the lines that
        // follow; a new list is assigned before each later tab so screens do not spill across
        // tabs.
        tabs.add(new ConsoleTab(manageTab, screens));
        
        // The same pattern repeats for every screen: the screen is constructed with the current
        // privileges list, and the privileges are added to that list afterwards.
        screens.add(new ConsoleScreen(nodesScreen, privileges));
        // The first screen of each tab also carries the tab's own key ahead of its screen key;
        // Design, Configure, Help and Explore follow the same rule, so granting a tab's first
        // screen grants the tab itself.
        privileges.add(manageTab);
        privileges.add(nodesScreen);
        privileges.add(addNode);
        privileges.add(startStopNode);
        privileges.add(uninstallNode);
        privileges.add(unlockNode);
        privileges.add(allowRejectRegistration);
        privileges.add(reopenRegistration);
        privileges.add(unregisterNode);
        privileges.add(sendSqlScripts);
        privileges.add(sendBshScripts);
        privileges.add(tableSchema);
        privileges.add(configuration);
        privileges.add(testConnection);
        privileges.add(terminal);
        
        // A fresh list is needed before each screen; skipping this reassignment would append the
        // following privileges to the previous screen's list as well.
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(manageJobsScreen, privileges));
        privileges.add(manageJobsScreen);
        privileges.add(startStopJobs);
        privileges.add(runJobs);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(installedTriggersScreen, privileges));
        privileges.add(installedTriggersScreen);
        privileges.add(rebuildAllTriggers);
        privileges.add(rebuildTriggers);
        privileges.add(dropTriggers);
        
        // Several screens carry only their own screen key and no action privileges; this one-entry
        // form repeats through the rest of the Manage tab and much of Configure.
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(consoleEventsScreen, privileges));
        privileges.add(consoleEventsScreen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(outgoingLoadsScreen, privileges));
        privileges.add(outgoingLoadsScreen);
        // loadData is attached here, to the outgoing loads screen, not to the nodes screen beside
        // whose constant it is declared.
        privileges.add(loadData);
        privileges.add(cancelLoad);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(outgoingBatchesScreen, privileges));
        privileges.add(outgoingBatchesScreen);
        privileges.add(ignoreOutgoingBatch);
        privileges.add(clearOutgoingBatchError);
        privileges.add(clearOutgoingStaging);
        privileges.add(clearOutgoingTableCache);
        privileges.add(viewCapturedData);
        privileges.add(viewSentData);
        privileges.add(downloadOutgoingBatchCsv);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(incomingBatchesScreen, privileges));
        privileges.add(incomingBatchesScreen);
        privileges.add(ignoreIncomingBatch);
        privileges.add(clearIncomingBatchError);
        privileges.add(clearIncomingBatch);
        privileges.add(clearIncomingStaging);
        privileges.add(clearIncomingTableCache);
        privileges.add(viewReceivedData);
        privileges.add(downloadIncomingBatchCsv);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(stagingAreaScreen, privileges));
        privileges.add(stagingAreaScreen);
        privileges.add(clearStaging);
        privileges.add(testStaging);
        privileges.add(downloadStagingFiles);
        privileges.add(editStagingFiles);
        privileges.add(removeStagingFiles);
        
        // activeSessionsScreen belongs to the Manage tab and is one of the restricted entries; it
        // is also the only Manage tab privilege left out of the limited list.
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(activeSessionsScreen, privileges));
        privileges.add(activeSessionsScreen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(processesScreen, privileges));
        privileges.add(processesScreen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(threadsScreen, privileges));
        privileges.add(threadsScreen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(jvmScreen, privileges));
        privileges.add(jvmScreen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(manageMonitorsScreen, privileges));
        privileges.add(manageMonitorsScreen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(securityScreen, privileges));
        privileges.add(securityScreen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(restApiKeysScreen, privileges));
        privileges.add(restApiKeysScreen);
        
        privileges = new ArrayList<String>();
        // startupParametersScreen sits between REST API keys and logging in the tree, but the full
        // list adds it later, after restApiScreen, so the two orders differ at this point.
        screens.add(new ConsoleScreen(startupParametersScreen, privileges));
        privileges.add(startupParametersScreen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(loggingScreen, privileges));
        privileges.add(loggingScreen);
        
        // Starting the Design tab: a new screens list is required here, otherwise Design screens
        // would be appended to the Manage tab.
        screens = new ArrayList<ConsoleScreen>();
        tabs.add(new ConsoleTab(designTab, screens));
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(designOverviewScreen, privileges));
        // designTab is the tab key, placed on the Design Overview screen as the first privilege,
        // following the first-screen rule.
        privileges.add(designTab);
        privileges.add(designOverviewScreen);
        privileges.add(editNodesAndLinks);
        privileges.add(editPropertySheet);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(designTablesGroupLinksScreens, privileges));
        privileges.add(designTablesGroupLinksScreens);
        privileges.add(addTablesFileSync);
        
        // Configure tab, 38 privileges over 19 screens; none of them appear in the limited list.
        screens = new ArrayList<ConsoleScreen>();
        tabs.add(new ConsoleTab(configureTab, screens));
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(overviewScreen, privileges));
        // configureTab is stored on the Overview screen, so the Configure tab key travels with
        // that screen's privileges.
        privileges.add(configureTab);
        privileges.add(overviewScreen);
        privileges.add(quickConfig);
        privileges.add(importConfiguration);
        privileges.add(exportConfiguration);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(groupsGroupLinksScreen, privileges));
        privileges.add(groupsGroupLinksScreen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(routersScreen, privileges));
        privileges.add(routersScreen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(channelsScreen, privileges));
        privileges.add(channelsScreen);
        privileges.add(autoCreateChannels);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(tableTriggersRoutersScreen, privileges));
        privileges.add(tableTriggersRoutersScreen);
        privileges.add(createEditDeleteTables);
        privileges.add(autoCreateTables);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(fileTriggersRoutersScreen, privileges));
        privileges.add(fileTriggersRoutersScreen);
        privileges.add(createEditDeleteFiles);
        privileges.add(autoCreateFiles);
        privileges.add(fileSyncControl);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(conflictsScreen, privileges));
        privileges.add(conflictsScreen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(transformsScreen, privileges));
        privileges.add(transformsScreen);
        privileges.add(createEditDeleteTransforms);
        privileges.add(autoCreateTransforms);
        privileges.add(editColumns);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(loadFiltersScreen, privileges));
        privileges.add(loadFiltersScreen);
        privileges.add(createEditDeleteLoadFilters);
        privileges.add(editScriptFilters);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(extensionsScreen, privileges));
        privileges.add(extensionsScreen);
        privileges.add(createEditDeleteExtensions);
        privileges.add(editScriptExtensions);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(configureJobsScreen, privileges));
        privileges.add(configureJobsScreen);
        privileges.add(createEditDeleteJobs);
        privileges.add(editScriptJobs);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(parametersScreen, privileges));
        privileges.add(parametersScreen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(usersScreen, privileges));
        privileges.add(usersScreen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(rolesScreen, privileges));
        privileges.add(rolesScreen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(ldapScreen, privileges));
        privileges.add(ldapScreen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(mailServerScreen, privileges));
        privileges.add(mailServerScreen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(configureMonitorsScreen, privileges));
        privileges.add(configureMonitorsScreen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(notificationsScreen, privileges));
        privileges.add(notificationsScreen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(licenseKeyScreen, privileges));
        privileges.add(licenseKeyScreen);
        
        // Help tab, whose first screen lists helpTab followed by restApiScreen.
        screens = new ArrayList<ConsoleScreen>();
        tabs.add(new ConsoleTab(helpTab, screens));
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(restApiScreen, privileges));
        privileges.add(helpTab);
        privileges.add(restApiScreen);
        
        // maintenanceScreen and its three actions are all in the restricted list; they are also
        // among the limited entries, which otherwise come from the Manage tab.
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(maintenanceScreen, privileges));
        privileges.add(maintenanceScreen);
        privileges.add(restart);
        privileges.add(uploadPatch);
        privileges.add(deletePatch);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(modulesScreen, privileges));
        privileges.add(modulesScreen);
        
        // Explore tab has one screen, named with the same string as the tab, so the tree holds
        // exploreTab as tab name, screen name and sole privilege.
        screens = new ArrayList<ConsoleScreen>();
        tabs.add(new ConsoleTab(exploreTab, screens));
        
        privileges = new ArrayList<String>();
        // Because the screen name equals the tab name, a lookup of a screen by name cannot tell
        // this screen from its tab.
        screens.add(new ConsoleScreen(exploreTab, privileges));
        privileges.add(exploreTab);
        
        // Thirteen entries drawn from three tabs: the four Help maintenance items, terminal from
        // the nodes screen, five Configure screens (monitors, notifications, roles, users) and
        // four Manage screens (REST API keys, startup parameters, active sessions, security). In
        // the WRITE and READ builders each of these takes the opposite flag pair from unrestricted
        // privileges.
        restrictedPrivileges = new ArrayList<String>();
        restrictedPrivileges.add(maintenanceScreen);
        restrictedPrivileges.add(restart);
        restrictedPrivileges.add(uploadPatch);
        restrictedPrivileges.add(deletePatch);
        restrictedPrivileges.add(terminal);
        restrictedPrivileges.add(configureMonitorsScreen);
        restrictedPrivileges.add(notificationsScreen);
        restrictedPrivileges.add(rolesScreen);
        restrictedPrivileges.add(restApiKeysScreen);
        restrictedPrivileges.add(startupParametersScreen);
        restrictedPrivileges.add(usersScreen);
        restrictedPrivileges.add(activeSessionsScreen);
        restrictedPrivileges.add(securityScreen);
        
        // Mirrors the tree tab by tab: entries 1 to 56 are the Manage tab without startup
        // parameters, then Design (6), Configure (38), helpTab and restApiScreen, startup
        // parameters, the maintenance group (4), modules and exploreTab, 109 in total. The three
        // role builders emit records in this order.
        allPrivileges = new ArrayList<String>();
        allPrivileges.add(manageTab);
        allPrivileges.add(nodesScreen);
        allPrivileges.add(addNode);
        allPrivileges.add(startStopNode);
        allPrivileges.add(uninstallNode);
        allPrivileges.add(unlockNode);
        allPrivileges.add(allowRejectRegistration);
        allPrivileges.add(reopenRegistration);
        allPrivileges.add(unregisterNode);
        allPrivileges.add(sendSqlScripts);
        allPrivileges.add(sendBshScripts);
        allPrivileges.add(tableSchema);
        allPrivileges.add(configuration);
        allPrivileges.add(testConnection);
        allPrivileges.add(terminal);
        allPrivileges.add(manageJobsScreen);
        allPrivileges.add(startStopJobs);
        allPrivileges.add(runJobs);
        allPrivileges.add(installedTriggersScreen);
        allPrivileges.add(rebuildAllTriggers);
        allPrivileges.add(rebuildTriggers);
        allPrivileges.add(dropTriggers);
        allPrivileges.add(consoleEventsScreen);
        allPrivileges.add(outgoingLoadsScreen);
        allPrivileges.add(loadData);
        allPrivileges.add(cancelLoad);
        allPrivileges.add(outgoingBatchesScreen);
        allPrivileges.add(ignoreOutgoingBatch);
        allPrivileges.add(clearOutgoingBatchError);
        allPrivileges.add(clearOutgoingStaging);
        allPrivileges.add(clearOutgoingTableCache);
        allPrivileges.add(viewCapturedData);
        allPrivileges.add(viewSentData);
        allPrivileges.add(downloadOutgoingBatchCsv);
        allPrivileges.add(incomingBatchesScreen);
        allPrivileges.add(ignoreIncomingBatch);
        allPrivileges.add(clearIncomingBatchError);
        allPrivileges.add(clearIncomingBatch);
        allPrivileges.add(clearIncomingStaging);
        allPrivileges.add(clearIncomingTableCache);
        allPrivileges.add(viewReceivedData);
        allPrivileges.add(downloadIncomingBatchCsv);
        allPrivileges.add(stagingAreaScreen);
        allPrivileges.add(clearStaging);
        allPrivileges.add(testStaging);
        allPrivileges.add(downloadStagingFiles);
        allPrivileges.add(editStagingFiles);
        allPrivileges.add(removeStagingFiles);
        allPrivileges.add(activeSessionsScreen);
        allPrivileges.add(processesScreen);
        allPrivileges.add(threadsScreen);
        allPrivileges.add(jvmScreen);
        allPrivileges.add(manageMonitorsScreen);
        allPrivileges.add(securityScreen);
        allPrivileges.add(restApiKeysScreen);
        allPrivileges.add(loggingScreen);
        allPrivileges.add(designTab);
        allPrivileges.add(designOverviewScreen);
        allPrivileges.add(editNodesAndLinks);
        allPrivileges.add(editPropertySheet);
        allPrivileges.add(designTablesGroupLinksScreens);
        allPrivileges.add(addTablesFileSync);
        allPrivileges.add(configureTab);
        allPrivileges.add(overviewScreen);
        allPrivileges.add(quickConfig);
        allPrivileges.add(importConfiguration);
        allPrivileges.add(exportConfiguration);
        allPrivileges.add(groupsGroupLinksScreen);
        allPrivileges.add(routersScreen);
        allPrivileges.add(channelsScreen);
        allPrivileges.add(autoCreateChannels);
        allPrivileges.add(tableTriggersRoutersScreen);
        allPrivileges.add(createEditDeleteTables);
        allPrivileges.add(autoCreateTables);
        allPrivileges.add(fileTriggersRoutersScreen);
        allPrivileges.add(createEditDeleteFiles);
        allPrivileges.add(autoCreateFiles);
        allPrivileges.add(fileSyncControl);
        allPrivileges.add(conflictsScreen);
        allPrivileges.add(transformsScreen);
        allPrivileges.add(createEditDeleteTransforms);
        allPrivileges.add(autoCreateTransforms);
        allPrivileges.add(editColumns);
        allPrivileges.add(loadFiltersScreen);
        allPrivileges.add(createEditDeleteLoadFilters);
        allPrivileges.add(editScriptFilters);
        allPrivileges.add(extensionsScreen);
        allPrivileges.add(createEditDeleteExtensions);
        allPrivileges.add(editScriptExtensions);
        allPrivileges.add(configureJobsScreen);
        allPrivileges.add(createEditDeleteJobs);
        allPrivileges.add(editScriptJobs);
        allPrivileges.add(parametersScreen);
        allPrivileges.add(usersScreen);
        allPrivileges.add(rolesScreen);
        allPrivileges.add(ldapScreen);
        allPrivileges.add(mailServerScreen);
        allPrivileges.add(configureMonitorsScreen);
        allPrivileges.add(notificationsScreen);
        allPrivileges.add(licenseKeyScreen);
        allPrivileges.add(helpTab);
        allPrivileges.add(restApiScreen);
        // startupParametersScreen is added here, between restApiScreen and maintenanceScreen, out
        // of step with its place in the Manage tab; list order is kept by the role builders.
        allPrivileges.add(startupParametersScreen);
        allPrivileges.add(maintenanceScreen);
        allPrivileges.add(restart);
        allPrivileges.add(uploadPatch);
        allPrivileges.add(deletePatch);
        allPrivileges.add(modulesScreen);
        allPrivileges.add(exploreTab);
        
        // Built as the Manage tab privileges without activeSessionsScreen (56 entries), then the
        // four maintenance entries, modulesScreen and exploreTab, for 62. helpTab and
        // restApiScreen are not included, though maintenance and modules belong to the Help tab.
        limitedPrivileges = new ArrayList<String>();
        limitedPrivileges.add(manageTab);
        limitedPrivileges.add(nodesScreen);
        limitedPrivileges.add(addNode);
        limitedPrivileges.add(startStopNode);
        limitedPrivileges.add(uninstallNode);
        limitedPrivileges.add(unlockNode);
        limitedPrivileges.add(allowRejectRegistration);
        limitedPrivileges.add(reopenRegistration);
        limitedPrivileges.add(unregisterNode);
        limitedPrivileges.add(sendSqlScripts);
        limitedPrivileges.add(sendBshScripts);
        limitedPrivileges.add(tableSchema);
        limitedPrivileges.add(configuration);
        limitedPrivileges.add(testConnection);
        limitedPrivileges.add(terminal);
        limitedPrivileges.add(manageJobsScreen);
        limitedPrivileges.add(startStopJobs);
        limitedPrivileges.add(runJobs);
        limitedPrivileges.add(installedTriggersScreen);
        limitedPrivileges.add(rebuildAllTriggers);
        limitedPrivileges.add(rebuildTriggers);
        limitedPrivileges.add(dropTriggers);
        limitedPrivileges.add(consoleEventsScreen);
        limitedPrivileges.add(outgoingLoadsScreen);
        limitedPrivileges.add(loadData);
        limitedPrivileges.add(cancelLoad);
        limitedPrivileges.add(outgoingBatchesScreen);
        limitedPrivileges.add(ignoreOutgoingBatch);
        limitedPrivileges.add(clearOutgoingBatchError);
        limitedPrivileges.add(clearOutgoingStaging);
        limitedPrivileges.add(clearOutgoingTableCache);
        limitedPrivileges.add(viewCapturedData);
        limitedPrivileges.add(viewSentData);
        limitedPrivileges.add(downloadOutgoingBatchCsv);
        limitedPrivileges.add(incomingBatchesScreen);
        limitedPrivileges.add(ignoreIncomingBatch);
        limitedPrivileges.add(clearIncomingBatchError);
        limitedPrivileges.add(clearIncomingBatch);
        limitedPrivileges.add(clearIncomingStaging);
        limitedPrivileges.add(clearIncomingTableCache);
        limitedPrivileges.add(viewReceivedData);
        limitedPrivileges.add(downloadIncomingBatchCsv);
        limitedPrivileges.add(stagingAreaScreen);
        limitedPrivileges.add(clearStaging);
        limitedPrivileges.add(testStaging);
        limitedPrivileges.add(downloadStagingFiles);
        limitedPrivileges.add(editStagingFiles);
        limitedPrivileges.add(removeStagingFiles);
        // activeSessionsScreen is skipped here; processesScreen follows removeStagingFiles
        // directly, unlike the full list.
        limitedPrivileges.add(processesScreen);
        limitedPrivileges.add(threadsScreen);
        limitedPrivileges.add(jvmScreen);
        limitedPrivileges.add(manageMonitorsScreen);
        limitedPrivileges.add(securityScreen);
        limitedPrivileges.add(restApiKeysScreen);
        limitedPrivileges.add(startupParametersScreen);
        limitedPrivileges.add(loggingScreen);
        // Restricted entries such as maintenanceScreen, restart and terminal are still part of
        // this list; being restricted does not remove an entry from it.
        limitedPrivileges.add(maintenanceScreen);
        limitedPrivileges.add(restart);
        limitedPrivileges.add(uploadPatch);
        limitedPrivileges.add(deletePatch);
        limitedPrivileges.add(modulesScreen);
        limitedPrivileges.add(exploreTab);
        
    }
    
    /**
     * Returns the static list itself, not a copy, so any change a caller makes to it or its
     * contents is seen by every later caller.
     */
    public static List<ConsoleTab> getTabs() {
        return tabs;
    }
    
    /**
     * Returns the shared list; the WRITE and READ builders call this once per privilege and run
     * contains on it, a linear scan of 13 strings.
     */
    public static List<String> getRestrictedPrivileges() {
        return restrictedPrivileges;
    }
    
    /**
     * Returns the shared 109-entry list that the three role builders iterate; adding to it from
     * outside would add records to each builder's output from then on.
     */
    public static List<String> getAllPrivileges() {
        return allPrivileges;
    }
    
    /**
     * Returns the shared limited list itself; no method in this class reads it.
     */
    public static List<String> getLimitedPrivileges() {
        return limitedPrivileges;
    }
    
    /**
     * Builds a new list on every call, one ADMIN record per full-list entry in the same order, so
     * the result has 109 records and callers may change it freely.
     */
    public static List<ConsolePrivilege> getAdminPrivileges(){
        List<ConsolePrivilege> adminPrivs = new ArrayList<ConsolePrivilege>();
        for (String priv : getAllPrivileges()) {
            // Every privilege gets the same flag pair, false then true, without checking the
            // restricted list.
            adminPrivs.add(new ConsolePrivilege("ADMIN", priv, false, true));
        }
        return adminPrivs;
    }
    
    /**
     * Builds a new list of 109 WRITE records in full-list order, with flags chosen per privilege
     * by restricted membership.
     */
    public static List<ConsolePrivilege> getWritePrivileges(){
        List<ConsolePrivilege> writePrivs = new ArrayList<ConsolePrivilege>();
        for (String priv : getAllPrivileges()) {
            // Membership is by string equality; for example addNode is not restricted and becomes
            // WRITE with false, true, the same pair ADMIN uses.
            if (!getRestrictedPrivileges().contains(priv)) {
                writePrivs.add(new ConsolePrivilege("WRITE", priv, false, true));
            } else {
                // Restricted privileges get the reversed pair, true then false; terminal, for
                // example, becomes WRITE with true, false.
                writePrivs.add(new ConsolePrivilege("WRITE", priv, true, false));
            }
        }
        return writePrivs;
    }
    
    /**
     * Builds a new list of 109 READ records in full-list order; unlike WRITE, neither branch uses
     * the false, true pair that ADMIN gives.
     */
    public static List<ConsolePrivilege> getReadPrivileges() {
        List<ConsolePrivilege> readPrivs = new ArrayList<ConsolePrivilege>();
        for (String priv : getAllPrivileges()) {
            if (!getRestrictedPrivileges().contains(priv)) {
                // An unrestricted privilege gets true, false here; addNode, for example, becomes
                // READ with true, false, the pair WRITE gives only to restricted entries.
                readPrivs.add(new ConsolePrivilege("READ", priv, true, false));
            } else {
                // Restricted privileges get both flags false; terminal, for example, becomes READ
                // with false, false.
                readPrivs.add(new ConsolePrivilege("READ", priv, false, false));
            }
        }
        return readPrivs;
    }
    
    /**
     * Returns a new empty list on every call, so a caller can add to it without touching any of
     * the static lists.
     */
    public static List<String> emptyPrivileges() {
        return new ArrayList<String>();
    }
}
