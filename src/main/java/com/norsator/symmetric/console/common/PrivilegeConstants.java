/*
 * Builds a fixed catalogue of console privilege names once, when the class is loaded, and serves
 * it through static getters. Each privilege is a plain string, and that same string is its key in
 * every list and its label unless getDisplayName maps it to another. The static block arranges the
 * strings into a tree of five ConsoleTab objects whose ConsoleScreen objects hold them. It also
 * fills separate flat lists of all, admin-only, hidden and remote-write privileges, plus a label
 * map. getAdminPrivs, getWritePrivs and getReadPrivs walk the full list and turn each string into
 * a ConsolePrivilege for one role, choosing two boolean arguments from hidden and admin-only
 * membership.
 */
package com.norsator.symmetric.console.common;

import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleScreen;
import com.norsator.symmetric.console.model.ConsoleTab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has only static members and no instance state. Every collection is filled by the static block,
 * which the JVM runs once during class initialization before any outside call to a static method
 * here can return, so no getter hands out a null or half-built list.
 */
public class PrivilegeConstants {    
    /**
     * Tree of the five tabs in display order: Manage, Configure, Help, Explore, Wizard. It is
     * initialized at its declaration above the static block, and static initializers run in
     * textual order, so the list already exists when the block adds to it.
     */
    static List<ConsoleTab> allTabs = new ArrayList<ConsoleTab>();

    /**
     * Flat list of every privilege string that appears in the tab tree, each once. The three role
     * methods produce one ConsolePrivilege per entry in exactly this order, so the order here sets
     * the order of their results. Assigned only in the static block.
     */
    static List<String> fullPrivilegesList;
    
    /**
     * Thirteen strings that getWritePrivs and getReadPrivs flag differently from ordinary ones;
     * getAdminPrivs does not consult this list. Membership is tested with List.contains, so
     * matching is by exact, case-sensitive string value.
     */
    static List<String> adminOnlyPrivileges;
    
    /**
     * Strings that all three role methods give false for both their third and fourth constructor
     * arguments. It currently holds only Break_Glass.
     */
    static List<String> hiddenPrivileges;
    
    /**
     * A second flat list, a subset of fullPrivilegesList, returned as is by
     * getRemoteWritePrivileges; the role methods do not read it.
     */
    static List<String> remoteWritePrivileges;
    
    /**
     * Maps a privilege string to the label shown for it. It has six entries, and getDisplayName
     * returns any other string unchanged.
     */
    static Map<String, String> displayNameMap = new HashMap<String, String>();
    
    /**
     * Tab names are privileges too. Each tab name is put into the privilege list of that tab's
     * first screen and into fullPrivilegesList, so a whole tab is granted or withheld through the
     * same string matching as a single action.
     */
    final public static String Manage_Tab = "Manage Tab";
    
    /**
     * Constants ending in _Screen name a screen and also serve as the privilege for that screen;
     * each one opens or follows right after the tab name in its own screen's list. The lists and
     * displayNameMap compare the string values, not the constant names, so editing a value changes
     * the key every list and label lookup matches against.
     */
    final public static String Node_Screen = "Nodes Screen";
    final public static String Privilege_Node_Add = "Add Node";
    /**
     * Declared among the node constants, but placed in the Outgoing Loads screen's list in the
     * tree and after Outgoing_Loads_Screen in both flat lists that contain it.
     */
    final public static String Privilege_Load_Data = "Load Data";
    final public static String Privilege_Node_Control_Start_Stop = "Start/Stop Node";
    final public static String Privilege_Node_Control_Pause_Resume = "Pause/Resume Node";
    final public static String Privilege_Node_Control_Uninstall = "Uninstall Node";
    final public static String Privilege_Node_Control_Unlock = "Unlock Node";
    final public static String Privilege_Node_Control_Toggle_Priority = "Toggle Node's Priority";
    final public static String Privilege_Node_Registration_Allow_Reject = "Allow/Reject Registration";
    final public static String Privilege_Node_Registration_Reopen = "Reopen Registration";
    final public static String Privilege_Node_Registration_Unregister = "Unregister Node";
    final public static String Privilege_Node_Send_Sql = "Send SQL Scripts";
    final public static String Privilege_Node_Send_BSH = "Send BSH Scripts";
    /**
     * The value "Table Schema" differs from Privilege_Outgoing_Batches_Send_Schema's "Send Table
     * Schema", so the two remain separate privileges. Values must stay distinct across the class,
     * because two constants sharing a value would act as one privilege in every contains check.
     */
    final public static String Privilege_Node_Send_Schema = "Table Schema";
    final public static String Privilege_Node_Send_Config = "Configuration";
    final public static String Privilege_Node_Send_Cert = "Send CA Certificate";
    final public static String Privilege_Node_Test_Connection = "Test Connection";
    final public static String Privilege_Node_Test_Database = "Test Database";
    /**
     * Also listed in adminOnlyPrivileges, so getWritePrivs and getReadPrivs flag it differently
     * from the other node actions on this screen.
     */
    final public static String Privilege_Node_Terminal = "Terminal";
    
    final public static String Job_Manage_Screen = "Manage Jobs Screen";
    final public static String Privilege_Jobs_Start_Stop = "Start/Stop Jobs";
    final public static String Privilege_Jobs_Run = "Run Jobs";
    
    final public static String Installed_Triggers_Screen = "Installed Triggers Screen";
    /**
     * This value, the next two and Installed_Triggers_Screen are keys in displayNameMap, which
     * repeats them as literals. If one of these values is edited without editing the matching put
     * call, that label change is lost; for example "Rebuild all Triggers" would then show as
     * itself instead of "Reconfigure all Tables".
     */
    final public static String Privilege_Installed_Triggers_Rebuild_All = "Rebuild all Triggers";
    final public static String Privilege_Installed_Triggers_Rebuild = "Rebuild Triggers";
    final public static String Privilege_Installed_Triggers_Drop = "Drop Triggers";
    
    /**
     * Screens such as this one have no action constants, so their privilege list holds only the
     * screen name.
     */
    final public static String ConsoleEvents_Screen = "Console Events Screen";
    
    final public static String Outgoing_Loads_Screen = "Outgoing Loads Screen";
    final public static String Privilege_Outgoing_Loads_Cancel = "Cancel Outgoing Load";
    
    final public static String Incoming_Loads_Screen = "Incoming Loads Screen";
    final public static String Privilege_Incoming_Loads_Cancel = "Cancel Incoming Load";
    
