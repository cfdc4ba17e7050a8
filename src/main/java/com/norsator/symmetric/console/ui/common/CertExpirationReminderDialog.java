/*
 * Specializes ExpirationReminderDialog for TLS certificate expiry by giving it the reminder
 * message and by keeping the last reminder time and the reminder interval under
 * certificate-specific property keys.
 */
package com.norsator.symmetric.console.ui.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.norsator.properties.TypedProperties;

public class CertExpirationReminderDialog extends ExpirationReminderDialog {
    private static final long serialVersionUID = 1L;

    public CertExpirationReminderDialog(IUIController controller, long msUntilExpiration) {
        super(controller, msUntilExpiration);
    }

    @Override
    String getReminderMessage() {
        // The four format slots take a day count, its plural suffix, an hour count and its plural
        // suffix.
        return "<b>Your TLS certificate will expire in %d day%s and %d hour%s.</b>";
    }

    @Override
    public long getLastRemindTime(TypedProperties properties) {
        // The pattern matches the text of Date.toString(), whose names are English. A missing or
        // unparsable property yields 0.
        DateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        long value = 0;
        try {
            String property = properties.get("cert.expire.last.remind.time");
            Date date = formatter.parse(property);
            value = date.getTime();
        } catch (Exception ignore) {
        }
        return value;
    }

    @Override
    void setLastRemindTime(TypedProperties properties, String value) {
        // The value is stored as given; getLastRemindTime can read it back only if it is in
        // Date.toString() form.
        properties.setProperty("cert.expire.last.remind.time", value);
    }

    @Override
    String getLastRemindInterval(TypedProperties properties) {
        return properties.get("cert.expire.remind.interval");
    }

    @Override
    void setLastRemindInterval(TypedProperties properties, long value) {
        // The interval is written as a long but read back by getLastRemindInterval as a string.
        properties.setProperty("cert.expire.remind.interval", value);
    }
}
