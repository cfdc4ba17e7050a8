/*
 * Builds the console's root page and switches it between startup progress, failed-engine, login,
 * configure-only, license and tabbed screens, depending on engine state, parameters and the
 * signed-in user. The constructor lays out a top bar over a content area called main, then picks
 * the first screen. Login fills the tabs and registers background refreshers. The current engine
 * is held only by name, and every service getter resolves through it, so switching engines changes
 * which services later calls use. The window is also registered as an engine extension point, so
 * trigger syncs and install steps reported by the engine drive the progress bars in the top bar.
 */
package com.norsator.symmetric.console.ui;

import com.google.common.base.Objects;
import com.google.gson.reflect.TypeToken;
import com.norsator.license.LicenseKeyClient;
import com.norsator.symmetric.console.common.ConsoleConstants;
import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.common.PrivilegeConstants;
import com.norsator.symmetric.console.license.ILicenseService;
import com.norsator.symmetric.console.license.LicenseKey;
import com.norsator.symmetric.console.license.LicenseService;
import com.norsator.symmetric.console.model.AppSession;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsolePrivilege;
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
import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.Badge;
import com.norsator.symmetric.console.ui.common.CertExpirationReminderDialog;
import com.norsator.symmetric.console.ui.common.EngineStartupFailureDialog;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.LicenseExpirationReminderDialog;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.common.UpdateReminderDialog;
import com.norsator.symmetric.console.ui.i18n.Messages;
import com.norsator.symmetric.console.ui.screen.ChangeEmailDialog;
import com.norsator.symmetric.console.ui.screen.ChangePasswordDialog;
import com.norsator.symmetric.console.ui.screen.ConfigScreen;
import com.norsator.symmetric.console.ui.screen.ConsoleOffPanel;
import com.norsator.symmetric.console.ui.screen.DashboardScreen;
import com.norsator.symmetric.console.ui.screen.ExploreScreen;
import com.norsator.symmetric.console.ui.screen.FailedEnginesPanel;
import com.norsator.symmetric.console.ui.screen.HelpScreen;
import com.norsator.symmetric.console.ui.screen.LoginDialog;
import com.norsator.symmetric.console.ui.screen.LoginDialogClientCert;
import com.norsator.symmetric.console.ui.screen.LoginListener;
import com.norsator.symmetric.console.ui.screen.ManageScreen;
import com.norsator.symmetric.console.ui.screen.SettingsDialog;
import com.norsator.symmetric.console.ui.screen.configure.LicenseKeyEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.NodeRegistrationPanel;
import com.norsator.symmetric.console.ui.screen.configure.ViolationEditPanel;
import com.norsator.symmetric.console.ui.screen.help.SupportPanel;
import com.norsator.symmetric.console.ui.wizard.db.ConnectDatabaseWizard;
import com.norsator.symmetric.console.ui.wizard.load.LoadDataWizard;
import com.norsator.symmetric.console.ui.wizard.table.AddTablesWizard;
import com.norsator.symmetric.monitor.BatchErrorWrapper;
import com.norsator.symmetric.statistic.IThroughputStatisticManager;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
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
import com.vaadin.flow.component.page.BrowserWindowResizeListener;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.dom.DomEventListener;
import com.vaadin.flow.dom.ThemeList;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.router.PreserveOnRefresh;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinRequest;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinServlet;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.shared.Registration;

import de.schlichtherle.util.ObfuscatedString;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.config.ITriggerCreationListener;
import org.norsator.symmetric.ext.IDatabaseInstallStatementListener;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.transport.http.HttpConnection;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.symmetric.web.FailedEngineInfo;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.util.AppUtils;
import org.norsator.util.LinkedCaseInsensitiveMap;
import org.norsator.util.LogSummary;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.TabbedApplicationPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The root route serves this view. Because of PreserveOnRefresh, Vaadin reuses the same instance
 * when the browser reloads, so the fields below keep their state across a refresh of the page.
 */
