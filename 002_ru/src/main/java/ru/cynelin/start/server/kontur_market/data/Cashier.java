/*
 * Serializable holder for a cashier's name, id and inn strings; each setter returns the same
 * instance so calls can be chained, and no field is checked or defaulted.
 */
package ru.cynelin.start.server.kontur_market.data;

import java.io.Serializable;

public class Cashier implements Serializable {

    private String name;
    private String id;
    private String inn;

    public String getName() {
        return name;
    }

    public Cashier setName(String name) {
        this.name = name;
        return this;
    }

    public String getId() {
        return id;
    }

    public Cashier setId(String id) {
        this.id = id;
        return this;
    }

    public String getInn() {
        return inn;
    }

    public Cashier setInn(String inn) {
        this.inn = inn;
        return this;
    }
}
