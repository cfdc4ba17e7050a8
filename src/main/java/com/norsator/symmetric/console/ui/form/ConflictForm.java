/*
 * Builds a Vaadin form for editing conflict detection and resolution settings on one or more
 * ConflictNodeGroupLink items, binding each field to a bean property through a Binder. Changing
 * the detection type runs updateResolverOptions, which rebuilds the resolution choices and decides
 * whether the detection expression is required; lastDetect remembers the previous detection type
 * so that switching between the timestamp/version types and the others clears the expression. In
 * single mode, save writes the binder into the edited item or a new one. In bulk mode it copies
 * the chosen fields onto every selected item through saveFieldsToConflict. Both modes then persist
 * through the data loader service and notify formListener, and delete removes every item in
 * itemSet.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.IUIController;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Binder.Binding;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.binder.ValidationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.io.data.writer.Conflict.DetectConflict;
import org.norsator.symmetric.io.data.writer.Conflict.PingBack;
import org.norsator.symmetric.io.data.writer.Conflict.ResolveConflict;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.service.impl.DataLoaderService.ConflictNodeGroupLink;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ConflictForm extends AbstractForm<ConflictNodeGroupLink> {

    private static final long serialVersionUID = 1L;

    protected TextField detectExpression;
    
    /**
     * Read by the detectExpression validator each time it runs, and set by updateResolverOptions:
     * true only while the detection type is USE_TIMESTAMP or USE_VERSION.
     */
    protected boolean requireDetectExpression = false;
    
    protected Select<DetectConflict> detectType;

    protected Select<ResolveConflict> resolveType;
    
    /**
     * Reused across detection changes: updateResolverOptions clears and refills it, then hands it
     * to resolveType.setItems.
     */
    protected List<ResolveConflict> resolveTypeList;

    /**
     * Holds the detection type from before the latest change, because the value-change listener
     * updates it only after updateResolverOptions has run; it starts as USE_CHANGED_DATA to match
     * the initial selection.
     */
    protected DetectConflict lastDetect;
    
    public ConflictForm(IUIController controller, Set<ConflictNodeGroupLink> itemSet, boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void initFields() {
        
        binder = new Binder<ConflictNodeGroupLink>(ConflictNodeGroupLink.class);
        
        TextField conflictId = new TextField();
        conflictId.setId("conflictId");
        conflictId.setClassName("input-long");
        // An empty id fails unless in bulk mode, where blank fields are allowed because only
        // checked fields are applied to the items.
        binder.forField(conflictId).withValidator((String text) -> !text.equals(conflictId.getEmptyValue()) || isBulk,
                controller.getMessage("%s is required.", "Conflict Id")).bind("conflictId");
        conflictId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(conflictId, controller.getMessage("Conflict Id")));

        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        Select<NodeGroupLink> nodeGroupLink = new Select<NodeGroupLink>();
        nodeGroupLink.setItems(configService.getNodeGroupLinks(false));
        nodeGroupLink.setId("nodeGroupLink");
        formatComboBox(nodeGroupLink);
        nodeGroupLink.setWidth("20em");
        nodeGroupLink.setClassName("input-long");
        binder.forField(nodeGroupLink).withValidator((NodeGroupLink n) -> n != null || isBulk,
                controller.getMessage("%s is required.", "Group")).bind("nodeGroupLink");
        nodeGroupLink.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(nodeGroupLink, controller.getMessage("Group Link")));

        detectType = new Select<DetectConflict>();
        detectType.setItems(Arrays.asList(DetectConflict.values()));
        detectType.setId("detectType");
        formatComboBox(detectType);
        detectType.setClassName("input-long");
        // The second validator ignores the selected value and scans the stored items instead,
        // failing if any item uses timestamp or version detection with a blank expression.
        binder.forField(detectType).withValidator((DetectConflict dc) -> dc != null || isBulk,
                controller.getMessage("%s is required.", "Detection Type"))
                .withValidator((dc, vc) -> {
                    for (ConflictNodeGroupLink conflict : itemSet) {
                        if (conflict != null && (conflict.getDetectType() == DetectConflict.USE_TIMESTAMP || 
                                 conflict.getDetectType() == DetectConflict.USE_VERSION)
                        		&& StringUtils.isBlank(conflict.getDetectExpression())) {
                            return ValidationResult.error(
                                    controller.getMessage("Please specify the column to be used in conflict detection and resolution"));
                        }
                    }
                    return ValidationResult.ok();
                }).bind("detectType");    
        // The listener is registered after this default is set, so setting it here does not run
        // updateResolverOptions; lastDetect is set by hand on the next line to match.
        detectType.setValue(DetectConflict.USE_CHANGED_DATA);
        lastDetect = DetectConflict.USE_CHANGED_DATA;
        detectType.setRequiredIndicatorVisible(!isBulk);
        // updateResolverOptions must run before lastDetect is updated, so that it compares the new
        // type against the previous one.
        detectType.addValueChangeListener((event) -> {
        	updateResolverOptions();
        	lastDetect = event.getValue();
        });
        fieldList.add(new FormField(detectType, controller.getMessage("Detection Type")));

        detectExpression = new TextField();
        detectExpression.setId("detectExpression");
        detectExpression.setClassName("input-long");
        // The check on requireDetectExpression happens when validation runs, so the rule follows
        // the current detection type and is not fixed at binding time.
        binder.forField(detectExpression).withValidator((String text) -> !text.equals(detectExpression.getEmptyValue()) || !requireDetectExpression,
                controller.getMessage("Please specify the column to be used in conflict detection and resolution")).bind("detectExpression");
        fieldList.add(new FormField(detectExpression, controller.getMessage("Detection Expression")));

        resolveType = new Select<ResolveConflict>();
        resolveType.setId("resolveType");
        formatComboBox(resolveType);
        resolveType.setClassName("input-long");
        binder.forField(resolveType).withValidator((ResolveConflict rc) -> rc != null || isBulk,
                controller.getMessage("%s is required.", "Resolution Type")).bind("resolveType");
        resolveType.setRequiredIndicatorVisible(!isBulk); 
        fieldList.add(new FormField(resolveType, controller.getMessage("Resolution Type")));

        // This first call comes only after resolveType exists and detectExpression is bound,
        // because the method does nothing while either select is null and it looks up the
        // detectExpression binding; it fills the resolution list and selects NEWER_WINS.
        updateResolverOptions();
        
        Select<PingBack> pingBack = new Select<PingBack>();
        pingBack.setItems(Arrays.asList(PingBack.values()));
        pingBack.setId("pingBack");
        formatComboBox(pingBack);
        pingBack.setClassName("input-long");
        binder.forField(pingBack).withValidator((PingBack pb) -> pb != null || isBulk,
                controller.getMessage("%s is required.", "Ping Back")).bind("pingBack");
        pingBack.setValue(PingBack.REMAINING_ROWS);
        pingBack.setRequiredIndicatorVisible(!isBulk); 
        fieldList.add(new FormField(pingBack, controller.getMessage("Ping Back")));
        
        
        // The fields below are shown only in bulk mode, through setVisible(isBulk).
        advancedFieldList = new ArrayList<>();
        
        /**
         * Target channels exclude config and heartbeat as well as file sync and reload channels.
         */
        List<String> targetChannelIdList = new ArrayList<>();
        String firstChannelId = null;
        
        // Keeps only channels that are neither config nor heartbeat and whose channel has neither
        // the file sync flag nor the reload flag set.
        for (NodeChannel nodeChannel : configService.getNodeChannels(false)) {
            String channelId = nodeChannel.getChannelId();
            if (!channelId.equals("config") && !channelId.equals("heartbeat")) {
            	Channel channel = nodeChannel.getChannel();
            	if (channel.isFileSyncFlag() == false && channel.isReloadFlag() == false) {
	                // The default channel is the first eligible one in iteration order, which need
	                // not be the first entry after the sort below.
	                if (firstChannelId == null) {
	                	firstChannelId = channelId;
	                }
	                targetChannelIdList.add(channelId);
            	}
            }
        }
        // A null comparator sorts the ids in their natural, alphabetical String order.
        targetChannelIdList.sort(null); 
        Select<String> targetChannelId = new Select<String>();
        targetChannelId.setItems(targetChannelIdList);
        targetChannelId.setId("targetChannelId");
        formatComboBox(targetChannelId);
        targetChannelId.setClassName("input-long");
        binder.forField(targetChannelId).bind("targetChannelId");
        targetChannelId.setValue(firstChannelId);
        targetChannelId.setVisible(isBulk);
        advancedFieldList.add(new FormField(targetChannelId, controller.getMessage("Channel")));
        
        TextField targetCatalogName = new TextField();
        targetCatalogName.setId("targetCatalogName");
        targetCatalogName.setClassName("input-long");
        binder.forField(targetCatalogName).bind("targetCatalogName");
        targetCatalogName.setVisible(isBulk);
        advancedFieldList.add(new FormField(targetCatalogName, controller.getMessage("Target Catalog")));

        TextField targetSchemaName = new TextField();
        targetSchemaName.setId("targetSchemaName");
        targetSchemaName.setClassName("input-long");
        binder.forField(targetSchemaName).bind("targetSchemaName");
        targetSchemaName.setVisible(isBulk);
        advancedFieldList.add(new FormField(targetSchemaName, controller.getMessage("Target Schema")));

        TextField targetTableName = new TextField();
        targetTableName.setId("targetTableName");
        targetTableName.setClassName("input-long");
        binder.forField(targetTableName).bind("targetTableName");
        targetTableName.setVisible(isBulk);
        advancedFieldList.add(new FormField(targetTableName, controller.getMessage("Target Table")));

    }
    
    @Override
    protected void generateNewItem() {
        newItem = new ConflictNodeGroupLink();
    }

    /**
     * With saveAsCopy, an existing conflict's form is saved as a new conflict, leaving the selected
     * one unchanged.
     */
    @Override
    public boolean save(boolean saveAsCopy) {
        
        // The whole binder must validate first; otherwise nothing is written or saved and false is
        // returned.
        if (binder.validate().isOk()) {
            IDataLoaderService loaderService = controller.getSymmetricEngine().getDataLoaderService();
            if (!isBulk) {
                ConflictNodeGroupLink conflict;
                if (!newItemFlag && !saveAsCopy) {
                    // if we are not creating, then we are editing an existing item
                    try {
                        // In edit mode the form applies to the first item of itemSet; if writeBean
                        // throws, a notification is shown and execution continues to the save
                        // below.
                        binder.writeBean(itemSet.iterator().next());
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    conflict = itemSet.iterator().next();
                } else {
                    // we are creating and need to bind to the new item to set the fields
                    if (newItem == null) {
                        // newItem is created only on demand, so an item already held in newItem is
                        // reused.
                        generateNewItem();
                    }
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    conflict = newItem;
                }
                // Each saved item is stamped with the current console user's id before it is
                // persisted.
                conflict.setLastUpdateBy(controller.getConsoleUser().getUserId());
                loaderService.save(conflict);
                // A copy counts as a creation: with newItemFlag false and saveAsCopy true the
                // event is "Conflict Created".
                addEvent(newItemFlag || saveAsCopy ? "Conflict Created" : "Conflict Modified", conflict.getConflictId());
                
            } else {
                // Bulk mode skips writeBean and copies the selected field values onto each item by
                // hand, from both the main and the advanced field lists.
                for (ConflictNodeGroupLink conflict : itemSet) {
                    saveFieldsToConflict(fieldList, conflict);
                    saveFieldsToConflict(advancedFieldList, conflict);
                    conflict.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    loaderService.save(conflict);
                }
                // One event covers all saved items and carries the set of their conflict ids.
                addEvent("Conflict Modified", itemSet.stream().map(ConflictNodeGroupLink::getConflictId).collect(Collectors.toSet()));
            }
            
            if (formListener != null) {
                formListener.formSaved();
            }
            
            return true;
            
        } else {
            return false;
        }
    }
    
    /**
     * Copies into the conflict each field whose checkbox is ticked or whose required indicator is
     * visible, choosing the setter by the component id; fields without a checkbox are skipped.
     */
    private void saveFieldsToConflict(List<FormField> fields, ConflictNodeGroupLink conflict) {
        
        for (FormField formField : fields) {
            HasValue<?,?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            // In bulk mode only detectExpression can show the required indicator, when the
            // detection type is USE_TIMESTAMP or USE_VERSION, so its value is then copied even
            // with its checkbox unticked.
            if (checkbox != null && (checkbox.getValue() || field.isRequiredIndicatorVisible()) && field instanceof Component) {
                
                // A component without an id maps to "" and matches no case; conflictId has no
                // case, so bulk saves never change it.
                switch (((Component) field).getId().orElse("")) {
                case "nodeGroupLink":
                    conflict.setNodeGroupLink((NodeGroupLink) field.getValue());
                    break;
                
                case "detectType":
                	conflict.setDetectType((DetectConflict) field.getValue());
                    break;

                case "detectExpression":
                    conflict.setDetectExpression((String) field.getValue());
                    break;

                case "resolveType":
                    conflict.setResolveType((ResolveConflict) field.getValue());
                    break;

                case "pingBack":
                    conflict.setPingBack((PingBack) field.getValue());
                    break;

                case "targetChannelId":
                    conflict.setTargetChannelId((String) field.getValue());
                    break;

                case "targetCatalogName":
                    conflict.setTargetCatalogName((String) field.getValue());
                    break;

                case "targetSchemaName":
                    conflict.setTargetSchemaName((String) field.getValue());
                    break;

                case "targetTableName":
                    conflict.setTargetTableName((String) field.getValue());
                    break;

                }
            }
        }
    }
    
    @Override
    public void delete() {
        // Each item is deleted on its own; one event listing all ids follows, then formListener is
        // told.
        IDataLoaderService loaderService = controller.getSymmetricEngine().getDataLoaderService();
        for (ConflictNodeGroupLink conflict : itemSet) {
            loaderService.delete(conflict);
        }
        addEvent("Conflict Deleted", itemSet.stream().map(ConflictNodeGroupLink::getConflictId).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @SuppressWarnings("unchecked")
    protected void updateResolverOptions() {
    	// Both selects are null early in initFields, so calls made before both exist do nothing.
    	if (resolveType != null && detectType != null) {
    		if (resolveTypeList != null) {
    			resolveTypeList.clear();
    		} else {
    			resolveTypeList = new ArrayList<>();
    		}
    		resolveTypeList.add(ResolveConflict.NEWER_WINS);
            
            // Other detection types get four resolvers: NEWER_WINS, FALLBACK, IGNORE and MANUAL.
            // USE_TIMESTAMP and USE_VERSION get only NEWER_WINS and a required expression.
            if (!detectType.getValue().equals(DetectConflict.USE_TIMESTAMP) && !detectType.getValue().equals(DetectConflict.USE_VERSION)) {
            	
    			// USE_PK_DATA takes no expression, so the field is disabled and emptied.
    			if (detectType.getValue().equals(DetectConflict.USE_PK_DATA)) {
    	    		detectExpression.setEnabled(false);
    	    		detectExpression.setPlaceholder(null);
    	    		detectExpression.setValue(detectExpression.getEmptyValue());
            	} else {
            		detectExpression.setEnabled(true);
    	            detectExpression.setPlaceholder("Excluded Column Names");
            	}
            	
            	// Revalidating the binding right after turning the requirement off clears any
            	// "please specify the column" error left by the previous type.
            	requireDetectExpression = false;
            	((Binding<ConflictNodeGroupLink, String>) binder.getBinding("detectExpression").get()).validate();
            	
            	// An expression typed as a timestamp or version column name is cleared when
            	// leaving those types. For example, going from USE_TIMESTAMP to USE_CHANGED_DATA
            	// empties the field and shows the "Excluded Column Names" placeholder.
            	if (lastDetect.equals(DetectConflict.USE_TIMESTAMP) || lastDetect.equals(DetectConflict.USE_VERSION)) {
	                detectExpression.setValue(detectExpression.getEmptyValue());
            	}
            	
    			resolveTypeList.add(ResolveConflict.FALLBACK);
    			resolveTypeList.add(ResolveConflict.IGNORE);
    			resolveTypeList.add(ResolveConflict.MANUAL);
            } else {
            	detectExpression.setEnabled(true);
            	detectExpression.setPlaceholder(
            			detectType.getValue().equals(DetectConflict.USE_TIMESTAMP)?"Timestamp Column Name":"Version Column Name");
            	// For the reverse case, going from USE_CHANGED_DATA to USE_VERSION clears the
            	// excluded-column text before a version column name is asked for; a move between
            	// timestamp and version keeps it.
            	if (!lastDetect.equals(DetectConflict.USE_TIMESTAMP) && !lastDetect.equals(DetectConflict.USE_VERSION)) {
            		detectExpression.setValue(detectExpression.getEmptyValue());
            	}
    	    	requireDetectExpression = true;
            }
        	// The indicator does more than display: saveFieldsToConflict treats a visible
        	// indicator like a ticked checkbox.
        	detectExpression.setRequiredIndicatorVisible(requireDetectExpression);
        	
    		resolveType.setItems(resolveTypeList);
    		// Every detection change resets the resolution to NEWER_WINS, the one option present
    		// in both lists.
    		resolveType.setValue(ResolveConflict.NEWER_WINS);
    	}
    }

	@Override
	protected List<String> getOrderedFieldIds() {
		List<String> orderedFields = new ArrayList<>();
		orderedFields.add("conflictId");
		orderedFields.add("nodeGroupLink");
		orderedFields.add("targetChannelId");
		orderedFields.add("targetCatalogName");
		orderedFields.add("targetSchemaName");
		orderedFields.add("targetTableName");
		orderedFields.add("detectType");
		orderedFields.add("detectExpression");
		orderedFields.add("resolveType");
		orderedFields.add("pingBack");
		return orderedFields;
	}

	@Override
	public String getKeyId() {
		return "conflictId";
	}

	@Override
	public String getHelpSectionName() {
    	return "_conflicts";
	}
}
