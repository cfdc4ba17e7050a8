/*
 * Builds an abstract resource bundle whose keys are the English texts held by the public String
 * constants below, and each text is also its own default value. The constructor reads every public
 * field of Messages whose type can hold a String, using reflection, and stores each text in the
 * messages map mapped to itself. A subclass constructor runs afterwards and can replace values
 * through overrideProperty. ListResourceBundle gets the pairs from getContents and builds its
 * lookup from them, so every replacement has to happen before the first query. Because the map is
 * keyed by text, constants with equal text share one entry and one translation. Every constant
 * built only from literals is a compile-time constant that the compiler copies into the classes
 * that use it, while AboutPanel_Copyright calls Version.getBuildYear and so gets its value when
 * this class is initialized.
 */
package com.norsator.symmetric.console.ui.i18n;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.ListResourceBundle;

import org.norsator.symmetric.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class is abstract, so it is used only through a subclass, and every subclass constructor
 * runs this constructor first. Construction runs in a fixed order: the ListResourceBundle
 * constructor, then the field initializer that creates the map, then the reflective scan in the
 * Messages constructor, then the subclass body with its overrides. So the map is never null during
 * the scan. The keys this bundle reports through handleKeySet are the distinct constant texts plus
 * any extra keys added by overrides, each listed once.
 */
abstract public class Messages extends ListResourceBundle implements Serializable {

    /**
     * Only the messages map is serialized with an instance. ListResourceBundle is not
     * Serializable, so on deserialization its state is rebuilt through its no-arg constructor, and
     * the lookup table is rebuilt from getContents. The Messages constructor does not run on
     * deserialization. Keep this value stable if serialized bundles must stay readable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * This is static and package-private, so it is neither serialized nor picked up by getFields
     * in the constructor.
     */
    final static Logger logger = LoggerFactory.getLogger(Messages.class);

    /**
     * The map is keyed by English text, not by constant name. It must never hold a null key or
     * value: ListResourceBundle throws NullPointerException when it builds its lookup from a pair
     * containing null. Subclasses can write to it directly, and the same rule applies to them.
     */
    protected HashMap<String, String> messages = new HashMap<String, String>();

    /**
     * This fills the map with one identity entry per distinct public String constant, for example
     * "Cancel" -> "Cancel". Subclass constructors run after this body, so any overrideProperty
     * calls they make replace these defaults.
     */
    protected Messages() {
        // The scan uses the literal Messages.class, not getClass(). Public String constants
        // declared only in a subclass are therefore not collected, and a subclass that adds text
        // must add it to the map itself.
        Class consoleMessagesClass = Messages.class;
        // getFields returns public fields only, including static and inherited ones, in no
        // particular order. The private serialVersionUID, the package-private logger and the
        // protected map are all left out. Order does not matter here because each key maps to
        // itself.
        Field[] fields = consoleMessagesClass.getFields();
        // The loop visits each public field once. Several fields can carry the same text, so the
        // map ends up with fewer entries than there are matching fields. For example, Download,
        // Button_Download and Diagnostic_BandwidthPull all hold "Download" and leave one key
        // behind.
        for (Field f : fields) {
            // This test passes for any field whose declared type can hold a String, such as
            // String, Object, CharSequence or Serializable. A public field of any other type, such
            // as an int, is skipped.
            if (f.getType().isInstance("")) {
                // The try sits inside the loop. A field that cannot be read loses only its own
                // entry, and the scan goes on with the remaining fields.
                try {
                    // The fields are static, so the receiver passed to get is ignored. Key and
                    // value are the same text, so constants that share text collapse into a single
                    // entry. For example, Button_Import and Button_DbImport both map to "Import"
                    // and form one entry.
                    messages.put((String) f.get(this), (String) f.get(this));
                } catch (IllegalAccessException e) {
                    // Field.get declares this checked exception, so it must be caught. A field
                    // that fails here is logged only at debug level and is missing from the
                    // bundle, and a later getString for that text throws MissingResourceException
                    // unless a parent bundle supplies it.
                    if (logger.isDebugEnabled()) {
                        // The isDebugEnabled guard avoids building the concatenated message when
                        // debug output is off. The field name is logged because the text that
                        // would have been the key could not be read.
                        logger.debug("Unable to load message with key: " + f.getName());
                    }
                }
            }
        }
    }

    /**
     * This replaces the value stored under an English key, or adds a new entry if the key is
     * absent. The key must match the constant's text exactly, including punctuation, trailing
     * spaces and line breaks, so pass the constant itself, e.g. overrideProperty(Button_Cancel,
     * "Annuler"). Every constant that shares that text receives the new value. Call it before the
     * bundle is first queried: ListResourceBundle builds its lookup from getContents once and
     * keeps it, so later changes are not seen. Null for either argument is stored without
     * complaint but causes a NullPointerException when the lookup is built.
     */
    protected void overrideProperty(String key, String value) {
        // HashMap.put overwrites without complaint and its returned old value is dropped here, so
        // the caller gets no sign of whether a default existed. Two calls with the same key leave
        // only the second value, and getString then returns that value for every constant holding
        // the key.
        messages.put(key, value);
    }

    /**
     * This method must return an array containing contents for this
     * <code>ListResourceBundle</code>. Each item in the array is a pair of
     * objects. The first element of each pair is the key, which must be a
     * <code>String</code>, and the second element is the value associated with
     * that key.
     * 
     * @return an array containing contents for this <code>ResourceBundle</code>
     */
    @Override
    protected Object[][] getContents() {
        // This holds one row per map entry, and each row is {key, value}. For a map of
        // {"All"->"All", "Local"->"Local"} the result is a 2x2 array. An empty map gives a
        // zero-row array, which ListResourceBundle accepts as an empty bundle.
        Object[][] temp = new Object[messages.size()][2];
        // count is the next free row. The loop visits exactly messages.size() keys, so count ends
        // equal to the array length and no row is left holding nulls.
        int count = 0;
        // Rows come out in HashMap iteration order, which has no meaning. The map must not change
        // while this loop runs, because HashMap's iterator is fail-fast.
        for (String key : messages.keySet()) {
            // ListResourceBundle requires column 0 to be a String, and the map's key type
            // guarantees that.
            temp[count][0] = key;
            // The post-increment sits on the value assignment so that the key and value of each
            // entry land in the same row before the index advances.
            temp[count++][1] = messages.get(key);
        }
        // Every call builds a new array that shares only String references with the map, so
        // changing the returned array never changes the map.
        return temp;
    }

    /**
     * The key and default value are the bare placeholder "%s". Formatted with a single argument,
     * it yields that argument as text, and a translation that adds words around the placeholder
     * changes the output everywhere this key is used.
     */
    public final static String Message = "%s";

    /*
     * Term Labels
     */
    public final static String SymmetricDS_Pro = "SymmetricDS Pro";

    /**
     * With no override, getString("All") returns "All", because the constructor stores each text
     * as its own value. A subclass that overrides nothing therefore yields the English text for
     * every key.
     */
    public final static String All = "All";

    /**
     * Keys are compared with String.equals and so are case-sensitive. This entry answers to
     * "Local" and not to "local" or "LOCAL".
     */
    public final static String Local = "Local";

    /**
     * The singular and plural forms are separate keys, so a translation has to supply Channel and
     * Channels one by one. Nothing here derives a plural from a singular.
     */
    public final static String Channel = "Channel";

    public final static String Channels = "Channels";

    /**
     * NodeSetupWizard_DatabaseSettings_DatabaseType and DatabasePanel_Title hold the same text.
     * All three resolve through this one entry, and a single override relabels all of them at
     * once.
     */
    public final static String Database = "Database";

    public final static String Filter = "Filter";

    public final static String Idle = "Idle";

    /**
     * Button_LinkRouters and NodeGroupLink_DataEventAction also hold "Link". One override
     * therefore changes this term, that button and that column heading together, and they cannot
     * be worded apart while their texts match.
     */
    public final static String Link = "Link";

    public final static String Node = "Node";

    /**
     * ManageScreen_Menu_Operations_Nodes has the same text, so the menu item and this term share
     * one translation.
     */
    public final static String Nodes = "Nodes";

    /**
     * The key is the text "Group", not the constant's name. overrideProperty("NodeGroup", ...)
     * would add an entry that nothing looks up, so pass the constant itself.
     */
    public final static String NodeGroup = "Group";

    /**
     * As with NodeGroup, the key is the shorter text "Groups" and not the constant's name.
     */
    public final static String NodeGroups = "Groups";

    /**
     * Without a colon this key stays separate from Diagnostic_Attribute_Grouplink, whose text is
     * "Group Link:" with a colon.
     */
    public final static String NodeGroupLink = "Group Link";

    public final static String NodeGroupLinks = "Group Links";

    public final static String Parameter = "Parameter";

    public final static String Parameters = "Parameters";

    /**
     * Extension_Title and HelpScreen_Menu_Help_Extensions also hold "Extensions" and resolve
     * through this one entry.
     */
    public final static String Extensions = "Extensions";

    /**
     * Job_Title and ManageScreen_Menu_Operations_Jobs hold the same text, so the three share one
     * translation.
     */
    public final static String Jobs = "Jobs";

    public final static String Paused = "Paused";

    public final static String Router = "Router";

    public final static String Routers = "Routers";

    /**
     * The key is "Table Routing". Nothing ties it to Routers or to the constant's own name.
     */
    public final static String TableRouters = "Table Routing";

    public final static String Grouplets = "Grouplets";

    /**
     * ConfigScreen_Monitors and ManageScreen_Menu_System_Monitors hold "Monitors" as well and
     * resolve through this entry.
     */
    public final static String Monitors = "Monitors";

    public final static String Running = "Running";

    /**
     * The name and the key differ. Lookups and overrides must use "Rows Returned".
     */
    public final static String Displayed = "Rows Returned";

    /**
     * The underscore exists only in the constant's name. The key is "Limited To" with a space.
     */
    public final static String Limited_To = "Limited To";

    public final static String Schema = "Schema";

    public final static String Catalog = "Catalog";

    /**
     * NodePanel_Stopped has the same text and therefore gets the same translation.
     */
    public final static String Stopped = "Stopped";

    /**
     * This one-word status is its own key. ConsoleApplication_Starting is a longer text and a
     * separate entry, so overriding one leaves the other untouched.
     */
    public final static String Starting = "Starting";

    public final static String Conflicts = "Conflicts";

    public final static String LoadFilters = "Load Filters";

    public final static String Transform = "Transform";

    public final static String Transforms = "Transforms";

    public final static String Trigger = "Trigger";

    /**
     * Trigger is just "Trigger", so this plural does not differ by a final s. Each key must be
     * matched exactly as written.
     */
    public final static String Triggers = "Table Triggers";

    public final static String FileTrigger = "File Trigger";

    public final static String FileTriggers = "File Triggers";

    public final static String FileRouters = "File Routing";

    /**
     * Plain "Unrouted" is a different key from "<Unrouted>" in OutgoingBatchPanel_Unrouted and
     * from "Unrouted Rows" in UnRoutedRows.
     */
    public final static String Unrouted = "Unrouted";

    /**
     * MailServerEditPanel_User holds the same text and shares this entry.
     */
    public final static String User = "User";

    /**
     * User_Role holds the same text and shares this entry.
     */
    public final static String Role = "Role";

    /**
     * Diagnostic_Attribute_Value, Parameter_Value and Event_Value hold "Value" too, so four
     * constants answer to this one entry.
     */
    public final static String Value = "Value";

    /*
     * Term Labels
     */
    public final static String Version_2 = "Version";

    /**
     * Button_Download and Diagnostic_BandwidthPull hold the same text. While all three stay
     * "Download", a translation cannot word the bandwidth heading differently from this term or
     * from the button.
     */
    public final static String Download = "Download";

    public final static String Activity = "Activity";

    /**
     * The spaces between the words are part of the key. An override keyed "FailOnError" would add
     * a new entry and leave this one as it is.
     */
    public final static String FailOnError = "Fail On Error";

    public final static String Events = "Events";

    /*
     * Checkbox Labels
     */
    public final static String ShowAllChannels = "Show All Channels";

    /*
     * Field Validation Messages
     */
    public final static String InvalidInteger = "Value must be an integer";

    /**
     * The closing period is part of the key. An override written without it creates a separate
     * entry and leaves this one unchanged.
     */
    public final static String Beanshell_Script_Valid = "Valid Bean Shell script.";

    public final static String Beanshell_Script_Invalid = "Invalid Bean Shell script.";

    public final static String Java_Code_Valid = "Valid Java code.";

    public final static String Java_Code_Invalid = "Invalid Java code.";

    /*
     * Checkbox Labels
     */
    public final static String Checkbox_ShowAll = "Show built-in extensions also";

    /**
     * SqlExporerPanel_ConfigureSettingsDialog_ResultsAsText holds identical text and shares this
     * entry.
     */
    public final static String Checkbox_ResultsAsText = "Results As Text";

    /**
     * SqlExporerPanel_RunAsScript holds "Run as script" in lower case. Under case-sensitive lookup
     * that is a separate key with its own translation.
     */
    public final static String Checkbox_RunAsScript = "Run As Script";

    public final static String Checkbox_AutoCommit = "Auto Commit";

    public final static String Checkbox_AutoRefresh = "Auto Refresh";

    /**
     * The key is "Log Sync Details", which is not built from the constant's name.
     */
    public final static String Checkbox_ViewSyncDetails = "Log Sync Details";

    /**
     * The key spells "Sql" with lower-case letters. An override keyed with "SQL" in capitals would
     * not replace it.
     */
    public final static String Checkbox_ViewSqlDetails = "Log Sql Details";

    /*
     * Common Button Labels
     */
    public final static String Button_Set = "Set";

    public final static String Button_Remove = "Remove";

    public final static String Button_Resolve = "Resolve";

    /**
     * This shares the text "Clear" with Button_Notification_Clear, so both are one bundle entry
     * and one override renames both buttons.
     */
    public final static String Button_Clear = "Clear";

    public final static String Button_Next = "Next";

    public final static String Button_Previous = "Previous";

    public final static String Button_Finish = "Finish";

    public final static String Button_No = "No";

    /**
     * AbstractTriggerRouterEditPanel_ConfirmDialog_Yes has the same text, so the two share a
     * bundle entry.
     */
    public final static String Button_Yes = "Yes";

    public final static String Button_Allow = "Allow";

    public final static String Button_Apply = "Apply";

    /**
     * Diagnostic_BandwidthPush holds "Upload" as well, so the button and the bandwidth label share
     * a translation.
     */
    public final static String Button_Upload = "Upload";

    public final static String Button_Download = "Download";

    public final static String Button_Up = "Up";

    public final static String Button_Down = "Down";

    /**
     * The three ASCII periods are part of the key. An override that uses a single ellipsis
     * character would not match and would add a separate entry.
     */
    public final static String Button_AutoCreate = "Auto Create...";

    public final static String Button_LinkRouters = "Link";

    public final static String Button_EditColumns = "Edit Columns";

    public final static String Button_EditScripts = "Edit Scripts";

    /**
     * "Edit Script" and "Edit Scripts" differ by one letter and are separate entries, so each
     * needs its own translation.
     */
    public final static String Button_EditScript = "Edit Script";

    public final static String Button_EditPrivileges = "Edit Privileges";

    public final static String Button_ResetTwoFactorAuth = "Reset 2FA";

    public final static String Button_VerifyEmail = "Verify Email Address";

    public final static String Button_ChangeEmail = "Change Email";

    public final static String Button_ViewPrivileges = "View Privileges";

    public final static String Button_LinkTriggers = "Link Triggers";

    public final static String Button_LinkFiles = "Link Files";

    public final static String Button_LinkTriggerRouters = "Link Trigger Routers";

    public final static String Button_LinkExternalIds = "Link External Ids";

    /**
     * DbFillDialog_Confirm_Cancel_Caption holds the same text. One override relabels this button
     * and the fill dialog's cancel caption together.
     */
    public final static String Button_Cancel = "Cancel";

    public final static String Button_Close = "Close";

    public final static String Button_Continue = "Continue";

    public final static String Button_Customize = "Customize";

    public final static String Button_Delete = "Delete";

    public final static String Button_Edit = "Edit";

    /**
     * ExportPanel_Title, SqlExporerPanel_Export and ConfigScreen_Menu_Synchronization_Export hold
     * the same text and resolve through this one entry.
     */
    public final static String Button_Export = "Export";

    /**
     * Besides Button_DbImport, ImportPanel_Title, SqlExporerPanel_Import and
     * ConfigScreen_Menu_Synchronization_Import also hold "Import", so five constants share this
     * entry.
     */
    public final static String Button_Import = "Import";

    public final static String Button_Reject = "Reject";

    public final static String Button_Reopen = "Reopen";

    /**
     * This has the same text as Button_Import, so both constants are a single bundle entry. They
     * cannot be translated differently while both hold "Import".
     */
    public final static String Button_DbImport = "Import";

    /**
     * DbFillDialog_Confirm_Ok_Caption holds the same text, periods included, and shares this
     * entry.
     */
    public final static String Button_DbFill = "Fill...";

    public final static String Button_InstallLicense = "Install License...";

    /**
     * Menu_Manage and ManageScreen_Menu_Manage hold "Manage" too and share this entry.
     */
    public final static String Button_Manage = "Manage";

    /**
     * The status constant New holds the same text, so the button label and the status word cannot
     * be translated apart.
     */
    public final static String Button_New = "New";

    /**
     * Diagnostic_Success holds "OK" as well and shares this entry. The status constant Ok differs
     * in case and is a separate key.
     */
    public final static String Button_Okay = "OK";

    public final static String Button_Add = "Add";

    /**
     * A one-character key such as "+" goes through the same lookup as any other text, and a
     * subclass may map it to a different symbol.
     */
    public final static String Button_Plus = "+";

    public final static String Button_Minus = "-";

    /**
     * The trailing periods make "Add..." a different key from "Add" in Button_Add.
     */
    public final static String Button_AddNode = "Add...";

    public final static String Button_LoadData = "Load Data...";

    public final static String Button_Refresh = "Refresh";

    public final static String Button_SQL_Script = "SQL Script";

    public final static String Button_Table_Schema = "Table Schema";

    public final static String Button_Table_Data = "Table Data";

    public final static String Button_BSH_Script = "BSH Script";

    public final static String Button_Control = "Control";

    public final static String Button_Initial_Load = "Initial Load";

    public final static String Button_Send_Load_To = "Send Load To";

    /**
     * "Send Load To" and "Send Partial Load To" are distinct keys despite their shared words. Each
     * is replaced only by an override with its exact text, and the receive labels pair the same
     * way.
     */
    public final static String Button_Send_Partial_Load_To = "Send Partial Load To";

    public final static String Button_Receive_Partial_Load_From = "Receive Partial Load From";

    public final static String Button_Receive_Load_From = "Receive Load From";

    public final static String Button_Registration = "Registration";

    public final static String Button_Dismiss = "Dismiss";

    public final static String Button_Unlock = "Unlock";

    public final static String Button_Config = "Configuration";

    public final static String Button_Unregister = "Unregister";

    public final static String Button_Upgrade = "Upgrade";

    public final static String Button_Install = "Install";

    public final static String Button_Uninstall = "Uninstall";

    /**
     * NodeSetupWizard_DatabaseSettings_LoadOnlySaveButton holds "Save" too and shares this entry.
     */
    public final static String Button_Save = "Save";

    /**
     * The lower-case "and" is part of the key, so "Save And Close" would be a different entry.
     */
    public final static String Button_Save_And_Close = "Save and Close";

    public final static String Button_SelectAll = "Select All";

    public final static String Button_ShowAll = "Show All";

    public final static String Button_SelectNone = "Select None";

    public final static String Button_Start = "Start";

    public final static String Button_Send = "Send";

    public final static String Button_Stop = "Stop";

    public final static String Button_Interrupt = "Interrupt";

    public final static String Button_Disconnect = "Disconnect";

    public final static String Button_RunNow = "Run Now";

    public final static String Button_RebuildAll = "Rebuild All";

    /**
     * The key is only "Drop", and no other constant in this class holds it. An override of that
     * word affects this button alone.
     */
    public final static String Button_DropTriggers = "Drop";

    public final static String Button_Rebuild = "Rebuild";

    public final static String Button_Test = "Test";

    /**
     * Node_Diagnostic holds the same text and shares this entry.
     */
    public final static String Button_Test_Connection = "Test Connection";

    /**
     * MailServerEditPanel_Send_Test holds the same text and shares this entry.
     */
    public final static String Button_Test_Email = "Send Test Email";

    public final static String Button_Validate = "Validate";

    public final static String Button_View = "View";

    public final static String Button_View_Text = "View Text";

    public final static String Button_UserOptions = "User Options";

    public final static String Button_Logout = "Logout";

    public final static String Button_ChangePassword = "Change Password";

    public final static String Button_Select_Import_File = "Select File";

    public final static String Button_Insert = "Insert";

    /**
     * The key "More Help" is separate from "Help" in Menu_Help and from the show and hide labels
     * below.
     */
    public final static String Button_Help = "More Help";

    /**
     * The show and hide texts are separate keys, so a toggle that switches between them needs both
     * translated. The advanced-options pair below works the same way.
     */
    public final static String Button_Help_Show = "Show Help";

    public final static String Button_Help_Hide = "Hide Help";

    public final static String Button_Advanced_Show = "Show Advanced Options";

    public final static String Button_Advanced_Hide = "Hide Advanced Options";

    public final static String Button_Auto_Register = "Turn On Auto Registration";

    public final static String Button_AutoFix = "Fix";

    /**
     * This has the same text as Button_Clear, and the two share one entry.
     */
    public final static String Button_Notification_Clear = "Clear";

    /**
     * SqlExporerPanel_ConfigureSettingsDialog_Title and SqlExporerPanel_Settings hold the same
     * text and share this entry.
     */
    public final static String Button_Notification_Settings = "Settings";

    public final static String Button_Notification_Restore = "Restore";

    public final static String Button_TryAgain = "Try Again";

    public final static String Button_DownloadLog = "Download Log";

    /*
     * ConsoleApplication Messages
     */
    public final static String ConsoleApplication_Welcome = "Welcome, ";

    public final static String ConsoleApplication_Starting = "Starting SymmetricDS";

    public final static String ConsoleApplication_Logout = "Logging Off";

    /**
     * The two spaces after the first period belong to the key, so an override must include both to
     * replace it.
     */
    public final static String ConsoleApplication_NoUsersConfiguredYet = "There are no users configured yet.  Please setup an administrator user.";

    /*
     * Monitor Event Messages
     */
    public final static String ExtractedBytes = "Extracted Bytes";

    /**
     * The trailing space is part of the key. An override must include it, or it adds a new entry
     * instead of replacing this one.
     */
    public final static String SentBytes = "Sent Bytes ";

    /**
     * As with SentBytes, the trailing space belongs to the key.
     */
    public final static String LoadedBytes = "Loaded Bytes ";

    public final static String RoutedEvents = "Routed Events";

    public final static String ExtractedRows = "Extracted Rows";

    public final static String ExtractedErrors = "Extracted Errors";

    public final static String LoadedRows = "Loaded Rows";

    public final static String LoadedErrors = "Loaded Errors";

    /**
     * The key is "Routed Rows", not "Routed", so it is unrelated to the Routed status words
     * elsewhere.
     */
    public final static String Routed = "Routed Rows";

    /**
     * This key, "Unrouted Rows", is distinct from the one-word term in Unrouted.
     */
    public final static String UnRoutedRows = "Unrouted Rows";

