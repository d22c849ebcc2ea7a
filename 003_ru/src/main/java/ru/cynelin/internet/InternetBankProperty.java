/*
 * Describes one configurable setting of an internet payment processing: a name, a display title, a
 * typed value, a fixed value kind, a required flag and a validator. The setters return this, so a
 * property is built in one chained expression. setValue also notifies the onChange listener when
 * one is set. The validator accepts everything and required is false until changed.
 */
package ru.cynelin.internet;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class InternetBankProperty<T> {
    public enum Type {
        INTEGER,
        DOUBLE,
        STRING,
        ENUM
    }

    private String name;
    private String title;
    private T value;
    /**
     * The type is the only field fixed at construction; every other field is filled through the
     * setters.
     */
    private final Type type;
    private Consumer<T> onChange;
    /**
     * The default predicate accepts any value, null included. setValue never calls the validator,
     * so checking is left to whoever reads getValidator.
     */
    private Predicate<T> validator = s -> true;
    private boolean required = false;

    public InternetBankProperty<T> setOnChange(Consumer<T> event) {
        this.onChange = event;
        return this;
    }

    public InternetBankProperty(Type type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public InternetBankProperty<T> setName(String name) {
        this.name = name;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public InternetBankProperty<T> setTitle(String title) {
        this.title = title;
        return this;
    }

    public T getValue() {
        return value;
    }

    public InternetBankProperty<T> setValue(T value) {
        this.value = value;
        // The listener runs after the field is assigned and receives the new value; with no
        // listener set, the call is skipped. In a chain that calls setValue before setOnChange,
        // the earlier value triggers no callback.
        Optional.ofNullable(onChange)
                .ifPresent(e -> e.accept(this.value));

        return this;
    }

    public Predicate<T> getValidator() {
        return validator;
    }

    public InternetBankProperty<T> setValidator(Predicate<T> validator) {
        this.validator = validator;
        return this;
    }

    public Type getType() {
        return type;
    }

    public InternetBankProperty<T> setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public boolean isRequired() {
        return required;
    }
}
