/*
 * Shows the engine's startup parameters in a filterable grid and lets users with write privilege
 * edit them. Edits are written straight into the engine's properties file rather than through the
 * parameter service. `init` builds the controls once and must run before `onRefresh`, which reads
 * `showNonDefaultCheckbox` and `grid`. `onRefresh` rereads the file into `currentParams`, filters
 * and sorts the keys, and builds one row per key that has metadata. Each edit popup writes the
 * file and calls back into `refresh`. That callback compares `currentParams` with the snapshot in
 * `originalParams` to decide whether the restart banner shows.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.common.ConsoleConstants;
import com.norsator.symmetric.console.ui.common.AbstractParameterPanel;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.screen.configure.ParameterEditPopup;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinServletRequest;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.norsator.properties.DefaultParameterParser.ParameterMetaData;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ITypedPropertiesFactory;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartupParameterPanel extends AbstractParameterPanel {

    private static final long serialVersionUID = 1L;

    final protected Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Also serves as the guard for `init`: it is assigned in both branches before `init` returns,
     * so later calls to `init` add nothing, not even a second warning.
     */
    private HorizontalLayout restartPanel;

    private Button restartButton;

    /**
     * Cleared by `init` when the warning branch runs, after which `onRefresh` does nothing and the
     * grid is never built.
     */
    private boolean enabled = true;
    
    /**
     * Set on each `onRefresh` and used as the key into both maps, including by the edit popup
     * callbacks.
     */
    String engineName;

    /**
     * Per engine, the contents of the properties file as last read by `onRefresh` or last written
     * by an edit.
     */
    Map<String, TypedProperties> currentParams = new HashMap<>();

    /**
     * Holds the parameters seen before the first edit made through this panel; later edits never
     * replace it. Comparing it with `currentParams` decides whether the restart banner shows.
     */
    Map<String, TypedProperties> originalParams = new HashMap<>();
    
    public StartupParameterPanel(final IUIController controller, String description) {
        super(controller, description);
    }

    /**
     * Builds the UI on the first call only. The flag read from the request decides between a
     * warning-only screen and the full grid screen.
     */
    public void init() {
        if (restartPanel == null) {
            boolean isMultiServer = false;        
            // With no current Vaadin request the flag stays false, which leads to the warning-only
            // branch.
            VaadinServletRequest vaadinServletRequest = (VaadinServletRequest) VaadinService.getCurrentRequest();
            if (vaadinServletRequest != null) {                
                ServletContext ctx = vaadinServletRequest.getServletContext();
                String multiServerMode = ctx.getInitParameter("multiServerMode");                
                // Only the servlet context init parameter `multiServerMode` equal to "true",
                // ignoring case, sets the flag.
                isMultiServer = Boolean.TRUE.toString().equalsIgnoreCase(multiServerMode);
            }
            restartPanel = new HorizontalLayout();
            // In this branch only the warning is added: no grid, filter or checkbox is created,
            // and `enabled` is cleared so refreshes are skipped.
            if (!isMultiServer) {
                HorizontalLayout warningPanel = new HorizontalLayout();
                Span warningSpan = new Span();
                warningSpan.setSizeUndefined();
                warningSpan.setText(controller.getMessage("This screen is disabled because SymmetricDS is running inside a separate container."));
                warningSpan.setClassName("v-label-marked");
                warningPanel.add(warningSpan);
                this.content.add(warningPanel);
                enabled = false;
                return;
            }

            ALL = controller.getMessage("All");
            Span restartSpan = new Span(controller.getMessage("A restart is required before any changes will take effect."));
            restartSpan.addClassName("v-label-marked");
            restartPanel.add(restartSpan);
            restartButton = new Button("Restart");
            // Stays hidden until `setRestartRequired` shows it, and only when running standalone.
            restartButton.setVisible(false);
            restartPanel.add(restartButton);
            // OK restarts through `UiUtils` and Cancel does nothing. The intersection casts make
            // each lambda `Serializable` so the listeners can be stored with the serializable
            // component tree.
            restartButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> new ConfirmDialog(controller.getMessage("Confirm"),"Restart the service?",
                    controller.getMessage("Ok"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) e1 -> UiUtils.restartSymmetric(controller, "Manage Startup Parameters screen"),
                    controller.getMessage("Cancel"), (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) e2 -> {
                    }).open());
            // Hidden until an edit leaves `currentParams` different from `originalParams`.
            restartPanel.setVisible(false);
            
            this.content.add(restartPanel);

            HorizontalLayout firstPanel = new HorizontalLayout();
            firstPanel.setSpacing(true);

            showNonDefaultCheckbox = new Checkbox(
                    controller.getMessage("Show only parameters that have been set"));
            firstPanel.add(showNonDefaultCheckbox);
            firstPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END,
                    showNonDefaultCheckbox);
            // The empty expanding span pushes the filter field and column toggler to the right
            // edge.
            firstPanel.addAndExpand(new Span());
            TextField filterField = getFilterField();
            firstPanel.add(filterField);
            firstPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END,
                    filterField);
            columnVisibilityToggler = new ColumnVisibilityToggler();
            firstPanel.add(columnVisibilityToggler);
            firstPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END,
                    columnVisibilityToggler);

            this.content.add(firstPanel);

            this.generateGrid();

            this.content.addAndExpand(grid);

            // Ticking or clearing the checkbox rebuilds the rows, because the non-default filter
            // is applied inside `onRefresh`.
            showNonDefaultCheckbox.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<Boolean>> & Serializable) e -> onRefresh());
        }
    }

    @Override
    public String getTitleKey() {
        return "Startup Parameters";
    }

    @Override
    public void onRefresh(Object... params) {
        if (enabled) {
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            // Rereading makes `getAllParameters` reflect the file as it is now, including edits
            // just saved by the popup.
            parameterService.rereadParameters();
            List<ParameterRow> items = new ArrayList<>();
            Map<String, ParameterMetaData> map = ParameterConstants.getParameterMetaData();
            // Console metadata is merged in, so a console entry replaces a core entry with the
            // same key.
            map.putAll(ConsoleConstants.getParameterMetaData());
            TypedProperties all = parameterService.getAllParameters();
            engineName = controller.getSymmetricEngine().getEngineName();
            File propFile = PropertiesUtil.findPropertiesFileForEngineWithName(engineName, parameterService.getReplacementValues());
            try {
                // Reading the file fresh on each refresh replaces the `currentParams` entry. Any
                // failure reports the exception message, or a generic one when the message is
                // null, and returns without touching the grid.
                ITypedPropertiesFactory typedPropertiesFactory = PropertiesUtil.createTypedPropertiesFactory(propFile, null);
                TypedProperties prop = typedPropertiesFactory.reload(propFile);
                currentParams.put(engineName, prop);
            } catch (Exception ex) {
                String msg = ex.getMessage();
                if (msg != null) {
                    CommonUiUtils.notifyError(msg);
                    logger.error(msg, ex);
                } else {
                    CommonUiUtils.notifyError("Cannot read properties file for " + engineName);
                    logger.error("Failed to read properties file for " + engineName, ex);

                }
                return;
            }
            
            Map<String, String> filteredProperties = new HashMap<>();
            for (String key : all.stringPropertyNames()) {
                boolean add = true;

                ParameterMetaData param = map.get(key);
                
                // Keys not matching the filter text are dropped first.
                if (add && CommonUiUtils.isFilteredOut(key, filterValue)) {
                    add = false;
                }
                // With the checkbox ticked, a key is kept only if the file sets it to something
                // other than its default. For example, with a default of "10", a file value of
                // "10" is hidden, "20" is shown, and a key absent from the file is hidden.
                if (add && showNonDefaultCheckbox.getValue()
                        && (currentParams.get(engineName).get(key) == null || (param != null && param.getDefaultValue().equals(currentParams.get(engineName).get(key))))) {
                    add = false;
                }
                // Parameters marked as database-overridable are never listed on this screen.
                if (add && param != null && param.isDatabaseOverridable()) {
                    add = false;
                }
                if (add) {
                	String value = all.get(key);
                	// A value present in the file wins over the engine's effective value.
                	if (currentParams.get(engineName).containsKey(key)) {
                		value = currentParams.get(engineName).get(key);
                	}
                    filteredProperties.put(key, value);
                }
            }

            // The `TreeSet` orders rows alphabetically by key.
            for (String key : new TreeSet<>(filteredProperties.keySet())) {
            	ParameterMetaData p = map.get(key);
                
            	// Keys with no metadata get no row, since the row and the edit popup both need it.
            	if (p != null) {
                
	                final ParameterMetaData param = p;
	                
	                // Stays null when the user lacks write privilege, so the row shows without an
	                // Edit button.
	                Button paramComponent = null;
	                if (controller.getConsoleUser().hasPrivilegeWrite("Startup Parameters Screen")) {
	                    Button button = UiUtils.createLinkButton(controller.getMessage("Edit"));
	                    button.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
	                        // The anonymous subclass redirects the popup's reads and writes to the
	                        // properties file and the in-memory maps.
	                        ParameterEditPopup window = new ParameterEditPopup(controller, param, "ALL", "ALL") {
	
	                            private static final long serialVersionUID = 1L;
	
	                            @Override
	                            public void refresh(TypedProperties oldParams, TypedProperties newParams, String value) {
	                            	// Only the first edit records the pre-edit snapshot, so
	                            	// `originalParams` keeps the state from before any change in
	                            	// this panel.
	                            	if (!originalParams.containsKey(engineName)) {
	                            		originalParams.put(engineName, oldParams);
	                            	}
	                            	currentParams.put(engineName, newParams);
	                            	setRestartRequired(!currentParams.equals(originalParams));
	                                // Rebuilds the grid, which also rereads the file that
	                                // `setParameter` just saved.
	                                StartupParameterPanel.this.onRefresh();
	                            }
	                            
	                            @Override
	                            public TypedProperties getParameters() {
	                                return currentParams.get(engineName);
	                            }
	                            
	                            /* This has been overriden to write directly to properties files.
	                             */
	                            @Override
	                            public void setParameter(String key, Object value, boolean encrypted) {
	                        		// This local shadows the panel field and is taken from the
	                        		// engine again.
	                        		String engineName = controller.getSymmetricEngine().getEngineName();
	                            	File propFile = PropertiesUtil.findPropertiesFileForEngineWithName(engineName, parameterService.getReplacementValues());
	            	                // A missing or read-only file only produces a notification and
	            	                // a log entry. The callback disables the popup's cancel
	            	                // shortcut while the notification is open.
	            	                if (propFile == null) {
	            	                    CommonUiUtils.notifyError("Cannot open or find properties file for " + engineName, opened -> enableCancelShortcut(!opened));
	            	                    logger.error("Failed to open or find properties file for " + engineName);
	            	                } else if (!propFile.canWrite()) {
	            	                    CommonUiUtils.notifyError("Cannot write to properties file for " + engineName, opened -> enableCancelShortcut(!opened));
	            	                    logger.error("Failed to write to properties file for " + engineName);
	            	                } else {
		            	                try {
		            	                	ITypedPropertiesFactory typedPropertiesFactory = PropertiesUtil.createTypedPropertiesFactory(propFile, null);
		            	                	TypedProperties prop = typedPropertiesFactory.reload(propFile);
		            	                	// Assigns the popup's inherited `oldParams` and
		            	                	// `newParams` fields: a copy of the file before the
		            	                	// change, and the changed properties.
		            	                	oldParams = new TypedProperties(prop);
		            	                	// A null value removes the key from the file, so the
		            	                	// parameter falls back to its default.
		            	                	if (value == null) {
		            	                		prop.remove(key);
		            	                	} else {
		            	                		if (encrypted) {
		            	                			// Encrypted values are stored as "enc:" followed by
		            	                			// the security service's encryption of the text.
		            	                			value = "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt((String) value);
		            	                		}
		                    	                prop.put(key, value);
		            	                	}
		            	                	newParams = prop;
		            	                	typedPropertiesFactory.save(prop, propFile, "Updated by SymmetricDS");
		            	                } catch (IOException ex) {
		                                    String msg = ex.getMessage();
		                                    if (msg != null) {
		                                        CommonUiUtils.notifyError(msg, opened -> enableCancelShortcut(!opened));
		                                        logger.error(msg, ex);
		                                    } else {
		                                        CommonUiUtils.notifyError("Cannot read properties file for " + engineName, opened -> enableCancelShortcut(!opened));
		                                        logger.error("Failed to read properties file for " + engineName, ex);
		
		                                    }
	            	                	}
	                        		}
	                            }
	                        };
	                        window.open();
	                    });
	                    paramComponent = button;
	                }
	                
	                items.add(new ParameterRow(param, paramComponent, filteredProperties.get(key)));
            	}
            }
            grid.setItems(items);
        }
    }
    /**
     * The banner shows whenever a restart is required, but the button only when also running
     * standalone. `restartButton` is only created in the full branch of `init`.
     */
    public void setRestartRequired(boolean isRestartRequired) {
        restartButton.setVisible(isRestartRequired && controller.isRunningStandalone());
        restartPanel.setVisible(isRestartRequired);
    }

}
