/*
 * Wizard step where the user picks how many tables to load and what to do to the target tables
 * beforehand. The constructor seeds both radio groups and the custom SQL field from the shared
 * load context, and listeners show the channel box or the SQL field as the choices change.
 * getNextScreen and saveAndFinish both run prepareNextScreen, which writes the choices back into
 * the context and builds either the summary step or the table selection screen. Next, finish and
 * skip are always allowed.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.textfield.TextField;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.ui.common.ConsoleController;

public class CriteriaScreen extends AbstractWizardScreen implements WizardScreen2 {

    private static final long serialVersionUID = 1L;
    
    final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * These strings are both the radio labels and the values prepareNextScreen compares, so
     * editing one changes the display and the branch matching together.
     */
    public static final String ALL_TABLES_OPTION = "All Tables";
    public static final String ALL_TABLES_FOR_CHANNEL_OPTION = "All Tables for Channel";
    public static final String ALL_TABLES_FOR_RELOAD_CHANNEL_OPTION = "All Tables for Reload Channel";
    public static final String SELECT_SPECIFIC_TABLES_OPTION = "Select Specific Tables";
    
    /**
     * The chosen string is stored as the context's before option and fed straight back into
     * setValue when the screen is rebuilt, so it must stay one of these items.
     */
    public static final String NOTHING_BEFORE_LOAD_OPTION = "Nothing, just send the data.";
    public static final String CREATE_OR_ALTER_TABLES_OPTION = "Create table(s) or alter them to match the source.";
    public static final String TRUNCATE_TABLES_OPTION = "Truncate the table(s).";
    public static final String PURGE_TABLES_OPTION = "Purge data in the table(s). (initial load delete or delete all)";
    public static final String CUSTOM_SQL_OPTION = "Run custom SQL for each table.";
    
    private RadioButtonGroup<String> tableScopeGroup;
    private RadioButtonGroup<String> beforeLoadGroup;
    private TextField customSqlField;
    
    /**
     * Created at field initialisation so the scope listener can fill it; it is shown only for the
     * two channel scopes.
     */
    private ComboBox<String> channelComboBox = new ComboBox<>();

    public CriteriaScreen(DataLoadWizard loadDataWizard, ConsoleController controller, DataLoadContext properties, boolean isEntry) {
        super(loadDataWizard, controller, "Choose the criteria for this load.", "", properties);
        
        channelComboBox.setVisible(false);   
        channelComboBox.setWidth("12em");
        
        Span loadOptionsSpan = new Span("How many tables would you like to load?");
        tableScopeGroup = new RadioButtonGroup<String>();
        tableScopeGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        tableScopeGroup.setItems(ALL_TABLES_OPTION, SELECT_SPECIFIC_TABLES_OPTION, ALL_TABLES_FOR_CHANNEL_OPTION, ALL_TABLES_FOR_RELOAD_CHANNEL_OPTION);
        // A null or true fullLoad preselects All Tables; false preselects Select Specific Tables,
        // so an earlier channel choice reopens as specific tables with the channel box hidden.
        if (properties.getFullLoad() == null || properties.getFullLoad()) {
            tableScopeGroup.setValue(ALL_TABLES_OPTION);
        } else {
            tableScopeGroup.setValue(SELECT_SPECIFIC_TABLES_OPTION);
        }
        // Registered after the initial setValue, so building the screen does not load channels;
        // the list is fetched only when the user changes the scope.
        tableScopeGroup.addValueChangeListener(e -> {
        	String option = tableScopeGroup.getValue();
            if (option.equals(ALL_TABLES_FOR_CHANNEL_OPTION) || option.equals(ALL_TABLES_FOR_RELOAD_CHANNEL_OPTION)) {
                // The boolean is true only for the reload-channel option; sort(null) sorts in
                // place by natural order, so the returned list has to be modifiable.
                List<String> channels = ChannelListPanel.listChannelIdsByReload(controller.getSymmetricEngine(), option.equals(ALL_TABLES_FOR_RELOAD_CHANNEL_OPTION));
                channels.sort(null);
                channelComboBox.setItems(channels);
                if (channels.size() > 0) {
                    channelComboBox.setValue(channels.get(0));
                    channelComboBox.setEnabled(true);
                } else {
                	// With no channels the box is disabled and holds an empty string, which
                	// prepareNextScreen would then store as the selected channel.
                	channelComboBox.setValue("");
                    channelComboBox.setEnabled(false);
                }
                channelComboBox.setVisible(true);
            } else {
                channelComboBox.setVisible(false);
            }
        });
        
        Span spacer = new Span();
        // Expanded below so it absorbs the free height and pushes the before-load options toward
        // the bottom.
        spacer.setHeightFull();

        Span beforeOptionsSpan = new Span("What should be done before loading the target data?");

        beforeLoadGroup = new RadioButtonGroup();
        beforeLoadGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        beforeLoadGroup.setItems(NOTHING_BEFORE_LOAD_OPTION, CREATE_OR_ALTER_TABLES_OPTION, PURGE_TABLES_OPTION, TRUNCATE_TABLES_OPTION, CUSTOM_SQL_OPTION);
        if (properties.getBeforeOption() != null) {
            beforeLoadGroup.setValue(properties.getBeforeOption());
        } else {
            beforeLoadGroup.setValue(NOTHING_BEFORE_LOAD_OPTION);
        }
        // The lambda reads customSqlField, which is assigned further down; it only runs on later
        // user changes, after the constructor has set the field.
        beforeLoadGroup.addValueChangeListener(e -> {
            String option = beforeLoadGroup.getValue();
            if (option.equals(CUSTOM_SQL_OPTION)) {
                customSqlField.setVisible(true);
            } else {
                customSqlField.setVisible(false);
            }
        });
        
        customSqlField = new TextField();
        customSqlField.setWidth("400px");
        
        // Initial visibility is set here because the listener does not fire for the value set
        // before it was added.
        if (CUSTOM_SQL_OPTION.equals(properties.getBeforeOption())) {
            customSqlField.setVisible(true);
        } else {
            customSqlField.setVisible(false);
        }
        
        // Stored custom SQL takes precedence; otherwise the engine parameter
        // initial.load.delete.first.sql is used, with null replaced by an empty string.
        if (StringUtils.isEmpty(properties.getCustomBeforeSql())) {
            String beforeSqlDefault = controller.getSymmetricEngine().getParameterService().getString("initial.load.delete.first.sql");
            customSqlField.setValue(beforeSqlDefault == null ? "" : beforeSqlDefault);
        } else {
            customSqlField.setValue(properties.getCustomBeforeSql());
        }
        
        VerticalLayout vLayout = new VerticalLayout();
        vLayout.setSpacing(false);
        vLayout.getStyle().set("margin", "0 0 0 16px");
        vLayout.getStyle().set("padding-bottom", "0");
        vLayout.add(loadOptionsSpan, tableScopeGroup, channelComboBox,
                spacer,
                beforeOptionsSpan, beforeLoadGroup, this.customSqlField);
        vLayout.expand(spacer);
        addAndExpand(vLayout);
    }

    @Override
    public boolean isSummaryScreen() {
        return false;
    }

    @Override
    public boolean isNextAllowed() {
        return true;
    }
    
    @Override
    public boolean isFinishAllowed() {
        return true;
    }

    @Override
    public boolean isSkippable() {
    	return true;
    }
    
    @Override
    public boolean isValidForNext() {
        return true;
    }
    
    @Override
    public boolean saveAndFinish() {
    	// The built screen is discarded; the call is made only for its side effect of saving the
    	// choices into the context.
    	prepareNextScreen(null);
    	return true;
    }
    
    @Override
    public WizardScreen2 getNextScreen() {
    	// Each call builds a new screen instance from the current field values.
    	return prepareNextScreen(null);
    }
    
    public WizardScreen2 prepareNextScreen(WizardScreen2 nextScreen) {
        properties.setBeforeOption(beforeLoadGroup.getValue());
        // Custom SQL is kept only while the custom option is chosen; any other option clears it so
        // earlier text does not reach later steps.
        if (CUSTOM_SQL_OPTION.equals(properties.getBeforeOption())) {
            properties.setCustomBeforeSql(customSqlField.getValue());
        } else {
            properties.setCustomBeforeSql((String) null);
        }
        // All Tables sets fullLoad true with no channel and goes to the summary; either channel
        // scope sets fullLoad false, stores the combo value and also goes straight to the summary;
        // Select Specific Tables clears the channel and opens table selection.
        if (tableScopeGroup.getValue().equals(ALL_TABLES_OPTION)) {
            properties.setFullLoad(true);
            properties.setChannelSelected(null);
            nextScreen = new LoadDataSummaryStep(getWizard(), controller, properties);
        } else if (tableScopeGroup.getValue().equals(ALL_TABLES_FOR_CHANNEL_OPTION) || tableScopeGroup.getValue().equals(ALL_TABLES_FOR_RELOAD_CHANNEL_OPTION)){
            properties.setFullLoad(false);
            properties.setChannelSelected(channelComboBox.getValue());
            nextScreen = new LoadDataSummaryStep(getWizard(), controller, properties);
        } else {
            properties.setFullLoad(false);
            properties.setChannelSelected(null);
            nextScreen = new TableSelectScreen(getWizard(), controller, properties);
        }
        return nextScreen;
    }
  

}