    public final static String SentRows = "Sent Rows";

    public final static String SentErrors = "Sent Errors";

    /*
     * Monitor Event Messages
     */
    public final static String AverageClientPullTime = "Avg. Client Pull Service Time";

    /**
     * The period in the abbreviation "Avg." is part of the key. The push and pull service-time
     * labels differ only in that word.
     */
    public final static String AverageClientPushTime = "Avg. Client Push Service Time";

    public final static String ClientPulls = "Client Pulls Serviced";

    public final static String ClientPushes = "Client Pushes Serviced";

    /*
     * Status
     */
    public final static String Routing = "Routing";

    public final static String New = "New";

    public final static String Querying = "Querying";

    public final static String Sending = "Sending";

    public final static String Loading = "Loading";

    public final static String Skipped = "Skipped";

    public final static String Skippped = "Skippped";

    public final static String Error = "Error";

    /**
     * This differs from "OK" in Button_Okay and Diagnostic_Success only by case, and
     * case-sensitive lookup keeps it a separate entry.
     */
    public final static String Ok = "Ok";

    public final static String Ignored = "Ignored";

    public final static String Unknown = "Unknown";

    public final static String Resend = "Resend";

    /*
     * AbstractForm Messages
     */
    public final static String AbstractForm_ConfirmDeleteSingle = "About to delete this row.\n Are you sure?";

    /**
     * The "\n" followed by a space is part of the key, as in the single-row version before it. An
     * override must reproduce both the line break and the space to replace this entry.
     */
    public final static String AbstractForm_ConfirmDeleteMultiple = "About to delete these rows.\n Are you sure?";

    /**
     * Two spaces follow the first sentence and belong to the key.
     */
    public final static String AbstractForm_FailedToSave = "Failed to save.  Please check settings and try again.";

    /**
     * The two bulk-edit sentences are separate keys, so each can be translated or replaced on its
     * own.
     */
    public final static String AbstractForm_BulkEditDescription1 = "Bulk editing allows a user to modify multiple table rows.";

    public final static String AbstractForm_BulkEditDescription2 = "Only selected fields will be updated.";

    /*
     * ChannelForm Messages
     */
    public final static String ChannelForm_ProcessingOrderError = "Processing Order must be an integer.";

    /**
     * The label text "Max. Batch Size" is repeated here as a literal rather than built from
     * Channel_MaxBatchSize. A change to that label leaves this message as it is.
     */
    public final static String ChannelForm_MaxBatchSizeError = "Max. Batch Size must be an integer.";

    public final static String ChannelForm_MaxBatchToSendError = "Max. Batch to Send must be an integer.";

    public final static String ChannelForm_MaxDataToRouteError = "Max. Data to Route must be an integer.";

    /**
     * The slash in "KB/s" is an ordinary character of the key, and the same label is repeated
     * literally in the range message that follows.
     */
    public final static String ChannelForm_MaxKBytesPerSecondError = "Max. KB/s must be an integer.";

    /**
     * The range appears in the text only. Nothing in this class enforces it, so a change to the
     * accepted range must be mirrored here by hand, and that also changes the key used for
     * overrides.
     */
    public final static String ChannelForm_MaxKBytesPerSecondRangeError = "Max. KB/s must be between 0 and 1,000,000,000.";

    /**
     * This title and ChannelAssist_Button differ only by the trailing periods and are two entries.
     */
    public final static String ChannelAssist_Title = "Table Segments";

    /**
     * An override must match this long key character for character, including the two spaces
     * between sentences, or it adds a new entry instead.
     */
    public final static String ChannelAssist_Caption = "Tables with with a foreign key relationship should generally be located in the same channel.  The following tree is a grouping of the tables found in the connected database by foreign key relationships.";

    public final static String ChannelAssist_Button = "Table Segments...";

    /*
     * ChooseTablesForm Messages
     */
    public final static String ChooseTablesForm_Title = "Auto Create Table Triggers";

    /**
     * The single quotes around the option name are plain characters in the key. The quoted name is
     * not looked up from any constant here.
     */
    public final static String ChooseTablesForm_Caption = "Please choose the channel that the table triggers should be assigned to and select the tables that you are interested in.  Tables that already have a table triggers are hidden by default.  You can show them by selecting 'Show tables with triggers'";

    /*
     * ExtensionForm Messages
     */
    public final static String ExtensionForm_ExtensionOrderError = "Order must be an integer.";

    /*
     * LoadFilterForm Messages
     */
    public final static String LoadFilterForm_LoadFilterOrderError = "Filter Order must be an integer.";

    /*
     * NodeGroupForm Messages
     */
    public final static String NodeGroupForm_Title = "Edit '%s' Group";

    /**
     * The edit title before this takes a %s name, while this new-item title has no slot, so the
     * two need separate translations.
     */
    public final static String NodeGroupFormNew_Title = "New Group";

    /*
     * NodeGroupLinkForm Messages
     */
    public final static String NodeGroupLinkForm_Title = "Edit '%s' Group Link";

    public final static String NodeGroupLinkFormNew_Title = "New Group Link";

    public final static String NodeGroupLinkFormNew_Save_No_Router_Title = "Add Router?";

    public final static String NodeGroupLinkForm_Save_No_Router = "A default router does not yet exist for this link.  Should one be auto created?";

    /*
     * MonitorsForm Messages
     */
    public final static String MonitorsForm_Title = "Edit '%s' Monitor";

    public final static String MonitorsFormNew_Title = "New Monitor";

    /**
     * The word "Threshold" here is literal and does not follow the Threshold constant if that one
     * is overridden.
     */
    public final static String MonitorsForm_ThresholdError = "Threshold must be an integer.";

    public final static String MonitorsForm_DaysError = "Days must be an integer.";

    public final static String MonitorsForm_RunCountError = "Run Count must be an integer.";

    public final static String MonitorsForm_RunCountAvg = "Take an average from multiple runs";

    /*
     * NotificationForm Messages
     */
    public final static String NotificationForm_Title = "Edit '%s' Notification";

    public final static String NotificationFormNew_Title = "New Notification";

    /*
     * RouterForm Messages
     */
    public final static String RouterForm_Title = "Edit '%s' Router";

    public final static String RouterFormColumnDialog_Title = "Configure Column Router Expression";

    /**
     * The ':' inside single quotes is plain text within the key. Nothing in this class parses it.
     */
    public final static String RouterFormColumnDialog_Description = "The column match router is used to limit when data is routed.  The first value in the table is the column name.  The second value can be either a token expression choosen from the drop down list, another column name preceded with a ':' character, or a constant value to compare against.";

    public final static String RouterFormColumnDialog_ValueRequired = "Column Value is required.";

    public final static String RouterFormColumnDialog_NameRequired = "Column Name is required.";

    /**
     * The two toggle labels are distinct keys, so both need translations for the switch to read
     * the same way in either state.
     */
    public final static String RouterForm_ToggleRouterExpressionView = "View As Text";

    public final static String RouterForm_ToggleRouterBuilderView = "View In Builder";

    public final static String RouterForm_JavaDialogTitle = "Edit Java Router";

    public final static String RouterForm_JavaDialog_Description = "Specify Java code makes routing decisions.";

    public final static String RouterForm_InvalidExpressionError = "Invalid Router Expression";

    public final static String RouterFormBshDialog_Title = "Configure Bean Shell Router Expression";

    public final static String RouterFormBshDialog_Description = "The Bean Shell router uses the Bean Shell scripting language to determine if and where data should be routed.";

    public final static String RouterFormJavaDialog_Title = "Configure Java Router Expression";

    public final static String RouterFormJavaDialog_Description = "The Java router uses the Java language to determine if and where data should be routed.";

    public final static String RouterFormLookupDialog_Title = "Configure Lookup Table Router Expression";

    public final static String RouterFormLookupDialog_Description = "The Lookup Table router is used to determine where data should be routed.";

    /*
     * TableRouterEditPanel Messages
     */
    public final static String TableRoutingDisableWarningTitle = "Disable Table Routing?";

    /**
     * The slash in "trigger/router" is part of the key, as are the two spaces between sentences.
     */
    public final static String TableRoutingDisableWarning = "Disabled table routing means that changes will no longer be captured or routed for this trigger/router combination.  Are you sure it should be disabled?";

    /*
     * Channel Table Messages
     */
    public final static String Channel_ChannelId = "Channel Id";

    public final static String Channel_ProcessingOrder = "Processing Order";

    public final static String Channel_Enabled = "Enabled";

    /**
     * ChannelForm_MaxBatchSizeError repeats this label inside its own text. The two are not
     * linked, so translating one leaves the other in English.
     */
    public final static String Channel_MaxBatchSize = "Max. Batch Size";

    public final static String Channel_MaxBatchToSend = "Max. Batch to Send";

    public final static String Channel_MaxDataToRoute = "Max. Data to Route";

    /**
     * ChannelForm_MaxKBytesPerSecondError and ChannelForm_MaxKBytesPerSecondRangeError repeat this
     * label text literally.
     */
    public final static String Channel_MaxKBytesPerSecond = "Max. KB/s";

    /**
     * The unit "(ms)" with its parentheses is part of the key.
     */
    public final static String Channel_ExtractPeriodMillis = "Extract Period (ms)";

    public final static String Channel_UseOldDataToRoute = "Use Old Data to Route";

    public final static String Channel_UseRowDataToRoute = "Use Row Data to Route";

    public final static String Channel_UsePkDataToRoute = "Use Primary Key (PK) Data to Route";

    public final static String Channel_ContainBigLob = "Contains Lob or Wide Row Data";

    public final static String Channel_DataEventAction = "Group Link Direction";

    public final static String Channel_DataLoaderType = "Data Loader Type";

    public final static String Channel_BatchAlgorithm = "Batch Algorithm";

    public final static String Channel_Queue = "Queue Name";

    public final static String Channel_FileSyncFlag = "File Sync Channel";

    public final static String Channel_ReloadFlag = "Reload Channel";

    /**
     * The single %s sits inside single quotes. Under String.format, ("orders") gives "Channel
     * 'orders' is in use."
     */
    public final static String Channel_ChannelInUse = "Channel '%s' is in use.";

    /**
     * One %s slot inside the quotes receives a channel name. Under String.format, a null argument
     * prints as the word null.
     */
    public final static String Channel_SystemChannel = "The system channel '%s' can never be deleted.";

    /*
     * AutoCreateChannels Messages
     */
    public final static String AutoCreateChannels_Title = "Auto Create Channels";

    /**
     * The trailing colon belongs to the key, as in the other header labels of this dialog.
     */
    public final static String AutoCreateChannels_FirstHeader = "Automatically create channels for:";

    public final static String AutoCreateChannels_SecondHeader = "How many parallel channels?";

    public final static String AutoCreateChannels_NoGroupLinks = "No group links were found";

    public final static String AutoCreateChannels_SplitExtract = "Split up extracting of large tables";

    public final static String AutoCreateChannels_CopyFromChannel = "Copy from channel:";

    public final static String AutoCreateChannels_NoChannels = "No channels were found";

    public final static String AutoCreateChannels_NumberOfChannels = "Number of channels:";

    /**
     * The bounds 2 and 100 are text only and must be kept in step with whatever check produces
     * this message.
     */
    public final static String AutoCreateChannels_NumberOfChannelsError = "Number of channels must be an integer between 2 and 100";

    /**
     * ProgressBar_BalancingChannels reads "Balancing channels" in lower case without periods, so
     * the two are separate entries.
     */
    public final static String AutoCreateChannels_BalancingChannels = "Balancing Channels...";

    public final static String AutoCreateChannels_Failure = "Failed to balance channels";

    /*
     * Data Table Messages
     */
    public final static String Data_DataId = "Data Id";

    public final static String Data_TableName = "Table Name";

    public final static String Data_EventType = "Event Type";

    /**
     * Channel_ChannelId and ChannelId hold the same text, so three constants share this entry.
     */
    public final static String Data_ChannelId = "Channel Id";

    public final static String Data_TransactionId = "Transaction Id";

    /*
     * Job Table Messages
     */
    public final static String Job_Name = "Job Name";

    /**
     * Description and ParameterEditPanel_Description also hold "Description" and share this entry.
     */
    public final static String Job_Description = "Description";

    public final static String Job_AutoStart = "Auto Start-up";

    /**
     * JobScheduleWindow_Schedule and JobsPanel_Edit_Schedule_Header hold the same text and share
     * this entry.
     */
    public final static String Job_Schedule = "Schedule";

    /**
     * ServerId holds "Server Id" as well, so the job table and the job status table headings share
     * one translation.
     */
    public final static String Job_ServerId = "Server Id";

    public final static String Job_LastServerId = "Last Server Id";

    public final static String Job_LastFinishTime = "Last Finish Time";

    public final static String Job_NextRunTime = "Next Run Time";

    /**
     * "Last Run" and "Avg. Run" are short keys, distinct from the LastPeriod and AvgSuccessPeriod
     * texts further down.
     */
    public final static String Job_LastRunPeriod = "Last Run";

    public final static String Job_AverageRunPeriod = "Avg. Run";

    public final static String Job_Title = "Jobs";

    /**
     * The %s inside quotes takes one value. For example, ("Purge") gives "Edit 'Purge' Job".
     */
    public final static String JobEditPanel_Title = "Edit '%s' Job";

    public final static String JobNewPanel_Title = "New Job";

    public final static String Job_Type = "Job Type";

    /**
     * Extension_Node_Group_Id and NodeSetupWizard_ChooseNodeGroup_NodeGroup hold the same text and
     * share this entry.
     */
    public final static String Job_Node_Group_Id = "Node Group";

    /*
     * Batch Table Messages
     */
    public final static String BatchId = "Batch Id";

    /**
     * Event_CreateTime and Support_Created hold "Created" as well, so they resolve through this
     * one entry.
     */
    public final static String CreateTime = "Created";

    public final static String NodeId = "Node Id";

    public final static String TransformId = "Transform Id";

    public final static String ConflictId = "Conflict Id";

    public final static String ExternalId = "External Id";

    /**
     * The key is "Group Id". It differs from "Source Group Id" and "Target Group Id" in the link
     * and transform tables.
     */
    public final static String NodeGroupId = "Group Id";

    public final static String GroupletId = "Grouplet Id";

    public final static String ChannelId = "Channel Id";

    public final static String ReloadChannelId = "Reload Channel Id";

    public final static String RouterId = "Router Id";

    public final static String TriggerId = "Trigger Id";

    public final static String FileTriggerId = "File Trigger Id";

    /**
     * Diagnostic_StatusColumn and MonitorPanel_Status hold the same text and share this entry.
     */
    public final static String Status = "Status";

    public final static String ByteCount = "Byte Count";

    public final static String BatchCount = "Batch Count";

    public final static String DataCount = "Data Count";

    public final static String LastUpdatedTime = "Last Updated";

    public final static String LastUpdateBy = "Last Updated By";

    public final static String LastUpdatedHostName = "Last Updated on Host";

    public final static String ReloadTable = "Reload Table";

    public final static String BatchTables = "Tables";

    /*
     * Job Status Table Messages
     */
    public final static String ServerId = "Server Id";

    public final static String CurrentStartTime = "Current Start Time";

    public final static String LastStartTime = "Last Start Time";

    /**
     * The "(ms)" unit marker is part of this key and of the two average-period keys that follow.
     */
    public final static String LastPeriod = "Last Period (ms)";

    public final static String ConsecutiveFailures = "Consecutive Failures";

    public final static String AvgSuccessPeriod = "Average Success Period (ms)";

    public final static String AvgFailurePeriod = "Average Failure Period (ms)";

    /*
     * Node Table Messages
     */
    public final static String Node_CommunicationType = "Type";

    /*
     * Incoming Batch Table Messages
     */
    public final static String LoadId = "Load Id";

    public final static String NetworkMillis = "Network Time (ms)";

    public final static String FilterMillis = "Filter Time (ms)";

    public final static String ExtractMillis = "Extract Time (ms)";

    public final static String RouterMillis = "Router Time (ms)";

    public final static String TransformExtractMillis = "Transform Extract Time (ms)";

    public final static String TransformLoadMillis = "Transform Load Time (ms)";

    /**
     * OutgoingBatch_DataRowCount holds "Rows" as well and shares this entry.
     */
    public final static String IncomingBatch_LoadRowCount = "Rows";

    public final static String IncomingBatch_LoadMillis = "Database Load Time (ms)";

    public final static String IncomingBatch_SkipCount = "Skip Count";

    public final static String IncomingBatch_FailedRowNumber = "Failed Row Num";

    public final static String IncomingBatch_IgnoreRowCount = "Ignore Row Count";

    public final static String IncomingBatch_FallbackUpdateCount = "Fallback Update Count";

    /**
     * OutgoingBatch_IgnoreCount holds the same text and shares this entry.
     */
    public final static String IncomingBatch_IgnoreCount = "Ignore Count";

    public final static String IncomingBatch_FallbackInsertCount = "Fallback Insert Count";

    public final static String IncomingBatch_MissingDeleteCount = "Missing Delete Count";

    public final static String IncomingBatch_ErrorCode = "Code";

    /**
     * This key is "Message". The constant named Message holds "%s", so these two are unrelated
     * entries despite the similar names.
     */
    public final static String IncomingBatch_ErrorMessage = "Message";

    public final static String IncomingBatch_ConflictResolution = "Conflict Resolution";

    /**
     * OutgoingBatch_ErrorRowResolution holds the same text and shares this entry.
     */
    public final static String IncomingBatch_ErrorRowResolution = "Error Row Resolution";

    public final static String Batch_UnavailableHeading = "No Staging File";

    /**
     * The text mixes a plain "\n" with HTML list markup. It reads as a bulleted list only where
     * the text is rendered as HTML. The three concatenated literals form one constant expression
     * and one key.
     */
    public final static String Batch_Unavailable = "This batch is no longer available on disk in staging, which can happen for any of the following reasons:\n"
            + "<ul><li>The staged file became too old and was removed to conserve space</li>"
            + "<li>The batch was part of an initial load, which is cleaned up immediately after loading</li>"
            + "<li>The staged file was intentionally removed</li></ul>";

    public final static String BatchData_Purged = "Details regarding this batch have been purged";

    /*
     * Ldap Messages
     */
    public final static String Ldap_hostName = "LDAP Host";

    public final static String Ldap_baseDN = "Base DN";

    public final static String Ldap_searchAttribute = "Search Attribute";

    public final static String Ldap_sampleUser = "Sample User Id";

    /**
     * The apostrophe is part of the key.
     */
    public final static String Ldap_sampleUserPassword = "Sample User's Password";

    public final static String Ldap_testDialogTitle = "LDAP Test";

    public final static String Ldap_editScreen_Description = "Users can be authenticated against an LDAP directory.";

    /*
     * OutgoingBatch Table Messages
     */
    public final static String OutgoingBatch_ExtractCount = "Extract Count";

    public final static String OutgoingBatch_ExtractJobFlag = "Extract Job Flag";

    public final static String OutgoingBatch_SentCount = "Sent Count";

    public final static String OutgoingBatch_IgnoreCount = "Ignore Count";

    public final static String OutgoingBatch_LoadCount = "Load Count";

    public final static String OutgoingBatch_DataRowCount = "Rows";

    public final static String OutgoingBatch_ReloadRowCount = "Reload Row Count";

    public final static String OutgoingBatch_InsertRowCount = "Insert Row Count";

    public final static String OutgoingBatch_UpdateRowCount = "Update Row Count";

    public final static String OutgoingBatch_DeleteRowCount = "Delete Row Count";

    public final static String OutgoingBatch_OtherRowCount = "Other Row Count";

    /**
     * The key "Load Time (ms)" differs from NodesPanel_LoadTime, which has no unit.
     */
    public final static String OutgoingBatch_LoadMillis = "Load Time (ms)";

    public final static String OutgoingBatch_ErrorRowResolution = "Error Row Resolution";

    public final static String OutgoingBatch_CannotIgnoreRow = "Cannot ignore a row belonging to a common batch";

    public final static String OutgoingBatch_FailedDataId = "Failed Data ID";

    public final static String ClearStaging = "Clear Staging";

    public final static String TestStaging = "Test Staging";

    public final static String IgnoreBatch = "Ignore Batch";

    public final static String DeleteBatch = "Delete Batch";

    /**
     * The single %s follows the colon. Under String.format, (12) gives "Number of objects cleared:
     * 12".
     */
    public final static String PurgeCount = "Number of objects cleared: %s";

    /*
     * Node table Messages
     */
    public final static String Node_SyncUrl = "Sync URL";

    public final static String Node_DeploymentType = "Deployment Type";

    public final static String Node_HeartbeatTime = "Last Heartbeat";

    /**
     * Version_2 holds "Version" too, so this column heading and that term share an entry.
     */
    public final static String Node_SymmetricVersion = "Version";

    public final static String Node_ConfigVersion = "Config Version";

    public final static String Node_SchemaVersion = "Schema Version";

    /**
     * The %s between "Node" and "Terminal" receives one value. For example, ("001") gives "Node
     * 001 Terminal".
     */
    public final static String Node_TerminalTitle = "Node %s Terminal";

    public final static String Node_Terminal = "Terminal";

    /**
     * This takes two %s slots filled in order, source node and then target node. For example,
     * ("A", "B") gives "Node A to Node B Connection Test".
     */
    public final static String Node_DiagnosticTitle = "Node %s to Node %s Connection Test";

    public final static String Node_Diagnostic = "Test Connection";

    /*
     * Diagnostics Messages
     */
    public final static String Diagnostic_RunDiagnostic = "Run Diagnostic";

    public final static String Diagnostic_NetworkDiagnostics = "Network Diagnostics";

    public final static String Diagnostic_SymmetricDiagnostics = "SymmetricDS Diagnostics";

    public final static String Diagnostic_PropertyColumn = "Property";

    public final static String Diagnostic_StatusColumn = "Status";

    public final static String Diagnostic_ResolutionColumn = "Resolution";

    public final static String Diagnostic_DetailColumn = "";

    /**
     * "NOT OK" in capitals is a separate key from "OK" in Diagnostic_Success and Button_Okay.
     */
    public final static String Diagnostic_Failure = "NOT OK";

    public final static String Diagnostic_Success = "OK";

    public final static String Diagnostic_BandwidthDiagnostics = "Bandwidth Diagnostics";

    public final static String Diagnostic_BandwidthPayload = "Payload";

    public final static String Diagnostic_BandwidthPayloadValue = "Size";

    public final static String Diagnostic_BandwidthPull = "Download";

    public final static String Diagnostic_BandwidthPush = "Upload";

    /**
     * The unit in parentheses and the trailing colon belong to the key.
     */
    public final static String Diagnostic_BandwidthLabel = "Bandwidth (Kbps):";

    /**
     * The %s comes before the unit. For example, ("512") gives "512 Kbps".
     */
    public final static String Diagnostic_BandwidthValue = "%s Kbps";

    public final static String Diagnostic_PingLabel = "Connect to Ping URL:";

    /**
     * The %s comes before the unit. For example, ("35") gives "35 ms".
     */
    public final static String Diagnostic_PingTime = "%s ms";

    /**
     * The escaped quotes surround the single %s slot, so the received code appears quoted in the
     * message.
     */
    public final static String Diagnostic_PingWrongMessage = "The code \"%s\" was received instead of pong";

    public final static String Diagnostic_PingNoResponse = "No response received on ping. There is probably another network issue causing this, or you're not trying to connect to a Symmetric Node.";

