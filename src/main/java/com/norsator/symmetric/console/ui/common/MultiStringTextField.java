/*
 * Provides a form field whose value is a set of strings. The user types text and presses Add, and
 * each accepted string appears as a tag with its own remove button. addString runs an optional
 * per-item validator, replaces the value with an enlarged copy of the set, and then runs an
 * optional whole-set validator. Style and width calls go to the outer div holding the input row
 * and the tag row.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.data.binder.Validator;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.dom.Style;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class MultiStringTextField extends CustomField<Set<String>> implements HasStyle {
	private static final long serialVersionUID = 1L;

	private Div outerDiv;
	private FlexLayout stringLayout;
	/**
	 * The current value. setPresentationValue replaces it and generateModelValue returns it, so
	 * both directions of the CustomField value share this one reference.
	 */
	private Set<String> stringSet;
	private TextField field;
	private Validator<String> addToListValidator;
	private Validator<Set<String>> finishListValidator;
	private Binder<?> binder;
	
	public MultiStringTextField() {
		super();
		
		HorizontalLayout fieldLayout = new HorizontalLayout();
		field = new TextField();
		fieldLayout.addAndExpand(field);
		fieldLayout.setWidth(null);

		Button addButton = new Button("Add");
		addButton.setIcon(new Icon(VaadinIcon.PLUS));
		addButton.addThemeVariants(ButtonVariant.LUMO_SUCCESS, ButtonVariant.LUMO_PRIMARY);
		addButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)event->
				addString(field.getValue()));
		fieldLayout.add(addButton);
		
		stringLayout = new FlexLayout(); 
		stringLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
		
		outerDiv = new Div(fieldLayout, stringLayout);
		add(outerDiv);
		stringSet = new HashSet<>();
		setValue(stringSet);
	}
	
	/**
	 * The binder is used only to build the ValueContext passed to the validators. Either validator
	 * may be null, and is then skipped.
	 */
	public MultiStringTextField(Validator<String> addToListValidator,
			Validator<Set<String>> finishListValidator,
			Binder<?> binder) {
		this();
		this.addToListValidator = addToListValidator;
		this.finishListValidator = finishListValidator;
		this.binder = binder;
	}
	
	public void addString(String string) {
		ValidationResult addToListResult = null;
		// Without an add validator every string is accepted, including the empty string the text
		// field returns when blank.
		if (addToListValidator != null) {
			addToListResult = addToListValidator.apply(
					string, 
					new ValueContext((Binder)binder, (Component)field));
		}
		
		if (addToListResult != null && addToListResult.isError()) {
			field.setErrorMessage(addToListResult.getErrorMessage());
			field.setInvalid(true);
		} else {
			field.setValue("");
			// Works on a copy so setValue receives an object unequal to the old set and fires a
			// value change; adding to stringSet in place would leave old and new equal. For a
			// duplicate, add returns false, so no second tag is made and the value does not
			// change.
			Set<String> newSet = new HashSet<>(stringSet);
			if (newSet.add(string)) {
				TagLayout tag = new TagLayout(string);
				tag.addButtonClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)tagEvent-> {
					stringLayout.remove(tag);
					stringSet.remove(tag.getValue());
				});
				stringLayout.add(tag);
				setValue(newSet);
			}
		}
		
		if (finishListValidator != null) {
			ValidationResult finishListResult = finishListValidator.apply(
					getValue(),
					new ValueContext((Binder)binder, (Component)this));
			// A passing result clears the invalid flag. A failing one leaves the flag as it was,
			// so this step never marks the field invalid.
			if (!finishListResult.isError()) {
				setInvalid(false);
			}
		}
	}
	
	@Override
	public Style getStyle() {
		return outerDiv.getStyle();
	}
	
	public void setWidth(String width) {
		outerDiv.setWidth(width);
	}

	@Override
	protected Set<String> generateModelValue() {
		return stringSet;
	}

	@Override
	protected void setPresentationValue(Set<String> newPresentationValue) {
		stringSet = newPresentationValue;
	}

	public TextField getField() {
		return field;
	}
}
