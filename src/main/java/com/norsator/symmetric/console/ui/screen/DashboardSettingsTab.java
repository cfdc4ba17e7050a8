/*
 * Builds the dashboard settings tab: preset cards, an editable list of panel rows (each a panel
 * name with a size), and a scaled preview of how those rows wrap. Rows are loaded from the
 * engine's context value "ui_dashboard_layout", or from DashboardScreen's default layouts when
 * none can be read, and save() writes the edited list back to that key. Clicking a preset or Add
 * replaces or extends the rows and then rebuilds the preview. The isLoading flag keeps
 * refreshPreview from running while rows are replaced in bulk, so the preview is built once the
 * list is complete.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.screen.dashboard.AbstractDashboardPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.DashboardOptionLayout;
import com.norsator.symmetric.console.ui.screen.dashboard.DashboardOptionLayout.DashboardOption;
import com.norsator.symmetric.console.ui.screen.dashboard.DashboardOptionLayout.PanelSize;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.FlexLayout.FlexWrap;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings tab for choosing, previewing and saving the panels shown on the dashboard.
 */
public class DashboardSettingsTab extends VerticalLayout implements ISettingsTab {
	
	private static final long serialVersionUID = 1L;
	
	public static final String DASHBOARD_SETTINGS = "Dashboard Settings";

    /** The log. */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /** The controller. */
    private IUIController controller;
    
    /**
     * Dialog that hosts this tab; save() uses it to switch the dialog's keyboard shortcuts off
     * while the duplicate-panel notification is open.
     */
    private SettingsDialog dialog;
    
    /**
     * Holds one DashboardOptionLayout per chosen panel; refreshPreview casts every child to that
     * type, so only such rows should be added here.
     */
    private VerticalLayout selectedOptionsLayout;
    private HorizontalLayout optionsWrapperLayout;
    /**
     * Replaced by a new FlexLayout on each refresh rather than cleared, so a reference to it taken
     * earlier no longer points at the shown preview after refreshPreview.
     */
    FlexLayout previewLayout = new FlexLayout();
    
    /**
     * Starts true so that refreshPreview does nothing during construction until the option list
     * and the wrapper layout exist.
     */
    boolean isLoading = true;

