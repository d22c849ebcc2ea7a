/*
 * A fixed HTML block card item whose only state is a visibility flag. The HTML is set at
 * construction and sent with the client instance. Visibility is registered on the shadow as a
 * client property, so later setVisible calls can change it.
 */
package ru.vallera.viki.gwt.entities.dialog.card;

import ru.vallera.viki.gwt.core.client.card.CardRichTextReflex;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiProperty;

public class CardRichText implements CardItem<CardRichTextReflex> {

    private final String html;
    private final VikiBooleanProperty visible = VikiBooleanProperty.of(true);

    public CardRichText(String html) {
        this.html = html;
    }

    public String getHtml() {
        return html;
    }

    @Override
    public CardRichTextReflex createClientInstance(Shadow shadow) {
        return new CardRichTextReflex(html).setVisible(shadow.registerClientProperty(visible));
    }

    @Override
    public CardRichText setVisible(boolean visible) {
        this.visible.set(visible);
        return this;
    }

    @Override
    public boolean isVisible() {
        return visible.get();
    }

    @Override
    public VikiProperty<Boolean> getVisibleProperty() {
        return visible;
    }

}
