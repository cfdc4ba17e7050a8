/*
 * Shows every trigger-to-router link (TriggerRouter) in a filterable table and offers an "Auto
 * Create..." wizard that links many triggers and routers at once. fillTable flattens nested
 * trigger and router properties into table columns, with a row id built from both ids. The wizard
 * window, AutoCreateWindow, has two steps that share one layout: step one lists all triggers or
 * all routers with check boxes, and Next collects the checked items into a TriggerSelectionPanel
 * or RouterSelectionPanel. Previous rebuilds step one and restores the checks from selectedIds.
 * The Select All and Select None listeners are swapped at each step change so they act on
 * whichever table is on screen. Save hands off to the step-two panel, then refreshes this panel's
 * table.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.CaseInsensitiveItemSorter;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.form.IForm;
import com.norsator.symmetric.console.ui.form.TableRoutingForm;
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
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.symmetric.ui.common.ResizableWindow;

public class TableRoutingEditPanel extends AbstractEditPanel<TriggerRouter> {

    private static final long serialVersionUID = 1L;
    

    public TableRoutingEditPanel(IUIController controller) {
        super("Table routing will link triggers and routers.", controller);
    }

    public String getNewTitle() {
        return "New Table Router";
    }    

    public String getEditTitle() {
        return "Edit Table Routing";
    }

    public String getTitleKey() {
        return "Table Routing";
    }

    @Override
    protected boolean isDeleteEnabled(StringBuffer tooltip) {
        // Delete is allowed whenever a row is selected; the tooltip buffer is not written.
        return lastSelection != null;
    }

    @Override
    protected IForm<TriggerRouter> createForm() {
        return new TableRoutingForm(controller);
    }

    @Override
    protected void initTableColumns(Table table) {
    }

    @Override
    protected void fillTable(Table table) {
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        List<TriggerRouter> list = triggerRouterService.getTriggerRouters(false);
        BeanContainer<String, TriggerRouter> triggerRouterContainer = new BeanContainer<String, TriggerRouter>(TriggerRouter.class);
        // The id is computed for each bean rather than read from a property: trigger "orders" with
        // router "hub" gives the id "ordershub".
        triggerRouterContainer.setBeanIdResolver(new AbstractBeanContainer.BeanIdResolver<String, TriggerRouter>() {

            private static final long serialVersionUID = 1L;

            // The bean id is the trigger id followed by the router id
            public String getIdForBean(TriggerRouter bean) {
                return bean.getTrigger().getTriggerId() + bean.getRouter().getRouterId();
            }
        });
        triggerRouterContainer.addAll(list);
        // The nested properties let the dotted names in getVisibleTableColumns and
        // getFilterColumns resolve to values such as the trigger's source table, shown as plain
        // columns.
        triggerRouterContainer.addNestedContainerProperty("trigger.sourceTableName");
        triggerRouterContainer.addNestedContainerProperty("router.nodeGroupLink.sourceNodeGroupId");
        triggerRouterContainer.addNestedContainerProperty("router.nodeGroupLink.targetNodeGroupId");
        triggerRouterContainer.addNestedContainerProperty("trigger.triggerId");
        triggerRouterContainer.addNestedContainerProperty("router.routerId");
        // The sorter must be set before sort() to take effect; rows are ordered ascending by the
        // "identifier" property, which is also the key column.
        triggerRouterContainer.setItemSorter(new CaseInsensitiveItemSorter());
        triggerRouterContainer.sort(new Object[] { "identifier" }, new boolean[] { true });
        table.setContainerDataSource(triggerRouterContainer);
        // Tells the table it is already sorted on "identifier", so its header agrees with the
        // container order.
        table.setSortContainerPropertyId("identifier");
    }

    @Override
    protected Map<String, String> getVisibleTableColumns() {
        // Insertion order is the column order; the dotted keys work only because fillTable added
        // them as nested container properties.
        Map<String, String> visible = new LinkedHashMap<String, String>();
        visible.put("trigger.triggerId", "TriggerID");
        visible.put("router.routerId", "RouterID");
        visible.put("trigger.sourceTableName", "Source Table");
        visible.put("router.nodeGroupLink.sourceNodeGroupId", "Source Group");
        visible.put("router.nodeGroupLink.targetNodeGroupId", "Target Group");
        visible.put("enabled", "Enabled");
        visible.put("initialLoadOrder", "Initial Load Order");
        visible.put("initialLoadSelect", "Initial Load Select");
        visible.put("initialLoadDeleteStmt", "Initial Load Delete");
        visible.put("initialLoadBatchCount", "Initial Load Batch Count");
        return visible;
    }

    @Override
    protected List<String> getCollapsedTableColumns() {
        // These five initial-load and enabled columns are visible keys too, but they start
        // collapsed.
        List<String> collapsed = new ArrayList<String>();
        collapsed.add("enabled");
        collapsed.add("initialLoadOrder");
        collapsed.add("initialLoadSelect");
        collapsed.add("initialLoadDeleteStmt");
        collapsed.add("initialLoadBatchCount");
        return collapsed;
    }
    
    @Override
    protected void addButtonsLeft(HorizontalLayout buttonLayout) {
        Button autoCreateButton = new Button(controller.getMessage("Auto Create..."));
        autoCreateButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 1L;
            
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // A new window is built on each click, so the wizard always opens on the Triggers
                // option with nothing carried over from an earlier run.
                AutoCreateWindow autoCreateWindow = new AutoCreateWindow();
                autoCreateWindow.showAtSize(0.60);
            }
        });
        buttonLayout.addComponent(autoCreateButton);
    }

    @Override
    protected String getKeyColumn() {
        return "identifier";
    }

    @Override
    protected String[] getFilterColumns() {
        // Filtering matches on the same nested properties that fillTable registers; "identifier"
        // is the key but is not filtered on.
        return new String[] { "trigger.sourceTableName", "router.nodeGroupLink.sourceNodeGroupId",
                "router.nodeGroupLink.targetNodeGroupId", "trigger.triggerId", "router.routerId" };
    }

    /**
     * A two-step wizard. The step-one table is rebuilt by populateTable, and the step-two panel
     * replaces it inside screenLayout; the Previous, Next and Save buttons switch between the
     * steps.
     */
    class AutoCreateWindow extends ResizableWindow {

        private static final long serialVersionUID = 1L;

        /**
         * Replaced by a new table on every populateTable call; listeners read this field when
         * clicked, so they always act on the current table.
         */
        Table selectionTable;
        
        /**
         * Chooses whether step one lists triggers or routers; the Next handler and populateTable
         * both branch on its value.
         */
        OptionGroup typeSelector;
        
        /**
         * Holds exactly one component: the step-one table, or the step-two panel that Save reads
         * back as component 0.
         */
        VerticalLayout screenLayout;
        
        Button selectAllButton;
        
        Button selectNoneButton;
        
        Button nextButton = new Button("Next");
        
        Button previousButton = new Button("Previous");
        
        Button saveButton = new Button("Save");
        
        public static final String TRIGGERS_OPTION = "Triggers";
        
        public static final String ROUTERS_OPTION = "Routers";
        
        Label messageLabel = new Label();
        
        /**
         * Ids checked in step one. They are cleared when the option changes, refilled by Next, and
         * used by populateTable to re-check rows after Previous.
         */
        Set<String> selectedIds = new HashSet<String>();
        
        /**
         * Kept in fields so the current listener can be removed by reference before a listener for
         * the other step's table is added.
         */
        Button.ClickListener selectNoneListener;
        
        Button.ClickListener selectAllListener;
        
        public AutoCreateWindow() {
            super("Auto Create Table Routing");
            screenLayout = new VerticalLayout();
            screenLayout.setSizeFull();
            // Margins only above and below, separating the table from the option group and the
            // button bar.
            screenLayout.setMargin(new MarginInfo(true, false, true, false));
            
            content.setMargin(true);
            content.addComponent(messageLabel);
            
            typeSelector = new OptionGroup();
            // Immediate mode sends a change of option to the server at once, so the table is
            // rebuilt as soon as the user switches.
            typeSelector.setImmediate(true);
            typeSelector.addItem(TRIGGERS_OPTION);
            typeSelector.addItem(ROUTERS_OPTION);
            typeSelector.setValue(TRIGGERS_OPTION);
            typeSelector.addValueChangeListener(new Property.ValueChangeListener() {
                private static final long serialVersionUID = 1L;

                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    // A new option lists other kinds of ids, so the old checks no longer apply.
                    selectedIds.clear();
                    populateTable();
                }
            });
            
            selectAllButton = UiUtils.createLinkButton(controller.getMessage("Select All"));
            selectAllListener = new Button.ClickListener() {
                private static final long serialVersionUID = 1L;
                
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    Collection<Object> itemIds = selectionTable.getItemIds();
                    for (Object itemId : itemIds) {
                        Item item = selectionTable.getItem(itemId);
                        CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                        // Disabled check boxes keep their value; each setValue fires that box's
                        // listener, which recomputes the Next button state.
                        if (checkBox.isEnabled()) {
                            checkBox.setValue(true);
                        }
                    }
                }
            };
            selectAllButton.addClickListener(selectAllListener);
            
            selectNoneButton = UiUtils.createLinkButton(controller.getMessage("Select None"));
            selectNoneListener = new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                @Override
                public void buttonClick(Button.ClickEvent event) {
                    Collection<Object> itemIds = selectionTable.getItemIds();
                    for (Object itemId : itemIds) {
                        Item item = selectionTable.getItem(itemId);
                        CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                        if (checkBox.isEnabled()) {
                            checkBox.setValue(false);
                        }
                    }
                }
            };
            selectNoneButton.addClickListener(selectNoneListener);
            
            previousButton.setVisible(false);
            saveButton.setVisible(false);
            nextButton.addStyleName("primary");
            saveButton.addStyleName("primary");
            
            // Needs typeSelector, messageLabel and screenLayout to exist already, since
            // populateTable reads and fills all three.
            populateTable();
            
            nextButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;
                
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    String entryOption = (String) typeSelector.getValue();
                    
                    // Moves to step two: only Previous, Save and Cancel stay available, and the
                    // option can't be changed until Previous is pressed.
                    AutoCreateWindow.this.previousButton.setVisible(true);
                    AutoCreateWindow.this.nextButton.setVisible(false);
                    AutoCreateWindow.this.saveButton.setVisible(true);
                    AutoCreateWindow.this.typeSelector.setVisible(false);
                    // Cleared and then refilled from the current checks, so it holds exactly the
                    // step-one choice that Previous will restore.
                    selectedIds.clear();
                    
                    if (entryOption.equals(TRIGGERS_OPTION)) {
                        List<Trigger> triggers = new ArrayList<Trigger>();
                        // In the triggers view the item ids are the Trigger objects themselves,
                        // since populateTable added each row with its trigger as the id.
                        Collection<?> items = selectionTable.getItemIds();
                        for (Object item : items) {
                            Trigger trigger = (Trigger) item;
                            boolean selected = (Boolean) UiUtils.getColumnFromTable(selectionTable, trigger, "selected", CheckBox.class)
                                    .getValue();
                            if (selected) {
                                selectedIds.add(trigger.getTriggerId());
                                triggers.add(trigger);
                            }
                        }
                        messageLabel.setValue("Now, choose the Routers you would like to link your Triggers to.");
                        // After this the layout holds only the step-two panel, which Save later
                        // reads as component 0.
                        screenLayout.removeAllComponents();
                        final TriggerSelectionPanel screen = new TriggerSelectionPanel(controller, triggers);
                        screenLayout.addComponent(screen);
                        
                        // The step-one listener is removed before the new one is added; otherwise
                        // both would run and act on two different tables.
                        selectAllButton.removeClickListener(selectAllListener);
                        selectAllListener = new Button.ClickListener() {
                            private static final long serialVersionUID = 1L;
                            
                            @Override
                            public void buttonClick(Button.ClickEvent event) {
                                Collection<Object> itemIds = screen.getTable().getItemIds();
                                for (Object itemId : itemIds) {
                                    Item item = screen.getTable().getItem(itemId);
                                    CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                                    if (checkBox.isEnabled()) {
                                        checkBox.setValue(true);
                                        // Step two has no Next, so it is kept hidden while boxes
                                        // in the panel's table are changed.
                                        nextButton.setVisible(false);
                                    }
                                }
                            }
                        };
                        selectAllButton.addClickListener(selectAllListener);
                        
                        selectNoneButton.removeClickListener(selectNoneListener);
                        selectNoneListener = new Button.ClickListener() {
                            private static final long serialVersionUID = 1L;

                            @Override
                            public void buttonClick(Button.ClickEvent event) {
                                Collection<Object> itemIds = screen.getTable().getItemIds();
                                for (Object itemId : itemIds) {
                                    Item item = screen.getTable().getItem(itemId);
                                    CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                                    if (checkBox.isEnabled()) {
                                        checkBox.setValue(false);
                                        nextButton.setVisible(false);
                                    }
                                }
                            }
                        };
                        selectNoneButton.addClickListener(selectNoneListener);
                    } else {
                        List<Router> routers = new ArrayList<Router>();
                        // In the routers view each item id is a Router object, added that way by
                        // populateTable.
                        Collection<?> items = selectionTable.getItemIds();
                        for (Object item : items) {
                            Router router = (Router) item;
                            boolean selected = (Boolean) UiUtils.getColumnFromTable(selectionTable, router, "selected",
                                    CheckBox.class).getValue();
                            if (selected) {
                                selectedIds.add(router.getRouterId());
                                routers.add(router);
                            }
                        }
                        
                        messageLabel.setValue("Now, choose the Triggers you would like to link your Routers to.");
                        screenLayout.removeAllComponents();
                        // The chosen routers go to a panel where the user picks triggers to link
                        // them to.
                        final RouterSelectionPanel screen = new RouterSelectionPanel(controller, routers);
                        screenLayout.addComponent(screen);
                        
                        selectAllButton.removeClickListener(selectAllListener);
                        selectAllListener = new Button.ClickListener() {
                            private static final long serialVersionUID = 1L;
                            
                            @Override
                            public void buttonClick(Button.ClickEvent event) {
                                Collection<Object> itemIds = screen.getTable().getItemIds();
                                for (Object itemId : itemIds) {
                                    Item item = screen.getTable().getItem(itemId);
                                    CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                                    if (checkBox.isEnabled()) {
                                        checkBox.setValue(true);
                                        nextButton.setVisible(false);
                                    }
                                }
                            }
                        };
                        selectAllButton.addClickListener(selectAllListener);
                        
                        selectNoneButton.removeClickListener(selectNoneListener);
                        selectNoneListener = new Button.ClickListener() {
                            private static final long serialVersionUID = 1L;

                            @Override
                            public void buttonClick(Button.ClickEvent event) {
                                Collection<Object> itemIds = screen.getTable().getItemIds();
                                for (Object itemId : itemIds) {
                                    Item item = screen.getTable().getItem(itemId);
                                    CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                                    if (checkBox.isEnabled()) {
                                        checkBox.setValue(false);
                                        nextButton.setVisible(false);
                                    }
                                }
                            }
                        };
                        selectNoneButton.addClickListener(selectNoneListener);
                    }
                }
            });
            
            previousButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // Removes the step-two listeners so they stop acting on the discarded panel's
                    // table.
                    selectNoneButton.removeClickListener(selectNoneListener);
                    
                    selectAllButton.removeClickListener(selectAllListener);
                    selectAllListener = new Button.ClickListener() {
                        private static final long serialVersionUID = 1L;
                        
                        @Override
                        public void buttonClick(Button.ClickEvent event) {
                            Collection<Object> itemIds = selectionTable.getItemIds();
                            for (Object itemId : itemIds) {
                                Item item = selectionTable.getItem(itemId);
                                CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                                if (checkBox.isEnabled()) {
                                    checkBox.setValue(true);
                                }
                            }
                        }
                    };
                    selectAllButton.addClickListener(selectAllListener);
                    
                    // The new Select None listener is added below without a second removal,
                    // because the old one was already removed at the start of this handler.
                    selectNoneListener = new Button.ClickListener() {
                        private static final long serialVersionUID = 1L;
                        @Override
                        public void buttonClick(Button.ClickEvent event) {
                            Collection<Object> itemIds = selectionTable.getItemIds();
                            for (Object itemId : itemIds) {
                                Item item = selectionTable.getItem(itemId);
                                CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                                if (checkBox.isEnabled()) {
                                    checkBox.setValue(false);
                                }
                            }
                        }
                    };
                    selectNoneButton.addClickListener(selectNoneListener);
                    
                    previousButton.setVisible(false);
                    nextButton.setVisible(true);
                    saveButton.setVisible(false);
                    
                    typeSelector.setVisible(true);
                    
                    // Rebuilds the step-one table for the current option, re-checking the ids that
                    // Next stored in selectedIds.
                    populateTable();
                }
            });
            
            saveButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;
                
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // Component 0 is the step-two panel that Next put in place; the cast relies on
                    // both selection panels being LinkSelectionPanel instances.
                    LinkSelectionPanel panel = (LinkSelectionPanel) screenLayout.getComponent(0);
                    panel.save();
                    // Reloads the outer table so the newly saved links show up before the window
                    // closes.
                    TableRoutingEditPanel.this.onRefresh();
                    close();
                }
            });
            
            Button cancelButton = new Button("Cancel");
            cancelButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // Closes without saving; any choices made in either step are discarded.
                    close();
                }
            });
            
            content.addComponent(typeSelector);
            content.addComponent(screenLayout);
            // An expand ratio of 1 gives the table or panel all the height left over after the
            // label, option group and buttons.
            content.setExpandRatio(screenLayout, 1);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.addStyleName("v-window-bottom-toolbar");
            buttonLayout.setSpacing(true);
            buttonLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
            
            content.addComponent(buttonLayout);
            buttonLayout.addComponent(selectAllButton);
            buttonLayout.addComponent(selectNoneButton);
            Label spacer = new Label("");
            buttonLayout.addComponent(spacer);
            // The expanding spacer pushes Cancel, Previous, Next and Save to the right edge,
            // leaving the Select links on the left.
            buttonLayout.setExpandRatio(spacer, 1);
            buttonLayout.addComponent(cancelButton);
            buttonLayout.addComponent(previousButton);
            buttonLayout.addComponent(nextButton);
            buttonLayout.addComponent(saveButton);
        }
        
        /**
         * Enables Next only if at least one row in the step-one table is checked. For example,
         * with three rows and only the second checked, the OR gives true. With no rows it stays
         * false, so Next shows but can't be clicked.
         */
        protected void updateNextButtonState() {
            boolean selected = false;
            Collection<?> items = selectionTable.getItemIds();
            for (Object item : items) {
                CheckBox column = UiUtils.getColumnFromTable(selectionTable, item, "selected", CheckBox.class);
                // The bitwise OR keeps the flag true once any box is checked; every row is still
                // visited.
                selected |= (Boolean) column.getValue();
            }
            nextButton.setEnabled(selected);
            // Also makes Next visible, so any check-box change on step one brings the button back.
            nextButton.setVisible(true);
        }
        
        protected void populateTable() {
            // A new table on every call; nothing from the previous table's rows or check boxes is
            // kept.
            selectionTable = UiUtils.createTable();
            selectionTable.setSizeFull();
            selectionTable.addContainerProperty("selected", CheckBox.class, null);
            selectionTable.setColumnHeader("selected", "");
            // The check-box column has a blank header and a fixed width of 36 pixels.
            selectionTable.setColumnWidth("selected", 36);
            
            ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
            ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
            
            // Step one always starts from the full list that the service returns; rows are keyed
            // by the domain object so that Next can cast the item ids back.
            if (typeSelector.getValue().equals(TRIGGERS_OPTION)) {
                messageLabel.setValue("Please choose the Triggers for which you would like to link Routers.");
                selectionTable.addContainerProperty("triggerId", String.class, null,
                        controller.getMessage("Trigger Id"), null, null);
                
                List<Trigger> allTriggers = triggerRouterService.getTriggers();
                for (Trigger trigger : allTriggers) {
                    CheckBox selected = createCheckBox();
                    
                    // Only ids saved by Next are re-checked; in this branch, triggers that are
                    // already linked are not pre-checked.
                    if (selectedIds.size() > 0) {
                        for (String selectedId : selectedIds) {
                            if (selectedId.equals(trigger.getTriggerId())) {
                                selected.setValue(true);
                            }
                        }
                    }
                    
                    selectionTable.addItem(new Object[] { selected, trigger.getTriggerId() }, trigger);
                }
            } else {
                messageLabel.setValue("Please choose the Routers for which you would like to link Triggers.");

                selectionTable.addContainerProperty("routerId", String.class, null,
                        controller.getMessage("Router Id"), null, null);
                
                List<TriggerRouter> allTriggerRouters = triggerRouterService.getTriggerRouters(false);
                List<Router> allRouters = triggerRouterService.getRouters();
                for (Router router : allRouters) {
                    CheckBox selected = createCheckBox();
                    // With saved ids, the saved checks are restored. Otherwise each router already
                    // used by an existing link starts checked: for links t1→r1 and t2→r1 with
                    // routers r1 and r2, r1 is checked and r2 is not.
                    if (selectedIds.size() > 0) {
                        for (String selectedId : selectedIds) {
                            if (selectedId.equals(router.getRouterId())) {
                                selected.setValue(true);
                            }
                        }
                    } else {
                        for (TriggerRouter triggerRouter : allTriggerRouters) {
                            if (triggerRouter.getRouterId().equals(router.getRouterId())) {
                                selected.setValue(true);
                            }
                        }
                    }
                    
                    selectionTable.addItem(new Object[] { selected, router.getRouterId() }, router);
                }
            }
            
            screenLayout.removeAllComponents();
            screenLayout.addComponent(selectionTable);
            // Sets Next's enabled state from the checks placed above, such as routers that were
            // pre-checked because they are already linked.
            updateNextButtonState();
        }
        
        protected CheckBox createCheckBox() {
            CheckBox selected = new CheckBox();
            // Immediate mode sends each toggle to the server straight away, so the listener below
            // keeps the Next button in step with the checks.
            selected.setImmediate(true);
            selected.addValueChangeListener(new Property.ValueChangeListener() {
                private static final long serialVersionUID = 1L;

                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    updateNextButtonState();
                }
            });
            return selected;
        }
    }
    
    public String getDocAnchor() {
        // Points to the table-routing section of the user guide.
        return "/doc/html/user-guide.html#_table_routing";
    }
}
