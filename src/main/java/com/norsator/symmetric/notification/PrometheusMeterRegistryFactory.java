package com.norsator.symmetric.notification;

import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

/**
 * Holds the Micrometer registry whose meters the /metrics endpoint exposes in the Prometheus text
 * format. Every factory hands out the same registry, so the meters the Prometheus notification
 * type records are the ones scraped.
 */
public class PrometheusMeterRegistryFactory {

    private static PrometheusMeterRegistry registry;

    public PrometheusMeterRegistry getRegistry() {
        synchronized (PrometheusMeterRegistryFactory.class) {
            if (registry == null) {
                registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
            }
            return registry;
        }
    }
}
