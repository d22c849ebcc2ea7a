/*
 * Holds a printer's active licences as a list of Service entries; two License objects are equal
 * when both lists hold equal services in the same order, or when both lists are null.
 */
package ru.cynelin.start.server.hub.domain.cash_info;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * The active licences of the fiscal printer.
 */
public class License implements Serializable {
    private List<Service> services;

    public License() {
    }

    public License(List<Service> services) {
        this.services = services;
    }

    public List<Service> getServices() {
        return services;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof License && Objects.equals(((License) o).services, services);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(services);
    }
}
