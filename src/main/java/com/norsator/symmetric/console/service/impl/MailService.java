/*
 * Sends plain-text mail and tests the connection to a mail server with Jakarta Mail, configured
 * from a set of typed properties. Both public paths build a fresh Session with createSession, open
 * a Transport with connect and release it with close in a finally block; failures come back as
 * text, and null means success. setSymmetricEngine must be called first: sendEmail without a
 * properties argument reads the engine's parameters, and getPassword, used when auth is on, looks
 * up the password filter through the engine's extension service.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.service.IMailService;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.security.ISmtpPasswordFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends mail with JavaMail (Jakarta Mail) through the server of the smtp.* parameters: smtp.host,
 * smtp.port, smtp.transport (smtp or smtps), smtp.from, smtp.user, smtp.password (stored
 * encrypted; the SMTP password filter reveals it), smtp.auth, smtp.starttls and
 * smtp.allow.untrusted.cert.
 */
public class MailService implements IMailService, IBuiltInExtensionPoint, ISymmetricEngineAware {

    private static final Logger log = LoggerFactory.getLogger(MailService.class);

    private ISymmetricEngine engine;

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }

    @Override
    public String sendEmail(String subject, String text, String recipients) {
        // Uses every current parameter of the engine as the mail settings.
        return sendEmail(subject, text, recipients, engine.getParameterService().getAllParameters());
    }

    @Override
    public String sendEmail(String subject, String text, String recipients, TypedProperties properties) {
        // Blank recipients end the call before any session or connection is made, and this text is
        // returned as the failure.
        if (StringUtils.isBlank(recipients)) {
            return "No recipients";
        }
        Session session = createSession(properties);
        Transport transport = null;
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(properties.get(ParameterConstants.SMTP_FROM, "")));
            // Parses a comma-separated address list with strict set to false, so looser address
            // syntax is accepted than with strict parsing.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients, false));
            message.setSubject(subject);
            message.setText(text);
            message.setSentDate(new Date());
            // The connection is opened only after the message is built, so a bad address fails
            // without contacting the server.
            transport = connect(session, properties);
            transport.sendMessage(message, message.getAllRecipients());
            return null;
        } catch (MessagingException e) {
            log.warn("Failed to send mail to {}: {}", recipients, e.getMessage());
            // A failure must never yield null, since null means success, so an exception without a
            // message falls back to its class name.
            return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        } finally {
            // Runs on success and failure alike; if connect threw, transport is still null and
            // close does nothing.
            close(transport);
        }
    }

    @Override
    public String testTransport(TypedProperties properties) {
        Transport transport = null;
        try {
            // Connects and disconnects without sending anything, so the settings can be checked
            // before use.
            transport = connect(createSession(properties), properties);
            return null;
        } catch (MessagingException e) {
            return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        } finally {
            close(transport);
        }
    }

    protected Session createSession(TypedProperties properties) {
        // Every key is built from the protocol, so with smtp.transport set to smtps the host goes
        // to mail.smtps.host, matching the transport that connect asks the session for; host and
        // port default to localhost and 25.
        String protocol = getProtocol(properties);
        Properties mailProperties = new Properties();
        mailProperties.setProperty("mail.transport.protocol", protocol);
        mailProperties.setProperty("mail." + protocol + ".host", properties.get(ParameterConstants.SMTP_HOST, "localhost"));
        mailProperties.setProperty("mail." + protocol + ".port", properties.get(ParameterConstants.SMTP_PORT, "25"));
        mailProperties.setProperty("mail." + protocol + ".from", properties.get(ParameterConstants.SMTP_FROM, ""));
        mailProperties.setProperty("mail." + protocol + ".auth", String.valueOf(properties.is(ParameterConstants.SMTP_USE_AUTH, false)));
        mailProperties.setProperty("mail." + protocol + ".starttls.enable",
                String.valueOf(properties.is(ParameterConstants.SMTP_USE_STARTTLS, false)));
        // Connect and read timeouts of 30000 ms keep a silent server from blocking the caller
        // indefinitely.
        mailProperties.setProperty("mail." + protocol + ".connectiontimeout", "30000");
        mailProperties.setProperty("mail." + protocol + ".timeout", "30000");
        // With ssl.trust set to *, Jakarta Mail accepts the certificate of any host for this
        // protocol.
        if (properties.is("smtp.allow.untrusted.cert", false)) {
            mailProperties.setProperty("mail." + protocol + ".ssl.trust", "*");
        }
        // Optional settings: a blank or missing value leaves the Jakarta Mail default in place.
        String socketFactory = properties.get("smtp.socket.factory.class", null);
        if (StringUtils.isNotBlank(socketFactory)) {
            mailProperties.setProperty("mail." + protocol + ".socketFactory.class", socketFactory);
        }
        String sslProtocols = properties.get("smtp.ssl.protocols", null);
        if (StringUtils.isNotBlank(sslProtocols)) {
            mailProperties.setProperty("mail." + protocol + ".ssl.protocols", sslProtocols);
        }
        // getInstance returns a new session rather than the shared default one, so each property
        // set stays separate.
        return Session.getInstance(mailProperties);
    }

    protected Transport connect(Session session, TypedProperties properties) throws MessagingException {
        Transport transport = session.getTransport(getProtocol(properties));
        // With auth, host, port, user and password are passed explicitly; without it, connect()
        // takes host and port from the session properties set in createSession.
        if (properties.is(ParameterConstants.SMTP_USE_AUTH, false)) {
            transport.connect(properties.get(ParameterConstants.SMTP_HOST, "localhost"),
                    Integer.parseInt(properties.get(ParameterConstants.SMTP_PORT, "25")),
                    properties.get(ParameterConstants.SMTP_USER, null), getPassword(properties));
        } else {
            transport.connect();
        }
        return transport;
    }

    protected String getPassword(TypedProperties properties) {
        // The stored value is passed through the ISmtpPasswordFilter extension point when one is
        // registered; without a filter or a password it is returned as stored, null when unset.
        String password = properties.get(ParameterConstants.SMTP_PASSWORD, null);
        ISmtpPasswordFilter filter = engine.getExtensionService().getExtensionPoint(ISmtpPasswordFilter.class);
        if (filter != null && password != null) {
            password = filter.onSmtpPasswordRender(password);
        }
        return password;
    }

    protected String getProtocol(TypedProperties properties) {
        return properties.get(ParameterConstants.SMTP_TRANSPORT, "smtp");
    }

    protected void close(Transport transport) {
        if (transport != null) {
            try {
                transport.close();
            } catch (MessagingException e) {
                log.debug("Failed to close the mail transport", e);
            }
        }
    }
}