    public final static String Diagnostic_UnknownHost = "The host specified could not be found. Are you sure you typed it correctly?";

    public final static String Diagnostic_CloseChannel = "The channel is/has closed before the ping could be completed. Ensure you do not close necessary channels and all operations are available.";

    public final static String Diagnostic_Interrupted = "The ping was interrupted. Please do not close or terminate andy relevant processes while the ping is running.";

    public final static String Diagnostic_NoRouteToHost = "Could not reach the Sync URL. This is typically due to a firewall or a downed internet router.";

    public final static String Diagnostic_PortUnreachable = "Port could not be reached. Please ensure the port is typed correctly if applicable and port-forwarded";

    public final static String Diagnostic_TimedOut = "Connection has timed out. Please ensure the Sync URL is correct and you are connected to the network.";

    public final static String Diagnostic_Refused = "Connection has been refused. Ensure the Sync URL port is not blocked and both nodes are running and connected to the network.";

    public final static String Diagnostic_ConnectionIssue = "Could not connect to Sync URL. Ensure the Sync URL hostname and port are correct.";

    public final static String Diagnostic_BadProtocol = "There was a problem with your protocol. Are you sure it is correct in your sync URL?";

    public final static String Diagnostic_UnexpectedEOF = "The connection closed unexpectedly. Please ensure the port is forwarded in your router and no external services are configured to interrupt or block the port or host.";

    public final static String Diagnostic_BadSocket = "There was a problem with the socket. See Additional Details for more information.";

    public final static String Diagnostic_UnexpectedIO = "Received an unexpected IOException. See Additional Details for more information.";

    public final static String Diagnostic_UrlValidLabel = "URL Valid:";

    public final static String Diagnostic_UrlInvalid = "Malformed URL. Ensure your Sync URL is entered correctly.";

    public final static String Diagnostic_HostValidLabel = "Host Valid:";

    /**
     * The escaped quotes and parentheses surround the %s, so ("bad_host") gives a message
     * containing ("bad_host") with the quotes shown.
     */
    public final static String Diagnostic_InvalidHost = "Malformed Hostname (\"%s\"). Please ensure your hostname is spelled correctly.";

    public final static String Diagnostic_AdditionalDetailsLabel = "Additional Details";

    public final static String Diagnostic_DetailsInstructions = "Click the arrow for additional details.";

    public final static String Diagnostic_NoStacktrace = "No Stacktrace Available";

    /**
     * The asterisks are literal characters of the key.
     */
    public final static String Diagnostic_Headers = "**HEADERS**";

    public final static String Diagnostic_NoHeaders = "No Headers Returned";

    /**
     * The slash in "N/A" is part of the key.
     */
    public final static String Diagnostic_NotApplicable = "N/A";

    /**
     * The %s sits inside escaped quotes and receives a group name.
     */
    public final static String Diagnostic_NotLinked = "This node is not configured to initiate the communication with \"%s\" node group, so a network test was not performed.";

    public final static String Diagnostic_Attribute_Attributes = "Attributes Being Tested";

    public final static String Diagnostic_Attribute_Key = "Attribute";

    public final static String Diagnostic_Attribute_Value = "Value";

    /**
     * The colon is part of the key, which sets it apart from any key that reads "URL" alone.
     */
    public final static String Diagnostic_Attribute_URL = "URL:";

    /**
     * This key has a colon, so it is separate from "Group Link" without one.
     */
    public final static String Diagnostic_Attribute_Grouplink = "Group Link:";

    /*
     * Node Group table Messages
     */
    public final static String Description = "Description";

    /*
     * Node Group Link table Messages
     */
    public final static String NodeGroupLink_SourceNodeGroupId = "Source Group Id";

    /**
     * TransformTable_TargetNodeGroupId holds the same text and shares this entry, and the
     * source-id pair does the same.
     */
    public final static String NodeGroupLink_TargetNodeGroupId = "Target Group Id";

    public final static String NodeGroupLink_SyncConfigEnabled = "Sync Configuration";

    public final static String NodeGroupLink_IsReversible = "Reversible";

    public final static String NodeGroupLink_DataEventAction = "Link";

    /**
     * This takes three %s slots: the link's source group, its target group, then the router id
     * inside quotes. For example, ("corp", "store", "r1") gives "The group link (corp, store) is
     * being referenced by the router 'r1'."
     */
    public final static String NodeGroupLink_DeleteErrorRouter = "The group link (%s, %s) is being referenced by the router '%s'.";

    /**
     * This uses the same slot order as NodeGroupLink_DeleteErrorRouter, with the transform id
     * last.
     */
    public final static String NodeGroupLink_DeleteErrorTransform = "The group link (%s, %s) is being referenced by the transform '%s'.";

    /*
     * Parameter Table Messages
     */
    public final static String Parameter_Key = "Key";

    public final static String Parameter_Value = "Value";

    /*
     * Load Filter Table Messages
     */
    public final static String LoadFilterEditPanel_Title = "Edit '%s' Load Filter";

    public final static String LoadFilterNewPanel_Title = "New Load Filter";

    public final static String LoadFilterEditPanel_Description = "Dynamic actions taken during the data load can be configured here.  Bean shell scripts can be provided to take specific actions when events come through the data loader.";

    /*
     * Extension table Messages
     */
    public final static String Extension_Title = "Extensions";

    /**
     * The %s inside quotes receives an identifier. For example, ("myExt") gives "Edit 'myExt'
     * Extension".
     */
    public final static String ExtensionEditPanel_Title = "Edit '%s' Extension";

    public final static String ExtensionNewPanel_Title = "New Extension";

    /**
     * ExtensionsPanel_Caption and OverviewPanel_ExtensionsDescription hold exactly this text, so
     * all three share one entry.
     */
    public final static String ExtensionEditPanel_Description = "Extensions are custom code written to a plug-in interface, which allows them to run inside the engine and change its default behavior.";

    /*
     * Extension table Messages
     */
    public final static String Extension_Id = "Extension ID";

    /**
     * Node_CommunicationType, LoadFilter_Type, ExtensionsPanel_Type, MonitorPanel_Type and
     * TransformForm_TransformType hold "Type" as well, so six constants share this entry.
     */
    public final static String Extension_Type = "Type";

    public final static String Extension_Interface_Name = "Interface Name";

    public final static String Extension_Node_Group_Id = "Node Group";

    /**
     * The text "Enabled" is shared with Channel_Enabled, Enabled and TriggerRouter_Enabled, so all
     * four are one bundle entry.
     */
    public final static String Extension_Enabled = "Enabled";

    /**
     * TransformForm_Order holds "Order" too and shares this entry.
     */
    public final static String Extension_Order = "Order";

    public final static String Extension_Text = "Extension Code";

    /*
     * Load Filter Table Messages
     */
    public final static String LoadFilter_Scripts = "Scripts";

    public final static String LoadFilter_Id = "Filter Id";

    public final static String LoadFilter_Type = "Type";

    public final static String LoadFilter_OnInsert = "Filter on Insert";

    public final static String LoadFilter_OnUpdate = "Filter on Update";

    public final static String LoadFilter_OnDelete = "Filter on Delete";

    /**
     * LoadFilterForm_LoadFilterOrderError repeats this label inside its own message. The two texts
     * are not linked.
     */
    public final static String LoadFilter_Order = "Filter Order";

    public final static String LoadFilter_BeforeWriteScript = "Before Write";

    public final static String LoadFilter_AfterWriteScript = "After Write";

    public final static String LoadFilter_BatchCompleteScript = "Batch Complete";

    public final static String LoadFilter_BatchCommitScript = "Batch Commit";

    public final static String LoadFilter_BatchRollbackScript = "Batch Rollback";

    public final static String LoadFilter_HandleErrorScript = "Handle Error";

    public final static String LoadFilter_ScriptDialog_Title = "Configure Bean Shell Script";

    /*
     * Conflict Table Messages
     */
    public final static String Conflict_DetectType = "Detection Type";

    public final static String Conflict_ResolveType = "Resolution Type";

    public final static String Conflict_PingBack = "Ping Back";

    public final static String Conflict_DetectExpression = "Detection Expression";

    public final static String Conflict_ResolveChangesOnly = "Resolve Changes Only";

    public final static String Conflict_ResolveRowOnly = "Resolve Row Only";

    public final static String Conflict_TimestampColumnName = "Timestamp Column Name";

    public final static String Conflict_VersionColumnName = "Version Column Name";

    /**
     * Trigger_ExcludedColumnNames holds the same text and shares this entry.
     */
    public final static String Conflict_ExcludedColumnNames = "Excluded Column Names";

    public final static String Conflict_Validation_ConflictColumnRequired = "Please specify the column to be used in conflict detection and resolution";

    /*
     * Transform Table Messages
     */
    public final static String TransformTable_Title = "Edit Transform Table";

    /**
     * NodeGroupLink_SourceNodeGroupId holds the same text and shares this entry.
     */
    public final static String TransformTable_SourceNodeGroupId = "Source Group Id";

    public final static String TransformTable_TargetNodeGroupId = "Target Group Id";

    public final static String TransformTable_TransformPoint = "Transform Point";

    public final static String TransformTable_DeleteAction = "Delete Action";

    public final static String TransformTable_UpdateAction = "Update Action";

    public final static String TransformTable_ColumnPolicy = "Column Policy";

    public final static String TransformTable_UpdateFirst = "Update First";

    public final static String TransformTable_TransformOrder = "Transform Order";

    /**
     * The label "Transform Order" appears here as a literal and is not taken from
     * TransformTable_TransformOrder.
     */
    public final static String TransformTable_TransformOrderError = "Transform Order must be an integer.";

    /**
     * The single %s receives one identifier. For example, ("t1") gives "Transform t1 must have at
     * least one primary key column".
     */
    public final static String TransformTable_MustHavePrimaryKey = "Transform %s must have at least one primary key column";

    public final static String TransformTable_MustHaveTarget = "A target must be specified for every column";

    /*
     * Grouplet Table Messages
     */
    public final static String GroupletEditPanel_Title = "Edit '%s' Grouplet";

    public final static String GroupletNewPanel_Title = "New Grouplet";

    /**
     * Each concatenated piece ends with a space, which keeps the words apart after joining.
     * Dropping one would merge two words and so change the key.
     */
    public final static String GroupletEditPanel_Description = "Grouplets are user defined sub groups of nodes as defined by a node's external id. "
            + "They are used to enable or disable synchronization at a finer grained level than group. Grouplets are "
            + "typically used to accomplish piloting or rolling out partial synchronization functionality to a smaller "
            + "group of nodes in a large network of nodes.";

    public final static String Grouplet_LinkPolicy = "Link Policy";

    public final static String Grouplet_Externalids = "External Ids";

    public final static String Grouplet_TriggerRouters = "Trigger Routers";

    public final static String GroupletEditPanel_UploadExternalIdsDialog_Title = "Enter External Ids";

    public final static String GroupletEditPanel_UploadExternalIdsDialog_Description = "Please paste in a list of external ids.  They can either be comma separated or line feed separated.";

    public final static String GroupletEditPanel_SelectExternalIdsDialog_Title = "Select External Ids";

    /**
     * The single %s receives a grouplet name, and the trigger router description below uses its
     * one slot the same way.
     */
    public final static String GroupletEditPanel_SelectExternalIdsDialog_Description = "Please select external ids that should be linked to the %s grouplet.";

    public final static String GroupletEditPanel_SelectTriggerRoutersDialog_Title = "Select Trigger Router Links";

    public final static String GroupletEditPanel_SelectTriggerRoutersDialog_Description = "Please select the trigger routers that should be linked to the %s grouplet.";

    /*
     * Trigger Table Messages
     */
    public final static String SyncOnInsert = "Sync on Insert";

    public final static String SyncOnUpdate = "Sync on Update";

    public final static String SyncOnDelete = "Sync on Delete";

    public final static String SyncOnCtl = "Sync on Ctl File";

    public final static String DeleteAfterSync = "Delete After Sync";

    public final static String SyncOnInsertCond = "Sync on Insert Condition";

    public final static String SyncOnUpdateCond = "Sync on Update Condition";

    public final static String SyncOnDeleteCond = "Sync on Delete Condition";

    public final static String UseSourceCatalogSchema = "Use Source Catalog/Schema";

    public final static String CustomOnInsertText = "Custom Insert Trigger Text";

    public final static String CustomOnUpdateText = "Custom Update Trigger Text";

    public final static String CustomOnDeleteText = "Custom Delete Trigger Text";

    /**
     * TriggerRouter_InitialLoadOrder holds the same text and shares this entry.
     */
    public final static String InitialLoadOrder = "Initial Load Order";

    /**
     * TriggerRouter_InitialLoadSelect holds the same text and shares this entry.
     */
    public final static String InitialLoadSelect = "Initial Load Select";

    /**
     * TriggerRouter_InitialLoadDeleteStmt adds "SQL" and is therefore a different key.
     */
    public final static String InitialLoadDeleteStmt = "Initial Load Delete";

    /**
     * TriggerRouter_PingBackEnabled holds the same text and shares this entry.
     */
    public final static String PingBackEnabled = "Ping Back Enabled";

    public final static String Enabled = "Enabled";

    /*
     * Router Table Messages
     */
    public final static String Router_RouterType = "Router Type";

    public final static String Router_RouterExpression = "Router Expression";

    public final static String Router_SourceNodeIds = "Source Node Ids";

    /*
     * Trigger Router Table Messages
     */
    public final static String TriggerRouter_InitialLoadOrder = "Initial Load Order";

    /**
     * Unlike the other must-be-an-integer messages, this key has no closing period, so an override
     * must leave it out as well.
     */
    public final static String TriggerRouter_InitialLoadOrderError = "Initial Load Order must be an integer";

    public final static String TriggerRouter_EnabledForInitialLoad = "Enabled for initial load";

    public final static String TriggerRouter_Enabled = "Enabled";

    public final static String TriggerRouter_InitialLoadSelect = "Initial Load Select";

    public final static String TriggerRouter_InitialLoadDeleteStmt = "Initial Load Delete SQL";

    public final static String TriggerRouter_PingBackEnabled = "Ping Back Enabled";

    /*
     * Reload Table Messages
     */
    public final static String Reload_InitialLoadSelect = "Load Where Clause";

    /**
     * The trailing space keeps this word separate from whatever text is appended after it. It is
     * also part of the key.
     */
    public final static String Reload_InitialLoadSelectWhere = "where ";

    /**
     * "Load Order" is a different key from "Initial Load Order".
     */
    public final static String Reload_InitialLoadOrder = "Load Order";

    public final static String TargetCatalogName = "Target Catalog";

    public final static String TargetSchemaName = "Target Schema";

    public final static String TargetTableName = "Target Table";

    public final static String SourceCatalogName = "Source Catalog";

    public final static String SourceSchemaName = "Source Schema";

    public final static String SourceTableName = "Source Table";

    /*
     * Trigger Table Messages
     */
    public final static String Trigger_ExternalSelect = "External Select";

    public final static String Trigger_ChannelExpression = "Channel Expression";

    public final static String Trigger_ExcludedColumnNames = "Excluded Column Names";

    public final static String Trigger_IncludedColumnNames = "Included Column Names";

    public final static String Trigger_SyncKeyNames = "Sync Key Names";

    public final static String Trigger_SyncOnIncomingBatch = "Sync on Incoming";

    public final static String UseStreamRow = "Stream Row";

    public final static String UseStreamLob = "Stream Lobs";

    public final static String UseCaptureLob = "Capture Row As Lob";

    public final static String UseCaptureOldData = "Capture Old Data";

    public final static String CustomTriggerText = "Custom Trigger SQL";

    /**
     * The After and Before labels are six separate keys, one for each event and timing.
     */
    public final static String CustomInsertTrigText = "After Insert";

    /**
     * CustomBeforeInsertTrigText_Description holds exactly the same text, so the after and before
     * insert descriptions share one entry. The update and delete pairs below do the same.
     */
    public final static String CustomInsertTrigText_Description = "Text to be included as part of the Symmetric insert trigger.";

    public final static String CustomUpdateTrigText = "After Update";

    public final static String CustomUpdateTrigText_Description = "Text to be included as part of the Symmetric update trigger.";

    public final static String CustomDeleteTrigText = "After Delete";

    public final static String CustomDeleteTrigText_Description = "Text to be included as part of the Symmetric delete trigger.";

    public final static String CustomBeforeInsertTrigText = "Before Insert";

    public final static String CustomBeforeInsertTrigText_Description = "Text to be included as part of the Symmetric insert trigger.";

    public final static String CustomBeforeUpdateTrigText = "Before Update";

    public final static String CustomBeforeUpdateTrigText_Description = "Text to be included as part of the Symmetric update trigger.";

    public final static String CustomBeforeDeleteTrigText = "Before Delete";

    public final static String CustomBeforeDeleteTrigText_Description = "Text to be included as part of the Symmetric delete trigger.";

    /**
     * The colon belongs to the key, as it does in CustomBeforeTriggerIndicator.
     */
    public final static String CustomAfterTriggerIndicator = "After:";

    public final static String CustomBeforeTriggerIndicator = "Before:";

    public final static String CustomTriggerIndicators = "IUD";

    /**
     * "Syncing Triggers..." in NodeRegistrationPanel_SyncingTriggers and "Syncing triggers" in
     * ProgressBar_SyncingTriggers are separate keys because of the periods and the letter case.
     */
    public final static String SyncingTriggers = "Syncing Triggers";

    /*
     * File Trigger Table Messages
     */
    public final static String BaseDirectory = "Base Directory";

    public final static String Recurse = "Recurse";

    public final static String IncludeFiles = "Include Files";

    public final static String ExcludeFiles = "Exclude Files";

    public final static String SyncOnCreate = "Sync on Create";

    public final static String SyncOnModified = "Sync on Modified";

    public final static String BeforeCopyScript = "Before Copy Script";

    /**
     * The lower-case "bsh" is part of the key. The after-copy description differs only in "before"
     * and "after", so the two are separate entries.
     */
    public final static String BeforeCopyScript_Description = "A bsh script that is run right before the file copy";

    public final static String AfterCopyScript = "After Copy Script";

    public final static String AfterCopyScript_Description = "A bsh script that is run right after the file copy";

    /*
     * File Router Table Messages
     */
    public final static String FileTriggerRouter_InitialLoadEnabled = "Initial Load Enabled";

    public final static String FileTriggerRouter_TargetBaseDirectory = "Target Base Directory";

    public final static String FileTriggerRouter_ConflictStrategy = "Conflict Strategy";

    /*
     * Trigger History Table Messages
     */
    public final static String TriggerHistory_Id = "Id";

    public final static String TriggerHistory_NameForInsertTrigger = "Insert Trigger";

    public final static String TriggerHistory_NameForUpdateTrigger = "Update Trigger";

    public final static String TriggerHistory_NameForDeleteTrigger = "Delete Trigger";

    public final static String TriggerHistory_ColumnNames = "Column Names";

    public final static String TriggerHistory_LastRebuildReason = "Last Rebuild Reason";

    /*
     * Event Table Messages
     */
    public final static String Event_UserId = "User Id";

    public final static String Event_Code = "Event";

    public final static String Event_Node = "Event Node";

    public final static String Event_Source_Node = "Source Node";

    public final static String Event_Target_Node = "Target Node";

    public final static String Event_Value = "Value";

    public final static String Event_CreateTime = "Created";

    /*
     * User Table Messages
     */
    public final static String User_LastName = "Last Name";

    public final static String User_Email = "Email";

    public final static String User_Email_Verified = "Email Verified";

    public final static String User_Email_UnVerified = "Email Not Verified";

    public final static String User_FirstName = "First Name";

    /**
     * User_LastName_Default holds the same text, so the first and last name defaults share one
     * entry.
     */
    public final static String User_FirstName_Default = "Administrator";

    public final static String User_LastName_Default = "Administrator";

    /**
     * Event_UserId holds "User Id" too and shares this entry.
     */
    public final static String User_UserId = "User Id";

    /**
     * The digit count appears in the text only, and LoginScreen_InvalidOTPFormat states the same
     * count. Keep the two in agreement.
     */
    public final static String User_OTPCode = "6-digit Passcode";

    public final static String User_OTPSecret = "Scan this QR code";

    public final static String User_CheckFields = "Please check that a user id and password have been specified";

    /**
     * Like every public String constant, this default id is also loaded as a bundle entry, so an
     * override of the text "admin" changes the value returned for it.
     */
    public final static String User_UserId_Default = "admin";

    /**
     * MailServerEditPanel_Password holds the same text and shares this entry.
     */
    public final static String User_Password = "Password";

    public final static String User_ConfirmPassword = "Confirm Password";

    public final static String User_NewPassword = "New Password";

    public final static String User_Role = "Role";

    public final static String User_ConfirmNewPassword = "Confirm New Password";

    public final static String User_Authenticate_Method = "Authenticantion Method";

    public final static String User_Reset_Required = "Password Reset Required";

    public final static String User_LastLoginTime = "Last Login Time";

    public final static String User_LastLoginIpAddr = "Last Login IP Address";

    public final static String User_FailedLoginAttempts = "Failed Login Attempts";

    /**
     * The single %s inside quotes receives the user id.
     */
    public final static String User_DeleteError = "The user '%s' cannot delete themself.";

    /*
     * Role Table Messages
     */
    public final static String Role_RoleId = "Role Id";

    /**
     * "ADMIN" in capitals is a different key from "admin" in User_UserId_Default, because lookup
     * is case-sensitive.
     */
    public final static String Role_RoleId_Default = "ADMIN";

    public final static String Role_Admin_Default_Description = "Built-in Administration Role";

    public final static String Role_Read_Default_Description = "Built-in Read Role";

    public final static String Role_Write_Default_Description = "Built-in Write Role";

    public final static String Role_Description = "Role Description";

    public final static String Role_Privileges = "Role Privileges";

    public final static String Role_Privileges_Description = "Privileges";

    /**
     * The single %s inside quotes receives the role id, and Role_HasUsers below uses its one slot
     * the same way.
     */
    public final static String Role_PrivError = "Your role '%s' does not have the privileges needed for this action.";

    public final static String Role_HasUsers = "The role '%s' is assigned to users, and cannot be deleted.";

    /*
     * REST API Table Messages
     */
    public final static String Rest_Key_Name = "Key Name";

    public final static String Rest_Key_Description = "Key Description";

    public final static String Rest_Key_KeyValue = "Key Value";

    public final static String Rest_Key_Access_Level = "Access Level";

    /**
     * The key "Administration" differs from "ADMIN" and "admin" used by the role and user
     * defaults.
     */
    public final static String Rest_RoleID_Default = "Administration";

    public final static String Rest_RoleDescription_Default = "Standard administrative key";

    /**
     * The single %s comes before "REST API Key". For example, ("New") gives "New REST API Key".
     */
    public final static String Rest_Key_Dialog_Title = "%s REST API Key";

    /**
     * The single %s slot receives the key value, and the escaped quotes surround it in the shown
     * text.
     */
    public final static String Rest_Key_Dialog = "The REST API key is \"%s\".  This key is hashed and cannot be retrieved again.";

    /*
     * Notification Messages
     */
    public final static String Notification = "Notification";

    public final static String NotificationId = "Notification Id";

    public final static String NotificationType = "Notification Type";

    public final static String Expression = "Expression";

    /**
     * LoadDataWizard_NodeSelect_Targets and ParameterEditPanel_Target hold the same text and share
     * this entry.
     */
    public final static String TargetNodes = "Target Nodes";

    public final static String Threshold = "Threshold";

