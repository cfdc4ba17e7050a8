/*
 * The root console view, shown at the empty route, stacks a top bar (logo, tab menu, progress
 * bars, labels, error badge, node switcher, user menu, settings and theme buttons) above a content
 * panel whose last child is always the visible screen. The constructor reads the engine holder's
 * state and opens one of these: a startup progress dialog that polls from a worker thread, a
 * failed-engine setup screen, the login flow, or a node setup dialog. After login, onLogin checks
 * registration and license, then builds the tabs; goToView swaps screens by localized caption
 * through viewComponents and tabMenuItems. A BackgroundRefresherService runs refreshers against
 * the selected engine, and setSymmetricEngine stops it, repoints it and registers this window as
 * an extension point so trigger-sync and install-statement callbacks can drive the progress bars.
 * The error maps, offline nodes, engineName, consoleUser and the enginesInError flag are shared
 * between the refreshers and the UI handlers.
 */
package com.norsator.symmetric.console.ui;

import com.google.common.base.Objects;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norsator.symmetric.console.impl.ChangeEmailDialog;
import com.norsator.symmetric.console.impl.ChangePasswordDialog;
import com.norsator.symmetric.console.impl.ConfigureScreen;
import com.norsator.symmetric.console.impl.ConsoleConstants;
import com.norsator.symmetric.console.impl.DashboardScreen;
import com.norsator.symmetric.console.impl.DisabledConsolePanel;
import com.norsator.symmetric.console.impl.DashboardSettingsDialog;
import com.norsator.symmetric.console.impl.DesignMenu;
import com.norsator.symmetric.console.impl.SqlExplorerScreen;
import com.norsator.symmetric.console.impl.FailedEnginesScreen;
import com.norsator.symmetric.console.impl.HelpScreen;
import com.norsator.symmetric.console.impl.LicenseKeyReader;
import com.norsator.symmetric.console.impl.LicensePanel;
import com.norsator.symmetric.console.impl.LoginDialog;
import com.norsator.symmetric.console.impl.NodeRegistrationPanel;
import com.norsator.symmetric.console.impl.RefreshListener;
import com.norsator.symmetric.console.impl.ViolationPanel;
import com.norsator.symmetric.console.impl.LoginDialogClientCert;
import com.norsator.symmetric.console.impl.LoginListener;
import com.norsator.symmetric.console.impl.ManageMenu;
import com.norsator.symmetric.console.impl.SupportPanel;
import com.norsator.symmetric.console.impl.NodeSetupDialog;
import com.norsator.symmetric.console.impl.DataLoadWizard;
import com.norsator.symmetric.console.impl.QuickConfigWizard;
import com.norsator.symmetric.console.impl.ConsoleDefinitions;
import com.norsator.symmetric.console.impl.LicenseService;
import com.norsator.symmetric.console.impl.LicenseKey;
import com.norsator.symmetric.console.impl.LicenseServiceImpl;
import com.norsator.symmetric.console.model.AppSession;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.Violation;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IDesignService;
import com.norsator.symmetric.console.service.IMetaDataService;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.LicenseReminderDialog;
import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.common.UpdateReminderDialog;
import com.norsator.symmetric.console.ui.common.ErrorBadge;
import com.norsator.symmetric.console.ui.common.BackgroundRefreshable;
import com.norsator.symmetric.console.ui.common.FailedEngineDialog;
import com.norsator.symmetric.console.ui.i18n.Messages;
import com.norsator.symmetric.statistic.IThroughputStatisticManager;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Push;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.dom.ThemeList;
import com.vaadin.flow.router.PreserveOnRefresh;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.VaadinServlet;
import com.vaadin.flow.server.VaadinSession;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.properties.DefaultParameterParser;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.config.ITriggerCreationListener;
import org.norsator.symmetric.ext.IDatabaseInstallStatementListener;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.MonitorEvent;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.monitor.BatchErrorWrapper;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.transport.http.Http2Connection;
import org.norsator.symmetric.transport.http.HttpConnection;
import org.norsator.symmetric.web.FailedEngineInfo;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.util.AppUtils;
import org.norsator.util.LinkedCaseInsensitiveMap;
import org.norsator.util.LogSummary;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.ThemeChangedEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Route("")
@PreserveOnRefresh
@Push
public class MainWindow extends VerticalLayout
        implements LoginListener, IUIController, IBuiltInExtensionPoint, ITriggerCreationListener, IDatabaseInstallStatementListener {

    private static final long serialVersionUID = 1L;

    /**
     * One logger is shared by all windows; the static parse helpers below use it too, so they can
     * log bad event details without an instance.
     */
    private static final Logger log = LoggerFactory.getLogger(MainWindow.class);

    /**
     * Stays null until showLoginView or onLogin sets it, either from auto-login, from a login
     * dialog, or from the synthetic "no_user" admin built when no console users exist.
     */
    private ConsoleUser consoleUser;

    private ConsoleRole consoleRole;

    /**
     * The SSL certificate authenticated subject (if available)
     */
    private String clientCertSubject;

    private ResourceBundle messages;

    /**
     * Replaced in the constructor before createTopBar places it; its text comes from the
     * "topbar.system.text" parameter each time an engine is selected.
     */
    private Label systemLabel = new Label("");

    /**
     * Shown by ErrorCountRefresher while the selected node is starting or stopped, and hidden once
     * it is started or while engines are in error.
     */
    private Span cautionLabel;

    /**
     * Holds a single item whose text is the selected engine name; refreshNodeList rebuilds its
     * submenu with one entry per known engine.
     */
    private MenuBar nodeMenuBar;
    private MenuItem nodeMenuItem;
    @SuppressWarnings("rawtypes")
    private Icon nodeMenuIcon = null;

    /**
     * Stays hidden until a login that allows logout, so the synthetic "no_user" session never sees
     * Logout or Change Password.
     */
    private MenuBar userMenuBar;
    private MenuItem userOptionsItem;
    @SuppressWarnings("rawtypes")
    private Icon userOptionsIcon = null;
    private MenuItem changePasswordItem;
    /**
     * Created only when an engine existed and "smtp.host" was set while the top bar was built, so
     * it can be null; callers first check that it is a child of userOptionsItem, and Objects.equal
     * tolerates the null.
     */
    private MenuItem changeEmailItem;
    /**
     * Opens the dashboard settings dialog; TabMenuItemListener shows and enables it only on the
     * Dashboard tab.
     */
    private Button settingsButton = new Button(new Icon(VaadinIcon.COG));
    private MenuBar tabMenuBar;

    /**
     * Maps a localized tab caption to its screen, with case-insensitive keys. goToView looks views
     * up here, getViewName searches it in reverse, and goToPreviousTab walks its values in the key
     * order of tabMenuItems.
     */
    private Map<String, Component> viewComponents = new LinkedCaseInsensitiveMap<Component>();

    /**
     * Holds the same captions as viewComponents, mapped to their menu items; highlightMenuItem
     * recolours these entries, and goToPreviousTab walks their key order.
     */
    private Map<String, MenuItem> tabMenuItems = new LinkedCaseInsensitiveMap<MenuItem>();

    /**
     * Lays out screens below the top bar. removeCurrentView always removes the last child, so each
     * screen must be added after anything else in the panel.
     */
    private AbstractScreen contentPanel;

    /**
     * Set by goToView and consulted by the next goToView (for onExit), by switchEngine,
     * goToPreviousTab and notifyViewClosing.
     */
    private Component currentView;

    /**
     * When set before showLoginView runs, this user is looked up and logged in directly with
     * logout enabled, skipping the login dialog.
     */
    private String autoLoginUser;

    /**
     * Stays null until the first selection; getSymmetricEngine falls back to the first sorted
     * engine and stores its name here through setSymmetricEngine.
     */
    private String engineName;

    private Image logoImage;

    private UpdateReminderDialog updateReminder;

    private LicenseReminderDialog licenseReminder;

    /**
     * Flipped by the Ctrl+Alt+X shortcut registered in the constructor and exposed through
     * isExperimentOn.
     */
    private boolean experimentOn = false;

    /*
     * Used to keep track of whether engines are in a bad state and whether the error/license badge
     * is visible or not
     */
    private boolean enginesInError = false;

    /**
     * Its value always holds the error count as decimal text, starting at "0", because
     * updateErrorBadge parses it back with Integer.parseInt.
     */
    private ErrorBadge errorBadge;

    private HorizontalLayout topBar;

    /**
     * Is 45px high and scrolls vertically, holding every progress bar; setProgressLayoutVisible
     * keeps it visible while any fixed or install bar is showing.
     */
    private Scroller progressScroller;

    private ProgressBarLayout syncTriggersBar;

    /**
     * Keeps one bar per engine name while install statements run; sqlApplied adds the entry on the
     * engine's first statement and removes it with the bar on the last.
     */
    private Map<String, ProgressBarLayout> installProgressBars;

    private ProgressBarLayout snapshotBar;

    private ProgressBarLayout ignoreBatchesBar;

    private ProgressBarLayout balanceChannelsBar;

    private ProgressBarLayout importConfigBar;

    /**
     * Lists the five fixed bars (trigger sync, snapshot, ignore, balance, config import);
     * setSymmetricEngine hides any that are visible when the engine changes.
     */
    private List<ProgressBarLayout> progressBars;

    private LicenseServiceImpl licenseManager;

    private BackgroundRefresherService backgroundRefresher;

    /**
     * Calls onShutdown when the JVM exits; it is added in onAttach and removed in onDetach, so the
     * hook is only registered while the window is attached.
     */
    private Thread shutdownHook;

    private DashboardSettingsDialog settingsDialog;

    /**
     * Is set only when the startup thread found engines in error; refreshCurrentScreen refreshes
     * it while enginesInError stays true.
     */
    private FailedEnginesScreen setupScreen;

    /**
     * Keyed "sourceNode-targetNode-batchId"; updateBatchErrors builds a new map and swaps it in
     * whole on each count.
     */
    private Map<String, BackgroundRefreshable> batchErrors = new HashMap<String, BackgroundRefreshable>();

    /**
     * Replaced (not cleared) by categorizeLogEvents on each count, so a map obtained earlier from
     * getLogBatchErrorMap keeps its older contents.
     */
    private Map<String, List<LogSummary>> logBatchErrors = new HashMap<String, List<LogSummary>>();

    /**
     * Also replaced by categorizeLogEvents, with a plain HashMap; holds log summaries that are not
     * batch failures, grouped by the reporting node id.
     */
    private Map<String, List<LogSummary>> logErrors = new ConcurrentHashMap<String, List<LogSummary>>();

    /**
     * Unlike the maps above, cleared and refilled in place by updateOfflineNodes, so the set
     * returned by getOfflineNodes stays current.
     */
    private Set<String> offlineNodes = new HashSet<String>();

    /**
     * Caches lower-cased table names for the license table limit; they are recollected only when
     * the trigger-router count differs from tableRouterCount.
     */
    private Set<String> tableNames = new HashSet<String>();

    private int tableRouterCount;

    /**
     * These three counts are the last snapshot taken by refreshNodeList; refreshNodesIfChanged
     * compares them with the holder's live counts to decide whether the node menu needs
     * rebuilding.
     */
    private int startedEngineCount;
    private int startingEngineCount;
    private int failedEngineCount;

    /**
     * Captured on the request thread in the constructor, because VaadinServlet.getCurrent and
     * VaadinSession.getCurrent are only bound there; later calls from other threads use these
     * fields.
     */
    VaadinServlet servlet;

    VaadinSession session;

    /**
     * Filled in asynchronously by the browser's reply to fetchCurrentURL; logout redirects here,
     * and it stays null until that reply arrives.
     */
    String urlPath;

    String pageTitle;

    /**
     * Set to true by setPageTitle with a non-null title, so updatePageTitle keeps that title and
     * only prefixes the error count.
     */
    boolean pageTitleFixed;

    /**
     * Random per window, so two windows in the same Vaadin session still have distinct ids.
     */
    String sessionId;

    /**
     * Assigned in initializeTabs; rebuildDesignScreen (called by the theme toggle) dereferences
     * it, so it needs the tabs to exist.
     */
    private DesignMenu designScreen;
    
    public MainWindow() {
        
        String userName = getConsoleUser() != null ? getConsoleUser().getUserId()+"-" : ""; 
        userName.replaceAll("\\s", "-");
        
        // Both current-instance lookups must happen here on the request thread; the startup worker
        // and the refreshers cannot obtain them later.
        session = VaadinSession.getCurrent();
        sessionId = UUID.randomUUID().toString();
        servlet = VaadinServlet.getCurrent();

        // The URL arrives later through the callback, so urlPath may still be null right after
        // construction.
        UI.getCurrent().getPage().fetchCurrentURL(url -> this.captureUrlPath(url));
        
        // Assumes the current UI is an AppUI; the subject is later matched against the
        // client-certificate regex in findClientCertUser.
        clientCertSubject = ((AppUI) UI.getCurrent()).getClientCertSubject();

        systemLabel = new Label("");

        setSizeFull();
        // Must run before createTopBar, because the captions of the progress bars and tabs go
        // through getMessage and need the bundle.
        configureResourceBundle(UI.getCurrent().getLocale());
        setMargin(false);
        setPadding(false);
        setSpacing(false);
        backgroundRefresher = new BackgroundRefresherService(this);
        
        // Every window has its own JVM shutdown hook, which stops its background refresher when
        // the JVM exits. It is registered while the window is attached.
        shutdownHook = new Thread(() -> onShutdown());

        licenseManager = new LicenseServiceImpl(this);
        
        contentPanel = new AbstractScreen();
        contentPanel.setSizeFull();
        contentPanel.setMargin(false);
        contentPanel.setSpacing(false);
        contentPanel.setPadding(false);
        contentPanel.addClassName("main_background");
        // createTopBar assigns topBar, logoImage, the menu bars and the progress bars, which every
        // later step relies on, so it must run before the engine checks below.
        add(createTopBar(), contentPanel);
        setSizeFull();

        UI.getCurrent().addShortcutListener(this::toggleExperimentOn, Key.KEY_X, KeyModifier.CONTROL, KeyModifier.ALT);

        // Without multi-server mode, or with engines configured, the window waits for or shows the
        // engines. Otherwise, if the client IP passes the filter and there is no license
        // violation, it opens the node setup dialog to create the first engine.
        SymmetricEngineHolder holder = getSymmetricEngineHolder();
        if (!holder.isMultiServerMode() || holder.areEnginesConfigured()) {
            // A blocking progress dialog is needed while engines are starting, when no engine
            // exists yet, or when the holder reports engines in error; any other case goes
            // straight to login.
            if (holder.areEnginesStarting() || getSymmetricEngine() == null || holder.areEnginesInError()) {
                VerticalLayout progressLayout = new VerticalLayout();
                progressLayout.getStyle().set("padding-bottom", "0");
                H4 header = new H4();
                // The default header applies to the no-engine and error cases; it is replaced by
                // the starting message only while engines are still starting.
                String msg = getMessage("Logging Off");
                if (holder.areEnginesStarting()) {
                    msg = getMessage("Starting SymmetricDS");
                }
                header.setText(msg);                
                header.setSizeUndefined();
                progressLayout.add(header);
                progressLayout.setHorizontalComponentAlignment(Alignment.CENTER, header);
                ProgressBar progress = new ProgressBar();
                progress.setIndeterminate(true);
                progressLayout.add(progress);
                progressLayout.setHorizontalComponentAlignment(Alignment.CENTER, progress);
                Dialog progressDialog = new Dialog();
                progressDialog.setWidth("400px");
                progressDialog.add(progressLayout);
                progressDialog.open();
                // A worker thread waits so the request thread returns and the dialog can render;
                // results are pushed back through securelyAccessUI, relying on @Push.
                new Thread() {
                    public void run() {
                        // Polls every 250 ms until either no engine is starting any more or at
                        // least one has initialized, whichever comes first.
                        while (holder.areEnginesStarting() && !holder.hasAnyEngineInitialized()) {
                            AppUtils.sleep(250);
                        }
                        // Waits until the content panel is attached to a UI, because there is
                        // nothing to access before attachment; this loop has no time limit.
                        UI mainUI = contentPanel.getUI().orElse(null);
                        while (mainUI == null) {
                            AppUtils.sleep(250);
                            mainUI = contentPanel.getUI().orElse(null);
                        }
                        // The error flag set here suppresses the error badge, the caution label
                        // and the reminders until onLogin clears it.
                        if (holder.areEnginesInError()) {
                            enginesInError = true;
                            UiUtils.securelyAccessUI(mainUI, () -> {
                                showSetupScreen(progressDialog, holder);
                            });
                        } else {
                            UiUtils.securelyAccessUI(mainUI, () -> {
                                closeProgressDialog(progressDialog);
                            });
                        }
                    };

                    private void closeProgressDialog(Dialog progressDialog) {
                        showLoginView();
                        progressDialog.close();
                    }

                    // Shows the top bar with the logo but hides the settings button, then fills
                    // the content panel with the failed-engine screen; its continue button leads
                    // on to login.
                    private void showSetupScreen(Dialog progressDialog, SymmetricEngineHolder holder) {
                        progressDialog.close();
                        topBar.setVisible(true);
                        logoImage.setVisible(true);
                        settingsButton.setVisible(false);
                        setupScreen = createSetupScreen(holder);
                        contentPanel.addAndExpand(setupScreen);
                        // The click handler runs on the UI thread but goes through access with
                        // this window's UI, falling back to the current UI when this component is
                        // not attached.
                        setupScreen.continueButton.addClickListener((event) -> {
                            ((UI) MainWindow.this.getUI().orElse(UI.getCurrent())).access(() -> finishSetup());
                        });
                    };
                    
                    // Shows login before removing the setup screen, so the panel is never left
                    // empty.
                    private void finishSetup() {
                        showLoginView();
                        contentPanel.remove(setupScreen);
                    };
                }.start();
            } else {
                showLoginView();
            }
        } else if (isIpAllowed() && !this.checkLicenseViolations(false, 0)) {
            new NodeSetupDialog(this, null, true, true).open();
        }
    }

    /**
     * Re-applies user-menu visibility for the current user. Only INTERNAL-authenticated real users
     * (not "no_user") get Change Password and, if present, Change Email; everyone else has both
     * hidden.
     */
    @Override
    public void enableLogout() {
        userMenuBar.setVisible(true);
        ConsoleUser user = getConsoleUser();
        if (user != null) {
            if (!user.getUserId().equals("no_user") && "INTERNAL".equals(user.getAuthenticationMethod())) {
                changePasswordItem.setVisible(true);
                if (userOptionsItem.getChildren().anyMatch(child -> Objects.equal(child, changeEmailItem))) {
                    changeEmailItem.setVisible(true);
                }
            } else {
                changePasswordItem.setVisible(false);
                if (userOptionsItem.getChildren().anyMatch(child -> Objects.equal(child, changeEmailItem))) {
                    changeEmailItem.setVisible(false);
                }
            } 
        }
    }
    
    /**
     * Is an overridable factory for the failed-engines screen built during startup.
     */
    protected FailedEnginesScreen createSetupScreen(SymmetricEngineHolder holder) {
        return new FailedEnginesScreen(this, holder);

    }

    /**
     * Chooses how to authenticate: with no engine it logs out; with the console enabled and the IP
     * allowed it tries client certificate, then auto-login user, then the login dialog, or else a
     * synthetic admin when no console users exist.
     */
    protected void showLoginView() {
        logoImage.setVisible(false);
        ISymmetricEngine engine = getSymmetricEngine();
        if (engine == null) {
            logout();
        } else {
            boolean isAllowed = isIpAllowed();
            // If either check fails but the IP is allowed, a disabled-console panel is shown; if
            // the IP is not allowed, the content stays empty.
            if (engine.getParameterService().is("console.web.enabled") && isAllowed) {
                if (StringUtils.isNotBlank(autoLoginUser)) {
                    consoleUser = getConsoleUserService().findConsoleUser(autoLoginUser);
                }

                // Adds a placeholder child, because the first goToView (or the registration and
                // license paths in onLogin) calls removeCurrentView, and an empty panel would give
                // getComponentAt an index of -1.
                contentPanel.add(new Span());

                // A certificate-mapped user takes priority over auto-login and the password
                // dialog; that user is confirmed through the client-certificate dialog.
                ConsoleUser clientCertUser = findClientCertUser(engine);
                if (clientCertUser != null) {
                    LoginDialogClientCert dialog = new LoginDialogClientCert(this, this,
                            clientCertSubject, clientCertUser);
                    dialog.open();
                } else if (consoleUser == null) {
                    if (hasConsoleUsers()) {
                        LoginDialog login = new LoginDialog(this, this);
                        login.open();
                        login.focusUserId();
                    } else {
                        // With no console users on any initialized engine, a synthetic "no_user"
                        // with the ADMIN role and the admin privileges is logged in, and logout is
                        // disabled so the user menu stays hidden.
                        consoleUser = new ConsoleUser();
                        consoleUser.setUserId("no_user");
                        consoleUser.setFirstName("no_user");
                        consoleUser.setLastName("no_user");
                        consoleUser.setRole("ADMIN");
                        
                        List<ConsolePrivilege> privileges = ConsoleDefinitions.getAdminPrivileges();
                        consoleUser.setPrivileges(getConsoleUserService().findConsolePrivilegesForServer("ADMIN", privileges));
                        this.onLogin(consoleUser, false);
                    }
                } else {
                    // Reached when autoLoginUser resolved a user, which is then logged in with
                    // logout enabled.
                    onLogin(consoleUser, true);
                }
            } else if (isAllowed) {
                logoImage.setVisible(true);
                DisabledConsolePanel consoleOffPanel = new DisabledConsolePanel(this);
                contentPanel.add(consoleOffPanel);
                contentPanel.setHorizontalComponentAlignment(Alignment.CENTER, consoleOffPanel);
            }
        }
    }

    protected boolean isIpAllowed() {
        ISymmetricEngine engine = this.getSymmetricEngine();
        String ipAddrRegex = null;
        if (engine != null) {
            // The selected engine's parameter wins; the JVM system property of the same name is
            // read only when there is no engine yet.
            ipAddrRegex = engine.getParameterService().getString("console.ip.addr.filter");
        } else {
            ipAddrRegex = System.getProperty("console.ip.addr.filter");
        }
        
        String ipAddr = VaadinSession.getCurrent().getBrowser().getAddress();
        return StringUtils.isBlank(ipAddrRegex) || ipAddr.matches(ipAddrRegex);
    }

    /**
     * Sums user counts over initialized engines and stops at the first engine that has any; an
     * engine that throws is logged and skipped, so a failure can only lower the result.
     */
    public boolean hasConsoleUsers() {
        Collection<ISymmetricEngine> engines = getSymmetricEngines();
        int consoleUsers = 0;
        for (ISymmetricEngine engine : engines) {
            try {
                if (engine.isInitialized()) {
                    consoleUsers += engine
                            .getExtensionService()
                            .getExtensionPoint(IConsoleUserService.class)
                            .findConsoleUsers().size();
                    if (consoleUsers > 0) {
                        break;
                    }
                }
            } catch (Exception ex) {
                log.error("", ex);
            }
        }
        return consoleUsers > 0;
    }

    /**
     * Maps the certificate subject to a console user only when "console.auth.client.cert" is on
     * and a subject was captured. The configured regex must match the whole subject,
     * case-insensitively, and capture group 1 is the user id. Example: regex "CN=([^,]+).*" on
     * "CN=ops1,OU=x" looks up user "ops1". A pattern without a group, or no match, gives null.
     */
    protected ConsoleUser findClientCertUser(ISymmetricEngine engine) {
        ConsoleUser clientCertUser = null;
        if (engine.getParameterService().is("console.auth.client.cert")
                && StringUtils.isNotBlank(clientCertSubject)) {
            String regex = engine.getParameterService().getString("console.auth.client.cert.subject.regex");
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(clientCertSubject);
            if (matcher.matches() && matcher.groupCount() > 0) {
                clientCertUser = getConsoleUserService().findConsoleUser(matcher.group(1));
            }
        }
        return clientCertUser;
    }

    @Override
    public BackgroundRefresherService getBackgroundRefresherService() {
        return backgroundRefresher;
    }
    
    /**
     * Like the service getters below, this resolves the extension point from the currently
     * selected engine on every call, so it follows engine switches; with no engine at all,
     * getSymmetricEngine returns null and the call throws.
     */
    @Override
    public com.norsator.symmetric.console.remote.IRemoteStatusService getRemoteStatusService() {
        return (com.norsator.symmetric.console.remote.IRemoteStatusService)
        getSymmetricEngine().getExtensionService().getExtensionPoint(
                com.norsator.symmetric.console.remote.IRemoteStatusService.class);
    }
    
    public IMetaDataService getMetaDataService() {
        return (IMetaDataService) getSymmetricEngine().getExtensionService()
                .getExtensionPoint(IMetaDataService.class);
    }

    @Override
    public IConsoleUserService getConsoleUserService() {
        return (IConsoleUserService) getSymmetricEngine().getExtensionService()
                .getExtensionPoint(IConsoleUserService.class);
    }

    @Override
    public IConsoleEventService getConsoleEventService() {
        return (IConsoleEventService) getSymmetricEngine().getExtensionService()
                .getExtensionPoint(IConsoleEventService.class);
    }

    @Override
    public IProConsoleService getProConsoleService() {
        return (IProConsoleService) getSymmetricEngine().getExtensionService()
                .getExtensionPoint(IProConsoleService.class);
    }

    @Override
    public IDesignService getDesignService() {
        return (IDesignService) getSymmetricEngine().getExtensionService()
                .getExtensionPoint(IDesignService.class);
    }

    @Override
    public LicenseService getLicenseService() {
        return licenseManager;
    }

    @Override
    public SymmetricEngineHolder getSymmetricEngineHolder() {
        // Uses the servlet captured at construction, so it also works from the startup thread and
        // the background refreshers.
        return ServletUtils.getSymmetricEngineHolder(servlet.getServletContext());
    }

    /**
     * Loads the bundle for this component's getLocale(); if loading throws, it logs a warning and
     * falls back to the English bundle.
     */
    public void configureResourceBundle(Locale locale) {
        try {
            log.debug("Configuring resource bundle for " + getLocale());
            messages = ResourceBundle.getBundle(Messages.class.getName(), getLocale());
        } catch (Exception ex) {
            log.warn("Could not load resource bundle for " + getLocale()
                    + " default to " + Locale.ENGLISH);
            messages = ResourceBundle.getBundle(Messages.class.getName(), Locale.ENGLISH);
        }
    }

    /**
     * Formats the bundle text with the values. A missing key is not an error: the key itself is
     * formatted and returned, so getMessage("Dashboard") yields "Dashboard" when untranslated, and
     * captions compare equal to plain strings.
     */
    @Override
    public String getMessage(String key, Object... values) {
        try {
            String base = messages.getString(key);
            return (values != null ? String.format(base, values) : base);
        } catch (MissingResourceException ex) {
            log.debug("Could not find the resource for: " + key, ex);
            return String.format(key, values);
        }
    }

    /**
     * Sets up the session after any login path: picks an engine, shows the top bar, sets menu
     * visibility, then shows the registration, license or violation panels or, if all pass, the
     * tabs. The refreshers and the extension-point registration are added whatever the outcome.
     */
    @Override
    public void onLogin(ConsoleUser user, boolean enableLogout) {
        // Clears the flag set by the startup thread, so the badge and reminders resume for the
        // logged-in session.
        enginesInError = false;
        consoleUser = user;
        // Selects the first sorted engine when none is chosen or the stored name no longer
        // resolves; if there are no engines at all, engineName stays null.
        if (engineName == null || (getSymmetricEngine(engineName) == null
                && getSymmetricEngines().size() > 0)) {
            setSymmetricEngine(getSymmetricEngines().iterator().next().getEngineName());
        }

        // Unfixes the page title, so updatePageTitle goes back to deriving it from the engine
        // name.
        setPageTitle(null);
        topBar.setVisible(true);
        logoImage.setVisible(true);
        refreshNodeList();
        userMenuBar.setVisible(enableLogout);

        if (enableLogout && user != null) {
            // Change Email is offered to INTERNAL users only when the selected engine has a
            // non-blank "smtp.host"; LDAP users get neither item, and other methods keep the
            // current visibility.
            if ("INTERNAL".equals(user.getAuthenticationMethod())) {
                changePasswordItem.setVisible(true);
                if (userOptionsItem.getChildren().anyMatch(child -> Objects.equal(child, changeEmailItem))) {
                    if(StringUtils.isNotBlank((getSymmetricEngine().getParameterService().getString("smtp.host")))) {
                        changeEmailItem.setVisible(true);
                    }
                    else {
                        changeEmailItem.setVisible(false);
                    }
                }
            } else if ("LDAP".equals(user.getAuthenticationMethod())) {
                changePasswordItem.setVisible(false);
                if (userOptionsItem.getChildren().anyMatch(child -> Objects.equal(child, changeEmailItem))) {
                    changeEmailItem.setVisible(false);
                }
            }  
        }

        // The user id becomes the menu text; setText replaces the item's content, so the dropdown
        // icon must be added back.
        userOptionsItem.setText(user.getUserId());
        userOptionsItem.add(userOptionsIcon);
        userMenuBar.getElement().setAttribute("title",
                getMessage("Welcome, ") + user.getFirstName());

        List<Violation> violations = new ArrayList<Violation>();
        // Registration takes precedence over licensing, which takes precedence over usage limits;
        // each earlier panel replaces the placeholder via removeCurrentView.
        if (!getSymmetricEngine().isRegistered()) {
            removeCurrentView();
            NodeRegistrationPanel panel = new NodeRegistrationPanel(this);
            contentPanel.addAndExpand(panel);
        } else if (!isLicenseValid()) {
            removeCurrentView();
            LicensePanel panel = new LicensePanel(this);
            contentPanel.addAndExpand(panel);
        } else if (checkLicenseViolations(false, 0, violations)) {
            ViolationPanel violationPanel = new ViolationPanel(this, violations);
            LicensePanel licensePanel = new LicensePanel(this);
            SupportPanel supportPanel = new SupportPanel(this);
            contentPanel.add(violationPanel, supportPanel, licensePanel);
            contentPanel.setFlexGrow(2, supportPanel);
            contentPanel.setFlexGrow(6, licensePanel);
            for (Violation violation : violations) {
                log.info("License violation [" + violation.getType() + "] value of "
                        + violation.getActual() + " exceeds " + violation.getExpected());
            }
        } else {
            refreshAlerts();
            initializeTabs();
            refreshDashboard();

            IParameterService parameterService = getSymmetricEngine().getParameterService();
            String bannerMessage = parameterService.getString("login.confirm.banner");

            // A non-blank "login.confirm.banner" appears as a dialog with only a confirm button.
            if (!StringUtils.isBlank(bannerMessage)) {
                ConfirmDialog banner = ConfirmDialog.show(UI.getCurrent(), bannerMessage, null);
                banner.setCancelButtonVisible(false);
            }

            Date lastLoginTime = user.getLastLoginTime();
            if (parameterService.is("previous.login.info.notification.enabled") && lastLoginTime != null) {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa");
                String lastLoginTimeString = dateFormat.format(lastLoginTime);
                Notification.show(
                        String.format("Previous Login: %s from %s",
                                lastLoginTimeString, user.getLastLoginIpAddr()),
                        15000,
                        Notification.Position.BOTTOM_END);
            }
        }

        backgroundRefresher.addRefresher(new ErrorCountRefresher());
        backgroundRefresher.addRefresher(new SessionTimeoutRefresher());
        backgroundRefresher.addRefresher(new UpdateCheckRefresher());
        backgroundRefresher.addRefresher(new LicenseExpiryRefresher());

        // Registers this window with the selected engine so it receives trigger-creation and
        // install-statement callbacks for the progress bars; logout and setSymmetricEngine remove
        // it again.
        getSymmetricEngine().getExtensionService().addExtensionPoint(this);
    }

    /**
     * The key must parse, not be expired, be a license of the expected kind, pass the instance
     * check, and carry an expiration of 0 (meaning no cut-off here) or one no earlier than this
     * build's build time.
     */
    private boolean isLicenseValid() {
        String keyStr = getSymmetricEngine().getParameterService().getString(
                ConsoleConstants.PARAMETER_LICENSE_KEY);
        LicenseKey key = LicenseKeyReader.parseLicenseKeyAs(keyStr, LicenseKey.class);
        return key != null
                && !key.isExpired()
                && (key.getExpirationTime() == 0 ||
                key.getExpirationTime() >= Version.getBuildTime())
                && key.isSymmetricLicense()
                && licenseManager.isValidForInstance(key);
    }

    /**
     * Relies on the current screen always being the last child of contentPanel and the panel never
     * being empty.
     */
    protected void removeCurrentView() {
        contentPanel.remove(contentPanel.getComponentAt(contentPanel.getComponentCount() - 1));
    }

    @Override
    public void refreshAlerts() {
        // Runs a fresh error-count refresher once, outside the regular refresh cycle.
        backgroundRefresher.refreshOnce(new ErrorCountRefresher());
    }

    /**
     * Switches to the screen registered under the given caption; an unknown caption does nothing.
     * The current screen may veto or defer through onExit, which receives the switch as a
     * runnable.
     */
    @Override
    public void goToView(final String viewName, final Object... params) {
        @SuppressWarnings("serial")
        final Component comp = viewComponents.get(viewName);
        if (comp != null) {
            Runnable runnable = new Runnable() {
                public void run() {
                    // The steps run in this order so the new view is attached and highlighted
                    // before its onRefresh(params) call, and a view that also listens for
                    // background data is added to the refresher.
                    removeCurrentView();
                    currentView = comp;
                    contentPanel.add(comp);
                    contentPanel.setFlexGrow(2, comp);
                    highlightMenuItem(viewName);
                    if (comp instanceof Refreshable2) {
                        Refreshable2 view = (Refreshable2) comp;
                        view.onRefresh(params);
                        if (view instanceof RefreshListener) {
                            backgroundRefresher.addRefresher((RefreshListener) view);
                        }
                    }
                    refreshAlerts();
                    refreshNodesIfChanged();
                }
            };

            // When onExit returns false, nothing happens here, and the old view stays registered
            // with the refresher; the view holds the runnable and decides whether to run it.
            if (currentView instanceof Refreshable2) {
                Refreshable2 view = (Refreshable2) currentView;
                if (view.onExit(runnable)) {
                    if (view instanceof RefreshListener) {
                        backgroundRefresher.removeRefresher((RefreshListener) view);
                    }
                    runnable.run();
                }
            } else {
                runnable.run();
            }
        }
    }

    /**
     * Reverse lookup by equality over the caption map; returns null for a component that is not a
     * tab screen.
     */
    protected String getViewName(Component comp) {
        Set<String> tabNames = viewComponents.keySet();
        for (String string : tabNames) {
            if (comp.equals(viewComponents.get(string))) {
                return string;
            }
        }
        return null;
    }

    /**
     * Resets every tab to the header text colour, then colours the one for viewName blue; an
     * unknown caption leaves none highlighted.
     */
    protected void highlightMenuItem(String viewName) {
        for (MenuItem item : tabMenuItems.values()) {
            item.getElement().getStyle().set("color", "var(--lumo-header-text-color)");
        }
        MenuItem item = tabMenuItems.get(viewName);
        if (item != null) {
            item.getElement().getStyle().set("color", "rgb(22, 118, 243)");
        }
    }

    @Override
    public boolean isTabsInitialized() {
        // Reports initialization as soon as at least one menu item exists, i.e. after
        // initializeTabs has added Dashboard.
        return tabMenuBar.getItems().size() > 0;
    }

    @Override
    public boolean isTabsVisible() {
        return tabMenuBar.isVisible();
    }

    /**
     * Builds the tab set for the current user: Dashboard is added and shown first, Manage and
     * Configure need read privilege, Explore needs write privilege and the database flag, Design
     * and Help are always added. Any exception is logged and leaves the tabs built so far.
     */
    @Override
    public void initializeTabs() {
        try {
            getProConsoleService().createSystemMonitors();
            // Clears the menu items only; viewComponents and tabMenuItems keep earlier entries,
            // which the new ones overwrite under equal captions.
            tabMenuBar.removeAll();
            addTab("Dashboard", new DashboardScreen(this),
                    new TabMenuItemListener(getMessage("Dashboard")));
            // Navigates before the other tabs exist, so this first goToView removes the
            // placeholder added by showLoginView.
            goToView(getMessage("Dashboard"));
            ManageMenu manageScreen = new ManageMenu(this);
            if (consoleUser.hasPrivilegeRead("Manage Tab")) {
                addTab(manageScreen.getTitle(), manageScreen,
                        new TabMenuItemListener(manageScreen.getTitle()));
            }
            designScreen = new DesignMenu(this);
            addTab(designScreen.getTitle(), designScreen,
                    new TabMenuItemListener(designScreen.getTitle()));

            ConfigureScreen configScreen = new ConfigureScreen(this);
            if (consoleUser.hasPrivilegeRead("Configure Tab")) {
                addTab(configScreen.getTitle(), configScreen,
                        new TabMenuItemListener(configScreen.getTitle()));
            }
            if (consoleUser.hasPrivilegeWrite("Explore Tab") && isExploreEnabled()) {
                addTab("Explore", new SqlExplorerScreen(this),
                        new TabMenuItemListener(getMessage("Explore")));
            }
            HelpScreen helpScreen = new HelpScreen(this);
            addTab(helpScreen.getTitle(), helpScreen,
                    new TabMenuItemListener(helpScreen.getTitle()));

            highlightMenuItem("Dashboard");

            UI.getCurrent().addShortcutListener(this::goToPreviousTab, Key.ARROW_LEFT, KeyModifier.ALT);

            // Opens at most one first-run wizard, in priority order: quick configuration, then
            // connecting a node, then loading data.
            if (!displayQuickStart(false)) {
                if (!displayConnectNode(false)) {
                    displayLoadData(false);
                }
            }

            // Starts a metadata refresh in the background; the tab listener later calls the same
            // with false.
            getMetaDataService().refreshMetaDataInBackground(true);

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Localizes the key, adds the menu item, and records it under that caption; a null component
     * yields a menu item without a view. Each call also makes the tab bar visible.
     */
    @SuppressWarnings("serial")
    protected MenuItem addTab(String key, Component component,
            ComponentEventListener<ClickEvent<MenuItem>> listener) {
        String caption = getMessage(key);
        MenuItem item = tabMenuBar.addItem(caption, listener);
        tabMenuItems.put(caption, item);
        if (component != null) {
            viewComponents.put(caption, component);
        }
        tabMenuBar.setVisible(true);
        return item;
    }

    @SuppressWarnings({ "serial", "rawtypes" })
    protected HorizontalLayout createTopBar() {

        topBar = new HorizontalLayout();
        topBar.setClassName("top_bar");
        topBar.setSpacing(true);
        topBar.setPadding(true);
        topBar.setWidthFull();
        topBar.setVisible(false);

        logoImage = new Image("/images/logo.png", "");
        logoImage.setVisible(false);
        topBar.add(logoImage);
        topBar.setVerticalComponentAlignment(Alignment.CENTER, logoImage);

        HorizontalLayout left = new HorizontalLayout();

        tabMenuBar = new MenuBar();
        tabMenuBar.setVisible(false);
        tabMenuBar.setWidthFull();
        tabMenuBar.addClassName("dashboard_tabs");
        left.add(tabMenuBar);
        left.setVerticalComponentAlignment(Alignment.CENTER, tabMenuBar);

        // The progress bars share one scroller 45px high, so only about one bar fits at a time and
        // the rest scroll.
        progressScroller = new Scroller();
        progressScroller.setHeight("45px");
        progressScroller.setScrollDirection(Scroller.ScrollDirection.VERTICAL);
        progressScroller.setVisible(false);

        VerticalLayout progressBarPanelContent = new VerticalLayout();
        progressBars = new ArrayList<>();
        // Fixed bars are created hidden (ProgressBarLayout starts invisible); per-engine install
        // bars are added later by sqlApplied.
        syncTriggersBar = new ProgressBarLayout(getMessage("Syncing triggers"));
        progressBars.add(syncTriggersBar);
        installProgressBars = new HashMap<String, ProgressBarLayout>();
        snapshotBar = new ProgressBarLayout(getMessage("Taking snapshot"));
        progressBars.add(snapshotBar);
        ignoreBatchesBar = new ProgressBarLayout(getMessage("Ignoring batches"));
        progressBars.add(ignoreBatchesBar);
        balanceChannelsBar = new ProgressBarLayout(getMessage("Balancing channels"));
        progressBars.add(balanceChannelsBar);
        importConfigBar = new ProgressBarLayout(getMessage("Importing config"));
        progressBars.add(importConfigBar);
        
        for (ProgressBarLayout progressBarLayout : progressBars) {
            progressBarPanelContent.add(progressBarLayout);
            progressBarPanelContent.setHorizontalComponentAlignment(Alignment.END, progressBarLayout);
        }
        progressScroller.setContent(progressBarPanelContent);
        
        left.add(progressScroller);
        left.setVerticalComponentAlignment(Alignment.CENTER, progressScroller);

        topBar.add(left);
        topBar.setVerticalComponentAlignment(Alignment.CENTER, left);
        topBar.setFlexGrow(10, left);

        HorizontalLayout right = new HorizontalLayout();
        right.setHeightFull();
        right.getStyle().set("margin", "0 16px 0 0");
        right.setSpacing(true);
        right.add(systemLabel);
        right.setVerticalComponentAlignment(Alignment.CENTER, systemLabel);

        cautionLabel = new Span();
        cautionLabel.setVisible(false);
        cautionLabel.setClassName("caution");
        right.add(cautionLabel);
        right.setVerticalComponentAlignment(Alignment.CENTER, cautionLabel);

        // Starts at "0" and hidden; ErrorCountRefresher shows it once the count is positive.
        errorBadge = new ErrorBadge(ErrorBadge.BadgeLevel.ERROR);
        errorBadge.setValue("0");

        final IUIController controller = this;
        // The badge is a plain element, so a DOM click listener opens the monitor summary instead
        // of a button listener.
        errorBadge.getElement().addEventListener("click", event -> new MonitorSummaryDialog(controller).open());

        errorBadge.setVisible(false);
        right.add(errorBadge);
        right.setVerticalComponentAlignment(Alignment.CENTER, errorBadge);
        
        nodeMenuBar = new MenuBar();
        nodeMenuBar.setVisible(true);
        nodeMenuItem = nodeMenuBar.addItem("", null);
        nodeMenuIcon = UiUtils.getDropdownIcon();
        nodeMenuItem.add(nodeMenuIcon);
        right.add(nodeMenuBar);
        right.setVerticalComponentAlignment(Alignment.CENTER, nodeMenuBar);

        userMenuBar = new MenuBar();
        userMenuBar.setVisible(false);
        userOptionsItem = userMenuBar.addItem("User Options", null);
        userOptionsIcon = UiUtils.getDropdownIcon();
        userOptionsItem.add(userOptionsIcon);
        SubMenu userOptionsSubMenu = userOptionsItem.getSubMenu();
        userOptionsSubMenu.addItem("Logout", event -> logoutFromMenu(event));
        changePasswordItem = userOptionsSubMenu.addItem("Change Password", event -> openChangePasswordDialog(event));
        // The email item exists only if an engine was available and SMTP was configured when the
        // bar was built; the later visibility code checks for it before touching it.
        if (controller.getSymmetricEngine() != null) {
            if(StringUtils.isNotBlank(controller.getSymmetricEngine().getParameterService().getString("smtp.host"))) {
                changeEmailItem = userOptionsSubMenu.addItem("Change Email", event -> openChangeEmailDialog(event));
            }
        }
        right.add(userMenuBar);
        right.setVerticalComponentAlignment(Alignment.CENTER, userMenuBar);

        settingsDialog = new DashboardSettingsDialog(this);

        settingsButton.addClickListener(event -> openDashboardSettings(event));

        right.add(settingsButton);
        right.setVerticalComponentAlignment(Alignment.CENTER, settingsButton);

        Button darkMode = UiUtils.createIconButton(VaadinIcon.SUN_RISE);
        darkMode.addClickListener(event -> toggleDarkMode(event));
        right.add(darkMode);
        right.setVerticalComponentAlignment(Alignment.CENTER, darkMode);
        
        topBar.add(right);
        topBar.setVerticalComponentAlignment(Alignment.CENTER, right);
        
        return topBar;
    }

    /**
     * Tears down in this order: stop refreshing, unregister from every engine (not just the
     * selected one), drop the session from the registry, close the Vaadin session, then redirect
     * the browser to the captured path.
     */
    @Override
    public void logout() {
        backgroundRefresher.stopRefreshing();        
        
        for (ISymmetricEngine engine : getSymmetricEngines()) {
            engine.getExtensionService().removeExtensionPoint(this);
        }
        SessionRegistry.removeSession(session);  
      
        session.close(); 
        UI.getCurrent().getPage().setLocation(urlPath);
    }

    /**
     * Records a logout console event only when the stored engine exists, has an identity, and a
     * user is logged in; the identity's node id fills both node fields.
     */
    public void recordLogout(String remoteAddress) {
        ISymmetricEngine engine = getSymmetricEngine(engineName);
        if (engine != null) {
            Node identity = engine.getNodeService().findIdentity();
            if (identity != null && this.getConsoleUser() != null) {
                this.getConsoleEventService().addEvent(new ConsoleEvent(
                        this.getConsoleUser().getUserId(),
                        "Console User Logout",
                        identity.getNodeId(),
                        identity.getNodeId(),
                        null,
                        remoteAddress));
            }
        }
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public ConsoleUser getConsoleUser() {
        return consoleUser;
    }

    @Override
    public ConsoleRole getConsoleRole() {
        return consoleRole;
    }

    /**
     * Falls back to the first engine in sorted order when the stored name does not resolve, and
     * stores that choice through setSymmetricEngine, which restarts background refreshing; returns
     * null when no engines exist.
     */
    @Override
    public ISymmetricEngine getSymmetricEngine() {
        ISymmetricEngine engine = getSymmetricEngine(engineName);
        if (engine == null) {
            Collection<ISymmetricEngine> engines = getSymmetricEngines();
            if (engines != null && engines.size() > 0) {
                engine = engines.iterator().next();
                setSymmetricEngine(engine.getEngineName());
            }
        }
        return engine;
    }

    /**
     * Switches engines in this order: stop refreshing and unregister from the old engine, store
     * the name and update the title, then for an existing new engine update Explore visibility,
     * restart refreshing, re-register, and refresh the system label and dashboard.
     */
    @Override
    public void setSymmetricEngine(String engineName) {
        ISymmetricEngine engine = getSymmetricEngine(this.engineName);
        if (engine != null) {
            backgroundRefresher.stopRefreshing();
            engine.getExtensionService().removeExtensionPoint(this);
        }
        
        this.engineName = engineName;
        this.updatePageTitle(0);
        

        engine = getSymmetricEngine(this.engineName);
        if (engine != null) {
            MenuItem menuItem = tabMenuItems.get("Explore");
            if (menuItem != null) {
                // Assumes a logged-in user whenever an "Explore" tab exists.
                menuItem.setVisible(getConsoleUser().hasPrivilegeWrite("Explore Tab"));
            }

            backgroundRefresher.startRefreshing(engine);
            backgroundRefresher.addRefresher(new ErrorCountRefresher());
            engine.getExtensionService().addExtensionPoint(this);

            String systemLabelText = engine.getParameterService().getString(
                    "topbar.system.text");
            // A null parameter leaves the previous engine's label text in place.
            if (systemLabelText != null) {
                systemLabel.setText(systemLabelText);
            }
            
            refreshDashboard();

            // Hides bars still visible from the old engine; setProgressVisible compares against
            // the newly selected engine, so the hide is applied.
            if (progressBars != null) {
                for (ProgressBarLayout progressBarLayout : progressBars) {
                    if (progressBarLayout != null && progressBarLayout.isVisible()) {
                        setProgressVisible(progressBarLayout, false);
                    }                    
                }
            }
        }
    }

    /**
     * Builds "<engine> - <product caption>" unless a fixed title was set, then prefixes the error
     * count when it is non-zero. Example: engine "corp-000" with 3 errors gives "(3) corp-000 -
     * …".
     */
    protected void updatePageTitle(int errors) {
        if (!pageTitleFixed) {
            String title = (engineName == null ? "" : engineName + " - ") + getMessage("SymmetricDS Pro");
            if (title != null) {
                pageTitle = title;
            }    
        }
        UI ui = UI.getCurrent();
        if (ui != null) {
            ui.getPage().setTitle((errors == 0 ? "" : "(" + errors + ") ") + pageTitle);
        }
    }

    @Override
    public void setPageTitle(String newPageTitle) {
        if(newPageTitle != null) {
            pageTitleFixed = true;
            pageTitle = newPageTitle;
        } else {
            pageTitleFixed = false;
        }
    }

    /**
     * Linear scan by exact name; a null name matches nothing and returns null.
     */
    @Override
    public ISymmetricEngine getSymmetricEngine(String engineName) {
        Collection<ISymmetricEngine> engines = getSymmetricEngines();
        for (ISymmetricEngine engine : engines) {
            if (engine.getEngineName().equals(engineName)) {
                return engine;
            }
        }
        return null;
    }

    /**
     * Returns a fresh sorted copy on each call, with registration servers first and then engines
     * by name. Example: "b" (registration server), "a", "c" sort as b, a, c; this order also
     * decides the default engine.
     */
    @Override
    public Collection<ISymmetricEngine> getSymmetricEngines() {
        List<ISymmetricEngine> list = new ArrayList<>(AbstractSymmetricEngine.findEngines());
        Collections.sort(list, new Comparator<ISymmetricEngine>() {
            @Override
            public int compare(ISymmetricEngine o1, ISymmetricEngine o2) {
                if (o1.getNodeService().isRegistrationServer()
                        && !o2.getNodeService().isRegistrationServer()) {
                    return -1;
                } else if (!o1.getNodeService().isRegistrationServer()
                        && o2.getNodeService().isRegistrationServer()) {
                    return 1;
                } else {
                    return o1.getEngineName().compareTo(o2.getEngineName());
                }
            }
        });
        return list;
    }

    @Override
    public String getCurrentSchema() {
        return getSymmetricEngine().getSymmetricDialect().getPlatform().getDefaultSchema();
    }

    @Override
    public String getCurrentCatalog() {
        return getSymmetricEngine().getSymmetricDialect().getPlatform().getDefaultCatalog();
    }

    /**
     * Each connection gets UTF-8 as the accepted charset and 5-second connect and read timeouts.
     */
    @Override
    public HttpConnection getHttpConnection(String url) throws IOException {
        HttpConnection connection = new Http2Connection(new URL(url));
        connection.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.name());
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    /**
     * Looks the dashboard up by its localized caption, so it does nothing before initializeTabs;
     * otherwise it rebuilds the panels and schedules one background refresh of the screen.
     */
    @Override
    public void refreshDashboard() {
        DashboardScreen screen = (DashboardScreen) viewComponents.get(getMessage("Dashboard"));
        if (screen != null) {
            screen.refreshPanels();
            screen.rebuildLayout();
            backgroundRefresher.refreshOnce(screen);
        }
    }

    public void refreshCurrentScreen() {
        if (setupScreen != null) {
            setupScreen.onRefresh();
            if (setupScreen instanceof RefreshListener) {
                backgroundRefresher.refreshOnce((RefreshListener) setupScreen);
            }
        }
    }

    /**
     * Recomputes the error caches from the engine's filtered monitor events and returns their
     * total: every non-batch log summary plus one per batch-error key plus one per offline node.
     * Example: 3 log summaries, 2 batch keys and 1 offline node give 6. An uninitialized engine
     * returns 0 and leaves the caches untouched.
     */
    public int countErrors(ISymmetricEngine engine) {
        int errors = 0;

        if (engine.isInitialized()) {
            List<MonitorEvent> events = engine.getMonitorService().getMonitorEventsFiltered(-1,
                    null,
                    300,
                    null,
                    false);
            // All three caches are refreshed from the same event list, so the badge count and the
            // summary dialog agree.
            updateBatchErrors(events);
            categorizeLogEvents(events);
            updateOfflineNodes(events);

            Iterator<Entry<String, List<LogSummary>>> iter = logErrors.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, List<LogSummary>> error = iter.next();
                errors += error.getValue().size();
            }

            errors += batchErrors.size();
            errors += offlineNodes.size();
        }

        return errors;
    }

    /**
     * Compares the holder's live counts with the last snapshot and rebuilds the node menu only
     * when any of them differs. Example: 3 engines with 1 failed gives a started count of 2.
     */
    public void refreshNodesIfChanged() {
        SymmetricEngineHolder holder = getSymmetricEngineHolder();
        int newEnginesStartingCount = holder.getNumerOfEnginesStarting();
        int newEnginesFailedCount = holder.getEnginesFailedNames().size();
        int newEnginesStartedCount = holder.getEngineCount() - newEnginesFailedCount;
        boolean reload = (startedEngineCount != newEnginesStartedCount ||	
        		          startingEngineCount != newEnginesStartingCount  || 
        		          failedEngineCount != newEnginesFailedCount);
        if (reload) {
            refreshNodeList();
            startedEngineCount = newEnginesStartedCount;
            startingEngineCount = newEnginesStartingCount;
            failedEngineCount = newEnginesFailedCount;
        }
    }

    /**
     * Rebuilds the node dropdown and takes a new count snapshot. Engines in the sorted list are
     * labelled starting/preparing or failed; names that the holder reports as starting or failed
     * but that are not in that list are appended as "connecting" or "failed".
     */
    @Override
    public void refreshNodeList() {

        @SuppressWarnings("rawtypes")
        SubMenu nodeItemSubMenu = nodeMenuItem.getSubMenu();
        nodeItemSubMenu.removeAll();

        Collection<ISymmetricEngine> engines = getSymmetricEngines();

        Set<String> startingEngineNames = new HashSet<String>(getSymmetricEngineHolder().getEnginesStartingNames());
        Map<String, FailedEngineInfo> failedEngineMap = getSymmetricEngineHolder().getEnginesFailed();
        Set<String> failedEngineNames = new HashSet<String>(failedEngineMap.keySet());
        startingEngineCount = startingEngineNames.size();
        failedEngineCount = failedEngineNames.size();
        startedEngineCount = getSymmetricEngineHolder().getEngineCount() - failedEngineCount;

        for (ISymmetricEngine engine : engines) {
            String engineName = engine.getEngineName();
            String name = engineName;
            Icon icon = null;
            boolean failed = false;
            // "preparing" means not yet initialized and "starting" means initialized but still
            // starting; either way the name is removed from the leftover starting set.
            if (engine.isStarting()) {
                icon = new Icon(VaadinIcon.HOURGLASS);
                if (engine.isInitialized()) {
                    name += " starting";
                } else {
                    name += " preparing";
                }
                startingEngineNames.remove(engine.getEngineName());
            } else if (!engine.isStarted() && !engine.isStarting() && engine.getLastException() != null) {
                failed = true;
                name += " failed";
                icon = new Icon(VaadinIcon.EXCLAMATION_CIRCLE);
                failedEngineNames.remove(engine.getEngineName());
            }

            @SuppressWarnings({ "rawtypes", "unchecked" })
            Span span = new Span(name);
            
            if (icon != null) {
                decorateIcon(icon);
                span.add(icon);
            }

            // Healthy and starting engines switch the selection on click; failed engines open
            // their failure details when the holder has info for them, and otherwise clicking does
            // nothing.
            if (!failed) {
                nodeItemSubMenu.addItem(span, (event) -> {
                    switchEngine(engineName, event);
                });
            } else if (failedEngineMap.containsKey(engineName)) {
                nodeItemSubMenu.addItem(span, (event) -> {
                    showFailedEngineDetails(failedEngineMap, engineName, event);
                });
            } else {
                nodeItemSubMenu.addItem(span, (event) -> {
                    ignoreStartingEngineClick(event);
                });
            }
            
        }

        for (String name : startingEngineNames) {
            Span span = new Span(name + " connecting");
            span.add(decorateIcon(new Icon(VaadinIcon.HOURGLASS)));
            nodeItemSubMenu.addItem(span, (event) -> {
                ignoreConnectingEngineClick(event);
            });
        }

        for (String name : failedEngineNames) {
            Span span = new Span(name + " failed");
            span.add(decorateIcon(new Icon(VaadinIcon.EXCLAMATION_CIRCLE)));
            if (failedEngineMap.containsKey(name)) {
                nodeItemSubMenu.addItem(span, (event) -> {
                    showFailedEngineDetailsByName(failedEngineMap, name, event);
                });
            } else {
                nodeItemSubMenu.addItem(span, (event) -> {
                    ignoreFailedEngineClick(event);
                });
            }
        }

        // Uses the field (the loop's same-named local is out of scope here), and re-adds the icon
        // because setText replaces the item's content.
        nodeMenuItem.setText(engineName);
        nodeMenuItem.add(nodeMenuIcon);
    }

    private Icon decorateIcon(Icon icon) {
        icon.setSize("19px");
        icon.getStyle().set("margin-left", "8px");
        return icon;
    }

    public void setAutoLoginUser(String autoLoginUser) {
        this.autoLoginUser = autoLoginUser;
    }

    @Override
    public boolean isExperimentOn() {
        return experimentOn;
    }

    public void notifyViewClosing() {
        if (this.currentView instanceof Refreshable2) {
            ((Refreshable2) currentView).applicationClosing();
        }
    }

    /**
     * Opens the quick configuration wizard when forced, or when this is a registration server
     * without trigger routers. Any non-null "config.wizard.do.not.show" context value suppresses
     * it even when forced. Returns whether the wizard was opened.
     */
    @Override
    public boolean displayQuickStart(boolean forced) {

        ISymmetricEngine engine = getSymmetricEngine();
        String noShow = engine.getContextService().getString("config.wizard.do.not.show");
        if (noShow == null) {
            if ((engine.getNodeService().isRegistrationServer() && engine
                    .getTriggerRouterService().getTriggerRouters(false).size() == 0) || forced) {
                forced = true;
                new QuickConfigWizard(this, false, true).open();
            }
        } else {
            forced = false;
        }
        return forced;
    }

    /**
     * Forced, or a registration server that knows only itself, opens the node setup dialog unless
     * adding a node would break the license; the result is true in either case, so callers skip
     * later wizards.
     */
    @Override
    public boolean displayConnectNode(boolean forced) {
        ISymmetricEngine engine = getSymmetricEngine();
        if (forced
                || (engine.getNodeService().isRegistrationServer() && engine.getNodeService()
                        .findAllNodes().size() == 1)) {
            forced = true;
            // With no violation list passed, a violation here also triggers the lockout screen
            // inside checkLicenseViolations.
            if (!this.checkLicenseViolations(true, 0)) {
                new NodeSetupDialog(this, null, false, true).open();
            }
        }
        return forced;
    }

    /**
     * Offers the load wizard when forced or when no node other than this one has an initial load
     * time; it is suppressed when "load.wizard.do.not.show" is set or this engine has no identity.
     */
    @Override
    public boolean displayLoadData(boolean forced) {
        ISymmetricEngine engine = getSymmetricEngine();
        String noShow = engine.getContextService().getString("load.wizard.do.not.show");
        Node identity = engine.getNodeService().findIdentity();
        if (noShow == null && identity != null) {
            String currentNodeId = identity.getNodeId();

            Map<String, NodeSecurity> nodeSecurities = engine.getNodeService().findAllNodeSecurity(
                    true);
            boolean anyNodesLoaded = false;
            for (Map.Entry<String, NodeSecurity> entry : nodeSecurities.entrySet()) {
                if (!entry.getValue().getNodeId().equals(currentNodeId)
                        && entry.getValue().getInitialLoadTime() != null) {
                    anyNodesLoaded = true;
                    break;
                }
            }

            if (forced || !anyNodesLoaded) {
                forced = true;
                DataLoadWizard wizardWindow = new DataLoadWizard(this, null, currentNodeId, null, true);
                wizardWindow.open();
            }
        } else {
            forced = false;
        }
        return forced;
    }

    @Override
    public Collection<Trigger> findMatchingTriggers(List<Trigger> triggers, String catalog,
            String schema, String table) {
        return getSymmetricEngine().getTriggerRouterService().findMatchingTriggers(triggers,
                catalog,
                schema,
                table);
    }

    /**
     * Returns the first trigger router on the given link whose catalog, schema and table all
     * match; null if none do. Table names compare case-insensitively.
     */
    @Override
    public TriggerRouter findMatchingTriggerRouter(List<TriggerRouter> triggerRouters,
            NodeGroupLink link, String catalog, String schema, String table) {
        for (TriggerRouter triggerRouter : triggerRouters) {
            if (triggerRouter.getRouter().getNodeGroupLink().equals(link)) {
                // Catalog matches on a wildcard, when both sides are blank, when the trigger
                // leaves it blank and the requested catalog is the platform default, or on exact
                // equality. Example: trigger catalog blank and requested catalog equal to
                // getCurrentCatalog() is a match. The schema rule below is the same.
                boolean catalogMatches = triggerRouter.getTrigger().isSourceCatalogNameWildCarded()
                        || ((StringUtils.isBlank(catalog) && StringUtils.isBlank(triggerRouter
                                .getTrigger().getSourceCatalogName())) || (StringUtils.isBlank(triggerRouter
                                .getTrigger().getSourceCatalogName())
                                && StringUtils.isNotBlank(catalog) && catalog
                                    .equals(getCurrentCatalog())))
                        || (StringUtils.isNotBlank(catalog) && catalog.equals(triggerRouter
                                .getTrigger().getSourceCatalogName()));
                boolean schemaMatches = triggerRouter.getTrigger().isSourceSchemaNameWildCarded()
                        || ((StringUtils.isBlank(schema) && StringUtils.isBlank(triggerRouter
                                .getTrigger().getSourceSchemaName())) || (StringUtils.isBlank(triggerRouter
                                .getTrigger().getSourceSchemaName())
                                && StringUtils.isNotBlank(schema) && schema
                                    .equals(getCurrentSchema())))
                        || (StringUtils.isNotBlank(schema) && schema.equals(triggerRouter
                                .getTrigger().getSourceSchemaName()));
                boolean tableMatches = table.equalsIgnoreCase(triggerRouter.getTrigger()
                        .getSourceTableName());
                if (catalogMatches && schemaMatches && tableMatches) {
                    return triggerRouter;
                }
            }
        }

        return null;
    }

    @Override
    public boolean isRunningStandalone() {
        // Reads the "symmetric.standalone.web" system property, treating a missing value as false.
        return System.getProperty("symmetric.standalone.web", "false").equalsIgnoreCase("true");
    }

    /**
     * Writes the per-user setting only when the value actually changes, avoiding a save on each
     * toggle to the same value.
     */
    @Override
    public void setShowAdvanced(boolean value) {
        IProConsoleService consoleService = getProConsoleService();
        String userId = getConsoleUser().getUserId();
        TypedProperties settings = consoleService.getSettings(userId);
        if (value != settings.is("form.show.advanced.options")) {
            settings.put("form.show.advanced.options", Boolean.toString(value));
            consoleService.saveSettings(settings, userId);
        }
    }

    @Override
    public boolean isShowAdvanced() {
        TypedProperties settings = getProConsoleService().getSettings(getConsoleUser().getUserId());
        return settings.is("form.show.advanced.options");
    }

    @Override
    public ErrorBadge getBadge() {
        return errorBadge;
    }

    @Override
    public Map<String, BackgroundRefreshable> getBatchErrorMap() {
        return batchErrors;
    }

    @Override
    public Map<String, List<LogSummary>> getLogBatchErrorMap() {
        return logBatchErrors;
    }

    @Override
    public Map<String, List<LogSummary>> getLogErrorMap() {
        return logErrors;
    }

    @Override
    public Set<String> getOfflineNodes() {
        return offlineNodes;
    }

    /**
     * Parses the event details as a JSON array of log summaries. Null or empty details, or
     * unparsable JSON (logged at info), give an empty immutable list, so callers can loop without
     * null checks.
     */
    public static List<LogSummary> parseLogSummaries(MonitorEvent event) {
        List<LogSummary> summaries = null;
        try {
            if (event.getDetails() != null && event.getDetails().length() > 0) {
                summaries = new Gson().fromJson(event.getDetails(),
                        new TypeToken<List<LogSummary>>() {
                        }.getType());
            }
        } catch (Exception ex) {
            log.info("Failed to deserialize event: " + event.getMonitorId() + " "
                    + event.getDetails(), ex);
        }

        if (summaries == null) {
            summaries = Collections.emptyList();
        }

        return summaries;
    }

    /**
     * Splits the log summaries of "log" events by node id: messages mentioning an outgoing batch
     * or a failed batch load go to logBatchErrors, everything else to logErrors. Both maps are
     * freshly allocated on each call.
     */
    protected void categorizeLogEvents(List<MonitorEvent> events) {
        logBatchErrors = new HashMap<String, List<LogSummary>>();
        logErrors = new HashMap<String, List<LogSummary>>();

        for (MonitorEvent event : events) {
            if (event.getType().equals("log")) {
                List<LogSummary> summaries = parseLogSummaries(event);
                for (LogSummary summary : summaries) {
                    if (summary.getMessage().contains("The outgoing batch ")
                            || summary.getMessage().contains("Failed to load batch ")) {
                        if (logBatchErrors.get(event.getNodeId()) == null) {
                            logBatchErrors.put(event.getNodeId(), new ArrayList<LogSummary>());
                        }
                        logBatchErrors.get(event.getNodeId()).add(summary);
                    } else {
                        if (logErrors.get(event.getNodeId()) == null) {
                            logErrors.put(event.getNodeId(), new ArrayList<LogSummary>());
                        }
                        logErrors.get(event.getNodeId()).add(summary);
                    }
                }
            }
        }
    }

    /**
     * Parses a JSON array of node ids; null details or a parse failure give a new empty mutable
     * list.
     */
    protected static List<String> parseOfflineNodes(MonitorEvent event) {
        List<String> nodes = null;
        try {
            if (event.getDetails() != null) {
                nodes = new Gson().fromJson(event.getDetails(), new TypeToken<List<String>>() {
                }.getType());
            }
        } catch (Exception ex) {
            log.info("Failed to deserialize event: " + event.getMonitorId() + " "
                    + event.getDetails(), ex);
        }

        if (nodes == null) {
            nodes = new ArrayList<String>();
        }

        return nodes;
    }

    protected void updateOfflineNodes(List<MonitorEvent> events) {
        offlineNodes.clear();
        for (MonitorEvent event : events) {
            if (event.getType().equals("offlineNodes")) {
                for (String offlineNodeId : parseOfflineNodes(event)) {
                    offlineNodes.add(offlineNodeId);
                }
            }
        }
    }

    /**
     * Returns null for events without details, for resolved events, and for details Gson cannot
     * parse, so resolved batch errors drop out of the count.
     */
    public static BatchErrorWrapper parseBatchError(MonitorEvent event) {
        try {
            if (event.getDetails() == null || event.isResolved()) {
                return null;
            }
            return new Gson().fromJson(event.getDetails(), BatchErrorWrapper.class);
        } catch (Exception ex) {
            log.info("Failed to deserialize event: " + event.getMonitorId() + " "
                    + event.getDetails(), ex);
            return null;
        }
    }

    /**
     * Merges both sides of a failed batch under one key of the form source-target-batchId.
     * Example: node "000" reports outgoing batch 42 to "001" as "000-001-42", and node "001"
     * reports incoming batch 42 from "000" under the same key, so one entry holds both batches and
     * is counted once.
     */
    public void updateBatchErrors(List<MonitorEvent> events) {
        Map<String, BackgroundRefreshable> batchErrors = new HashMap<>();
        for (MonitorEvent event : events) {
            if (event.getType().equals("batchError")) {
                String eventNodeId = event.getNodeId();
                BatchErrorWrapper wrapper = parseBatchError(event);
                if (wrapper != null) {
                    for (OutgoingBatch outgoingBatch : wrapper.getOutgoingErrors()) {
                        String key = new StringBuilder().append(eventNodeId).append("-")
                                .append(outgoingBatch.getNodeId()).append("-")
                                .append(outgoingBatch.getBatchId()).toString();
                        if (!batchErrors.containsKey(key)) {
                            batchErrors.put(key, new BackgroundRefreshable());
                        }
                        batchErrors.get(key).setOutgoingBatch(outgoingBatch);
                    }
                    for (IncomingBatch incomingBatch : wrapper.getIncomingErrors()) {
                        String key = new StringBuilder().append(incomingBatch.getNodeId())
                                .append("-").append(eventNodeId).append("-")
                                .append(incomingBatch.getBatchId()).toString();
                        if (!batchErrors.containsKey(key)) {
                            batchErrors.put(key, new BackgroundRefreshable());
                        }
                        batchErrors.get(key).setIncomingBatch(incomingBatch);
                    }
                }
            }
        }
        // Builds into a local map and swaps it in at the end, so readers never see a half-filled
        // map.
        this.batchErrors = batchErrors;
    }

    /**
     * Rereads parameters first so a change made elsewhere is seen, then reads
     * "console.explore.show" from the database parameters, falling back to its declared default;
     * the value must be a String, and anything but "true" (ignoring case) disables the tab.
     */
    protected boolean isExploreEnabled() {
        IParameterService parameterService = getSymmetricEngine().getParameterService();

        parameterService.rereadParameters();

        TypedProperties params = parameterService.getDatabaseParameters(
                "ALL",
                "ALL");
        Map<String, DefaultParameterParser.ParameterMetaData> map = ConsoleConstants.getDefaultParameters();
        DefaultParameterParser.ParameterMetaData histParam = map.get("console.explore.show");

        Object value = params.get(histParam.getKey(), histParam.getDefaultValue());
        boolean show = Boolean.parseBoolean((String) value);
        return show;
    }

    /**
     * Compares usage with the license limits, where a limit of 0 or less disables that check.
     * Messages are collected, optionally copied into violationList, and the result is whether any
     * limit was exceeded. Without a list, and when not adding tables, a violation replaces the
     * screen with violation, support and license panels.
     */
    @Override
    public boolean checkLicenseViolations(boolean addNode, int tablesToAdd,
            List<Violation> violationList) {
        ISymmetricEngine engine = getSymmetricEngine();
        int totalNodes = 0;
        // The limits come from the license service getters as named here: node count, host count
        // (used as the table limit), cluster size (used as the row limit) and license tier (used
        // as the mobile multiplier).
        int maxNodes = this.getLicenseService().getNodeCount();
        int maxTables = this.getLicenseService().getHostCount();
        int maxRows = this.getLicenseService().getClusterSize();
        int mobileMultiplier = this.getLicenseService().getLicenseTier();
        List<Violation> internalList = new ArrayList<Violation>();

        StringBuilder violations = new StringBuilder();
        if (engine != null) {
            // With a multiplier above 1, mobile nodes are pooled by countLicensedNodes and addNode
            // is not added in. Otherwise each node counts once, plus one for the prospective node.
            // Example: limit 5, 5 nodes, addNode true gives 6 > 5.
            if (mobileMultiplier > 1) {
                totalNodes = countLicensedNodes(engine.getNodeService().findAllNodes(),
                        mobileMultiplier);
            } else {
                totalNodes = engine.getNodeService().findAllNodes().size();
                if (addNode) {
                    totalNodes++;
                }
            }

            if (totalNodes > maxNodes && maxNodes > 0) {
                String message = null;
                if (addNode) {
                    message = String
                            .format("You have already configured the maximum number of nodes this license allows, %s.",
                                    maxNodes);
                } else {
                    message = String
                            .format("You are over the maximum number of nodes this license allows. \n\nFound %s\nAllowed %s",
                                    totalNodes, maxNodes);
                }
                violations.append(message);
                internalList.add(new Violation(message, maxNodes, totalNodes, "Nodes"));
            }
            if (maxTables > 0) {
                List<TriggerRouter> triggerRouters = engine.getTriggerRouterService()
                        .getTriggerRouters(false);
                // Recollects the table names only when the trigger-router count changed; a change
                // that keeps the count the same reuses the cached names.
                if (triggerRouters.size() != tableRouterCount) {
                    tableNames.clear();
                    tableRouterCount = triggerRouters.size();
                    collectTableNames(tableNames, engine.getTriggerRouterService()
                            .getTriggerRouters(false));
                }
                int totalTables = tableNames.size();
                if (tablesToAdd > 0) {
                    totalTables += tablesToAdd;
                }

                if (totalTables > maxTables) {
                    String message = null;
                    if (tablesToAdd > 0) {
                        message = String
                                .format("Adding more tables will exceed maximum number of tables this license allows, %s..",
                                        maxTables);
                    } else {
                        message = String
                                .format("\nYou are over the maximum number of tables this license allows. \nFound %s\nAllowed %s.",
                                        totalTables, maxTables);
                    }
                    violations.append(message);
                    internalList.add(new Violation(message, maxTables, totalTables, "Tables"));
                }
            }
            if (maxRows > 0 && engine.getStatisticManager() instanceof IThroughputStatisticManager) {
                IThroughputStatisticManager statisticManager = (IThroughputStatisticManager) engine
                        .getStatisticManager();
                // Throughput is measured over 86,400,000 ms, i.e. the last 24 hours, and compared
                // with the row limit.
                long throughput = statisticManager.getThroughput(86400000L);
                if (throughput > maxRows) {
                    String message = String
                            .format("You are over the maximum number of rows replicated this license allows in a 24 hour period. \n\nRows Replicated %s\nAllowed %s.",
                                    throughput, maxRows);
                    violations.append(message);
                    internalList.add(new Violation(message, maxRows, throughput, "Rows"));
                }
            }
            // Lockout applies only to checks made without a result list that are not table-add
            // previews; callers that pass a list or tablesToAdd > 0 just receive the result.
            if (violations.length() > 0 && violationList == null && tablesToAdd <= 0) {
                log.warn("Logging out because license violation detected: " + violations.toString());
                enginesInError = false;
                // Empties the content panel and puts a fresh top bar inside it; createTopBar
                // reassigns topBar and the menu fields, so the following visibility calls act on
                // that new bar.
                contentPanel.removeAll();
                contentPanel.add(createTopBar());
                refreshDashboard();
                topBar.setVisible(true);
                logoImage.setVisible(true);
                userOptionsItem.setVisible(false);
                refreshNodesIfChanged();
                userOptionsItem.setText(consoleUser.getUserId());
                userOptionsItem.add(userOptionsIcon);
                userMenuBar.getElement().setAttribute("title",
                        getMessage("Welcome, ") + consoleUser.getFirstName());

                ViolationPanel violationPanel = new ViolationPanel(this, internalList);
                LicensePanel licensePanel = new LicensePanel(this);
                SupportPanel supportPanel = new SupportPanel(this);
                contentPanel.add(violationPanel);
                contentPanel.add(supportPanel);
                contentPanel.add(licensePanel);
                contentPanel.setFlexGrow(2, supportPanel);
                contentPanel.setFlexGrow(6, licensePanel);
                for (Violation violation : internalList) {
                    log.info("License violation [" + violation.getType() + "] value of "
                            + violation.getActual() + " exceeds " + violation.getExpected());
                }
            }

            if (violationList != null) {
                violationList.addAll(internalList);
            }
        }

        return violations.length() > 0;
    }

    /**
     * Counts a trigger's table only if it captures at least one of insert, update or delete; names
     * are lower-cased so several triggers on one table add it once.
     */
    public static void collectTableNames(Set<String> tables, List<TriggerRouter> triggerRouters) {
        for (TriggerRouter tr : triggerRouters) {
            if (tr.getTrigger().isSyncOnInsert() || tr.getTrigger().isSyncOnDelete()
                    || tr.getTrigger().isSyncOnUpdate()) {
                tables.add(tr.getTrigger().getSourceTableNameLowerCase());
            }
        }
    }

    /**
     * Counts ordinary nodes one each and pools mobile nodes in groups of mobileMultiplier,
     * rounding up. Example: 3 ordinary and 5 mobile nodes with multiplier 2 give 3 + ceil(2.5) =
     * 6.
     */
    public static int countLicensedNodes(List<Node> nodes, int mobileMultiplier) {
        int nodeCount = 0;
        int mobileCount = 0;
        for (Node n : nodes) {
            if (isMobileDeployment(n.getDeploymentType())) {
                mobileCount++;
            } else {
                nodeCount++;
            }
        }
        if (mobileCount > 0) {
            nodeCount += (int) Math.ceil(((double) mobileCount / (double) mobileMultiplier));
        }
        return nodeCount;
    }

    /**
     * A null deployment type is not mobile; only the three exact lower-case names listed count.
     */
    public static boolean isMobileDeployment(String deploymentType) {
        return deploymentType != null
                && (deploymentType.equals("android")
                        || deploymentType.equals("cclient") || deploymentType
                            .equals("mobile"));
    }

    /**
     * Passes a null list, so this form can trigger the lockout screen.
     */
    @Override
    public boolean checkLicenseViolations(boolean addNode, int tablesToAdd) {
        return checkLicenseViolations(addNode, tablesToAdd, null);
    }

    /**
     * The metadata helpers return null when "console.remote.meta.data" is off or when lookup
     * fails; a missing catalog or schema key throws inside the try and is also reported as null.
     */
    @Override
    public List<String> getCatalogs(String sourceNodeGroupId) {
        if (getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
            try {
                return new ArrayList<>(getMetaDataService().getTables(sourceNodeGroupId).keySet());
            } catch (Exception ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public List<String> getSchemas(String sourceNodeGroupId, String catalog) {
        if (getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
            try {
                // Only notifies when metadata is still loading, then continues with whatever is
                // cached.
                checkMetaDataReady(sourceNodeGroupId);
                return new ArrayList<>(getMetaDataService().getTables(sourceNodeGroupId).get(catalog)
                        .keySet());
            } catch (Exception ex) {
                return null;
            }
        } else {
            return null;
        }
    }
    
    /**
     * When the requested group is this node's own group, local metadata is refreshed first so its
     * table list is current; the cached identity must exist for that comparison.
     */
    @Override
    public List<String> getTables(String sourceNodeGroupId, String catalog, String schema) {
        if (getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
            if (sourceNodeGroupId != null
                    && getSymmetricEngine().getNodeService().getCachedIdentity().getNodeGroupId()
                            .equals(sourceNodeGroupId)) {
                getMetaDataService().refreshLocalMetaData();
            }
            try {
                return getMetaDataService().getTables(sourceNodeGroupId).get(catalog).get(schema);
            } catch (Exception ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Treats a null readiness as not ready and shows a notification; it never blocks or throws.
     */
    protected void checkMetaDataReady(String sourceNodeGroupId) {
        if (getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
            Boolean isReady = getMetaDataService().isReady(sourceNodeGroupId);
            if (isReady == null || !isReady) {
                CommonUiUtils.notify(
                        "Metadata Still Loading",
                        "Not all metadata about catalogs, schemas, and table names are available yet.");
            }
        }
    }

    @Override
    public String getDefaultCatalog(String sourceNodeGroupId) {
        if (getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
            try {
                return getMetaDataService().getDefaultCatalog(sourceNodeGroupId);
            } catch (Exception ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public String getDefaultSchema(String sourceNodeGroupId) {
        if (getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
            try {
                return getMetaDataService().getDefaultSchema(sourceNodeGroupId);
            } catch (Exception ex) {
                return null;
            }
        } else {
            return null;
        }
    }
    
    @Override
    public int getTableCount() {
        return tableNames.size();
    }

    @Override
    public void rebuildDesignScreen() {
        designScreen.reloadMenu();
    }

    @Override
    public void resetLicense() {
        licenseManager.reload();
    }

    @Override
    public String getUrlPath() {
        return urlPath;
    }

    /**
     * Trigger-sync callbacks do nothing unless the window is attached to a UI, so a window being
     * set up or torn down ignores them.
     */
    @Override
    public void syncTriggersStarted() {
        UI ui = getUI().orElse(null);
        if (ui != null && ui.isAttached()) {
            if (syncTriggersBar != null) {
                syncTriggersBar.setProgress(0);
                setProgressVisible(syncTriggersBar, true);
            }
        }
    }

    /**
     * Created, checked, failed and missing-table callbacks all advance the bar and may show it;
     * only inactivation advances it without showing it.
     */
    public void triggerCreated(int triggersToSync, int triggersSynced, Trigger trigger,
            TriggerHistory history) {
        updateTriggerProgress(triggersToSync, triggersSynced, true);
    }

    @Override
    public void triggerChecked(int triggersToSync, int triggersSynced) {
        updateTriggerProgress(triggersToSync, triggersSynced, true);
    }

    public void triggerFailed(int triggersToSync, int triggersSynced, Trigger trigger, Exception ex) {
        updateTriggerProgress(triggersToSync, triggersSynced, true);
    }

    public void triggerInactivated(int triggersToSync, int triggersSynced, Trigger trigger,
            TriggerHistory oldHistory) {
        updateTriggerProgress(triggersToSync, triggersSynced, false);
    }

    public void tableDoesNotExist(int triggersToSync, int triggersSynced, Trigger trigger) {
        updateTriggerProgress(triggersToSync, triggersSynced, true);
    }

    /**
     * Hides the bar if shown and resets it to 0 so the next sync starts empty.
     */
    @Override
    public void syncTriggersEnded() {
        UI ui = getUI().orElse(null);
        if (ui != null && ui.isAttached()) {
            if (syncTriggersBar != null) {
                if (syncTriggersBar.isVisible()) {
                    setProgressVisible(syncTriggersBar, false);    
                }
                syncTriggersBar.setProgress(0);
            }
        }
    }

    /**
     * Progress is capped at 0.99 so the bar never reads 100% before syncTriggersEnded hides it.
     * Example: 50 of 200 triggers gives 0.25, shown as "25%".
     */
    private void updateTriggerProgress(int triggersToSync, int triggersSynced, boolean setVisible) {
        UI ui = getUI().orElse(null);
        if (ui != null && ui.isAttached()) {
            if (syncTriggersBar != null) {
                if (!syncTriggersBar.isVisible() && setVisible) {
                    setProgressVisible(syncTriggersBar, true);
                }
                syncTriggersBar.setProgress(Math.min((float) triggersSynced / (float) triggersToSync, 0.99f));
            }
        }
    }

    /**
     * Captures the engine name now; setProgressLayoutVisible compares it with the selection when
     * the access task runs, so a change requested for an engine that has since been switched away
     * is dropped.
     */
    private void setProgressVisible(HorizontalLayout layout, boolean visible) {
        String engineName = getSymmetricEngine().getEngineName();        
        UI ui = syncTriggersBar.getUI().orElse(UI.getCurrent());
        if (ui != null) {
            ui.access(() -> setProgressLayoutVisible(engineName, layout, visible));
        }
    }

    /**
     * Install statements get one bar per engine. The first callback for an engine creates the bar
     * and adds it through access, later statements update it, and the final statement (number not
     * below the total) removes it and its map entry.
     */
    public void sqlApplied(String engineName, String sql, int statementNumber, int totalStatements) {
        UI ui = getUI().orElse(null);
        if (ui != null && ui.isAttached()) {
            if (syncTriggersBar != null) {
                VerticalLayout progressBarPanelContent = (VerticalLayout) progressScroller.getChildren().findFirst().get();
                final ProgressBarLayout layout;
                if (installProgressBars.containsKey(engineName)) {
                    layout = installProgressBars.get(engineName);
                } else {
                    layout = new ProgressBarLayout(getMessage("Installing ") + engineName);
                    getUI().get().access(() -> addProgressLayout(progressBarPanelContent, layout, engineName));
                }
                // Updates and removal run through ui.access so they apply on the UI's session lock
                // and are pushed to the browser.
                if (statementNumber < totalStatements) {
                    ui.access(() -> updateStatementProgress(layout, statementNumber, totalStatements));
                } else {
                    ui.access(() -> removeProgressLayout(progressBarPanelContent, layout, engineName));
                }
            }
        }
    }

    /**
     * These four adapters feed the matching fixed bar; updates for an engine other than the
     * selected one are ignored in updateProgress.
     */
    public void updateSnapshotProgress(String engineName, int stepNumber, int totalSteps) {
        updateProgress(engineName, stepNumber, totalSteps, snapshotBar);
    }

    public void updateIgnoreProgress(String engineName, int batchNumber, int totalBatches) {
        updateProgress(engineName, batchNumber, totalBatches, ignoreBatchesBar);
    }

    public void updateBalanceProgress(String engineName, int stepNumber, int totalSteps) {
        updateProgress(engineName, stepNumber, totalSteps, balanceChannelsBar);
    }

    public void updateConfigProgress(String engineName, int stepNumber, int totalSteps) {
        updateProgress(engineName, stepNumber, totalSteps, importConfigBar);
    }
    
    /**
     * Shows the bar while stepNumber < totalSteps and hides it once the total is reached, then
     * sets a value capped at 0.99. Example: step 3 of 4 gives 0.75 ("75%"); step 4 of 4 hides the
     * bar.
     */
    private void updateProgress(String engineName, int stepNumber, int totalSteps, ProgressBarLayout layout) {
        if (layout != null && engineName.equals(getSymmetricEngine().getEngineName())) {
            if (stepNumber < totalSteps && !layout.isVisible()) {
                setProgressVisible(layout, true);
            } else if (stepNumber >= totalSteps && layout.isVisible()) {
                setProgressVisible(layout, false);
            }
            layout.setProgress(Math.min((float) stepNumber / (float) totalSteps, 0.99f));
        }        
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    /**
     * A closed window no longer needs its hook, which would keep it and its refresher until the
     * JVM exits.
     */
    @Override
    protected void onDetach(DetachEvent detachEvent) {
        super.onDetach(detachEvent);
        Runtime.getRuntime().removeShutdownHook(shutdownHook);
    }

    /**
     * Runs on the JVM's shutdown thread, so it only logs and shuts down the refresher and does not
     * touch UI components.
     */
    protected void onShutdown() {
        log.info("MainWindow" + (consoleUser != null ? " for user " + consoleUser.getUserId() : "") + " is shutting down.");
        if (backgroundRefresher != null) {
            backgroundRefresher.shutdown();
        }
    }

    /**
     * These helpers run inside ui.access calls from sqlApplied, so the component and map changes
     * happen under the session lock.
     */
    private void removeProgressLayout(VerticalLayout progressBarPanelContent, ProgressBarLayout layout,
            String engineName) {
        progressBarPanelContent.remove(layout);
        installProgressBars.remove(engineName);
    }

    /**
     * Value is capped at 0.99 like the other bars; the bar is removed, not filled, when the last
     * statement arrives.
     */
    private void updateStatementProgress(ProgressBarLayout layout, int statementNumber, int totalStatements) {
        if (!layout.isVisible()) {
            setProgressVisible(layout, true);
        }
        layout.setProgress(Math.min((float) statementNumber / (float) totalStatements, 0.99f));
    }

    private void addProgressLayout(VerticalLayout progressBarPanelContent, ProgressBarLayout layout,
            String engineName) {
        progressBarPanelContent.add(layout);
        progressBarPanelContent.setHorizontalComponentAlignment(Alignment.END, layout);
        installProgressBars.put(engineName, layout);
    }

    private void setProgressLayoutVisible(String engineName, HorizontalLayout layout, boolean visible) {
        if (engineName != null && engineName.equals(getSymmetricEngine().getEngineName())) {
            layout.setVisible(visible);
            // the scroller stays visible while any progress bar is still shown
            progressScroller.setVisible(visible || !installProgressBars.isEmpty()
                    || progressBars.stream().anyMatch(progressBarLayout -> progressBarLayout.isVisible()));
        }
    }

    /**
     * A hidden, full-width row with a 180px caption, a percentage label and a 150px bar;
     * setProgress marshals updates onto the owning UI.
     */
    class ProgressBarLayout extends HorizontalLayout {
        
        private static final long serialVersionUID = 1L;

        private ProgressBar progressBar;
        private Span percentLabel;

        public ProgressBarLayout(String spanText) {
            setVisible(false);
            setSizeFull();
            getStyle().set("margin-top", "10px");
            Span label = new Span(spanText);
            label.setWidth("180px");
            add(label);
            progressBar = new ProgressBar();
            progressBar.setWidth("150px");
            progressBar.setValue(0.0);
            percentLabel = new Span();
            add(percentLabel, progressBar);
            setVerticalComponentAlignment(Alignment.END, progressBar);
        }

        public void setProgress(float value) {
            // Falls back to the current UI when the bar is not attached; when neither exists the
            // update is dropped.
            UI ui = this.progressBar.getUI().orElse(UI.getCurrent());
            if (ui != null) {
                ui.access(() -> applyProgress(value));
            }
        }

        /**
         * Rounds to a whole percentage for the label. Example: 0.256 shows "26%" while the bar
         * receives the raw value.
         */
        private void applyProgress(float value) {
            progressBar.setValue(value);
            percentLabel.setText(((long) Math.round(value * 100)) + "%");
        }
    }

    /**
     * Has no background data. On the UI pass it finds this window's session in the registry and,
     * once the timeout has elapsed since the last activity (or since login if there was none),
     * invalidates the HTTP session and removes the registry entry.
     */
    class SessionTimeoutRefresher implements RefreshListener<Object> {

        @Override
        public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
            return null;
        }

        @Override
        public void onBackgroundUIRefresh(Object backgroundData) {

            for (AppSession userCheck : SessionRegistry.getSessions().values()) {

                if (userCheck == null || userCheck.getVaadinSession() == null || userCheck.getVaadinSession().getSession() == null || consoleUser == null || session == null ) {
                    // the user has not yet logged in or has already logged out
                    continue;
                }
                
                // Compares the wrapped HTTP sessions, so only the entry belonging to this window's
                // Vaadin session is checked.
                if (userCheck.getVaadinSession().getSession().equals(session.getSession())) {
                    Date currentTime = new Date();
                    Date sessionEndTime = null;
                    if (userCheck.getLastActivity() == null) {
                       sessionEndTime = userCheck.getLoginTime();
                    } else {
                        sessionEndTime = userCheck.getLastActivity();
                    }
    
                    IParameterService parameterService = getSymmetricEngine().getParameterService();
                    // Timeouts are in minutes. For ADMIN users a positive admin timeout replaces
                    // the user timeout only if it is shorter. Example: user 30, admin 10 gives 10;
                    // admin 0 keeps 30.
                    int timeoutLimit = parameterService.getInt("console.user.session.timeout");
                    if (consoleUser.getRole().equals("ADMIN")) {
                        int adminTimeoutLimit = parameterService.getInt("console.admin.session.timeout");
                        if (adminTimeoutLimit > 0 && adminTimeoutLimit < timeoutLimit) {
                            timeoutLimit = adminTimeoutLimit;
                        }
                    }
    
                    sessionEndTime = DateUtils.addMinutes(sessionEndTime, timeoutLimit);
    
                    if (currentTime.after(sessionEndTime)) {
                        if (userCheck.getVaadinSession().getSession() != null) {
                            userCheck.getVaadinSession().getSession().invalidate();
                        }
                        SessionRegistry.removeSession(session);
                    }
                }
            }
        }

        @Override
        public void onUIError(Throwable ex) {
        }
    }

    /**
     * Queries the update service in the background and, on the UI pass, opens the update reminder
     * when an update exists, engines are not in error, and "check.software.updates" (default true)
     * is on.
     */
    @SuppressWarnings("rawtypes")
    class UpdateCheckRefresher implements RefreshListener {

        public Boolean checkNewVersion(ISymmetricEngine engine) {
            return engine.getUpdateService().isNewVersionAvailable();
        }

        public void showUpdateReminder(Boolean isNewVersionAvailable) {
            ISymmetricEngine engine = getSymmetricEngine();
            if (engine != null && !enginesInError && isNewVersionAvailable && engine.getParameterService().is("check.software.updates", true)) {
                Date currentTime = new Date();
                long current = currentTime.getTime();
                // Builds a new dialog on each pass, so only its stored reminder state decides
                // whether it opens. It opens if the latest version changed or if the reminder
                // interval has elapsed and the interval is not -1.
                updateReminder = new UpdateReminderDialog(MainWindow.this);
                if (updateReminder.hasLatestVersionChanged() || (current - updateReminder.getLastReminded() > updateReminder.getReminderInterval() && updateReminder
                        .getReminderInterval() != -1)) {
                    updateReminder.setEnabled(true);
                    updateReminder.setCloseOnEsc(false);
                    updateReminder.setCloseOnOutsideClick(false);
                    updateReminder.setResizable(false);
                    if (!updateReminder.isOpened()) {
                        updateReminder.open();
                    }
                }
            }
        }

        @Override
        public void onUIError(Throwable ex) {
        }

        @Override
        public void onBackgroundUIRefresh(Object isNewVersionAvailable) {
            showUpdateReminder((Boolean) isNewVersionAvailable);
        }

        @Override
        public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
            return checkNewVersion(engine);
        }
    }

    /**
     * Reads the license expiry in the background and, on the UI pass, opens a reminder for a
     * logged-in user once expiry is within 2,592,000,000 ms (thirty days) or already past, subject
     * to the reminder interval and -1 disabling it.
     */
    @SuppressWarnings("rawtypes")
    class LicenseExpiryRefresher implements RefreshListener {

        public Date getLicenseExpiry(ISymmetricEngine engine) {
            LicenseKey licenseKey = null;
            if (engine != null) {
                String keyStr = engine.getParameterService().getString(
                        ConsoleConstants.PARAMETER_LICENSE_KEY);
                // A null or blank key gives no expiry date, and then no reminder is shown.
                if (keyStr != null && !keyStr.trim().equals("")) {
                    licenseKey = LicenseKeyReader.parseLicenseKeyAs(keyStr, LicenseKey.class);
                    if (licenseKey != null) {
                        return licenseKey.getExpiryDate();
                    }
                }
            }
            return null;
        }

        public void showLicenseReminder(Date backgroundData) {
            ISymmetricEngine engine = getSymmetricEngine();
            if (backgroundData != null) {
                long msUntilExpiration = backgroundData.getTime() - new Date().getTime();
                if (engine != null && !enginesInError
                        && getConsoleUser() != null
                        && msUntilExpiration <= 2592000000L) {
                    licenseReminder = new LicenseReminderDialog(MainWindow.this, msUntilExpiration);
                    if (new Date().getTime() - licenseReminder.getLastReminded() > licenseReminder
                            .getReminderInterval() && licenseReminder.getReminderInterval() != -1) {
                        licenseReminder.setEnabled(true);
                        licenseReminder.setCloseOnEsc(false);
                        licenseReminder.setCloseOnOutsideClick(false);
                        licenseReminder.setResizable(false);
                        if (!licenseReminder.isOpened()) {
                            licenseReminder.open();
                        }
                    }
                }
            }
        }

        @Override
        public void onUIError(Throwable ex) {
        }

        @Override
        public void onBackgroundUIRefresh(Object expiryDate) {
            showLicenseReminder((Date) expiryDate);
        }

        @Override
        public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
            return getLicenseExpiry(engine);
        }
    }

    /**
     * Counts errors off the UI thread via countErrors, then on the UI pass updates the badge, the
     * caution label and the page title; while engines are in error it hides both indicators and
     * refreshes the setup screen instead.
     */
    @SuppressWarnings("rawtypes")
    class ErrorCountRefresher implements RefreshListener {

        public Integer countEngineErrors(ISymmetricEngine engine) {
            return countErrors(engine);
        }

        public void updateErrorBadge(Integer errors) {
            ISymmetricEngine engine = MainWindow.this.getSymmetricEngine();
            if (engine != null && !enginesInError) {
                // The badge changes only when the count differs or the badge is hidden. Example:
                // old "3" and 3 errors while visible changes nothing; 0 errors hides it without
                // resetting its value.
                int oldErrorValue = Integer.parseInt(errorBadge.getValue());
                if (errors > 0
                        && (oldErrorValue != errors || !errorBadge.isVisible())) {
                    errorBadge.setVisible(true);
                    errorBadge.setValue(Integer.toString(errors));
                    errorBadge.getElement().setAttribute("title", "There were errors detected");
                } else {
                    if (errors == 0 && errorBadge.isVisible()) {
                        errorBadge.setVisible(false);
                    }
                }

                if (engine.isStarting()) {
                    cautionLabel.setVisible(true);
                    cautionLabel.setText("Node " + engine.getNodeId() + " is starting");
                } else if (engine.isStarted()) {
                    cautionLabel.setVisible(false);
                } else {
                    cautionLabel.setVisible(true);
                    cautionLabel.setText("Node " + engine.getNodeId() + " is stopped");
                }

                updatePageTitle(errors);
            }
            if (enginesInError) {
                errorBadge.setVisible(false);
                cautionLabel.setVisible(false);
                refreshCurrentScreen();
            }
            // Runs on every pass, so engines that start or fail appear in the node menu without a
            // page reload.
            refreshNodesIfChanged();
        }

        @Override
        public void onUIError(Throwable ex) {
        }

        @Override
        public void onBackgroundUIRefresh(Object errors) {
            updateErrorBadge((Integer) errors);
        }

        @Override
        public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
            return countEngineErrors(engine);
        }
    }

    /**
     * Navigates to its caption only after login, then adjusts the settings button and starts a
     * background metadata refresh.
     */
    protected class TabMenuItemListener implements ComponentEventListener<ClickEvent<MenuItem>> {

        private static final long serialVersionUID = 1L;

        private String caption;

        public TabMenuItemListener(String caption) {
            this.caption = caption;
        }

        public void onMenuClicked(ClickEvent<MenuItem> event) {
            if (consoleUser != null) {
                goToView(caption);
                updateSettingsButton();
                
                getMetaDataService().refreshMetaDataInBackground(false);
            }
        }

        protected void updateSettingsButton() {
            // Compares with the literal "Dashboard", so the settings button shows only when the
            // localized caption equals that text.
            if (caption.equals("Dashboard")) {
                settingsButton.setVisible(true);
                settingsButton.setEnabled(true);
            } else {
                settingsButton.setVisible(false);
                settingsButton.setEnabled(false);
            }

        }

        @Override
        public void onComponentEvent(ClickEvent<MenuItem> arg0) {
            onMenuClicked(arg0);
            
        }
    }

    /**
     * Entries for engines that cannot be selected use these no-op handlers, so clicking them does
     * nothing.
     */
    private static void ignoreFailedEngineClick(ClickEvent event) {    
    }

    private void showFailedEngineDetailsByName(Map<String, FailedEngineInfo> failedEngineMap,
            String name, ClickEvent event) {
        new FailedEngineDialog(getSymmetricEngineHolder(), failedEngineMap.get(name)).open();
    }

    private static void ignoreConnectingEngineClick(ClickEvent event) {
    }

    private static void ignoreStartingEngineClick(ClickEvent event) {
    }

    private void showFailedEngineDetails(Map<String, FailedEngineInfo> failedEngineMap,
            String engineName, ClickEvent event) {
        new FailedEngineDialog(getSymmetricEngineHolder(), failedEngineMap.get(engineName)).open();
    }

    /**
     * Switching stops refreshing, selects the engine (which restarts it), then re-enters the
     * current tab by name so the view goes through onExit and onRefresh for the new engine.
     */
    private void switchEngine(String engineName, ClickEvent event) {
        if (backgroundRefresher != null) {            
            backgroundRefresher.stopRefreshing();
            setSymmetricEngine(engineName);
            if (currentView instanceof Refreshable2 ) {
                Refreshable2 view = (Refreshable2) currentView;          
                goToView(this.getViewName((Component) view)); 
            }
            nodeMenuItem.setText(engineName);
            nodeMenuItem.add(nodeMenuIcon);
        }
    }

    /**
     * Flips the "dark" theme on the UI element, updates the default font colour of the page's
     * Chart global through JavaScript, fires ThemeChangedEvent with the new theme name, and
     * rebuilds the design menu.
     */
    private void toggleDarkMode(ClickEvent clickEvent) {
        ThemeList themeList = UI.getCurrent().getElement().getThemeList();
        if (themeList.contains("dark")) {
            themeList.remove("dark");
            UI.getCurrent().getPage().executeJs("Chart.defaults.global.defaultFontColor = '#666'");
            ComponentUtil.fireEvent(UI.getCurrent(), new ThemeChangedEvent(UI.getCurrent(), "light"));
        } else {
            themeList.add("dark");
            UI.getCurrent().getPage().executeJs("Chart.defaults.global.defaultFontColor = 'white'");
            ComponentUtil.fireEvent(UI.getCurrent(), new ThemeChangedEvent(UI.getCurrent(), "dark"));
        }
        rebuildDesignScreen();
    }

    /**
     * Refreshes the preview and options before opening, then refreshes the preview again and loads
     * the saved selections after opening; the steps run in this order.
     */
    private void openDashboardSettings(ClickEvent event) {
        settingsDialog.refreshPreview(true);
        settingsDialog.reloadOptions();
        settingsDialog.open();
        settingsDialog.refreshPreview(false);
        settingsDialog.loadSelectedOptions();
    }

    private void openChangeEmailDialog(ClickEvent event) {
        new ChangeEmailDialog(this, getConsoleUser(), this).open();
    }

    private void openChangePasswordDialog(ClickEvent event) {
        new ChangePasswordDialog(this, getConsoleUser(), false, null, this).open();
    }

    private void logoutFromMenu(ClickEvent event) {
        logout();
    }

    /**
     * Walks the tab captions in reverse and selects the entry after the current view, which is the
     * previous tab. Example: Dashboard, Manage, Design, Help with Design current selects Manage.
     * When Dashboard is current the loop ends with selectNext set, so it wraps to the last tab; a
     * current view that is not a tab does nothing.
     */
    private void goToPreviousTab() {
        List<String> names = new ArrayList<>(tabMenuItems.keySet());
        Collections.reverse(names);
        boolean selectNext = false;
        for (String name : names) {
            if (selectNext) {
                goToView(name);
                selectNext = false;
                break;
            } else if (viewComponents.get(name).equals(currentView)) {
                selectNext = true;
            }
        }
        if (selectNext && names.size() > 0 ) {
            goToView(names.iterator().next());
        }
    }
    
    private void toggleExperimentOn() {
        experimentOn = !experimentOn;
    }
    
    /**
     * Keeps only the path part of the page URL; logout later redirects the browser to it.
     */
    private void captureUrlPath(URL url) {
        urlPath = url.getPath();
    }
}
