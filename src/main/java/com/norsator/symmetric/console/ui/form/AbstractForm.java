/*
 * Base for console edit forms that edit one item, create a new one, or bulk-edit several. The
 * constructor calls the subclass's initFields, which must fill fieldList and may set
 * advancedFieldList and binder, then places the fields into a FormLayout in the order of
 * getOrderedFieldIds, matching each field by its component id. Single-item forms get a layout of
 * up to three responsive columns and read the existing or newly generated item into the binder.
 * Bulk forms put a checkbox before each label, tick it when the field's value changes and leave
 * out the key field. With deleteFlag set, only itemSet is stored and no layout is built.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.EditButtonTextField;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.Slider;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.formlayout.FormLayout.FormItem;
import com.vaadin.flow.component.formlayout.FormLayout.ResponsiveStep;
import com.vaadin.flow.component.html.NativeLabel;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.binder.Binder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractForm<T> extends UIVerticalLayout {
	private static final long serialVersionUID = 1L;
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	/*
	 * The itemSet is the set of objects that are to be bound to the form, whether
	 * an individual object for editing or a set of objects for bulk editing.
	 */
	protected Set<T> itemSet;
	/**
	 * Set by generateNewItem when newItemFlag is true and read into the binder instead of an
	 * itemSet element.
	 */
	protected T newItem;
	
	/**
	 * Filled by initFields; advancedFieldList stays null unless a subclass assigns it, which
	 * hasAdvancedOptions relies on.
	 */
	protected List<FormField> fieldList;
	protected List<FormField> advancedFieldList;
    protected Binder<T> binder;
    protected IFormListener formListener;
    protected boolean newItemFlag;
    /**
     * True only when not creating and itemSet holds more than one item; e.g. editing 3 selected
     * rows gives true and editing 1 gives false.
     */
    protected boolean isBulk;

    /**
     * Created by a field initializer, so it already exists when the constructor body calls
     * initFields.
     */
    protected FormLayout layout = new FormLayout();

	public AbstractForm(final IUIController controller, 
			Set<T> itemSet,
			boolean newItemFlag,
			boolean deleteFlag) {
        super(controller);

		this.itemSet = itemSet;
		
		// With deleteFlag set, newItemFlag and isBulk stay false, fieldList stays null and nothing
		// is added to this component.
		if (!deleteFlag) { // Not applicable when deleting
			this.newItemFlag = newItemFlag;
			// Set before initFields runs, because FormField constructors read isBulk to size and
			// indent their fields.
			this.isBulk = !newItemFlag && itemSet.size() > 1;
            
			// Set the padding to false.
	        setPadding(false);
	        setSpacing(false);
	        setMargin(false);
	        
			// No bottom margin or padding on the form.
	        getStyle().set("margin-bottom", "0");
	    	getStyle().set("padding-bottom", "0");
	        
			fieldList = new ArrayList<FormField>();
			
			// Runs inside this superclass constructor, before any subclass field initializer or
			// constructor body, so it may use only state that exists at this point.
			initFields();
			
			final List<FormField> fullFieldList;
	
	        if (hasAdvancedOptions()) {
	        	// Advanced fields join the pool that the id ordering draws from.
	        	fullFieldList = Stream.concat(fieldList.stream(), advancedFieldList.stream()).collect(Collectors.toList());
	        } else {
	        	fullFieldList = fieldList;
	        }
	    
			List<String> orderedFieldIds = getOrderedFieldIds();
	
			layout.setWidthFull();
			if (! isBulk) {
		        // Below 624px one column, from 624px two, and from 948px three, with labels always
		        // on top.
		        layout.setResponsiveSteps(
		        		// on a small screen the labels should be on top
		            new ResponsiveStep("0", 1, ResponsiveStep.LabelsPosition.TOP),
		            // on a medium screen the labels should be on the top and the form split into two columns
		            new ResponsiveStep("624px", 2, ResponsiveStep.LabelsPosition.TOP),
		            // on a large screen the labels should be on top and the form split into three columns
		            new ResponsiveStep("948px", 3, ResponsiveStep.LabelsPosition.TOP)
		        );
			    
			    // Add each of the form's fields in the correct order
			    for (int i = 0; i < orderedFieldIds.size(); i++) {
					// For each id, every field is scanned and the first whose component id matches
					// is placed; ids with no match add nothing, and fields whose id is not listed
					// are never placed.
					for (FormField formField : fullFieldList) {
						HasValue<?, ?> field = formField.getField();
						
						if (field instanceof Component
								&& Objects.equals(((Component)field).getId().orElse(null), orderedFieldIds.get(i))) {
							// IMPORTANT: we assume here there is one field for each label
							
							Component fieldComponent = (Component)field;
							Component extraComponent = formField.getExtraComponent();
	
							// The field and its extra component share one row, and the wrapper
							// replaces extraComponent so that later setVisible calls show or hide
							// the whole row.
							if (extraComponent != null) {
								HorizontalLayout fieldLayout = new HorizontalLayout();
	
								fieldLayout.add(fieldComponent);
								fieldLayout.add(extraComponent);
								fieldLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, extraComponent);
								// Copies the field's current visibility so that a hidden field's
								// row also starts hidden.
								fieldLayout.setVisible(fieldComponent.isVisible());
								formField.setExtraComponent(fieldLayout);
								formField.setFormItem(layout.addFormItem(fieldLayout, formField.getLabelComponent()));
							} else {
								formField.setFormItem(layout.addFormItem(fieldComponent, formField.getLabelComponent()));
							}
		
							break;
						}
					}
			    }
			    
			    // By default, the advanced options are hidden.
			    setAdvancedOptionsVisible(false);
			    
				add(layout);
	
			    if (! newItemFlag) {
			        // Reads the first element of itemSet, so when not creating the set must not be
			        // empty.
			        binder.readBean(itemSet.iterator().next());
			    } else {
			    	// Must set newItem before readBean uses it.
			    	generateNewItem();
			        binder.readBean(newItem);
			    }
			} else {
		        // One column with labels beside the fields.
		        layout.setResponsiveSteps(new ResponsiveStep("0", 1, ResponsiveStep.LabelsPosition.ASIDE));
			    
			    // Provide some info text
			    add(new Span(controller.getMessage("Bulk editing allows a user to modify multiple table rows.")));
			    add(new Span(controller.getMessage("Only selected fields will be updated.")));
			    
			    // Add each of the form's fields in the correct order
			    for (int i = 0; i < orderedFieldIds.size(); i++) {
					for (FormField formField : fullFieldList) {
						HasValue<?, ?> field = formField.getField();
						
						if (field instanceof Component
								&& Objects.equals(((Component)field).getId().orElse(null), orderedFieldIds.get(i))) {
							// IMPORTANT: we assume here there is one field for each label
							
							Component fieldComponent = (Component)field;
							
							// Don't add anything that's got the key ID.
							if (fieldComponent.getId().orElse("").equals(getKeyId())) {
								continue;
							}
							
							// Add a checkbox
							Checkbox checkbox = new Checkbox();
							checkbox.setVisible(fieldComponent.isVisible());
							formField.setCheckbox(checkbox);
							
							/*
							 * Add some padding to the left label component, 
							 * to account for the checkbox
							 */
							// We display the label *after* the checkbox
							HorizontalLayout label = new HorizontalLayout();
							label.setWidth("250px");
							label.add(checkbox, formField.getLabelComponent());
							label.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, checkbox);
							
							// Check the box if the value changes
							if (! (field instanceof Checkbox)) {
								field.addValueChangeListener
									((HasValue.ValueChangeListener<? super HasValue.ValueChangeEvent<?>> & Serializable) (event) -> {
									formField.getCheckbox().setValue(true);
				    		    });
							}
							
							Component extraComponent = formField.getExtraComponent();
	
							if (extraComponent != null) {
								HorizontalLayout fieldLayout = new HorizontalLayout();
								
								label.setVisible(fieldComponent.isVisible());
								
								fieldLayout.add(fieldComponent);
								fieldLayout.add(extraComponent);
								fieldLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, extraComponent);
								fieldLayout.setVisible(fieldComponent.isVisible());
								formField.setExtraComponent(fieldLayout);
								
								FormItem formItem = layout.addFormItem(fieldLayout, label);
								// Checkbox and Slider items align to flex-end and every other
								// field to start, in both branches.
								if (fieldComponent instanceof Checkbox || fieldComponent instanceof Slider) {
									formItem.getStyle().set("align-items", "flex-end");
								} else {
									formItem.getStyle().set("align-items", "start");
								}
								
								formField.setFormItem(formItem);
							} else {
								FormItem formItem = layout.addFormItem(fieldComponent, label);
								if (fieldComponent instanceof Checkbox || fieldComponent instanceof Slider) {
									formItem.getStyle().set("align-items", "flex-end");
								} else {
									formItem.getStyle().set("align-items", "start");
								}
								
								formField.setFormItem(formItem);
							}
		
							break;
						}
					}
				}
			    
			    // Unlike the single-item path, the bulk layout is added so that it expands to fill
			    // the available space.
			    this.addAndExpand(layout);
			}
		}
	}

	public abstract void initFields();
	
	protected abstract void generateNewItem();
		
	public abstract boolean save(boolean resolveFound);
	
	public abstract void delete();
	
	// Multiple values for a single parameter
	protected void addEvent(String eventCode, Set<String> values) {
		// Joins the values with ", " in the set's iteration order, e.g. a and b give "a, b"; an
		// empty set logs an empty string.
		String finalValue = "";
		
		for (Iterator<String> iterator = values.iterator(); iterator.hasNext();) {
			finalValue += iterator.next();
			
			if (iterator.hasNext()) {
				finalValue += ", ";
			}
		}
		
		addEvent(eventCode, finalValue);
	}
	
	protected void addEvent(String eventCode, String value) {
		// The engine's node id is passed twice, once for each node position of the event, with the
		// current user as author.
		String nodeId = controller.getSymmetricEngine().getNodeId();
		controller.getConsoleEventService().addEvent(
				new ConsoleEvent(
						controller.getConsoleUser().getUserId(),
						eventCode,
						nodeId,
						nodeId,
						null,
						value));
	}
	
	public boolean hasAdvancedOptions() {
		return advancedFieldList != null;
	}
	
	/**
	 * Does nothing when the form has no advanced options.
	 */
	public void setAdvancedOptionsVisible(boolean visible) {
		if (hasAdvancedOptions()) {
			for (FormField formField : advancedFieldList) { 
				formField.setVisible(visible);
			}
		}
	}
	
	protected void formatComboBox(Select<?> box) {
		box.setEmptySelectionAllowed(false);
		box.setWidth("16em");
	}
	
	/**
	 * Inner class, so each instance reads the enclosing form's isBulk at construction. It ties a
	 * value field to its label, optional extra component, form item and bulk checkbox and keeps
	 * their visibility in step.
	 */
	protected class FormField<V> {
		private HasValue<?, ?> field;
		private String label;
		private NativeLabel labelComponent;
		private Component extraComponent;
		private FormItem formItem;
		private Checkbox checkbox;
		
		public FormField(HasValue<?, V> field) {
			this(field, null, null);
		}

		public FormField(HasValue<?, V> field, String label) {
			this(field, label, null);
		}

		public FormField(HasValue<?, V> field, String label, Component extraComponent) {
			this.field = field;
			this.label = label;
			this.extraComponent = extraComponent;
			this.checkbox = null;
			
			// Stretches plain fields to full width only outside bulk mode and only when nothing
			// shares their row; such a field must implement HasSize or the cast fails.
			if (! (field instanceof Checkbox)
					&& ! (field instanceof Slider)
					&& ! (field instanceof EditButtonTextField)
					&& extraComponent == null
					&& ! isBulk) {
				((HasSize)field).setWidthFull();
			}
			
			// Indent the fields when bulk editing.
			if (isBulk && field instanceof HasStyle) {
				((HasStyle)field).getStyle().set("margin-left", "80px");
			}
			
			// A Checkbox carries its own label text, so its separate label component is left
			// empty.
			if (! (field instanceof Checkbox)) {
				labelComponent = new NativeLabel(label);
			} else {
				labelComponent = new NativeLabel();
				((Checkbox)field).setLabel(label);
			}
			
			// At this point there is no form item or checkbox yet, so only the field, its label
			// and its extra component are hidden.
			if (! ((Component)field).isVisible()) { // Initial set-up based on field's attribute.
				this.setVisible(false);
			}
		}

		/**
		 * Changes every part that exists so far; a form item attached later takes the field's
		 * visibility in setFormItem.
		 */
		public void setVisible(boolean visible) {
			if (formItem != null) {
				formItem.setVisible(visible);
			}
			
			if (field instanceof Component) {
				((Component)field).setVisible(visible);
			}
			
			((Component)labelComponent).setVisible(visible);
			
			if (extraComponent != null) {
				extraComponent.setVisible(visible);
			}
			
			if (checkbox != null) {
				checkbox.setVisible(visible);
			}
		}
		
		public HasValue<?, ?> getField() {
			return field;
		}

		public void setField(HasValue<?, ?> field) {
			this.field = field;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public NativeLabel getLabelComponent() {
			return labelComponent;
		}

		public void setLabelComponent(NativeLabel labelComponent) {
			this.labelComponent = labelComponent;
		}

		public Component getExtraComponent() {
			return extraComponent;
		}

		public void setExtraComponent(Component extraComponent) {
			this.extraComponent = extraComponent;
		}

		public FormItem getFormItem() {
			return formItem;
		}

		public void setFormItem(FormItem formItem) {
			this.formItem = formItem;
			
			// A form item attached to a hidden field starts hidden, matching what setVisible would
			// do.
			if (! ((Component)field).isVisible()) {
				formItem.setVisible(false);
			}
		}

		public Checkbox getCheckbox() {
			return checkbox;
		}

		public void setCheckbox(Checkbox checkbox) {
			this.checkbox = checkbox;
		}
		
	}

    public void setFormListener(IFormListener formListener) {
        this.formListener = formListener;
    }
	
	public boolean isBulkForm() {
		return isBulk;
	}
	
	public Binder<T> getBinder() {
		return binder;
	}
	
	protected abstract List<String> getOrderedFieldIds();
	
	public abstract String getKeyId();
	
    /**
     * Returns null unless a subclass overrides it.
     */
    public String getHelpSectionName() {
        return null;
    }

}