    final public static String Outgoing_Batches_Screen = "Outgoing Batches Screen";
    final public static String Privilege_Outgoing_Batches_Ignore = "Ignore Outgoing Batch";
    final public static String Privilege_Outgoing_Batches_Ignore_Row = "Ignore Row";
    final public static String Privilege_Outgoing_Batches_Resend_As_Reload = "Resend Batch as Reload";
    final public static String Privilege_Outgoing_Batches_Clear_Error = "Clear Outgoing Batch Error";
    final public static String Privilege_Outgoing_Batches_Clear_Staging = "Clear Outgoing Staging";
    final public static String Privilege_Outgoing_Batches_Clear_Table_Cache = "Clear Outgoing Table Cache";
    final public static String Privilege_Outgoing_Batches_Send_Schema = "Send Table Schema";
    final public static String Privilege_Outgoing_Batches_View_Captured_Data = "View Captured Data";
    final public static String Privilege_Outgoing_Batches_View_Sent_Data = "View Sent Data";
    final public static String Privilege_Outgoing_Batches_Download = "Download Outgoing Batch CSV";
    
    final public static String Incoming_Batches_Screen = "Incoming Batches Screen";
    final public static String Privilege_Incoming_Batches_Ignore = "Ignore Incoming Batch";
    final public static String Privilege_Incoming_Batches_Ignore_Row = "Ignore Incoming Row";
    final public static String Privilege_Incoming_Batches_Clear_Error = "Clear Incoming Batch Error";
    final public static String Privilege_Incoming_Batches_Clear_Batch = "Clear Incoming Batch";
    final public static String Privilege_Incoming_Batches_Clear_Staging = "Clear Incoming Staging";
    final public static String Privilege_Incoming_Batches_Clear_Table_Cache = "Clear Incoming Table Cache";
    final public static String Privilege_Incoming_Batches_View_Received_Data = "View Received Data";
    final public static String Privilege_Incoming_Batches_Download = "Download Incoming Batch CSV";
    
    final public static String Staging_Area_Screen = "Staging Area Screen";
    final public static String Privilege_Staging_Area_Clear = "Clear Staging";
    final public static String Privilege_Staging_Area_Test = "Test Staging";
    final public static String Privilege_Staging_Area_Download = "Download Staging Files";
    final public static String Privilege_Staging_Area_Edit = "Edit Staging Files";
    final public static String Privilege_Staging_Area_Remove = "Remove Staging Files";
    
    final public static String Comparison_Screen = "Comparison Screen";
    final public static String Privilege_Comparison_Compare = "Compare Data";
    /**
     * Its value is the bare word "Cancel". Because privileges are matched by text, any later
     * constant with the same value would merge with this one.
     */
    final public static String Privilege_Comparison_Cancel = "Cancel";
    
    /**
     * Listed as admin-only and left out of remoteWritePrivileges, unlike most other Manage tab
     * screens.
     */
    final public static String Active_Session_Screen = "Active Sessions Screen";
    
    final public static String Processes_Screen = "Processes Screen";
    
    final public static String Threads_Screen = "Threads Screen";
    
    final public static String JVM_Screen = "JVM Screen";
    
    final public static String Monitors_Manage_Screen = "Manage Monitors Screen";
    
    final public static String Security_Screen = "Security Screen";
    /**
     * The only hidden privilege. It still sits in the Security screen's tree list, in
     * fullPrivilegesList and in remoteWritePrivileges; within this class, being hidden only
     * changes the arguments the role methods pass for it.
     */
    final public static String Break_Glass = "Break Glass";
    
    final public static String Rest_Api_Key_Screen = "REST API Keys Screen";
    
    /**
     * Belongs to the Manage tab in the tree, but fullPrivilegesList adds it among the Help tab
     * entries, so the role method results list it there.
     */
    final public static String Startup_Parameters_Screen = "Startup Parameters Screen";
    
    final public static String Logging_Screen = "Logging Screen";
    
    final public static String Configure_Tab = "Configure Tab";
    
    /**
     * The first Configure screen, so its list also carries Configure_Tab ahead of the screen name.
     */
    final public static String Canvas_Screen = "Canvas Screen";
    final public static String Privilege_Write_Config = "Create/Edit/Delete Configuration";
    
    final public static String Overview_Screen = "Overview Screen";
    final public static String Privilege_Overview_Add_Tables_Wizard = "Add Table(s) Wizard";
    final public static String Privilege_Overview_Import = "Import Configuration";
    final public static String Privilege_Overview_Export = "Export Configuration";
    
    final public static String Groups_Screen = "Groups/Group Links Screen";
    final public static String Privilege_Auto_Create_Groups = "Auto Create Groups";
    
    final public static String Routers_Screen = "Routers Screen";
    
    final public static String Channels_Screen = "Channels Screen";
    final public static String Privilege_Auto_Create_Channels = "Auto Create Channels";
    
    /**
     * Shown as "Table Capture/Routers Screen" through displayNameMap; Files_Screen gets the same
     * kind of relabelling.
     */
    final public static String Tables_Screen = "Table Triggers/Routers Screen";
    final public static String Privilege_Auto_Create_Tables = "Auto Create Tables";
    final public static String Privilege_Write_Table_Routing_and_Triggers = "Create/Edit/Delete Tables";
    
    final public static String Table_Groups_Screen = "Table Groups/Hierarchies Screen";
    final public static String Privilege_Auto_Create_Table_Group_Hiers = "Auto Create Table Group Hierarchies";
    
    final public static String Files_Screen = "File Triggers/Routers Screen";
    final public static String Privilege_Auto_Create_Files = "Auto Create Files";
    final public static String Privilege_Write_File_Routing_and_Triggers = "Create/Edit/Delete Files";
    final public static String Privilege_File_Sync = "File Sync Control";
    
    final public static String Conflicts_Screen = "Conflicts Screen";
    
    final public static String Transforms_Screen = "Transforms Screen";
    final public static String Privilege_Auto_Create_Transforms = "Auto Create Transforms";
    final public static String Privilege_Transforms_Edit_Columns = "Edit Columns";
    final public static String Privilege_Write_Transforms = "Create/Edit/Delete Transforms";
    
    final public static String Load_Filters_Screen = "Load Filters Screen";
    final public static String Privilege_Write_Load_Filters = "Create/Edit/Delete Load Filters";
    final public static String Privilege_Filters_Script_Edit = "Edit Script Filters";
    
