/*
 * Maps one code's data from the codes information reply through field annotations and has no
 * setters. It includes the requested and reported code, product, group, status, package hierarchy,
 * owner, producer and two dates. Any key the JSON omits stays null.
 */
package ru.cynelin.start.server.crpt.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.time.LocalDateTime;
import java.util.List;

import ru.cynelin.start.server.crpt.json.LocalDateTimeDeserializer;

/**
 * The data of one code as the codes information answer gives it.
 */
public class CisInfoData {
    /**
     * The key "requestedCis" is kept apart from "cis", so the two may differ as the service
     * reports them.
     */
    @JsonProperty("requestedCis")
    private String requestedCis;
    @JsonProperty("cis")
    private String cis;
    @JsonProperty("gtin")
    private String gtin;
    @JsonProperty("productName")
    private String productName;
    /**
     * Integer rather than int, so a missing group id is null, not 0.
     */
    @JsonProperty("productGroupId")
    private Integer productGroupId;
    @JsonProperty("status")
    private String status;
    @JsonProperty("packageType")
    private String packageType;
    /**
     * "parent" and "child" give the package hierarchy as code strings, and child is null when
     * absent.
     */
    @JsonProperty("parent")
    private String parent;
    @JsonProperty("child")
    private List<String> child;
    @JsonProperty("ownerInn")
    private String ownerInn;
    @JsonProperty("ownerName")
    private String ownerName;
    @JsonProperty("producerInn")
    private String producerInn;
    @JsonProperty("producerName")
    private String producerName;
    /**
     * Parsed by the project's own LocalDateTimeDeserializer rather than the mapper's java.time
     * handling.
     */
    @JsonProperty("producedDate")
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime producedDate;
    /**
     * Read the same way as producedDate, and null when the key is absent.
     */
    @JsonProperty("expirationDate")
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime expirationDate;

    public String getRequestedCis() {
        return requestedCis;
    }

    public String getCis() {
        return cis;
    }

    public String getGtin() {
        return gtin;
    }

    public String getProductName() {
        return productName;
    }

    public Integer getProductGroupId() {
        return productGroupId;
    }

    public String getStatus() {
        return status;
    }

    public String getPackageType() {
        return packageType;
    }

    public String getParent() {
        return parent;
    }

    public List<String> getChild() {
        return child;
    }

    public String getOwnerInn() {
        return ownerInn;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getProducerInn() {
        return producerInn;
    }

    public String getProducerName() {
        return producerName;
    }

    public LocalDateTime getProducedDate() {
        return producedDate;
    }

    public LocalDateTime getExpirationDate() {
        return expirationDate;
    }
}
