/*
 * Builds the options step of the compare wizard and moves its choices into the shared
 * CompareWizardContext. The constructor lays out radio groups for table scope and detection level,
 * three validated scale fields, three checkboxes and a checksum algorithm select, with chunking
 * defaulted from whether every chosen node has an engine in this process. save copies the form
 * into the context. next validates, saves, and then looks for a trigger router, or failing that a
 * file trigger router, on the source-to-target group link. A match leads to the schedule or table
 * selection step; otherwise a dialog offers the Add Tables wizard.
 */
package com.norsator.symmetric.console.ui.wizard.compare;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.table.AddTablesWizard;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.validator.IntegerRangeValidator;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class OptionsScreen extends AbstractCompareScreen {
	private static final long serialVersionUID = 1L;
	private RadioButtonGroup<String> tableOptions = new RadioButtonGroup<>("Tables to compare:");
	private RadioButtonGroup<String> levelOptions;
	private TextField decimalScaleInput;
	private TextField timestampScaleInput;
	private TextField realScaleInput;
	/**
	 * Reassigned for each scale field, so it ends on the last one; binders keeps all three for
	 * isScaleInputValid.
	 */
	private Binder<Integer> binder;
	private List<Binder<Integer>> binders = new ArrayList<>();
	private Checkbox inflightBox;
	private Checkbox useChunkingBox;
	private Checkbox excludeSurrogateBox;
	private Select<String> select;

	public static final String OPTION_ALL = "All tables";
	public static final String OPTION_SELECT = "Select tables";
	public static final String OPTION_ROW_COUNTS = "Row counts (faster)";
	public static final String OPTION_ROW_CHECKSUMS = "Row checksums (more accurate)";

	public OptionsScreen(final CompareWizard loadDataWizard, final IUIController controller, CompareWizardContext properties) {
		super(loadDataWizard, controller, "Comparison", null, properties);

		tableOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
		tableOptions.setItems(OPTION_ALL, OPTION_SELECT);
		tableOptions.setValue(OPTION_ALL);

		levelOptions = new RadioButtonGroup<>("How to detect difference:");
		levelOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
		levelOptions.setItems(OPTION_ROW_COUNTS, OPTION_ROW_CHECKSUMS);
		levelOptions.setValue(OPTION_ROW_COUNTS);

		decimalScaleInput = new TextField("Scale for decimals");
		decimalScaleInput.setValue("2");
		binder = new Binder<>();
		binders.add(binder);
		binder.forField(decimalScaleInput)
		.withConverter(new StringToIntegerConverter("Must be an integer."))
		.withValidator(new IntegerRangeValidator("This input is not a valid integer >= to 0.", 0, Integer.MAX_VALUE))
		.withValidator((Serializable & SerializablePredicate<Integer>) value -> value != null, "Required field.")
		.bind((Serializable & ValueProvider<Integer, Integer>) n -> n, (Serializable & Setter<Integer, Integer>) (n, value) -> {
			n = value;
		});

		timestampScaleInput = new TextField("Scale for timestamps");
		timestampScaleInput.setValue("3");
		binder = new Binder<>();
		binders.add(binder);
		binder.forField(timestampScaleInput)
		.withConverter(new StringToIntegerConverter("Must be an integer."))
		.withValidator(new IntegerRangeValidator("Must be an integer between 0 and 9.", 0, 9))
		.withValidator((Serializable & SerializablePredicate<Integer>) value -> value != null, "Required field.")
		.bind((Serializable & ValueProvider<Integer, Integer>) n -> n, (Serializable & Setter<Integer, Integer>) (n, value) -> {
			n = value;
		});

		realScaleInput = new TextField("Digits for floating points");
		realScaleInput.setValue("6");
		binder = new Binder<>();
		binders.add(binder);
		binder.forField(realScaleInput)
		.withConverter(new StringToIntegerConverter("Must be an integer."))
		.withValidator(new IntegerRangeValidator("Must be an integer between 1 and 45.", 1, 45))
		.withValidator((Serializable & SerializablePredicate<Integer>) value -> value != null, "Required field.")
		.bind((Serializable & ValueProvider<Integer, Integer>) n -> n, (Serializable & Setter<Integer, Integer>) (n, value) -> {
			n = value;
		});

		inflightBox = new Checkbox("Use in-flight data");
		inflightBox.setValue(false);
		
		useChunkingBox = new Checkbox("Use chunking");
		// Starts true and is ANDed with one test per source and target node, so it stays true only
		// when every node id finds an engine; two nodes with one missing engine give false, which
		// checks the chunking box, and empty lists leave chunking off.
		boolean isMultiHomed = true;

		List<Node> allNodes = new ArrayList<>(wizardContext.getSourceNodes());
		allNodes.addAll(wizardContext.getTargetNodes());
		for (Node node : allNodes) {
			isMultiHomed &= AbstractSymmetricEngine.findEngineByNodeId(node.getNodeId()) != null;
		}
		useChunkingBox.setValue(!isMultiHomed);

		select = new Select<>();
		select.setLabel("Checksum algorithm");
		select.setItems("CRC32", "PureJavaCrc32", "Adler32", "XXHash32");
		select.setValue("CRC32");
		
		excludeSurrogateBox = new Checkbox("Exclude surrogate keys");
		
		FormLayout vLayout = new FormLayout();
		vLayout.setSizeFull();
		vLayout.getStyle().set("padding-bottom", "0");

		vLayout.add(tableOptions, levelOptions, decimalScaleInput, timestampScaleInput, realScaleInput,inflightBox, useChunkingBox, select, excludeSurrogateBox);
		vLayout.setColspan(tableOptions, 2);
		vLayout.setColspan(levelOptions, 2);
		addAndExpand(vLayout);
		setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, vLayout);
	}

	public boolean isDoNotShowVisible() {
		return false;
	}

	public boolean isLastVisible() {
		return true;
	}

	public boolean isLastEnabled() {
		return true;
	}

	public boolean isNextVisible() {
		return true;
	}

	public boolean isNextEnabled() {
		return true;
	}

	/**
	 * Returns true even when save wrote nothing because a field was invalid.
	 */
	public boolean last() {
		save();
		return true;
	}

	@Override
	public ICompareWizardScreen next() {
		// Stops before saving so the binders' error messages stay visible and the wizard keeps
		// this step.
		if (!isScaleInputValid()) {
			return null;
		}
		// Runs before the node checks, so the context is updated even when this method then
		// returns null.
		save();
		// An empty source list or an empty target list both lead here; the notice callback turns
		// the cancel shortcut off while it is open and back on after.
		if (wizardContext.getSourceNodes().size() == 0 || wizardContext.getTargetNodes().size() == 0) {
			CommonUiUtils.notify("Please select at least one target node.", opened -> getCompareWizard().enableCancelShortcut(!opened));
			return null;
		} else {
			boolean tableFound = false;
			// Each id is the group of the last node in its list, so a selection spanning groups is
			// matched by its last nodes only.
			String sourceNodeGroup = wizardContext.getSourceNodeGroupId();
			String targetNodeGroup = wizardContext.getTargetNodeGroupId();
			// The label lets a match inside the trigger history loop leave both loops at once.
			test_source: for (TriggerRouter triggerRouter: controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false)) {
				NodeGroupLink groupLink = triggerRouter.getRouter().getNodeGroupLink();
				if (groupLink.getSourceNodeGroupId().equals(sourceNodeGroup) && groupLink.getTargetNodeGroupId().equals(targetNodeGroup)) {
					// Only trigger routers with an initial load order of 0 or more count as
					// configured tables.
					if (triggerRouter.getInitialLoadOrder() >= 0) {
						Trigger trigger = triggerRouter.getTrigger();
						// A wildcard trigger counts only if an active trigger history carries the
						// same trigger id; a plain trigger counts as soon as its link and load
						// order match.
						if (triggerRouter.getTrigger().isSourceWildCarded()) {
							for (TriggerHistory hist: getActiveTriggerHistories()) {
								if (hist.getTriggerId().equals(trigger.getTriggerId())) {
									tableFound = true;
									break test_source;
								}
							}
						} else {
							tableFound = true;
							break test_source;
						}
					}

				}
			}
			// File trigger routers are searched only when no table router matched, and any one on
			// the same group link is enough, with no load order test.
			if (!tableFound) {
				for (FileTriggerRouter fileTriggerRouter: controller.getSymmetricEngine().getFileSyncService().getFileTriggerRouters(false)) {
					NodeGroupLink groupLink = fileTriggerRouter.getRouter().getNodeGroupLink();
					if (groupLink.getSourceNodeGroupId().equals(sourceNodeGroup) && groupLink.getTargetNodeGroupId().equals(targetNodeGroup)) {
						tableFound = true;
						break;
					}
				}
			}
			if (tableFound) {
				// Comparing all tables skips table selection and goes straight to scheduling.
				if (wizardContext.isCompareAllTables()) {
					return new ScheduleScreen(getCompareWizard(), controller, wizardContext);
				}
				return new TableSelectScreen(getCompareWizard(), controller, wizardContext);
			} else {
				String description = controller.getMessage("There are no tables configured for replication to the selected node(s). Would you like to configure tables using the Add Table(s) Wizard?");
				// The cancel shortcut stays off while the dialog is open; Yes closes this wizard
				// and opens the Add Tables wizard, No turns the shortcut back on, and returning
				// null keeps this step meanwhile.
				getCompareWizard().enableCancelShortcut(false);
				new ConfirmDialog(controller.getMessage("No Tables Configured"), description, controller.getMessage("Yes"), (Serializable & ComponentEventListener<ConfirmDialog.ConfirmEvent>) e -> {
					getCompareWizard().close();
					new AddTablesWizard(controller, false, false).open();
				}, controller.getMessage("No"), (Serializable & ComponentEventListener<ConfirmDialog.CancelEvent>) e -> getCompareWizard().enableCancelShortcut(true)).open();
				return null;
			}
		}
	}

	/**
	 * Writes nothing when a required value is null or a scale field is invalid, so the context
	 * keeps its earlier values.
	 * Integer.parseInt throws NumberFormatException on text that is not an integer.
	 */
	protected void save() {
		// Timestamp and real scale text is not null-checked here; the required-field validators
		// run by isScaleInputValid cover them.
		if ((tableOptions.getValue() == null) || (levelOptions.getValue() == null) 
			|| (decimalScaleInput.getValue() == null) || inflightBox.getValue() == null
			|| useChunkingBox.getValue() == null || !isScaleInputValid()) {
			return;
		}

		// Compares with literal labels that must match OPTION_ALL and OPTION_ROW_COUNTS; any other
		// value takes the false branch.
		if (tableOptions.getValue().equals("All tables")) {
			wizardContext.setCompareAllTables(true);
		} else {
			wizardContext.setCompareAllTables(false);
		}

		if (levelOptions.getValue().equals("Row counts (faster)")) {
			wizardContext.setLevelIsRowCounts(true);
		} else {
			wizardContext.setLevelIsRowCounts(false);
		}

		// Parses the raw field text again instead of taking the binder's converted value.
		wizardContext.setDecimalScale(Integer.parseInt(decimalScaleInput.getValue()));
		wizardContext.setTimestampScale(Integer.parseInt(timestampScaleInput.getValue()));
		wizardContext.setRealScale(Integer.parseInt(realScaleInput.getValue()));
		wizardContext.setIgnoreInFlight(inflightBox.getValue());
		wizardContext.setUseChunking(useChunkingBox.getValue());
		wizardContext.setChecksumAlgorithm(select.getValue());
		wizardContext.setExcludeSurrogate(excludeSurrogateBox.getValue());
	}

	/**
	 * The &= operator does not short-circuit, so every binder validates and shows its error even
	 * after an earlier one fails.
	 */
	private boolean isScaleInputValid() {
		boolean valid = true;
		for (Binder<Integer> scaleBinder : binders) {
			valid &= scaleBinder.validate().isOk();
		}
		return valid;
	}
}