    /**
     * Instantiates a new dashboard settings tab.
     *
     * @param controller the controller
     * @param dialog the settings dialog
     */
    public DashboardSettingsTab(IUIController controller, SettingsDialog dialog) {
    	this.controller = controller;
    	this.dialog = dialog;
    	this.setMargin(false);
    	this.setSpacing(false);
    	Span presetSpan = new Span("Select from Preset Views");
    	presetSpan.addClassName("info-secondary-header");
    	this.add(presetSpan);
    	this.setHorizontalComponentAlignment(Alignment.CENTER, presetSpan);
    	// Each preset pairs panel names with sizes by index, so both arrays must keep the same
    	// length when a preset is edited.
    	HorizontalLayout presetMonitored = buildPreset("Monitored", "Monitor remote nodes", new String[] {"Setup", "Monitor Summary", "Group Summary", "Node Summary"}, new PanelSize[] {PanelSize.MICRO, PanelSize.MEDIUM, PanelSize.SMALL, PanelSize.LARGE});
		HorizontalLayout presetDefault = buildPreset("Default", "Recommended layout", new String[] {"Health", "Speed", "Throughput", "Node Status", "Setup", "Recent", "Outgoing", "Incoming"}, new PanelSize[] {PanelSize.MICRO, PanelSize.MICRO, PanelSize.SMALL, PanelSize.SMALL, PanelSize.MICRO, PanelSize.SMALL, PanelSize.MINI, PanelSize.MINI});
		HorizontalLayout presetOutgoing = buildPreset("Outgoing", "Unidirectional source nodes", new String[] {"Health", "Speed", "Recent", "Node Status", "Setup", "Throughput", "Outgoing"}, new PanelSize[] {PanelSize.MICRO, PanelSize.MICRO, PanelSize.SMALL, PanelSize.SMALL, PanelSize.MICRO, PanelSize.SMALL, PanelSize.MEDIUM});
		HorizontalLayout presetIncoming = buildPreset("Incoming", "Unidirectional target nodes", new String[] {"Health", "Speed", "Recent", "Node Status", "Setup", "Throughput", "Incoming"}, new PanelSize[] {PanelSize.MICRO, PanelSize.MICRO, PanelSize.SMALL, PanelSize.SMALL, PanelSize.MICRO, PanelSize.SMALL, PanelSize.MEDIUM});
		HorizontalLayout presetSimple = buildPreset("Simple", "Simple dashboard", new String[] {"Node Status", "Throughput", "Recent", "Outgoing", "Incoming"}, new PanelSize[] {PanelSize.MEDIUM, PanelSize.MEDIUM, PanelSize.SMALL, PanelSize.SMALL, PanelSize.SMALL});
		HorizontalLayout presetAll = buildPreset("All", "All dashboard panels", new String[] {"Health", "Speed", "Throughput", "Performance", "Setup", "Recent", "Node Status", "Alerts", "Outgoing", "Incoming", "Unsent"}, new PanelSize[] {PanelSize.MICRO, PanelSize.MICRO, PanelSize.SMALL, PanelSize.SMALL, PanelSize.MICRO, PanelSize.MINI, PanelSize.SMALL, PanelSize.MINI, PanelSize.SMALL, PanelSize.SMALL, PanelSize.SMALL});
    	HorizontalLayout presetOptionsLayout1 = new HorizontalLayout();
    	presetOptionsLayout1.setSizeFull();
    	presetOptionsLayout1.addClassName("presets");
    	presetOptionsLayout1.addAndExpand(presetDefault, presetOutgoing, presetIncoming);
    	HorizontalLayout presetOptionsLayout2 = new HorizontalLayout();
    	presetOptionsLayout2.setSizeFull();
    	presetOptionsLayout2.addClassName("presets");
    	presetOptionsLayout2.addAndExpand(presetMonitored, presetSimple, presetAll);
    	// Gives the All card twice the flex share of the other cards in its row, since it lists
    	// eleven panels.
    	presetOptionsLayout2.setFlexGrow(2, presetAll);
    	this.add(presetOptionsLayout1, presetOptionsLayout2);
    	
    	HorizontalLayout subHeaderLayout = new HorizontalLayout();    	
    	Span createSpan = new Span("Create Custom Views");
    	createSpan.addClassName("info-secondary-header");
    	Span previewSpan = new Span("Preview");
    	previewSpan.addClassName("info-secondary-header");
    	subHeaderLayout.addAndExpand(createSpan, previewSpan);
    	subHeaderLayout.setVerticalComponentAlignment(Alignment.START, createSpan, previewSpan);
    	this.add(subHeaderLayout);
    	
    	VerticalLayout customOptionsLayout = new VerticalLayout();
    	customOptionsLayout.setWidth("480px");
    	customOptionsLayout.getStyle().set("margin-left", "0");
    	customOptionsLayout.setSpacing(false);
    	
    	optionsWrapperLayout = new HorizontalLayout();
    	selectedOptionsLayout = new VerticalLayout();
    	selectedOptionsLayout.setWidth("480px");
    	selectedOptionsLayout.setDefaultHorizontalComponentAlignment(Alignment.CENTER);
    	selectedOptionsLayout.setMargin(false);
    	// Fills the rows from the stored settings while isLoading is still true, so no preview is
    	// attempted before optionsWrapperLayout is fully set up.
    	updateSelectedOptions();
    	Button add = UiUtils.createIconButton(VaadinIcon.PLUS);
    	add.setText("Add");
    	add.addClickListener(e -> {
    		// Appends a row built with the two-argument constructor, then rebuilds the preview so
    		// it includes the new row.
    		selectedOptionsLayout.add(new DashboardOptionLayout(selectedOptionsLayout, this));
    		refreshPreview();
    	});
		customOptionsLayout.add(selectedOptionsLayout, add);
		customOptionsLayout.setHorizontalComponentAlignment(Alignment.CENTER, selectedOptionsLayout, add);
    	// Loading ends here so that the following refreshPreview call actually builds the first
    	// preview.
    	isLoading = false;
    	refreshPreview();
		optionsWrapperLayout.setSizeFull();
		optionsWrapperLayout.setSpacing(true);
		// refreshPreview has already added previewLayout; adding it again with the options column
		// moves it to the right of that column and lets both columns expand.
		optionsWrapperLayout.addAndExpand(customOptionsLayout, previewLayout);
		optionsWrapperLayout.setVerticalComponentAlignment(Alignment.START, customOptionsLayout, previewLayout);
		this.add(optionsWrapperLayout);
    	
    }
    