    public final static String RunPeriod = "Run Period";

    /**
     * RunPeriod and this label differ by the unit suffix and are separate keys.
     */
    public final static String RunPeriodSeconds = "Run Period (seconds)";

    public final static String RunCount = "Run Count";

    public final static String SeverityLevel = "Severity Level";

    /*
     * Monitor Messages
     */
    public final static String Monitor = "Monitor";

    public final static String MonitorId = "Monitor Id";

    public final static String MonitorType = "Monitor Type";

    /*
     * License Notification Messages
     */
    public final static String Violation_MaxNodes_Over = "You are over the maximum number of nodes this license allows. \n\nFound %s\nAllowed %s";

    /**
     * The single %s receives the allowed count and is followed by a period.
     */
    public final static String Violation_MaxNodes_Add = "You have already configured the maximum number of nodes this license allows, %s.";

    public final static String Violation_MaxNodes_Uninstall = "Please uninstall nodes from the list below in order to become compliant with the license again.";

    /**
     * This takes two %s slots in order, the number found and then the number allowed. The leading
     * "\n" and the inner line breaks are part of the key.
     */
    public final static String Violation_MaxTables_Over = "\nYou are over the maximum number of tables this license allows. \nFound %s\nAllowed %s.";

    public final static String Violation_MaxTables_Add = "Adding more tables will exceed maximum number of tables this license allows, %s..";

    public final static String Violation_MaxTables_Uninstall = "Please remove some tables from replication in order to become compliant with the license.";

    /**
     * This takes two %s slots in order, rows replicated and then rows allowed.
     */
    public final static String Violation_MaxRows_Over = "You are over the maximum number of rows replicated this license allows in a 24 hour period. \n\nRows Replicated %s\nAllowed %s.";

    public final static String Violation_MaxRows_Reset = "You are allowed to reset the row replication statistics three times per year.";

    public final static String Violation_MaxRows_ResetButton = "Reset Statistics";

    public final static String Violation_MaxRows_CantReset = "You have already reset the statistics three times in the past year.";

    /**
     * The text begins with two line breaks, which are part of the key. An override that trims them
     * adds a new entry.
     */
    public final static String Violation_Contact_Sales = "\n\nPlease contact sales@vendor.example to upgrade your license.";

    public final static String NoticeDialog_MessageLabel = "Error Message";

    /*
     * NodeSetupWizard Messages
     */
    public final static String NodeSetupWizard_Title = "Node Setup Wizard";

    // The second wizard title is for setting up individual tables.
    public final static String SyncSetupWizard_Title = "Select Tables for Synchronization";

    public final static String NodeSetupWizard_Welcome_Title = "Welcome to SymmetricDS Pro";

    /**
     * The closing "<p/>" is part of the key. An override that drops it adds a separate entry
     * instead of replacing this one.
     */
    public final static String NodeSetupWizard_Welcome_Description = "This will setup a new node to synchronize a database and/or file system with other nodes.<p/>";

    public final static String NodeSetupWizard_AddClient_Title = "Choose Node Location";

    /**
     * NodeSetupWizard_SecondClient_Description holds exactly this text, "<br></br>" included, so
     * the two share one entry.
     */
    public final static String NodeSetupWizard_AddClient_Description = "For best performance over a wide area network, install the node as close to the database server as possible.<br></br>";

    public final static String NodeSetupWizard_SecondClient_Title = "Now it is time to setup a second node";

    public final static String NodeSetupWizard_SecondClient_Description = "For best performance over a wide area network, install the node as close to the database server as possible.<br></br>";

    public final static String NodeSetupWizard_AddClient_Remote_Label = "Remote Node";

    public final static String NodeSetupWizard_AddClient_Remote_Description = "A node that will run on a separate install of SymmetricDS.";

    public final static String NodeSetupWizard_AddClient_Local_Label = "Local Node";

    public final static String NodeSetupWizard_AddClient_Local_Description = "A node that is hosted in this SymmetricDS install.";

    public final static String NodeSetupWizard_Welcome_New_Label = "Setup New Replication";

    public final static String NodeSetupWizard_Welcome_Existing_Label = "Join Existing Replication";

    public final static String NodeSetupWizard_Welcome_Demo_Label = "Setup Demo";

    public final static String NodeSetupWizard_InstallType_Title = "Please choose the type of install";

    /**
     * The three pieces join into one key, and each join depends on the space at the end of the
     * piece before it.
     */
    public final static String NodeSetupWizard_InstallType_Description = "If this is a brand new install, then please indicate so.  Otherwise, "
            + "if the install is for a SymmetricDS node that has previously been configured in a database please indicate so "
            + "and we will auto-configure this instance based on the settings already stored in SymmetricDS' configuration tables.";

    public final static String NodeSetupWizard_InstallType_NewInstall = "New Installation";

    public final static String NodeSetupWizard_InstallType_ExistingInstall = "Existing Installation";

    public final static String NodeSetupWizard_NodeType_Title = "Please choose the type of node to install";

    /**
     * The single quotes, the "<p/>" markup and the spaces at each join are all part of the one
     * concatenated key.
     */
    public final static String NodeSetupWizard_NodeType_Description = "There is typically one 'server' node in a SymmetricDS network.  This is "
            + "the node where SymmetricDS is configured and where other nodes in the network first register. <p/>"
            + "A 'client' node is a node that, when added to the network, will pull its configuration from the specified server node.";

    public final static String NodeSetupWizard_NodeType_ServerNode = "Server Node";

    public final static String NodeSetupWizard_NodeType_ClientNode = "Client Node";

    public final static String NodeSetupWizard_ChooseRegistrationUrl_Title = "Enter Registration URL";

    /**
     * The escaped quotes around "opened" and the "<p/>" markup belong to the key.
     */
    public final static String NodeSetupWizard_ChooseRegistrationUrl_Description = "Registration URL for this node is the Sync URL of the remote node where you want to register it. "
            + "<p/> When a client node first comes online it needs to register with a server node and "
            + "receive a copy of the configuration.  Before a client node can register, registration "
            + "must be \"opened\" for it at the server node (unless the auto.registeration property is set to true on the server).";

    /**
     * NodeRegistrationPanel_RegistrationUrl adds a colon and is a separate key.
     */
    public final static String NodeSetupWizard_ChooseRegistrationUrl_RegistrationUrl = "Registration URL";

    /**
     * The first piece ends in two spaces, and the key keeps them between the sentences.
     */
    public final static String NodeSetupWizard_ChooseRegistrationUrl_InvalidRegistrationUrl = "Could not contact the registration server using the URL provided.  "
            + "Do you wish to continue?";

    public final static String NodeSetupWizard_ChooseNodeGroup_Title = "Choose Node Group";

    public final static String NodeSetupWizard_ChooseNodeGroup_Description = "Each node belongs to a node group.  Configuration is done at the level of node group, "
            + "and all nodes in the group will have the same synchronization behavior.";

    public final static String NodeSetupWizard_ChooseNodeGroup_NodeGroup = "Node Group";

    public final static String NodeSetupWizard_ChooseNodeGroup_NewNodeGroup = "Enter A New Node Group";

    public final static String NodeSetupWizard_ChooseExternalId_Title = "Set External ID";

    public final static String NodeSetupWizard_ChooseExternalId_Description = "External ID is an identifier that is used for naming and referring to this node.  "
            + "For example, you might use a location number, application name, or database name. <p/>";

    public final static String NodeSetupWizard_ChooseExternalId_ExternalId = "External ID";

    public final static String NodeSetupWizard_ChooseExternalId_ExternalIdNotEntered = "Please provide an unique identifier for this node";

    public final static String NodeSetupWizard_ChooseConfig_Title = "Choose Configuration";

    public final static String NodeSetupWizard_HttpSettings_Title = "Set Sync URL";

    public final static String NodeSetupWizard_HttpSettings_Description = "Sync URL is the web address where this node can be reached by other nodes.  "
            + "You normally don't need to change this unless you're using a load balancer in front of this node. <p/>";

    /**
     * Node_SyncUrl holds "Sync URL" too and shares this entry.
     */
    public final static String NodeSetupWizard_HttpSettings_SyncUrl = "Sync URL";

    public final static String NodeSetupWizard_DatabaseSettings_Title = "Database Settings";

    /**
     * The escaped quotes around the prefix are part of the key.
     */
    public final static String NodeSetupWizard_DatabaseSettings_Description = "Enter the database user and connection information for this node.  The connection is used "
            + "to install required database objects (prefixed with \"SYM_\") and to access your "
            + "tables for replication. <p/>";

    /**
     * LicenseKeyEditPanel_Title and ConfigScreen_Menu_Console_LicenseKey hold the same text and
     * share this entry.
     */
    public final static String NodeSetupWizard_License_Key_Title = "License Key";

    public final static String NodeSetupWizard_License_Key_Description = "Please provide your license key below: <p/>";

    public final static String NodeSetupWizard_AdvDatabaseSettings_Title = "Advanced Settings";

    public final static String NodeSetupWizard_AdvDatabaseSettings_Description = "Below are some advanced settings provided for this node.<p/>";

    public final static String NodeSetupWizard_EnableClustering_Title = "Cluster Locks";

    public final static String NodeSetupWizard_EnableClustering_Description = "Clustering is when two or more nodes are placed behind a load balancer and configured "
            + "to use the same database for a highly available solution.  You must enable cluster locking for each node in a cluster.";

    public final static String NodeSetupWizard_DatabaseSettings_DatabaseType = "Database";

    public final static String NodeSetupWizard_DatabaseSettings_Mode = "Mode";

    /**
     * The key is "Url" in mixed case, separate from keys spelled "URL".
     */
    public final static String NodeSetupWizard_DatabaseSettings_DatabaseUrl = "Url";

    public final static String NodeSetupWizard_DatabaseSettings_SuccessfulConnection = "Successfully connected to the database";

    public final static String NodeSetupWizard_DatabaseSettings_PleaseChooseDatabase = "Please choose a database";

    /**
     * The trailing "jdbc:" is text only. Nothing in this class checks a URL against it.
     */
    public final static String NodeSetupWizard_DatabaseSettings_JdbcUrlFormatIncorrect = "A JDBC URL should always start with: jdbc:";

    public final static String NodeSetupWizard_DatabaseSettings_SymmetricDSNotFound = "Did not find an existing installation of SymmetricDS in the "
            + "configured database.  If the database settings are correct, then please back up and try a 'New Install'";

    /**
     * The question marks and the two spaces after each sentence belong to the concatenated key.
     */
    public final static String NodeSetupWizard_DatabaseSettings_CheckThatDriverHasBeenInstalled = "No suitable driver found.  Is the format of the JDBC URL correct?  "
            + "Is the JDBC driver installed in the lib directory of the SymmetricDS installation?  If not "
            + "please install it and restart the server.";

    public final static String NodeSetupWizard_DatabaseSettings_EngineAlreadyPresent = "There is already a SymmetricDS engine running for this configuration.  "
            + "Please choose a different setup if you wish to proceed.";

    /*
     * CheckDatabasePermissions Messages
     */
    public final static String NodeSetupWizard_CheckPermissions_Title = "Check Database Permissions";

    public final static String NodeSetupWizard_CheckPermissions_Description = "Let's make sure the database user has the necessary permissions "
            + "to create objects in the database.";

    public final static String NodeSetupWizard_CheckPermissions_Fail = "SymmetricDS system table permissions failed.";

    /*
     * Custom Database Messages
     */
    public final static String NodeSetupWizard_DatabaseSettings_LoadOnlyUpload = "Upload Driver";

    public final static String NodeSetupWizard_DatabaseSettings_LoadOnlyDriverClass = "Driver Class";

    public final static String NodeSetupWizard_DatabaseSettings_LoadOnly = "Load Only";

    /**
     * The periods make this a different key from NodeSetupWizard_AddDatabaseTitle, which has no
     * periods.
     */
    public final static String NodeSetupWizard_DatabaseSettings_AddDatabase = "Add Driver...";

    public final static String NodeSetupWizard_DatabaseSettings_LoadOnlyUrlTemplate = "Example Url";

    public final static String NodeSetupWizard_DatabaseSettings_LoadOnlySaveButton = "Save";

    public final static String NodeSetupWizard_AdvDatabaseSettings_Kafka_Format = "Output Message Format";

    public final static String NodeSetupWizard_AdvDatabaseSettings_Kafka_Topic = "Topic By";

    public final static String NodeSetupWizard_AdvDatabaseSettings_Kafka_MessageBy = "Message By";

    public final static String NodeSetupWizard_AdvDatabaseSettings_Kafka_Producer = "Producer";

    public final static String NodeSetupWizard_AdvDatabaseSettings_Kafka_Confluent_Registry = "Use a Confluent Registry for Schema Management";

    public final static String NodeSetupWizard_AdvDatabaseSettings_Kafka_Confluent_Registry_Url = "Confluent Registry URL";

    public final static String NodeSetupWizard_AdvDatabaseSettings_Kafka_AVRO_Java_Package = "Java package to scan for POJOs that will be populated and sent as AVRO objects";

    public final static String NodeSetupWizard_AdvDatabaseSettings_SNOWFLAKE_INTERNAL_STAGE = "Snowflake internal stage name";

    public final static String NodeSetupWizard_AdvDatabaseSettings_OpenSearch_AWS_Region = "Region";

    public final static String NodeSetupWizard_AdvDatabaseSettings_OpenSearch_AWS_Access_Key = "Access Key ID";

    public final static String NodeSetupWizard_AdvDatabaseSettings_OpenSearch_AWS_Secret_Key = "Secret Key ID";

    public final static String NodeSetupWizard_AdvDatabaseSettings_AWS_S3_Bucket = "AWS S3 Bucket";

    public final static String NodeSetupWizard_AdvDatabaseSettings_AWS_S3_AccessKey = "AWS S3 Access Key";

    public final static String NodeSetupWizard_AdvDatabaseSettings_AWS_S3_SecretKey = "AWS S3 Secret Key";

    public final static String NodeSetupWizard_AdvDatabaseSettings_AWS_S3_Endpoint = "AWS S3 Endpoint";

    public final static String NodeSetupWizard_AdvDatabaseSettings_AWS_S3_Regions = "AWS S3 Regions";

    public final static String NodeSetupWizard_AdvDatabaseSettings_Azure_AccountName = "Azure Storage Account Name";

    public final static String NodeSetupWizard_AdvDatabaseSettings_Azure_AccountKey = "Azure Account Key";

    public final static String NodeSetupWizard_AdvDatabaseSettings_Azure_SasToken = "Azure SAS Token";

    public final static String NodeSetupWizard_AdvDatabaseSettings_Azure_BlobContainerName = "Azure Blob Container Name";

    public final static String NodeSetupWizard_AdvDatabaseSettings_BigQuery_Location = "DataSet Data Location";

    public final static String NodeSetupWizard_AdvDatabaseSettings_BigQuery_ProjectId = "Project ID";

    public final static String NodeSetupWizard_AdvDatabaseSettings_BigQuery_SecurityPath = "JSON Local Security File Path";

    public final static String NodeSetupWizard_AdvDatabaseSettings_Mongo_DefaultDatabase = "Default Database";

    /**
     * The parenthesized note and the underscore are literal characters of the key.
     */
    public final static String NodeSetupWizard_AdvDatabaseSettings_Mongo_Use_Ids = "Use Mongo _id as primary keys (deletes supported)";

    /*
     * JDBCDriverUploader Messages
     */
    public final static String NodeSetupWizard_AddDatabaseTitle = "Add Driver";

    public final static String NodeSetupWizard_AddDatabaseDescription = "Upload a JDBC driver jar file to setup a load only node for replication.";

    public final static String NodeSetupWizard_AddDatabaseName = "Alias";

    /*
     * Symmetric Detected Messages
     */
    public final static String NodeSetupWizard_SymmetricDetected_Title = "Found Existing Installation";

    public final static String NodeSetupWizard_SymmetricDetected_Description = "SymmetricDS is already installed on this database with the following properties:";

    public final static String NodeSetupWizard_SymmetricDetected_Replace_Title = "Replace";

    public final static String NodeSetupWizard_SymmetricDetected_Replace_Description = "Replace the existing installation with a new one.";

    public final static String NodeSetupWizard_SymmetricDetected_Reconnect_Title = "Reconnect";

    public final static String NodeSetupWizard_SymmetricDetected_Reconnect_Description = "Reconnect the existing installation and use it.";

    public final static String NodeSetupWizard_SymmetricDetected_NodeId = "Node Id:";

    /**
     * NodeRegistrationPanel_NodeGroup holds "Node Group:" too and shares this entry. The colon
     * keeps both apart from "Node Group".
     */
    public final static String NodeSetupWizard_SymmetricDetected_NodeGroup = "Node Group:";

    public final static String NodeSetupWizard_SymmetricDetected_SymVersion = "Symmetric Version:";

    public final static String NodeSetupWizard_SymmetricDetected_DbInfo = "Database:";

    public final static String NodeSetupWizard_SymmetricDetected_DbVersion = "Node Id:";

    public final static String NodeSetupWizard_SymmetricDetected_SyncUrl = "Sync Url:";

    /*
     * RemoteNodeInstructions Messages
     */
    public final static String NodeSetupWizard_RemoteNode_Title = "Remote Node Setup Instructions";

    public final static String NodeSetupWizard_RemoteNode_Description = "<ol><li>Install SymmetricDS on the remote machine.</li><li>Open the web console "
            + "for the remote machine and setup the new node.</li><li>When prompted during setup, use the "
            + "following Registration URL:</li></ul> ";

    /*
     * ServerInstallFinished Messages
     */
    public final static String NodeSetupWizard_ServerInstallFinished_Title = "Ready to Install";

    /**
     * The "<p/> " piece is its own literal in the concatenation. Removing it or changing its space
     * changes the resulting key.
     */
    public final static String NodeSetupWizard_ServerInstallFinished_Description = "A server node is ready to be installed. Press Finish to complete the installation of the server. "
            + "<p/> "
            + "If afterward you would like to configure a client node in this same server, then select that option below. "
            + "For an installation where the nodes are going to be remote, you would install a separate "
            + "SymmetricDS instance and configure a client using the configuration assistant on that "
            + "instance.";

    public final static String NodeSetupWizard_ServerInstallFinished_InstallClientCheckbox = "Install Client";

    /*
     * ClientInstallFinished Messages
     */
    public final static String NodeSetupWizard_ClientInstallFinished_Title = "Ready to Install";

    public final static String NodeSetupWizard_ClientInstallFinished_Description = "A client node is ready to be installed. Press Finish to complete the installation of the client.";

    /*
     * ChooseAdminUser Messages
     */
    public final static String NodeSetupWizard_ChooseAdminUser_Title = "Configure Admin User";

    /**
     * The escaped quotes around the screen and menu names are part of the key.
     */
    public final static String NodeSetupWizard_ChooseAdminUser_Description = "Choose the user ID and password for a SymmetricDS administrator.  Once "
            + "logged in, additional users can be configured from the \"Users\" screen under the \"Configure\" menu.";

    public final static String NodeSetupWizard_ChooseAdminUser_PasswordMismatch = "Passwords do not match.";

    public final static String NodeSetupWizard_ChooseAdminUser_LackingPasswordComplexity = "Password is not complex enough.";

    /**
     * The trailing colon and space are part of the key.
     */
    public final static String NodeSetupWizard_ChooseAdminUser_PasswordComplexity = "Password Complexity: ";

    public final static String NodeSetupWizard_InstallFailed = "The installation of the node failed.  Please check the log files for details about the failure.";

    /**
     * The single %s receives a reason and is followed directly by a period.
     */
    public final static String NodeSetupWizard_InstallFailed_Plus_Message = "The installation of the node failed because: %s.  Please check the log files for additional details about the failure.";

    public final static String NodeSetupWizard_RemoteClientDirections_Auto_Register = "Auto registration is enabled, nodes will register automatically.";

    /**
     * NodeSetupWizard_ServerInstallFinished_Title and NodeSetupWizard_ClientInstallFinished_Title
     * hold the same text, so three titles share this entry.
     */
    public final static String NodeSetupWizard_Summary_Title = "Ready to Install";

    public final static String NodeSetupWizard_Summary_Description = "This node is ready to be installed.  The database will be configured for "
            + "SymmetricDS.  This might take a few minutes.  Please be patient.";

    /*
     * Load Data Wizard Messages
     */
    public final static String LoadDataWizard_Title = "Data Load Wizard";

    /**
     * The HTML span with a single-quoted class attribute and the line-break tag belong to the
     * concatenated key.
     */
    public final static String LoadDataWizard_Welcome = "<span class='wizard-welcome-question'>Would you like to "
            + "load existing data?</span></br>Select next to continue, cancel to exit.";

    /**
     * QuickSetup_DoNotShowAgain holds the same text and shares this entry.
     */
    public final static String LoadDataWizard_DoNotShowAgain = "Do not show this again.";

    public final static String LoadDataWizard_NodeSelect_Title = "Where will the data be going?";

    /**
     * The single %s receives a node name. The text ends with a comma, and the comma is part of the
     * key.
     */
    public final static String LoadDataWizard_NodeSelect_Description = "The %s node will,";

    public final static String LoadDataWizard_NodeSelect_Targets = "Target Nodes";

    public final static String LoadDataWizard_NodeSelect_Sources = "Source Nodes";

    public final static String LoadDataWizard_NodeSelect_Warning = "Please select at least one source and at least one target.";

    public final static String LoadDataWizard_Criteria_Title = "Choose the criteria for this load.";

    /**
     * The two %s slots are filled in argument order, source first. A translation that needs the
     * opposite order must use indexed slots such as %2$s and %1$s, which String.format supports.
     */
    public final static String LoadDataWizard_Header = "Load data from node: %s to %s.";

    public final static String LoadDataWizard_ChooseBeforeAction = "What should be done before loading the target data?";

    public final static String LoadDataWizard_ChooseTablesAction = "How many tables would you like to load?";

    public final static String LoadDataWizard_Summary_Title = "Load Data Summary";

    public final static String LoadDataWizard_Summary_Description = "Review the load details and send.";

    /**
     * Each %s sits inside a span element, and the two slots are filled in order, source then
     * target.
     */
    public final static String LoadDataWizard_Summary_SourceTarget = "Load data from <span>%s</span> into <span>%s</span>";

    public final static String LoadDataWizard_Summary_Tables = "Tables: <span>%s</span>";

    public final static String LoadDataWizard_Summary_BeforeAction = "Before action: <span>%s</span>";

    public final static String LoadDataWizard_Summary_BeforeActionSQL = "Before SQL: <span>%s</span>";

    /**
     * The node, group and database labels each take one %s inside a span.
     */
    public final static String LoadDataWizard_NodeSelect_Current_Node = "Node: <span>%s</span>";

    public final static String LoadDataWizard_NodeSelect_Current_Group = "Group: <span>%s</span>";

    public final static String LoadDataWizard_NodeSelect_Current_DB = "Database: <span>%s</span>";

    public final static String LoadDataWizard_TableSelect_LoadProfile = "Load Profile:";

    /**
     * LoadDataWizard_TableSelect_ProfileError quotes this exact text, so a change here needs a
     * matching change there.
     */
    public final static String LoadDataWizard_TableSelect_Configured = "<Configured>";

    public final static String LoadDataWizard_TableSelect_SaveProfile = "Save As Profile:";

    public final static String LoadDataWizard_TableSelect_ProfilePlaceholder = "Profile Name";

