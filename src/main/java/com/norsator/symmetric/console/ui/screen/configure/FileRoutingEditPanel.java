/*
 * Builds the console screen for file routings, each pairing a file capture with a router. The
 * panel overrides hooks of AbstractEditPanel to show a searchable grid of existing pairs, to gate
 * New, Edit, Delete and Auto Create on the console user's privileges and on file sync state, and
 * to show the file sync warning strip. buildMainTab creates the FileSyncUiHelper that the
 * enablement checks, updateDisplaySpan and addButtonsLeft later use. fillGrid reads pairs from the
 * engine's file sync service, narrows them by the search text, and passes them to updateItems. The
 * nested dialog runs a two-step wizard: pick file captures or routers, then pick their
 * counterparts on a second screen, which Save asks to save before the panel refreshes.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.FileRoutingForm;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridMultiSelectionModel;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.selection.MultiSelectionListener;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.shared.Registration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;

public class FileRoutingEditPanel extends AbstractEditPanel<FileTriggerRouter> {
    private static final long serialVersionUID = 1L;

    /**
     * Assigned only in buildMainTab, so every method that reads it depends on buildMainTab having
     * run first.
     */
    private FileSyncUiHelper fileSyncUiHelper;
    /**
     * Holds the warning component so that updateDisplaySpan can refresh its state after the tab
     * has been built.
     */
    private HorizontalLayout enabledWarningLayout;

    public FileRoutingEditPanel(IUIController controller) {
        super("File routing will link file capture and routers",controller);
             
    }

    @Override
    protected Component buildMainTab() {
        // The cast relies on the base class building a VerticalLayout, which is needed here so the
        // warning can be inserted by index.
        VerticalLayout layout = (VerticalLayout) super.buildMainTab();

        this.fileSyncUiHelper = new FileSyncUiHelper(controller);

        // Write privilege on file sync control decides whether the warning's controls can be used.
        // Read privilege decides whether the warning is shown at all, so a user with write but no
        // read access never sees it.
        this.enabledWarningLayout = fileSyncUiHelper.getFileSyncWarningComponent();
        if (controller.getConsoleUser().hasPrivilegeWrite("File Sync Control")) {
            this.enabledWarningLayout.setEnabled(true);
        } else {
            this.enabledWarningLayout.setEnabled(false);
        }
        if (controller.getConsoleUser().hasPrivilegeRead("File Sync Control")) {
            // Index 1 places the warning directly after the first child the base class added,
            // rather than at the end of the tab.
            layout.addComponentAtIndex(1,this.enabledWarningLayout);
        }
        return layout;
    }

    @Override
    public String getNewTitle() {
        return "New File Router";
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' File Routing";
    }

    @Override
    public String getTitleKey() {
        return "File Routing";
    }

    /**
     * Builds a key from the two toString values, joined by a colon; a missing side becomes empty
     * text. For example, a pair with no router yields the trigger's text followed by ":".
     */
    @Override
    protected String getId(FileTriggerRouter item) {
        FileTrigger fileTrigger = item.getFileTrigger();
        Router router = item.getRouter();
        return (fileTrigger != null ? fileTrigger.toString() : "") + ":"
                + (router != null ? router.toString() : "");
    }

    /**
     * Delete needs at least one selected row, file sync enabled, and write privilege on creating,
     * editing and deleting files. With no selection it returns false without adding tooltip text.
     * When the privilege test fails, the tooltip names the role, or the word unknown when the user
     * has no role.
     */
    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        if (!grid.getSelectedItems().isEmpty()) {
            if (fileSyncUiHelper.isFileSyncEnabled() && controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Files")) {
                return true;
            } else {
                String consoleRoleId = "unknown";
                if (controller.getConsoleUser().getRole() != null) {
                    consoleRoleId = controller.getConsoleUser().getRole();
                }
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
                return false;
            }
        }
        return false;
    }

    /**
     * Uses the same test and tooltip as Delete but does not look at the grid selection, since
     * creating a routing needs no selected row.
     */
    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if (fileSyncUiHelper.isFileSyncEnabled() && controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Files")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    /**
     * Uses the same rule as New. Whether a row is selected is left to the base class.
     */
    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        if (fileSyncUiHelper.isFileSyncEnabled() && controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Files")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }
    
    /**
     * The grid counts as modifiable when the user can read at least one of the three file
     * privileges; only a user with none of them gets false.
     */
    @Override
    protected boolean gridCanBeModified() {
        if (!controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Files") && 
                !controller.getConsoleUser().hasPrivilegeRead("File Sync Control") &&
                !controller.getConsoleUser().hasPrivilegeRead("Auto Create Files")) {
            return false;
        }
        return true;
    }

    @Override
    protected AbstractForm<FileTriggerRouter> createForm(boolean newItemFlag, boolean deleteFlag) {
        // Passes the current grid selection along with the flags, so the form works on whichever
        // rows were selected when it was opened.
        return new FileRoutingForm(controller, this.grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    protected void initGrid() {
        // Building the grid from the bean class makes Vaadin create a column for each bean
        // property. hideColumns and getVisibleGridColumns then prune and label those columns by
        // key.
        this.grid = new Grid<>(FileTriggerRouter.class);
    }

    /**
     * Reloads the rows each time it is called. With blank search text it takes the service list as
     * is; otherwise it keeps a routing when any of four fields passes the search filter.
     */
    @Override
    protected void fillGrid(Grid<FileTriggerRouter> grid) {
        IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
        // Clears the previous results so the filtered branch does not add to rows left over from
        // an earlier search.
        if (itemList != null) {
            itemList.clear();
        }

        String searchValue = searchField.getValue();
        if (!StringUtils.isBlank(searchValue)) {
            List<FileTriggerRouter> allFileTriggerRouters = fileSyncService
                    .getFileTriggerRouters(true);
            for (FileTriggerRouter fileTriggerRouter : allFileTriggerRouters) {
                // Any single field matching is enough: trigger id, router id, the capture's source
                // base dir, or the target base dir. A routing matching on several fields is still
                // added only once, because the check is one combined condition.
                if (!CommonUiUtils.isFilteredOut(fileTriggerRouter.getTriggerId(), searchValue)
                        || !CommonUiUtils.isFilteredOut(fileTriggerRouter.getRouterId(), searchValue)
                        || !CommonUiUtils.isFilteredOut(fileTriggerRouter.getFileTrigger().getBaseDir(),
                                searchValue)
                        || !CommonUiUtils.isFilteredOut(fileTriggerRouter.getTargetBaseDir(), searchValue)) {
                    itemList.add(fileTriggerRouter);
                }
            }
        } else {
            // With no search text, the service's list replaces itemList rather than being copied
            // into it.
            itemList = fileSyncService.getFileTriggerRouters(true);
        }

        // Hands the final list to the base class, which owns how it is shown in the grid.
        updateItems(itemList);
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // A LinkedHashMap keeps insertion order, so the columns appear in the order they are put
        // here. Dotted keys reach into the nested file trigger and router beans.
        Map<String, String> visible = new LinkedHashMap<>();
        visible.put("fileTrigger.triggerId", "CaptureID");
        visible.put("router.routerId", "RouterID");
        visible.put("fileTrigger.baseDir", "Source Base Dir");
        visible.put("targetBaseDir", "Target Base Dir");
        visible.put("conflictStrategyString", "Conflict Strategy");
        visible.put("initialLoadEnabled", "Initial Load Enabled");
        visible.put("enabled", "Enabled");
        return visible;
    }

    @Override
    protected void updateDisplaySpan() {
        super.updateDisplaySpan();
        // After the base class updates its display, the helper refreshes the warning strip kept
        // from buildMainTab, so the two stay in step.
        this.fileSyncUiHelper.setEnabled(this.enabledWarningLayout);
    }

    /**
     * Adds the Auto Create button, which opens the wizard dialog. Being shown and being enabled
     * are decided separately.
     */
    @Override
    protected void addButtonsLeft(FlexLayout buttonLayout) {
        Button autoCreateButton = new Button(controller.getMessage("Auto Create..."));
        autoCreateButton.getStyle().set("margin", "4px");
        // A new dialog is built on every click, so each run of the wizard starts from fresh state.
        autoCreateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            FileRoutingAutoCreateDialog autoCreateWindow = new FileRoutingAutoCreateDialog();
            autoCreateWindow.showAtSize(0.6);
        });
        // Enabled only with file sync on and write privilege for auto create. Otherwise the HTML
        // title attribute gives a hover tooltip naming the role before the button is disabled.
        if (fileSyncUiHelper.isFileSyncEnabled() 
                && controller.getConsoleUser().hasPrivilegeWrite("Auto Create Files")) {
            autoCreateButton.setEnabled(true);
        } else {
            autoCreateButton.getElement().setAttribute("title",  
                    String.format("Your role '%s' does not have the privileges needed for this action.", 
                            controller.getConsoleUser().getRole()));
            autoCreateButton.setEnabled(false);
        }
        // The button is added only with file sync on and read privilege, so a reader without write
        // access sees it but cannot use it.
        if (this.fileSyncUiHelper.isFileSyncEnabled() 
                && controller.getConsoleUser().hasPrivilegeRead("Auto Create Files")) {
            buttonLayout.add(autoCreateButton);
        }
    }

    @Override
    protected String getKeyColumn() {
        // Trigger id serves as the grid's key column, which is the first column set in
        // getVisibleGridColumns.
        return "fileTrigger.triggerId";
    }

    @Override
    protected String[] getFilterColumns() {
        // These four paths are the same fields fillGrid checks, so the column filters and the
        // search field look at the same data.
        return new String[] { "fileTrigger.triggerId", "router.routerId", "fileTrigger.baseDir",
                "targetBaseDir" };
    }

    @Override
    protected void hideColumns() {
        // These audit properties get columns automatically from the bean-based grid, so they are
        // hidden here by key.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_file_routing";
    }

    /**
     * Two-step wizard that links file captures to routers in bulk. Step one lists either file
     * captures or routers in a multi-select grid. Step two replaces the grid with a chooser screen
     * for the other side. The Select All and Select None links are shared by both steps, and their
     * click handlers are swapped at each change of step.
     */
    class FileRoutingAutoCreateDialog extends ResizableDialog {
        private static final long serialVersionUID = 1L;

        /**
         * Replaced with a new grid on every rebuildGrid call, so code must read this field and not
         * keep an older reference.
         */
        Grid<Object> grid;

        /**
         * Keeps step-one choices apart from the grid's own selection. The search listener uses it
         * to restore the selection after replacing the grid items, and Next reads it. rebuildGrid
         * empties it, so it only ever holds items of the kind currently listed.
         */
        Set<Object> selectedItemSet = new HashSet<>();

        TextField searchField;
        
        RadioButtonGroup<String> entryOptions;

        VerticalLayout autoCreateContentLayout;

        Button selectAllLink;
        Button selectNoneLink;
        Button nextButton = new Button("Next");
        Button previousButton = new Button("Previous");
        Button saveButton = new Button("Save");
        
        public static final String OPTION_FILE_CAPTURE = "File Capture";
        public static final String OPTION_ROUTERS = "Routers";
        
        Span instructions = new Span();
    
        /**
         * Each listener is stored together with its Registration so the link's handler can be
         * removed and swapped when moving between steps, leaving one handler per link.
         */
        ComponentEventListener<ClickEvent<Button>> selectNoneListener;
        Registration selectNoneRegistration;
        ComponentEventListener<ClickEvent<Button>> selectAllListener;
        Registration selectAllRegistration;


        /**
         * Sets up step one: the option group, search field, selection links and footer buttons. It
         * builds the first grid before the step-change handlers are attached.
         */
        public FileRoutingAutoCreateDialog() {
            super("Auto Create File Routing");
            this.autoCreateContentLayout = new VerticalLayout();
            autoCreateContentLayout.setSizeFull();
            autoCreateContentLayout.getStyle().set("padding", "16px 0");
            innerContent.getStyle().set("margin", "16px 0 0 0");
            innerContent.add(instructions);

            entryOptions = new RadioButtonGroup<String>();
            entryOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            entryOptions.setItems(OPTION_FILE_CAPTURE, OPTION_ROUTERS);
            // The starting value is the file capture option, so the first grid lists file
            // captures.
            entryOptions.setValue("File Capture");
            // Switching between file captures and routers rebuilds the grid, which also drops
            // every earlier choice.
            entryOptions.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> & Serializable) event -> {
                rebuildGrid();
            });
            
            searchField = UiUtils.createSearchField();
            // Search replaces the grid items with the filtered captures or routers, matched by id
            // only. It then selects again each remembered item that is still listed, so filtering
            // never loses a choice. Hidden choices stay in selectedItemSet and reappear once the
            // filter lets them through.
            searchField.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> & Serializable) event -> {
                List<Object> itemList = new ArrayList<>();
                String searchValue = searchField.getValue();

                if (entryOptions.getValue().equals(OPTION_FILE_CAPTURE)) {
                    List<FileTrigger> allTriggers = controller.getSymmetricEngine()
                            .getFileSyncService().getFileTriggers();
                    if (!StringUtils.isBlank(searchValue)) {
                        for (FileTrigger trigger : allTriggers) {
                            if (!CommonUiUtils.isFilteredOut(trigger.getTriggerId(), searchValue)) {
                                itemList.add(trigger);
                            }
                        }
                    } else {
                        itemList.addAll(allTriggers);
                    }
                } else {
                    List<Router> allRouters = controller.getSymmetricEngine().getTriggerRouterService().getRouters();
                    if (!StringUtils.isBlank(searchValue)) {
                        for (Router router : allRouters) {
                            if (!CommonUiUtils.isFilteredOut(router.getRouterId(), searchValue)) {
                                itemList.add(router);
                            }
                        }
                    } else {
                        itemList.addAll(allRouters);
                    }
                }
                // This setItems call is made on whichever grid rebuildGrid created most recently.
                this.grid.setItems(itemList);

                // Re-selecting in code does not pass the multi-selection listener's client check,
                // so selectedItemSet is left as it is here.
                for (Object item : selectedItemSet) {
                    if (itemList.contains(item)) {
                        this.grid.select(item);
                    }
                }

            });

            
            selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
            // Step-one Select All fetches every item the data provider holds with an unbounded
            // query, so it covers the current search result. It then selects each item and records
            // it in the set.
            selectAllListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                List<Object> itemList = this.grid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList());
                for (Object item : itemList) {
                    this.grid.select(item);
                    selectedItemSet.add(item);
                }
                enableNextButton();
            };
            selectAllRegistration = selectAllLink.addClickListener(selectAllListener);
            List<Component> leftComponentList = new ArrayList<>();
            leftComponentList.add(selectAllLink);
            selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
            // Step-one Select None empties both the grid selection and the set, which disables
            // Next.
            selectNoneListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                this.grid.deselectAll();
                selectedItemSet.clear();
                enableNextButton();
            };
            selectNoneRegistration = selectNoneLink.addClickListener(selectNoneListener);
            leftComponentList.add(selectNoneLink);

            // Step one starts with Previous disabled and Save hidden. Next and Save take turns
            // being visible across the steps.
            previousButton.setEnabled(false);
            saveButton.setVisible(false);

            nextButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            saveButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);

            // Builds the first grid now, so enableNextButton sets Next's state before the dialog
            // is shown.
            rebuildGrid();

            // Second step: swap the select all/none links over to the linking screen
            nextButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                // Every selected item can be cast to the option's type because rebuildGrid clears
                // the set whenever the option changes. For example, routers chosen earlier are
                // gone once file capture is picked again.
                String entryOption = entryOptions.getValue();
                previousButton.setEnabled(true);
                nextButton.setVisible(false);
                saveButton.setVisible(true);
                entryOptions.setVisible(false);
                searchField.setVisible(false);
                // Step two hides the option group and search field, puts the chooser screen in
                // place of the grid, and passes the dialog to the screen.
                if (entryOption.equals(OPTION_FILE_CAPTURE)) {
                    List<FileTrigger> triggers = new ArrayList<>();
                    for (Object fileTrigger : selectedItemSet) {
                        triggers.add((FileTrigger) fileTrigger);
                    }
                    instructions.setText("Now, choose the Routers you would like to link your File Capture to.");
                    autoCreateContentLayout.removeAll();
                    ChooseRoutersByFileCaptureScreen screen = new ChooseRoutersByFileCaptureScreen(controller, this, triggers);
                    autoCreateContentLayout.add(screen);
                    // Each old registration is removed before a new handler is added, so a click
                    // on a link runs only the current step's action.
                    selectAllRegistration.remove();
                    selectAllListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) eventListener -> {
                        screen.selectAll();
                        nextButton.setVisible(false);
                    };
                    selectAllRegistration = selectAllLink.addClickListener(selectAllListener);
                    selectNoneRegistration.remove();
                    selectNoneListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) eventListener -> {
                        screen.selectNone();
                        nextButton.setVisible(false);
                    };
                    selectNoneRegistration = selectNoneLink.addClickListener(selectNoneListener);
                } else {
                    List<Router> routers = new ArrayList<>();
                    for (Object router : selectedItemSet) {
                        routers.add((Router) router);
                    }
                    instructions.setText("Now, choose the File Capture you would like to link your Routers to.");
                    autoCreateContentLayout.removeAll();
                    ChooseFileCaptureByRouterScreen screen = new ChooseFileCaptureByRouterScreen(controller, this, routers);
                    autoCreateContentLayout.add(screen);
                    selectAllRegistration.remove();
                    selectAllListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) eventListener -> {
                        screen.selectAll();
                        nextButton.setVisible(false);
                    };
                    selectAllRegistration = selectAllLink.addClickListener(selectAllListener);
                    selectNoneRegistration.remove();
                    selectNoneListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) eventListener -> {
                        screen.selectNone();
                        nextButton.setVisible(false);
                    };
                    selectNoneRegistration = selectNoneLink.addClickListener(selectNoneListener);
                }
            });
            
            // Previous puts back the step-one link handlers, which match the ones the constructor
            // attached, and restores the step-one buttons and controls. It then rebuilds the grid,
            // so choices from the first pass are cleared and not kept.
            previousButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                selectNoneRegistration.remove();
                selectAllRegistration.remove();
                selectAllListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) eventListener -> {
                    List<Object> itemList = this.grid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList());
                    for (Object item : itemList) {
                        this.grid.select(item);
                        selectedItemSet.add(item);
                    }
                    enableNextButton();
                };
                selectAllRegistration = selectAllLink.addClickListener(selectAllListener);
                selectNoneListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) eventListener -> {
                    this.grid.deselectAll();
                    selectedItemSet.clear();
                    enableNextButton();
                };
                selectNoneRegistration = selectNoneLink.addClickListener(selectNoneListener);
                previousButton.setEnabled(false);
                nextButton.setVisible(true);
                saveButton.setVisible(false);
                entryOptions.setVisible(true);
                searchField.setVisible(true);
                rebuildGrid();
            });
            
            // Save is visible only in step two, when the chooser screen is the first child of the
            // content layout. The cast depends on that order.
            saveButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                ((IChooseTriggerRouterScreen) autoCreateContentLayout.getComponentAt(0)).save(null);
                // Refreshes the outer panel before closing so that new routings appear in its
                // grid.
                FileRoutingEditPanel.this.onRefresh();
                this.close();
            });
            
            Button cancelButton = new Button("Cancel");
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                this.close();
            });

            HorizontalLayout upperLayout = new HorizontalLayout(entryOptions);
            upperLayout.addAndExpand(new Span());
            upperLayout.add(searchField);
            upperLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);

            innerContent.add(upperLayout, autoCreateContentLayout);
            innerContent.expand(autoCreateContentLayout);
            buildButtonFooter(leftComponentList, cancelButton, previousButton, nextButton, saveButton);
        }
        
        /**
         * Next is enabled only while at least one item is chosen. It is also made visible again,
         * because step two hides it.
         */
        protected void enableNextButton() {
            nextButton.setEnabled(!selectedItemSet.isEmpty());
            nextButton.setVisible(true);
        }
        
        /**
         * Lets code holding the dialog, such as the step-two screens it is passed to, turn Save on
         * or off.
         */
        public void setSaveButtonEnabled(boolean enabled) {
            saveButton.setEnabled(enabled);
        }
        
        @SuppressWarnings({"unchecked","rawtypes"})
        protected void rebuildGrid() {
            // Clearing first means a rebuild always starts with no remembered choices.
            selectedItemSet.clear();
    
            grid = new Grid<>();
            grid.setHeight("91px");
            grid.setWidthFull();
            grid.setSelectionMode(Grid.SelectionMode.MULTI);
            // A click that reports a column makes the clicked row the only selection, and it is
            // swapped into the set for the rows it replaces. A click reporting no column changes
            // nothing but still refreshes Next.
            grid.addItemClickListener((ComponentEventListener & Serializable)event -> {
                ItemClickEvent itemClick = (ItemClickEvent) event;
                if (itemClick.getColumn() != null) {
                    selectedItemSet.removeAll(grid.getSelectedItems());
                    grid.deselectAll();
                    grid.select(itemClick.getItem());
                    selectedItemSet.add(itemClick.getItem());
                }
                enableNextButton();
            });
            ((GridMultiSelectionModel<Object>) grid.getSelectionModel())
                    .addMultiSelectionListener((MultiSelectionListener & Serializable) event -> {
                        // Only changes made in the browser update the set. Selections made in code
                        // are recorded, where needed, by the code that makes them.
                        if (event.isFromClient()) {
                            selectedItemSet.addAll(event.getAddedSelection());
                            selectedItemSet.removeAll(event.getRemovedSelection());
                        }
                        enableNextButton();
                    });

            ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
            IFileSyncService fileSyncService = symmetricEngine
                    .getFileSyncService();
            if (entryOptions.getValue().equals(OPTION_FILE_CAPTURE)) {
                instructions.setText("Please choose the File Capture for which you would like to link Routers.");
                // Each column value provider casts to the type this branch loads, which matches
                // the items set just below.
                grid.addColumn((ValueProvider & Serializable) obj-> {
                    return ((FileTrigger) obj).getTriggerId();
                }).setHeader(controller.getMessage("Identifier"));
                List<FileTrigger> allTriggers = fileSyncService.getFileTriggers();
                grid.setItems(allTriggers.toArray());

                for (FileTrigger trigger : allTriggers) {
                    for (Object item : selectedItemSet) {
                        if (item instanceof FileTrigger && ((FileTrigger) item).getTriggerId().equals(trigger.getTriggerId())) {
                            grid.select(trigger);
                        }
                    }
                }
                
            } else {
                instructions.setText("Please choose the Routers for which you would like to link File Capture.");
                grid.addColumn((ValueProvider & Serializable) obj -> {
                    return ((Router) obj).getRouterId();
                }).setHeader(controller.getMessage("Router Id"));
                List<FileTriggerRouter> allFileTriggerRouters = fileSyncService
                        .getFileTriggerRouters(false);
                ITriggerRouterService triggerRouterService = symmetricEngine
                        .getTriggerRouterService();
                List<Router> allRouters = triggerRouterService.getRouters();
                grid.setItems(allRouters.toArray());
                for (Router router : allRouters) {
                    // The branch comment below applies when the set is empty. In that case every
                    // router that already appears in any file routing starts out selected and is
                    // added to the set, so Next starts enabled.
                    if (!selectedItemSet.isEmpty()) {
                        for (Object item : selectedItemSet) {
                            if (item instanceof Router && ((Router) item).getRouterId().equals(router.getRouterId())) {
                                grid.select(router);
                            }
                        }
                    } else {
                        // Preselect routers that are already used by file routing
                        for (FileTriggerRouter triggerRouter : allFileTriggerRouters) {
                            if (triggerRouter.getRouterId().equals(router.getRouterId())) {
                                grid.select(router);
                                selectedItemSet.add(router);
                            }
                        }
                    }
                }
            }

            // The new grid replaces whatever the content layout held, either the previous grid or
            // a step-two screen. enableNextButton then matches Next to the set.
            autoCreateContentLayout.removeAll();
            autoCreateContentLayout.add(grid);
            enableNextButton();
        }

    }

}
