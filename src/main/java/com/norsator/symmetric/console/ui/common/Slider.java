package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.AbstractSinglePropertyField;
import com.vaadin.flow.component.Tag;

/**
 * Whole-number slider over a browser range input, from min to max in steps of one. Its value starts
 * at min. With the pin on, the current value is shown as the slider's tooltip.
 */
@Tag("input")
public class Slider extends AbstractSinglePropertyField<Slider, Integer> {

    private static final long serialVersionUID = 1L;

    private final int min;

    private final int max;

    private boolean pin;

    public Slider(int min, int max) {
        super("value", min, String.class, Slider::parse, String::valueOf);
        this.min = min;
        this.max = max;
        getElement().setAttribute("type", "range");
        getElement().setAttribute("min", String.valueOf(min));
        getElement().setAttribute("max", String.valueOf(max));
        getElement().setAttribute("step", "1");
        getElement().setProperty("value", String.valueOf(min));
        setSynchronizedEvent("change");
        addValueChangeListener(event -> updatePin());
    }

    private static Integer parse(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        return (int) Math.round(Double.parseDouble(value));
    }

    /**
     * Values outside the range are held at its nearest end, as the browser's input does.
     */
    @Override
    public void setValue(Integer value) {
        if (value != null) {
            value = Math.max(min, Math.min(max, value));
        }
        super.setValue(value);
    }

    public void setPin(boolean pin) {
        this.pin = pin;
        updatePin();
    }


    private void updatePin() {
        if (pin && getValue() != null) {
            getElement().setAttribute("title", String.valueOf(getValue()));
        } else {
            getElement().removeAttribute("title");
        }
    }

}