    /**
     * The quoted "<Configured>" must match LoadDataWizard_TableSelect_Configured word for word.
     */
    public final static String LoadDataWizard_TableSelect_ProfileError = "Profile Name cannot be blank or \"<Configured>\"";

    /*
     * JobScheduleWindow Messages
     */
    public final static String JobScheduleWindow_Caption = "Job Schedule Editor";

    public final static String JobScheduleWindow_Periodic = "Periodic";

    public final static String JobScheduleWindow_Periodic_Every = "Every";

    /**
     * This key, "This field must be an integer.", is different from InvalidInteger, which reads
     * "Value must be an integer" with no period.
     */
    public final static String JobScheduleWindow_Periodic_Integer = "This field must be an integer.";

    public final static String JobScheduleWindow_Periodic_Required = "This field is required.";

    public final static String JobScheduleWindow_Periodic_Minimum = "The period must be greater than 0.";

    /**
     * These four limits all follow from Integer.MAX_VALUE milliseconds, which is 2,147,483,647.
     * Divided by 1,000 that is 2,147,483 seconds, divided by 60 it is 35,791 minutes, divided by
     * 60 again it is 596 hours, and divided by 24 it is 24 days. As a check, 24 days is
     * 2,073,600,000 ms and fits, while 25 days is 2,160,000,000 ms and does not. Change all four
     * together.
     */
    public final static String JobScheduleWindow_Periodic_Limit_Seconds = "The period cannot exceed 2,147,483 seconds.";

    /**
     * 2,147,483 / 60 = 35,791 whole minutes. See the seconds limit above.
     */
    public final static String JobScheduleWindow_Periodic_Limit_Minutes = "The period cannot exceed 35,791 minutes.";

    /**
     * 35,791 / 60 = 596 whole hours.
     */
    public final static String JobScheduleWindow_Periodic_Limit_Hours = "The period cannot exceed 596 hours.";

    /**
     * 596 / 24 = 24 whole days.
     */
    public final static String JobScheduleWindow_Periodic_Limit_Days = "The period cannot exceed 24 days.";

    public final static String JobScheduleWindow_Periodic_Invalid = "Please enter a valid period.";

    /**
     * JobScheduleWindow_Schedule_Seconds holds "seconds" too. The minutes, hours and days units
     * below pair with their schedule counterparts in the same way.
     */
    public final static String JobScheduleWindow_Periodic_Seconds = "seconds";

    public final static String JobScheduleWindow_Periodic_Minutes = "minutes";

    public final static String JobScheduleWindow_Periodic_Hours = "hours";

    public final static String JobScheduleWindow_Periodic_Days = "days";

    public final static String JobScheduleWindow_Schedule = "Schedule";

    /**
     * The "<br><hr>" markup at the end is part of the key.
     */
    public final static String JobScheduleWindow_Schedule_Description = "Use X-Y for ranges.  Separate multiple entries with a comma.<br><hr>";

    public final static String JobScheduleWindow_Schedule_RepeatEach = "Repeat each";

    public final static String JobScheduleWindow_Schedule_EverySecond = "Every Second";

    public final static String JobScheduleWindow_Schedule_OnSeconds = "On Seconds";

    public final static String JobScheduleWindow_Schedule_Seconds = "seconds";

    public final static String JobScheduleWindow_Schedule_EveryMinute = "Every Minute";

    public final static String JobScheduleWindow_Schedule_OnMinutes = "On Minutes";

    public final static String JobScheduleWindow_Schedule_Minutes = "minutes";

    public final static String JobScheduleWindow_Schedule_EveryHour = "Every Hour";

    public final static String JobScheduleWindow_Schedule_OnHours = "On Hours";

    public final static String JobScheduleWindow_Schedule_Hours = "hours";

    public final static String JobScheduleWindow_Schedule_ShowAdvanced = "Show Advanced";

    public final static String JobScheduleWindow_Schedule_HideAdvanced = "Hide Advanced";

    public final static String JobScheduleWindow_Schedule_EveryDayOfMonth = "Every Day of Month";

    public final static String JobScheduleWindow_Schedule_OnDays = "On Days";

    public final static String JobScheduleWindow_Schedule_Days = "days";

    public final static String JobScheduleWindow_Schedule_EveryMonth = "Every Month";

    public final static String JobScheduleWindow_Schedule_OnMonths = "On Months";

    /**
     * Each month abbreviation is its own three-letter key. Nothing in this class derives them from
     * a locale, so a translation lists them one by one.
     */
    public final static String JobScheduleWindow_Schedule_Jan = "Jan";

    public final static String JobScheduleWindow_Schedule_Feb = "Feb";

    public final static String JobScheduleWindow_Schedule_Mar = "Mar";

    public final static String JobScheduleWindow_Schedule_Apr = "Apr";

    /**
     * The key "May" serves as both the full month name and the abbreviation.
     */
    public final static String JobScheduleWindow_Schedule_May = "May";

    public final static String JobScheduleWindow_Schedule_Jun = "Jun";

    public final static String JobScheduleWindow_Schedule_Jul = "Jul";

    public final static String JobScheduleWindow_Schedule_Aug = "Aug";

    public final static String JobScheduleWindow_Schedule_Sep = "Sep";

    public final static String JobScheduleWindow_Schedule_Oct = "Oct";

    public final static String JobScheduleWindow_Schedule_Nov = "Nov";

    public final static String JobScheduleWindow_Schedule_Dec = "Dec";

    public final static String JobScheduleWindow_Schedule_EveryDayOfWeek = "Every Day of Week";

    /**
     * The weekday abbreviations follow the same one-key-per-day pattern as the months.
     */
    public final static String JobScheduleWindow_Schedule_Mon = "Mon";

    public final static String JobScheduleWindow_Schedule_Tue = "Tue";

    public final static String JobScheduleWindow_Schedule_Wed = "Wed";

    public final static String JobScheduleWindow_Schedule_Thr = "Thu";

    public final static String JobScheduleWindow_Schedule_Fri = "Fri";

    public final static String JobScheduleWindow_Schedule_Sat = "Sat";

    public final static String JobScheduleWindow_Schedule_Sun = "Sun";

    public final static String JobScheduleWindow_Schedule_Invalid = "Please enter a valid schedule.";

    /**
     * This takes two %s slots, the lower bound and then the upper bound. For example, (0, 59)
     * gives "...integers from 0 to 59."
     */
    public final static String JobScheduleWindow_Schedule_InvalidRange = "This field can only contain commas, hyphens, and integers from %s to %s. All commas and hyphens must be in valid positions.";

    /**
     * This uses the same bound order as JobScheduleWindow_Schedule_InvalidRange.
     */
    public final static String JobScheduleWindow_Schedule_InvalidNumber = "This field can only contain integers from %s to %s.";

    public final static String JobScheduleWindow_Cron = "Cron Expression";

    /**
     * The two pieces form one key that holds HTML line breaks, a rule and bold markup. The sample
     * expression inside is text only.
     */
    public final static String JobScheduleWindow_Cron_Description = "Fields are seconds (0-59), minutes (0-59), hours (0-23), day of month (1-12), month (1-12), and day of week (0-6) (Sunday to Saturday).<br><br>Use * to match any. Use /X for every X. "
            + "Use X-Y for ranges.<br><br><hr><br><b>Example:</b>    0/5 * 0-3,8-17 * * *<br>Runs every 5 seconds during 8 AM to 5 PM and between midnight and 3 AM";

    public final static String JobScheduleWindow_Cron_Field = "Cron";

    public final static String JobScheduleWindow_Cron_Invalid = "Please enter a valid cron expression.";

    /*
     * EngineStartupFailureDialog Messages
     */
    public final static String EngineStartupFailureDialog_Title = "Engine Startup Failure";

    /**
     * The trailing colon is part of the key of each of these dialog labels.
     */
    public final static String EngineStartupFailureDialog_EngineName = "Engine Name:";

    public final static String EngineStartupFailureDialog_PropertyFile = "Property File:";

    public final static String EngineStartupFailureDialog_ErrorMessage = "Error Message:";

    public final static String EngineStartupFailureDialog_Restart = "Restart Engine";

    public final static String EngineStartupFailureDialog_Copy = "Copy to Clipboard";

    /*
     * LoginScreen Messages
     */
    public final static String LoginScreen_Title = "SymmetricDS Pro Login";

    public final static String LoginScreen_Title_Multifactor = "Multifactor Login";

    public final static String LoginScreen_Title_Client_Cert = "Client Cert Login";

    public final static String LoginScreen_Button = "Login";

    /**
     * The "6-digit" wording must agree with User_OTPCode.
     */
    public final static String LoginScreen_InvalidOTPFormat = "Enter 6-digit numeric code.";

    public final static String LoginScreen_InvalidLogin = "Invalid user id or password";

    public final static String LoginScreen_InvalidUserId = "Invalid user id";

    /**
     * The single %s inside quotes receives the user id, and ExpiredLogin and EmailNotVerified
     * below follow the same pattern.
     */
    public final static String LoginScreen_DisabledLogin = "User '%s' has been disabled.  Please contact an admin to reset your password.";

    public final static String LoginScreen_ExpiredLogin = "Password has expired for user '%s'.  Please reset your password.";

    public final static String LoginScreen_EmailNotVerified = "User '%s' doesn't have a verified email address. Please contact an admin to reset your password.";

    public final static String LoginScreen_ValidLogin = "User authentication succeeded";

    /**
     * The single %s inside quotes receives the method name.
     */
    public final static String LoginScreen_NoSupport = "No support for the user's defined authentication method '%s'.";

    public final static String LoginScreen_ConnectionFailure = "Unable to connect to network resource.";

    public final static String LoginScreen_BackToLogin = "Back to Login Prompt";

    public final static String LoginScreen_ForgotButton = "Forgot Password?";

    public final static String LoginScreen_SessionDialogTitle = "Session Limit Exceeded";

    /**
     * The trailing space after the final period is part of the key.
     */
    public final static String LoginScreen_SessionDialogExceededMax = "You have exceeded the maximum number of total sessions. ";

    public final static String LoginScreen_SessionDialogPromptSingle = "Another session for your user is already connected. Do you want to continue and disconnect an older session?";

    /**
     * %d accepts only an integral argument such as Integer or Long. Under String.format, a String
     * argument throws IllegalFormatConversionException. For example, 3 gives "3 sessions for your
     * user are already connected...".
     */
    public final static String LoginScreen_SessionDialogPromptMultiple = "%d sessions for your user are already connected. Do you want to continue and disconnect an older session?";

    /**
     * This takes two %s slots, the time first and then the origin.
     */
    public final static String PreviousLoginNotification = "Previous Login: %s from %s";

    public final static String Session_Timeout = "Session has timed out.";

    /*
     * ForgotPasswordScreen Messages
     */
    public final static String ForgotPasswordScreen_Title = "SymmetricDS Pro Forgot Password";

    public final static String ForgotPasswordScreen_SendEmail = "Send Email";

    public final static String ForgotPasswordScreen_EmailSubject = "SymmetricDS Password Recovery";

    /*
     * EditEmail
     */
    public final static String ChangeEmail_VerifyButton = "I Already Have A Code";

    public final static String ChangeEmail_MailServerNotSetUp = "Mail Server Not Set Up";

    public final static String ChangeEmail_InvalidEmail = "Please Enter A Valid Email";

    public final static String ChangeEmail_EmailSubject = "SymmetricDS Email Verification";

    public final static String ChangeEmail_InvalidPassword = "Password Incorrect";

    /*
     * Verification Emails
     */
    public final static String Verification_EmailSubject = "Email Verification for SymmetricDS";

    /*
     * VerificationConfirmationScreen
     */
    public final static String VerificationConfirmationScreen_Title = "SymmetricDS Pro Verification";

    public final static String VerificationConfirmationScreen_VerificationCode = "Enter Verification Code";

    public final static String VerificationConfirmationScreen_Button = "Submit";

    public final static String VerificationConfirmationScreen_IncorrectOTP = "Code incorrect";

    public final static String VerificationConfirmationScreen_ExpiredOTP = "Code Expired";

    public final static String VerificationConfirmationScreen_EmailSent = "You should have received an email with a verification code. Please enter that code below.";

    /*
     * AuthorizationScreen
     */
    public final static String AuthorizationScreen_Title = "SymmetricDS Pro Authorization";

    public final static String AuthorizationScreen_Intro = "Please enter your password to authorize this action.";

    public final static String AuthorizationScreen_PasswordInvalid = "Password Invalid";

    /*
     * EditEmail
     */
    public final static String EditEmail_Title = "Edit Email";

    /*
     * ChangePassword
     */
    public final static String ChangePassword_Title = "Change Password";

    public final static String ChangePassword_InvalidPassword = "Invalid Original Password";

    public final static String ChangePassword_PasswordsDoNotMatch = "Passwords Do Not Match";

    public final static String ChangePassword_ConfirmButton = "Confirm";

    public final static String ChangePassword_RequiresSymbol = "Contains a Symbol";

    public final static String ChangePassword_RequiresNumber = "Contains a Number";

    public final static String ChangePassword_RequiresMixedCase = "Contains Mixed Case";

    public final static String ChangePassword_RequiresCommonWord = "Does Not Contain Common Words";

    /**
     * The single %s receives the minimum length. For example, 12 gives "Minimum Password Length:
     * 12".
     */
    public final static String ChangePassword_Length = "Minimum Password Length: %s";

    public final static String ChangePassword_PasswordStrength = "Password Strength: ";

    /**
     * "Poor" is a separate key from "Weak" in ChooseAdminUser_PasswordStrengthWeak.
     */
    public final static String ChangePassword_PasswordStrengthLevel_Poor = "Poor";

    /**
     * ChooseAdminUser_PasswordStrengthFair holds the same text. The Good and Excellent levels
     * below are likewise shared with their ChooseAdminUser counterparts.
     */
    public final static String ChangePassword_PasswordStrengthLevel_Fair = "Fair";

    public final static String ChangePassword_PasswordStrengthLevel_Good = "Good";

    public final static String ChangePassword_PasswordStrengthLevel_Excellent = "Excellent";

    /*
     * ChooseAdminUser Messages
     */
    public final static String ChooseAdminUser_PasswordStrengthWeak = "Weak";

    public final static String ChooseAdminUser_PasswordStrengthFair = "Fair";

    public final static String ChooseAdminUser_PasswordStrengthGood = "Good";

    public final static String ChooseAdminUser_PasswordStrengthExcellent = "Excellent";

    /*
     * ConsoleUserForm Messages
     */
    public final static String ConsoleUserForm_PasswordSymbolFailed = "Password must contain a symbol";

    public final static String ConsoleUserForm_PasswordAlphaNumFailed = "Password must contain both letters and numbers";

    public final static String ConsoleUserForm_PasswordMixedCaseFailed = "Password must contain both lower and upper case";

    public final static String ConsoleUserForm_PasswordMinLengthFailed = "Password doesn't meet minimum length requirement";

    public final static String ConsoleUserForm_PasswordCommonWordsFailed = "Password must not contain common words";

    public final static String ConsoleUserForm_PasswordUserIdFailed = "Password must not contain User Id";

    public final static String ConsoleUserForm_PasswordNameFailed = "Password must not contain User's first or last name";

    public final static String ConsoleUserForm_PasswordProhibitPreviousFailed = "Previous passwords are prohibited";

    /**
     * The single %s receives the required number of changed characters.
     */
    public final static String ConsoleUserForm_PasswordMinChangeCharsFailed = "A minimum of %s characters must be changed from your old password";

    /**
     * A trailing space follows "blank" and is part of the key.
     */
    public final static String ConsoleUserForm_PasswordBlank = "Password must not be blank ";

    /*
     * UpdateReminder Messages
     */
    public final static String UpdateReminder_Message = "<b>SymmetricDS version <span style=\"color:%s;\">%s</span> is now available!</b>";

    public final static String UpdateReminder_NextReminder = "Remind me again:";

    public final static String UpdateReminder_Day = "Tomorrow";

    public final static String UpdateReminder_Week = "Next Week";

    public final static String UpdateReminder_Month = "Next Month";

    /**
     * The key starts with a lower-case "in" and contains the digit.
     */
    public final static String UpdateReminder_SixMonth = "in 6 Months";

    /**
     * LicenseKeyEditPanel_Never holds "Never" too and shares this entry.
     */
    public final static String UpdateReminder_Never = "Never";

    public final static String UpdateReminder_Custom = "Later";

    /*
     * LicenseExpirationReminder Messages
     */
    public final static String LicenseExpirationReminder_Message = "<b>Your license will expire in %d day%s and %d hour%s.</b>";

    /*
     * RestApiPanel Messages
     */
    public final static String RestApiPanel_Title = "REST API";

    public final static String RestApiPanel_Caption = "Call REST API operations to manage this server or test functionality.";

    /*
     * AboutPanel Messages
     */
    public final static String AboutPanel_Copyright = "Copyright (c) " + Version.getBuildYear() + " Example Corp. All rights reserved.";

    /**
     * HelpScreen_Menu_Help_About holds the same text and shares this entry.
     */
    public final static String AboutPanel_Title = "About";

    public final static String AboutPanel_ConsoleVersion = "SymmetricDS Pro Version";

    /**
     * ExtensionsPanel_Name holds "Name" too and shares this entry.
     */
    public final static String AboutPanel_Name = "Name";

    public final static String AboutPanel_SymmetricDSVersion = "SymmetricDS Version";

    public final static String AboutPanel_BuildNumber = "Build Number";

    /**
     * SystemPanel_LastRestart holds the same text and shares this entry.
     */
    public final static String AboutPanel_LastRestart = "Last Restart";

    public final static String AboutPanel_HeapSize = "Total Heap Size";

    public final static String AboutPanel_UsedHeap = "Used Heap Size";

    public final static String AboutPanel_LoadAverage = "Load Average";

    /*
     * SupportPanel Messages
     */
    public final static String SupportPanel_Title = "Support";

    /**
     * The pieces form one key that contains an anchor element with single-quoted attributes and
     * paragraph tags.
     */
    public final static String Support_Description = "You can open support tickets with "
            + "<a href='http://support.vendor.example'>Example Corp Support</a>."
            + "<p>When submitting support tickets it is helpful to provide as much "
            + "information about your synchronization scenario as possible.  The "
            + "snapshot function will capture information about the SymmetricDS engine installation "
            + "in a zip file in the tmp/snapshots directory.  When entering a support "
            + "ticket, please attach the resulting zip file to the ticket.</p>";

    public final static String Support_TakeSnapshotButton = "Take Snapshot";

    public final static String Support_ClearSnapshotsButton = "Clear All";

    public final static String Support_ConfirmClear_Title = "Clear All Snapshots?";

    public final static String Support_ConfirmClear_Description = "All snapshots will be deleted.  Are you sure you want to clear all snapshots?";

    public final static String Support_Snapshot = "Snapshot";

    public final static String Support_FileSize = "File Size";

    public final static String Support_Created = "Created";

    public final static String Support_CreateTime = "Create Time";

    /*
     * MaintenancePanel Messages
     */
    public final static String MaintenancePanel_Title = "Maintenance";

    public final static String Maintenance_Patch = "Patch";

    public final static String Maintenance_Description = "This screen allows you to upload patches and restart SymmetricDS.  The restart "
            + "capability relies on the fact that SymmetricDS is installed as a standalone application "
            + "and is running as a service.";

    public final static String Maintenance_UploadPatch = "Upload Patch";

    public final static String Maintenance_DownloadPatch = "Download Patch";

    public final static String Maintenance_DeletePatch = "Delete Patch";

    public final static String Modules_Description = "This screen allows you to install, upgrade and remove modules.";

    public final static String Modules_ListFiles = "List Files";

    public final static String Modules_ListDependencies = "List Dependencies";

    public final static String Modules_ModuleId = "Module Id";

    public final static String Statistics_Description = "This screen displays the current statistics of the replication over the past 24 hours";

    /**
     * HelpScreen_Menu_Help_Statistics holds the same text and shares this entry.
     */
    public final static String Statistics_Title = "Statistics";

    /*
     * AbstractTriggerRouterEditPanel messages
     */
    public final static String AbstractTriggerRouterEditPanel_ConfirmDialog_Title = "Sync Triggers?";

    public final static String AbstractTriggerRouterEditPanel_ConfirmDialog_Description = "Triggers have changed.  Do you want to resync triggers?";

    /**
     * This shares the text "Yes" with Button_Yes and is the same bundle entry.
     */
    public final static String AbstractTriggerRouterEditPanel_ConfirmDialog_Yes = "Yes";

    /**
     * The key "Not now" differs from "No" in Button_No.
     */
    public final static String AbstractTriggerRouterEditPanel_ConfirmDialog_No = "Not now";

    /*
     * AbstractEditPanel messages
     */
    public final static String AbstractEditPanel_ConfirmCancelDialog_Title = "Cancel Editing?";

    public final static String AbstractEditPanel_ConfirmCancelDialog_Description = "Changes will be lost.  Are you sure you want to leave edit mode?";

    public final static String AbstractEditPanel_FinishEditingDialog_Message = "Please save or cancel changes before leaving screen.";

    /*
     * ChannelEditPanel messages
     */
    public final static String ChannelEditPanel_Title = "Edit '%s' Channel";

    public final static String ChannelNewPanel_Title = "New Channel";

    /**
     * The six pieces join into one key, and each piece ends with the space or spaces that separate
     * it from the next.
     */
    public final static String ChannelEditPanel_Description = "Channels group captured data by sets of tables that will be batched up "
            + "together and transported together.  Once an error occurs on a channel, "
            + "in order to perserve data consistency, data flow will stop until the "
            + "error is resolved.  Other channels will continue to be processed.  It is "
            + "normally a good idea to put related tables together in the same channel.  "
            + "Channels can also be used to segregate data so deadlocks can be avoided.";

    /*
     * ChooseRoutersPanel messages
     */
    public final static String ChooseRoutersPanel_Title = "Linked Routers";

    /*
     * ChooseTriggersPanel messages
     */
    public final static String ChooseTriggersPanel_Title = "Linked Triggers";

    /*
     * EditColumnsPanel messages
     */
    public final static String EditColumnsPanel_Title = "Transform Columns for '%s'";

    /*
     * ConsoleUsersEditPanel messages
     */
    public final static String ConsoleUsersEditPanel_Title = "Edit '%s' User";

    public final static String ConsoleUsersNewPanel_Title = "New User";

    public final static String ConsoleUsersEditPanel_Description = "User credentials are used to secure the SymmetricDS Pro console.";

    /*
     * ConsoleUsersEditPanel REST API Keys messages
     */
    public final static String ConsoleRestKeyEditPanel_Description = "REST API Keys are used to authenticate usage of the REST API for read-only or read-write access. ";

    /**
     * The single %s inside quotes receives the key name.
     */
    public final static String ConsoleRestKeyEditPanel_Title = "Edit '%s' REST API Key";

    public final static String ConsoleRestKeyNewPanel_Title = "New REST API Key";

    /*
     * ConsoleRolesEditPanel messages
     */
    public final static String ConsoleRolesEditPanel_Title = "Edit '%s' Role";

    public final static String ConsoleRolesNewPanel_Title = "New Role";

    public final static String ConsoleRolesEditPanel_Description = "Role credentials are used to customize the SymmetricDS Pro user roles.";

    /*
     * DatabaseNotConfiguredPanel messages
     */
    public final static String DatabaseNotConfiguredPanel_Title = "Database Not Configured";

    public final static String DatabaseNotConfiguredPanel_Caption = "NOTE: A SYSTEM RESTART IS REQUIRED WHEN CHANGING DATABASE PROPERTIES.";

