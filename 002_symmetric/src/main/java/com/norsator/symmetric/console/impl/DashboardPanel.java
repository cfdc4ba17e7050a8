/*
 * Provides a base Vaadin layout for dashboard panels, plus shared static helpers. The helpers
 * cover channel lookups against an engine's configuration service, a header builder, and text
 * formatters for byte sizes, durations, relative times and per-second rates. Subclasses fill the
 * inner content layout and supply start, refresh and stop. The three duration formatters share one
 * day/hour/minute/second pattern, strip its zero fields and fall back to " < 1s " when only spaces
 * remain.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.common.UiUtils.ChannelDisplayType;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DashboardPanel extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    final protected Logger logger = LoggerFactory.getLogger(getClass());

    protected ConsoleController controller;

    protected VerticalLayout contentLayout;

    protected Timer refreshTimer = null;

    /**
     * Because the flag is static, a single value is shared by every DashboardPanel instance and
     * subclass in the JVM, not one per panel.
     */
    protected static AtomicBoolean running = new AtomicBoolean(false);

    public abstract void start();

    public abstract void refresh(ISymmetricEngine engine);

    public abstract void stop();

    public DashboardPanel(String title, ConsoleController controller) {
        this.controller = controller;
        addClassName("dashboard_vertical_layout");
        addClassName("col-md-12");
        addClassName("mb-2");
        setPadding(false);
        setSpacing(false);

        contentLayout = new VerticalLayout();
        contentLayout.addClassName("dashboard_panel_content");
        add(contentLayout);
    }

    /**
     * Copies the display channel ids into a HashSet, so duplicates collapse and list order is
     * lost.
     */
    public static Set<String> getConsoleChannelIdSet(ISymmetricEngine engine, ChannelDisplayType type) {
        Set<String> channels = new HashSet<String>();
        channels.addAll(UiUtils.getConsoleDisplayChannelIds(engine, type));
        return channels;
    }
    
    public static List<String> getNonSystemChannelIds(ISymmetricEngine engine) {
        List<String> channels = new ArrayList<String>();
        for (Channel channel : engine.getConfigurationService().getChannels(false).values()) {
            // Only the ids "config" and "heartbeat" are excluded; every other channel from
            // getChannels(false) is kept in iteration order.
            if (!channel.getChannelId().equals("config") && !channel.getChannelId().equals("heartbeat")) {
                channels.add(channel.getChannelId());
            }
        }
        return channels;
    }
    
    public static List<Channel> getConsoleChannels(ISymmetricEngine engine, ChannelDisplayType type) {
        List<String> channelIds = UiUtils.getConsoleDisplayChannelIds(engine, type);
        List<Channel> channels = new ArrayList<Channel>();
        // Keeps the order of the display id list, but skips any id the configuration service
        // cannot resolve, so the result can be shorter than the id list.
        for(String channelId : channelIds) {
            Channel channel = engine.getConfigurationService().getChannel(channelId);
            if(channel != null) {
                channels.add(channel);
            }
        }
        return channels;
    }

    public static HorizontalLayout createInfoHeader(String label, Span summarySpan, Icon headerIcon) {
        return createInfoHeaderWithLayout(label, summarySpan, headerIcon, null);
    }
    
    /**
     * Lays out the icon first, then a column with the label and optional summary that grows to
     * fill leftover width, then the optional extra component centered vertically at the right. A
     * null summarySpan or layout just omits that part, but headerIcon is used unconditionally.
     */
    public static HorizontalLayout createInfoHeaderWithLayout(String label, Span summarySpan, Icon headerIcon, Component layout) {
        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.addClassName("info-header-layout");
        headerIcon.setClassName("info-header-icon");
        Span headerSpan = new Span(label);
        headerSpan.setClassName("info-header");
        headerLayout.add(headerIcon);
        headerLayout.setWidthFull();

        VerticalLayout headerMessages = new VerticalLayout();
        headerMessages.setMargin(false);
        headerMessages.setSpacing(false);
        headerMessages.setPadding(false);
        headerMessages.add(headerSpan);
        if (summarySpan != null) {
            summarySpan.setClassName("info-header-summary");
            summarySpan.setWidthFull();
            summarySpan.getElement().setAttribute("theme", "font-size-s");
            headerMessages.add(summarySpan);
        }
        headerMessages.setWidth(null);
        headerLayout.add(headerMessages);
        headerLayout.setFlexGrow(1, headerMessages);
        if (layout != null) {
            headerLayout.add(layout);
            headerLayout.setVerticalComponentAlignment(Alignment.CENTER, layout);            
        }
        headerSpan.setWidth(null);
        return headerLayout;
    }

    /**
     * Below one unit the raw count is shown in bytes. Otherwise exp is the floor of the log in
     * base unit, and it picks both the prefix letter and the divisor. Example: 1536 with si false
     * gives unit 1024, exp 1, prefix "Ki" and 1536/1024 = 1.5, so "1.5 KiB"; with si true it gives
     * "1.5 kB".
     */
    public static String formatBytes(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        } else {
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
            return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }
    }

    /**
     * Formats the span from source to source plus toMillis. A null source gives "" and a zero span
     * gives "0". A negative toMillis places the target before source, so the end is clamped to
     * source and the result is " < 1s ".
     */
    public static String formatElapsedFromMillis(Date source, long toMillis) {
        if (source == null) {
            return "";
        }
        if (toMillis == 0) {
            return "0";
        }
        String duration = null;
        Date target = new Date(source.getTime() + toMillis);
        duration = DurationFormatUtils.formatPeriod(source.getTime(), target.getTime() >= source.getTime() ? target.getTime() : source.getTime(),
                " d 'd ' H 'h ' m 'm ' s 's'");
        // Each zero field is removed once, so 90,000 ms leaves only "1 m" and "30 s" with padding
        // spaces. If every field was zero, as with 500 ms, only spaces remain and " < 1s " is
        // returned.
        duration = StringUtils.replaceOnce(duration, " 0 d", "");
        duration = StringUtils.replaceOnce(duration, " 0 h", "");
        duration = StringUtils.replaceOnce(duration, " 0 m", "");
        duration = StringUtils.replaceOnce(duration, " 0 s", "");
        return (duration.trim().length() == 0) ? " < 1s " : duration;
    }

    /**
     * Gives the same output as formatElapsedFromMillis, but from a plain length. A negative length
     * is clamped to 0 and yields " < 1s ", while exactly 0 yields "0".
     */
    public static String formatDurationMillis(long toMillis) {
        if (toMillis == 0) {
            return "0";
        }
        String duration = null;
        duration = DurationFormatUtils.formatDuration(toMillis > 0 ? toMillis : 0, " d 'd ' H 'h ' m 'm ' s 's'");
        duration = StringUtils.replaceOnce(duration, " 0 d", "");
        duration = StringUtils.replaceOnce(duration, " 0 h", "");
        duration = StringUtils.replaceOnce(duration, " 0 m", "");
        duration = StringUtils.replaceOnce(duration, " 0 s", "");
        return (duration.trim().length() == 0) ? " < 1s " : duration;
    }

    /**
     * A null on either side gives "". A target earlier than source is clamped to source and reads
     * " < 1s ".
     */
    public static String formatDateRange(Date source, Date target) {
        if (source == null || target == null) {
            return "";
        }
        String duration = null;
        duration = DurationFormatUtils.formatPeriod(source.getTime(), target.getTime() >= source.getTime() ? target.getTime() : source.getTime(),
                " d 'd ' H 'h ' m 'm ' s 's'");
        duration = StringUtils.replaceOnce(duration, " 0 d", "");
        duration = StringUtils.replaceOnce(duration, " 0 h", "");
        duration = StringUtils.replaceOnce(duration, " 0 m", "");
        duration = StringUtils.replaceOnce(duration, " 0 s", "");
        return (duration.trim().length() == 0) ? " < 1s " : duration;
    }
    
    public static String formatDateTime(Date source) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        return formatTimeAgo(source, sdf);
    }
    
    public static String formatDate(Date source) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        return formatTimeAgo(source, sdf);
    }
    
    /**
     * Dates more than 86,400,000 ms (one day) in the past are formatted with sdf; newer ones
     * become relative text ending in "ago". The seconds field is not stripped here, so two minutes
     * ago reads like "2 m 0 s ago", and a future source reads "0 s ago".
     */
    public static String formatTimeAgo(Date source, SimpleDateFormat sdf) {
        String duration = "";
        if (source == null) {
            return duration;
        }
        Date target = new Date();
        if(target.getTime() - source.getTime() > 86400000) {
            duration = sdf.format(source);
        } else {
            duration = DurationFormatUtils.formatPeriod(source.getTime(), target.getTime() >= source.getTime() ? target.getTime()
                    : source.getTime(), " d 'd ' H 'h ' m 'm ' s 's ago'");
            duration = StringUtils.replaceOnce(duration, " 0 d", "");
            duration = StringUtils.replaceOnce(duration, " 0 h", "");
            duration = StringUtils.replaceOnce(duration, " 0 m", "");
        }
        return (duration.trim().length() == 0) ? " < 1s " : duration;
    }
    
    /**
     * Returns items per second rounded to two significant digits. Example: 1234 items over 3000 ms
     * is 0.41133 per ms, which rounds to 0.41 and times 1000 gives "410". A count of zero or less
     * returns "0". Equal start and end times return count times 1000, as if one millisecond had
     * passed, and any exception in the math yields "err".
     */
    public static String calculateRate(long dataCount, Date startDate, Date endDate) {
        String value = "0";
        if (dataCount > 0) {
            if(startDate.getTime() == endDate.getTime()) {
                return Long.toString(dataCount * 1000);
            }
            try {
                BigDecimal count = new BigDecimal(dataCount);
                BigDecimal processingTime = new BigDecimal(endDate.getTime() - startDate.getTime());
                MathContext mc = new MathContext(2, RoundingMode.HALF_UP);
                DecimalFormat format = new DecimalFormat("#.##");
                value = format.format(count.divide(processingTime, mc).multiply(new BigDecimal(1000), mc));
            } catch (Exception ex) {
                value = "err";
            }
        }
        return value;
    }

}