    final public static String Extensions_Screen = "Extensions Screen";
    final public static String Privilege_Write_Extensions = "Create/Edit/Delete Extensions";
    final public static String Privilege_Extensions_Script_Edit = "Edit Script Extensions";
    
    final public static String Jobs_Config_Screen = "Configure Jobs Screen";
    final public static String Privilege_Write_Jobs = "Create/Edit/Delete Jobs";
    final public static String Privilege_Jobs_Script_Edit = "Edit Script Jobs";
    
    final public static String Parameters_Screen = "Parameters Screen";
    
    final public static String Users_Screen = "Users Screen";
    
    final public static String Roles_Screen = "Roles Screen";
    
    final public static String SSO_Screen = "SSO Screen";
    
    final public static String Mail_Server_Screen = "Mail Server Screen";
    
    /**
     * Admin-only, while Monitors_Manage_Screen in the Manage tab is not.
     */
    final public static String Monitors_Config_Screen = "Configure Monitors Screen";
    
    final public static String Notifications_Screen = "Notifications Screen";
    
    final public static String License_Key_Screen = "License Key Screen";
    
    final public static String Help_Tab = "Help Tab";
    
    final public static String Rest_Api_Screen = "REST API Screen";
    
    /**
     * This screen and all three of its actions are admin-only.
     */
    final public static String Maintenance_Screen = "Maintenance Screen";
    final public static String Privilege_Help_Maintenance_Restart = "Restart";
    final public static String Privilege_Help_Maintenance_Upload_Patch = "Upload Patch";
    final public static String Privilege_Help_Maintenance_Delete_Patch = "Delete Patch";
    
    final public static String Modules_Screen = "Modules Screen";
    
    /**
     * Used twice in the tree: as the tab's name and as the name of its single screen, whose list
     * starts with this string.
     */
    final public static String Explore_Tab = "Explore Tab";
    final public static String Explore_SQL_Editor = "SQL Editor";
    final public static String Explore_DB_Import = "DB Import";
    final public static String Explore_DB_Export = "DB Export";
    final public static String Explore_DB_Fill = "DB Fill";
    final public static String Explore_DB_Compare = "DB Compare";
    
    /**
     * The Wizard tab's only screen. Its privilege list ends with every string of
     * Load_Data_Wizard_Privs.
     */
    final public static String Load_Data_Wizard_Screen = "Load Data Screen";
    
    final public static String Wizard_Tab = "Wizard Tab";
    
    /**
     * Ten wizard option texts, each treated as a privilege of its own; the static block copies
     * them in this order into the wizard screen's list and into fullPrivilegesList. Unlike the
     * String constants, this array is not a compile-time constant, so it must stay declared above
     * the static block that reads it, because static fields and blocks initialize in textual
     * order.
     */
    final public static String[] Load_Data_Wizard_Privs = new String[] { 
            "All Configured Tables",
            "Select Specific Tables",
            "All Tables for Channel",
            "All Tables for Reload Channel",
            "Nothing, just send the data.",
            "Create table(s) or alter them to match the source.",
            "Purge data in the table(s). (initial load delete or delete all)",
            "Truncate the table(s).",
            "Truncate the table(s) and defer constraints and indexes.",
            "Run custom SQL for each table." };
    
    /**
     * "Tabs Only" followed by the five tab names in the tree's order. "Tabs Only" is not a
     * privilege in any list of this class.
     */
    final public static String[] Filter_Options = new String[] { 
            "Tabs Only",
            Manage_Tab,
            Configure_Tab,
            Help_Tab,
            Explore_Tab,
            Wizard_Tab };
    
