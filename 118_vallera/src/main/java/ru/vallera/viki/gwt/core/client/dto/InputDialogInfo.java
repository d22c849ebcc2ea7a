/*
 * Carries the data for a text input dialog: the inherited text plus a placeholder and an optional
 * extra style. Its setters, including the overridden setText, return this InputDialogInfo so calls
 * can be chained.
 */
package ru.vallera.viki.gwt.core.client.dto;

public class InputDialogInfo extends TextInfo {
    private String placeholder;
    /**
     * Extra style of the dialog (null: none).
     */
    private String additionalStyle;

    // GWT
    public InputDialogInfo() {
        // The dialog starts with empty text rather than null.
        super("");
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public InputDialogInfo setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public String getAdditionalStyle() {
        return additionalStyle;
    }

    public InputDialogInfo setAdditionalStyle(String additionalStyle) {
        this.additionalStyle = additionalStyle;
        return this;
    }

    @Override
    public InputDialogInfo setText(String text) {
        super.setText(text);
        return this;
    }

    @Override
    public String toString() {
        return super.toString() +
                "InputDialogInfo{" +
                "placeholder='" + placeholder + '\'' +
                '}';
    }

}
