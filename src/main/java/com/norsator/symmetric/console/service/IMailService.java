package com.norsator.symmetric.console.service;

import org.norsator.extension.IExtensionPoint;
import org.norsator.properties.TypedProperties;

/**
 * Sends e-mail through the SMTP server of the engine's smtp.* parameters. Each method returns an
 * error message, or null when it succeeded; recipients are separated by commas.
 */
public interface IMailService extends IExtensionPoint {

    public String sendEmail(String subject, String text, String recipients);

    public String sendEmail(String subject, String text, String recipients, TypedProperties properties);

    public String testTransport(TypedProperties properties);
}
