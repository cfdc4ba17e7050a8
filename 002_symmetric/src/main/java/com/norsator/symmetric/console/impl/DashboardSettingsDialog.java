/*
 * Builds a Vaadin settings dialog for choosing which dashboard panels appear and how large each
 * one is. The dialog offers preset views and an editable list of DashboardOptionLayout rows held
 * in customPanelsLayout. That list starts from the stored "ui_dashboard_layout" context value, or
 * from DashboardScreen defaults when nothing is stored. Any change to the rows can call
 * refreshPreview, which rebuilds a scaled preview beside the list; the loading flag suppresses
 * those calls during bulk rebuilds. OK joins the rows into one comma-separated string, saves it
 * through the engine's context service, closes the dialog and asks the controller to refresh the
 * dashboard.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.impl.DashboardOptionLayout.PanelOption;
import com.norsator.symmetric.console.impl.DashboardOptionLayout.PanelSize;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.vaadin.ui.common.TabSheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DashboardSettingsDialog extends BaseDialog {

	private static final long serialVersionUID = 1L;
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Only saveLayout uses this list. It is cleared and refilled on each save, so it holds only
	 * the last saved selection.
	 */
	private List<PanelOption> options = new ArrayList<PanelOption>();

	/**
	 * Every child must be a DashboardOptionLayout, because refreshPreview casts each child without
	 * checking and a different component would throw ClassCastException.
	 */
	private VerticalLayout customPanelsLayout;
	
	private HorizontalLayout editorLayout;
	
	/**
	 * refreshPreview replaces this reference with a new FlexLayout on each run, so code that holds
	 * the old reference does not see later previews.
	 */
	FlexLayout previewLayout = new FlexLayout();
	
	/**
	 * Starts true so that refreshPreview does nothing while the constructor is still filling the
	 * rows from stored settings.
	 */
	boolean loading = true;

	public DashboardSettingsDialog(IUIController controller) {
		super(controller, "Settings");
		setWidth("1000px");
		setHeight("750px");
		setResizable(true);
		setCloseOnEsc(true);
		setCloseOnOutsideClick(true);
		
		final VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setMargin(false);
		mainLayout.setWidthFull();
		mainLayout.setClassName("dialog-content");

		Scroller mainPanel = new Scroller();
		mainPanel.setHeight("220px");
		mainPanel.setWidthFull();
		mainLayout.add(mainPanel);
		mainLayout.expand(mainPanel);
		
		TabSheet settingsTabs = new TabSheet();
		mainPanel.setContent(settingsTabs);

		VerticalLayout dashboardTab = new VerticalLayout();
		dashboardTab.setMargin(false);
		dashboardTab.setSpacing(false);
		settingsTabs.add(dashboardTab, "Dashboard");

		Span presetSpan = new Span("Select from Preset Views");
		presetSpan.addClassName("info-secondary-header");
		
		dashboardTab.add(presetSpan);
		dashboardTab.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, presetSpan);

		PanelSize m = PanelSize.MINI;
		PanelSize mi = PanelSize.MICRO;
		PanelSize sm = PanelSize.SMALL;

		// Each preset pairs names and sizes by index. Every sizes array here is the same length as
		// its names array.
		HorizontalLayout presetDefault = createPreset("Default", "Recommended layout",
				new String[] {"Health", "Speed", "Throughput", "Node Status", "Shortcuts", "Recent", "Outgoing", "Incoming"},
				new PanelSize[] {mi, mi, sm, sm, mi, sm, m, m});

		HorizontalLayout presetOutgoing = createPreset("Outgoing", "For unidirectional source nodes",
				new String[] {"Health", "Speed", "Recent", "Node Status", "Shortcuts", "Throughput", "Outgoing"},
				new PanelSize[] {mi, mi, sm, sm, mi, sm, PanelSize.MEDIUM});

		HorizontalLayout presetIncoming = createPreset("Incoming", "For unidirectional target nodes",
				new String[] {"Health", "Speed", "Recent", "Node Status", "Shortcuts", "Throughput", "Incoming"},
				new PanelSize[] {mi, mi, sm, sm, mi, sm, PanelSize.MEDIUM});

		HorizontalLayout presetSimple = createPreset("Simple", "Simple dashboard",
				new String[] {"Node Status", "Throughput", "Recent", "Outgoing", "Incoming"},
				new PanelSize[] {PanelSize.MEDIUM, PanelSize.MEDIUM, sm, sm, sm});

		HorizontalLayout presetAll = createPreset("All", "All dashboard panels",
				new String[] {"Health", "Speed", "Throughput", "Performance", "Shortcuts", "Recent", "Node Status", "Alerts", "Outgoing", "Incoming", "Unsent"},
				new PanelSize[] {mi, mi, sm, sm, mi, m, sm, m, sm, sm, sm});
		
		HorizontalLayout presetOptionsLayout1 = new HorizontalLayout();
		presetOptionsLayout1.setSizeFull();
		presetOptionsLayout1.addClassName("presets");
		presetOptionsLayout1.addAndExpand(presetDefault, presetOutgoing, presetIncoming);
		
		HorizontalLayout presetOptionsLayout2 = new HorizontalLayout();
		presetOptionsLayout2.setSizeFull();
		presetOptionsLayout2.addClassName("presets");
		presetOptionsLayout2.addAndExpand(presetSimple, presetAll);
		// Makes the "All" preset twice as wide as "Simple" on the second row.
		presetOptionsLayout2.setFlexGrow(2f, presetAll);
		
		dashboardTab.add(presetOptionsLayout1, presetOptionsLayout2);

		HorizontalLayout subHeaderLayout = new HorizontalLayout();
		Span createSpan = new Span("Create Custom Views");
		createSpan.addClassName("info-secondary-header");
		Span previewSpan = new Span("Preview");
		previewSpan.addClassName("info-secondary-header");
		subHeaderLayout.addAndExpand(createSpan, previewSpan);
		subHeaderLayout.setVerticalComponentAlignment(FlexComponent.Alignment.START, createSpan, previewSpan);
		
		dashboardTab.add(subHeaderLayout);

		VerticalLayout customOptionsLayout = new VerticalLayout();
		customOptionsLayout.setWidth("480px");
		customOptionsLayout.getStyle().set("margin-left", "0");
		customOptionsLayout.setSpacing(false);

		editorLayout = new HorizontalLayout();
		
		customPanelsLayout = new VerticalLayout();
		customPanelsLayout.setWidth("480px");
		customPanelsLayout.setDefaultHorizontalComponentAlignment(FlexComponent.Alignment.CENTER);
		customPanelsLayout.setMargin(false);

		// Runs after editorLayout and customPanelsLayout exist, because loading the rows touches
		// customPanelsLayout and may lead to preview work.
		reloadOptions();

		Button add = UiUtils.createIconButton(VaadinIcon.PLUS);
		add.setText("Add");
		add.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
			customPanelsLayout.add(new DashboardOptionLayout(customPanelsLayout, this));
		});

		customOptionsLayout.add(customPanelsLayout, add);
		customOptionsLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, customPanelsLayout, add);

		// Clears the flag only after the initial rows are in place, so the single refreshPreview
		// below builds the first preview.
		loading = false;
		refreshPreview();

		editorLayout.setSizeFull();
		editorLayout.setSpacing(true);
		// previewLayout here is the replacement that refreshPreview just created, not the instance
		// from the field initializer.
		editorLayout.addAndExpand(customOptionsLayout, previewLayout);
		editorLayout.setVerticalComponentAlignment(FlexComponent.Alignment.START, customOptionsLayout, previewLayout);
		
		dashboardTab.add(editorLayout);
		
		HorizontalLayout bottomLayout = new HorizontalLayout();
		bottomLayout.setWidthFull();

		HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.setSpacing(true);
		
		Button closeButton = new Button(controller.getMessage("Close"), (ComponentEventListener<ClickEvent<Button>>) click -> close());
		closeButton.addClickShortcut(Key.ESCAPE);

		// Enter saves and Escape closes. Escape also closes through setCloseOnEsc.
		Button okButton = UiUtils.createPrimaryButton(controller.getMessage("OK"), (ComponentEventListener<ClickEvent<Button>>) click -> saveLayout(controller));
		okButton.addClickShortcut(Key.ENTER);
		
		buttonLayout.add(closeButton, okButton);
		
		bottomLayout.add(buttonLayout);
		mainLayout.add(bottomLayout);
		bottomLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, buttonLayout);

		addAndExpand(mainLayout);
	}
	
	/**
	 * The click handler reads panels[i] and sizes[i] for every index of panels, so sizes must be
	 * at least as long as panels or an ArrayIndexOutOfBoundsException is thrown. The handler sets
	 * loading to true while it swaps the rows, so any preview refresh requested during the swap is
	 * skipped and exactly one refresh runs at the end.
	 */
	public HorizontalLayout createPreset(String name, String description, String[] panels, PanelSize[] sizes) {
		HorizontalLayout preset = new HorizontalLayout();
		preset.add(DashboardPanel.createInfoHeader(name, new Span(description), new Icon(VaadinIcon.SPLIT_H)));
		preset.setSpacing(true);
		preset.addClickListener((ComponentEventListener<ClickEvent<HorizontalLayout>>) event -> {
			setLoading(true);
			customPanelsLayout.removeAll();
			for (int i = 0; i < panels.length; i++) {
				customPanelsLayout.add(new DashboardOptionLayout(customPanelsLayout, panels[i], sizes[i], this));
			}
			setLoading(false);
			refreshPreview();
		});
		return preset;
	}

	/**
	 * Does nothing while loading is true. The first pass adds up the size units of all rows to
	 * work out the preview height. The second pass adds one label per row, sized in proportion to
	 * its units.
	 */
	public void refreshPreview() {
		if (!loading) {
			Iterator<Component> iterator = customPanelsLayout.getChildren().iterator();
			int totalRows = 0;
			while (iterator.hasNext()) {
				DashboardOptionLayout option = (DashboardOptionLayout) iterator.next();
				totalRows = totalRows + option.toOption().getSize2().getSize();
			}

			// twelve size units fill one preview row
			try {
				// Rounds up to whole rows. For example, a total of 25 units gives (25 + 11) / 12 =
				// 3 rows, so the preview height is 300px.
				totalRows = (totalRows + 11) / 12;
			} catch (Exception e) {
			}
			
			// Removes the old preview before adding a new one, so editorLayout never shows two
			// previews at once.
			editorLayout.remove(previewLayout);
			
			previewLayout = new FlexLayout();
			previewLayout.setSizeFull();
			previewLayout.setHeight((100 * totalRows) + "px");
			// 396px equals 12 units times 33px, so a row of labels totalling twelve units fills
			// exactly one line before the flex layout wraps.
			previewLayout.setWidth("396px");
			previewLayout.getStyle().set("margin-left", "0");
			previewLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
			previewLayout.setAlignItems(FlexComponent.Alignment.CENTER);
			
			editorLayout.add(previewLayout);

			iterator = customPanelsLayout.getChildren().iterator();
			while (iterator.hasNext()) {
				DashboardOptionLayout option = (DashboardOptionLayout) iterator.next();
				PanelOption panelOption = option.toOption();
				Span span = new Span(panelOption.getName()); 
				span.getElement().getThemeList().add("font-size-xs");
				span.setWidth((panelOption.getSize2().getSize() * 33) + "px");
				span.setHeight("20px");
				previewLayout.add(span);
			}
		}
	}

	/**
	 * Discards all current rows and rebuilds them from the stored settings, or from the defaults
	 * when none are stored.
	 */
	public void reloadOptions() {
		customPanelsLayout.removeAll();
		List<DashboardOptionLayout> options = loadSelectedOptions();

		for (DashboardOptionLayout option : options) {
			customPanelsLayout.add(option);
		}
	}

	/**
	 * A missing engine or a failed read falls back to DashboardScreen.defaultLayoutOptions().
	 * Entries are separated by commas, and each entry must split on "-" into exactly two parts. An
	 * entry with a different number of parts, such as a name containing a hyphen, is dropped.
	 */
	private List<DashboardOptionLayout> loadSelectedOptions() {
		String currentPanelOptions = null;
		if (controller.getSymmetricEngine() != null) {
			try {
				currentPanelOptions = controller.getSymmetricEngine().getContextService()
						.getString("ui_dashboard_layout");
			} catch (Exception e) {
				logger.warn("Could not read dashboard settings", e);
			}
		}
		if (currentPanelOptions == null) {
			currentPanelOptions = DashboardScreen.defaultLayoutOptions();
		}
		List<DashboardOptionLayout> selectedOptions = new ArrayList<DashboardOptionLayout>();
		for (String panelOption : currentPanelOptions.split(",")) {
			String[] options = panelOption.split("-");
			if (options.length == 2) {
				DashboardOptionLayout layout = new DashboardOptionLayout(customPanelsLayout, this);
				layout.setPanel(options[0]);
				// When no size's toString matches the stored text, setSize is never called and the
				// row keeps whatever size DashboardOptionLayout sets by default.
				for (PanelSize size : DashboardOptionLayout.getSizes()) {
					if (size.toString().equals(options[1])) {
						layout.setSize(size);
					}
				}
				selectedOptions.add(layout);
			}
		}
		return selectedOptions;
	}

	/**
	 * Unlike refreshPreview, this method skips any child that is not a DashboardOptionLayout. Each
	 * option's string form becomes one comma-separated entry of the saved value.
	 */
	protected void saveLayout(IUIController controller) {
		options.clear();
		for (int c = 0; c < customPanelsLayout.getComponentCount(); c++) {
			Component optionLayout = customPanelsLayout.getComponentAt(c);
			if (optionLayout instanceof DashboardOptionLayout) {
				options.add(((DashboardOptionLayout) optionLayout).toOption());
			}
		}
		String contextValue = StringUtils.join(options, ',');
		// Without an engine nothing is saved, but the dialog still closes and the dashboard is
		// still refreshed.
		if (controller.getSymmetricEngine() != null) {
			controller.getSymmetricEngine().getContextService().save("ui_dashboard_layout",
					contextValue);
		}
		close();
		controller.refreshDashboard();
	}

	public boolean isLoading() {
		return loading;
	}

	/**
	 * Callers that add or change several rows at once should set this to true first, then set it
	 * to false and call refreshPreview.
	 */
	public void setLoading(boolean isLoading) {
		this.loading = isLoading;
	}

}
