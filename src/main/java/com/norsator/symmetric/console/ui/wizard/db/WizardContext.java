/*
 * Holds the state shared by the screens of the database connection wizard: the inherited
 * Properties map, plus typed fields for the install mode, chosen profile, admin user, load and
 * capture options, bulk-loader findings, registration details and password rules. Screens write
 * their choices through the setters and read them back later, so a value persists across screens
 * until reset runs or a setter replaces it. The navigation helpers next, showCancelButton and
 * close all forward to the ConnectDatabaseWizard stored by setWizard, so that reference must be
 * set before any of them is used.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.screen.manage.NodesPanel;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;

import java.net.URL;
import java.util.Properties;

/**
 * Because it is a Properties subclass, the context is also a string key/value store of its own,
 * separate from the typed fields and the two nested maps; reset empties those inherited entries
 * with clear.
 */
public class WizardContext extends Properties {

    private static final long serialVersionUID = 1L;

    /**
     * Starts true and reset restores true, so a context counts as a new install unless a screen
     * calls setNewInstall(false).
     */
    protected boolean newInstall = true;
    /**
     * serverInstall, firstInitialization and visitedProfileScreen are not touched by reset, so
     * their values survive it; only a setter call or a new context changes them.
     */
    protected boolean serverInstall;
    protected boolean firstInitialization;
    protected boolean visitedProfileScreen;
    protected ChooseProfileScreen.Profile selectedProfile;
    /**
     * Target of next, showCancelButton and close; the field starts null, so those calls throw
     * NullPointerException until setWizard has supplied a wizard, and reset keeps whatever was
     * set.
     */
    protected ConnectDatabaseWizard wizard;
    protected ConsoleUser adminUser;

    protected boolean remoteClientInstall = false;
    protected boolean symReplace = false;
    protected boolean initialLoad = false;
    protected boolean initialLoadCreateFirst = false;
    protected boolean reverseInitialLoad = false;
    protected boolean reverseInitialLoadCreateFirst = false;
    protected boolean writeOnly = false;
    protected boolean extractOnly = false;
    protected boolean logCapture = false;
    protected boolean timeCapture = false;
    protected DatabaseSetupUtils.DatabaseType databaseType;
    /**
     * Both maps are created once and reset empties them in place rather than replacing them, so a
     * reference obtained from getAdvancedProperties or getBulkLoaderProperties stays the same
     * object and sees the cleared contents.
     */
    protected Properties advancedProperties = new Properties();
    protected Properties bulkLoaderProperties = new Properties();
    protected boolean installOracleToolsModule;
    /**
     * Boxed so it can hold three states: null means no result has been recorded (the value reset
     * restores), while TRUE and FALSE carry a recorded result.
     */
    protected Boolean foundBcp;
    /**
     * hasCheckedLocalInfile marks whether localInfileNeedsSet holds a recorded result; reset
     * returns both to false together.
     */
    protected boolean hasCheckedLocalInfile;
    protected boolean localInfileNeedsSet;
    protected NodesPanel nodeScreen = null;
    /**
     * logCapture, databaseType, nodeScreen, defaultSyncUrl, the three registration strings, the
     * password rules, joinExisting and hasLicense are not cleared by reset and keep whatever was
     * last set.
     */
    protected URL defaultSyncUrl;
    protected String licenseKeyText;
    protected String registrationNodeGroup;
    protected String registrationExternalId;
    protected String registrationSyncUrl;
    /**
     * Defaults to true and reset restores true, while the other option flags reset to false.
     */
    protected boolean autoRegister = true;
    /**
     * Both ints start at 0 and reset leaves them unchanged; prevPasswords is read and written only
     * through getPasswordPreviousRemembered and setPasswordPreviousRemembered.
     */
    protected int passwordLength;
    protected int prevPasswords;
    protected boolean passwordSymbol;
    protected boolean passwordAlphanum;
    protected boolean passwordMixedCase;
    protected boolean passwordContainsCommonWords;
    protected boolean joinExisting = false;
    protected boolean hasLicense;

