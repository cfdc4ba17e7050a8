/*
 * A console tab lists the users that require a glass break, filtered by the search box and sorted
 * by user id, and lets an operator open or end a temporary access window for one of them.
 * onRefresh reloads the grid from the user service and then calls refreshButtons, which enables
 * the actions from the current selection, the operator's Break Glass write privilege and the
 * clock. The inner dialog sets the window's start and end time, gives the user a new random
 * password, saves, records a console event and shows the password once. Expire sets the end time
 * to now, saves, and drops every live session of that user.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.model.AppSession;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.AppSessionManager;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.Icons;
import com.norsator.symmetric.console.ui.common.NoticeDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;

public class SecurityPanelTabBreakGlass extends SecurityPanelTab {

    private static final long serialVersionUID = 1L;

    /**
     * Enabled only by refreshButtons, which requires a selection and the operator's Break Glass
     * write privilege.
     */
    private Button breakGlassButton;

    /**
     * Enabled only while the selected user's window is active, using the same test as the In Use
     * column.
     */
    private Button expireButton;

    private TextField searchField;

    private Grid<ConsoleUser> grid;

    /**
     * Shows the number of rows, reset on each refresh.
     */
    private Span countSpan = new Span();

    public SecurityPanelTabBreakGlass(IUIController controller, SecurityPanel securityPanel) {
        super(controller, securityPanel);

        setSizeFull();

        FlexLayout buttonLayout = new FlexLayout();
        buttonLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        buttonLayout.getElement().setAttribute("theme", "spacing");
        buttonLayout.setWidthFull();

        Button refreshButton = UiUtils.createIconButton(Icons.REFRESH);
        refreshButton.getStyle().set("margin", "4px");
        refreshButton.addClickListener((event) -> onRefresh());

        Span separator = new Span();
        separator.setClassName("vrule");
        separator.setWidth(null);

        // Uses the first selected user, and relies on refreshButtons disabling this button when
        // nothing is selected, since next() on an empty set would throw.
        breakGlassButton = new Button(controller.getMessage("Break Glass"), (event) -> {
            new BreakGlassDialog(grid.getSelectedItems().iterator().next()).open();
        });
        breakGlassButton.getStyle().set("margin", "4px");

        expireButton = new Button(controller.getMessage("Expire"), (event) -> {
            ConsoleUser user = grid.getSelectedItems().iterator().next();
            new ConfirmDialog(controller.getMessage("Confirm Expiration"),
                    controller.getMessage("Are you sure you want to expire the glass break for user '%s'?", user.getUserId()), controller.getMessage("Yes"), (confirmEvent) -> {
                        // An end time of now closes the window, because the active test requires
                        // the current time to be strictly before the end time.
                        user.setBreakGlassEndTime(new Date());
                        controller.getConsoleUserService().save(user);
                        // Scans every application session, so each session of this user is
                        // removed, and its HTTP session is invalidated when present, forcing a new
                        // login.
                        for (AppSession userSession : AppSessionManager.getAppSessions().values()) {
                            if (user.getUserId().equals(userSession.getUserId())) {
                                if (userSession.getVaadinSession().getSession() != null) {
                                    userSession.getVaadinSession().getSession().invalidate();
                                }
                                AppSessionManager.remove(userSession.getVaadinSession());
                                logger.warn(String.format("Logging out user '%s' because the glass break has expired", user.getUserId()));
                            }
                        }
                        // The node id fills both node fields of the event.
                        String nodeId = controller.getSymmetricEngine().getNodeId();
                        controller.getConsoleEventService().addEvent(
                                new ConsoleEvent(controller.getConsoleUser().getUserId(), "Console User Glass Break Expired", nodeId, nodeId, null, user.getUserId()));
                        // Reloads so the In Use mark and the Expire button reflect the ended
                        // window.
                        onRefresh();
                    }, controller.getMessage("No"), (cancelEvent) -> {
                    }).open();
        });
        expireButton.getStyle().set("margin", "4px");

        searchField = UiUtils.createSearchField();
        // Each change of the search text reloads the whole list.
        searchField.addValueChangeListener(event -> this.onRefresh());
        Span topSpacer = new Span();

        buttonLayout.add(refreshButton, separator, breakGlassButton, expireButton, topSpacer, searchField);
        // The expanding spacer pushes the search field to the right edge.
        buttonLayout.expand(topSpacer);
        add(buttonLayout);

        grid = new Grid<>();
        grid.addColumn(u -> {
            return u.getUserId();
        }).setHeader(controller.getMessage("User Id")).setSortable(true);
        // Check mark while the current time is within the break glass window
        grid.addComponentColumn((u) -> {
            // The window is start-inclusive and end-exclusive: with start 10:00 and end 10:15, the
            // check shows from 10:00 until just before 10:15.
            long time = new Date().getTime();
            if (u.getBreakGlassStartTime() != null && u.getBreakGlassEndTime() != null && time >= u.getBreakGlassStartTime().getTime()
                    && time < u.getBreakGlassEndTime().getTime()) {
                return new Icon(VaadinIcon.CHECK);
            } else {
                return new Span();
            }
        }).setWidth("72px").setFlexGrow(0).setHeader(controller.getMessage("In Use"));
        grid.addColumn(u -> {
            return UiUtils.formatDate(controller, u.getBreakGlassStartTime());
        }).setComparator(u -> {
            return u.getBreakGlassStartTime();
        }).setHeader(controller.getMessage("Break Glass Start Time"));
        grid.addColumn(u -> {
            return UiUtils.formatDate(controller, u.getBreakGlassEndTime());
        }).setComparator(u -> {
            return u.getBreakGlassEndTime();
        }).setHeader(controller.getMessage("Break Glass End Time"));
        grid.addColumn(u -> {
            return u.getBreakGlassUserId();
        }).setHeader(controller.getMessage("Break Glass User Id")).setSortable(true);
        for (Grid.Column<ConsoleUser> column : grid.getColumns()) {
            column.setResizable(true);
        }
        grid.setSizeFull();
        // Every selection change re-evaluates which buttons are enabled.
        grid.addSelectionListener(event -> refreshButtons());
        addAndExpand(grid);

        HorizontalLayout bottom = new HorizontalLayout();
        add(bottom);
        bottom.addAndExpand(new Span());
        countSpan.setSizeUndefined();
        bottom.add(countSpan);
    }

    @Override
    public void onRefresh(Object... params) {
        List<ConsoleUser> breakGlassUsers = new ArrayList<>();
        String searchValue = searchField.getValue();
        // A user is listed only if the search filter keeps the user id and the user needs a glass
        // break.
        for (ConsoleUser user : controller.getConsoleUserService().findConsoleUsers()) {
            if (!CommonUiUtils.isFilteredOut(user.getUserId(), searchValue)) {
                if (user.isGlassBreakRequired()) {
                    breakGlassUsers.add(user);
                }
            }
        }
        // Case-insensitive order puts "alice" before "Bob", whereas natural String order would put
        // "Bob" first.
        breakGlassUsers.sort(Comparator.comparing(ConsoleUser::getUserId, String.CASE_INSENSITIVE_ORDER));
        grid.setItems(breakGlassUsers);
        countSpan.setText(controller.getMessage("Rows Returned") + ": " + breakGlassUsers.size());
        refreshButtons();
    }

    protected void refreshButtons() {
        Set<ConsoleUser> selectedUserSet = grid.getSelectedItems();
        // Both buttons are disabled if the operator lacks the Break Glass write privilege or
        // nothing is selected.
        if (!controller.getConsoleUser().hasPrivilegeWrite("Break Glass") || selectedUserSet.isEmpty()) {
            breakGlassButton.setEnabled(false);
            expireButton.setEnabled(false);
        } else {
            breakGlassButton.setEnabled(true);
            // Only the first selected user is checked.
            ConsoleUser user = selectedUserSet.iterator().next();
            long time = new Date().getTime();
            expireButton.setEnabled(user.getBreakGlassStartTime() != null && user.getBreakGlassEndTime() != null
                    && time >= user.getBreakGlassStartTime().getTime() && time < user.getBreakGlassEndTime().getTime());
        }
    }

    class BreakGlassDialog extends ResizableDialog {

        private static final long serialVersionUID = 1L;

        private ConsoleUser user;

        private Select<String> durationSelect;

        /**
         * Maps each displayed label to a duration in milliseconds; the LinkedHashMap keeps
         * insertion order, so the select lists the choices from shortest to longest.
         */
        private Map<String, Long> durationMap;

        public BreakGlassDialog(ConsoleUser user) {
            super(controller.getMessage("Break Glass"));
            this.user = user;
            setWidth("400px");
            setHeight("300px");

            durationMap = new LinkedHashMap<>();
            // 15 minutes × 60 seconds × 1000 ms = 900000; the other entries follow the same
            // arithmetic, e.g. one day is 86400000.
            durationMap.put(controller.getMessage("In 15 Minutes"), 900000L);
            durationMap.put(controller.getMessage("In 30 Minutes"), 1800000L);
            durationMap.put(controller.getMessage("In 1 Hour"), 3600000L);
            durationMap.put(controller.getMessage("In 2 Hours"), 7200000L);
            durationMap.put(controller.getMessage("In 4 Hours"), 14400000L);
            durationMap.put(controller.getMessage("In 8 Hours"), 28800000L);
            durationMap.put(controller.getMessage("In 1 Day"), 86400000L);

            durationSelect = new Select<>();
            durationSelect.setItems(durationMap.keySet());

            Span spacer = new Span();
            addComponents(new Span(controller.getMessage("When should the glass break expire?")), durationSelect, spacer);
            innerContent.expand(spacer);

            Button cancelButton = new Button(controller.getMessage("Cancel"), (event) -> close());
            Button okButton = new Button(controller.getMessage("OK"), (event) -> breakGlass());
            buildButtonFooter(cancelButton, okButton);
        }

        private void breakGlass() {
            // With no duration chosen, the method returns, leaving the dialog open and the user
            // unchanged.
            if (durationSelect.getValue() == null) {
                return;
            }
            Date startTime = new Date();
            user.setBreakGlassStartTime(startTime);
            long duration = durationMap.get(durationSelect.getValue());
            // The end time is the start plus the chosen duration: a start at 10:00 with "In 30
            // Minutes" adds 1800000 ms and ends at 10:30.
            user.setBreakGlassEndTime(new Date(startTime.getTime() + duration));
            // Records which operator opened the window; it is shown in the Break Glass User Id
            // column.
            user.setBreakGlassUserId(controller.getConsoleUser().getUserId());

            // A new random password replaces the old one, so the user can log in only with the
            // value shown in the notice below.
            String password = controller.getSymmetricEngine().getSecurityService().nextSecureHexString(16);
            user.setPassword(password);

            IConsoleUserService userService = controller.getConsoleUserService();
            // Called after the new password is set on the user and before the history update and
            // the save.
            userService.updateUserEncryption(user);

            // The password time becomes now and the failed login count returns to zero before
            // saving.
            user.setLastPasswordTime(new Date());
            user.setFailedLoginAttempts(0);
            user.setLastUpdateBy(controller.getConsoleUser().getUserId());
            userService.updateUserHistory(user);
            userService.save(user);
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(
                    new ConsoleEvent(controller.getConsoleUser().getUserId(), "Console User Glass Broken", nodeId, nodeId, null, user.getUserId()));
            // The password exists only in this local variable and the notice, so closing the
            // notice loses it.
            new NoticeDialog(controller, "Password for user '%s'", user.getUserId(),
                    controller.getMessage("The password is \"%s\".  This password cannot be retrieved again.", password)).open();
            // Refreshes the outer tab so the grid and buttons show the new window before the
            // dialog closes.
            SecurityPanelTabBreakGlass.this.onRefresh();
            close();
        }
    }
}
