/*
 * One service enabled under an activation, with its expiry as a LocalDate and a reference to an
 * Activation. Every setter returns this for chaining.
 */
package ru.cynelin.start.license.domain.data;

import java.time.LocalDate;

public class ActivationService {

    private Long id;
    /**
     * Refers to an Activation, whose services list holds ActivationService entries, so the two
     * types can reference each other.
     */
    private Activation activation;
    private Service service;
    private LocalDate expireDate;

    public Long getId() {
        return id;
    }

    public ActivationService setId(Long id) {
        this.id = id;
        return this;
    }

    public Activation getActivation() {
        return activation;
    }

    public ActivationService setActivation(Activation activation) {
        this.activation = activation;
        return this;
    }

    public Service getService() {
        return service;
    }

    public ActivationService setService(Service service) {
        this.service = service;
        return this;
    }

    public LocalDate getExpireDate() {
        return expireDate;
    }

    public ActivationService setExpireDate(LocalDate expireDate) {
        this.expireDate = expireDate;
        return this;
    }
}
