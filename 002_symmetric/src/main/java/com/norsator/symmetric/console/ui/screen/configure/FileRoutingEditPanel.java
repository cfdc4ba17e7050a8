/*
 * Lists existing file trigger routers in a sortable, filterable table and offers a two-step wizard
 * window that links chosen file triggers to routers, or chosen routers to file triggers. fillTable
 * loads every file trigger router from the file sync service into a bean container whose nested
 * trigger and router properties feed the visible and filter columns. The inner
 * AutoCreateRoutingWindow first builds a checkbox table of triggers or routers in loadItems. On
 * Next it records the checked ids and swaps in a selection panel for the other side. Select All
 * and Select None listeners are swapped between steps so they act on the table being shown, and
 * Save hands the work to the shown panel's apply before refreshing this list.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.CaseInsensitiveItemSorter;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.form.FileRoutingForm;
import com.norsator.symmetric.console.ui.form.IForm;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.AbstractBeanContainer;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.symmetric.ui.common.ResizableWindow;

/**
 * This provides a file routing editor and a UI
 * to auto create file routings from routers and file triggers
 */
public class FileRoutingEditPanel extends AbstractEditPanel<FileTriggerRouter>
{
    private static final long serialVersionUID = 1L;

    /**
     * Passes the panel's description text and the shared UI controller to the base editor.
     */
    public FileRoutingEditPanel(IUIController controller) {
        super("Table routing will link triggers and routers.", controller);
    }

    /**
     * Get the title to use when the user is adding a new file router
     */
    @Override
    public String getNewTitle() {
        return "New File Router";
    }

    /**
     * Get the title to use when the user is editing a file routing
     */
    @Override
    public String getEditTitle() {
        return "Edit File Routing";
    }

    @Override
    public String getTitleKey() {
        return "File Routing";
    }

    /**
     * Determine if deleting items from the list is enabled
     */
    @Override
    protected boolean isDeleteEnabled(StringBuffer tooltip) {
        // Delete is offered whenever a row has been selected; the tooltip buffer is not filled
        // here.
        return lastSelection != null;
    }

    /**
     * Create a form for editing the item.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected IForm<FileTriggerRouter> createForm() {
        // Returns a new FileRoutingForm built on this panel's controller on every call.
        return new FileRoutingForm(controller);
    }

    /**
     * No per-column setup is made here.
     */
    @Override
    protected void initTableColumns(Table table) {
    }

    /**
     * Fill out the table
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void fillTable(Table table) {
        // The rows come fresh from the file sync service each time the table is filled.
        IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
        List<FileTriggerRouter> list = fileSyncService.getFileTriggerRouters();
        BeanContainer<String, FileTriggerRouter> triggerRouterContainer =
                new BeanContainer<String, FileTriggerRouter>(FileTriggerRouter.class);
        // Rows are keyed by the resolver below instead of a bean property. The length prefix keeps
        // keys apart where plain joining would clash: trigger "ab" with router "c" gives "2:abc",
        // while trigger "a" with router "bc" gives "1:abc".
        triggerRouterContainer.setBeanIdResolver(new AbstractBeanContainer.BeanIdResolver<String, FileTriggerRouter>() {
            private static final long serialVersionUID = 1L;

            @Override
            public String getIdForBean(FileTriggerRouter bean) {
                // Each row is keyed by the trigger id length, a colon, the trigger id and then the
                // router id. For example, trigger "t1" and router "r2" give the key "2:t1r2".
                String triggerId = bean.getFileTrigger().getTriggerId();
                return triggerId.length() + ":" + triggerId + bean.getRouter().getRouterId();
            }

        });
        // The resolver has to be in place before addAll, since BeanContainer derives each item id
        // from it when the bean is added.
        triggerRouterContainer.addAll(list);
        // Nested properties expose the trigger's id and base dir and the router's id as flat
        // columns. Their ids must match the keys used in getVisibleTableColumns and
        // getFilterColumns.
        triggerRouterContainer.addNestedContainerProperty("fileTrigger.triggerId");
        triggerRouterContainer.addNestedContainerProperty("fileTrigger.baseDir");
        triggerRouterContainer.addNestedContainerProperty("router.routerId");
        // Sorting goes through the CaseInsensitiveItemSorter, ascending on identifier. That is the
        // same property named as the key column and as the table's sort column.
        triggerRouterContainer.setItemSorter(new CaseInsensitiveItemSorter());
        triggerRouterContainer.sort(new String[] { "identifier" }, new boolean[] { true });
        // setSortContainerPropertyId marks identifier as the sorted column so the table's sort
        // state matches the order already applied to the container.
        table.setContainerDataSource(triggerRouterContainer);
        table.setSortContainerPropertyId("identifier");
    }

    /**
     * Gets the columns for the table.
     */
    @Override
    protected Map<String, String> getVisibleTableColumns() {
        // A LinkedHashMap keeps insertion order, so the entries come back in the order listed
        // below, trigger and router ids first.
        Map<String, String> visible = new LinkedHashMap<String, String>();
        // property ID, UI label
        visible.put("fileTrigger.triggerId", "TriggerID");
        visible.put("router.routerId", "RouterID");
        visible.put("fileTrigger.baseDir", "Source Base Dir");
        // These last four property ids have no dot, so they are read from the FileTriggerRouter
        // bean itself rather than from a nested trigger or router.
        visible.put("targetBaseDir", "Target Base Dir");
        visible.put("conflictStrategy", "Conflict Strategy");
        visible.put("initialLoadEnabled", "Initial Load Enabled");
        visible.put("enabled", "Enabled");
        return visible;
    }

