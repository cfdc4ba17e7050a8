/*
 * Renders batch dates in a Vaadin grid column as yyyy-MM-dd HH:mm:ss text, and drops the date part
 * when it matches the current day. getFormattedValue delegates to formatDate, which builds a fresh
 * today prefix on each call.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.data.renderer.BasicRenderer;
import com.vaadin.flow.function.ValueProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.norsator.symmetric.model.AbstractBatch;

public class BatchDateRenderer<T extends AbstractBatch> extends BasicRenderer<T, Date> {
    
    private static final long serialVersionUID = 1L;
    private DateFormat dateTimeFormat = null;
    /**
     * The trailing space matches the gap before the time, so stripping this prefix leaves only the
     * time with no leading blank.
     */
    private SimpleDateFormat todayFormat = new SimpleDateFormat("yyyy-MM-dd ");

    public BatchDateRenderer(ValueProvider<T, Date> valueProvider) {
        super(valueProvider);
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public String formatDate(Date date) {
        String dateString = "";
        // A null date yields an empty string.
        if (date != null && dateTimeFormat != null) {
            dateString = dateTimeFormat.format(date);
            // Dates from today show only the time
            String todayString = todayFormat.format(new Date());
            dateString = dateString.replace(todayString, "");
        }
        return dateString;
    }

    @Override
    public String getFormattedValue(Date value) {
        return formatDate(value);
    }
}