    /**
     * Clears the inherited key/value entries first, then returns the selection, load and capture
     * fields to their starting values (newInstall and autoRegister true, the listed booleans
     * false, the profile, admin user, license text and foundBcp null). Fields not named here,
     * including the wizard reference, are kept, so the same context can be reused for another pass
     * through the screens.
     */
    public void reset() {
        clear();
        newInstall = true;
        selectedProfile = null;
        adminUser = null;
        licenseKeyText = null;
        remoteClientInstall = false;
        symReplace = false;
        initialLoad = false;
        initialLoadCreateFirst = false;
        reverseInitialLoad = false;
        reverseInitialLoadCreateFirst = false;
        writeOnly = false;
        extractOnly = false;
        advancedProperties.clear();
        bulkLoaderProperties.clear();
        installOracleToolsModule = false;
        foundBcp = null;
        hasCheckedLocalInfile = false;
        localInfileNeedsSet = false;
        autoRegister = true;
        timeCapture = false;
    }

    /**
     * Hands the given screen straight to the wizard's nextScreen; the context keeps no screen
     * history of its own.
     */
    public void next(IWizardScreen nextScreen) {
        wizard.nextScreen(nextScreen);
    }

    public void setNewInstall(boolean newInstall) {
        this.newInstall = newInstall;
    }
    
    public void setServerInstall(boolean serverInstall) {
        this.serverInstall = serverInstall;
    }
    
    public boolean isServerInstall() {
        return serverInstall;
    }

    public boolean isNewInstall() {
        return newInstall;
    }

    public void setVisitedProfileScreen(boolean visitedProfileScreen) {
        this.visitedProfileScreen = visitedProfileScreen;
    }

    public boolean hasVisitedProfileScreen() {
        return visitedProfileScreen;
    }

    public void setSelectedProfile(ChooseProfileScreen.Profile selectedProfile) {
        this.selectedProfile = selectedProfile;
    }

    public ChooseProfileScreen.Profile getSelectedProfile() {
        return selectedProfile;
    }

    public void setWizard(ConnectDatabaseWizard wizard) {
        this.wizard = wizard;
    }

    public void setAdminUser(ConsoleUser adminUser) {
        this.adminUser = adminUser;
    }

    public ConsoleUser getAdminUser() {
        return adminUser;
    }

    public void showCancelButton() {
        wizard.setCancelButtonVisible(true);
    }

    /**
     * Forwards to the wizard and, like next, throws NullPointerException if setWizard has not been
     * called.
     */
    public void close() {
        wizard.close();
    }

    public ConnectDatabaseWizard getConnectDatabaseWizard() {
        return wizard;
    }

    public void setFirstInitialization(boolean firstInitialization) {
        this.firstInitialization = firstInitialization;
    }

    public boolean isFirstInitialization() {
        return firstInitialization;
    }

    public boolean isRemoteClientInstall() {
        return remoteClientInstall;
    }

    public void setRemoteClientInstall(boolean remoteClientInstall) {
        this.remoteClientInstall = remoteClientInstall;
    }

    public boolean isSymReplace() {
        return symReplace;
    }

    public void setSymReplace(boolean symReplace) {
        this.symReplace = symReplace;
    }

    public boolean isInitialLoad() {
        return initialLoad;
    }

    public void setInitialLoad(boolean initialLoad) {
        this.initialLoad = initialLoad;
    }

    public boolean isInitialLoadCreateFirst() {
        return initialLoadCreateFirst;
    }

    public void setInitialLoadCreateFirst(boolean initialLoadCreateFirst) {
        this.initialLoadCreateFirst = initialLoadCreateFirst;
    }

    public void setReverseInitialLoad(boolean reverseInitialLoad) {
        this.reverseInitialLoad = reverseInitialLoad;
    }

    public boolean isReverseInitialLoad() {
        return reverseInitialLoad;
    }

    public void setReverseInitialLoadCreateFirst(boolean reverseInitialLoadCreateFirst) {
        this.reverseInitialLoadCreateFirst = reverseInitialLoadCreateFirst;
    }

    public boolean isReverseInitialLoadCreateFirst() {
        return reverseInitialLoadCreateFirst;
    }

    public boolean isWriteOnly() {
        return writeOnly;
    }

    public void setWriteOnly(boolean writeOnly) {
        this.writeOnly = writeOnly;
    }

