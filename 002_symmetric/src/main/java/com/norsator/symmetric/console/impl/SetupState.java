/*
 * Holds the choices made during node setup. The inherited Properties map carries free key/value
 * settings, while typed fields carry install-mode flags, load options, password rules, the admin
 * user and references to the wizard and two screen panels. reset() clears the map and returns the
 * install-path choices to their defaults, but leaves the other fields as they are. goToScreen,
 * complete and closeWizard forward straight to the wizard field, so setWizard must be called
 * before any of them.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.screen.design.DesignOverviewPanel;

import java.net.URL;
import java.util.Properties;

public class SetupState extends Properties {

    private static final long serialVersionUID = 1L;

    /**
     * Starts true, and reset() sets it back to true; every other boolean starts false.
     */
    protected boolean newInstall = true;

    /**
     * reset() does not touch this, so a server install choice survives a reset.
     */
    protected boolean serverInstall;

    /**
     * Kept across reset(), like visitedProfileScreen, demoInstall and logCapture.
     */
    protected boolean firstInitialization;

    protected boolean visitedProfileScreen;

    /**
     * Null until a profile is chosen; reset() sets it back to null.
     */
    protected ChooseProfileScreen.Profile selectedProfile;

    /**
     * Target of goToScreen, complete and closeWizard; each of them dereferences it directly, so
     * with no wizard set they throw NullPointerException.
     */
    protected NodeSetupDialog wizard;

    protected ConsoleUser adminUser;
    
    protected boolean demoInstall = false;

    protected boolean remoteClientInstall = false;
    
    protected boolean symReplace = false;
    
    /**
     * The four initial-load flags come in pairs, a plain flag and a create-first variant for each
     * direction, and reset() clears all four.
     */
    protected boolean initialLoad = false;

    protected boolean initialLoadCreateFirst = false;

    protected boolean reverseInitialLoad = false;

    protected boolean reverseInitialLoadCreateFirst = false;

    protected boolean loadOnly = false;
    
    /**
     * Null until set; reset() keeps whatever type was chosen.
     */
    protected DatabaseSetupScreen.DatabaseType databaseType;
    
    protected boolean extractOnly = false;
    
    protected boolean logCapture = false;
    
    protected boolean useBulk = false;
    
    /**
     * The screen references start null and reset() never clears them.
     */
    protected DesignOverviewPanel designScreen = null;
    
    protected NodesPanel nodeScreen = null;
    
    protected URL defaultSyncUrl;
    
    /**
     * Cleared to null by reset(), unlike defaultSyncUrl.
     */
    protected String licenseKeyText;

    /**
     * The password-rule fields default to 0 or false, and reset() leaves them unchanged.
     */
    protected int passwordLength;

    protected int prevPasswords;

    protected boolean passwordSymbol;

    protected boolean passwordAlphanum;

    protected boolean passwordMixedCase;

    protected boolean passwordContainsCommonWords;

    public void reset() {
        // Empties the inherited key/value map only; the typed fields are separate from it, hence
        // the assignments that follow.
        this.clear();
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
        loadOnly = false;
        extractOnly = false;
        useBulk = false;
    }

    /**
     * Requires setWizard first, because a null wizard makes this throw NullPointerException.
     */
    public void goToScreen(WizardScreen nextScreen) {
        wizard.showScreen(nextScreen);
    }

    public void setNewInstall(boolean newInstall) {
        this.newInstall = newInstall;
    }

    public void setServerInstall(boolean serverInstall) {
        this.serverInstall = serverInstall;
    }

    public boolean getServerInstall() {
        return serverInstall;
    }

    public boolean getNewInstall() {
        return newInstall;
    }

    public void setVisitedProfileScreen(boolean visitedProfileScreen) {
        this.visitedProfileScreen = visitedProfileScreen;
    }

    public boolean getVisitedProfileScreen() {
        return visitedProfileScreen;
    }

    public void setSelectedProfile(ChooseProfileScreen.Profile selectedProfile) {
        this.selectedProfile = selectedProfile;
    }

    public ChooseProfileScreen.Profile getSelectedProfile() {
        return selectedProfile;
    }

    public void setWizard(NodeSetupDialog wizard) {
        this.wizard = wizard;
    }

    public void setAdminUser(ConsoleUser adminUser) {
        this.adminUser = adminUser;
    }

    public ConsoleUser getAdminUser() {
        return adminUser;
    }

    /**
     * Reports completion by setting the wizard's imported flag; like closeWizard, it needs a
     * wizard to be set.
     */
    public void complete() {
        wizard.setImported(true);
    }
    
    public void closeWizard() {
        wizard.close();
    }

    public NodeSetupDialog getWizard() {
        return wizard;
    }

    public void setFirstInitialization(boolean firstInitialization) {
        this.firstInitialization = firstInitialization;
    }

    public boolean getFirstInitialization() {
        return firstInitialization;
    }

    public boolean isDemoInstall() {
        return demoInstall;
    }

    public void setDemoInstall(boolean demoInstall) {
        this.demoInstall = demoInstall;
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
    
    public boolean isLoadOnly() {
        return loadOnly;
    }

    public void setLoadOnly(boolean loadOnly) {
        this.loadOnly = loadOnly;
    }


    public DatabaseSetupScreen.DatabaseType getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(DatabaseSetupScreen.DatabaseType databaseType) {
        this.databaseType = databaseType;
    }
    
    public boolean isUseBulk() {
        return useBulk;
    }

    public void setUseBulk(boolean useBulk) {
        this.useBulk = useBulk;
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

    public void setPrevPasswords(int prevPasswords) {
        this.prevPasswords = prevPasswords;
    }

    public int getPrevPasswords() {
        return prevPasswords;
    }
    public DesignOverviewPanel getDesignScreen() {
        return designScreen;
    }

    public void setDesignScreen(DesignOverviewPanel designScreen) {
        this.designScreen = designScreen;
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

}
