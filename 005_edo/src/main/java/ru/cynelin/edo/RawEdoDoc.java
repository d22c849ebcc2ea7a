/*
 * Holds one received document as raw bytes. Its flow, document, reglament and transaction
 * identifiers are fixed at construction. The package state and flow names are set later through
 * chaining setters. The predicate methods read those two names to decide whether a receipt must be
 * requested and whether the package is confirmed, accepted or declined.
 */
package ru.cynelin.edo;

import org.apache.commons.lang3.StringUtils;

public class RawEdoDoc {

    private final String docFlowId;

    private final String docId;

    private final String reglamentCode;

    private final String transactionCode;

    private final byte[] body;

    private String packageStateSystemName;
    private String packageFlowSystemName;

    public RawEdoDoc(String docFlowId, String docId, String reglamentCode, String transactionCode, byte[] body) {
        this.docFlowId = docFlowId;
        this.docId = docId;
        this.reglamentCode = reglamentCode;
        this.transactionCode = transactionCode;
        this.body = body;
    }

    public String getDocFlowId() {
        return docFlowId;
    }

    public String getDocId() {
        return docId;
    }

    public String getReglamentCode() {
        return reglamentCode;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public byte[] getBody() {
        return body;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RawEdoDoc{");
        sb.append("docFlowId='").append(docFlowId).append('\'');
        sb.append(", docId='").append(docId).append('\'');
        sb.append(", reglamentCode='").append(reglamentCode).append('\'');
        sb.append(", transactionCode='").append(transactionCode).append('\'');
        // Prints only the body length, not its bytes. For example, a 512-byte body appears as ",
        // body  size = 512", with two spaces.
        sb.append(", body ");
        if (body == null) {
            sb.append(" = null");
        } else {
            sb.append(" size = ").append(body.length);
        }
        sb.append('}');
        return sb.toString();
    }

    public String getPackageStateSystemName() {
        return packageStateSystemName;
    }

    public RawEdoDoc setPackageStateSystemName(String packageStateSystemName) {
        this.packageStateSystemName = packageStateSystemName;
        return this;
    }

    public String getPackageFlowSystemName() {
        return packageFlowSystemName;
    }

    public RawEdoDoc setPackageFlowSystemName(String packageFlowSystemName) {
        this.packageFlowSystemName = packageFlowSystemName;
        return this;
    }

    public boolean needToRequestReceipt() {
        // This calls equals on the field itself, so packageFlowSystemName must be set first or a
        // NullPointerException is thrown. The comparison is case-sensitive.
        return packageFlowSystemName.equals("universal_invoice_and_waybill");
    }

    public boolean isConfirmed() {
        // This match is case-sensitive, unlike isAccepted and isCorrected. A null state matches
        // none of the five names and yields false.
        return StringUtils.equalsAny(packageStateSystemName,
                "accepted",
                "complete",
                "declined",
                "annulled",
                "dp_tovtorgpr_has_been_declined"
        );
    }

    public boolean isAccepted() {
        return StringUtils.equalsIgnoreCase(packageStateSystemName, "accepted");
    }

    public boolean isCorrected() {
        // A "declined" state in any letter case counts as corrected. In exact lower case it also
        // counts as confirmed in isConfirmed.
        return StringUtils.equalsIgnoreCase(packageStateSystemName, "declined");
    }

}