    /**
     * The %s at the end receives a location after the word "in".
     */
    public final static String DatabaseNotConfiguredPanel_NoSettings = "The database settings have not been configured yet.  "
            + "Please set the following properties in %s";

    /*
     * DatabasePanel messages
     */
    public final static String DatabasePanel_Title = "Database";

    public final static String DatabasePanel_JdbcVersion = "JDBC Version";

    public final static String DatabasePanel_DatabaseVersion = "Database Version";

    public final static String DatabasePanel_DatabaseURL = "Database URL";

    public final static String DatabasePanel_DatabaseUser = "Database User";

    public final static String DatabasePanel_DatabaseTime = "Database Time";

    public final static String DatabasePanel_PoolConnections = "Connections in Pool";

    public final static String DatabasePanel_UsedConnections = "Connections in Use";

    public final static String DatabasePanel_IdleConnections = "Connections Idle";

    /*
     * DatabaseVerificationPanel messages
     */
    public final static String DatabaseVerificationPanel_Title = "Database Found!";

    public final static String DatabaseVerificationPanel_Question = "The database settings have been modified and we have successfully connected to a "
            + "database.  Are these settings correct?";

    public final static String DatabaseVerificationPanel_Configured = "THE DATABASE WE CONNECTED TO HAS SYMMETRIC TABLES THAT HAVE ALREADY BEEN CONFIGURED.";

    /*
     * DataList Panel messages and labels
     */
    public final static String DataListTable_ScrollToError = "Scroll to error";

    /**
     * LightDataListTable_DataForBatch holds exactly this text and shares this entry.
     */
    public final static String DataListTable_DataForBatch = "Data for batch %s";

    /**
     * LightDataListTable_InsertDataFor inserts the word "row" and is a different key.
     */
    public final static String DataListTable_InsertDataFor = "Insert data for %s";

    public final static String DataListTable_DeletedDataFor = "Deleted data for %s";

    /**
     * This takes two %s slots filled in order. For example, ("Insert", "orders") gives "Insert for
     * orders".
     */
    public final static String DataListTable_AForB = "%s for %s";

    public final static String DataListTable_NewOldUpdateFor = "New and old update data for %s";

    /**
     * DataListTable_ScrollToError holds the same text and shares this entry.
     */
    public final static String LightDataListTable_ScrollToError = "Scroll to error";

    public final static String LightDataListTable_DataForBatch = "Data for batch %s";

    public final static String LightDataListTable_DataForBatch_NotFound = "The stage data is missing.  Use the 'Refresh' button to extract to staging.";

    public final static String LightDataListTable_DataForLoad_NotFound = "The stage data is missing.  This batch is part of a load, which is not eligible for refreshing.";

    public final static String LightDataListTable_InsertDataFor = "Insert data for row %s";

    public final static String LightDataListTable_DeletedDataFor = "Deleted data for row %s";

    /**
     * The two %s slots are filled in order. For example, ("2", "5") gives "Row 2 for row 5".
     */
    public final static String LightDataListTable_AForB = "Row %s for row %s";

    public final static String LightDataListTable_NewOldUpdateFor = "New and old update data for row %s";

    /*
     * ExportPanel messages
     */
    public final static String ExportPanel_Title = "Export";

    /**
     * The second and third pieces begin with spaces, and those spaces separate the sentences and
     * words in the single key.
     */
    public final static String ExportPanel_Caption = "Exports the SymmetricDS configuration to a file."
            + "  Export as CSV if you intend to import the configuration later.  Export as SQL" + " if you intend to configure another system using database SQL tools.";

    /*
     * ExtensionsPanel messages
     */
    public final static String ExtensionsPanel_Title = "Installed Extensions";

    public final static String ExtensionsPanel_Caption = "Extensions are custom code written to a plug-in interface, which allows them to run inside the engine and change its default behavior.";

    public final static String ExtensionsPanel_Installed = "Installed";

    public final static String ExtensionsPanel_Name = "Name";

    public final static String ExtensionsPanel_Type = "Type";

    public final static String ExtensionsPanel_Implementation = "Implementation";

    public final static String ExtensionsPanel_BuiltIn = "Built In";

    /**
     * The closing period after the abbreviation is part of the key.
     */
    public final static String ExtensionsPanel_ExtraInfo = "Extra Info.";

    public final static String ExtensionsPanel_ConfirmClose_Title = "Close Editor?";

    public final static String ExtensionsPanel_ConfirmClose_Description = "Changes will be lost.  Are you sure you want to close the script editor?";

    /*
     * SqlExplorerPanel messages
     */
    public final static String SqlExporerPanel_Title = "SQL Explorer";

    public final static String SqlExporerPanel_RunAsScript = "Run as script";

    public final static String SqlExporerPanel_ConfigureSettings = "Configure settings";

    public final static String SqlExporerPanel_ExportToExcel = "Export to Excel";

    public final static String SqlExporerPanel_SqlHistory = "Sql History";

    public final static String SqlExporerPanel_RunWhereCursorIs = "Run the statement the cursor is over";

    public final static String SqlExporerPanel_Results = "Results";

    /**
     * %d needs an integral argument. For example, 5 gives "Rows Affected: 5".
     */
    public final static String SqlExporerPanel_RowsAffected = "Rows Affected: %d";

    public final static String SqlExporerPanel_ConfigureSettingsDialog_MaxResults = "Max Results";

    public final static String SqlExporerPanel_ConfigureSettingsDialog_Delimiter = "Delimiter";

    public final static String SqlExporerPanel_ConfigureSettingsDialog_NullText = "Dispaly Null Text As";

    public final static String SqlExporerPanel_ConfigureSettingsDialog_ResultsAsText = "Results As Text";

    public final static String SqlExporerPanel_ConfigureSettingsDialog_Title = "Settings";

    public final static String SqlExporerPanel_Import = "Import";

    public final static String SqlExporerPanel_Export = "Export";

    public final static String SqlExporerPanel_Settings = "Settings";

    /*
     * CurrentActivityPanel messages
     */
    public final static String CurrentActivityPanel_Caption = "Current running threads on this JVM.";

    /**
     * ManageScreen_Menu_System_ActiveThreads holds the same text and shares this entry.
     */
    public final static String CurrentActivityPanel_Title = "JVM Threads";

    public final static String CurrentActivityPanel_Thread = "Thread";

    public final static String CurrentActivityPanel_Trace = "Trace";

    /*
     * Logging messages
     */
    public final static String Logging_Caption = "Tail the SymmetricDS log file.  You can specify the number of lines to tail below.";

    /**
     * ManageScreen_Menu_System_Logging holds "Logging" too and shares this entry.
     */
    public final static String ShowPanel_Title = "Logging";

    public final static String ShowPanel_DebugOn_Tooltip = "Temporarily turn on detailed logging for SymmetricDS";

    /*
     * OverviewPanel messages
     */
    public final static String OverviewPanel_Title = "Overview";

    public final static String OverviewPanel_Description = "Below is an overview of the SymmetricDS configuration.  Configuration "
            + "that is required for synchronization and is missing will be indicated by a warning "
            + "symbol.  The Quick Config Wizard is also available from this screen.  You can also "
            + "Export and Import your configuration from this screen.";

    /**
     * One space follows the first sentence here, while GroupsEditPanel_Description uses two. That
     * single space makes them separate keys.
     */
    public final static String OverviewPanel_GroupsDescription = "Nodes are assigned to a group. Groups are used to designate which tables that data will be "
            + "captured for and which tables the captured data will be targeted for.";

    public final static String OverviewPanel_GroupLinksDescription = "Group links define which groups will be the source of data capture and which groups the "
            + "data will be targeted for. They also define the way data will be moved from the source to "
            + "the target.";

    public final static String OverviewPanel_RoutersDescription = "Routers define more specifically which captured data from a source node should be sent to which "
            + "specific nodes in a target group, all within the context of the group link.";

    public final static String OverviewPanel_ChannelsDescription = "Channels group captured data by sets of tables that will be batched up "
            + "together and transported together.";

    public final static String OverviewPanel_TableTriggersDescription = "Table triggers are a representation of tables for which data is captured to be routed to another system.";

    public final static String OverviewPanel_TableRoutingDescription = "Table routing will link table triggers and routers.";

    public final static String OverviewPanel_FileTriggersDescription = "File triggers are a representation of the files monitored for changes to be captured and routed to another system.";

    public final static String OverviewPanel_FileRoutingDescription = "File routing will link file triggers and routers.";

    /**
     * The escaped quotes and the leading space of the second piece belong to the key.
     */
    public final static String OverviewPanel_ConflictsDescription = "Conflicts determine if an insert, update or delete is in \"conflict\" due to the target data row not being consistent"
            + " with the source data prior to the insert/update/delete.";

    public final static String OverviewPanel_TransformsDescription = "Transforms allow you to manipulate data on a source or target node, as the data is being loaded or extracted.";

    public final static String OverviewPanel_LoadFiltersDescription = "Load filters are a way to take a specific action when a row of data is loaded by SymmetricDS at a destination database node.";

    public final static String OverviewPanel_GroupletsDescription = "Grouplets are used to designate that synchronization should only affect an explicit subset of nodes in a group.";

    public final static String OverviewPanel_ExtensionsDescription = "Extensions are custom code written to a plug-in interface, which allows them to run inside the engine and change its default behavior.";

    public final static String GroupsEditPanel_Title = "Configure Groups";

    public final static String GroupsEditPanel_Description = "Nodes are assigned to a group.  Groups are used to designate which tables that data will be "
            + "captured for and which tables the captured data will be targeted for.";

    /**
     * This takes three %s slots in order: the quoted name, then the source and target groups
     * inside the parentheses.
     */
    public final static String GroupsEditPanel_DeleteError = "The node '%s' is referenced by the node group link (%s, %s).";

    public final static String MonitorEditPanel_Title = "Configure Monitors";

    public final static String MonitorEditPanel_Description = "Monitors watch the system for problems and record an event when a configured threshold is exceeded.";

    public final static String GroupLinksEditPanel_Title = "Configure Group Links";

    public final static String GroupLinksEditPanel_Description = "A group link defines which groups will be the source of data capture and which groups the captured "
            + "data will be targeted for.  The link defines the way data will be moved from the source to the target.";

    /*
     * IncomingBatchPanel messages
     */
    public final static String IncomingBatchPanel_Title = "Explore Incoming Batches";

    public final static String IncomingBatchPanel_Browse = "Browse incoming batches that are being loaded or have been loaded.";

    /**
     * OutgoingBatchPanel_ErrorFor holds exactly this text and shares this entry.
     */
    public final static String IncomingBatchPanel_ErrorFor = "Error for Batch %s";

    /*
     * Batch messages
     */
    public final static String BatchPanel_MaxNodesToDisplay = "Only %d nodes can be selected at a time";

    public final static String BatchPanel_StagingCleared = "Staging was cleared for the selected batches.";

    public final static String BatchPanel_StagingNotCleared = "Unable to clear staging.  A selected batch may currently be processing.";

    public final static String BatchPanel_TableCacheCleared = "Table metadata cache was cleared.";

    public final static String BatchPanel_ShowSymBatches = "Show system channels";

    /**
     * %d needs an integral argument. For example, 2 gives "Conflict (2)".
     */
    public final static String ConflictStatus = "Conflict (%d)";

    /**
     * %d takes the statement number as an integer type.
     */
    public final static String IncomingConflictDescription = "A conflict occured on statement %d in the batch";

    /**
     * %d also accepts a Long, so a long data id formats without conversion.
     */
    public final static String OutgoingConflictDescription = "A conflict occured for data id %d in the batch.  "
            + "Conflicts can be resolved on the incoming batch.";

    /*
     * UninstallPanel messages
     */
    public final static String UninstallPanel_Title = "Uninstall";

    /**
     * The first piece ends with a space, and only that space separates "the" from "current" in the
     * key.
     */
    public final static String UninstallPanel_Caption = "Uninstalls all SymmetricDS objects from the database of the " + "current node.";

    public final static String UninstallPanel_Failure = "The uninstall failed.  Please check the log file for details.";

    /**
     * The %s inside quotes receives a name. The "\n " line break with its space is part of the
     * key.
     */
    public final static String UninstallPanel_Confirm = "About to uninstall '%s'.   This will remove all SymmetricDS artifacts "
            + "from the database and data will no longer be captured.\n Are you sure?";

    /**
     * The single %s receives a count. After the first sentence the text matches
     * UninstallPanel_Confirm, but the two are separate keys.
     */
    public final static String UninstallPanel_Confirm_All = "About to uninstall %s nodes on this instance.   This will remove all SymmetricDS artifacts "
            + "from the database and data will no longer be captured.\n Are you sure?";

    /*
     * ImportPanel messages
     */
    public final static String ImportPanel_Title = "Import";

    public final static String ImportPanel_Caption = "Imports a SymmetricDS configuration from a CSV file.";

    public final static String ImportPanel_Warning = "There is an existing configuration in place.  If you import a new configuration "
            + "it will replace the current configuration.";

    public final static String ImportPanel_Success = "The import succeeded.";

    public final static String ImportPanel_Failure = "The import failed.  Please check the log file for details.";

    public final static String ImportPanel_WrongType = "The import failed: Invalid file format. Accepted formats: CSV, SQL.";

    /*
     * PullActivityPanel messages
     */
    public final static String PullActivityPanel_Title = "Pull Activity";

    public final static String PullActivityPanel_Caption = "Lists information about nodes that are to be pulled by this node.";

    /*
     * PushActivityPanel messages
     */
    public final static String PushActivityPanel_Title = "Push Activity";

    public final static String PushActivityPanel_Caption = "Lists information about nodes that are to be pushed "
            + "to by this node.";

    /**
     * This is the plural form of AvailableThread_Caption. It takes three %d slots in order:
     * threads, nodes, channels. For example, (4, 10, 2) gives "There are 4 threads available for
     * communicating with 10 nodes on 2 channels."
     */
    public final static String AvailableThreads_Caption = "There are %d threads available for communicating with "
            + "%d nodes on %d channels.";

    /**
     * This is the singular form and takes the same three %d slots in the same order as
     * AvailableThreads_Caption.
     */
    public final static String AvailableThread_Caption = "There is %d thread available for communicating with "
            + "%d nodes on %d channels.";

    /*
     * JobsPanel messages
     */
    public final static String JobsPanel_Title = "Manage Jobs";

    public final static String JobsPanel_Caption = "These are background processes that perform various functions on a "
            + "periodic schedule for this node.";

    /**
     * %d takes the instance count as an integer type.
     */
    public final static String JobsPanel_Clustering = "Clustering is enabled and there are %d instances in the cluster.";

    public final static String JobsPanel_NotClustering = "Clustering is not enabled.";

    public final static String JobsPanel_Edit_Title = "Please enter either a numeric period in milliseconds that represents the frequency "
            + "that the job will run or a valid cron expression.";

    public final static String JobsPanel_Edit_Schedule_Title = "Edit Schedule";

    public final static String JobsPanel_Edit_Schedule_Header = "Schedule";

    /**
     * Every example uses six space-separated fields with seconds first, so "0 0 * * * *" fires at
     * second 0 of minute 0 of every hour. The concatenation is one constant and one key.
     */
    public final static String JobsPanel_Edit_Example = "Examples"
            + "<ul><li><b>0 0 * * * *</b> the top of every hour of every day.</li><li><b>*/10 * * * * *</b> every ten seconds.</li><li><b>0 0 8-10 * * *</b> 8, 9 and 10 o'clock of every day.</li>"
            + "<li><b>0 0/30 8-10 * * *</b> 8:00, 8:30, 9:00, 9:30 and 10 o'clock every day.</li>"
            + "<li><b>0 0 9-17 * * MON-FRI</b> on the hour nine-to-five weekdays</li>" + "<li><b>0 0 0 25 12 ?</b> every Christmas Day at midnight</li></ul>";

    /**
     * The single %s fills the place after "running on".
     */
    public final static String JobsPanel_JobRunning_Message = "Note that the job is running on %s.  It will run to completion "
            + "and then the job will not start again until it is reenabled.";

    public final static String JobsPanel_JobRunning_Warning = "WARNING";

    /*
     * LdapConfigurationEditPanel messages
     */
    public final static String LdapConfigurationEditPanel_Title = "LDAP Configuration";

    public final static String LdapConfigurationEditPanel_Description = "Configure the LDAP settings to authenticate LDAP console users.";

    /*
     * LicenseKeyEditPanel messages
     */
    public final static String LicenseViolationPanel_Title = "License Violation";

    public final static String LicenseKeyWindow_Caption = "Missing or Invalid License Key";

    public final static String LicenseKeyEditPanel_Title = "License Key";

    /**
     * The two pieces join into one key, and the first piece ends with a space.
     */
    public final static String LicenseKeyEditPanel_Help = "The license key is a block of encoded text with your license information that "
            + "activates the web console.  Login to https://support.vendor.example/ to access your current license keys.";

    public final static String LicenseKeyEditPanel_Caption = "Paste the license key here:";

    /**
     * SecurityEditPanel_Effective holds the same text and shares this entry, and the expiration
     * labels pair the same way.
     */
    public final static String LicenseKeyEditPanel_EffectiveDate = "Effective Date:";

    public final static String LicenseKeyEditPanel_ExpirationDate = "Expiration Date:";

    public final static String LicenseKeyEditPanel_Holder = "Holder:";

    public final static String LicenseKeyEditPanel_LicenseInfo = "License Info:";

    public final static String LicenseKeyEditPanel_LicenseTier = "Product Edition:";

    public final static String LicenseKeyEditPanel_MaxNodes = "Max Nodes:";

    public final static String LicenseKeyEditPanel_MaxTables = "Max Tables:";

    public final static String LicenseKeyEditPanel_MaxRows = "Max Rows:";

    public final static String LicenseKeyEditPanel_MobileMultiplier = "Mobile Multiplier:";

    public final static String LicenseKeyEditPanel_MaxBuildTime = "Max Maintentance:";

    public final static String LicenseKeyEditPanel_InstanceID = "Instance ID:";

    public final static String LicenseKeyEditPanel_Unlimited = "Unlimited";

    public final static String LicenseKeyEditPanel_Never = "Never";

    public final static String LicenseKeyEditPanel_Warning_Missing = "Please install a license key.";

    public final static String LicenseKeyEditPanel_Warning_Expired = "Expired license key.  Please install a new license key.";

    public final static String LicenseKeyEditPanel_Warning_Max_Maint = "The current software was upgraded past the maximum maintenence date.";

    public final static String LicenseKeyEditPanel_Warning_InstanceId = "Instance ID does not match the current server instance.";

    public final static String LicenseKeyEditPanel_Missing_Root_InstanceId = "Temporary failure to validate license key. Try again later.";

    public final static String LicenseKeyEditPanel_Invalid_Subject = "Invalid license key from another product.  Use a SymmetricDS license key.";

    /**
     * The single %s follows the colon and space.
     */
    public final static String LicenseKeyEditPanel_Warning_Current_InstanceId = "Current Instance ID: %s";

    public final static String LicenseKeyEditPanel_Window_Title = "Install License Key";

    public final static String LicenseKeyEditPanel_Window_Fail_Title = "License Key Failed";

    public final static String LicenseKeyEditPanel_Window_Fail_Message = "Invalid key.  Make sure you are pasting all of the license key text.";

    public final static String LicenseKeyEditPanel_Window_Fail_Expired = "Cannot install a license key that has already expired.";

    public final static String LicenseKeyEditPanel_Window_Fail_Max_Maint = "Cannot install a license key that has a maintenance date older than the software version.";

    public final static String LicenseKeyEditPanel_Window_Fail_InstanceId = "Cannot install a license key that is assigned to another server instance.";

    public final static String LicenseKeyEditPanel_Window_Missing_InstanceId = "This software version requires a perpetual license key to include the instance ID.";

    public final static String LicenseKeyEditPanel_Window_Invalid_Subject = "Cannot install a license key from another product.  Use a SymmetricDS license key.";

    /*
     * ViolationEditPanel
     */
    public final static String ViolationEditPanel_Title = "License Violation";

    public final static String SecurityEditPanel_Subject = "Subject:";

    public final static String SecurityEditPanel_Issuer = "Issuer:";

    public final static String SecurityEditPanel_Key_Type = "Key Type:";

    public final static String SecurityEditPanel_Effective = "Effective Date:";

    public final static String SecurityEditPanel_Expiration = "Expiration Date:";

    public final static String SecurityEditPanel_Import = "Import certificate and key from file";

    public final static String SecurityEditPanel_Backup = "Backup certificate and key to file";

    public final static String SecurityEditPanel_Export = "Export certificate to file";

    public final static String SecurityEditPanel_Generate = "Generate self-signed certificate";

    public final static String SecurityEditPanel_Import_Window = "Import certificate";

    public final static String SecurityEditPanel_View_Window = "View certificate";

    public final static String SecurityEditPanel_Import_Question = "Import this certificate?";

    public final static String SecurityEditPanel_Import_Invalid = "This certificate is not valid!";

    public final static String SecurityEditPanel_Import_Fail = "Import Failed";

    public final static String SecurityEditPanel_Alias_Prompt = "Select which certificate to import.";

    public final static String SecurityEditPanel_Password_Prompt = "Enter password to access certificate.";

    /*
     * NodeRegistrationPanel messages
     */
    public final static String NodeRegistrationPanel_Title = "Node Registration";

    public final static String NodeRegistrationPanel_Help = "This node is currently unregistered with the server.  "
            + "Please wait while the node is registered.";

    public final static String NodeRegistrationPanel_NodeGroup = "Node Group:";

    public final static String NodeRegistrationPanel_ExternalId = "External ID:";

    public final static String NodeRegistrationPanel_RegistrationUrl = "Registration URL:";

    public final static String NodeRegistrationPanel_Status = "Status:";

    public final static String NodeRegistrationPanel_NextAttempt = "Next Attempt:";

    public final static String NodeRegistrationPanel_NumberAttempts = "Number of Attempts:";

    public final static String NodeRegistrationPanel_RegistrationInit = "Initializing Registration...";

    public final static String NodeRegistrationPanel_RegistrationStarting = "Attempting to Register with Server...";

    public final static String NodeRegistrationPanel_SyncingTriggers = "Syncing Triggers...";

    public final static String NodeRegistrationPanel_Authorize_Title = "Authorization Needed";

    public final static String NodeRegistrationPanel_Authorize_Info = "Authorize node registration";

    /*
     * FailedEnginesPanel messages
     */
    public final static String FailedEnginesPanel_Title = "Failed Engines";

    public final static String FailedEnginesPanel_Help = "The following engine(s) failed to start.";

    /*
     * MailServerEditPanel messages
     */
    public final static String MailServerEditPanel_Title = "Mail Server";

    /**
     * The "->" in the menu path is literal text in the key.
     */
    public final static String MailServerEditPanel_Help = "The mail server is a SMTP server used to send email notifications about batch errors and "
            + "resource usage.  Use the Configure->Monitors and Notifications screens to configure what email "
            + "notifications to receive.";

    /**
     * SystemPanel_Hostname holds the same text and shares this entry.
     */
    public final static String MailServerEditPanel_Hostname = "Hostname";

    public final static String MailServerEditPanel_Transport = "Transport";

    public final static String MailServerEditPanel_Port = "Port";

    public final static String MailServerEditPanel_From = "From Address";

    public final static String MailServerEditPanel_Use_Tls = "Use StartTLS";

    public final static String MailServerEditPanel_Use_Auth = "Use authentication";

