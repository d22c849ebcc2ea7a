package ru.cynelin.start.server.hub.domain.documents.invoice;

import ru.vallera.pos.egais.rests.EgaisProducer;

/**
 * Name, inn and kpp copied from an EGAIS producer. A null producer leaves all three null, and
 * InvoicePosition then drops it by checking getName.
 */
public class Producer {
    private String name;
    private String inn;
    private String kpp;

    public Producer(EgaisProducer producer) {
        if (producer != null) {
            this.name = producer.getFullName();
            this.inn = producer.getInn();
            this.kpp = producer.getKpp();
        }
    }

    public String getName() {
        return name;
    }
}
