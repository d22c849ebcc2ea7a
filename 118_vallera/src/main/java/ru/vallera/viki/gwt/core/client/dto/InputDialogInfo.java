package ru.vallera.viki.gwt.core.client.dto;

public class InputDialogInfo extends TextInfo {
    private String placeholder;

    // GWT
    public InputDialogInfo() {
        // Starts with empty text so the no-argument form still passes a value to the parent.
        super("");
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public InputDialogInfo setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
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
