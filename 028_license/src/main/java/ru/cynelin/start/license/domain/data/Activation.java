/*
 * Activation record returned by the license server. It holds the license it belongs to, the
 * activation date and long key, the device's uuid, serial number, model, INN and KPP, optional
 * account and registry ids, and the enabled services with their expiry dates. Most setters return
 * this so calls can be chained, but setId and setServices return void. Two derived getters read
 * through the license and are marked @Transient, so JPA does not treat them as persistent
 * properties.
 */
package ru.cynelin.start.license.domain.data;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import javax.persistence.Transient;

public class Activation {

    private Long id;
    private License license;
    private LocalDateTime activationDate;
    private String longKey;
    /**
     * Held as text here, whereas ActivationRequest receives a UUID object.
     */
    private String uuid;
    private String serialNumber;
    private String model;
    private String inn;
    private String kpp;

    private Long kabinetDepartmentId;
    private Long organizationId;

    private String vetisId;
    private String fsrarId;

    /**
     * Entries are ActivationService objects, which can themselves refer back to an Activation.
     */
    private List<ActivationService> services;

    /**
     * Returns null instead of throwing when no license is attached. Otherwise it returns the
     * license's name, which may itself be null.
     */
    @Transient
    public String getLicenseName() {
        return Optional.ofNullable(license).map(License::getName).orElse(null);
    }

    /**
     * Same null handling as getLicenseName: without a license the short key is null.
     */
    @Transient
    public String getShortKey() {
        return Optional.ofNullable(license).map(License::getShortKey).orElse(null);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public License getLicense() {
        return license;
    }

    public Activation setLicense(License license) {
        this.license = license;
        return this;
    }

    public LocalDateTime getActivationDate() {
        return activationDate;
    }

    public Activation setActivationDate(LocalDateTime activationDate) {
        this.activationDate = activationDate;
        return this;
    }

    public String getLongKey() {
        return longKey;
    }

    public Activation setLongKey(String longKey) {
        this.longKey = longKey;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public Activation setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public Activation setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public String getModel() {
        return model;
    }

    public Activation setModel(String model) {
        this.model = model;
        return this;
    }

    public String getInn() {
        return inn;
    }

    public Activation setInn(String inn) {
        this.inn = inn;
        return this;
    }

    public String getKpp() {
        return kpp;
    }

    public Activation setKpp(String kpp) {
        this.kpp = kpp;
        return this;
    }

    public Long getKabinetDepartmentId() {
        return kabinetDepartmentId;
    }

    public Activation setKabinetDepartmentId(Long kabinetDepartmentId) {
        this.kabinetDepartmentId = kabinetDepartmentId;
        return this;
    }

    public Long getOrganizationId() {
        return organizationId;
    }

    public Activation setOrganizationId(Long organizationId) {
        this.organizationId = organizationId;
        return this;
    }

    public String getVetisId() {
        return vetisId;
    }

    public Activation setVetisId(String vetisId) {
        this.vetisId = vetisId;
        return this;
    }

    public String getFsrarId() {
        return fsrarId;
    }

    public Activation setFsrarId(String fsrarId) {
        this.fsrarId = fsrarId;
        return this;
    }

    public List<ActivationService> getServices() {
        return services;
    }

    /**
     * Stores the given list as is. Like setId it returns void, so it cannot continue a setter
     * chain.
     */
    public void setServices(List<ActivationService> services) {
        this.services = services;
    }
}
