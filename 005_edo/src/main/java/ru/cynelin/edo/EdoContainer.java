/*
 * Holds one document payload of any type with its Base64 signature string, a Card and a
 * ContainerDescription. All four fields start null and are filled through setters. Only setFile
 * returns the container, so a chain of setters can start with it.
 */
package ru.cynelin.edo;

import ru.cynelin.edo.documents.contacts.card.Card;
import ru.cynelin.edo.documents.contacts.meta.ContainerDescription;

public class EdoContainer<T> {

    private T file;

    private String base64Sign;

    private Card card;

    private ContainerDescription meta;

    public T getFile() {
        return file;
    }

    public EdoContainer<T> setFile(T file) {
        this.file = file;
        return this;
    }

    public String getBase64Sign() {
        return base64Sign;
    }

    public void setBase64Sign(String base64Sign) {
        this.base64Sign = base64Sign;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public Card getCard() {
        return card;
    }

    public void setMeta(ContainerDescription meta) {
        this.meta = meta;
    }

    public ContainerDescription getMeta() {
        return meta;
    }
}
