/*
 * Plain bean for a service referenced by ActivationService and LicensesService. It holds a number,
 * a name and four boolean flags, each with a getter and setter. ActivationRequest uses a different
 * Service class from another package.
 */
package ru.cynelin.start.license.domain.data;

public class Service {

    private Integer number;
    private String name;
    /**
     * The flags are primitives, so each one defaults to false until set, while the Integer number
     * starts as null.
     */
    private boolean forKkt;
    private boolean forKabinet;
    private boolean forVetis;
    private boolean forOfd;

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isForKkt() {
        return forKkt;
    }

    public void setForKkt(boolean forKkt) {
        this.forKkt = forKkt;
    }

    public boolean isForKabinet() {
        return forKabinet;
    }

    public void setForKabinet(boolean forKabinet) {
        this.forKabinet = forKabinet;
    }

    public boolean isForVetis() {
        return forVetis;
    }

    public void setForVetis(boolean forVetis) {
        this.forVetis = forVetis;
    }

    public boolean isForOfd() {
        return forOfd;
    }

    public void setForOfd(boolean forOfd) {
        this.forOfd = forOfd;
    }
}