    static {
        // Working variables. Each is rebound to a fresh list for every new tab or screen, and the
        // previous list is not touched again after the rebinding.
        List<ConsoleScreen> screens = new ArrayList<ConsoleScreen>();
        List<String> privileges = new ArrayList<String>();
        // The tab is built with an empty screens list that is filled afterwards, and every screen
        // below is filled after construction in the same way. The entries reach those objects only
        // if they keep the list object that was passed in rather than a copy.
        allTabs.add(new ConsoleTab(Manage_Tab, screens));
        
        // Each screen's list holds the screen's own name next to its actions, so opening a screen
        // and using its actions are granted by strings in the same list.
        screens.add(new ConsoleScreen(Node_Screen, privileges));
        // Tab privileges have no list of their own; the first screen of each tab carries the tab
        // name, placed before the screen name.
        privileges.add(Manage_Tab);
        privileges.add(Node_Screen);
        privileges.add(Privilege_Node_Add);
        privileges.add(Privilege_Node_Control_Start_Stop);
        privileges.add(Privilege_Node_Control_Pause_Resume);
        privileges.add(Privilege_Node_Control_Uninstall);
        privileges.add(Privilege_Node_Control_Unlock);
        privileges.add(Privilege_Node_Control_Toggle_Priority);
        privileges.add(Privilege_Node_Registration_Allow_Reject);
        privileges.add(Privilege_Node_Registration_Reopen);
        privileges.add(Privilege_Node_Registration_Unregister);
        privileges.add(Privilege_Node_Send_Sql);
        privileges.add(Privilege_Node_Send_BSH);
        privileges.add(Privilege_Node_Send_Schema);
        privileges.add(Privilege_Node_Send_Config);
        privileges.add(Privilege_Node_Send_Cert);
        privileges.add(Privilege_Node_Test_Connection);
        privileges.add(Privilege_Node_Test_Database);
        privileges.add(Privilege_Node_Terminal);
        
        // A fresh list for the next screen. Reusing the old list would put two screens' entries
        // into one list object.
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Job_Manage_Screen, privileges));
        privileges.add(Job_Manage_Screen);
        privileges.add(Privilege_Jobs_Start_Stop);
        privileges.add(Privilege_Jobs_Run);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Installed_Triggers_Screen, privileges));
        privileges.add(Installed_Triggers_Screen);
        privileges.add(Privilege_Installed_Triggers_Rebuild_All);
        privileges.add(Privilege_Installed_Triggers_Rebuild);
        privileges.add(Privilege_Installed_Triggers_Drop);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(ConsoleEvents_Screen, privileges));
        privileges.add(ConsoleEvents_Screen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Outgoing_Loads_Screen, privileges));
        privileges.add(Outgoing_Loads_Screen);
        // Load Data is listed under Outgoing Loads in the tree, between the screen name and the
        // cancel action.
        privileges.add(Privilege_Load_Data);
        privileges.add(Privilege_Outgoing_Loads_Cancel);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Incoming_Loads_Screen, privileges));
        privileges.add(Incoming_Loads_Screen);
        privileges.add(Privilege_Incoming_Loads_Cancel);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Outgoing_Batches_Screen, privileges));
        privileges.add(Outgoing_Batches_Screen);
        privileges.add(Privilege_Outgoing_Batches_Ignore);
        privileges.add(Privilege_Outgoing_Batches_Ignore_Row);
        privileges.add(Privilege_Outgoing_Batches_Resend_As_Reload);
        privileges.add(Privilege_Outgoing_Batches_Clear_Error);
        privileges.add(Privilege_Outgoing_Batches_Clear_Staging);
        privileges.add(Privilege_Outgoing_Batches_Clear_Table_Cache);
        privileges.add(Privilege_Outgoing_Batches_Send_Schema);
        privileges.add(Privilege_Outgoing_Batches_View_Captured_Data);
        privileges.add(Privilege_Outgoing_Batches_View_Sent_Data);
        privileges.add(Privilege_Outgoing_Batches_Download);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Incoming_Batches_Screen, privileges));
        privileges.add(Incoming_Batches_Screen);
        privileges.add(Privilege_Incoming_Batches_Ignore);
        privileges.add(Privilege_Incoming_Batches_Ignore_Row);
        privileges.add(Privilege_Incoming_Batches_Clear_Error);
        privileges.add(Privilege_Incoming_Batches_Clear_Batch);
        privileges.add(Privilege_Incoming_Batches_Clear_Staging);
        privileges.add(Privilege_Incoming_Batches_Clear_Table_Cache);
        privileges.add(Privilege_Incoming_Batches_View_Received_Data);
        privileges.add(Privilege_Incoming_Batches_Download);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Staging_Area_Screen, privileges));
        privileges.add(Staging_Area_Screen);
        privileges.add(Privilege_Staging_Area_Clear);
        privileges.add(Privilege_Staging_Area_Test);
        privileges.add(Privilege_Staging_Area_Download);
        privileges.add(Privilege_Staging_Area_Edit);
        privileges.add(Privilege_Staging_Area_Remove);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Comparison_Screen, privileges));
        privileges.add(Comparison_Screen);
        privileges.add(Privilege_Comparison_Compare);
        privileges.add(Privilege_Comparison_Cancel);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Active_Session_Screen, privileges));
        privileges.add(Active_Session_Screen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Processes_Screen, privileges));
        privileges.add(Processes_Screen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Threads_Screen, privileges));
        privileges.add(Threads_Screen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(JVM_Screen, privileges));
        privileges.add(JVM_Screen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Monitors_Manage_Screen, privileges));
        privileges.add(Monitors_Manage_Screen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Security_Screen, privileges));
        privileges.add(Security_Screen);
        // Break_Glass is listed under the Security screen next to the screen privilege, even
        // though it is also in hiddenPrivileges.
        privileges.add(Break_Glass);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Rest_Api_Key_Screen, privileges));
        privileges.add(Rest_Api_Key_Screen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Startup_Parameters_Screen, privileges));
        privileges.add(Startup_Parameters_Screen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Logging_Screen, privileges));
        privileges.add(Logging_Screen);
        
        //*************** Configure Tab******************************
        screens = new ArrayList<ConsoleScreen>();
        // Second tab. screens was rebound just above, so the Manage tab's list receives no
        // Configure screens.
        allTabs.add(new ConsoleTab(Configure_Tab, screens));
       
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Canvas_Screen, privileges));
        // Configure_Tab rides in the Canvas screen's list, the same way Manage_Tab rides in the
        // Nodes screen's list.
        privileges.add(Configure_Tab);
        privileges.add(Canvas_Screen);
        privileges.add(Privilege_Write_Config);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Overview_Screen, privileges));
        privileges.add(Overview_Screen);
        privileges.add(Privilege_Overview_Add_Tables_Wizard);
        privileges.add(Privilege_Overview_Import);
        privileges.add(Privilege_Overview_Export);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Groups_Screen, privileges));
        privileges.add(Groups_Screen);
        privileges.add(Privilege_Auto_Create_Groups);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Routers_Screen, privileges));
        privileges.add(Routers_Screen);
    
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Channels_Screen, privileges));
        privileges.add(Channels_Screen);
        privileges.add(Privilege_Auto_Create_Channels);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Tables_Screen, privileges));
        privileges.add(Tables_Screen);
        // In the tree the write privilege comes before the auto-create one here, which is the
        // reverse of their declaration order; getFullTabs returns this tree order.
        privileges.add(Privilege_Write_Table_Routing_and_Triggers);
        privileges.add(Privilege_Auto_Create_Tables);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Table_Groups_Screen, privileges));
        privileges.add(Table_Groups_Screen);
        privileges.add(Privilege_Auto_Create_Table_Group_Hiers);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Files_Screen, privileges));
        privileges.add(Files_Screen);
        privileges.add(Privilege_Write_File_Routing_and_Triggers);
        privileges.add(Privilege_Auto_Create_Files);
        privileges.add(Privilege_File_Sync);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Conflicts_Screen, privileges));
        privileges.add(Conflicts_Screen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Transforms_Screen, privileges));
        privileges.add(Transforms_Screen);
        privileges.add(Privilege_Write_Transforms);
        privileges.add(Privilege_Auto_Create_Transforms);
        privileges.add(Privilege_Transforms_Edit_Columns);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Load_Filters_Screen, privileges));
        privileges.add(Load_Filters_Screen);
        privileges.add(Privilege_Write_Load_Filters);
        privileges.add(Privilege_Filters_Script_Edit);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Extensions_Screen, privileges));
        privileges.add(Extensions_Screen);
        privileges.add(Privilege_Write_Extensions);
        privileges.add(Privilege_Extensions_Script_Edit);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Jobs_Config_Screen, privileges));
        privileges.add(Jobs_Config_Screen);
        privileges.add(Privilege_Write_Jobs);
        privileges.add(Privilege_Jobs_Script_Edit);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Parameters_Screen, privileges));
        privileges.add(Parameters_Screen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Users_Screen, privileges));
        privileges.add(Users_Screen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Roles_Screen, privileges));
        privileges.add(Roles_Screen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(SSO_Screen, privileges));
        privileges.add(SSO_Screen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Mail_Server_Screen, privileges));
        privileges.add(Mail_Server_Screen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Monitors_Config_Screen, privileges));
        privileges.add(Monitors_Config_Screen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Notifications_Screen, privileges));
        privileges.add(Notifications_Screen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(License_Key_Screen, privileges));
        privileges.add(License_Key_Screen);        
        
        //*************** Helptab ******************************
        screens = new ArrayList<ConsoleScreen>();
        // Third tab, with three screens.
        allTabs.add(new ConsoleTab(Help_Tab, screens));
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Rest_Api_Screen, privileges));
        // Help_Tab rides in the REST API screen's list as the tab's first screen.
        privileges.add(Help_Tab);
        privileges.add(Rest_Api_Screen);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Maintenance_Screen, privileges));
        privileges.add(Maintenance_Screen);
        privileges.add(Privilege_Help_Maintenance_Restart);
        privileges.add(Privilege_Help_Maintenance_Upload_Patch);
        privileges.add(Privilege_Help_Maintenance_Delete_Patch);
        
        privileges = new ArrayList<String>();
        screens.add(new ConsoleScreen(Modules_Screen, privileges));
        privileges.add(Modules_Screen);
        
        //*************** Explore Tab ******************************
        screens = new ArrayList<ConsoleScreen>();
        // Fourth tab, holding a single screen.
        allTabs.add(new ConsoleTab(Explore_Tab, screens));
        
        privileges = new ArrayList<String>();
        // The Explore screen's list holds the tab name and five tool privileges. There is no
        // separate screen string, so Explore_Tab stands for both the tab and its screen.
        screens.add(new ConsoleScreen(Explore_Tab, privileges));
        privileges.add(Explore_Tab);
        privileges.add(Explore_SQL_Editor);
        privileges.add(Explore_DB_Import);
        privileges.add(Explore_DB_Export);
        privileges.add(Explore_DB_Fill);
        privileges.add(Explore_DB_Compare);
        
        //*************** Wizard Tab****************
        screens = new ArrayList<ConsoleScreen>();
        // Fifth and last tab, holding only the load data wizard screen.
        allTabs.add(new ConsoleTab(Wizard_Tab, screens));

        privileges = new ArrayList<String>();
        // Here the tab name is added before the screen is built, unlike the other tabs, but the
        // list content reads the same way: tab name, screen name, then actions.
        privileges.add(Wizard_Tab);
        screens.add(new ConsoleScreen(Load_Data_Wizard_Screen, privileges));
        privileges.add(Load_Data_Wizard_Screen);
        // Appends the ten wizard options after the screen name, keeping the array's order.
        for (String priv : Load_Data_Wizard_Privs) {
            privileges.add(priv);
        }
        
        // Holds the Maintenance screen with its three actions, the node terminal, and several
        // Manage and Configure screens. getWritePrivs passes true and false for these, and
        // getReadPrivs passes false and false.
        adminOnlyPrivileges = new ArrayList<String>();
        adminOnlyPrivileges.add(Maintenance_Screen);
        adminOnlyPrivileges.add(Privilege_Help_Maintenance_Restart);
        adminOnlyPrivileges.add(Privilege_Help_Maintenance_Upload_Patch);
        adminOnlyPrivileges.add(Privilege_Help_Maintenance_Delete_Patch);
        adminOnlyPrivileges.add(Privilege_Node_Terminal);
        adminOnlyPrivileges.add(Monitors_Config_Screen);
        adminOnlyPrivileges.add(Notifications_Screen);
        adminOnlyPrivileges.add(Roles_Screen);
        adminOnlyPrivileges.add(Rest_Api_Key_Screen);
        adminOnlyPrivileges.add(Startup_Parameters_Screen);
        adminOnlyPrivileges.add(Users_Screen);
        adminOnlyPrivileges.add(Active_Session_Screen);
        adminOnlyPrivileges.add(Security_Screen);
        
        // Break_Glass is hidden here but is not in adminOnlyPrivileges, so it reaches only the
        // hidden branches of the role methods.
        hiddenPrivileges = new ArrayList<String>();
        hiddenPrivileges.add(Break_Glass);
        
        // Built by hand rather than by walking allTabs, so a privilege added to the tree must also
        // be added here, or the role methods will not produce it. The order follows the tree,
        // except for Startup_Parameters_Screen.
        fullPrivilegesList = new ArrayList<String>();
        fullPrivilegesList.add(Manage_Tab);
        fullPrivilegesList.add(Node_Screen);
        fullPrivilegesList.add(Privilege_Node_Add);
        fullPrivilegesList.add(Privilege_Node_Control_Start_Stop);
        fullPrivilegesList.add(Privilege_Node_Control_Pause_Resume);
        fullPrivilegesList.add(Privilege_Node_Control_Uninstall);
        fullPrivilegesList.add(Privilege_Node_Control_Unlock);
        fullPrivilegesList.add(Privilege_Node_Control_Toggle_Priority);
        fullPrivilegesList.add(Privilege_Node_Registration_Allow_Reject);
        fullPrivilegesList.add(Privilege_Node_Registration_Reopen);
        fullPrivilegesList.add(Privilege_Node_Registration_Unregister);
        fullPrivilegesList.add(Privilege_Node_Send_Sql);
        fullPrivilegesList.add(Privilege_Node_Send_BSH);
        fullPrivilegesList.add(Privilege_Node_Send_Schema);
        fullPrivilegesList.add(Privilege_Node_Send_Config);
        fullPrivilegesList.add(Privilege_Node_Send_Cert);
        fullPrivilegesList.add(Privilege_Node_Test_Connection);
        fullPrivilegesList.add(Privilege_Node_Test_Database);
        fullPrivilegesList.add(Privilege_Node_Terminal);
        fullPrivilegesList.add(Job_Manage_Screen);
        fullPrivilegesList.add(Privilege_Jobs_Start_Stop);
        fullPrivilegesList.add(Privilege_Jobs_Run);
        fullPrivilegesList.add(Installed_Triggers_Screen);
        fullPrivilegesList.add(Privilege_Installed_Triggers_Rebuild_All);
        fullPrivilegesList.add(Privilege_Installed_Triggers_Rebuild);
        fullPrivilegesList.add(Privilege_Installed_Triggers_Drop);
        fullPrivilegesList.add(ConsoleEvents_Screen);
        fullPrivilegesList.add(Outgoing_Loads_Screen);
        fullPrivilegesList.add(Privilege_Load_Data);
        fullPrivilegesList.add(Privilege_Outgoing_Loads_Cancel);
        fullPrivilegesList.add(Incoming_Loads_Screen);
        fullPrivilegesList.add(Privilege_Incoming_Loads_Cancel);
        fullPrivilegesList.add(Outgoing_Batches_Screen);
        fullPrivilegesList.add(Privilege_Outgoing_Batches_Ignore);
        fullPrivilegesList.add(Privilege_Outgoing_Batches_Ignore_Row);
        fullPrivilegesList.add(Privilege_Outgoing_Batches_Resend_As_Reload);
        fullPrivilegesList.add(Privilege_Outgoing_Batches_Clear_Error);
        fullPrivilegesList.add(Privilege_Outgoing_Batches_Clear_Staging);
        fullPrivilegesList.add(Privilege_Outgoing_Batches_Clear_Table_Cache);
        fullPrivilegesList.add(Privilege_Outgoing_Batches_Send_Schema);
        fullPrivilegesList.add(Privilege_Outgoing_Batches_View_Captured_Data);
        fullPrivilegesList.add(Privilege_Outgoing_Batches_View_Sent_Data);
        fullPrivilegesList.add(Privilege_Outgoing_Batches_Download);
        fullPrivilegesList.add(Incoming_Batches_Screen);
        fullPrivilegesList.add(Privilege_Incoming_Batches_Ignore);
        fullPrivilegesList.add(Privilege_Incoming_Batches_Ignore_Row);
        fullPrivilegesList.add(Privilege_Incoming_Batches_Clear_Error);
        fullPrivilegesList.add(Privilege_Incoming_Batches_Clear_Batch);
        fullPrivilegesList.add(Privilege_Incoming_Batches_Clear_Staging);
        fullPrivilegesList.add(Privilege_Incoming_Batches_Clear_Table_Cache);
        fullPrivilegesList.add(Privilege_Incoming_Batches_View_Received_Data);
        fullPrivilegesList.add(Privilege_Incoming_Batches_Download);
        fullPrivilegesList.add(Staging_Area_Screen);
        fullPrivilegesList.add(Privilege_Staging_Area_Clear);
        fullPrivilegesList.add(Privilege_Staging_Area_Test);
        fullPrivilegesList.add(Privilege_Staging_Area_Download);
        fullPrivilegesList.add(Privilege_Staging_Area_Edit);
        fullPrivilegesList.add(Privilege_Staging_Area_Remove);
        fullPrivilegesList.add(Comparison_Screen);
        fullPrivilegesList.add(Privilege_Comparison_Compare);
        fullPrivilegesList.add(Privilege_Comparison_Cancel);
        fullPrivilegesList.add(Active_Session_Screen);
        fullPrivilegesList.add(Processes_Screen);
        fullPrivilegesList.add(Threads_Screen);
        fullPrivilegesList.add(JVM_Screen);
        fullPrivilegesList.add(Monitors_Manage_Screen);
        fullPrivilegesList.add(Security_Screen);
        fullPrivilegesList.add(Break_Glass);
        fullPrivilegesList.add(Rest_Api_Key_Screen);
        fullPrivilegesList.add(Logging_Screen);
        fullPrivilegesList.add(Configure_Tab);
        fullPrivilegesList.add(Canvas_Screen);
        fullPrivilegesList.add(Privilege_Write_Config);
        fullPrivilegesList.add(Overview_Screen);
        fullPrivilegesList.add(Privilege_Overview_Add_Tables_Wizard);
        fullPrivilegesList.add(Privilege_Overview_Import);
        fullPrivilegesList.add(Privilege_Overview_Export);
        fullPrivilegesList.add(Groups_Screen);
        fullPrivilegesList.add(Privilege_Auto_Create_Groups);
        fullPrivilegesList.add(Routers_Screen);
        fullPrivilegesList.add(Channels_Screen);
        fullPrivilegesList.add(Privilege_Auto_Create_Channels);
        fullPrivilegesList.add(Tables_Screen);
        fullPrivilegesList.add(Privilege_Write_Table_Routing_and_Triggers);
        fullPrivilegesList.add(Privilege_Auto_Create_Tables);
        fullPrivilegesList.add(Table_Groups_Screen);
        fullPrivilegesList.add(Privilege_Auto_Create_Table_Group_Hiers);
        fullPrivilegesList.add(Files_Screen);
        fullPrivilegesList.add(Privilege_Write_File_Routing_and_Triggers);
        fullPrivilegesList.add(Privilege_Auto_Create_Files);
        fullPrivilegesList.add(Privilege_File_Sync);
        fullPrivilegesList.add(Conflicts_Screen);
        fullPrivilegesList.add(Transforms_Screen);
        fullPrivilegesList.add(Privilege_Write_Transforms);
        fullPrivilegesList.add(Privilege_Auto_Create_Transforms);
        fullPrivilegesList.add(Privilege_Transforms_Edit_Columns);
        fullPrivilegesList.add(Load_Filters_Screen);
        fullPrivilegesList.add(Privilege_Write_Load_Filters);
        fullPrivilegesList.add(Privilege_Filters_Script_Edit);
        fullPrivilegesList.add(Extensions_Screen);
        fullPrivilegesList.add(Privilege_Write_Extensions);
        fullPrivilegesList.add(Privilege_Extensions_Script_Edit);
        fullPrivilegesList.add(Jobs_Config_Screen);
        fullPrivilegesList.add(Privilege_Write_Jobs);
        fullPrivilegesList.add(Privilege_Jobs_Script_Edit);
        fullPrivilegesList.add(Parameters_Screen);
        fullPrivilegesList.add(Users_Screen);
        fullPrivilegesList.add(Roles_Screen);
        fullPrivilegesList.add(SSO_Screen);
        fullPrivilegesList.add(Mail_Server_Screen);
        fullPrivilegesList.add(Monitors_Config_Screen);
        fullPrivilegesList.add(Notifications_Screen);
        fullPrivilegesList.add(License_Key_Screen);
        fullPrivilegesList.add(Help_Tab);
        fullPrivilegesList.add(Rest_Api_Screen);
        // Startup Parameters is added here, after Help_Tab and Rest_Api_Screen, although its
        // screen is in the Manage tab; role results therefore list it in this position.
        fullPrivilegesList.add(Startup_Parameters_Screen);
        fullPrivilegesList.add(Maintenance_Screen);
        fullPrivilegesList.add(Privilege_Help_Maintenance_Restart);
        fullPrivilegesList.add(Privilege_Help_Maintenance_Upload_Patch);
        fullPrivilegesList.add(Privilege_Help_Maintenance_Delete_Patch);
        fullPrivilegesList.add(Modules_Screen);
        fullPrivilegesList.add(Explore_Tab);
        fullPrivilegesList.add(Explore_SQL_Editor);
        fullPrivilegesList.add(Explore_DB_Import);
        fullPrivilegesList.add(Explore_DB_Export);
        fullPrivilegesList.add(Explore_DB_Fill);
        fullPrivilegesList.add(Explore_DB_Compare);
        fullPrivilegesList.add(Wizard_Tab);
        fullPrivilegesList.add(Load_Data_Wizard_Screen);
        // The same ten wizard strings, in the same order, as in the wizard screen's list.
        for (String priv : Load_Data_Wizard_Privs) {
            fullPrivilegesList.add(priv);
        }
       
        // Holds the Manage tab entries except Active_Session_Screen and
        // Privilege_Comparison_Cancel, plus the Maintenance screen with its actions,
        // Modules_Screen, all Explore entries and Load_Data_Wizard_Screen. It has no Configure tab
        // entries, no Help_Tab, Rest_Api_Screen or Wizard_Tab, and none of the wizard option
        // strings.
        remoteWritePrivileges = new ArrayList<String>();
        remoteWritePrivileges.add(Manage_Tab);
        remoteWritePrivileges.add(Node_Screen);
        remoteWritePrivileges.add(Privilege_Node_Add);
        remoteWritePrivileges.add(Privilege_Node_Control_Start_Stop);
        remoteWritePrivileges.add(Privilege_Node_Control_Pause_Resume);
        remoteWritePrivileges.add(Privilege_Node_Control_Uninstall);
        remoteWritePrivileges.add(Privilege_Node_Control_Unlock);
        remoteWritePrivileges.add(Privilege_Node_Control_Toggle_Priority);
        remoteWritePrivileges.add(Privilege_Node_Registration_Allow_Reject);
        remoteWritePrivileges.add(Privilege_Node_Registration_Reopen);
        remoteWritePrivileges.add(Privilege_Node_Registration_Unregister);
        remoteWritePrivileges.add(Privilege_Node_Send_Sql);
        remoteWritePrivileges.add(Privilege_Node_Send_BSH);
        remoteWritePrivileges.add(Privilege_Node_Send_Schema);
        remoteWritePrivileges.add(Privilege_Node_Send_Config);
        remoteWritePrivileges.add(Privilege_Node_Send_Cert);
        remoteWritePrivileges.add(Privilege_Node_Test_Connection);
        remoteWritePrivileges.add(Privilege_Node_Test_Database);
        remoteWritePrivileges.add(Privilege_Node_Terminal);
        remoteWritePrivileges.add(Job_Manage_Screen);
        remoteWritePrivileges.add(Privilege_Jobs_Start_Stop);
        remoteWritePrivileges.add(Privilege_Jobs_Run);
        remoteWritePrivileges.add(Installed_Triggers_Screen);
        remoteWritePrivileges.add(Privilege_Installed_Triggers_Rebuild_All);
        remoteWritePrivileges.add(Privilege_Installed_Triggers_Rebuild);
        remoteWritePrivileges.add(Privilege_Installed_Triggers_Drop);
        remoteWritePrivileges.add(ConsoleEvents_Screen);
        remoteWritePrivileges.add(Outgoing_Loads_Screen);
        remoteWritePrivileges.add(Privilege_Load_Data);
        remoteWritePrivileges.add(Privilege_Outgoing_Loads_Cancel);
        remoteWritePrivileges.add(Incoming_Loads_Screen);
        remoteWritePrivileges.add(Privilege_Incoming_Loads_Cancel);
        remoteWritePrivileges.add(Outgoing_Batches_Screen);
        remoteWritePrivileges.add(Privilege_Outgoing_Batches_Ignore);
        remoteWritePrivileges.add(Privilege_Outgoing_Batches_Ignore_Row);
        remoteWritePrivileges.add(Privilege_Outgoing_Batches_Resend_As_Reload);
        remoteWritePrivileges.add(Privilege_Outgoing_Batches_Clear_Error);
        remoteWritePrivileges.add(Privilege_Outgoing_Batches_Clear_Staging);
        remoteWritePrivileges.add(Privilege_Outgoing_Batches_Clear_Table_Cache);
        remoteWritePrivileges.add(Privilege_Outgoing_Batches_Send_Schema);
        remoteWritePrivileges.add(Privilege_Outgoing_Batches_View_Captured_Data);
        remoteWritePrivileges.add(Privilege_Outgoing_Batches_View_Sent_Data);
        remoteWritePrivileges.add(Privilege_Outgoing_Batches_Download);
        remoteWritePrivileges.add(Incoming_Batches_Screen);
        remoteWritePrivileges.add(Privilege_Incoming_Batches_Ignore);
        remoteWritePrivileges.add(Privilege_Incoming_Batches_Ignore_Row);
        remoteWritePrivileges.add(Privilege_Incoming_Batches_Clear_Error);
        remoteWritePrivileges.add(Privilege_Incoming_Batches_Clear_Batch);
        remoteWritePrivileges.add(Privilege_Incoming_Batches_Clear_Staging);
        remoteWritePrivileges.add(Privilege_Incoming_Batches_Clear_Table_Cache);
        remoteWritePrivileges.add(Privilege_Incoming_Batches_View_Received_Data);
        remoteWritePrivileges.add(Privilege_Incoming_Batches_Download);
        remoteWritePrivileges.add(Staging_Area_Screen);
        remoteWritePrivileges.add(Privilege_Staging_Area_Clear);
        remoteWritePrivileges.add(Privilege_Staging_Area_Test);
        remoteWritePrivileges.add(Privilege_Staging_Area_Download);
        remoteWritePrivileges.add(Privilege_Staging_Area_Edit);
        remoteWritePrivileges.add(Privilege_Staging_Area_Remove);
        remoteWritePrivileges.add(Comparison_Screen);
        remoteWritePrivileges.add(Privilege_Comparison_Compare);
        remoteWritePrivileges.add(Processes_Screen);
        remoteWritePrivileges.add(Threads_Screen);
        remoteWritePrivileges.add(JVM_Screen);
        remoteWritePrivileges.add(Monitors_Manage_Screen);
        remoteWritePrivileges.add(Security_Screen);
        remoteWritePrivileges.add(Break_Glass);
        remoteWritePrivileges.add(Rest_Api_Key_Screen);
        remoteWritePrivileges.add(Startup_Parameters_Screen);
        remoteWritePrivileges.add(Logging_Screen);
        remoteWritePrivileges.add(Maintenance_Screen);
        remoteWritePrivileges.add(Privilege_Help_Maintenance_Restart);
        remoteWritePrivileges.add(Privilege_Help_Maintenance_Upload_Patch);
        remoteWritePrivileges.add(Privilege_Help_Maintenance_Delete_Patch);
        remoteWritePrivileges.add(Modules_Screen);
        remoteWritePrivileges.add(Explore_Tab);
        remoteWritePrivileges.add(Explore_SQL_Editor);
        remoteWritePrivileges.add(Explore_DB_Import);
        remoteWritePrivileges.add(Explore_DB_Export);
        remoteWritePrivileges.add(Explore_DB_Fill);
        remoteWritePrivileges.add(Explore_DB_Compare);
        // Only the wizard screen itself is added; Wizard_Tab and the ten option strings are left
        // out.
        remoteWritePrivileges.add(Load_Data_Wizard_Screen);
        
        // The keys are literal copies of Installed_Triggers_Screen, its three actions,
        // Tables_Screen and Files_Screen. The values are labels only and are never used as
        // privilege keys in this class.
        displayNameMap.put("Installed Triggers Screen", "Table Capture Screen");
        displayNameMap.put("Rebuild all Triggers", "Reconfigure all Tables");
        displayNameMap.put("Rebuild Triggers", "Reconfigure Tables");
        displayNameMap.put("Drop Triggers", "Inactivate Capture");
        displayNameMap.put("Table Triggers/Routers Screen", "Table Capture/Routers Screen");
        displayNameMap.put("File Triggers/Routers Screen", "File Capture/Routers Screen");
    }
    
    /**
     * Returns the live static list, not a copy, so any change a caller makes to it is seen by
     * every later caller.
     */
    static public List<ConsoleTab> getFullTabs() {
        return allTabs;
    }
    
    /**
     * Returns the shared list itself. Adding to it or removing from it changes how getWritePrivs
     * and getReadPrivs flag that string on every later call.
     */
    static public List<String> getAdminOnlyPrivs() {
        return adminOnlyPrivileges;
    }
    
    /**
     * Returns the shared list, which all three role methods consult on each call, so a change made
     * through this getter alters their later results.
     */
    static public List<String> getHiddenPrivileges() {
        return hiddenPrivileges;
    }
    
    /**
     * The role methods iterate this same list object, so their output follows any change a caller
     * makes to it.
     */
    static public List<String> getFullPrivilegesList() {
        return fullPrivilegesList;
    }   
    
    /**
     * Returns the shared list itself rather than a copy.
     */
    static public List<String> getRemoteWritePrivileges() {
        return remoteWritePrivileges;
    }
    
    /**
     * Builds a new list with one "ADMIN" ConsolePrivilege per fullPrivilegesList entry, in that
     * order. Only hidden status decides the arguments, so admin-only entries are treated like
     * ordinary ones. For example, Break_Glass gives ("ADMIN", "Break Glass", false, false), and
     * Users_Screen gives ("ADMIN", "Users Screen", false, true).
     */
    static public List<ConsolePrivilege> getAdminPrivs() {
        List<ConsolePrivilege> adminPrivs = new ArrayList<>();
        for (String priv : getFullPrivilegesList()) {
            // List.contains scans the hidden list linearly for each entry, so the cost grows with
            // the product of the two list sizes.
            if (getHiddenPrivileges().contains(priv)) {
                adminPrivs.add(new ConsolePrivilege("ADMIN", priv, false, false));
            } else {
                // Every non-hidden entry, admin-only ones included, goes through this branch.
                adminPrivs.add(new ConsolePrivilege("ADMIN", priv, false, true));
            }
        }
        return adminPrivs;
    }
    
    /**
     * Builds a new list with one "WRITE" ConsolePrivilege per fullPrivilegesList entry, choosing
     * among three argument pairs: hidden gives false and false, admin-only gives true and false,
     * and anything else gives false and true.
     */
    static public List<ConsolePrivilege> getWritePrivs() {
        List<ConsolePrivilege> writePrivs = new ArrayList<>();
        for (String priv : getFullPrivilegesList()) {
            // Hidden is tested first, so a string in both sets would get the hidden pair.
            // Break_Glass is currently only hidden, so it stops here with ("WRITE", "Break Glass",
            // false, false).
            if (getHiddenPrivileges().contains(priv)) {
                writePrivs.add(new ConsolePrivilege("WRITE", priv, false, false));
            } else if (getAdminOnlyPrivs().contains(priv)) {
                writePrivs.add(new ConsolePrivilege("WRITE", priv, true, false));
            } else {
                writePrivs.add(new ConsolePrivilege("WRITE", priv, false, true));
            }
        }
        return writePrivs;
    }
    
    /**
     * Builds a new list with one "READ" ConsolePrivilege per fullPrivilegesList entry, with only
     * two outcomes and no entry getting true as its fourth argument. For example, Security_Screen,
     * which is admin-only, gives ("READ", "Security Screen", false, false), and Logging_Screen
     * gives ("READ", "Logging Screen", true, false).
     */
    static public List<ConsolePrivilege> getReadPrivs() {
        List<ConsolePrivilege> readPrivs = new ArrayList<>();
        for (String priv : getFullPrivilegesList()) {
            // Hidden and admin-only strings share one branch here, unlike in getWritePrivs, so
            // their relative order does not matter.
            if (getHiddenPrivileges().contains(priv) || getAdminOnlyPrivs().contains(priv)) {
                readPrivs.add(new ConsolePrivilege("READ", priv, false, false));
            } else {
                readPrivs.add(new ConsolePrivilege("READ", priv, true, false));
            }
        }
        return readPrivs;
    }
 
    /**
     * Looks the string up in displayNameMap and returns the input unchanged when there is no
     * entry. "Drop Triggers" gives "Inactivate Capture", while "Nodes Screen" gives "Nodes
     * Screen". Matching is exact, so "drop triggers" comes back as itself; a null argument finds
     * no entry in the HashMap and returns null.
     */
    static public String getDisplayName(String privilege) {
        return displayNameMap.getOrDefault(privilege, privilege);
    }
    
    /**
     * Returns a new, empty, modifiable ArrayList on every call and neither reads nor changes any
     * field of the class.
     */
    static public List<String> refreshList() {
        return new ArrayList<>();
    }
}