    public DatabaseSetupUtils.DatabaseType getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(DatabaseSetupUtils.DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    /**
     * Returns the field itself, not a copy, so entries a caller adds go straight into the
     * context's map and are emptied by reset.
     */
    public Properties getAdvancedProperties() {
        return advancedProperties;
    }

    public Properties getBulkLoaderProperties() {
        return bulkLoaderProperties;
    }

    public boolean isInstallOracleToolsModule() {
        return installOracleToolsModule;
    }

    public void setInstallOracleToolsModule(boolean installOracleToolsModule) {
        this.installOracleToolsModule = installOracleToolsModule;
    }

    /**
     * Returns the boxed value as is; a caller that unboxes it must test for null first, since
     * unboxing null throws NullPointerException.
     */
    public Boolean foundBcp() {
        return foundBcp;
    }

    public void setFoundBcp(Boolean foundBcp) {
        this.foundBcp = foundBcp;
    }

    public boolean hasCheckedLocalInfile() {
        return hasCheckedLocalInfile;
    }

    public void setHasCheckedLocalInfile(boolean hasCheckedLocalInfile) {
        this.hasCheckedLocalInfile = hasCheckedLocalInfile;
    }

    public boolean localInfileNeedsSet() {
        return localInfileNeedsSet;
    }

    public void setLocalInfileNeedsSet(boolean localInfileNeedsSet) {
        this.localInfileNeedsSet = localInfileNeedsSet;
    }

    public boolean isExtractOnly() {
        return extractOnly;
    }

    public void setExtractOnly(boolean extractOnly) {
        this.extractOnly = extractOnly;
    }
    public boolean isLogCapture() {
        return logCapture;
    }

    public void setLogCapture(boolean logCapture) {
        this.logCapture = logCapture;
    }

    public boolean isTimeCapture() {
        return timeCapture;
    }

    public void setTimeCapture(boolean timeCapture) {
        this.timeCapture = timeCapture;
    }

    public boolean isPasswordSymbol() {
        return passwordSymbol;
    }

    public void setPasswordSymbol(boolean passwordSymbol) {
        this.passwordSymbol = passwordSymbol;
    }

    public boolean isPasswordAlphanum() {
        return passwordAlphanum;
    }

    public void setPasswordAlphanum(boolean passwordAlphanum) {
        this.passwordAlphanum = passwordAlphanum;
    }

    public boolean isPasswordMixedCase() {
        return passwordMixedCase;
    }

    public void setPasswordMixedCase(boolean passwordMixedCase) {
        this.passwordMixedCase = passwordMixedCase;
    }

    public boolean isPasswordContainsCommonWords() {
        return passwordContainsCommonWords;
    }

    public void setPasswordContainsCommonWords(boolean passwordContainsCommonWords) {
        this.passwordContainsCommonWords = passwordContainsCommonWords;
    }

    public void setPasswordLength(int passwordLength) {
        this.passwordLength = passwordLength;
    }

    public int getPasswordLength() {
        return passwordLength;
    }

    /**
     * Stores into prevPasswords; the setter and getter names differ from the field name but refer
     * to the same value.
     */
    public void setPasswordPreviousRemembered(int prevPasswords) {
        this.prevPasswords = prevPasswords;
    }

    public int getPasswordPreviousRemembered() {
        return prevPasswords;
    }

    public NodesPanel getNodeScreen() {
        return nodeScreen;
    }

    public void setNodeScreen(NodesPanel nodeScreen) {
        this.nodeScreen = nodeScreen;
    }

    public URL getDefaultSyncUrl() {
        return defaultSyncUrl;
    }

    public void setDefaultSyncUrl(URL defaultSyncUrl) {
        this.defaultSyncUrl = defaultSyncUrl;
    }

    public String getLicenseKeyText() {
        return licenseKeyText;
    }

    public void setLicenseKeyText(String licenseKeyText) {
        this.licenseKeyText = licenseKeyText;
    }

    
    public String getRegistrationNodeGroup() {
        return registrationNodeGroup;
    }

    
    public void setRegistrationNodeGroup(String registrationNodeGroup) {
        this.registrationNodeGroup = registrationNodeGroup;
    }

    
    public String getRegistrationExternalId() {
        return registrationExternalId;
    }

    
    public void setRegistrationExternalId(String registrationExternalId) {
        this.registrationExternalId = registrationExternalId;
    }

    
    public String getRegistrationSyncUrl() {
        return registrationSyncUrl;
    }

    
    public void setRegistrationSyncUrl(String registrationSyncUrl) {
        this.registrationSyncUrl = registrationSyncUrl;
    }
    
    public boolean isAutoRegister() {
        return autoRegister;
    }
    
    public void setAutoRegister(boolean autoRegister) {
        this.autoRegister = autoRegister;
    }
    
    public boolean isJoinExisting() {
        return joinExisting;
    }
    
    public void setJoinExisting(boolean joinExisting) {
        this.joinExisting = joinExisting;
    }
    
    public boolean hasLicense() {
        return hasLicense;
    }
    
    public void setHasLicense(boolean hasLicense) {
        this.hasLicense = hasLicense;
    }
}