    /**
     * Creates a clickable preset card. A click replaces every row with panels[i] at sizes[i], so
     * sizes needs at least panels.length entries. It then saves any given parameters through the
     * engine's parameter service under DASHBOARD_SETTINGS and rebuilds the preview.
     */
    public HorizontalLayout buildPreset(String name, String description, String[] panels, PanelSize[] sizes, Map<String, Object> parameters) {
    	HorizontalLayout preset = new HorizontalLayout();
		preset.add(AbstractDashboardPanel.buildHeader(name, new Span(description), new Icon(VaadinIcon.SPLIT_H)));
		preset.setSpacing(true);
		preset.setSizeFull();
		preset.addClickListener(e -> {
			// Holding isLoading true while the rows are swapped keeps refreshPreview from running
			// against a half-built list; the single refresh comes at the end.
			setLoading(true);
			selectedOptionsLayout.removeAll();
			for (int i = 0; i < panels.length; i++) {
				selectedOptionsLayout.add(new DashboardOptionLayout(selectedOptionsLayout, panels[i], sizes[i], this));
			}
			setLoading(false);
			// With null parameters, as passed by the four-argument overload, nothing is written;
			// otherwise the controller must supply an engine.
			if (parameters != null) {
				IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
				for (Entry<String, Object> entry : parameters.entrySet()) {
					parameterService.saveParameter(entry.getKey(), entry.getValue(), DASHBOARD_SETTINGS);
				}
			}
			refreshPreview();
		});
		return preset;
    }
    
    /**
     * Preset without parameters; all six presets in the constructor use this form.
     */
    public HorizontalLayout buildPreset(String name, String description, String[] panels, PanelSize[] sizes) {
    	return buildPreset(name, description, panels, sizes, null);
    }

    /**
     * Rebuilds the preview from the current rows. It sums the size units of all rows and turns the
     * sum into lines of 12 units. A fresh wrapping FlexLayout, 396px wide, then gets one 20px-high
     * span per panel at 33px per unit, so 12 units fill exactly one line.
     */
    public void refreshPreview() {
		if (!isLoading) {
			Iterator<Component> iterator = selectedOptionsLayout.getChildren().iterator();
			int totalRows = 0;
			while (iterator.hasNext()) {
				DashboardOptionLayout option = (DashboardOptionLayout) iterator.next();
				totalRows += option.getSelectedOption().getSize().getSize();
			}
			try {				
				// Rounds up to whole preview lines of 12 units. A sum of 25 units gives (25 + 11)
				// / 12 = 3 lines, so the height below becomes 300px; 24 units gives exactly 2.
				totalRows = (totalRows + 11) / 12;
			} catch (Exception e) {				
			}
			// The old preview is dropped and a new one is added at the end of the wrapper, which
			// keeps it to the right of the options column.
			optionsWrapperLayout.remove(previewLayout);
			previewLayout = new FlexLayout();
			previewLayout.setSizeFull();
			previewLayout.setHeight((totalRows * 100) + "px");
			previewLayout.setWidth("396px");
			previewLayout.getStyle().set("margin-left", "0");
			previewLayout.setFlexWrap(FlexWrap.WRAP);
			previewLayout.setAlignItems(Alignment.CENTER);
			optionsWrapperLayout.add(previewLayout);
			iterator = selectedOptionsLayout.getChildren().iterator();
			while (iterator.hasNext()) {
				DashboardOption option = ((DashboardOptionLayout) iterator.next()).getSelectedOption();
				Span span = new Span(option.getName());
				span.getElement().getThemeList().add("font-size-xs");
				// Width is 33px per size unit; a 4-unit panel gets 132px, and three such spans
				// fill the 396px line.
				span.setWidth((option.getSize().getSize() * 33) + "px");
				span.setHeight("20px");
				previewLayout.add(span);				
			}
		}
	}
    
