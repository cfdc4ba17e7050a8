/*
 * Base for one filter row: a horizontal layout with a shared green "Apply" button, plus the
 * property id, title and owning AdvancedFilterWindow that the IFilterLayout contract exposes.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.io.Serializable;

import org.norsator.vaadin.ui.common.Label;

abstract public class AbstractFilterLayout extends HorizontalLayout implements IFilterLayout {

	private static final long serialVersionUID = 1L;
	
	protected AdvancedFilterWindow window;
	protected String propertyId;
	protected Label titleLabel;
	protected String title;
	protected Button applyButton = new Button("Apply");

	public AbstractFilterLayout() {
	    applyButton.setIcon(new Icon(VaadinIcon.PLUS));
	    applyButton.addThemeVariants(ButtonVariant.LUMO_SUCCESS, ButtonVariant.LUMO_PRIMARY);
	    // The intersection cast makes the lambda Serializable, so the listener can be serialized
	    // along with the component. Each click calls onFilterApplied, which this class does not
	    // define.
	    applyButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> onFilterApplied());
	}
	
	@Override
	public void setFilterWindow(AdvancedFilterWindow window) {
		this.window = window;
	}
	
	@Override
	public String getPropertyId() {
		return propertyId;
	}
	
	@Override
	public void setPropertyId(String propertyId) {
		this.propertyId = propertyId;
	}
	
	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public void setTitle(String title) {
		// Only stores the text; titleLabel is not updated here.
		this.title = title;
	}
	
	@Override
	public void setTitleVisible(boolean visible) {
		// titleLabel is never assigned in this class, so it must be set before this is called.
		titleLabel.setVisible(visible);
	}

}
