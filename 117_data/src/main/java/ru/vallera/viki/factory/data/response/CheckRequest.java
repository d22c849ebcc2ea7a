/*
 * Carries a product, a unit's serial number and a step ID, stamped with the time it was built,
 * plus three flags for testing, complecting and printing again. The flag and date setters return
 * the instance, so they can be chained after the constructor. toString renders the stamp with
 * REQUEST_DATE_FORMAT.
 */
package ru.vallera.viki.factory.data.response;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.vallera.viki.factory.data.entities.Product;
import ru.vallera.viki.factory.data.entities.StepID;

public class CheckRequest {
    /**
     * Millisecond precision and a numeric zone offset such as +0300 from the Z letter.
     */
    public static final String REQUEST_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private Product product;
    private String serialNumber;
    private StepID stepID;

    /**
     * Leaves every field at its default, dateTime included, so whoever uses it must fill the
     * fields afterwards.
     */
    @SuppressWarnings("unused")
    private CheckRequest() {
    }

    public CheckRequest(Product product, String serialNumber, StepID stepID) {
        this.product = product;
        this.serialNumber = serialNumber;
        this.stepID = stepID;
        // The stamp is the moment of construction; setDateTime can replace it later.
        this.dateTime = new Date();
    }

    public Product getProduct() {
        return product;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public StepID getStepID() {
        return stepID;
    }

    public void setStepID(StepID stepID) {
        this.stepID = stepID;
    }

    /**
     * Returning this allows chains like new CheckRequest(p, sn,
     * step).setTestAgain(true).setPrintAgain(true).
     */
    public CheckRequest setTestAgain(boolean testAgain) {
        this.testAgain = testAgain;
        return this;
    }

    public boolean isTestAgain() {
        return testAgain;
    }

    public boolean isComplectAgain() {
        return complectAgain;
    }

    public CheckRequest setComplectAgain(boolean complectAgain) {
        this.complectAgain = complectAgain;
        return this;
    }

    public boolean isPrintAgain() {
        return printAgain;
    }

    public CheckRequest setPrintAgain(boolean printAgain) {
        this.printAgain = printAgain;
        return this;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public CheckRequest setDateTime(Date dateTime) {
        this.dateTime = dateTime;
        return this;
    }

    private Date dateTime;

    /**
     * All three flags start false unless a setter is called.
     */
    private boolean testAgain;
    private boolean complectAgain;
    private boolean printAgain;

    @Override
    public String toString() {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads.
        return "CheckRequest{" +
                "product=" + product +
                ", serialNumber='" + serialNumber + '\'' +
                ", stepID=" + stepID +
                ", dateTime=" + new SimpleDateFormat(REQUEST_DATE_FORMAT).format(dateTime) +
                '}';
    }

}
