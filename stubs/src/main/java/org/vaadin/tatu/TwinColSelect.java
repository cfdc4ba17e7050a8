// Stand-in for the TwinColSelect add-on for Flow (org.vaadin.tatu:twincolselect, not served by a registry): two lists, the items left and the selected items right, with buttons that move the marked items between them.
package org.vaadin.tatu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.vaadin.flow.component.AbstractCompositeField;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.listbox.MultiSelectListBox;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.provider.AbstractListDataView;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.selection.MultiSelect;
import com.vaadin.flow.data.selection.MultiSelectionEvent;
import com.vaadin.flow.data.selection.MultiSelectionListener;
import com.vaadin.flow.shared.Registration;

/**
 * The value is the set of selected items. The items are the collection handed to setItems, kept by reference, so a
 * refresh of the list data view shows changes made to that collection since.
 */
public class TwinColSelect<T> extends AbstractCompositeField<HorizontalLayout, TwinColSelect<T>, Set<T>>
        implements MultiSelect<TwinColSelect<T>, T>, HasSize {
    private static final long serialVersionUID = 1L;

    private final MultiSelectListBox<T> available = new MultiSelectListBox<>();

    private final MultiSelectListBox<T> selected = new MultiSelectListBox<>();

    private ListDataProvider<T> dataProvider = new ListDataProvider<>(new ArrayList<>());

    private Registration dataProviderRegistration;

    public TwinColSelect() {
        super(Collections.emptySet());
        Button add = new Button(">", event -> updateSelection(available.getSelectedItems(), Collections.emptySet(), true));
        Button remove = new Button("<", event -> updateSelection(Collections.emptySet(), selected.getSelectedItems(), true));
        VerticalLayout buttons = new VerticalLayout(add, remove);
        buttons.setWidth(null);
        buttons.setPadding(false);
        buttons.setJustifyContentMode(VerticalLayout.JustifyContentMode.CENTER);
        for (MultiSelectListBox<T> list : List.of(available, selected)) {
            list.setHeightFull();
            list.getStyle().set("overflow", "auto").set("border", "1px solid var(--lumo-contrast-20pct)");
        }
        HorizontalLayout content = getContent();
        content.add(available, buttons, selected);
        content.setFlexGrow(1, available, selected);
        content.setWidthFull();
        listenToDataProvider();
    }

    @Override
    protected HorizontalLayout initContent() {
        return new HorizontalLayout();
    }

    public AbstractListDataView<T> setItems(Collection<T> items) {
        dataProvider = new ListDataProvider<>(items);
        listenToDataProvider();
        refreshLists();
        return getListDataView();
    }

    public AbstractListDataView<T> getListDataView() {
        // Filters and sort orders set through this data view are ignored in this stub, because its
        // callback only rebuilds both lists from every item of the data provider; a list data view
        // on a Vaadin component normally narrows or reorders the shown items by them.
        return new AbstractListDataView<T>(() -> dataProvider, this, (filter, sorting) -> refreshLists()) {
            private static final long serialVersionUID = 1L;
        };
    }

    private void listenToDataProvider() {
        if (dataProviderRegistration != null) {
            dataProviderRegistration.remove();
        }
        dataProviderRegistration = dataProvider.addDataProviderListener(event -> refreshLists());
    }

    public void setItemLabelGenerator(ItemLabelGenerator<T> itemLabelGenerator) {
        available.setItemLabelGenerator(itemLabelGenerator);
        selected.setItemLabelGenerator(itemLabelGenerator);
    }

    /**
     * The selected set is copied, so later changes to the caller's set do not change the value.
     */
    @Override
    public void setValue(Set<T> value) {
        super.setValue(value == null ? new LinkedHashSet<>() : new LinkedHashSet<>(value));
    }

    @Override
    protected void setPresentationValue(Set<T> value) {
        refreshLists();
    }

    @Override
    public void updateSelection(Set<T> addedItems, Set<T> removedItems) {
        updateSelection(addedItems, removedItems, false);
    }

    private void updateSelection(Set<T> addedItems, Set<T> removedItems, boolean fromClient) {
        Set<T> value = new LinkedHashSet<>(getValue());
        value.removeAll(removedItems);
        value.addAll(addedItems);
        setModelValue(value, fromClient);
        refreshLists();
    }

    @Override
    public Set<T> getSelectedItems() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(getValue()));
    }

    @Override
    public Registration addSelectionListener(MultiSelectionListener<TwinColSelect<T>, T> listener) {
        return addValueChangeListener(event -> listener
                .selectionChange(new MultiSelectionEvent<>(this, this, event.getOldValue(), event.isFromClient())));
    }

    /**
     * The left list holds the items that are not selected, the right list the selected ones, both in item order.
     */
    private void refreshLists() {
        Set<T> value = getValue();
        List<T> left = new ArrayList<>();
        Set<T> right = new LinkedHashSet<>();
        for (T item : dataProvider.getItems()) {
            if (value.contains(item)) {
                right.add(item);
            } else {
                left.add(item);
            }
        }
        right.addAll(value);
        available.setItems(left);
        selected.setItems(new ArrayList<>(right));
    }
}