    public final static String MailServerEditPanel_Allow_Untrusted_Cert = "Allow untrusted cert";

    public final static String MailServerEditPanel_User = "User";

    public final static String MailServerEditPanel_Password = "Password";

    public final static String MailServerEditPanel_Enter_Email = "Enter the email address where the test message should be sent:";

    public final static String MailServerEditPanel_Send_Test = "Send Test Email";

    /*
     * NotificationEditPanel messages
     */
    public final static String NotificationEditPanel_Title = "Configure Notifications";

    public final static String NotificationEditPanel_Description = "Notifications send the user a message when a monitor finds a problem, "
            + "such as logging an error or sending an email.";

    /*
     * NodePanel messages
     */
    public final static String NodePanel_NotConfigured = "Not Configured";

    public final static String NodePanel_NotRegistered = "Not Registered";

    public final static String NodePanel_Started = "Started";

    public final static String NodePanel_Stopped = "Stopped";

    public final static String NodePanel_Instances = "Instances";

    public final static String NodePanel_InstanceId = "Instance Id";

    public final static String NodePanel_ClientNodes = "Client Nodes";

    public final static String NodePanel_OutgoingErrors = "Outgoing Errors";

    public final static String NodePanel_IncomingErrors = "Incoming Errors";

    /*
     * NodesPanel messages
     */
    public final static String NodesPanel_Title = "Manage Nodes";

    public final static String NodesPanel_Help = "Manage nodes and view their status.";

    public final static String NodesPanel_LoadOnlyMessage = "* denotes a load/extract only node";

    /**
     * The %s at the end receives a name and is followed by a period.
     */
    public final static String NodesPanel_Caption = "The following are a list of nodes that communicate either directly or "
            + "indirectly (through a tier) to %s.";

    /**
     * This takes two %s slots in order, the number of minutes and then the parameter name.
     */
    public final static String NodesPanel_Table_Caption = "A node is considered offline if it has not checked in within the past "
            + "%s minutes.  This value can be changed by changing the %s parameter.";

    public final static String NodesPanel_MissingNodeSecurity = "Missing Node Security";

    public final static String NodesPanel_UnRegistered = "Unregistered";

    public final static String NodesPanel_Registered = "Registered";

    public final static String NodesPanel_NotEnabled = "Not Enabled";

    public final static String NodesPanel_Open = "Open";

    public final static String NodesPanel_Requested = "Requested";

    public final static String NodesPanel_RegistrationError = "Registration Error";

    public final static String NodesPanel_BatchError = "Batch Error";

    public final static String NodesPanel_Offline = "Offline";

    public final static String NodesPanel_Locked_Out = "Locked Out";

    public final static String NodesPanel_RegistrationTime = "Registration Time";

    public final static String NodesPanel_LoadTime = "Load Time";

    public final static String NodesPanel_ReverseLoadTime = "Reverse Load Time";

    public final static String NodesPanel_OpenRegistration_Title = "Open Registration";

    public final static String NodesPanel_OpenRegistration_Caption = "Please select the group and the external id of "
            + "the node that registration will be opened for.";

    public final static String NodesPanel_OpenRegistration_InitialLoad = "Initial Load?";

    public final static String NodesPanel_OpenRegistration_ReverseInitialLoad = "Reverse Initial Load?";

    public final static String NodesPanel_ManageNode_Title = "Manage Node %s";

    /**
     * The two %s slots are filled in order. For example, ("A", "Offline") gives "A is currently
     * Offline".
     */
    public final static String NodesPanel_ManageNode_Status = "%s is currently %s";

    /**
     * The %s receives a count, and "\n" with two spaces after it sits inside the key. The allow
     * and reject prompts below share this layout.
     */
    public final static String NodesPanel_ManageNode_RemoveRegistrationConfirm = "About to remove the registration for %s selected nodes.\n  Are you sure?";

    public final static String NodesPanel_ManageNode_AllowRegistrationConfirm = "About to ALLOW the registration request for %s selected nodes.\n  Are you sure?";

    public final static String NodesPanel_ManageNode_RejectRegistrationConfirm = "About to REJECT the registration request for %s selected nodes.\n  Are you sure?";

    /**
     * The %s receives a count. Unlike the prompts above, this key has no line break, only two
     * spaces before the question.
     */
    public final static String NodesPanel_ManageNode_ReregisterConfirm = "About to reopen registration for %s selected nodes.  Are you sure?";

    /**
     * The single %s receives one node here, while SendLoadMultipleConfirm below takes a count
     * before "selected nodes".
     */
    public final static String NodesPanel_ManageNode_SendLoadConfirm = "About to send initial load to %s.  Are you sure?";

    public final static String NodesPanel_ManageNode_SendLoadMultipleConfirm = "About to send initial load to %s selected nodes.  Are you sure?";

    public final static String NodesPanel_ManageNode_ReceiveLoadConfirm = "About to receive initial load from %s.  Are you sure?";

    public final static String NodesPanel_ManageNode_ReceiveLoadMultipleConfirm = "About to receive initial load from %s selected nodes.  Are you sure?";

    /**
     * The one %s is followed by "\n  " before the question, as in the other uninstall prompts.
     */
    public final static String NodesPanel_ManageNode_UninstallConfirm = "About to uninstall %s.\n  Are you sure?";

    /**
     * The %s receives the node. The two line breaks and the later "\n" are part of the key.
     */
    public final static String NodesPanel_ManageNode_UninstallServerConfirm = "About to uninstall SERVER node %s.\n\n"
            + "This will uninstall all local clients and unregister all remote clients.\nAre you sure?";

    public final static String NodesPanel_ManageNode_UninstallMultipleConfirm = "About to uninstall %s nodes.\n  Are you sure?";

    /**
     * With its colon this key differs from "Filter" in the Filter constant.
     */
    public final static String NodesPanel_Filter = "Filter:";

    public final static String NodesPanel_ChooseTableTriggersWindow = "Select Tables to Reload";

    public final static String NodesPanel_NodeHostWindow = "Node Host Information";

    /**
     * This takes two %s slots in order, the node count and then the group.
     */
    public final static String NodesPanel_ChooseTableTriggersWindow_Instructions = "Table reload events will be sent for %s nodes in the %s "
            + "group.  Please select the tables that should be reloaded from the "
            + "list below.";

    public final static String NodesPanel_ChooseTableToSyncSchemasWindow = "Select Tables to Sync Schemas";

    public final static String NodesPanel_ChooseTableToSyncSchemasWindow_Instructions = "Table schema will be sent to %s nodes.";

    public final static String NodesPanel_ChooseTableToSyncSchemasWindow_ExcludeIndices = "Exclude indices";

    public final static String NodesPanel_ChooseTableToSyncSchemasWindow_ExcludeForeignKeys = "Exclude foreign keys";

    public final static String NodesPanel_ChooseTableToSyncSchemasWindow_ExcludeDefaultValues = "Exclude default values";

    /**
     * This takes two %s slots in order, the table count and then the node count.
     */
    public final static String NodesPanel_ChooseTableToSyncSchemasWindow_Confirm = "You selected %s tables to synchronize schemas for %s nodes.  Are you sure?";

    public final static String NodesPanel_EnterSqlToSendWindow = "Enter SQL to Send";

    /**
     * Two %s slots come first, count then group. The HTML breaks, escaped quotes and bold tags
     * make up the rest of the one key.
     */
    public final static String NodesPanel_EnterSqlToSendWindow_Instructions = "SQL events will be sent to %s nodes in the %s group.  "
            + "Please enter the SQL to send below.  <br><br>Multiple SQL statements may be specified.  Use the ';' character to deliminate statements.  "
            + "<br><br>To change the delimiter, set the first line of the script to the word \"delimiter\" followed by "
            + "a space then the new delimiter and old delimter.<br><br><b>Example:</b> delimiter ~;";

    public final static String NodesPanel_EnterSqlToSendWindow_CaptureChanges = "Allow changes from SQL to be captured?";

    /**
     * This takes two %s slots, the node count and then the SQL text, which is placed after a blank
     * line so it stands apart from the question.
     */
    public final static String NodesPanel_EnterSqlToSendWindow_Confirm = "The following SQL is to be sent to %s nodes.  Are you sure?\n\n%s";

    public final static String NodesPanel_EnterBshToSendWindow = "Enter BSH Script to Send";

    /**
     * The two %s slots take the count and then the group, as in the SQL instructions above.
     */
    public final static String NodesPanel_EnterBshToSendWindow_Instructions = "BSH events will be sent to %s nodes in the %s group.  "
            + "Please enter the BSH script to send below.";

    public final static String NodesPanel_EnterBshToSendWindow_Confirm = "About to send the BSH Script to %s nodes.  Are you sure?";

    public final static String NodesPanel_SendConfigWindow_Confirm = "About to send configuration to %s nodes.  Are you sure?";

    public final static String NodesPanel_RegistrationNodeError = "You cannot manage the registration of a registration node.";

    /**
     * The quoted status text repeats NodesPanel_Locked_Out as a literal, so overriding one leaves
     * the other unchanged.
     */
    public final static String NodesPanel_LockedOutNodeError = "The selected nodes must all have a status of \"Locked Out\"";

    public final static String NodesPanel_ConfirmUnlockMultiple = "Are you sure you want to unlock these nodes?";

    public final static String NodesPanel_ConfirmUnlockSingle = "Are you sure you want to unlock this node?";

    public final static String NodesPanel_ManageNode_MoreThanOneNodeGroupSelected = "You selected nodes that are in different node groups.  You must select "
            + "only nodes that belong to the same node group.";

    /**
     * This takes two %s slots in order, the table count and then the node count.
     */
    public final static String NodesPanel_ManageNode_ReloadTables_Confirm = "You selected %s tables to reload on %s nodes.  Are you sure?";

    /*
     * OutgoingBatchPanel messages
     */
    public final static String OutgoingBatchPanel_Title = "Outgoing Batches";

    public final static String OutgoingBatchPanel_Browse = "Browse outgoing data that has been captured and routed to specific nodes.";

    public final static String OutgoingBatchPanel_ErrorFor = "Error for Batch %s";

    /**
     * IncomingBatchPanel_ShowDataWindow_Caption holds exactly this text and shares this entry.
     */
    public final static String OutgoingBatchPanel_ShowDataWindow_Caption = "Captured Batch Data";

    /**
     * The angle brackets are literal characters of the key, as in the other bracketed options
     * below.
     */
    public final static String Any_Type = "<Any>";

    public final static String OutgoingBatchPanel_Unrouted = "<Unrouted>";

    public final static String OutgoingBatchPanel_Not_Ok = "<Not Ok>";

    public final static String OutgoingBatchPanel_In_Progress = "<In Progress>";

    /**
     * The line breaks inside the two pieces, including the blank line before the question, are
     * part of the key.
     */
    public final static String OutgoingBatchPanel_Confirm_Ignore = "Ignoring a batch means the data it contains will be ignored\n"
            + "and the batch will be removed on the next purge.\n\nAre you sure?";

    /*
     * IncomingBatchPanel messages
     */
    public final static String IncomingBatchPanel_ShowDataWindow_Caption = "Captured Batch Data";

    /*
     * BatchWindow messages
     */
    public final static String BatchWindow_Title = "Batch Data";

    /*
     * NodeWindow messages
     */
    public final static String NodeWindow_Title = "Node Summary";

    /*
     * OutgoingUnsentSummaryPanel messages
     */
    public final static String OutgoingUnsentSummaryPanel_Title = "Summary for Outgoing Batches";

    /**
     * The key ends in a colon and a space.
     */
    public final static String OutgoingUnsentSummaryPanel_Unrouted = "Unrouted data count: ";

    public final static String OutgoingUnsentSummaryPanel_OldestBatch = "Oldest Batch";

    /*
     * StagingPanel messages
     */
    public final static String Staging_Title = "Staging Area";

    /**
     * The property names inside the text are plain words in the key. Nothing in this class reads
     * them.
     */
    public final static String Staging_Caption = "The staging area is where data is extracted to (outgoing) and where data is transported to "
            + "(incoming) when stream.to.file.enabled is enabled.  stream.to.file.threshold.bytes controls the size "
            + "the payload must be before it will be flushed to the file system.";

    public final static String Staging_Directory = "Staging directory: %s";

    public final static String Staging_Job_Notification = "The Stage Management job has not run.";

    public final static String Staging_File_Too_Large = "The selected file is too large to be edited via the web console.";

    /*
     * OutgoingLoadsPanel messages
     */
    public final static String OutgoingLoadsPanel_Title = "Outgoing Loads";

    public final static String OutgoingLoadsPanel_Description = "The following table shows initial load activity for nodes.  Select a load and "
            + "press the cancel button if you need to cancel it.";

    public final static String OutgoingLoadsPanel_LoadCreated = "Your load was requested successfully.  It will show up here shortly once it begins.";

    /*
     * OutgoingLoadsDetailsPanel messages
     */
    public final static String OutgoingLoadsDetail_Title = "Outgoing Load Details";

    /*
     * MonitorEventErrorSummary messages
     */
    public final static String MonitorEventErrorSummary_Title = "Active Errors";

    /*
     * ActiveLoadPanel messages
     */
    public final static String ActiveLoadPanel_Title = "Active Loads";

    /*
     * SystemPropertiesPanel messages
     */
    public final static String SystemPropertiesPanel_Title = "System Properties";

    /**
     * The "-Dproperty=value" fragment is literal text in the concatenated key.
     */
    public final static String SystemPropertiesPanel_Caption = "The following list of properties have been set for the application as of startup "
            + "time.  They can be adjusted by editing the application startup script and "
            + "passing -Dproperty=value arguments to java.";

    /*
     * SecurityPanel messages
     */
    public final static String SecurityPanel_Title = "Security";

    public final static String SecurityPanel_Caption = "Server certificate enables encrypted transport of data over HTTPS, "
            + "while authorities are trusted certificates used to verify signatures.";

    /*
     * StartupParameterPanel messages
     */
    public final static String StartupParameterPanel_Description = "Startup parameters are used by each node during startup. " + "They are stored in a properties file in the engines sub-directory.";

    public final static String StartupParameterPanel_Disabled = "This screen is disabled because SymmetricDS is running "
            + "inside a separate container.";

    public final static String StartupParameterPanel_Restart = "A restart is required before any changes will take effect.";

    /*
     * StartupParameterEditPanel messages
     */
    public final static String StartupParameterEditPanel_Title = "Edit parameter";

    public final static String StartupParameterNewPanel_Title = "New parameter";

    /*
     * ParameterEditPanel messages
     */
    public final static String ParameterEditPanel_Title = "Configure Parameters";

    public final static String ParameterEditPanel_Caption = "The following list of parameters can be modified to configure SymmetricDS or tune performance.";

    public final static String ParameterEditPanel_Categories = "Categories";

    public final static String ParameterEditPanel_ShowNonDefaultOnly = "Show only parameters that have been set";

    public final static String ParameterEditPanel_EditValue = "Edit Value";

    public final static String ParameterEditPanel_CurrentValue = "Current Value";

    public final static String ParameterEditPanel_DefaultValue = "Default Value";

    public final static String ParameterEditPanel_Description = "Description";

    public final static String ParameterEditPanel_Target = "Target Nodes";

    /**
     * A space stands before the colon, and the %s comes after it. For example, ("a.b") gives "Edit
     * Parameter : a.b".
     */
    public final static String ParameterEditPanel_Window_Title = "Edit Parameter : %s";

    /*
     * RouterEditPanel messages
     */
    public final static String RouterEditPanel_Title = "Edit '%s' Router";

    public final static String RouterNewPanel_Title = "New Router";

    /**
     * The single quotes around 'default' are plain characters in the key.
     */
    public final static String RouterEditPanel_Description = "Routers can filter rows that are captured by Table Triggers.  A router type of 'default' will "
            + "send all rows to all the nodes in the target group.  A table will not be routed until it is "
            + "linked to a Router using Table Routing.";

    /*
     * ProcessInfoPanel messages
     */
    public final static String ProcessInfoPanel_Title = "Process Info";

    public final static String ProcessInfoPanel_Description = "The following table shows activity that is currently happening or has recently "
            + "happened in this SymmetricDS node instance.";

    public final static String ProcessInfoPanel_Confirm_Interrupt = "Interrupt this process?";

    /**
     * ActiveNodesPanel_StartTime holds the same text and shares this entry.
     */
    public final static String ProcessInfoPanel_StartTime = "Start Time";

    public final static String ProcessInfoPanel_EndTime = "End Time";

    /*
     * MonitorPanel messages
     */
    public final static String MonitorPanel_Title = "Monitor Events";

    /**
     * The first piece ends with a space after the period, and that is the only separator between
     * the two sentences.
     */
    public final static String MonitorPanel_Caption = "Monitoring detects the event of a value exceeding a threshold. "
            + "You can specify the number of returned monitors below.";

    public final static String MonitorPanel_Type = "Type";

    public final static String MonitorPanel_Severity = "Severity";

    public final static String MonitorPanel_Status = "Status";

    /*
     * StatsPanel messages
     */
    public final static String StatsPanel_Title = "Performance";

    /**
     * Capitalized "Hours" and "Days" are separate keys from the lower-case unit words in the
     * schedule window.
     */
    public final static String StatsPanel_Hours = "Hours";

    public final static String StatsPanel_Days = "Days";

    /*
     * StatsGraph messages
     */
    public final static String ChannelStatsGraph_ByChannel = "By Channel";

    /*
     * ActiveNodesPanel messages
     */
    public final static String ActiveNodesPanel_Title = "Active Nodes";

    public final static String ActiveNodesPanel_StartTime = "Start Time";

    public final static String ActiveNodesPanel_Pushing = "Pushing data";

    public final static String ActiveNodesPanel_PushedTo = "Servicing push request";

    public final static String ActiveNodesPanel_PulledFrom = "Servicing pull request";

    public final static String ActiveNodesPanel_Pulling = "Pulling data";

    /*
     * SystemPanel messages
     */
    public final static String SystemPanel_Title = "System";

    public final static String SystemPanel_Hostname = "Hostname";

    public final static String SystemPanel_OperatingSystem = "Operating System";

    public final static String SystemPanel_OperatingSystemUser = "Operating System User";

    public final static String SystemPanel_IPAddress = "IP Address";

    public final static String SystemPanel_LastRestart = "Last Restart";

    public final static String SystemPanel_Java = "Java";

    public final static String SystemPanel_JavaVersion = "Java Version";

    public final static String SystemPanel_JavaCompiler = "Java Compiler";

    public final static String SystemPanel_SystemTime = "System Time";

    /*
     * ConsoleOffPanel messages
     */
    public final static String ConsoleOffPanel_Title = "Web Console Disabled";

    public final static String ConsoleOffPanel_Message = "The web based console has been disabled on this node.  To enable, set the following parameter to true.";

    /**
     * This value names a parameter rather than display text, but as a public String it still
     * becomes a bundle entry. An override of "console.web.enabled" would change the parameter name
     * shown to the user.
     */
    public final static String ConsoleOffPanel_Param = "console.web.enabled";

    /*
     * ConflictEditPanel messages
     */
    public final static String ConflictEditPanel_Title = "Edit '%s' Conflict Management";

    public final static String ConflictNewPanel_Title = "New Conflict Management";

    /**
     * The bold and break markup and the escaped, quoted words all belong to the concatenated key.
     */
    public final static String ConflictEditPanel_Description = "<b>Current detection is \"USE_CHANGED_DATA\" with resolution of \"NEWER_WINS\".</b><br/><br/>"
            + "  Enter conflict configuration below to override the current default, specifying node group link along with optional channel, table, catalog, and/or schema to match.";

    /*
     * TransformEditPanel messages
     */
    public final static String TransformEditPanel_Title = "Edit '%s' Transform";

    public final static String TransformNewPanel_Title = "New Transform";

    public final static String TransformAutoCreateDialog_Title = "Auto Create Transforms";

    public final static String TransformAutoCreateDialog_Description = "Please select the tables you would like to create transforms for.";

    /**
     * The quoted 'New' and 'Edit Columns' repeat button labels as literals and do not follow
     * overrides of Button_New or Button_EditColumns.
     */
    public final static String TransformEditPanel_Description = "A transformation is a mapping from one table definition to another.  After you "
            + "create a 'New' transform, use 'Edit Columns' to map columns.  While editing columns, drag "
            + "and drop rows to reorder them.";

    public final static String TransformEditPanel_ConfirmCancel_Title = "Close tab?";

    /**
     * The phrase is split across the two literals, and the trailing space of the first piece keeps
     * "Transform" and "Columns" apart.
     */
    public final static String TransformEditPanel_ConfirmCancel_Description = "Changes will be lost.  Are you sure you want to close the Transform "
            + "Columns tab?";

    public final static String TransformForm_SourceColumn = "Source";

    public final static String TransformForm_TargetColumn = "Target";

    public final static String TransformForm_Order = "Order";

    public final static String TransformForm_TargetColumnRequired = "The Target column is required.";

    public final static String TransformForm_Pk = "PK";

    public final static String TransformForm_PrimaryKey = "Primary Key";

    public final static String TransformForm_IncludeOn = "Transform On";

    public final static String TransformForm_TransformType = "Type";

    /**
     * Expression holds the same text and shares this entry.
     */
    public final static String TransformForm_TransformExpression = "Expression";

    public final static String TransformForm_TriggerRouterDoesNotExist = "Are you sure you want to save the transform.  There isn't a trigger "
            + "router combination configured yet that will capture the data to be transformed.";

    public final static String TransformFormConstDialog_Title = "Configure Constant Value";

    public final static String TransformFormVariableDialog_Title = "Configure Variable";

    public final static String TransformFormConstDialog_ConstantField = "Enter Constant Value";

    public final static String TransformFormConstDialog_VariableSelect = "Enter Variable Value";

    public final static String TransformFormSubstrDialog_Title = "Configure Substring Index";

    /**
     * The slash in "and/or" is a literal character in the key.
     */
    public final static String TransformFormSubstrDialog_Description = "Enter the start and/or the end character index that should be used to create "
            + "a substring of the original column value.";

    public final static String TransformFormBshDialog_Title = "Configure Transformation Script";

    public final static String TransformFormJavaDialog_Title = "Configure Transformation Code";

    public final static String TransformFormLookupDialog_Title = "Configure Lookup Sql";

    public final static String TransformFormBshDialog_StartIndex = "Start Index";

    public final static String TransformFormBshDialog_EndIndex = "End Index";

    /**
     * The three pieces keep two spaces between sentences, and those spaces are part of the key.
     */
    public final static String TransformFormBshDialog_Description = "Specify a Bean Shell script that acts upon the column value.  The result of the "
            + "script will be used for the new column value.  The new row values for each column are "
            + "available as variables.  They can be referenced using the uppercase column names.";

    /**
     * This has the same text as Beanshell_Script_Valid, so the two share one bundle entry, and the
     * same holds for each of the three constants after it and their counterparts near the top of
     * the class.
     */
    public final static String TransformFormBshDialog_Valid = "Valid Bean Shell script.";

    public final static String TransformFormBshDialog_Invalid = "Invalid Bean Shell script.";

    public final static String TransformFormJavaDialog_Description = "Specify Java code that acts upon the column value.";

    public final static String TransformFormJavaDialog_Valid = "Valid Java code.";

    public final static String TransformFormJavaDialog_Invalid = "Invalid Java code.";

    public final static String TransformFormLookupDialog_Description = "Specify SQL that returns a single value that will be used as the column value.";