@Route("")
@PreserveOnRefresh
public class MainWindow extends VerticalLayout implements
		IUIController, LoginListener, ITriggerCreationListener,
		IDatabaseInstallStatementListener, IBuiltInExtensionPoint {

	private static final long serialVersionUID = 1L;

	/**
	 * Static logger, so the static deserialize helpers lower in the class use it as well as the
	 * instances.
	 */
	final static private Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[]{560397435409653938L,
			-8343549559506472247L, -2698746264859589458L, -4806283643586509045L, 7578720320290325351L,
			814519406966792305L, -3491605697758799216L}).toString());
	
    /**
     * Static, so it is shared by every window in the JVM. The constructor sets it when engines are
     * unconfigured and configure-canvas files are found. When true, only the Configure screen is
     * offered, the node menu and settings button are left out of the top bar, and several methods
     * skip engine-backed services.
     */
    private static boolean showConfigCanvasOnly = false;

	/**
	 * Null until login, or until an auto-login user is found. initializeTabs, the display wizard
	 * methods and the settings getters dereference it, so they must only run after login.
	 */
	private ConsoleUser consoleUser;

	private ConsoleRole consoleRole;
	
	/**
	 * X.500 subject name of the first certificate in the client's TLS chain, taken from the
	 * request in the constructor. getClientCertUser matches it against a regex.
	 */
	private String clientCertSubject;

	private ResourceBundle i18nBundle;

	/**
	 * Shows the topbar.system.text parameter of the selected engine and is updated in
	 * setSymmetricEngine.
	 */
	private Label systemLabel = new Label("");
	
	/**
	 * Caution text set by AlertsRefresher when the selected node is starting or stopped.
	 */
	private Span stoppedSpan;

	private MenuBar nodeBar;
	
	/**
	 * Header of the engine selector. Its text is the current engine name and refreshNodeList
	 * rebuilds its submenu.
	 */
	private MenuItem nodeItem;
	
	/**
	 * Re-added after every setText on nodeItem, because setting an element's text replaces its
	 * child components, the dropdown icon among them.
	 */
	private Icon nodeItemIcon;

	private MenuBar userBar;
	
	/**
	 * Header of the user menu. Its text becomes the user id at login, and userOptionsIcon is
	 * re-added for the same reason as nodeItemIcon.
	 */
	private MenuItem userOptions;
	
	private Icon userOptionsIcon;
	
	private MenuItem changePasswordItem;
	
	/**
	 * Created in initializeTopBar only when an engine exists and smtp.host is set at that moment,
	 * so it may be null. Callers check that it is among userOptions' children before touching it.
	 */
	private MenuItem changeEmailItem;

	/**
	 * Opens the settings dialog. It is hidden on the failed-engines page and shown again when a
	 * tab is clicked.
	 */
	private Button settingsButton = new Button(new Icon(VaadinIcon.COG));

	private MenuBar tabBar;

	/**
	 * Maps a translated tab caption to its screen, matching case-insensitively. goToView and
	 * refreshDashboard look screens up here by caption.
	 */
	private Map<String, Component> tabsByName = new LinkedCaseInsensitiveMap<Component>();

	/**
	 * Keyed by the same translated captions as tabsByName. It holds the menu items that
	 * setTabButtonFocus colours and that the Alt+Left shortcut cycles through.
	 */
	private Map<String, MenuItem> tabButtonsByName = new LinkedCaseInsensitiveMap<MenuItem>();

	/**
	 * Content area below the top bar. Navigation swaps views by removing its last child, so the
	 * current view is expected to be that last child.
	 */
	private UIVerticalLayout main;

	/**
	 * Component last shown by goToView. Its onExit decides whether the next navigation runs right
	 * away.
	 */
	private Component currentSelection;

	private ConfigScreen configScreen;

	/**
	 * Kept so that only one browser resize listener forwards sizes to configScreen, and so that it
	 * can be removed when the user loses the Configure privilege.
	 */
	private Registration windowResizeListenerRegistration;
	
	/**
	 * Set through setAutoLoginUser before setupLogin runs. If the id resolves to a user, the login
	 * dialog is skipped.
	 */
	private String autoLoginUser;

	/**
	 * Name of the selected engine. getSymmetricEngine resolves it against the live engine list on
	 * every call. It is null until an engine is first selected.
	 */
	private String currentEngineName;

	/**
	 * Replaced by updateLogo on every appearance change, so other code must reread this field and
	 * not keep an old reference.
	 */
	private Image logo;
	
	/**
	 * Reminder dialogs are kept in fields so that the next background refresh does not open a
	 * second copy while one is already open.
	 */
	private UpdateReminderDialog updateReminder;

	private LicenseExpirationReminderDialog licenseReminder;
	
	private CertExpirationReminderDialog certReminder;
	
	/**
	 * Time in epoch milliseconds of the last certificate lookup. It limits
	 * CertExpirationNotificationRefresher to one lookup every 20 minutes.
	 */
	private long lastCertReminderUpdateTime = 0;
	
	/**
	 * Toggled by Ctrl+Alt+X and reported through isExperimentOn.
	 */
	private boolean experimentOn = false;

	/**
	 * True while the failed-engines panel is shown. The refreshers then hide the badge and stop
	 * opening reminders. login and the license takeover set it back to false.
	 */
	private boolean onFailedEnginesPage = false;
	
	private boolean onDashboardTab;
	
	/**
	 * Set by the login dialogs while an external SAML or OAuth2 redirect is in progress. onDetach
	 * then treats the detach as part of that login and does not clean up. login clears both flags.
	 */
	private boolean loggingInWithSaml;

	private boolean loggingInWithOAuth2;
	
	/**
	 * Error badge. Its value holds the alert count as a decimal string, which AlertsRefresher
	 * parses to detect changes.
	 */
	private Badge errorsButton;

	private HorizontalLayout topBar;
	
	/**
	 * Scrolling 45px strip for the progress bars. It is visible whenever any fixed bar is visible
	 * or any per-engine install bar exists.
	 */
	private Scroller progressBarPanel;
	
	private ProgressBarLayout prepareReplicationLayout;
	
	/**
	 * Progress counters from the last trigger-sync callback, exposed through
	 * getTriggersToSyncCount and getTriggersSyncedCount.
	 */
	private int triggersToSyncCount;
	
	private int triggersSyncedCount;
	
	/**
	 * Install progress bars keyed by engine name. sqlApplied creates an entry on the first
	 * statement of an engine and removes it once the last statement is reported.
	 */
	private Map<String, ProgressBarLayout> installNodeLayoutMap;
	
	private ProgressBarLayout takeSnapshotLayout;
	
	private ProgressBarLayout ignoreBatchesLayout;
	
	private ProgressBarLayout balanceChannelsLayout;
	
	private ProgressBarLayout importConfigLayout;

	/**
	 * The fixed progress bars built in initializeTopBar. setSymmetricEngine hides all of them,
	 * because their progress belongs to the engine that was selected before.
	 */
	private List<ProgressBarLayout> progressBarLayouts;

	private BackgroundRefresherService backgroundRefresherService;

	private SettingsDialog settingsWindow;

	private FailedEnginesPanel panel;

	/**
	 * While this wizard is open, trigger-sync progress is forwarded to it as well as to the top
	 * bar.
	 */
	private LoadDataWizard loadDataWizard;
	
	/**
	 * Rebuilt by getAlertCount on each alert refresh and exposed through
	 * getSevereMonitorEventList.
	 */
	private List<MonitorEvent> severeMonitorEventList = new ArrayList<MonitorEvent>();

	/**
	 * Cached lower-case names of tables that count against the license. It is rebuilt only when
	 * the number of trigger routers differs from totalTriggerRouters.
	 */
	private Set<String> licensedTables = new HashSet<String>();

	private int totalTriggerRouters;

	/**
	 * Engine counts from the last node-menu rebuild. refreshNodeListIfNeeded compares them with
	 * fresh counts to decide whether to rebuild.
	 */
	private int enginesStartedCount;

	private int enginesStartingCount;

	private int enginesFailedCount;
	
	/**
	 * Captured in the constructor, so that getSymmetricEngineHolder and logout act on this
	 * window's servlet and session whatever thread calls them.
	 */
	VaadinServlet servlet;
	
	VaadinSession session;
	
	String contextPath;
	
	/**
	 * Filled in asynchronously from the browser. It stays null until the URL round trip completes.
	 */
	String urlPath;
	
	String pageTitle;
	
	/**
	 * When true, pageTitle was given explicitly through setPageTitle and updatePageTitle does not
	 * rebuild it from the engine name.
	 */
	boolean pageTitleSet;
	
	/**
	 * Random UUID created per window, not the HTTP session id.
	 */
	String sessionId;
	
	int timezoneOffset;
	
	public MainWindow() {
		String suffix = (getConsoleUser() != null ? (getConsoleUser().getUserId()) + "-" : "");
		suffix.replaceAll("\\s", "-");
		
		// The session and servlet are taken from the constructing request thread. The lambdas
		// below are cast to Serializable so that the component can be serialized along with the
		// session.
		this.session = VaadinSession.getCurrent();
		this.sessionId = UUID.randomUUID().toString();
		this.servlet = VaadinServlet.getCurrent();
		UI.getCurrent().getPage().fetchCurrentURL((SerializableConsumer<URL> & 
				Serializable) (url) -> {
			urlPath = url.getPath();
		});
		
		VaadinRequest request = VaadinService.getCurrentRequest();
		contextPath = request.getContextPath();		
		// This is the standard servlet request attribute for the client certificate chain. Its
		// first element is the client's own certificate, whose subject is kept for certificate
		// login.
		Object certChain = request.getAttribute("jakarta.servlet.request.X509Certificate");
		if (certChain != null) {
			X509Certificate[] certs = (X509Certificate[])certChain;
			if (certs.length > 0) {
				clientCertSubject = certs[0].getSubjectX500Principal().getName();
				log.debug("Received client cert with subject of {}", clientCertSubject);
			}
		}
        
		systemLabel = new Label("");

		setSizeFull();
		// Must run before any getMessage call, including those in initializeTopBar, because it
		// loads i18nBundle.
		setLocale(UI.getCurrent().getLocale());
		setMargin(false);
		setPadding(false);
		setSpacing(false);
		
		// Created before any getSymmetricEngine call. Resolving an engine can call
		// setSymmetricEngine, which uses this service, and initializeTopBar calls
		// getSymmetricEngine.
		backgroundRefresherService = new BackgroundRefresherService(this);
		
		// Early dark-mode check for the pre-login screens, applied only while nobody is logged in.
		// The callback runs after the browser replies, by which time the top bar exists for
		// updateLogo. After login, updateAppearance applies the stored preference.
		UI.getCurrent().getPage().executeJs("return window.matchMedia('(prefers-color-scheme: dark)').matches;")
	    .then(Boolean.class, (SerializableConsumer<Boolean> & 
	    		Serializable) isDark -> {
	        if (isDark) {
	    		if (consoleUser == null) {
	    			UI.getCurrent().getElement().getThemeList().add("dark");
	    			UI.getCurrent().getPage().executeJs("Chart.defaults.global.defaultFontColor = 'white'");
	    			updateLogo("/images/logo_dark.png");
	    		}
	    	}
	    });
		
		UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & 
				Serializable) (extendedClientDetails) -> {
			timezoneOffset = extendedClientDetails.getTimezoneOffset();
		});
		
        // On every attach, the signed-in user's display.appearance setting is reapplied, with auto
        // as the default. In configure-only mode, polling at 10000 ms starts if it is not already
        // scheduled.
        addAttachListener((ComponentEventListener<AttachEvent> & 
        		Serializable) (event) -> {
        	String appearance = "auto";
        	ConsoleUser user = getConsoleUser();
        	if (! MainWindow.showConfigCanvasOnly && user != null) {
        		appearance = getProConsoleService().getSettings(user.getUserId())
        				.get("display.appearance", "auto");
        	}
        	updateAppearance(event.getUI(), appearance);
        	
        	if (MainWindow.showConfigCanvasOnly) {
        		if (! backgroundRefresherService.isScheduled()) {
					backgroundRefresherService.setPollingInterval(10000);
        		}
        	}
        });

		main = new UIVerticalLayout();
		main.setSizeFull();
		main.setMargin(false);
		main.setSpacing(false);
		main.setPadding(false);
		main.addClassName("main_background");

		SymmetricEngineHolder holder = getSymmetricEngineHolder();

		// In single-server mode the engines count as configured. In multi-server mode the holder
		// has to report configured engines.
		boolean areEnginesConfigured = ! holder.isMultiServerMode() || holder.areEnginesConfigured();
		// With no configured engines, finding either the no-user canvas file in the temp
		// directory, or import.tmp in the engines directory together with import.sql in the temp
		// directory, switches the static flag on for every window.
		if (! areEnginesConfigured && ! showConfigCanvasOnly) {
			File tmpDir = new File(System.getProperty("java.io.tmpdir"));
			if (new File(tmpDir, "configure-canvas-no_user.json").exists() ||
					(new File(PropertiesUtil.getEnginesDir(), "import.tmp").exists() &&
					new File(tmpDir, "import.sql").exists())) {
				showConfigCanvasOnly = true;
			}
		}

		// The top bar must exist before setupLogin, the startup thread or login touch logo, topBar
		// or userBar.
		add(initializeTopBar(), main);
		setSizeFull();
		
        // Ctrl+Alt+X flips experimentOn on each press.
        UI.getCurrent().addShortcutListener(
                (Command & Serializable)
                 () -> {
                 	if (experimentOn) {
                 		experimentOn = false;
                 	} else {
                 		experimentOn = true;
                 	}
                }, Key.KEY_X, KeyModifier.CONTROL, KeyModifier.ALT);
        
		if (areEnginesConfigured) {
			// Engines that are starting, missing or in error get a modal progress dialog while a
			// worker thread waits for them.
			if (holder.areEnginesStarting() || getSymmetricEngine() == null || holder.areEnginesInError()) {
				final VerticalLayout progressLayout = new VerticalLayout();
				progressLayout.getStyle().set("padding-bottom", "0");
				H4 header = new H4();
				// The header text is chosen by precedence. For example, when engines are starting
				// and none is initialized yet, the connect message replaces the starting message,
				// which in turn replaced the default.
				String msg = getMessage("Logging Off");
				if (holder.areEnginesStarting()) {
					msg = getMessage("Starting SymmetricDS");
				}
				if (holder.areEnginesStarting() && !holder.hasAnyEngineInitialized()) {
					msg = getMessage("Attempting to connect to database...");
				}
				header.setText(msg);
				header.setSizeUndefined();
				progressLayout.add(header);
				progressLayout.setHorizontalComponentAlignment(Alignment.CENTER, header);
				ProgressBar progress = new ProgressBar();
				progress.setIndeterminate(true);
				progressLayout.add(progress);
				progressLayout.setHorizontalComponentAlignment(Alignment.CENTER, progress);
				
				final Dialog progressDialog = new Dialog();
				progressDialog.setWidth("400px");
				progressDialog.add(progressLayout);
				progressDialog.open();

				// The UI is captured here because the worker thread has no current UI of its own.
				final UI ui = UI.getCurrent();

				new Thread() {
					public void run() {

						// Polls every 250 ms until an engine is initialized or the holder stops
						// reporting engines as starting.
						while (holder.areEnginesStarting() && ! holder.hasAnyEngineInitialized()) {
							AppUtils.sleep(250);
						}
						// On error the failed-engines panel replaces the dialog. Its continue
						// button later removes the panel and goes to the normal login path.
						if (holder.areEnginesInError()) {
							onFailedEnginesPage = true;
							UiUtils.securelyAccessUI(ui, (Command & Serializable)() -> {
								progressDialog.close();
								topBar.setVisible(true);
								logo.setVisible(true);
								settingsButton.setVisible(false);
								panel = setupFailedPanel(holder);
								main.addAndExpand(panel);
								panel.continueButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)(event) -> {
										getUI().orElse(ui).access((Command & Serializable) () -> {
										setupLogin();
										main.remove(panel);
										});
									});
							});
						} else {
							// Otherwise login setup runs first and the progress dialog is closed
							// afterwards, both on the captured UI.
							UiUtils.securelyAccessUI(ui, (Command & Serializable)() -> {
								setupLogin();
								progressDialog.close();
							});
						}
					}
				}.start();
				
			} else {
				setupLogin();
			}
		} else if (isIpAddressAllowed()) {
			// With no engine and no key, checkLicenseViolations skips every check and returns
			// false, so this path usually continues. The wizard is opened in its first-setup form.
			if (! checkLicenseViolations(0, 0, null)) {
				if (showConfigCanvasOnly) {
					setupLogin();
				} else {
					ConnectDatabaseWizard wizard = new ConnectDatabaseWizard(this, null, true, true);
					wizard.open();
				}
			}
		}
		
	}
	
	/**
	 * Shows the user menu. Change password, and change email when that item exists, are shown only
	 * to INTERNAL-auth users other than the synthetic no_user and hidden for everyone else.
	 */
	@Override
	public void enableLogout() {
		this.userBar.setVisible(true);
		ConsoleUser user = getConsoleUser();
		if (user != null) {
			if (user != null && ! user.getUserId().equals("no_user") && "INTERNAL".equals(user.getAuthenticationMethod())) {
				changePasswordItem.setVisible(true);
				if (userOptions.getChildren().anyMatch((component) -> Objects.equal(component, changeEmailItem))) {
					changeEmailItem.setVisible(true);
				}
			} else {
				changePasswordItem.setVisible(false);
				if (userOptions.getChildren().anyMatch((component) -> Objects.equal(component, changeEmailItem))) {
					changeEmailItem.setVisible(false);
				}
			}
		}
	}

	/**
	 * Factory for the failed-engines panel, called on the UI from the startup worker thread.
	 */
	protected FailedEnginesPanel setupFailedPanel(SymmetricEngineHolder holder) {
		return new FailedEnginesPanel(this, holder);
	}

	protected void setupLogin() {
		// The logo stays hidden until login, the console-off panel or a failure screen shows it.
		logo.setVisible(false);
		
		ISymmetricEngine engine = getSymmetricEngine();
		
		// Outside configure-only mode, having no engine ends the session at once.
		if (! showConfigCanvasOnly && engine == null) {
			logout();
		} else {
			boolean isAllowed = isIpAddressAllowed();
			// Login proceeds only when the IP filter passes and either configure-only mode is on
			// or the engine has console.web.enabled set.
			if ((showConfigCanvasOnly || (engine != null && 
					engine.getParameterService().is("console.web.enabled"))) && isAllowed) {
				if (! showConfigCanvasOnly) {
					if (StringUtils.isNotBlank(autoLoginUser)) {
						consoleUser = getConsoleUserService().findConsoleUser(autoLoginUser);
					}
				}
				// Placeholder that a later removeLastComponent call removes, for example when
				// login swaps in the registration or license panel, so that no real view is
				// removed.
				main.add(new Span());
				
				// A user found through the client certificate takes priority over the password
				// dialog and the auto-login user.
				ConsoleUser clientCertUser = getClientCertUser(engine);
				if (clientCertUser != null) {
					LoginDialogClientCert dialog = new LoginDialogClientCert(this, this, clientCertSubject, clientCertUser);
					dialog.open();
				}
				else if (consoleUser == null) {
					// A login dialog is needed when any engine has console users, or in production
					// mode with an engine. Otherwise a synthetic no_user ADMIN with the server's
					// admin privileges logs in without a logout menu.
					if (isConsoleUserPresentInAnyEngine() || ( engine != null &&
							VaadinService.getCurrent().getDeploymentConfiguration().isProductionMode())) {
						LoginDialog login = new LoginDialog(this, this);
						login.open();
						login.setFocus();
					} else {
						consoleUser = new ConsoleUser();
						consoleUser.setUserId("no_user");
						consoleUser.setFirstName("no_user");
						consoleUser.setLastName("no_user");
						consoleUser.setRole("ADMIN");
						if (! showConfigCanvasOnly) {
							List<ConsolePrivilege> privileges = PrivilegeConstants.getAdminPrivs();
							consoleUser.setPrivileges((getConsoleUserService().findConsolePrivilegesForServer(
									"ADMIN", privileges)));
						}
						
						login(consoleUser, false);
					}
				} else {
					login(consoleUser, true);
				}
			} else if (isAllowed) {
				logo.setVisible(true);
				ConsoleOffPanel consoleOffPanel = new ConsoleOffPanel(this);
				main.add(consoleOffPanel);
				main.setHorizontalComponentAlignment(Alignment.CENTER, consoleOffPanel);
			}
		}
	}
	
	protected boolean isIpAddressAllowed() {
		ISymmetricEngine engine = getSymmetricEngine();
		String ipAddrRegex = null;
		if (engine != null) {
			ipAddrRegex = engine.getParameterService().getString("console.ip.addr.filter");
		} else {
			ipAddrRegex = System.getProperty("console.ip.addr.filter");
		}
		String ipAddr = VaadinSession.getCurrent().getBrowser().getAddress();			
		return StringUtils.isBlank(ipAddrRegex) || ipAddr.matches(ipAddrRegex);
	}
	
	/**
	 * Stops at the first engine that has any users. Engines not yet initialized are skipped, and
	 * an engine that throws is logged and counted as having users.
	 */
	public boolean isConsoleUserPresentInAnyEngine() {
		Collection<ISymmetricEngine> engines = getSymmetricEngines();
		int consoleUsers = 0;
		for (ISymmetricEngine engine : engines) {
			try {
				if (engine.isInitialized()) {
					List<ConsoleUser> users = engine.getExtensionService()
							.getExtensionPoint(IConsoleUserService.class).findConsoleUsers();
					// A null user list counts as zero users.
					consoleUsers += (users != null ? users.size() : 0);
					if (consoleUsers > 0) {
						break;
					}
				}
			} catch (Exception e) {
				// Returning true here makes setupLogin show the login dialog instead of creating
				// the synthetic admin.
				log.error("", e);
				return true;
			}
		}
		
		return consoleUsers > 0;
	}
	
	/**
	 * Works only when console.auth.client.cert is on and a subject was received. The regex is
	 * matched case-insensitively against the whole subject, and group 1 becomes the user id. For
	 * example, CN=([^,]+),.* on CN=ops,O=Example looks up user ops. A regex without groups yields
	 * null.
	 */
	protected ConsoleUser getClientCertUser(ISymmetricEngine engine) {
		ConsoleUser clientCertUser = null;
		if (engine != null && engine.getParameterService().is("console.auth.client.cert") &&
				StringUtils.isNotBlank(clientCertSubject)) {
			String regex = engine.getParameterService().getString("console.auth.client.cert.subject.regex");
            Pattern pattern= Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(clientCertSubject);
            if (matcher.matches() && matcher.groupCount() > 0) {
            	clientCertUser = getConsoleUserService().findConsoleUser(matcher.group(1));
            }
		}
		return clientCertUser;
	}

	public BackgroundRefresherService getBackgroundRefresherService() {
		return backgroundRefresherService;
	}

	/**
	 * This getter and the ones like it look their service up on the current engine at each call,
	 * so they follow engine switches and need an engine to exist.
	 */
	public IRemoteStatusService getRemoteStatusService() {
		return getSymmetricEngine().getExtensionService()
				.getExtensionPoint(IRemoteStatusService.class);
	}

	public IMetaDataService getMetaDataService() {
		return getSymmetricEngine().getExtensionService()
				.getExtensionPoint(IMetaDataService.class);
	}

	public IConsoleUserService getConsoleUserService() {
		return getSymmetricEngine().getExtensionService()
				.getExtensionPoint(IConsoleUserService.class);
	}

	public IConsoleEventService getConsoleEventService() {
		return getSymmetricEngine().getExtensionService()
				.getExtensionPoint(IConsoleEventService.class);
	}

	public IProConsoleService getProConsoleService() {
		return getSymmetricEngine().getExtensionService()
				.getExtensionPoint(IProConsoleService.class);
	}

	/**
	 * With no engine a new LicenseService is returned, so license limits can still be read before
	 * any engine exists.
	 */
	public ILicenseService getLicenseService() {
		ISymmetricEngine engine = getSymmetricEngine();
		if (engine == null) {
			return new LicenseService();
		} else {
			return (ILicenseService) engine.getExtensionService()
					.getExtensionPoint(ILicenseService.class);
		}
	}

	public ITableGroupService getTableGroupService() {
		return getSymmetricEngine().getExtensionService()
				.getExtensionPoint(ITableGroupService.class);
	}

	public IMonitorService getMonitorService() {
		return getSymmetricEngine().getExtensionService()
				.getExtensionPoint(IMonitorService.class);
	}

	public IMailService getMailService() {
		return getSymmetricEngine().getExtensionService()
				.getExtensionPoint(IMailService.class);
	}

	public SymmetricEngineHolder getSymmetricEngineHolder() {
		// Looks the holder up on the captured servlet's context, not on whichever servlet is
		// current.
		return ServletUtils.getSymmetricEngineHolder(servlet.getServletContext());
	}

	/**
	 * Loads the message bundle for the component's current locale. If that throws, it falls back
	 * to the English bundle, so getMessage always has a bundle once this has run.
	 */
	public void setLocale(Locale locale) {
		try {
			log.debug("Configuring resource bundle for " + getLocale());
			i18nBundle = ResourceBundle.getBundle(Messages.class.getName(),
					getLocale());
		} catch (Exception ex) {
			log.warn("Could not load resource bundle for " + getLocale()
					+ " default to " + Locale.ENGLISH);
			i18nBundle = ResourceBundle.getBundle(Messages.class.getName(),
					Locale.ENGLISH);
		}
	}

	/**
	 * Looks the key up and formats it with the values. A missing key is itself used as the format
	 * string, so untranslated captions still show. For example, getMessage("Installing ") returns
	 * "Installing " when no entry exists.
	 */
	public String getMessage(String key, Object... values) {
		try {
			String base = i18nBundle.getString(key);
			return (values != null ? String.format(base, values) : base);
		} catch (MissingResourceException ex) {
			log.debug("Could not find the resource for: " + key, ex);
			return String.format(key, values);
		}
	}

	public void login(ConsoleUser user, boolean enableLogout) {
		// Cleared so that the refreshers show badges and reminders again.
		onFailedEnginesPage = false;
		this.consoleUser = user;

		// Selects the first engine in sort order, registration servers first and then by name,
		// when none is selected or the selected one has disappeared.
		if (! MainWindow.showConfigCanvasOnly &&
				(currentEngineName == null || (getSymmetricEngine(currentEngineName) == null && getSymmetricEngines().size() > 0))) {
			setSymmetricEngine(getSymmetricEngines().iterator().next().getEngineName());
		}

		String appearance = MainWindow.showConfigCanvasOnly ? "auto " : getProConsoleService().getSettings(user != null ?
				user.getUserId() : "no_user").get("display.appearance", "auto");
    	updateAppearance(UI.getCurrent(), appearance);
    	
		// Passing null drops any custom title, so updatePageTitle derives it from the engine name
		// again.
		setPageTitle(null);

		topBar.setVisible(true);
		logo.setVisible(true);
		
		if (! MainWindow.showConfigCanvasOnly) {
			refreshNodeList();
		}
		// The synthetic no_user logs in with enableLogout false and so gets no user menu.
		userBar.setVisible(enableLogout);
		if (enableLogout && user != null) {
			// Change password button only visible to console users with internal authentication
			if ("INTERNAL".equals(user.getAuthenticationMethod())) {
				changePasswordItem.setVisible(true);
				if (userOptions.getChildren().anyMatch((component) -> Objects.equal(component, changeEmailItem))) {
					// The change email item is shown only while the engine has an smtp.host
					// configured.
					if (StringUtils.isNotBlank(getSymmetricEngine().getParameterService().getString("smtp.host"))) {
						changeEmailItem.setVisible(true);
					} else {
						changeEmailItem.setVisible(false);
					}
				}
			} else if ("LDAP".equals(user.getAuthenticationMethod()) || "SAML".equals(user.getAuthenticationMethod())
					|| "OAUTH2".equals(user.getAuthenticationMethod())) {
				// Externally authenticated users have no password or email to change here
				changePasswordItem.setVisible(false);
				if (userOptions.getChildren().anyMatch((component) -> Objects.equal(component, changeEmailItem))) {
					changeEmailItem.setVisible(false);
				}
			}
		}
		
		// setText replaces the item's children, so the dropdown icon must be added again
		// afterwards.
		userOptions.setText(user.getUserId());
		userOptions.add(userOptionsIcon);
		userBar.getElement().setAttribute("title", getMessage("Welcome, ") + user.getFirstName());

		// Configure-only mode shows just the Configure screen with a single resize listener. It
		// returns before the refreshers or the extension point are registered.
		if (MainWindow.showConfigCanvasOnly) {
			configScreen = new ConfigScreen(this);
			addTab("Configure", configScreen, new BaseMenuListener(getMessage("Configure")));
			if (windowResizeListenerRegistration == null) {
				windowResizeListenerRegistration = UI.getCurrent().getPage().addBrowserWindowResizeListener
				((BrowserWindowResizeListener & Serializable) (event) -> {
						configScreen.windowResized(event.getHeight(), event.getWidth());
				});
			}
			goToView(getMessage("Configure"));
			return;
		} else {
		
			// The checks are ordered: an unregistered node gets the registration panel, a missing
			// or invalid key gets the key panel, violations get the violation tabs, and only
			// otherwise do the normal tabs load.
			List<Violation> violations = new ArrayList<>();
			if (! getSymmetricEngine().isRegistered()) {
				// Removes the placeholder Span that setupLogin added.
				removeLastComponent();
				NodeRegistrationPanel panel = new NodeRegistrationPanel(this);
				main.addAndExpand(panel);
			} else if (! isLicenseKeyInstalled()) {
				removeLastComponent();
				LicenseKeyEditPanel panel = new LicenseKeyEditPanel(this);
				panel.init();
				panel.onRefresh();
				main.addAndExpand(panel);
			} else if (checkLicenseViolations(0, 0, null, violations)) {
				TabbedApplicationPanel tabs = new TabbedApplicationPanel();
				ViolationEditPanel violationPanel = new ViolationEditPanel(this, violations);
				tabs.setMainTab("Violation", null, violationPanel);
				LicenseKeyEditPanel licensePanel = new LicenseKeyEditPanel(this);
				licensePanel.init();
				licensePanel.onRefresh();
				tabs.add(licensePanel, "License");
				SupportPanel supportPanel = new SupportPanel(this);
				supportPanel.init();
				tabs.add(supportPanel, "Support");
				main.add(tabs);
				
				for (Violation violation : violations) {
					log.info("License violation [" + violation.getType() + "] value of " + violation.getActual() + " exceeds " + violation.getExpected());
				}
				
			} else {
				refreshAlerts();
				
				// Tabs must be built before refreshDashboard, which looks the Dashboard screen up
				// in tabsByName.
				initializeTabs();
		
				refreshDashboard();
				
				// Show the configured login banner, if any
				IParameterService parameterService = getSymmetricEngine().getParameterService();
				// An optional banner shown as an OK-only confirm dialog after login.
				final String bannerMessage = parameterService.getString("login.confirm.banner");
				if (!StringUtils.isBlank(bannerMessage)) {
					final ConfirmDialog bannerDialog = new ConfirmDialog(getMessage("Confirm"), bannerMessage, getMessage("Ok"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & 
							Serializable) (event) -> {});
					bannerDialog.open();					
				}	
				
				// Shows the previous login time and address for 15 seconds when the parameter is
				// on and a time is recorded.
				final Date lastLoginTime = user.getLastLoginTime();
				if (parameterService.is("previous.login.info.notification.enabled")
						&& lastLoginTime != null) {
					final String lastLoginTimeString = UiUtils.formatDate(this, lastLoginTime);
					final String message = String.format("Previous Login: %s from %s", lastLoginTimeString,
							user.getLastLoginIpAddr());
	                Notification.show(message, 15000, Notification.Position.BOTTOM_END);
				}
			}
	
			// Registered after any of the panels above, so session timeout, the alert badge and
			// the reminders also run on the registration and license screens.
			backgroundRefresherService.register(new AlertsRefresher());
			backgroundRefresherService.register(new AppSessionRefresher());
			backgroundRefresherService.register(new UpdateNotificationRefresher());
			backgroundRefresherService.register(new LicenseExpirationNotificationRefresher());
			backgroundRefresherService.register(new CertExpirationNotificationRefresher());

			// Registers this window with the engine, so it receives the trigger-sync and
			// install-statement callbacks below. onDetach and engine switches remove it again.
			getSymmetricEngine().getExtensionService().addExtensionPoint(this);
		}
		
		// Reset the SAML and OAuth2 login flags
		loggingInWithSaml = false;
		loggingInWithOAuth2 = false;
	}
	
	@Override
	public void setLoggingInWithSaml(boolean loggingInWithSaml) {
		this.loggingInWithSaml = loggingInWithSaml;
	}

	@Override
	public void setLoggingInWithOAuth2(boolean loggingInWithOAuth2) {
		this.loggingInWithOAuth2 = loggingInWithOAuth2;
	}
	
	public static boolean isShowConfigCanvasOnly() {
		return showConfigCanvasOnly;
	}

	/**
	 * Static setter, so changing it affects every window created or refreshed afterwards.
	 */
	public static void setShowConfigCanvasOnly(boolean showCanvasOnly) {
		MainWindow.showConfigCanvasOnly = showCanvasOnly;
	}

	/**
	 * True only when the key decodes, is not expired, lies within its maximum build time (0 means
	 * no limit), has a valid subject and has an instance id the license service accepts.
	 */
	private boolean isLicenseKeyInstalled() {
		String keyStr = getSymmetricEngine().getParameterService()
				.getString(ConsoleConstants.PARAM_CONSOLE_LICENSE_KEY);
		LicenseKey key = LicenseKeyClient.decodeLicenseKey(keyStr, LicenseKey.class);
		return key == null || key.isExpired() || (key.getMaxBuildTime() != 0 &&
				key.getMaxBuildTime() < Version.getBuildTime()) || ! key.isValidSubject() || 
				! getLicenseService().isValidInstanceId(key) ? false : true;
	}

	/**
	 * Does nothing when main is empty.
	 */
	protected void removeLastComponent() {
		if (main.getComponentCount() > 0) {
			main.remove(main.getComponentAt(main.getComponentCount()-1));
		}
	}

	@Override
	public void refreshAlerts() {
		// Work is queued on the background service and not computed on the caller's thread.
		backgroundRefresherService.queueWork(new AlertsRefresher());
	}

	/**
	 * Explicit light or dark is applied at once. Any other value is treated as auto and asks the
	 * browser for its preference. In auto mode the light branch only undoes dark when it is
	 * present, which avoids rebuilding the logo for nothing.
	 */
	@Override
	public void updateAppearance(UI ui, String appearance) {
	    ThemeList themeList = ui.getElement().getThemeList();
	    Page page = ui.getPage();
    	if (appearance.equals("light")) {
    		themeList.remove("dark");
	    	page.executeJs("Chart.defaults.global.defaultFontColor = '#666'");
    		updateLogo("/images/logo.png");
    	} else if (appearance.equals("dark")) {
    		themeList.add("dark");
	    	page.executeJs("Chart.defaults.global.defaultFontColor = 'white'");
    		updateLogo("/images/logo_dark.png");
    	} else {
        	page.executeJs("return window.matchMedia('(prefers-color-scheme: dark)').matches;").
        			then(Boolean.class, (SerializableConsumer<Boolean> & Serializable) isDark -> {
	            if (isDark) {
        			themeList.add("dark");
	    	    	page.executeJs("Chart.defaults.global.defaultFontColor = 'white'");
            		updateLogo("/images/logo_dark.png");
	            } else if (themeList.contains("dark")) {
	        		themeList.remove("dark");
	    	    	page.executeJs("Chart.defaults.global.defaultFontColor = '#666'");
	        		updateLogo("/images/logo.png");
	            }
	        });
    	}
	}
	
	/**
	 * Needs topBar to exist. The old image is removed and a new one, prefixed with the context
	 * path, becomes the first child of the top bar.
	 */
	private void updateLogo(String url) {
		if (logo != null && logo.getParent().isPresent()) {
			logo.removeFromParent();
		}
		logo = UiUtils.createImage(contextPath, url);
		logo.setHeight("32px");
		topBar.addComponentAsFirst(logo);
		topBar.setVerticalComponentAlignment(Alignment.CENTER, logo);
	}

	/**
	 * Looks the view up by translated caption and returns null for an unknown name without
	 * changing anything.
	 */
	public Component goToView(final String viewName, final Object... params) {
		final Component comp = tabsByName.get(viewName);
		if (comp != null) {
			Runnable runnable = new Runnable() {
				public void run() {
					removeLastComponent();
					currentSelection = comp;
					main.add(comp);
					// The flex grow lets the view fill the space left under the top bar.
					main.setFlexGrow(2, comp);
					setTabButtonFocus(viewName);
					if (comp instanceof IView) {
						IView view = (IView) comp;
						initAndRefreshView(view, true, params);
					}
					// In configure-only mode alerts and the node list are not refreshed, because
					// those paths use engine services.
					if (! MainWindow.showConfigCanvasOnly) {
						refreshAlerts();
						refreshNodeListIfNeeded();
					}
				}
			};
			
			// The current view gets the runnable through onExit. If it returns true, navigation
			// happens here and the old view stops background refreshing. If it returns false,
			// nothing happens here and the view holds the runnable.
			if (currentSelection instanceof IView) {
				IView view = (IView) currentSelection;
				if (view.onExit(runnable)) {
					if (view instanceof IBackgroundRefreshable) {
						backgroundRefresherService.unregister((IBackgroundRefreshable<?>)view);
					}
					runnable.run();
				}
			} else {
				runnable.run();
			}
			
		}
		return comp;
	}

	/**
	 * The view's title key is used in log lines when it has one, and the class name otherwise. The
	 * steps are init, an optional deselect, onRefresh with the parameters, then registration for
	 * background refresh. A run slower than the threshold is logged; with the 5000 ms default, a
	 * 6200 ms refresh is logged.
	 */
	public void initAndRefreshView(IView view, boolean deselectAll,
			Object... params) {
		long ts = System.currentTimeMillis();
		String name = view.getClass().getName();
		if (view instanceof ITitled) {
			String titleKey = ((ITitled) view).getTitleKey();
			if (titleKey != null) {
				name = titleKey;
			}
		}
		log.debug("Switching to view {}", name);

		view.init();
		if (view instanceof AbstractEditPanel && deselectAll) {
			((AbstractEditPanel) view).deselectAll();
		}
		view.onRefresh(params);
		if (view instanceof IBackgroundRefreshable) {
			backgroundRefresherService
					.register((IBackgroundRefreshable<?>) view);
		}

		long totalMs = System.currentTimeMillis() - ts;
		// In configure-only mode the threshold is fixed at 5000 ms, so no engine parameter is
		// read.
		if (totalMs > (MainWindow.showConfigCanvasOnly ? 5000 :
				getSymmetricEngine().getParameterService().getInt(
				"console.log.slow.refresh.threshold.millis", 5000))) {
			log.info("Long running refresh time of {} millis for view {}",
					totalMs, name);
		}

	}

	/**
	 * Reverse lookup from a screen to its caption. It returns null for a component that is not a
	 * tab.
	 */
	protected String getViewName(Component comp) {
		Set<String> tabNames = tabsByName.keySet();
		for (String string : tabNames) {
			if (comp.equals(tabsByName.get(string))) {
				return string;
			}
		}
		return null;
	}
	
	/**
	 * Resets every tab to the header colour, then highlights the named one in blue. An unknown
	 * name leaves them all reset.
	 */
	protected void setTabButtonFocus(String viewName) {
		for (MenuItem item : tabButtonsByName.values()) {
			item.getElement().getStyle().set("color", "var(--lumo-header-text-color)");
		}
		MenuItem item = tabButtonsByName.get(viewName);
		if (item != null) {
			item.getElement().getStyle().set("color", "rgb(22, 118, 243)");
		}
	}

	@Override
	public boolean isTabsInitialized() {
		// True once any tab item exists in the bar.
		return tabBar.getItems().size() > 0;
	}

	@Override
	public boolean isTabsVisible() {
		return tabBar.isVisible();
	}
	
	@Override
	public boolean isDashboardTab() {
		return onDashboardTab;
	}

	/**
	 * Dashboard is added and shown first. Manage, Configure and Explore need read privileges,
	 * Explore also needs console.explore.show (default true), and Help is always added.
	 */
	public void initializeTabs() {
		try {
			tabBar.removeAll();

			addTab("Dashboard", new DashboardScreen(this), new BaseMenuListener(getMessage("Dashboard")));
			goToView(getMessage("Dashboard"));
			onDashboardTab = true;

			ManageScreen manageScreen = new ManageScreen(this);
			if (consoleUser.hasPrivilegeRead("Manage Tab")) {
				addTab(manageScreen.getTitle(), manageScreen, new BaseMenuListener(manageScreen.getTitle()));
			}
			
			if (consoleUser.hasPrivilegeRead("Configure Tab")) {
				configScreen = new ConfigScreen(this);
				addTab("Configure", configScreen, new BaseMenuListener(getMessage("Configure")));
				if (windowResizeListenerRegistration == null) {
					windowResizeListenerRegistration = UI.getCurrent().getPage()
							.addBrowserWindowResizeListener((BrowserWindowResizeListener & Serializable) (event) -> {
								configScreen.windowResized(event.getHeight(), event.getWidth());
					});
				}
			} else if (windowResizeListenerRegistration != null) {
				windowResizeListenerRegistration.remove();
				windowResizeListenerRegistration = null;
			}

			if (consoleUser.hasPrivilegeRead("Explore Tab")
					&& getSymmetricEngine().getParameterService().is("console.explore.show", true)) {
		        addTab("Explore", new ExploreScreen(this), new BaseMenuListener(getMessage("Explore")));
			}
	
			HelpScreen helpScreen = new HelpScreen(this);
			addTab(helpScreen.getTitle(), helpScreen, new BaseMenuListener(helpScreen.getTitle()));
			
			setTabButtonFocus("Dashboard");
			
	        // Alt+Left walks the tab names in reverse key order and selects the entry after the
	        // current one. If the current tab is last in that reversed walk, it wraps to the
	        // first. With keys Dashboard, Manage, Help: from Manage it goes to Dashboard, and from
	        // Dashboard it wraps to Help.
	        UI.getCurrent().addShortcutListener(
	                (Command & Serializable)
	                 () -> {
	                	List<String> names = new ArrayList<>(tabButtonsByName.keySet());
	                	Collections.reverse(names);
	                	boolean selectNext = false;
	                	for (String name : names) {
	                		if (selectNext) {
	                			goToView(name);
		                		selectNext = false;
	                			break;
	                		}
	                		if (tabsByName.get(name).equals(currentSelection)) {
	                			selectNext = true;
	                		}
	                	}
	                	if (selectNext && names.size() > 0) {
	                		goToView(names.iterator().next());
	                	}
	                }, Key.ARROW_LEFT, KeyModifier.ALT);
	        
	        // At most one wizard opens. Each display method returns true when it took its branch,
	        // which stops the chain.
	        if (! displayConnectDatabase(false)) {
		        if (! displayAddTables(false)) {
		            displayLoadData(false);
		        }
	        }
	                
			getMetaDataService().refreshMetaDataInBackground(
					new HashSet<>(getSymmetricEngineHolder().getEngines().values()), true);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Translates the key, then files the item and the screen under that caption. A null component
	 * adds only the button. Captions that are already translated pass through unchanged when no
	 * bundle entry exists.
	 */
	protected MenuItem addTab(String key, Component component, ComponentEventListener<ClickEvent<MenuItem>> listener) {
		String caption = getMessage(key);
		MenuItem item = tabBar.addItem(caption, listener);
		tabButtonsByName.put(caption, item);
		if (component != null) {
			tabsByName.put(caption, component);
		}
		tabBar.setVisible(true);
		return item;
	}

	/**
	 * Builds the top bar and assigns every component field it holds. The license takeover calls it
	 * again, after which those fields point to the new components.
	 */
	protected HorizontalLayout initializeTopBar() {
		topBar = new HorizontalLayout();
		topBar.setClassName("top_bar");
		topBar.setSpacing(true);
		topBar.setPadding(true);
		topBar.setWidthFull();
		topBar.setVisible(false);

		// topBar has been assigned above, which updateLogo needs.
		updateLogo("/images/logo.png");
		logo.setVisible(false);

		HorizontalLayout left = new HorizontalLayout();
		
		tabBar = new MenuBar();
		tabBar.setVisible(false);
		tabBar.setWidthFull();
		tabBar.addClassName("dashboard_tabs");
		left.add(tabBar);
		left.setVerticalComponentAlignment(Alignment.CENTER, tabBar);
		
		progressBarPanel = new Scroller();
		progressBarPanel.setHeight("45px");
		progressBarPanel.setScrollDirection(Scroller.ScrollDirection.VERTICAL);
		progressBarPanel.setVisible(false);
		VerticalLayout progressBarPanelContent = new VerticalLayout();
		progressBarPanelContent.setPadding(false);
		progressBarLayouts = new ArrayList<>();
		// The fixed progress bars start hidden and are stacked right-aligned in the scroller.
		prepareReplicationLayout = new ProgressBarLayout(getMessage("Preparing replication"));
		progressBarLayouts.add(prepareReplicationLayout);

		installNodeLayoutMap = new HashMap<>();
		takeSnapshotLayout = new ProgressBarLayout(getMessage("Taking snapshot"));		
		progressBarLayouts.add(takeSnapshotLayout);

		ignoreBatchesLayout = new ProgressBarLayout(getMessage("Ignoring batches"));
		progressBarLayouts.add(ignoreBatchesLayout);

		balanceChannelsLayout = new ProgressBarLayout(getMessage("Balancing channels"));
		progressBarLayouts.add(balanceChannelsLayout);

		importConfigLayout = new ProgressBarLayout(getMessage("Importing config"));
		progressBarLayouts.add(importConfigLayout);
		
		progressBarLayouts.forEach(progressBarLayout -> {
			progressBarPanelContent.add(progressBarLayout);
			progressBarPanelContent.setHorizontalComponentAlignment(Alignment.END, progressBarLayout);
		});
		progressBarPanel.setContent(progressBarPanelContent);
		left.add(progressBarPanel);
		left.setVerticalComponentAlignment(Alignment.CENTER, progressBarPanel);
		topBar.add(left);

		topBar.setVerticalComponentAlignment(Alignment.CENTER, left);
		topBar.setFlexGrow(10, left);

		HorizontalLayout right = new HorizontalLayout();
		right.setHeightFull();
		right.getStyle().set("margin", "0 16px 0 0");
		right.setSpacing(true);

		right.add(systemLabel);
		right.setVerticalComponentAlignment(Alignment.CENTER, systemLabel);

		stoppedSpan = new Span();
		stoppedSpan.setVisible(false);
		stoppedSpan.setClassName("caution");
		right.add(stoppedSpan);
		right.setVerticalComponentAlignment(Alignment.CENTER, stoppedSpan);
		
		errorsButton = new Badge(Badge.BadgeType.ERROR);
		errorsButton.setValue("0");
		// this is kept in a local so the badge listener can pass the window to the summary dialog.
		IUIController controller = this;
		errorsButton.getElement().addEventListener("click", 
				(DomEventListener & Serializable)(event) ->
		new MonitorSummaryDialog(controller).open());
		errorsButton.setVisible(false);
		right.add(errorsButton);
		right.setVerticalComponentAlignment(Alignment.CENTER, errorsButton);

		nodeBar = new MenuBar();
		nodeBar.setVisible(true);
		nodeItem = nodeBar.addItem("");
		nodeItemIcon = UiUtils.getDropdownIcon();
		nodeItem.add(nodeItemIcon);
		// The node menu and settings button are left out in configure-only mode. This is decided
		// when the bar is built and is not revisited later.
		if (! MainWindow.showConfigCanvasOnly) {
			right.add(nodeBar);
			right.setVerticalComponentAlignment(Alignment.CENTER, nodeBar);
		}

		userBar = new MenuBar();
		userBar.setVisible(false);
		userOptions = userBar.addItem("User Options");
		userOptionsIcon = UiUtils.getDropdownIcon();
		userOptions.add(userOptionsIcon);
		SubMenu userOptionsSubMenu = userOptions.getSubMenu();
		userOptionsSubMenu.addItem("Logout", (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) (event) -> {
			logout();
		});
		changePasswordItem = userOptionsSubMenu.addItem("Change Password", 
				(ComponentEventListener<ClickEvent<MenuItem>> & Serializable) (event) -> {
			new ChangePasswordDialog(this, getConsoleUser(), false, null, this).open();
		});
		// The change email item is created only if smtp.host is set at build time, which is why
		// later code checks that the item is present.
		if (controller.getSymmetricEngine() != null && StringUtils.isNotBlank(controller.getSymmetricEngine()
				.getParameterService().getString("smtp.host"))) {				
			changeEmailItem = userOptionsSubMenu.addItem("Change Email", 
					(ComponentEventListener<ClickEvent<MenuItem>> & Serializable) (event) -> {
				new ChangeEmailDialog(this, getConsoleUser(), this).open();
			});
		}
		right.add(userBar);
		right.setVerticalComponentAlignment(Alignment.CENTER, userBar);

		settingsWindow = new SettingsDialog(this);
		settingsButton.addClickListener(
				(ComponentEventListener<ClickEvent<Button>> & Serializable) (event) -> settingsWindow.show());
		if (! MainWindow.showConfigCanvasOnly) {
			right.add(settingsButton);
			right.setVerticalComponentAlignment(Alignment.CENTER, settingsButton);
		}

		topBar.add(right);
		topBar.setVerticalComponentAlignment(Alignment.CENTER, right);

		return topBar;
	}

	/**
	 * Reapplies the browser's dark preference, then closes the whole Vaadin session, not only this
	 * window.
	 */
	public void logout() {
		UI.getCurrent().getPage().executeJs("return window.matchMedia('(prefers-color-scheme: dark)').matches;")
	    .then(Boolean.class, (SerializableConsumer<Boolean> & 
	    		Serializable) isDark -> {
	        if (isDark) {
	    		getElement().getThemeList().add("dark");
	    		UI.getCurrent().getPage().executeJs("Chart.defaults.global.defaultFontColor = 'white'");
	    	}
	    });
		session.close();
		
	}

	/**
	 * During a SAML or OAuth2 redirect the detach is expected and only the dashboard is refreshed.
	 * Otherwise a logout event is recorded against the node identity, refreshing stops, this
	 * window is removed from every engine and its app session is dropped.
	 */
	protected void onDetach(DetachEvent detachEvent) {
		if (! loggingInWithSaml && ! loggingInWithOAuth2) {
			ISymmetricEngine currentEngine = getSymmetricEngine(currentEngineName);
			if (currentEngine != null) {
				Node identity = currentEngine.getNodeService().findIdentity();
				if (identity != null && getConsoleUser() != null) {
					String remoteAddress = null;
					// The local session shadows the field and supplies only the remote address,
					// which is null when no session is current.
					VaadinSession session = VaadinSession.getCurrent();
					if (session != null) {
						remoteAddress = session.getBrowser().getAddress();
					}					
					getConsoleEventService().addEvent(new ConsoleEvent(getConsoleUser()
							.getUserId(), "Console User Logout", identity.getNodeId(), identity.getNodeId(), 
							null, remoteAddress));					
				}
			}
			
			backgroundRefresherService.unregisterAll();
			backgroundRefresherService.destroy();
			
			for (ISymmetricEngine engine : getSymmetricEngines()) {
				engine.getExtensionService().removeExtensionPoint(this);
			}
			AppSessionManager.remove(session);
		} else {
			this.refreshDashboard();
		}
	}

	public String getSessionId() {
		return sessionId;
	}
	
	public ConsoleUser getConsoleUser() {
		return consoleUser;
	}

	public ConsoleRole getConsoleRole() {
		return consoleRole;
	}
	
	public int getTimezoneOffset() {
		return timezoneOffset;
	}

	/**
	 * Resolves the engine by name. If it is gone, the first engine in sort order is selected, so a
	 * plain read can trigger all of setSymmetricEngine's side effects. Returns null when there are
	 * no engines.
	 */
	public ISymmetricEngine getSymmetricEngine() {
		ISymmetricEngine engine = getSymmetricEngine(currentEngineName);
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
	 * First tears down the old engine: it unregisters every refresher and removes this window as
	 * an extension point. Then it switches the name, resets the title and wires up the new engine.
	 */
	public void setSymmetricEngine(String engineName) {
		ISymmetricEngine engine = getSymmetricEngine(currentEngineName);
		if (engine != null) {
			backgroundRefresherService.unregisterAll();
			engine.getExtensionService().removeExtensionPoint(this);
		}

		currentEngineName = engineName;
		
		// Zero errors are assumed until the next alert refresh updates the count.
		updatePageTitle(0);

		engine = getSymmetricEngine(currentEngineName);
		if (engine != null) {
			MenuItem menuItem = tabButtonsByName.get("Explore");
			if (menuItem != null) {
				// Explore is shown only to users with write access. This assumes a user is present
				// once tabs exist.
				menuItem.setVisible(getConsoleUser().hasPrivilegeWrite("Explore Tab"));
			}	
			backgroundRefresherService.setSymmetricEngine(engine);
			// Only the alert refresher is re-registered, and only for a logged-in user.
			if (consoleUser != null) {
				backgroundRefresherService.register(new AlertsRefresher()); 
			}
			
			engine.getExtensionService().addExtensionPoint(this);

			String systemLabelText = engine.getParameterService().getString("topbar.system.text");
			if (systemLabelText != null) {
				systemLabel.setText(systemLabelText);
			}

			refreshDashboard();
			// Bars still showing progress from the previous engine are hidden.
			if (progressBarLayouts != null) {
				for (ProgressBarLayout progressBarLayout : progressBarLayouts) {
					if (progressBarLayout != null && progressBarLayout.isVisible()) {
						setLayoutVisible(progressBarLayout, false);
					}
				}													
			}			
		}
	}
	
	/**
	 * Unless a custom title was set, the title is rebuilt as the engine name and a dash before the
	 * translated product title. A non-zero error count adds a prefix; for example, 3 errors on
	 * engine corp-000 gives "(3) corp-000 - " followed by the translated title.
	 */
	protected void updatePageTitle(int errors) {
		if (! pageTitleSet) {
			String title = ((currentEngineName == null ? "" : currentEngineName + " - ") +
					getMessage("SymmetricDS Pro"));
			if (title != null) {
				pageTitle = title;
			}
		}
		// Skip setting the title when no UI is current
		UI ui = UI.getCurrent();
		if (ui != null) {
			ui.getPage().setTitle((errors == 0 ? "" : "(" + errors + ") ") + pageTitle);
		}		
	}
	
	/**
	 * A non-null title sticks across engine switches. Null goes back to the derived title at the
	 * next updatePageTitle.
	 */
	public void setPageTitle(String newPageTitle) {
		if (newPageTitle != null) {
			this.pageTitleSet = true;
			this.pageTitle = newPageTitle;
		} else {
			this.pageTitleSet = false;
		}
	}

	/**
	 * Linear search by exact name. A null name or an unknown engine returns null.
	 */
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
	 * Returns a fresh sorted copy on each call. Registration servers come first, the rest are
	 * ordered by name, and callers rely on this order whenever they pick the first engine.
	 */
	public Collection<ISymmetricEngine> getSymmetricEngines() {
		List<ISymmetricEngine> list =  new ArrayList<>(
				AbstractSymmetricEngine.findEngines());
		Collections.sort(list, new Comparator<ISymmetricEngine>() {
			@Override
			public int compare(ISymmetricEngine o1, ISymmetricEngine o2) {
			    if (o1.getNodeService().isRegistrationServer() && !o2.getNodeService().isRegistrationServer())
			        return -1; // o1 is a registration server, put it first
			    if (!o1.getNodeService().isRegistrationServer() && o2.getNodeService().isRegistrationServer())
			        return 1; // o2 is a registration server, put it first
			    // Otherwise both are registration servers or both are not, compare by name
			    return o1.getEngineName().compareTo(o2.getEngineName());
			}
		});
		return list;
	}

	public String getCurrentSchema() {
		return getSymmetricEngine().getSymmetricDialect().getPlatform().getDefaultSchema();
	}

	public String getCurrentCatalog() {
		return getSymmetricEngine().getSymmetricDialect().getPlatform().getDefaultCatalog();
	}

	/**
	 * Both timeouts are 5000 ms and UTF-8 is asked for in the response.
	 */
	public HttpConnection getHttpConnection(String url) throws IOException {
		HttpConnection connection = new HttpConnection(new URL(url));
		connection.setRequestProperty("Accept-Charset",
				StandardCharsets.UTF_8.name());
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		return connection;
	}

	/**
	 * Does nothing until initializeTabs has added the Dashboard. The screen is rebuilt, then its
	 * data and its insight manager are queued for background loading.
	 */
	public void refreshDashboard() {
		DashboardScreen screen = (DashboardScreen) tabsByName.get(getMessage("Dashboard"));
		if (screen != null) {
			screen.clearDashboard();
			screen.buildLayouts();
			backgroundRefresherService.queueWork(screen);
			backgroundRefresherService.queueWork(screen.getInsightManager());
		}
	}
	
	public void refreshFailedPanel() {
		if (panel != null) {
			panel.onRefresh();
			if (panel instanceof IBackgroundRefreshable) {
				backgroundRefresherService.queueWork((IBackgroundRefreshable<?>)panel);
			}
		}
	}

	/**
	 * Called from AlertsRefresher's data phase. It replaces the shared severe list with the
	 * non-insight monitor events and returns their count. An uninitialized engine returns 0 and
	 * leaves the list untouched.
	 */
	public int getAlertCount(ISymmetricEngine engine) {
		int errors = 0;
		if (engine.isInitialized()) {
			severeMonitorEventList.clear();
			
			for (MonitorEvent event : engine.getExtensionService()
					.getExtensionPoint(IMonitorService.class).getMonitorEventsFiltered(-1, null, 300, null, false)) {
				if (!event.isInsight()) {
					severeMonitorEventList.add(event);
				}
			}
			
			errors = severeMonitorEventList.size();
		}
		return errors;
	}

	/**
	 * Derives started engines as the total minus failed; for example, 3 engines with 1 failed
	 * gives 2. The menu is rebuilt only when one of the three counts changed.
	 */
	public void refreshNodeListIfNeeded() {
		SymmetricEngineHolder holder = getSymmetricEngineHolder();
		int newEnginesStartingCount = holder.getNumerOfEnginesStarting();
		int newEnginesFailedCount = holder.getEnginesFailedNames().size();
		int newEnginesStartedCount = holder.getEngineCount() - newEnginesFailedCount;
		
		if (enginesStartedCount != newEnginesStartedCount ||
				enginesStartingCount != newEnginesStartingCount ||
				enginesFailedCount != newEnginesFailedCount) {
			refreshNodeList();
			enginesStartedCount = newEnginesStartedCount;
			enginesStartingCount = newEnginesStartingCount;
			enginesFailedCount = newEnginesFailedCount;
		}
	}

	/**
	 * Rebuilds the engine submenu. Each live engine is labelled starting, preparing or failed.
	 * Names the holder reports but the live list lacks are added at the end as connecting or
	 * failed. Finally the header shows the current engine.
	 */
	@Override
	public void refreshNodeList() {
		SubMenu nodeItemSubMenu = nodeItem.getSubMenu();
		nodeItemSubMenu.removeAll();

		Collection<ISymmetricEngine> engines = getSymmetricEngines();
		Set<String> startingEngineNames = new HashSet<>(getSymmetricEngineHolder().getEnginesStartingNames());
		Map<String, FailedEngineInfo> failedEngineMap = new HashMap<>(getSymmetricEngineHolder().getEnginesFailed());
		Set<String> failedEngineNames = new HashSet<>(failedEngineMap.keySet());
		enginesStartingCount = startingEngineNames.size();
		enginesFailedCount = failedEngineNames.size();
		enginesStartedCount = getSymmetricEngineHolder().getEngineCount() - enginesFailedCount;

		for (ISymmetricEngine engine : engines) {
			final String engineName = engine.getEngineName();
			String name = engineName;
			Icon icon = null;
			boolean failed = false;
			if (engine.isStarting()) {
				icon = new Icon(VaadinIcon.HOURGLASS);
				// An engine that is starting but already initialized shows as starting. Before
				// initialization it shows as preparing.
				if (engine.isInitialized()) {
		  			name += " starting";
				} else {
		  			name += " preparing";
				}
				// Names found in the live list are removed from these sets, so only names unknown
				// to the live list remain for the trailing loops.
				startingEngineNames.remove(engine.getEngineName());
			} else if (! engine.isStarted() && ! engine.isStarting() && engine.getLastException() != null) {
				failed = true;
				name += " failed";
				icon = new Icon(VaadinIcon.EXCLAMATION_CIRCLE);
				failedEngineNames.remove(engine.getEngineName());
			}

			Span span = new Span(name);
			if (icon != null) {
				span.add(formatIcon(icon));
			}
			if (! failed) {				
				// Choosing a healthy engine switches to it and re-enters the current view so that
				// the view reloads for the new engine. goToView's onExit gate still applies.
				nodeItemSubMenu.addItem(span, (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) (event) -> {
					if (backgroundRefresherService != null) {
						backgroundRefresherService.unregisterAll();
						setSymmetricEngine(engineName);

						if (currentSelection instanceof IView) {
							IView view = (IView) currentSelection;
							goToView(getViewName((Component) view));
						}

						nodeItem.setText(engineName);
						nodeItem.add(nodeItemIcon);
					}
				});
			} else {
				// A failed entry opens the startup failure dialog when the holder has details for
				// it. Otherwise it is an inert item.
				if (failedEngineMap.containsKey(engineName)) {
					FailedEngineInfo info = failedEngineMap.get(engineName);
					nodeItemSubMenu.addItem(span, 
							(ComponentEventListener<ClickEvent<MenuItem>> & Serializable) (event) -> {
						new EngineStartupFailureDialog(getSymmetricEngineHolder(), info).open();
					});
					failedEngineMap.remove(engineName);
				} else {
					nodeItemSubMenu.addItem(span, (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) (event) -> {});
				}				
			}
		}
		
		for (String name : startingEngineNames) {
			Span span = new Span(name + " connecting");
			span.add(formatIcon(new Icon(VaadinIcon.HOURGLASS)));			
			nodeItemSubMenu.addItem(span, (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) (event) -> {});
		}

		for (String name : failedEngineNames) {
			Span span = new Span(name + " failed");
			span.add(formatIcon(new Icon(VaadinIcon.EXCLAMATION_CIRCLE)));			
			if (failedEngineMap.containsKey(name)) {
				nodeItemSubMenu.addItem(span, 
						(ComponentEventListener<ClickEvent<MenuItem>> & Serializable) (event) -> {
					new EngineStartupFailureDialog(getSymmetricEngineHolder(), failedEngineMap.get(name)).open();
				});
			} else {
				nodeItemSubMenu.addItem(span, 
						(ComponentEventListener<ClickEvent<MenuItem>> & Serializable) (event) -> {});
			}			
		}
		
		nodeItem.setText(currentEngineName);
		nodeItem.add(nodeItemIcon);
	}

	private Icon formatIcon(Icon icon) {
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

	public void applicationClosing() {
		if (currentSelection instanceof IView) {
			((IView)currentSelection).applicationClosing();
		}
	}

	/**
	 * Any value for table.wizard.do.not.show suppresses the wizard and returns false, even when
	 * forced. Because && binds tighter than ||, the wizard opens for users with write privilege
	 * when forced, or when this is a registration server with no trigger routers.
	 */
	@Override
	public boolean displayAddTables(boolean forced) {
	    ISymmetricEngine engine = getSymmetricEngine();
	    String noShow = engine.getContextService().getString("table.wizard.do.not.show");
	    if (noShow == null) {
		    if (consoleUser.hasPrivilegeWrite("Add Table(s) Wizard") &&
		    		(engine.getNodeService().isRegistrationServer() &&
		    				engine.getTriggerRouterService().getTriggerRouters(false).size() == 0 || forced)) {
		        forced = true;
		        new AddTablesWizard(this, false, true).open();
		    }
	    } else {
	    	forced = false;
	    }
	    return forced;
	}
	
	/**
	 * Opens for users with Add Node write privilege when forced, or on a registration server that
	 * lists exactly one node. It returns true even if the license check then keeps the wizard
	 * closed, which still stops the wizard chain.
	 */
	@Override
	public boolean displayConnectDatabase(boolean forced) {
	    ISymmetricEngine engine = getSymmetricEngine();
	    if (consoleUser.hasPrivilegeWrite("Add Node") &&
	    		(forced || (engine.getNodeService().isRegistrationServer() &&
	    				engine.getNodeService().findAllNodes(true).size() == 1))) {
	        forced = true;
	        if (!checkLicenseViolations(1, 0, null)) {
	            new ConnectDatabaseWizard(this, null, false, true).open();
	        }
	    }
	    return forced;
	}

	/**
	 * Needs no do-not-show marker and a node identity. For a privileged user who is not the only
	 * node of a registration server, the wizard opens when forced or when no other node has an
	 * initial load time. For example, a self node plus one node with no load time opens it.
	 */
	@Override
	public boolean displayLoadData(boolean forced) {
	    ISymmetricEngine engine = getSymmetricEngine();
	    String noShow = engine.getContextService().getString("load.wizard.do.not.show");
	    Node identity = engine.getNodeService().findIdentity();
	    if (noShow == null && identity != null) {
			if (consoleUser.hasPrivilegeWrite("Load Data") &&
					(!engine.getNodeService().isRegistrationServer() ||
					engine.getNodeService().findAllNodes(true).size() != 1)) {
		        final String currentNodeId = identity.getNodeId();
				Map<String, NodeSecurity> nodeSecurities = engine.getNodeService().findAllNodeSecurity(true);
				boolean anyNodesLoaded = false;
				for (Map.Entry<String, NodeSecurity> entry : nodeSecurities.entrySet()) {
					// Don't count self node being loaded
					if (!entry.getValue().getNodeId().equals(currentNodeId) && entry.getValue().getInitialLoadTime() != null) {
						anyNodesLoaded = true;
						break;
					}
				}
				if (forced || !anyNodesLoaded) {
			        forced = true;
			        loadDataWizard = new LoadDataWizard(this, null, currentNodeId, null, true);
			        loadDataWizard.open();
			    }
			}
	    } else {
	    	forced = false;
	    }
	    return forced;
	}	

	public Collection<Trigger> findMatchingTriggers(List<Trigger> triggers, String catalog, String schema, String table) {
		return getSymmetricEngine().getTriggerRouterService().findMatchingTriggers(triggers, catalog, schema, table);
	}

	/**
	 * Returns the first router with an equal group link whose catalog, schema and table all match,
	 * or null. Blank catalog or schema values, and the engine's default ones, count as matching as
	 * shown below.
	 */
	@Override
	public TriggerRouter findMatchingTriggerRouter(List<TriggerRouter> triggerRouters, NodeGroupLink link, String catalog, String schema, String table) {
	    for (TriggerRouter triggerRouter : triggerRouters) {
	        if (triggerRouter.getRouter().getNodeGroupLink().equals(link)) {
	            // Matches on a wildcard, on both sides blank, on a blank trigger catalog with the
	            // requested catalog equal to the engine default, or on equal names. For example, a
	            // trigger with no catalog matches a request for the default catalog.
	            boolean catalogMatches =
	                triggerRouter.getTrigger().isSourceCatalogNameWildCarded() ||
	                (StringUtils.isBlank(catalog) && StringUtils.isBlank(triggerRouter.getTrigger().getSourceCatalogName())) ||
	                (StringUtils.isBlank(triggerRouter.getTrigger().getSourceCatalogName()) &&
	                    StringUtils.isNotBlank(catalog) && catalog.equals(getCurrentCatalog())) ||
	                (StringUtils.isNotBlank(catalog) && catalog.equals(triggerRouter.getTrigger().getSourceCatalogName()));
	            boolean schemaMatches =
                    triggerRouter.getTrigger().isSourceSchemaNameWildCarded() ||
                    (StringUtils.isBlank(schema) && StringUtils.isBlank(triggerRouter.getTrigger().getSourceSchemaName())) ||
                    (StringUtils.isBlank(triggerRouter.getTrigger().getSourceSchemaName()) &&
                        StringUtils.isNotBlank(schema) && schema.equals(getCurrentSchema())) ||
                    (StringUtils.isNotBlank(schema) && schema.equals(triggerRouter.getTrigger().getSourceSchemaName()));
	            // Table names are compared ignoring case, so ORDERS matches orders.
	            boolean tableMatches = table.equalsIgnoreCase(triggerRouter.getTrigger().getSourceTableName());
	            if (catalogMatches && schemaMatches && tableMatches) {
	                return triggerRouter;
	            }
	        }
	    }
	    
	    return null;
	}

	@Override
	public boolean isRunningStandalone() {
		return System.getProperty("symmetric.standalone.web", "false").equalsIgnoreCase("true");
	}

	/**
	 * Saves only when the value changes, which avoids writing settings on every toggle render.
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
	public Badge getBadge() {
		return errorsButton;
	}

	@Override
	public List<MonitorEvent> getSevereMonitorEventList() {
		return severeMonitorEventList;
	}

	/**
	 * Returns an empty immutable list when details are empty, fail to parse or parse to null. The
	 * failure is logged at info level.
	 */
	public static List<LogSummary> deserializeLogSummary(MonitorEvent event) {
		List<LogSummary> summaries =null;
		try {
			if (event.getDetails() != null && event.getDetails().length() > 0) {
				summaries = UiUtils.getMonitorEventGson().fromJson(event.getDetails(), 
						new TypeToken<List<LogSummary>>() {}.getType());
			}
		} catch (Exception ex) {
			log.info("Failed to deserialize event: " + event.getMonitorId() + " " + event.getDetails(), ex);
		}
		if (summaries == null) {
			summaries = Collections.emptyList();
		}
		return summaries;
	}
	
	/**
	 * Unlike deserializeLogSummary, a failure here returns a new mutable list.
	 */
	protected static List<String> deserializeOfflineNodes(MonitorEvent event) {
		List<String> nodes =null;
		try {
			if (event.getDetails() != null) {
				nodes = UiUtils.getMonitorEventGson().fromJson(event.getDetails(),
					new TypeToken<List<String>>() {}.getType());
			}
		} catch (Exception ex) {
			log.info("Failed to deserialize event: " + event.getMonitorId() + " " + event.getDetails(), ex);
		}
		if (nodes == null) {
			return new ArrayList<String>();
		}
		return nodes;
	}

	/**
	 * Returns null for resolved events, for missing details and for unparseable JSON.
	 */
	public static BatchErrorWrapper deserializeBatchErrorEvent(MonitorEvent event) {
		try {
			if (event.getDetails() != null && ! event.isResolved()) {
				return UiUtils.getMonitorEventGson().fromJson(event.getDetails(), BatchErrorWrapper.class);
			}
		} catch (Exception ex) {
			log.info("Failed to deserialize event: " + event.getMonitorId() + " " + event.getDetails(), ex);
		}
		return null;
	}

	/**
	 * Limits come from the given key or else from the license service, and a limit of 0 or less
	 * disables its check. Each exceeded limit appends a message and a Violation. Returns true when
	 * any limit is exceeded.
	 */
	@Override
	public boolean checkLicenseViolations(int nodesToAdd, int tablesToAdd, Collection<String> groupIdsToAdd, List<Violation> violationList, LicenseKey key) {
		ISymmetricEngine engine = getSymmetricEngine();
		int totalNodes = 0;
		
		List<Violation> internalList = new ArrayList<Violation>();
		StringBuilder violations = new StringBuilder();
		if (engine != null || key != null) {
			int maxNodes = key != null ? key.getMaxNodes() : getLicenseService().getMaxNodes();
			int maxTables = key != null ? key.getMaxTables() : getLicenseService().getMaxTables();
			int maxRows = key != null ? key.getMaxRows() : getLicenseService().getMaxRows();
			int maxGroups = key != null ? key.getMaxGroups() : getLicenseService().getMaxGroups();
			// A multiplier above 1 makes several mobile nodes count as one licensed node; see
			// countNodesWithMobile.
			int mobileMultiplier = key != null ? key.getMobileMultiplier() : getLicenseService().getMobileMultiplier();

			if (engine != null) {
				if (mobileMultiplier > 1) {
					totalNodes = countNodesWithMobile(engine.getNodeService().findAllNodes(true), mobileMultiplier);
				} else {
					totalNodes = engine.getNodeService().findAllNodes(true).size();
				}
			}
			if (nodesToAdd > 0) {
				totalNodes += nodesToAdd;
			}
			
			if (totalNodes > maxNodes && maxNodes > 0) {
				String message = null;
				if (nodesToAdd > 0) {
					message = String.format("You have already configured the maximum number of nodes this license allows, %s.",
							maxNodes);
				} else {
					message = String.format("You are over the maximum number of nodes this license allows. \n\nFound %s\nAllowed %s",
							totalNodes, maxNodes);
				}
				violations.append(message);
				internalList.add(new Violation(message, maxNodes, totalNodes, "Nodes"));
			}
			
			if (maxTables > 0) {
				int totalTables = 0;
				if (engine != null) {
					List<TriggerRouter> triggerRouters = engine.getTriggerRouterService().getTriggerRouters(false);
					// The table set is rebuilt only when the trigger router count changed. An edit
					// that keeps the count the same leaves the cached set as it was.
					if (triggerRouters.size() != totalTriggerRouters) {
						this.licensedTables.clear();
						totalTriggerRouters = triggerRouters.size();
						countTables(licensedTables, engine.getTriggerRouterService().getTriggerRouters(false));
					}
					totalTables = licensedTables.size();
				}
				if (tablesToAdd > 0) {
					totalTables += tablesToAdd;
				}
				if (totalTables > maxTables) {
					String message = null;
					if (tablesToAdd > 0) {
						message = String.format("Adding more tables will exceed maximum number of tables this license allows, %s..",
								maxTables);
					} else {
						message = String.format("\nYou are over the maximum number of tables this license allows. \nFound %s\nAllowed %s.",
							totalTables, maxTables);
					}
					violations.append(message);
					internalList.add(new Violation(message, maxTables, totalTables, "Tables"));
				}
			}
			
			if (maxRows > 0 && engine != null && engine.getStatisticManager() instanceof IThroughputStatisticManager) {
				IThroughputStatisticManager statisticManager = (IThroughputStatisticManager)engine.getStatisticManager();
				// Throughput over the last 24 hours, which is 86,400,000 ms.
				long throughput = statisticManager.getThroughput(1000 * 60 * 60 * 24);
				if (throughput > maxRows) {
					String message = String.format("You are over the maximum number of rows replicated this license allows in a 24 hour period. \n\nRows Replicated %s\nAllowed %s.",
							throughput, maxRows);
					violations.append(message);
					internalList.add(new Violation(message, maxRows, throughput, "Rows"));
				}
			}
			
			if (maxGroups > 0) {
				// Groups are the union of the source and target groups of every link, plus any
				// groups about to be added, so duplicates count once.
				HashSet<String> nodeGroups = new HashSet<String>();
				if (engine != null) {
					for (NodeGroupLink link : engine.getConfigurationService().getNodeGroupLinks(false)) {
						nodeGroups.add(link.getSourceNodeGroupId());
						nodeGroups.add(link.getTargetNodeGroupId());
					}
				}
				if (groupIdsToAdd != null) {
					nodeGroups.addAll(groupIdsToAdd);
				}
				if (nodeGroups.size() > maxGroups) {
					String message = String.format("You are over the maximum number of node groups this license allows. Found %s, but allowed %s.", 
							nodeGroups.size(), maxGroups);
					violations.append(message);
					internalList.add(new Violation(message, maxGroups, nodeGroups.size(), "Groups"));
				}
			}
			
			// The UI takeover happens only for a plain check: violations found, no list to fill,
			// no tables being added and no key given.
			if (violations.length() > 0 && violationList == null && tablesToAdd <= 0 && key == null) {
				
				log.warn("Logging out because license violation detected: " + violations.toString());

				onFailedEnginesPage = false;
				
				// The rebuilt top bar goes inside main, and the topBar, tabBar, userBar and
				// progress fields now refer to the new components.
				main.removeAll();
				main.add(initializeTopBar());

				refreshDashboard();
				
				topBar.setVisible(true);
				logo.setVisible(true);
				// The user menu stays hidden on this screen, though its label and tooltip are
				// still filled in.
				userOptions.setVisible(false);
				
				this.refreshNodeListIfNeeded();
				
				userOptions.setText(consoleUser.getUserId());
				userOptions.add(userOptionsIcon);
				userBar.getElement().setAttribute("title", getMessage("Welcome, ") + consoleUser.getFirstName());

				ViolationEditPanel violationPanel = new ViolationEditPanel(this, internalList);
				LicenseKeyEditPanel licensePanel = new LicenseKeyEditPanel(this);
				licensePanel.init();
				licensePanel.onRefresh();
				SupportPanel supportPanel = new SupportPanel(this);
				supportPanel.init();
				TabbedApplicationPanel tabs = new TabbedApplicationPanel();
				tabs.setMainTab("Violation", null, violationPanel);
				tabs.add(licensePanel, "License");
				tabs.add(supportPanel, "Support");
				main.add(tabs);

				for (Violation violation : internalList) {
					log.info("License violation [" + violation.getType() + "] value of " + violation.getActual() + " exceeds " + violation.getExpected());
				}

			}
			
			if (violationList != null) {
				violationList.addAll(internalList);
			}
		}
		
		return violations.length() > 0;
	}
	
	/**
	 * Only tables synced on insert, update or delete count. Lower-casing merges names across
	 * routers and case, so ORDERS with two routers plus orders count once.
	 */
	public static void countTables(Set<String> tables, List<TriggerRouter> triggerRouters) {
		for (TriggerRouter tr : triggerRouters) {
			if (tr.getTrigger().isSyncOnInsert() || tr.getTrigger().isSyncOnDelete() || tr.getTrigger().isSyncOnUpdate()) {
				tables.add(tr.getTrigger().getSourceTableNameLowerCase());
			}
		}
	}
	
	/**
	 * Non-mobile nodes count one each, and mobile nodes are grouped by the multiplier, rounding
	 * up. For example, 6 regular and 4 mobile nodes with multiplier 3 give 6 + ceil(4/3) = 8.
	 * Callers pass a multiplier above 1.
	 */
	public static int countNodesWithMobile(List<Node> nodes, int mobileMultiplier) {
		int nodeCount = 0;
		int mobileCount = 0;
		for (Node n : nodes) {
			if (isMobileNode(n.getDeploymentType())) {
				++mobileCount;
			} else {
				++nodeCount;
			}
		}
		if (mobileCount > 0) {
			nodeCount += (int)Math.ceil((double)mobileCount / mobileMultiplier);
		}
		return nodeCount;
	}
	
	/**
	 * Exact, case-sensitive match on the three deployment types.
	 */
	public static boolean isMobileNode(String deploymentType) {
		return deploymentType != null && (deploymentType.equals("android") || deploymentType.equals("cclient") ||
				deploymentType.equals("mobile"));
	}

	/**
	 * Passes a null list, so finding violations can replace the UI with the violation screen.
	 */
	@Override
	public boolean checkLicenseViolations(int nodesToAdd, int tablesToAdd, Collection<String> groupIdsToAdd) {
		return checkLicenseViolations(nodesToAdd, tablesToAdd, groupIdsToAdd, null);
	}
	
	@Override
	public boolean checkLicenseViolations(int nodesToAdd, int tablesToAdd, Collection<String> groupIdsToAdd, List<Violation> violationList) {
		return checkLicenseViolations(nodesToAdd, tablesToAdd, groupIdsToAdd, violationList, null);
	}
	
	/**
	 * For users who need a break-glass window, a missing start or end, or a time outside start
	 * inclusive to end exclusive, logs out and returns false. For example, with a window from 9:00
	 * to 10:00, a check at exactly 10:00 logs out.
	 */
	@Override
	public boolean checkIfGlassIsStillBroken() {
	    ConsoleUser user = getConsoleUser();
        long time = new Date().getTime();
        if (user != null &&
                user.isGlassBreakRequired() &&
                (user.getBreakGlassStartTime() == null ||
                user.getBreakGlassEndTime() == null ||
                time < user.getBreakGlassStartTime().getTime() ||
                time >= user.getBreakGlassEndTime().getTime())) {	                        
			log.warn(String.format("Logging out user '%s' because the glass" +
					" break has expired", user.getUserId()));                        
			logout();
			return false;
		}
		return true;
	}
	
	/**
	 * These metadata getters return null unless console.remote.meta.data is on, and they also
	 * return null on any exception, including a missing catalog or schema key in the nested maps.
	 */
	@Override
	public List<String> getCatalogs(String sourceNodeGroupId) {
		if (getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
			try {
				return new ArrayList<String>(getMetaDataService().getTables(sourceNodeGroupId).keySet());
			} catch (Exception e) {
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
				checkIfReadyForMetadata(sourceNodeGroupId);
				return new ArrayList<String>(getMetaDataService().getTables(sourceNodeGroupId).get(catalog).keySet());
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public List<String> getTables(String sourceNodeGroupId, String catalog, String schema) {
		if (getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
			// When asked for its own node group, local metadata is refreshed first, so the lookup
			// below sees current tables.
			if (sourceNodeGroupId != null && getSymmetricEngine().getNodeService().getCachedIdentity().getNodeGroupId().equals(sourceNodeGroupId)) {
				getMetaDataService().refreshLocalMetaData(new HashSet<>(getSymmetricEngineHolder().getEngines().values()));
			}
			try {
				return getMetaDataService().getTables(sourceNodeGroupId).get(catalog).get(schema);
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * A null readiness counts as not ready and only shows a notification. It does not block the
	 * caller.
	 */
	protected void checkIfReadyForMetadata(String sourceNodeGroupId) {
		if (getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
			Boolean isReady = getMetaDataService().isReady(sourceNodeGroupId);
			if (isReady == null || ! isReady) {
				CommonUiUtils.notify("Metadata Still Loading", "Not all metadata about catalogs, schemas, and table names are available yet.");
			}
		}
	}

	@Override
	public String getDefaultCatalog(String sourceNodeGroupId) {
		if (getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
			try {
				return getMetaDataService().getDefaultCatalog(sourceNodeGroupId);
			} catch (Exception e) {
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
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	@Override
	public int getTableCount() {
		// Only as fresh as the last license check that rebuilt the cache.
		return licensedTables.size();
	}

	@Override
	public void resetLicense() {
		getLicenseService().rereadLicense();
	}

	@Override
	public String getContextPath() {
		return contextPath;
	}

	@Override
	public String getUrlPath() {
		return urlPath;
	}

	/**
	 * Setting the target to 1 makes the counters report a sync in progress before the first
	 * callback. The bar is shown at zero only when this window is attached.
	 */
	@Override
	public void syncTriggersStarted() {
		triggersToSyncCount = 1;
		triggersSyncedCount = 0;		
		UI ui = getUI().orElse(null);
		if (ui != null && ui.isAttached()) {
			if (prepareReplicationLayout != null) {
				prepareReplicationLayout.setValue(0);
				setLayoutVisible(prepareReplicationLayout, true);
			}
		}
	}
		
	public void triggerCreated(int triggersToSyncCount, int triggersSyncedCount, 
			Trigger trigger, TriggerHistory history) {
		updatePrepareReplicationProgressBar(triggersToSyncCount, triggersSyncedCount, true);
	}

	@Override
	public void triggerChecked(int triggersToSyncCount, int triggersSyncedCount) {
		updatePrepareReplicationProgressBar(triggersToSyncCount, triggersSyncedCount, true);
	}

	public void triggerFailed(int triggersToSyncCount, int triggersSyncedCount, 
			Trigger trigger, Exception ex) {
		updatePrepareReplicationProgressBar(triggersToSyncCount, triggersSyncedCount, true);
	}

	/**
	 * Inactivation updates the value but does not make the bar appear on its own.
	 */
	public void triggerInactivated(int triggersToSyncCount, int triggersSyncedCount, 
			Trigger trigger, TriggerHistory oldHistory) {
		updatePrepareReplicationProgressBar(triggersToSyncCount, triggersSyncedCount, false);
	}

	public void tableDoesNotExist(int triggersToSyncCount, int triggersSyncedCount, 
			Trigger trigger) {
		updatePrepareReplicationProgressBar(triggersToSyncCount, triggersSyncedCount, true);
	}

	/**
	 * Zeroes the counters and hides the bar, then resets its value for the next run.
	 */
	@Override
	public void syncTriggersEnded() {
		triggersToSyncCount = 0;
		triggersSyncedCount = 0;
		UI ui = getUI().orElse(null);
		if (ui != null && ui.isAttached()) {
			if (prepareReplicationLayout != null) {					
				if (prepareReplicationLayout.isVisible()) {
					setLayoutVisible(prepareReplicationLayout, false);
				}
				prepareReplicationLayout.setValue(0);
			}
		}
	}		
	
	/**
	 * The fraction is capped at 0.99, so the bar never shows 100%; syncTriggersEnded hides it
	 * instead. For example, 45 of 50 shows 90%, and 50 of 50 shows 99%.
	 */
	private void updatePrepareReplicationProgressBar(int triggersToSyncCount, int triggersSyncedCount, boolean setVisible) {
		this.triggersToSyncCount = triggersToSyncCount;
		this.triggersSyncedCount = triggersSyncedCount;
		UI ui = getUI().orElse(null);
		if (ui != null && ui.isAttached()) {
			if (prepareReplicationLayout != null) {
				if (! prepareReplicationLayout.isVisible() && setVisible) {
					setLayoutVisible(prepareReplicationLayout, true);
				}
				prepareReplicationLayout.setValue(Math.min(
						(float)triggersSyncedCount / triggersToSyncCount,
						0.99f));
			}
			if (loadDataWizard != null && loadDataWizard.isOpened()) {
				loadDataWizard.updateSyncTriggersProgress(triggersSyncedCount, triggersToSyncCount);
			}
		}
	}

	/**
	 * The engine name is captured now and the change is applied inside UI access only if that
	 * engine is still selected, so updates for an engine the user has left are dropped. The strip
	 * stays visible while any bar is visible or any install bar exists.
	 */
	private void setLayoutVisible(HorizontalLayout layout, boolean visible) {
		String engineName = getSymmetricEngine().getEngineName();
		UI ui = prepareReplicationLayout.getUI().orElse(UI.getCurrent());
		if (ui != null) {
			ui.access((Command & Serializable) () -> {
				ISymmetricEngine thisEngine = getSymmetricEngine();
				if (engineName != null && thisEngine != null 
						&& engineName.equals(thisEngine.getEngineName())) {
					layout.setVisible(visible);
					progressBarPanel.setVisible(visible || 
							! installNodeLayoutMap.isEmpty() ||
							progressBarLayouts.stream().anyMatch(progressBarLayout -> 
									progressBarLayout.isVisible()));
				}
			});	
		}
	}

	/**
	 * Each engine gets its own install bar, created on its first statement and added to the
	 * scroller's first child. For example, statement 30 of 120 shows 25%. When the statement
	 * number reaches the total, the bar is removed from the panel and the map.
	 */
	@Override
	public void sqlApplied(String engineName, String sql,
			int statementNumber, int totalStatements) {
		UI ui = getUI().orElse(null);
		if (ui != null && ui.isAttached() && prepareReplicationLayout != null) {
			VerticalLayout progressBarPanelContent =
					(VerticalLayout) progressBarPanel.getChildren().findFirst().get();
			ProgressBarLayout layout;
			if (installNodeLayoutMap.containsKey(engineName)) {
				layout = installNodeLayoutMap.get(engineName);
			} else {
				layout = new ProgressBarLayout(getMessage("Installing ") + engineName);
				installNodeLayoutMap.put(engineName, layout);
				getUI().get().access((Command & Serializable) () -> {
					progressBarPanelContent.add(layout);
					progressBarPanelContent.setHorizontalComponentAlignment(Alignment.END, layout);
				});
			}
			if (statementNumber < totalStatements) {
				ui.access((Command & Serializable) () -> {
					if (! layout.isVisible()) {
						setLayoutVisible(layout, true);
					}
					layout.setValue(Math.min(
							(float)statementNumber / totalStatements,
							0.99f));
				});
			} else {
				ui.access((Command & Serializable) () -> {
					progressBarPanelContent.remove(layout);
					installNodeLayoutMap.remove(engineName);
				});
			}
		}
	}
	
	public void snapshotStepCompleted(String engineName, int stepNumber, int totalSteps) {
		stepComplete(engineName, stepNumber, totalSteps, takeSnapshotLayout);
	}

	public void batchIgnored(String engineName, int batchNumber, int totalBatches) {
		stepComplete(engineName, batchNumber, totalBatches, ignoreBatchesLayout);
	}

	public void channelBalanceStepCompleted(String engineName, int stepNumber, int totalSteps) {
		stepComplete(engineName, stepNumber, totalSteps, balanceChannelsLayout);
	}

	public void importConfigStepCompleted(String engineName, int stepNumber, int totalSteps) {
		stepComplete(engineName, stepNumber, totalSteps, importConfigLayout);		
	}
	
	/**
	 * Acts only for the selected engine. The bar is shown while steps remain and hidden when they
	 * are done, and its value is capped at 0.99; for example, step 2 of 4 shows 50%.
	 */
	private void stepComplete(String engineName, int stepNumber, int totalSteps, ProgressBarLayout layout) {
		if (layout != null && engineName.equals(getSymmetricEngine().getEngineName())) {
			if (stepNumber < totalSteps && ! layout.isVisible()) {
				setLayoutVisible(layout, true);
			} else if (stepNumber >= totalSteps && layout.isVisible()) {
				setLayoutVisible(layout, false);
			}
			layout.setValue(Math.min(
					(float)stepNumber / totalSteps,
					0.99f));
		}
		
	}

	@Override
	public void setLoadDataWizard(LoadDataWizard loadDataWizard) {
		this.loadDataWizard = loadDataWizard;
	}
	
	@Override
	public int getTriggersToSyncCount() {
		return triggersToSyncCount;
	}

	@Override
	public int getTriggersSyncedCount() {
		return triggersSyncedCount;
	}

	/**
	 * Stops the background service without the logout bookkeeping that onDetach does.
	 */
	protected void destroy() {
		log.info("MainWindow" + (consoleUser != null ? " for user " + consoleUser.getUserId() : "") + " is shutting down.");
		if (backgroundRefresherService != null) {
			backgroundRefresherService.destroy();
		}
	}

	/**
	 * Menu click handler bound to a translated caption. Clicks before login are ignored. Otherwise
	 * it navigates, records whether the Dashboard is showing, shows the settings button and
	 * refreshes metadata in the background when an engine exists.
	 */
	protected class BaseMenuListener implements ComponentEventListener<ClickEvent<MenuItem>> {

		private static final long serialVersionUID = 1L;

		private String caption;

		public BaseMenuListener(String caption) {
			this.caption = caption;
		}

		public void onComponentEvent(ClickEvent<MenuItem> event) {
			if (consoleUser != null) {
				goToView(caption);
				onDashboardTab = caption.equals("Dashboard");
				settingsButton.setVisible(true);
				if (getSymmetricEngine() != null) {
					getMetaDataService().refreshMetaDataInBackground(
							new HashSet<>(getSymmetricEngineHolder().getEngines().values()), false);
				}
			}
		}
	}

	/**
	 * Hidden label, percentage and progress bar row. setValue routes through UI access so
	 * background callbacks can update it, and rounds the percentage; for example, 0.456 shows 46%.
	 */
	class ProgressBarLayout extends HorizontalLayout {
		
		private static final long serialVersionUID = 1L;

		private ProgressBar progressBar;
		
		private Span percentComplete;

		public ProgressBarLayout(String spanText) {
			setVisible(false);
			setSizeFull();
			getStyle().set("margin-top", "10px");
			Span s = new Span(spanText);
			s.setWidth("180px");
			add(s);
			progressBar = new ProgressBar();
			progressBar.setWidth("150px");
			progressBar.setValue(0);
			percentComplete = new Span();
			add(percentComplete, progressBar);
			setVerticalComponentAlignment(Alignment.END, progressBar);
		}
		
		public void setValue(float value) {
			UI ui = progressBar.getUI().orElse(UI.getCurrent());
			if (ui != null) {
				ui.access((Command & Serializable) () -> {
					progressBar.setValue(value);
					percentComplete.setText(Math.round(value * 100) + "%");
				});
			}
		}
		
	}
	
	/**
	 * The data phase counts alerts off the UI thread. The UI phase updates the badge only when the
	 * count changed or the badge was hidden, hides it at zero, sets the node status text and the
	 * page title, and always checks whether the node menu needs rebuilding.
	 */
	class AlertsRefresher implements IBackgroundRefreshable<Integer> {
		public Integer onBackgroundDataRefresh(ISymmetricEngine engine) {
			return getAlertCount(engine);
		}

		public void onBackgroundUIRefresh(Integer errors) {
			ISymmetricEngine engine = getSymmetricEngine();
			if (engine != null && ! onFailedEnginesPage) {
				int oldErrorValue = Integer.parseInt(errorsButton.getValue());
				if (errors > 0 && (oldErrorValue != errors || ! errorsButton.isVisible())) {
					errorsButton.setVisible(true);
					errorsButton.setValue(Integer.toString(errors));
					errorsButton.getElement().setAttribute("title", "There were errors detected");
				} else if (errors == 0 && errorsButton.isVisible()) {
					errorsButton.setVisible(false);
				}

				String nodeId = engine.getNodeId();
				if (engine.isStarting()) {					
					if (nodeId != null) {
						stoppedSpan.setVisible(true);
						stoppedSpan.setText("Node " + nodeId + " is starting");
					} else {					
						stoppedSpan.setVisible(false);
					}
				} else if (engine.isStarted()) {
					stoppedSpan.setVisible(false);
				} else {
					if (nodeId != null) {
						stoppedSpan.setVisible(true);
						stoppedSpan.setText("Node " + nodeId + " is stopped");
					} else {					
						stoppedSpan.setVisible(false);
					}
				}
				updatePageTitle(errors);
			}
			
			if (onFailedEnginesPage) {
				errorsButton.setVisible(false);
				stoppedSpan.setVisible(false);
				refreshFailedPanel();
			}
			refreshNodeListIfNeeded();
		}
		
		public void onUIError(Throwable ex) {
		}		
	}

	/**
	 * The data phase asks the update service. The UI phase builds a fresh dialog whenever no
	 * reminder is open and update checks are on (default true). It opens the dialog if the latest
	 * version changed or the reminder interval has passed; an interval of -1 disables the timed
	 * reminder.
	 */
	class UpdateNotificationRefresher implements IBackgroundRefreshable<Boolean> {
		public Boolean onBackgroundDataRefresh(ISymmetricEngine engine) {
			return engine.getUpdateService().isNewVersionAvailable();
		}

		public void onBackgroundUIRefresh(Boolean isNewVersionAvailable) {
			ISymmetricEngine engine = getSymmetricEngine();
			if (engine != null && !onFailedEnginesPage) {
				if (isNewVersionAvailable && 
					 (updateReminder == null || !updateReminder.isOpened()) &&
					 engine.getParameterService().is("check.software.updates", true)) {
					Date currentTime = new Date();
					long current = currentTime.getTime();
					updateReminder = new UpdateReminderDialog(MainWindow.this);
					if (updateReminder.hasLatestVersionChanged() || 
						(current - updateReminder.getLastReminded() > updateReminder.getReminderInterval() 
								&& updateReminder.getReminderInterval() != -1)) {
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
		}
		
		public void onUIError(Throwable ex) {
		}		
	}
	
	/**
	 * No background data is needed. The UI phase finds this window's app session by its HTTP
	 * session and expires it after the idle timeout in minutes, counted from the last activity or,
	 * failing that, the login time.
	 */
	class AppSessionRefresher implements IBackgroundRefreshable<Object> {
		
		public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
			return null;
		}
		
		public void onBackgroundUIRefresh(Object backgroundData) {
			for (AppSession userCheck : AppSessionManager.getAppSessions().values()) {
				if (userCheck != null) {
					if (userCheck.getVaadinSession() != null) {
						if (userCheck.getVaadinSession().getSession() != null) {
							if (consoleUser != null && session != null) {
								if (userCheck.getVaadinSession().getSession().equals(session.getSession())) {
									Date currentTime = new Date();
									Date sessionEndTime = null; 
									if (userCheck.getLastActivity() == null) {
										sessionEndTime = userCheck.getLoginTime();
									}
									else {
										sessionEndTime = userCheck.getLastActivity();
									}
									IParameterService parameterService = getSymmetricEngine().getParameterService();
									int timeoutLimit = parameterService.getInt("console.user.session.timeout");
									// Admins use the admin timeout only when it is positive and
									// shorter. For example, user 30 and admin 15 gives 15, while
									// admin 0 keeps 30.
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
										AppSessionManager.remove(session);
									}
								}
							}
						}
					}
				}
			}
		}
		
		public void onUIError(Throwable ex) {
		}	
	}
	
	/**
	 * The data phase returns the key's notAfter date, or null when there is no key or it cannot be
	 * decoded. The UI phase reminds logged-in users within 30 days of expiry, which is
	 * 2,592,000,000 ms and includes already-expired keys, subject to the stored reminder interval,
	 * where -1 disables it.
	 */
	class LicenseExpirationNotificationRefresher implements IBackgroundRefreshable<Date> {
		
		public Date onBackgroundDataRefresh(ISymmetricEngine engine) {
			LicenseKey licenseKey = null;
			if (engine != null) {
				String keyStr = engine.getParameterService().getString(ConsoleConstants.PARAM_CONSOLE_LICENSE_KEY);
				if (keyStr != null && !keyStr.trim().equals("")) {
					licenseKey = LicenseKeyClient.decodeLicenseKey(keyStr, LicenseKey.class);
					if (licenseKey != null) {
						return licenseKey.getNotAfter();
					}
				}
			}
			return null;
		}
		
		public void onBackgroundUIRefresh(Date backgroundData) {
			ISymmetricEngine engine = getSymmetricEngine();
			if (backgroundData != null) {
				long msUntilExpiration = backgroundData.getTime() - new Date().getTime();
				if (engine != null && !onFailedEnginesPage && getConsoleUser() != null &&
						 (licenseReminder == null || !licenseReminder.isOpened()) &&
						 msUntilExpiration <= (30L*24*60*60*1000)) {
					licenseReminder = new LicenseExpirationReminderDialog(MainWindow.this, msUntilExpiration);
					if (new Date().getTime() - licenseReminder.getLastRemindTime(getProConsoleService()
							.getSettings(getConsoleUser().getUserId())) > licenseReminder.getReminderInterval() && licenseReminder.getReminderInterval() != -1 &&
							!licenseReminder.isOpened()) {
						licenseReminder.open();
					}		
				}
			}
		}
		
		public void onUIError(Throwable ex) {
		}	
	}
	
	/**
	 * Looks the certificate up at most once every 20 minutes, and only when https.enable (default
	 * true) or https2.enable is true. In between it returns null, so the UI phase does nothing.
	 * The UI phase applies the same 30-day window and interval rules as the license reminder.
	 */
	class CertExpirationNotificationRefresher implements IBackgroundRefreshable<Date> {
		public Date onBackgroundDataRefresh(ISymmetricEngine engine) {		
			/* Check the certificate at most every 20 minutes */
			if (System.currentTimeMillis() - lastCertReminderUpdateTime > 20*60*1000 && engine != null &&
					(System.getProperty("https.enable", "true").equals("true") || System.getProperty("https2.enable", "false").equals("true"))) {
				lastCertReminderUpdateTime = System.currentTimeMillis();
				X509Certificate cert = engine.getSecurityService().getCurrentSslCert();
				if (cert != null) {
					return cert.getNotAfter();
				}
			}
			return null;
		}
		
		public void onBackgroundUIRefresh(Date backgroundData) {
			ISymmetricEngine engine = getSymmetricEngine();
			if (backgroundData != null) {
				long msUntilExpiration = backgroundData.getTime() - new Date().getTime();
				if (engine != null && !onFailedEnginesPage && getConsoleUser() != null &&
						 (certReminder == null || !certReminder.isOpened()) &&
						 msUntilExpiration <= (30L*24*60*60*1000)) {
					certReminder = new CertExpirationReminderDialog(MainWindow.this, msUntilExpiration);
					if (new Date().getTime() - certReminder.getLastRemindTime(getProConsoleService()
							.getSettings(getConsoleUser().getUserId())) > certReminder.getReminderInterval() && certReminder.getReminderInterval() != -1 &&
							!certReminder.isOpened()) {
						certReminder.open();
					}		
				}
			}
		}
		
		public void onUIError(Throwable ex) {
		}	
	}
}