	/**
	 * Discards all current rows and rebuilds them from the stored layout string.
	 */
	public void updateSelectedOptions() {
		selectedOptionsLayout.removeAll();
		List<DashboardOptionLayout> options = getSelectedOptions();
    	for (DashboardOptionLayout option : options) {
    		selectedOptionsLayout.add(option);
    	}
	}

	/**
	 * Parses the stored layout: entries are separated by commas, and each must split on "-" into
	 * exactly a panel name and a size name.
	 */
	private List<DashboardOptionLayout> getSelectedOptions() {
		String currentPanelOptions = null;
		if (controller.getSymmetricEngine() != null) {
			try {				

				currentPanelOptions = controller.getSymmetricEngine().getContextService().getString("ui_dashboard_layout");
			} catch (Exception e) {
				log.warn("Could not read dashboard settings", e);
			}
		}
		// Null here means there was no engine, the read failed or no value is stored; all three
		// cases fall back to the default layouts.
		if (currentPanelOptions == null) {
			currentPanelOptions = DashboardScreen.buildDefaultLayouts();
		}
		List<DashboardOptionLayout> selectedOptions = new ArrayList<>();
		for (String panelOption : currentPanelOptions.split(",")) {
			String[] options = panelOption.split("-");
			// Entries with any other number of parts, such as a panel name that contains a hyphen,
			// are skipped without notice.
			if (options.length == 2) {
				DashboardOptionLayout layout = new DashboardOptionLayout(selectedOptionsLayout, this);
				layout.setSelectedPanel(options[0]);
				for (PanelSize size : DashboardOptionLayout.getPanelSizes()) {
					// The size is matched against PanelSize.toString(); when nothing matches, the
					// row keeps the size it was constructed with.
					if (size.toString().equals(options[1])) {
						layout.setSelectedSize(size);
					}
				}
				selectedOptions.add(layout);
			}
		}
		return selectedOptions;
	}

    @Override
    public String getTabName() {
        return "Dashboard";
    }

    @Override
    public boolean save() {
    	List<DashboardOption> selectedOptions = new ArrayList<>();
    	for (int c = 0; c < selectedOptionsLayout.getComponentCount(); c++) {
    		Component optionLayout = selectedOptionsLayout.getComponentAt(c);
    		if (optionLayout instanceof DashboardOptionLayout) {
    			DashboardOption option = ((DashboardOptionLayout) optionLayout).getSelectedOption();
    			if (selectedOptions.stream().anyMatch(selectedOption -> selectedOption.getName().equals(option.getName()))) {
    				// The callback disables the dialog's shortcuts while the notification is open
    				// and restores them when it closes.
    				CommonUiUtils.notify(controller.getMessage("The dashboard can only have one of each type of panel. Remove the duplicate panel(s) and try again."), opened -> dialog.enableShortcuts(!opened));
    				return false;
    			}
				selectedOptions.add(option);
    		}
    	}
		// Each DashboardOption is written through its toString, so that form has to match the
		// name-size format parsed in getSelectedOptions for the layout to load back.
		String contextValue = StringUtils.join(selectedOptions, ',');
    	// Without an engine nothing is stored, yet the dashboard is still refreshed and true is
    	// returned.
    	if (controller.getSymmetricEngine() != null) {
    		controller.getSymmetricEngine().getContextService().save("ui_dashboard_layout", contextValue);
    	}
		controller.refreshDashboard();
		return true;
    }

	public boolean isLoading() {
		return isLoading;
	}

	/**
	 * Callers that set this to true must reset it and then call refreshPreview, or the preview
	 * stays as it was.
	 */
	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

}