    public final static String TransformFormMutiplyDialog_Description = "Specify SQL that returns a N values that will be used as all or "
            + "part of the primary key for target tables.";

    /*
     * TriggerFormPanel messages
     */
    public final static String TriggerEditPanel_Title = "Edit '%s' Trigger";

    public final static String TriggerNewPanel_Title = "New Table Trigger";

    public final static String TriggerEditPanel_Description = "Triggers are a representation of tables for which data is captured to be routed to "
            + "another system.  Actual database triggers will not be generated unless the node belongs "
            + "to a node group that is the source of data for a configured router.";

    public final static String TriggerEditPanel_Help_TriggerId = "The trigger id is a unique user provided id by which the trigger definition can be "
            + "referenced.  It is usually named after the table itself.";

    /*
     * TableRouterEditPanel messages
     */
    public final static String TableRouterEditPanel_Title = "Edit '%s' Table Routing";

    public final static String TableRouterNewPanel_Title = "New Table Router";

    /**
     * OverviewPanel_TableRoutingDescription says "table triggers", so the two sentences are
     * separate keys.
     */
    public final static String TableRouterEditPanel_Description = "Table routing will link triggers and routers.";

    /*
     * FileTriggerFormPanel messages
     */
    public final static String FileTriggerEditPanel_Title = "Edit '%s' Trigger";

    public final static String FileTriggerNewPanel_Title = "New File Trigger";

    public final static String FileTriggerEditPanel_Description = "File triggers are a representation of the files monitored for changes to be captured "
            + "and routed to another system.";

    public final static String FileTriggerEditPanel_Help_TriggerId = "The file id is a unique user provided id by which the file trigger definition can be "
            + "referenced.  It is usually named after the file or directory itself.";

    /*
     * FileRouterEditPanel messages
     */
    public final static String FileRouterEditPanel_Title = "Edit '%s' File Routing";

    public final static String FileRouterNewPanel_Title = "New File Router";

    /**
     * This text differs from OverviewPanel_FileRoutingDescription only by that one's closing
     * period, so the two are separate keys.
     */
    public final static String FileRouterEditPanel_Description = "File routing will link file triggers and routers";

    /*
     * InstalledTriggersPanel messages
     */
    public final static String InstalledTriggersPanel_MissingTrigger = "Missing Trigger";

    /**
     * Two spaces end the key after the last sentence.
     */
    public final static String InstalledTriggersPanel_Description = "Below is a list of triggers that are expected to be installed on this node.  "
            + "If the trigger is missing or could not be installed there will be an indication.  ";

    /**
     * The lower-case prefix with its underscore is literal text in the key, as in
     * TableSelectionPanel_Show_Sym_Tables.
     */
    public final static String InstalledTriggersPanel_Show_Sym_Triggers = "Show sym_ triggers";

    public final static String InstalledTriggersPanel_Rebuild_Confirm_Title = "Confirm Rebuild Triggers";

    /**
     * The single %s receives the number of selected triggers. For example, 3 gives "...rebuild the
     * selected 3 database triggers?"
     */
    public final static String InstalledTriggersPanel_Rebuild_Confirm = "Do you want to rebuild the selected %s database triggers?";

    public final static String InstalledTriggersPanel_RebuildAll_Confirm = "Do you want to rebuild all database triggers?";

    public final static String InstalledTriggersPanel_Rebuild_Confirm_Force = "Force rebuild even if no changes are detected";

    /**
     * The single %s receives the number of selected triggers, as in
     * InstalledTriggersPanel_Rebuild_Confirm.
     */
    public final static String InstalledTriggersPanel_Drop_Confirm = "Do you want to drop the selected %s database triggers?";

    /**
     * The %s inside quotes receives the trigger id.
     */
    public final static String InstalledTriggersPanel_View_Text_Title = "View Text of '%s' Trigger";

    /**
     * The %s inside quotes receives the id, and the pieces join on the trailing space of the
     * first.
     */
    public final static String InstalledTriggersPanel_View_Text_No_Triggers = "There are no insert, update, or delete triggers associated "
            + "with the id '%s'.";

    /*
     * ConsoleEventsPanel messages
     */
    public final static String ConsoleEventsPanel_Description = "Below is a list of events that have occurred in the web console.  ";

    /*
     * SelectTablesDialog
     */
    public final static String SelectTablesDialog_Title = "Select Tables";

    /**
     * DbExportDialog_Tables_Description, DbFillDialog_Tables_Description and
     * TableSelectionPanel_Description hold this exact text, so four constants share this entry.
     */
    public final static String SelectTablesDialog_Description = "Please select from the following tables";

    /*
     * DbExportDialog
     */
    public final static String DbExportDialog_Title = "Database Export";

    public final static String DbExportDialog_Tables_Description = "Please select from the following tables";

    /**
     * DbFillDialog_Options_Description holds the same text. DbImportDialog_Description says
     * "select" instead of "choose" and is a separate key.
     */
    public final static String DbExportDialog_Options_Description = "Please choose from the following options";

    public final static String DbExportDialog_Format = "Format";

    public final static String DbExportDialog_Compatibility = "Compatibility";

    public final static String DbExportDialog_Create_Info = "Create Tables";

    public final static String DbExportDialog_DropTables = "Drop Tables";

    public final static String DbExportDialog_Data = "Insert Data";

    public final static String DbExportDialog_Foreign_Keys = "Create Foreign Keys";

    public final static String DbExportDialog_Indices = "Create Indices";

    public final static String DbExportDialog_Quoted_Identifiers = "Qualify with Quoted Identifiers";

    public final static String DbExportDialog_FormatAction = "Format is required";

    public final static String DbExportDialog_CompatibilityAction = "Compatiblity for SQL Format";

    public final static String DbExportDialog_File_Button = "Export as a file";

    public final static String DbExportDialog_Editor_Button = "Export to the SQL Editor";

    public final static String DbExportDialog_Export_Options = "Export Options";

    /*
     * DbImport Dialog
     */
    public final static String DbImportDialog_Title = "Database Import";

    public final static String DbImportDialog_Description = "Please select from the following options";

    public final static String DbImportDialog_Force = "Force";

    public final static String DbImportDialog_Ignore = "Ignore";

    public final static String DbImportDialog_Replace = "Replace";

    public final static String DbImportDialog_Alter = "Alter";

    public final static String DbImportDialog_Alter_Case = "Alter Case";

    /**
     * DbFillDialog
     */
    public final static String DbFillDialog_Title = "Database Fill";

    public final static String DbFillDialog_Tables_Description = "Please select from the following tables";

    public final static String DbFillDialog_Options_Description = "Please choose from the following options";

    /**
     * The parentheses and the upper-case "ANY" are part of the key.
     */
    public final static String DbFillDialog_Continue = "Continue (ignore ANY errors and continue to modify)";

    public final static String DbFillDialog_Cascade = "Cascade (include FK dependent tables not included in selected tables)";

    /**
     * ChangePassword_ConfirmButton holds "Confirm" too and shares this entry.
     */
    public final static String DbFillDialog_Confirm_Window_Caption = "Confirm";

    /**
     * The two pieces join on the spaces at the end of the first sentence.
     */
    public final static String DbFillDialog_Confirm_Message = "Are you sure?  Please note that this will effect " + "data in the selected tables.  Make sure you have a backup of your data.";

    public final static String DbFillDialog_Confirm_Ok_Caption = "Fill...";

    public final static String DbFillDialog_Confirm_Cancel_Caption = "Cancel";

    /**
     * TableSelectionPanel
     */
    public final static String TableSelectionPanel_Description = "Please select from the following tables";

    public final static String TableSelectionPanel_Show_Sym_Tables = "Show sym_ tables";

    public final static String TableSelectionPanel_Show_Configured_Tables = "Show configured tables only";

    public final static String ViewPropertiesWindow_Title = "View Properties";

    public final static String InsertDialog_Title = "Insert Into";

    /**
     * The key spells "Sql" in mixed case, unlike the "SQL Explorer" texts.
     */
    public final static String SettingsDialog_Title = "Sql Explorer Settings";

    /*
     * FileSyncPanel messages
     */
    public final static String FileSyncPanel_FileSync_Disabled = "File Sync is currently disabled.";

    /**
     * The two line breaks, the leading spaces of the note and the "->" path are all part of the
     * joined key.
     */
    public final static String FileSyncPanel_FileSync_ConfirmEnable = "Enable file sync for all nodes?\n\n"
            + "  (For only certain nodes, use the Configure->Parameters screen to enable them "
            + "with the file.sync.enable parameter.)";

    public final static String BuiltInVariables = "Built-in Variables";

    /**
     * Each built-in variable text holds a name, a spaced dash and a type as one key. Translating
     * any part, the type included, changes the whole line shown for that variable.
     */
    public final static String BuiltInVariable_BshContext = "bshContext - Map<String, Object>";

    public final static String BuiltInVariable_ChannelId = "channelId - String";

    public final static String BuiltInVariable_Context = "context - DataContext";

    public final static String BuiltInVariable_CurrentValue = "currentValue - String";

    public final static String BuiltInVariable_Data = "data - CsvData";

    public final static String BuiltInVariable_DataMetaData = "dataMetaData - DataMetaData";

    public final static String BuiltInVariable_Engine = "engine - ISymmetricEngine";

    public final static String BuiltInVariable_Error = "error - Exception";

    public final static String BuiltInVariable_IdentityNodeId = "identityNodeId - String";

    public final static String BuiltInVariable_IncludeOn = "includeOn - IncludeOnType";

    public final static String BuiltInVariable_InitialLoad = "initialLoad - boolean";

    public final static String BuiltInVariable_Log = "log - Logger";

    /**
     * The angle brackets of the generic type are ordinary characters of the key.
     */
    public final static String BuiltInVariable_NodeIds = "nodeIds - Set<String>";

    public final static String BuiltInVariable_Nodes = "nodes - Set<Node>";

    public final static String BuiltInVariable_OldValue = "oldValue - String";

    public final static String BuiltInVariable_SourceCatalogName = "sourceCatalogName - String";

    public final static String BuiltInVariable_SourceDmlType = "sourceDmlType - DataEventType";

    public final static String BuiltInVariable_SourceDmlTypeString = "sourceDmlTypeString - String";

    public final static String BuiltInVariable_SourceNode = "sourceNode - Object";

    public final static String BuiltInVariable_SourceNodeExternalId = "sourceNodeExternalId - Object";

    public final static String BuiltInVariable_SourceNodeGroupId = "sourceNodeGroupId - Object";

    public final static String BuiltInVariable_SourceNodeId = "sourceNodeId - Object";

    public final static String BuiltInVariable_SourceSchemaName = "sourceSchemaName - String";

    public final static String BuiltInVariable_SourceTableName = "sourceTableName - String";

    public final static String BuiltInVariable_SqlTemplate = "sqlTemplate - ISqlTemplate";

    public final static String BuiltInVariable_Table = "table - Table";

    public final static String BuiltInVariable_TargetNode = "targetNode - Object";

    public final static String BuiltInVariable_TargetNodeExternalId = "targetNodeExternalId - Object";

    public final static String BuiltInVariable_TargetNodeGroupId = "targetNodeGroupId - Object";

    public final static String BuiltInVariable_TargetNodeId = "targetNodeId - Object";

    public final static String BuiltInVariable_TargetNodes = "targetNodes - Set<String>";

    public final static String BuiltInVariable_TransformColumn = "transformColumn - TransformColumn";

    public final static String BuiltInVariable_TransformedData = "transformedData - TransformedData";

    public final static String DataVariables = "Data Variables";

    /**
     * The upper-case token with an underscore is also a bundle entry, so an override of
     * "EXTERNAL_DATA" would change the text shown for it.
     */
    public final static String DataVariable_ExternalData = "EXTERNAL_DATA";

    public final static String Menu_Dashboard = "Dashboard";

    public final static String Menu_Configure = "Configure";

    public final static String Menu_Explore = "Explore";

    public final static String Menu_Manage = "Manage";

    public final static String Menu_Design = "Design";

    public final static String Menu_Wizards = "Wizards";

    /**
     * HelpScreen_Menu_Help holds the same text and shares this entry.
     */
    public final static String Menu_Help = "Help";

    public final static String SubMenu_Wizards_ConnectNode = "Connect A Node";

    /**
     * ConfigScreen_Menu_QuickConfig holds the same text and shares this entry.
     */
    public final static String SubMenu_Wizards_QuickConfig = "Quick Config";

    public final static String Menu_QuickStart = "Quick Start";

    /**
     * OverviewPanel_Title and DesignScreen_Menu_Databases_Groups also hold "Overview" and share
     * this entry.
     */
    public final static String ConfigScreen_Menu_Overview = "Overview";

    public final static String ConfigScreen_Menu_QuickConfig = "Quick Config";

    public final static String ConfigScreen_Menu_Synchronization = "Synchronization";

    public final static String ConfigScreen_Menu_Tools = "Tools";

    public final static String ConfigScreen_Menu_Synchronization_Export = "Export";

    public final static String ConfigScreen_Menu_Synchronization_Import = "Import";

    /**
     * Button_Uninstall and UninstallPanel_Title hold "Uninstall" too and share this entry.
     */
    public final static String ConfigScreen_Menu_Synchronization_Uninstall = "Uninstall";

    public final static String ConfigScreen_Menu_Console = "Console";

    public final static String ConfigScreen_Menu_Console_Users = "Users";

    public final static String ConfigScreen_Menu_Console_Roles = "Roles";

    public final static String ConfigScreen_LDAP = "LDAP";

    /**
     * MailServerEditPanel_Title holds the same text and shares this entry.
     */
    public final static String ConfigScreen_Mail_Server = "Mail Server";

    public final static String ConfigScreen_Monitors = "Monitors";

    public final static String ConfigScreen_Notifications = "Notifications";

    public final static String ConfigScreen_Menu_Console_LicenseKey = "License Key";

    public final static String DesignScreen_Menu_Databases_Groups = "Overview";

    public final static String DesignScreen_Menu_Overview = "Databases / Groups";

    /**
     * The spaces around the slash are part of the key.
     */
    public final static String DesignScreen_Menu_Synchronization = "Tables / Group Links";

    public final static String ProgressBar_SyncingTriggers = "Syncing triggers";

    /**
     * The trailing space is part of the key.
     */
    public final static String ProgressBar_InstallingNode = "Installing ";

    public final static String ProgressBar_TakingSnapshot = "Taking snapshot";

    public final static String ProgressBar_IgnoringBatches = "Ignoring batches";

    public final static String ProgressBar_BalancingChannels = "Balancing channels";

    public final static String ProgressBar_ImportingConfig = "Importing config";

    public final static String DashboardScreen_Alerts = "Alerts";

    public final static String DashboardScreen_Errors = "Log Errors";

    public final static String DashboardScreen_Warnings = "Log Warnings";

    public final static String DashboardScreen_Informational = "Informational";

    public final static String ManageScreen_Menu_Manage = "Manage";

    public final static String ManageScreen_Menu_Operations = "Operations";

    public final static String ManageScreen_Menu_Operations_InstalledTriggers = "Installed Triggers";

    public final static String ManageScreen_Menu_Operations_Console_Events = "Console Events";

    public final static String ManageScreen_Menu_Operations_Nodes = "Nodes";

    public final static String ManageScreen_Menu_Operations_Processing = "Processes";

    public final static String ManageScreen_Menu_Operations_Jobs = "Jobs";

    public final static String ManageScreen_Menu_Active_Sessions = "Active Sessions";

    public final static String ManageScreen_Menu_Data = "Data";

    public final static String ManageScreen_Menu_Data_UnsentSummary = "Unsent Summary";

    /**
     * OutgoingLoadsPanel_Title holds the same text and shares this entry.
     */
    public final static String ManageScreen_Menu_Data_OutgoingLoads = "Outgoing Loads";

    /**
     * ActiveLoadPanel_Title holds the same text and shares this entry.
     */
    public final static String ManageScreen_Menu_Data_ActiveLoads = "Active Loads";

    /**
     * OutgoingBatchPanel_Title holds the same text and shares this entry.
     */
    public final static String ManageScreen_Menu_Data_OutgoingBatches = "Outgoing Batches";

    /**
     * The menu key "Incoming Batches" is separate from IncomingBatchPanel_Title, which adds
     * "Explore".
     */
    public final static String ManageScreen_Menu_Data_IncomingBatches = "Incoming Batches";

    /**
     * Staging_Title holds the same text and shares this entry.
     */
    public final static String ManageScreen_Menu_Data_Staging = "Staging Area";

    public final static String ManageScreen_Menu_System = "System";

    public final static String ManageScreen_Menu_System_Logging = "Logging";

    public final static String ManageScreen_Menu_System_Monitors = "Monitors";

    /**
     * "Pull Threads" and "Push Threads" are separate keys from the activity panel titles.
     */
    public final static String ManageScreen_Menu_System_Pull = "Pull Threads";

    public final static String ManageScreen_Menu_System_Push = "Push Threads";

    /**
     * The menu key "JVM Properties" differs from SystemPropertiesPanel_Title, so the two are
     * translated separately.
     */
    public final static String ManageScreen_Menu_System_Properties = "JVM Properties";

    public final static String ManageScreen_Menu_System_ActiveThreads = "JVM Threads";

    /**
     * SecurityPanel_Title holds the same text and shares this entry.
     */
    public final static String ManageScreen_Menu_System_Security = "Security";

    public final static String ManageScreen_Menu_System_StartupParameters = "Startup Parameters";

    public final static String ManageScreen_Menu_System_Rest_Api_Keys = "REST API Keys";

    /**
     * SqlExporerPanel_Title holds the same text and shares this entry.
     */
    public final static String ManageScreen_Menu_System_SqlExplorer = "SQL Explorer";

    public final static String HelpScreen_Menu_Help = "Help";

    public final static String HelpScreen_Menu_Help_About = "About";

    public final static String HelpScreen_Menu_Help_Extensions = "Extensions";

    /**
     * RestApiPanel_Title holds the same text and shares this entry.
     */
    public final static String HelpScreen_Menu_REST_API = "REST API";

    /**
     * SupportPanel_Title holds the same text and shares this entry.
     */
    public final static String HelpScreen_Menu_Help_Support = "Support";

    /**
     * MaintenancePanel_Title holds the same text and shares this entry.
     */
    public final static String HelpScreen_Menu_Help_Maintenance = "Maintenance";

    public final static String HelpScreen_Menu_Help_Modules = "Modules";

    public final static String HelpScreen_Menu_Help_Statistics = "Statistics";

    /**
     * The %s comes first, so ("Port") gives "Port is required." Under String.format a call with no
     * argument throws MissingFormatArgumentException, while extra arguments are ignored.
     */
    public final static String Validator_RequiredField = "%s is required.";

    public final static String Validator_PasswordCanotBeSameAsUser = "Password value can not be the same as the user value.";

    public final static String QuickSetupTitle = "Quick Config Wizard";

    public final static String QuickSetup_WelcomeScreen_Title = "Welcome to the Quick Configuration Wizard";

    public final static String QuickSetup_DoNotShowAgain = "Do not show this again.";

    public final static String QuickSetup_NodeGroupNotEntered = "Please provide a valid node group.";

    public final static String QuickSetup_NodeGroupDescription = "Node group generated through Quick Config Wizard";

    public final static String QuickSetupTables_Header = "Select The Tables To Synchronize.";

    public final static String QuickSetupDirection_Header = "Select The Direction To Synchronize";

    /**
     * LoadDataWizard_Welcome has similar wording inside HTML, but it is a different key and the
     * two are not linked.
     */
    public final static String QuickSetupInitialLoad_Header = "Would you like to load existing data?";

    public final static String QuickSetupInitialLoad_Description = "";

    /**
     * The two %s slots are filled in order into "from the %s into the %s".
     */
    public final static String QuickSetupInitialLoad_Caption = "Yes, load tables from the %s into the %s with exisiting data";

    /**
     * The single %s names where the tables are created.
     */
    public final static String QuickSetupInitialLoadCreateFirst_Caption = "Also create the tables on the %s before loading if they do not exist.";

    public final static String QuickSetupInitialLoad_Caption2 = "Yes, load %s nodes with exisiting data";

    /**
     * Each %s sits in a span, and the two are filled in order.
     */
    public final static String QuickSetupSummary_Router_Header = "<span>%s</span> to <span>%s</span>";

    /**
     * The "(s)" in parentheses is part of the key.
     */
    public final static String QuickSetupSummary_Table_Count = "<span>%s</span> Table(s)";

    public final static String QuickSetupNoRoutersFound = "Unable to find any routers, please cancel out and setup some routers first.";

    /**
     * QuickSetupRouterHeaderPull holds exactly this text, so the push and pull headers share one
     * entry and one translation. The three %s slots take source, then target, then the router,
     * which is quoted.
     */
    public final static String QuickSetupRouterHeaderPush = "Would you like to sync data from <span class='standout'>%s</span> to <span class='standout'>%s</span> using the <span class='standout'>'%s'</span> router?";

    public final static String QuickSetupRouterHeaderPull = "Would you like to sync data from <span class='standout'>%s</span> to <span class='standout'>%s</span> using the <span class='standout'>'%s'</span> router?";

    /**
     * The parenthesized note with the upper-case "NOT" is part of the key.
     */
    public final static String QuickSetupRouterSelectTables = "Select tables to synchronize (displaying only tables that have NOT already been configured).";

    /**
     * The leading asterisk is part of the key, and the single %s sits in a span.
     */
    public final static String QuickSetupMultipleRoutersLabel = "*Using the <span class='standout'>%s</span> router.";

    public final static String QuickSetupSummary_Header = "Configuration Summary";

    public final static String QuickSetupSubsetHeader = "Subset Table Configuration";

    public final static String QuickSetupSubsetDescription = "Choose the type of subsetting";

    public final static String QuickSetupSelectGroupLink_Header = "Select the group link and router to configure.";

    /**
     * The upper-case REMOTE and LOCAL are part of the key.
     */
    public final static String Wizard_Connect_Description = "Connect a new REMOTE or LOCAL node to your SymmetricDS network.";

    public final static String Wizard_Config_Description = "Configure data for synchronization quickly with default settings through a few simple screens.";

    public final static String Configure_LDAP_Success = "LDAP Configuration Saved Successfully.";

    public final static String Configure_LDAP_Failure = "LDAP Configuration Save Failed.";

    public final static String Configure_Mail_Server_Saved = "Mail server settings saved.";

    public final static String Configure_Mail_Server_Test_Success = "Mail server test was successful.";

    public final static String Configure_Mail_Server_Test_Error = "Mail server test failed.";

    public final static String Configure_Mail_Server_Test_Email_Success = "Mail server test email was sent successfully.";

    public final static String Configure_Mail_Server_Test_Email_Error = "Mail server test email failed to send.";

    /**
     * The key is "Turn on File Sync", which is not built from the constant's name.
     */
    public final static String Button_EnableNow = "Turn on File Sync";

    public final static String MainWindow_MetaData_Loading = "Metadata Still Loading";

    public final static String MainWindow_MetaData_Not_Ready = "Not all metadata about catalogs, schemas, and table names are available yet.";

    public final static String Validator_RecordExists = "A record with this ID already exists.  Please specify a different ID.";

    public final static String JobCantBeRunItIsAlreadyRunning = "Cannot invoke the job.  It is already running.";

    /**
     * The constructor's field scan collects this text like every other public String constant,
     * with no registration step, so adding a constant is enough to make its text a key.
     */
    public final static String AdvancedFilter_Title = "Advanced Filter";
}
