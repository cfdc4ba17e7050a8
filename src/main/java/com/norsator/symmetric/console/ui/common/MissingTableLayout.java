/*
 * Shows, for each link between canvas endpoints, the source tables that are missing, and lets the
 * user keep or remove them from the configuration. The constructor builds a radio group and one
 * section for each link that has an entry in missingTableMap. The caller then calls
 * removeTablesIfNecessary, which acts on the chosen option. That method either strips the tables
 * from the links and updates the incoming table counts on target endpoints, or forces the canvas
 * JSON to refresh. optionSelected is an empty hook that subclasses can override to react to the
 * choice.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.ui.canvas.ConfigCanvas;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasEndpoint;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasLink;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTable;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class MissingTableLayout extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    protected IUIController controller;
    
    protected ConfigCanvas canvas;
    
    protected Collection<ConfigCanvasEndpoint> endpoints;
    
    /**
     * Keys are the source endpoint guid and the target endpoint guid joined with no separator.
     */
    protected Map<String, Set<ConfigCanvasTable>> missingTableMap;
    
    protected RadioButtonGroup<String> optionGroup;
    
    
    public MissingTableLayout(IUIController controller, ConfigCanvas canvas, 
            Collection<ConfigCanvasEndpoint> endpoints, Map<String, Set<ConfigCanvasTable>> missingTableMap) {
        this(controller, canvas, endpoints, missingTableMap, null);
    }

    
    public MissingTableLayout(IUIController controller, ConfigCanvas canvas, 
            Collection<ConfigCanvasEndpoint> endpoints, Map<String, Set<ConfigCanvasTable>> missingTableMap,
            String description) {
        this.controller = controller;
        this.canvas = canvas;
        this.endpoints = endpoints;
        this.missingTableMap = missingTableMap;
        
        if (description != null) {
            add(new Span(description));
        }
        
        // The options are compared by their localized label text, so every check must use the same
        // getMessage strings.
        optionGroup = new RadioButtonGroup<String>(null,
                controller.getMessage("Keep table configuration"), 
                controller.getMessage("Remove table configuration"));
        optionGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        // Registered before the default is set, so the setValue below fires it once, with false.
        optionGroup.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> {
            optionSelected(event.getValue().equals(controller.getMessage("Remove table configuration")));
        });
        optionGroup.setValue(controller.getMessage("Keep table configuration"));
        add(optionGroup);
        
        // Show the missing tables for each link between endpoints
        for (ConfigCanvasEndpoint endpoint : endpoints) {
            for (ConfigCanvasLink link : endpoint.getLinkList()) {
                VerticalLayout missingTableLayout = new VerticalLayout();
                String targetEndpointGuid = link.getTargetEndpointGuid();
                // For example, source "a" and target "b" give the key "ab".
                String key = endpoint.getGuid() + targetEndpointGuid;
                Set<ConfigCanvasTable> missingTableSet = missingTableMap.get(key);
                // Links with no entry in the map get no section at all.
                if (missingTableSet != null) {
                    missingTableLayout.add(UiUtils.createCountLayout(controller, "<b>%d</b> missing source table",
                            missingTableSet.size()),
                            UiUtils.createItemLayout(controller, missingTableSet.stream()
                                    .map(t -> t.getName()).collect(Collectors.toList()), null, 1000));
                    // The target endpoint is resolved through the canvas context, not through the
                    // endpoints collection.
                    add(UiUtils.createLinkLayout(controller, endpoint, 
                            canvas.getContext().getEndpointByGuid(targetEndpointGuid), 
                            missingTableLayout));
                }
            }
        }
    }
    
    /**
     * Receives true when the remove option is chosen and false otherwise.
     */
    protected void optionSelected(boolean removeTables) {
    }
    
    /**
     * Returns true only if the remove option is chosen and at least one link had a non-empty set
     * of missing tables.
     */
    public boolean removeTablesIfNecessary() {
        boolean removedTables = false;
        if (optionGroup.getValue().equals(controller.getMessage("Remove table configuration"))) {
            for (ConfigCanvasEndpoint endpoint : endpoints) {
                for (ConfigCanvasLink link : endpoint.getLinkList()) {
                    String sourceEndpointGuid = endpoint.getGuid();
                    String targetEndpointGuid = link.getTargetEndpointGuid();
                    Set<ConfigCanvasTable> missingTableSet = 
                            missingTableMap.get(sourceEndpointGuid + targetEndpointGuid);
                    // Empty sets are skipped, so they never make the method return true.
                    if (missingTableSet != null && !missingTableSet.isEmpty()) {
                        link.removeTables(missingTableSet);
                        // The target is searched for only within the same endpoints collection; if
                        // it is absent there, no count is updated.
                        for (ConfigCanvasEndpoint otherEndpoint : endpoints) {
                            if (otherEndpoint.getGuid().equals(targetEndpointGuid)) {
                                // The new incoming count is the source endpoint's table count
                                // toward this target, read after the removal.
                                otherEndpoint.setIncomingTableCountForLink(
                                        sourceEndpointGuid, endpoint.getTableCount(targetEndpointGuid));
                                break;
                            }
                        }
                        removedTables = true;
                    }
                }
            }
        } else {
            // With the keep option nothing is removed and the method returns false; the canvas
            // JSON is refreshed anyway.
            canvas.forceRefreshJsonFile();
        }
        return removedTables;
    }
}
