package com.norsator.symmetric.console.ui.screen.manage;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.NodeGrid;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.server.Command;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.vaadin.ui.common.ResizableDialog;

public class NodesPanel extends UIVerticalLayout
		implements IView, ITitled, ComponentEventListener<ClickEvent<MenuItem>>, SelectionListener<Grid<Object>, Object> {

	private List<Node> allNodes;

	class SendDialog extends ResizableDialog {

		private static final long serialVersionUID = 1L;

		private VerticalLayout contentLayout;

		private VerticalLayout finalScreenLayout;

		private int screenNumber = 0;

		private RadioButtonGroup<String> whatToSendSelect;
		private String whatToSend;

		private RadioButtonGroup<String> targetForSendSelect;
		private String targetForSend;

		private Select<org.norsator.symmetric.model.NodeGroup> nodeGroupSelect;

		private NodeGrid nodeGrid;

		private Button nextButton = new Button(controller.getMessage("Next"));
		private Button previousButton = new Button(controller.getMessage("Previous"));
		private Button finishButton = new Button(controller.getMessage("Finish"));
		private Button validateButton = new Button(controller.getMessage("Validate"));

		private Span header = UiUtils.createSubHeader(controller, controller.getMessage("Choose what to send:"));

		private Set<Node> preselectedNodes;

		public SendDialog(Set<Node> preselectedNodes) {
			super(message("Send ..."));

			this.preselectedNodes = preselectedNodes;

			setWidth("1000px");
			setHeight("800px");
			setCloseOnOutsideClick(false);

			contentLayout = new VerticalLayout();
			contentLayout.setSizeFull();
			innerContent.add(header);

			previousButton.setEnabled(false);
			nextButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
			finishButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
			nextButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				onNextButtonClick();
			});
			previousButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				onPreviousButtonClick();
			});
			finishButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				onFinishButtonClick();
			});
			finishButton.setVisible(false);
			Button cancelButton = new Button(message("Cancel"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				onCancelButtonClick();
			});
			validateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				onValidateButtonClick();
			});
			validateButton.setVisible(false);

			innerContent.add(contentLayout);
			innerContent.expand(contentLayout);

			buildButtonFooter(validateButton, cancelButton, previousButton, nextButton, finishButton);

			buildFirstScreen();
		}

		/**
		 * screenNumber tracks the page shown: 0 picks what to send, 1 picks the target, 2 is the
		 * node grid, and 3 is the final input page. Every branch that does not return falls
		 * through to the increment at the end.
		 */
		private void onNextButtonClick() {
			if (screenNumber == 0) {
				whatToSend = whatToSendSelect.getValue();
				buildSecondScreen();
				previousButton.setEnabled(true);
			} else if (screenNumber == 1) {
				targetForSend = targetForSendSelect.getValue();
				// Radio values are localized labels, so every comparison must use the same
				// message() key that was used to build the items.
				if (targetForSendSelect.getValue().equals(message("Select specific nodes"))) {
					buildThirdScreen();
					// Configuration and CA Certificate have no final input page. They finish
					// straight from the node grid, so Finish replaces Next here.
					if (whatToSendSelect.getValue().equals(message("Configuration")) ||
							whatToSendSelect.getValue().equals(message("CA Certificate"))) {
						nextButton.setVisible(false);
						finishButton.setVisible(true);
					}
				} else {
					// Skip the node selection screen and go straight to the final one
					if (buildFinalScreen()) {
						validateButton.setVisible(whatToSendSelect.getValue().equals(message("BSH Script")));
						nextButton.setVisible(false);
						finishButton.setVisible(true);
						// Page 2 is skipped, so the number is set directly and the method returns
						// before the shared increment. Without the return it would become 4.
						screenNumber = 3;
					}
					return;
				}
			} else if (screenNumber == 2) {
				// If validation fails, the dialog stays on the node grid and the page number is
				// unchanged.
				if (!buildFinalScreen()) {
					return;
				}
				validateButton.setVisible(whatToSendSelect.getValue().equals(message("BSH Script")));
				nextButton.setVisible(false);
				finishButton.setVisible(true);
			}
			screenNumber++;
		}

		private void onPreviousButtonClick() {
			nextButton.setVisible(true);
			finishButton.setVisible(false);
			validateButton.setVisible(false);
			if (screenNumber == 1) {
				// The chosen target is saved so that returning forward to page 1 restores it,
				// because buildSecondScreen recreates the radio group.
				targetForSend = targetForSendSelect.getValue();
				buildFirstScreen();
				previousButton.setEnabled(false);
			} else if (screenNumber == 2) {
				buildSecondScreen();
			} else if (screenNumber == 3) {
				// Page 3 reached without the node grid jumps back two steps to the target page.
				// The early return keeps the decrement from landing on 0.
				if (!targetForSendSelect.getValue().equals(message("Select specific nodes"))) {
					buildSecondScreen();
					screenNumber = 1;
					return;
				}
				buildThirdScreen();
			}
			screenNumber--;
		}

		private void onFinishButtonClick() {
			if (whatToSendSelect.getValue().equals(message("Configuration"))) {
				// Configuration and certificate sends never pass through buildFinalScreen. Its
				// empty-selection and group-link checks do not apply to them.
				confirmSendConfig(getSelectedNodes(), (Command & Serializable) () -> {
					close();
				});
			} else if (whatToSendSelect.getValue().equals(message("CA Certificate"))) {
				Set<Node> selectedNodes = getSelectedNodes();
				Node identity = findIdentity();
				// A single node that fails the check aborts the whole send, so no certificate goes
				// to any node.
				for (Node node : selectedNodes) {
					if (!canSendCertToNode(identity, node)) {
						notification("The CA certificate can only be sent to nodes that are running SymmetricDS 3.12.2 "
								+ "or newer and are no more than two tiers below the current node.");
						return;
					}
				}
				confirmSendCert(selectedNodes, (Command & Serializable) () -> {
					close();
				});
			} else if (finalScreenLayout instanceof EnterSqlToSendLayout) {
				((EnterSqlToSendLayout) finalScreenLayout).confirmSend();
			} else if (finalScreenLayout instanceof EnterBshToSendLayout) {
				((EnterBshToSendLayout) finalScreenLayout).confirmSend();
			} else if (finalScreenLayout instanceof ChooseTablesToSyncSchemasLayout) {
				((ChooseTablesToSyncSchemasLayout) finalScreenLayout).confirmSyncSchemaEvents();
			}
		}

		private void onCancelButtonClick() {
			close();
		}

		private void onValidateButtonClick() {
			if (finalScreenLayout instanceof EnterBshToSendLayout) {
				((EnterBshToSendLayout) finalScreenLayout).validate();
			}
		}

		private void buildFirstScreen() {
			contentLayout.removeAll();

			header.setText(message("Choose what to send:"));
			whatToSendSelect = new RadioButtonGroup<>();
			whatToSendSelect.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
			List<String> itemList = new ArrayList<>();
			ConsoleUser user = controller.getConsoleUser();
			// Only options the user may write are offered. The first one is preselected when
			// nothing was chosen earlier.
			if (user.hasPrivilegeWrite("Send SQL Scripts")) {
				itemList.add(message("SQL Script"));
			}
			if (user.hasPrivilegeWrite("Send BSH Scripts")) {
				itemList.add(message("BSH Script"));
			}
			if (user.hasPrivilegeWrite("Table Schema")) {
				itemList.add(message("Table Schema"));
			}
			if (user.hasPrivilegeWrite("Configuration")) {
				itemList.add(message("Configuration"));
			}
			if (user.hasPrivilegeWrite("Send CA Certificate")) {
				itemList.add(message("CA Certificate"));
			}
			whatToSendSelect.setItems(itemList);
			// A value saved by onNextButtonClick is restored after the radio group is rebuilt.
			if (whatToSend != null) {
				whatToSendSelect.setValue(whatToSend);
			} else {
				whatToSendSelect.setValue(itemList.get(0));
			}

			contentLayout.add(whatToSendSelect);
		}

		private void buildSecondScreen() {
			contentLayout.removeAll();

			header.setText(message("Choose target for send:"));
			targetForSendSelect = new RadioButtonGroup<>();
			targetForSendSelect.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
			targetForSendSelect.setItems(message("All nodes"), message("All nodes in group"), message("Select specific nodes"));
			if (targetForSend != null) {
				targetForSendSelect.setValue(targetForSend);
			} else {
				targetForSendSelect.setValue(message("Select specific nodes"));
			}
			// This keeps the buttons in step with the target. Configuration and CA Certificate
			// finish here unless specific nodes are wanted, because only that choice leads to
			// another page.
			targetForSendSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable) event -> {
				if (event.getValue().equals(message("Select specific nodes")) ||
						(!whatToSendSelect.getValue().equals(message("Configuration")) &&
						!whatToSendSelect.getValue().equals(message("CA Certificate")))) {
					nextButton.setVisible(true);
					finishButton.setVisible(false);
				} else {
					nextButton.setVisible(false);
					finishButton.setVisible(true);
				}
				// The group picker applies only to the "All nodes in group" target.
				nodeGroupSelect.setVisible(event.getValue().equals(message("All nodes in group")));
			});

			nodeGroupSelect = new Select<>();
			nodeGroupSelect.setLabel(message("Node Group"));
			List<org.norsator.symmetric.model.NodeGroup> nodeGroupList = controller.getSymmetricEngine().getConfigurationService().getNodeGroups();
			// Groups are sorted case-insensitively by their display text, so the first one in that
			// order is preselected.
			nodeGroupList.sort(Comparator.comparing(org.norsator.symmetric.model.NodeGroup::toString, String.CASE_INSENSITIVE_ORDER));
			nodeGroupSelect.setItems(nodeGroupList);
			nodeGroupSelect.setValue(nodeGroupList.get(0));
			nodeGroupSelect.setVisible(targetForSendSelect.getValue().equals(message("All nodes in group")));

			contentLayout.add(targetForSendSelect, nodeGroupSelect);
		}

		private void buildThirdScreen() {
			contentLayout.removeAll();

			header.setText(message("Choose target nodes:"));
			// The grid starts with the nodes passed to the dialog as its preselection.
			nodeGrid = new NodeGrid(controller, preselectedNodes.stream().collect(Collectors.toList()), message("Target Nodes"), false);
			contentLayout.add(nodeGrid);
		}

		private boolean buildFinalScreen() {
			Set<Node> nodes = getSelectedNodes();

			// The empty check runs after the current node is removed, so a selection holding only
			// this node is rejected.
			if (nodes.size() == 0) {
				notification("You must select at least one node (not including the current node).");
				return false;
			}

			String sourceNodeGroupId = findIdentity().getNodeGroupId();
			Set<String> targetNodeGroupIds = new HashSet<>();
			for (Node node : nodes) {
				targetNodeGroupIds.add(node.getNodeGroupId());
			}

			// Every distinct target group needs an outgoing link from this node's group. One
			// missing link blocks the whole send.
			for (String targetNodeGroupId : targetNodeGroupIds) {
				NodeGroupLink nodeGroupLink = controller.getSymmetricEngine().getConfigurationService().getNodeGroupLinkFor(sourceNodeGroupId, targetNodeGroupId, false);
				if (nodeGroupLink == null) {
					notification("There is no group link configured to send data from '%s' to '%s'.",
							sourceNodeGroupId, targetNodeGroupId);
					return false;
				}
			}

			if (whatToSendSelect.getValue().equals(message("SQL Script"))) {
				header.setText(message("Enter SQL to send:"));
				// The anonymous subclasses redirect the layout's close() so that finishing the
				// send closes the enclosing dialog.
				finalScreenLayout = new EnterSqlToSendLayout(nodes, null) {
					private static final long serialVersionUID = 1L;

					@Override
					protected void close() {
						SendDialog.this.close();
					}				
				};
			} else if (whatToSendSelect.getValue().equals(message("BSH Script"))) {
				header.setText(message("Enter BSH script to send:"));
				finalScreenLayout = new EnterBshToSendLayout(nodes, null) {
					private static final long serialVersionUID = 1L;

					@Override
					protected void close() {
						SendDialog.this.close();
					}				
				};
			} else {
				// A schema sync is built for one target group. Nodes from mixed groups are refused
				// before the layout is created.
				if (targetNodeGroupIds.size() != 1) {
					notification("You selected nodes that are in different node groups.  "
							+ "You must select only nodes that belong to the same node group.");
					return false;
				}
				header.setText(message("Select tables to sync schemas:"));
				finalScreenLayout = new ChooseTablesToSyncSchemasLayout(nodes, targetNodeGroupIds.iterator().next()) {
					private static final long serialVersionUID = 1L;

					@Override
					protected void close() {
						SendDialog.this.close();
					}				
				};
			}

			contentLayout.removeAll();
			contentLayout.add(finalScreenLayout);
			contentLayout.expand(finalScreenLayout);
			return true;
		}

		/**
		 * This resolves the target choice to a fresh mutable set, so removing the current node
		 * never touches allNodes or the grid's own selection.
		 */
		private Set<Node> getSelectedNodes() {
			Set<Node> nodes;
			if (targetForSendSelect.getValue().equals(message("All nodes"))) {
				// All nodes means every entry in allNodes apart from the current node.
				nodes = new HashSet<>(allNodes.stream().collect(Collectors.toSet()));
			} else if (targetForSendSelect.getValue().equals(message("All nodes in group"))) {
				nodes = new HashSet<>(allNodes.stream().filter(node -> 
					node.getNodeGroupId().equals(nodeGroupSelect.getValue().getNodeGroupId())).collect(Collectors.toSet()));
			} else {
				// On the specific-nodes path the grid must already exist. Only buildThirdScreen
				// creates it.
				nodes = new HashSet<>(nodeGrid.getSelectedItems());
			}
			// The current node is never a send target, whatever was selected.
			nodes.remove(findIdentity());
			return nodes;
		}

	}

	class EnterSqlToSendDialog extends Dialog {
		private static final long serialVersionUID = 1L;

		public EnterSqlToSendDialog(Set<Node> nodes, String targetNodeGroupId) {
			setModal(true);
			// Escape is not handled by the dialog itself. It is bound to the Cancel button below,
			// so both paths close the dialog the same way.
			setCloseOnEsc(false);
			setCloseOnOutsideClick(false);
			setResizable(true);
			setWidth("500px");
			setHeaderTitle(message("Enter SQL to Send"));

			// Closing from inside the layout, for example after a confirmed send, closes this
			// dialog.
			EnterSqlToSendLayout content = new EnterSqlToSendLayout(nodes, targetNodeGroupId) {
				private static final long serialVersionUID = 1L;

				@Override
				protected void close() {
					EnterSqlToSendDialog.this.close();
				}				
			};
			add(content);

			Button cancelButton = new Button(message("Cancel"));
			cancelButton.addClickShortcut(Key.ESCAPE);
			cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				close();
			});
			Button sendButton = UiUtils.createPrimaryButton(message("Send"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				content.confirmSend();
			}, false);
			getFooter().add(cancelButton, sendButton);
		}
	}

}
