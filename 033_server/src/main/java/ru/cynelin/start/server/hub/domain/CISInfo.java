package ru.cynelin.start.server.hub.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.time.LocalDateTime;

import ru.cynelin.edo.cis.Status;
import ru.cynelin.start.server.localcrpt.domain.CisInfoData;
import ru.cynelin.start.server.localcrpt.domain.GetCisFromDatabaseResponse;

/**
 * Read-only holder with no setters, so values arrive only through deserialization or reflection.
 */
public class CISInfo {

    private String cis;
    private String gtin;
    private String productName;
    private String parent;
    private PackageType packageType;
    private Status status;
    private String ownerInn;
    private String ownerName;
    private LocalDateTime producedDate;
    private String producerInn;
    private String producerName;
    /**
     * Read through ProductGroupDeserialize instead of the default enum mapping.
     */
    @JsonDeserialize(using = ProductGroupDeserialize.class)
    private ProductGroup productGroup;

    /**
     * True when the local module reports the code as blocked for sale.
     */
    private boolean blocked;

    public CISInfo() {
    }

    /**
     * The code as the local CRPT module's database knows it.
     */
    public CISInfo(GetCisFromDatabaseResponse response) {
        CisInfoData data = response.getCisInfoData();
        this.cis = data.getCis();
        this.gtin = data.getGtin();
        this.blocked = data.isBlocked();
    }

    public boolean isBlocked() {
        return blocked;
    }

    public String getParent() {
        return parent;
    }

    public String getCis() {
        return cis;
    }

    public String getGtin() {
        return gtin;
    }

    public LocalDateTime getProducedDate() {
        return producedDate;
    }

    public PackageType getPackageType() {
        return packageType;
    }

    public String getOwnerInn() {
        return ownerInn;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public Status getStatus() {
        return status;
    }

    public ProductGroup getProductGroup() {
        return productGroup;
    }

    public String getProducerName() {
        return producerName;
    }

    @Override
    public String toString() {
        // Multi-line dump with CRLF breaks and tab indents. The first four fields are always
        // printed, even as "null". The rest are printed only when non-null.
        StringBuilder sb = new StringBuilder("CISInfo{\r\n");
        sb.append("\t\t").append("parent='").append(parent).append("',").append("\r\n");
        sb.append("\t\t").append("cis='").append(cis).append("',").append("\r\n");
        sb.append("\t\t").append("gtin='").append(gtin).append("',").append("\r\n");
        sb.append("\t\t").append("productName='").append(productName).append("',").append("\r\n");
        // Prints the enum name followed by its description in parentheses, e.g. "UNIT (Единица
        // товара)".
        if (packageType != null) {
            sb.append("\t\t").append("packageType=").append(packageType).append(" (")
                    .append(packageType.getDescription()).append(")").append(",").append("\r\n");
        }
        if (status != null) {
            sb.append("\t\t").append("status=").append(status).append(",").append("\r\n");
        }

        if (ownerInn != null) {
            sb.append("\t\t").append("ownerInn='").append(ownerInn).append("',").append("\r\n");
        }

        if (ownerName != null) {
            sb.append("\t\t").append("ownerName='").append(ownerName).append("',").append("\r\n");
        }

        if (producedDate != null) {
            sb.append("\t\t").append("producedDate=").append(producedDate).append(",").append("\r\n");
        }

        if (producerInn != null) {
            sb.append("\t\t").append("producerInn='").append(producerInn).append("',").append("\r\n");
        }

        if (producerName != null) {
            sb.append("\t\t").append("producerName='").append(producerName).append("'").append("\r\n");
        }

        if (productGroup != null) {
            sb.append("\t\t").append("productGroup='").append(productGroup).append("'").append("\r\n");
        }
        sb.append('\t').append('}');
        return sb.toString();

    }

    public String getProducerInn() {
        return producerInn;
    }

    public String getProductName() {
        return productName;
    }
}
