/*
 * Payment agent data of a position, filled only through setters and never read back here. Under
 * Request.MAPPER, which reads fields directly, the field names are the JSON keys. Unset string and
 * array fields are null and are left out by its NON_NULL rule.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.objects;

/**
 * Payment agent data of a position (tags 1222-1226, 1005, 1016, 1026, 1044, 1073, 1074).
 */
public class Agent {
    /**
     * Being primitive, the code is written as 0 when it was never set, unlike the string and array
     * fields.
     */
    private int code;
    private String payingOp;
    /**
     * Arrays allow several phone numbers for one role. Each setter stores the array it is given,
     * so later changes by the caller show up here.
     */
    private String[] payingPhone;
    private String[] operatorPhone;
    private String transfName;
    private String transfINN;
    private String transfAddress;
    private String[] transfPhone;
    private String[] supplierPhone;
    private String supplierName;
    private String supplierINN;

    public void setCode(int code) {
        this.code = code;
    }

    public void setPayingOp(String payingOp) {
        this.payingOp = payingOp;
    }

    public void setPayingPhone(String[] payingPhone) {
        this.payingPhone = payingPhone;
    }

    public void setOperatorPhone(String[] operatorPhone) {
        this.operatorPhone = operatorPhone;
    }

    public void setTransfName(String transfName) {
        this.transfName = transfName;
    }

    public void setTransfINN(String transfINN) {
        this.transfINN = transfINN;
    }

    public void setTransfAddress(String transfAddress) {
        this.transfAddress = transfAddress;
    }

    public void setTransfPhone(String[] transfPhone) {
        this.transfPhone = transfPhone;
    }

    public void setSupplierPhone(String[] supplierPhone) {
        this.supplierPhone = supplierPhone;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public void setSupplierINN(String supplierINN) {
        this.supplierINN = supplierINN;
    }
}
