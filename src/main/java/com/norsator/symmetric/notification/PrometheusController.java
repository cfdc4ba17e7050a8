/*
 * Serves the Prometheus scrape endpoint: a GET on /metrics writes the current meter registry
 * contents as plain text. Before each scrape, the controller installs its own registry factory on
 * NotificationTypePrometheus. It then reads the registry back through that class's static
 * registryFactory field, so every user of that class shares the installed factory.
 */
package com.norsator.symmetric.notification;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller("prometheusController")
public class PrometheusController {

    protected final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * This instance only sets the static factory; the scrape reads the static field, not this
     * object.
     */
    NotificationTypePrometheus notificationTypePrometheus = new NotificationTypePrometheus();
    /**
     * Each request reassigns this factory to the static field, replacing any factory set
     * elsewhere.
     */
    PrometheusMeterRegistryFactory prometheusMeterRegistryFactory = new PrometheusMeterRegistryFactory();

    @Operation(summary = "Supply metrics for Prometheus")
    @RequestMapping(value = "/metrics", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    protected void doGet(final HttpServletResponse resp) throws IOException {
        resp.setStatus(HttpServletResponse.SC_OK);
        // The Prometheus text exposition format, version 0.0.4.
        resp.setContentType("text/plain; version=0.0.4; charset=utf-8");

        // The factory must be set before the scrape, because the scrape reads the static
        // registryFactory.
        notificationTypePrometheus.setRegistryFactory(this.prometheusMeterRegistryFactory);
        // Try-with-resources closes the response writer after the scrape is written.
        try (Writer writer = resp.getWriter()) {
            // scrape() returns the whole exposition as one string, written in a single call.
            writer.write(NotificationTypePrometheus.registryFactory.getRegistry().scrape());
            writer.flush();
        }
    }

}
