/*
 * Describes how a button looks: the text (a colour such as "white" in the factories), the
 * background, the waves effect, the icon and the button type, sent to the client as a
 * GWT-serializable value. Waves and icon are stored as strings, taken from an enum's name or, for
 * the extended icon set, from its CSS class, while the type stays a ButtonType enum. The
 * constructors funnel into the five-argument one, and static factories give ready-made skins.
 */
package ru.vallera.viki.gwt.core.client.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

import gwt.material.design.client.constants.ButtonType;
import gwt.material.design.client.constants.IconType;
import gwt.material.design.client.constants.WavesType;

public class ButtonSkin implements IsSerializable {

    private String background;
    private String text;
    private String icon;
    /**
     * Defaults to the DEFAULT waves name, and a null waves argument to the full constructor leaves
     * this default in place.
     */
    private String waves = WavesType.DEFAULT.name();

    private ButtonType type = ButtonType.RAISED;

    public ButtonSkin() {
    }

    /**
     * Sets only the icon string: text and background stay null, while waves and type keep their
     * defaults.
     */
    public ButtonSkin(String iconType) {
        icon = iconType;
    }

    public ButtonSkin(String text, String background, WavesType waves, IconType icon) {
        this(text, background, waves, ButtonType.RAISED, icon);
    }

    public ButtonSkin(String text, String background, WavesType waves, ButtonType type) {
        this(text, background, waves, type, null);
    }

    /**
     * An icon of the extended set is kept as its CSS class (e.g. "mdi-plus").
     */
    public ButtonSkin(String text, String background, ExtendedIconType icon) {
        // Passes a null IconType so the full constructor leaves the icon unset, then stores the
        // CSS class in its place.
        this(text, background, WavesType.DEFAULT, ButtonType.RAISED, null);
        this.icon = icon.getCssClass();
    }

    public ButtonSkin(String text, String background, IconType icon) {
        this(text, background, WavesType.DEFAULT, ButtonType.RAISED, icon);
    }

    public ButtonSkin(String text, String background, WavesType waves, ButtonType type, IconType icon) {
        this.text = text;
        this.background = background;
        // The type is assigned even when null, which overrides the RAISED default, unlike waves
        // and icon.
        this.type = type;
        if (waves != null) {
            this.waves = waves.name();
        }
        if (icon != null) {
            this.icon = icon.name();
        }
    }

    public static ButtonSkin getAddUserSkin() {
        return new ButtonSkin("white", "blue", WavesType.LIGHT, IconType.PERSON_ADD);
    }

    public static ButtonSkin getAddSkin() {
        return new ButtonSkin("white", "blue", WavesType.LIGHT, IconType.ADD);
    }

    public static ButtonSkin getChangePrinterSkin() {
        return new ButtonSkin("white", "blue", WavesType.DEFAULT, ButtonType.RAISED);
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getWaves() {
        return waves;
    }

    public void setWaves(String waves) {
        this.waves = waves;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public ButtonType getType() {
        return type;
    }

    public void setType(ButtonType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Lists background, text and icon only when they are non-null, and leaves out waves and
        // type.
        return "ButtonSkin{" +
                (background != null ? "background='" + background + '\'' : "") +
                (text != null ? ", text='" + text + '\'' : "") +
                (icon != null ? ", icon='" + icon + '\'' : "") +
                '}';
    }
}
