/*
 * Builds a dialog in which filter layouts contribute criteria that are collected, shown as
 * removable tags and handed to an IFilterable only on OK or Enter. Each filter layout given to the
 * constructor or to createDynamicFilters receives this window through setFilterWindow. Criteria
 * enter through applyFilter, which either appends a new criterion or merges its values into an
 * existing compatible criterion on the same property. The filterCriteria list and the filterTags
 * row are kept in step: every merge removes the old tag and re-adds a tag for the updated
 * criterion. The Escape shortcut is held in a field so toggleShortcutListener can suspend and
 * restore it.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;

import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import org.norsator.vaadin.ui.common.Label;

public class AdvancedFilterWindow extends UIWindow {
    private static final long serialVersionUID = 1L;
    /**
     * Receives the collected criteria only in applyFilters; clearing or removing tags changes just
     * the local list until then.
     */
    private IFilterable filterSource;
    private FlexLayout filterTags;
    private VerticalLayout filterListLayout;
    /**
     * The filter currently shown beside the "Additional" select, tracked so the next selection can
     * remove it first.
     */
    private AbstractFilterLayout dynamicFilter;
    /**
     * Pending criteria, one per tag; a merge changes an existing entry in place instead of adding
     * the new criterion.
     */
    private List<FilterCriterion> filterCriteria;
    private Span noFilters;
    /**
     * Null while the Escape shortcut is suspended; toggleShortcutListener uses this null state to
     * decide whether to register or remove.
     */
    private ShortcutRegistration cancelShortcutRegistration;

    public AdvancedFilterWindow(IUIController controller, List<AbstractFilterLayout> filters, final IFilterable filterSource) {
        super(controller, "Advanced Filter");
        this.filterSource = filterSource;
        filterCriteria = new ArrayList<FilterCriterion>();
        setCloseOnEsc(true);
        setWidth("70%");
        setHeight("80%");
        setResizable(true);
        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setMargin(false);
        mainLayout.setWidthFull();

        Scroller filterPanel = new Scroller();
        VerticalLayout header = new VerticalLayout();
        header.setMargin(false);
        header.getStyle().set("padding", "0 16px");
        
        HorizontalLayout filterHeader = new HorizontalLayout();
        Button clearButton = UiUtils.createLinkButton("Clear");
        clearButton.addClickListener(event -> clear());
        filterHeader.add(clearButton);
        
        noFilters = new Span("(No Filters)");
        filterHeader.add(noFilters);

        filterTags = new FlexLayout();
        filterTags.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        filterTags.getElement().setAttribute("theme", "spacing");
        filterHeader.add(filterTags);

        header.add(filterHeader);

        Label divider = new Label("<hr />");
        divider.setWidthFull();
        header.add(divider);

        mainLayout.add(header);

        // FORM LAYOUT
        filterListLayout = new VerticalLayout();
        // Drops the layout's width setting so it sizes to its content inside the scroller.
        filterListLayout.setWidth(null);
        filterListLayout.setClassName("filter_list_layout");
        filterListLayout.setSpacing(true);
        filterListLayout.getStyle().set("margin", "0 16px").set("padding", "0 16px");
        for (AbstractFilterLayout filter : filters) {
            filterListLayout.add(filter);
            // Gives each filter a back-reference to this window.
            filter.setFilterWindow(this);
        }
        
        filterPanel.setContent(filterListLayout);
        filterPanel.setHeight("150px");
        filterPanel.setWidthFull();
        filterPanel.getStyle().set("margin", "0");
        mainLayout.add(filterPanel);
        mainLayout.expand(filterPanel);

        Button closeButton = new Button(controller.getMessage("Close"),  event -> close());
         
        Button okButton = UiUtils.createPrimaryButton(controller.getMessage("OK"), 
                event -> {
                    applyFilters();
                    close();
                }); 
            
        // Stored, unlike the Enter shortcut, so it can be removed and recreated later;
        // bindLifecycleTo ties the registration to this window being attached.
        cancelShortcutRegistration = UI.getCurrent().addShortcutListener(() -> {
            close();
        }, Key.ESCAPE).bindLifecycleTo(this);

        // Enter behaves like the OK button: apply, then close.
        UI.getCurrent().addShortcutListener(() -> {
            applyFilters();
            close();
        }, Key.ENTER).bindLifecycleTo(this);
        
        addAndExpand(mainLayout);
        
        getFooter().add(closeButton, okButton);
    }

    protected void applyFilters() {
        // Passes the window's own list, not a copy.
        filterSource.applyFilters(filterCriteria);
    }

    /**
     * Hides the placeholder before adding, since at least one tag will exist afterwards.
     */
    public void applyFilter(FilterCriterion filterCriterion) {
        noFilters.setVisible(false);
        addOrMergeFilter(filterCriterion);
    }

    /**
     * The tag's button removes both the tag and its criterion, and restores the "(No Filters)"
     * placeholder once the list is empty.
     */
    protected void addFilterTag(final FilterCriterion filterCriterion) {
        final FilterTagLayout tagLayout = new FilterTagLayout(controller, filterCriterion);
        tagLayout.addButtonClickListerner(new ComponentEventListener<ClickEvent<Button>>() {
            private static final long serialVersionUID = 1L;

            @Override
            public void onComponentEvent(ClickEvent<Button> event) {
                filterTags.remove(tagLayout);
                filterCriteria.remove(filterCriterion);
                if (filterCriteria.isEmpty()) {
                    noFilters.setVisible(true);
                }
            }
        });
        filterTags.add(tagLayout);
    }

    /**
     * Adds an "Additional" row whose select lists the filters' titles; choosing a title swaps the
     * previously shown filter for each filter with that title, so the select picks which filter is
     * visible.
     */
    public void createDynamicFilters(final List<AbstractFilterLayout> filters) {
        final FlexLayout dynamicLayout = new FlexLayout();
        dynamicLayout.getElement().setAttribute("theme", "spacing");
        dynamicLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);

        Label titleLabel = new Label("<b>Additional</b>");
        titleLabel.setWidthFull();
        dynamicLayout.add(titleLabel);
        
        final List<String> optionList = new ArrayList<String>();
        for (AbstractFilterLayout filter : filters) {
            optionList.add(filter.getTitle());
            filter.setFilterWindow(this);
        }
        final Select<String> options = new Select();
        options.setItems(optionList);
        options.setWidth("200px");
        options.getStyle().set("margin", "0 16px 0 0");
               
        options.setEmptySelectionAllowed(false);
        options.addValueChangeListener(event -> {
            if (dynamicFilter != null) {
                dynamicLayout.remove(dynamicFilter);
            }
            for (AbstractFilterLayout filter : filters) {
                if (filter.getTitle().equals(event.getValue())) {
                    // The title is hidden because the select already shows it.
                    filter.setTitleVisible(false);
                    dynamicLayout.add(filter);
                    dynamicFilter = filter;
                }
            }
        });

        dynamicLayout.add(options);

        filterListLayout.add(dynamicLayout);
    }

    /**
     * Example: with an existing EQUALS criterion on "status" holding [A], a new EQUALS with [B] is
     * mergeable, so the old tag is removed, values become [A, B], the option becomes IN_LIST and a
     * new tag is added; the new criterion object itself is never stored. The loop does not stop at
     * the first match, so every compatible criterion on the property receives the values.
     */
    protected void addOrMergeFilter(FilterCriterion newCriterion) {
        List<FilterCriterion> propertyFilters = getPropertyFilters(newCriterion.getPropertyId());
        boolean merged = false;
        for (int r = 0; r < propertyFilters.size(); r++) {
            FilterCriterion originalCriterion = propertyFilters.get(r);
            if (canMergeCriteria(newCriterion, originalCriterion)) {
                removeFilterTag(originalCriterion);
                mergeValues(originalCriterion, newCriterion);
                // Promotion happens only once more than one value exists; merging EQUALS [A] into
                // EQUALS [A] leaves one value and keeps EQUALS.
                if (newCriterion.getOption() == FilterOption.EQUALS && originalCriterion.getValues().size() > 1) {
                    originalCriterion.setOption(FilterOption.IN_LIST);
                } else if (newCriterion.getOption() == FilterOption.NOT_EQUALS && originalCriterion.getValues().size() > 1) {
                    originalCriterion.setOption(FilterOption.NOT_IN_LIST);
                }
                addFilterTag(originalCriterion);
                merged = true;
            }
        }
        if (!merged) {
            filterCriteria.add(newCriterion);
            addFilterTag(newCriterion);
        }
    }

    /**
     * Appends each value of filterCriterion not already present in originalFilter, matching by
     * equals or identity, keeping order and editing originalFilter's list in place.
     */
    protected void mergeValues(FilterCriterion originalFilter, FilterCriterion filterCriterion) {
        for (Object newValue : filterCriterion.getValues()) {
            boolean contains = false;
            for (int o = 0; o < originalFilter.getValues().size(); o++) {
                Object original = originalFilter.getValues().get(o);
                if (newValue.equals(original) || newValue == original) {
                    contains = true;
                }
            }
            if (!contains) {
                originalFilter.getValues().add(newValue);
            }
        }
    }

    /**
     * Because && binds tighter than ||, there are three cases: EQUALS joins EQUALS or IN_LIST,
     * IN_LIST or NOT_IN_LIST joins only the same option, and NOT_EQUALS joins NOT_EQUALS or
     * NOT_IN_LIST. For example, IN_LIST arriving on an existing EQUALS stays separate.
     */
    protected boolean canMergeCriteria(FilterCriterion newCriterion, FilterCriterion originalCriterion) {
        boolean canMerge = false;
        FilterOption newOption = newCriterion.getOption();
        FilterOption originalOption = originalCriterion.getOption();
        canMerge = (newOption == FilterOption.EQUALS && (originalOption == FilterOption.EQUALS || originalOption == FilterOption.IN_LIST)
                || (newOption == FilterOption.IN_LIST || newOption == FilterOption.NOT_IN_LIST) && newOption == originalOption
                || newOption == FilterOption.NOT_EQUALS && (originalOption == FilterOption.NOT_EQUALS || originalOption == FilterOption.NOT_IN_LIST));
        return canMerge;
    }

    /**
     * Linear scan comparing property ids with equals; returns a new list, empty when nothing
     * matches.
     */
    protected List<FilterCriterion> getPropertyFilters(String propertyId) {
        List<FilterCriterion> criteria = new ArrayList<FilterCriterion>();
        for (FilterCriterion filterCriterion : filterCriteria) {
            if (filterCriterion.getPropertyId().equals(propertyId)) {
                criteria.add(filterCriterion);
            }
        }
        return criteria;
    }

    /**
     * Removes only the first tag whose criterion equals the argument and leaves filterCriteria
     * untouched, which lets addOrMergeFilter re-tag the same criterion. Each child is cast to
     * FilterTagLayout, so the row must hold only tags.
     */
    protected void removeFilterTag(FilterCriterion filterCriterion) {
        FilterTagLayout toRemove = null;
        for (int c = 0; c < filterTags.getComponentCount(); c++) {
            FilterTagLayout filterTag = (FilterTagLayout) filterTags.getComponentAt(c);
            if (filterTag.getFilterCriterion().equals(filterCriterion)) {
                toRemove = filterTag;
                break;
            }
        }
        if (toRemove != null) {
            filterTags.remove(toRemove);
        }
    }

    /**
     * Empties the pending list and tags without notifying filterSource; the source keeps its last
     * applied criteria until OK or Enter.
     */
    protected void clear() {
        filterCriteria.clear();
        filterTags.removeAll();
        noFilters.setVisible(true);
    }

    /**
     * Passing true removes the Escape shortcut, and passing false re-registers it; the null checks
     * make repeated calls with the same value do nothing.
     */
    public void toggleShortcutListener(boolean opened) {
        if (opened && cancelShortcutRegistration != null) {
            cancelShortcutRegistration.remove();
            cancelShortcutRegistration = null;
        } else if (!opened && cancelShortcutRegistration == null) {
            cancelShortcutRegistration = UI.getCurrent().addShortcutListener(() -> {
                close();
            }, Key.ESCAPE).bindLifecycleTo(this);
        }
    }

}
