package ru.vallera.pos.fiscalprinter.mercury.commands.objects;

/**
 * The owner of the cash register: name and INN.
 */
public class Owner {
    private String name;
    private String inn;

    private Owner() {
    }

    public Owner(String name, String inn) {
        this.name = name;
        this.inn = inn;
    }

    public String getInn() {
        return inn;
    }
}