    @Override
    protected void addButtonsLeft(HorizontalLayout buttonLayout) {
        // A fresh wizard window is created on each click, so no selection state carries over
        // between openings.
        Button autoCreateButton = new Button(controller.getMessage("Auto Create..."));
        autoCreateButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 1L;

            public void buttonClick(Button.ClickEvent event) {
                AutoCreateRoutingWindow autoCreateWindow = new AutoCreateRoutingWindow();
                autoCreateWindow.showAtSize(.6);
            }
        });
        buttonLayout.addComponent(autoCreateButton);
    }

    @Override
    protected String getKeyColumn() {
        // identifier is the same property fillTable sorts on.
        return "identifier";
    }

    @Override
    protected String[] getFilterColumns() {
        // Filtering covers the trigger and router ids and both base directories; the conflict
        // strategy and flag columns are not listed here.
        return new String[] { "fileTrigger.triggerId", "router.routerId", "fileTrigger.baseDir", "targetBaseDir" };
    }

    /**
     * Two-step wizard: step one picks file triggers or routers from itemTable, step two shows a
     * selection panel for the other side, and Save applies it. Button visibility marks the step:
     * Next and the option group show in step one, Previous and Save in step two.
     */
    class AutoCreateRoutingWindow extends ResizableWindow {
        private static final long serialVersionUID = 1L;

        /**
         * Step-one checkbox table. loadItems replaces it with a new instance each time, so
         * listeners read this field at click time rather than holding on to a table.
         */
        Table itemTable;

        /**
         * Chooses which side the user starts from; its values are the two option constants.
         */
        OptionGroup entryOptions;

        /**
         * Holds either itemTable or the step-two selection panel as its single child; Save relies
         * on that panel being component 0.
         */
        VerticalLayout selectionLayout;

        Button selectAllButton;

        Button selectNoneButton;

        Button nextButton = new Button("Next");

        Button previousButton = new Button("Previous");

        Button saveButton = new Button("Save");

        /**
         * These strings serve both as option-group item ids and as the values compared in
         * loadItems and the Next handler.
         */
        public final static String TRIGGERS_OPTION = "Triggers";

        public final static String ROUTERS_OPTION = "Routers";

        Label messageLabel = new Label();

        /**
         * Ids checked when Next was last pressed; loadItems uses them to re-check rows. They are
         * trigger ids or router ids depending on the option in use at that time.
         */
        Set<String> selectedIds = new HashSet<String>();

        /**
         * The listener currently attached to each link button is kept in these fields so it can be
         * removed before a replacement is added; otherwise old and new handlers would both run on
         * one click.
         */
        Button.ClickListener selectNoneListener;

        Button.ClickListener selectAllListener;

        public AutoCreateRoutingWindow() {
            super("Auto Create File Routing");

            selectionLayout = new VerticalLayout();
            selectionLayout.setSizeFull();
            // Top and bottom margins only, separating the table from the option group above and
            // the button bar below.
            selectionLayout.setMargin(new MarginInfo(true, false, true, false));
            content.setMargin(true);
            content.addComponent(messageLabel);

            entryOptions = new OptionGroup();
            entryOptions.setImmediate(true);
            entryOptions.addItem(TRIGGERS_OPTION);
            entryOptions.addItem(ROUTERS_OPTION);
            // Triggers is preselected before the change listener is attached, so this setValue
            // does not cause a reload; the first load happens explicitly further down.
            entryOptions.setValue(TRIGGERS_OPTION);
            entryOptions.addValueChangeListener(new Property.ValueChangeListener() {
                private static final long serialVersionUID = 1L;

                public void valueChange(Property.ValueChangeEvent event) {
                    // Switching the option rebuilds step one from scratch for the other side.
                    loadItems();
                }
            });

            selectAllButton = UiUtils.createLinkButton(controller.getMessage("Select All"));
            selectAllListener = (new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                // Only enabled checkboxes are changed, so rows with a disabled checkbox keep their
                // value.
                public void buttonClick(Button.ClickEvent event) {
                    Collection<?> itemIds = itemTable.getItemIds();
                    for (Object itemId : itemIds) {
                        Item item = itemTable.getItem(itemId);
                        CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                        if (checkBox.isEnabled()) {
                            checkBox.setValue(Boolean.TRUE);
                        }
                    }
                }
            });
            selectAllButton.addClickListener(selectAllListener);
            selectNoneButton = UiUtils.createLinkButton(controller.getMessage("Select None"));
            selectNoneListener = (new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                public void buttonClick(Button.ClickEvent event) {
                    Collection<?> itemIds = itemTable.getItemIds();
                    for (Object itemId : itemIds) {
                        Item item = itemTable.getItem(itemId);
                        CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                        if (checkBox.isEnabled()) {
                            checkBox.setValue(Boolean.FALSE);
                        }
                    }
                }
            });
            selectNoneButton.addClickListener(selectNoneListener);
            // The window opens in step one: Previous and Save stay hidden until Next is pressed.
            previousButton.setVisible(false);
            saveButton.setVisible(false);
            nextButton.addStyleName("primary");
            saveButton.addStyleName("primary");

            // loadItems runs only after selectionLayout, messageLabel and the buttons exist,
            // because it fills the layout, sets the message and calls updateNextState, which uses
            // nextButton.
            loadItems();

            nextButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                public void buttonClick(Button.ClickEvent event) {
                    // The chosen option tells Next whether itemTable rows are FileTrigger or
                    // Router objects. The row item ids are the beans themselves, so the casts
                    // below depend on the table having been built for that same option.
                    String entryOption = (String) entryOptions.getValue();
                    previousButton.setVisible(true);
                    nextButton.setVisible(false);
                    saveButton.setVisible(true);
                    entryOptions.setVisible(false);
                    // Earlier picks are cleared so selectedIds holds exactly the rows checked now;
                    // checking t1 and t3 out of t1, t2, t3 leaves {t1, t3}.
                    selectedIds.clear();
                    if (entryOption.equals(TRIGGERS_OPTION)) {
                        List<FileTrigger> triggers = new ArrayList<FileTrigger>();
                        Collection<?> items = itemTable.getItemIds();
                        for (Object item : items) {
                            FileTrigger trigger = (FileTrigger) item;
                            boolean selected = (Boolean) UiUtils.getColumnFromTable(itemTable, trigger,
                                            "selected", CheckBox.class).getValue();
                            if (selected) {
                                selectedIds.add(trigger.getTriggerId());
                                triggers.add(trigger);
                            }
                        }
                        messageLabel.setValue("Now, choose the Routers you would like to link your File Triggers to.");
                        selectionLayout.removeAllComponents();
                        // The routing panel receives the checked triggers; it is final so the
                        // replacement listeners can reach its selection table.
                        final RoutingSelectionPanel screen = new RoutingSelectionPanel(controller, triggers);
                        selectionLayout.addComponent(screen);
                        // Select All and Select None are rewired to the panel's table. The new
                        // handlers also keep Next hidden, as step two ends with Save.
                        selectAllButton.removeClickListener(selectAllListener);
                        selectAllListener = (new Button.ClickListener() {
                            private static final long serialVersionUID = 1L;

                            public void buttonClick(Button.ClickEvent event) {
                                Collection<?> itemIds = screen.getSelectionTable().getItemIds();
                                for (Object itemId : itemIds) {
                                    Item item = screen.getSelectionTable().getItem(itemId);
                                    CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                                    if (checkBox.isEnabled()) {
                                        checkBox.setValue(Boolean.TRUE);
                                        nextButton.setVisible(false);
                                    }
                                }
                            }
                        });
                        selectAllButton.addClickListener(selectAllListener);
                        selectNoneButton.removeClickListener(selectNoneListener);
                        selectNoneListener = (new Button.ClickListener() {
                            private static final long serialVersionUID = 1L;

                            public void buttonClick(Button.ClickEvent event) {
                                Collection<?> itemIds = screen.getSelectionTable().getItemIds();
                                for (Object itemId : itemIds) {
                                    Item item = screen.getSelectionTable().getItem(itemId);
                                    CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                                    if (checkBox.isEnabled()) {
                                        checkBox.setValue(Boolean.FALSE);
                                        nextButton.setVisible(false);
                                    }
                                }
                            }
                        });
                        selectNoneButton.addClickListener(selectNoneListener);
                    } else {
                        // The router branch mirrors the trigger branch: checked routers go into
                        // selectedIds and are handed to a TriggerSelectionPanel.
                        List<Router> routers = new ArrayList<Router>();
                        Collection<?> items = itemTable.getItemIds();
                        for (Object item : items) {
                            Router router = (Router) item;
                            boolean selected = (Boolean) UiUtils.getColumnFromTable(itemTable, router, "selected",
                                            CheckBox.class).getValue();
                            if (selected) {
                                selectedIds.add(router.getRouterId());
                                routers.add(router);
                            }
                        }
                        messageLabel.setValue("Now, choose the Triggers you would like to link your Routers to.");
                        selectionLayout.removeAllComponents();
                        final TriggerSelectionPanel screen = new TriggerSelectionPanel(controller,
                                routers);
                        selectionLayout.addComponent(screen);
                        // Same rewiring as in the trigger branch, aimed at the trigger selection
                        // panel's table.
                        selectAllButton.removeClickListener(selectAllListener);
                        selectAllListener = (new Button.ClickListener() {
                            private static final long serialVersionUID = 1L;

                            public void buttonClick(Button.ClickEvent event) {
                                Collection<?> itemIds = screen.getSelectionTable().getItemIds();
                                for (Object itemId : itemIds) {
                                    Item item = screen.getSelectionTable().getItem(itemId);
                                    CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                                    if (checkBox.isEnabled()) {
                                        checkBox.setValue(Boolean.TRUE);
                                        nextButton.setVisible(false);
                                    }
                                }
                            }
                        });
                        selectAllButton.addClickListener(selectAllListener);
                        selectNoneButton.removeClickListener(selectNoneListener);
                        selectNoneListener = (new Button.ClickListener() {
                            private static final long serialVersionUID = 1L;

                            public void buttonClick(Button.ClickEvent event) {
                                Collection<?> itemIds = screen.getSelectionTable().getItemIds();
                                for (Object itemId : itemIds) {
                                    Item item = screen.getSelectionTable().getItem(itemId);
                                    CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                                    if (checkBox.isEnabled()) {
                                        checkBox.setValue(Boolean.FALSE);
                                        nextButton.setVisible(false);
                                    }
                                }
                            }
                        });
                        selectNoneButton.addClickListener(selectNoneListener);
                    }
                }
            });

            previousButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                public void buttonClick(Button.ClickEvent event) {
                    // Previous detaches the step-two listeners and reattaches handlers that read
                    // itemTable. loadItems is about to replace that field, so these handlers act
                    // on the rebuilt step-one table.
                    selectNoneButton.removeClickListener(selectNoneListener);
                    selectAllButton.removeClickListener(selectAllListener);
                    selectAllListener = (new Button.ClickListener() {
                        private static final long serialVersionUID = 1L;

                        public void buttonClick(Button.ClickEvent event) {
                            Collection<?> itemIds = itemTable.getItemIds();
                            for (Object itemId : itemIds) {
                                Item item = itemTable.getItem(itemId);
                                CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                                if (checkBox.isEnabled()) {
                                    checkBox.setValue(Boolean.TRUE);
                                }
                            }
                        }
                    });
                    selectAllButton.addClickListener(selectAllListener);
                    selectNoneListener = (new Button.ClickListener() {
                        private static final long serialVersionUID = 1L;

                        public void buttonClick(Button.ClickEvent event) {
                            Collection<?> itemIds = itemTable.getItemIds();
                            for (Object itemId : itemIds) {
                                Item item = itemTable.getItem(itemId);
                                CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                                if (checkBox.isEnabled()) {
                                    checkBox.setValue(Boolean.FALSE);
                                }
                            }
                        }
                    });
                    selectNoneButton.addClickListener(selectNoneListener);
                    previousButton.setVisible(false);
                    nextButton.setVisible(true);
                    saveButton.setVisible(false);
                    entryOptions.setVisible(true);
                    // The rebuild consults selectedIds, so the rows checked before Next come back
                    // checked.
                    loadItems();
                }
            });

            saveButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                // Save casts the layout's only child to RoutingSelectionEditor. The step-two panel
                // placed there by Next must be one, which is why Save is shown only in step two.
                // After apply, onRefresh reloads the list, and then the window closes.
                public void buttonClick(Button.ClickEvent event) {
                    ((RoutingSelectionEditor) selectionLayout.getComponent(0)).apply();
                    onRefresh();
                    AutoCreateRoutingWindow.this.close();
                }
            });

            Button cancelButton = new Button("Cancel");
            cancelButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                public void buttonClick(Button.ClickEvent event) {
                    // Cancel closes the window without applying anything or refreshing the list.
                    AutoCreateRoutingWindow.this.close();
                }
            });

            content.addComponent(entryOptions);
            content.addComponent(selectionLayout);
            // An expand ratio of 1 gives the selection area all spare height, so the table or
            // panel grows with the window.
            content.setExpandRatio(selectionLayout, 1);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.addStyleName("v-window-bottom-toolbar");
            buttonLayout.setSpacing(true);
            buttonLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
            content.addComponent(buttonLayout);

            buttonLayout.addComponent(selectAllButton);
            buttonLayout.addComponent(selectNoneButton);
            Label spacer = new Label("");
            buttonLayout.addComponent(spacer);
            // The spacer takes the spare width, pushing Cancel, Previous, Next and Save to the
            // right while the select links stay on the left.
            buttonLayout.setExpandRatio(spacer, 1);
            buttonLayout.addComponent(cancelButton);
            buttonLayout.addComponent(previousButton);
            buttonLayout.addComponent(nextButton);
            buttonLayout.addComponent(saveButton);
        }

        /**
         * Next is enabled when at least one row is checked, found by OR-ing every selected
         * checkbox: rows false, false, true give true, and an empty table leaves it disabled. It
         * also makes Next visible again on each step-one reload.
         */
        protected void updateNextState() {
            Collection<?> items = itemTable.getItemIds();
            boolean selected = false;
            for (Object item : items) {
                selected |= (Boolean) UiUtils.getColumnFromTable(itemTable, item, "selected", CheckBox.class)
                        .getValue();
            }
            nextButton.setEnabled(selected);
            nextButton.setVisible(true);
        }

        protected void loadItems() {
            // A new table is built on every call instead of clearing the old one, since the column
            // set differs between the two options.
            itemTable = UiUtils.createTable();
            itemTable.setSizeFull();
            itemTable.addContainerProperty("selected", CheckBox.class, null);
            itemTable.setColumnHeader("selected", "");
            itemTable.setColumnWidth("selected", 36);
            ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
            IFileSyncService fileSyncService = symmetricEngine.getFileSyncService();

            // The current option decides which id column and rows are built, and the message label
            // is rewritten to match.
            if (entryOptions.getValue().equals(TRIGGERS_OPTION)) {
                messageLabel.setValue("Please choose the File Triggers for which you would like to link Routers.");
                itemTable.addContainerProperty("fileTriggerId", String.class, null,
                        controller.getMessage("File Trigger Id"), null, null);
                List<FileTrigger> allTriggers = fileSyncService.getFileTriggers();
                for (FileTrigger trigger : allTriggers) {
                    CheckBox selected = createSelectionCheckBox();
                    // Trigger rows are checked only when their id is in selectedIds, which is
                    // non-empty only once Next has been pressed.
                    if (selectedIds.size() > 0) {
                        for (String selectedId : selectedIds) {
                            if (selectedId.equals(trigger.getTriggerId())) {
                                // setValue fires the checkbox listener before this row is added to
                                // the table, so that updateNextState call does not see it; the
                                // call at the end of loadItems settles the final Next state.
                                selected.setValue(true);
                            }
                        }
                    }
                    // The FileTrigger bean is the row's item id, which lets Next cast item ids
                    // straight back to triggers.
                    itemTable.addItem(new Object[] { selected, trigger.getTriggerId() }, trigger);
                }
            } else {
                messageLabel.setValue("Please choose the Routers for which you would like to link File Triggers.");
                itemTable.addContainerProperty("routerId", String.class, null,
                        controller.getMessage("Router Id"), null, null);
                // Existing file trigger routers are read only to preselect routers that are
                // already linked.
                List<FileTriggerRouter> allFileTriggerRouters = fileSyncService.getFileTriggerRouters();
                ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
                List<Router> allRouters = triggerRouterService.getRouters();
                for (Router router : allRouters) {
                    CheckBox selected = createSelectionCheckBox();
                    // Preselection has two sources: selectedIds once Next has been used, otherwise
                    // any router named by an existing file trigger router. With no saved picks and
                    // links on r1 only, r1 starts checked and r2 unchecked.
                    if (selectedIds.size() > 0) {
                        for (String selectedId : selectedIds) {
                            if (selectedId.equals(router.getRouterId())) {
                                selected.setValue(true);
                            }
                        }
                    } else {
                        for (FileTriggerRouter triggerRouter : allFileTriggerRouters) {
                            if (triggerRouter.getRouterId().equals(router.getRouterId())) {
                                selected.setValue(true);
                            }
                        }
                    }
                    itemTable.addItem(new Object[] { selected, router.getRouterId() }, router);
                }
            }

            // The new table replaces whatever selectionLayout held, including a step-two panel
            // when coming back through Previous.
            selectionLayout.removeAllComponents();
            selectionLayout.addComponent(itemTable);
            // Computed once all rows exist, correcting any partial result from listeners fired
            // while rows were being checked.
            updateNextState();
        }

        protected CheckBox createSelectionCheckBox() {
            CheckBox selected = new CheckBox();
            // Immediate mode sends each click to the server at once, so Next is enabled or
            // disabled as soon as a box changes.
            selected.setImmediate(true);
            selected.addValueChangeListener(new Property.ValueChangeListener() {
                private static final long serialVersionUID = 1L;

                public void valueChange(Property.ValueChangeEvent event) {
                    updateNextState();
                }
            });
            return selected;
        }

    }

    @Override
    public String getDocAnchor() {
        // Relative path with an anchor into the user guide's file routing section.
        return "/doc/html/user-guide.html#_file_routing";
    }
}
