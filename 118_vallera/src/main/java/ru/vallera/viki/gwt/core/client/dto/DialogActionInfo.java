/*
 * Describes one dialog button: its caption, its skin and an optional image, with setters that
 * return this for chaining.
 */
package ru.vallera.viki.gwt.core.client.dto;

import gwt.material.design.client.constants.ButtonType;
import gwt.material.design.client.constants.WavesType;

public class DialogActionInfo extends Info {

    private String text;
    /**
     * Every instance starts with its own skin, with text "black" on a "white" background, raised,
     * with default waves, and setSkin replaces it.
     */
    private ButtonSkin skin = new ButtonSkin("black", "white", WavesType.DEFAULT, ButtonType.RAISED);
    private DialogImage image;

    public DialogActionInfo() {
    }

    public DialogActionInfo(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public DialogActionInfo setText(String text) {
        this.text = text;
        return this;
    }

    public ButtonSkin getSkin() {
        return skin;
    }

    public DialogActionInfo setSkin(ButtonSkin skin) {
        this.skin = skin;
        return this;
    }

    @Override
    public String toString() {
        // The text appears only when non-null, while the skin is always printed through
        // ButtonSkin's own toString.
        return "DialogActionInfo{" +
                (text != null ? "text='" + text + '\'' + "," : "") +
                "skin=" + skin +
                '}';
    }

    public DialogImage getImage() {
        return image;
    }

    public DialogActionInfo setImage(DialogImage image) {
        this.image = image;
        return this;
    }
}
