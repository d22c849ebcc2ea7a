/*
 * A dropdown card item that holds a fixed list of options and remembers which one is chosen. At
 * construction each option's action is wired to this dropdown's onSelect. A click on an option in
 * the client and a call to setInputValue on the server both end in onSelect. onSelect stores the
 * choice, clears the invalid mark, shows the option name and notifies change listeners.
 * createReflex builds the client counterpart by turning each option into a client instance
 * registered on the given shadow.
 */
package ru.vallera.viki.gwt.entities.dialog.card;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.viki.gwt.core.client.card.CardDropdownReflex;
import ru.vallera.viki.gwt.entities.Shadow;

public class CardDropdown<T> extends CardBaseTemplate<CardDropdownReflex, T, CardDropdown<T>> {
    private final List<CardDropdownOption<T>> options;
    private CardDropdownOption<T> current;

    public CardDropdown(String placeHolder, List<CardDropdownOption<T>> options) {
        super(placeHolder);
        this.options = options;
        // This must run after options is assigned, because it iterates over them. A null option
        // list fails here with a NullPointerException.
        injectHandler();
    }

    private void injectHandler() {
        options.forEach(option -> option.onSelect(() -> onSelect(option)));
    }

    /**
     * A null option clears the choice: the display becomes empty and listeners receive null.
     */
    private void onSelect(CardDropdownOption<T> option) {
        current = option;
        setInvalid(false);
        setDisplayString(current != null ? current.getName() : "");
        notifyAboutChanges(current != null ? current.getResult() : null);
    }

    @Override
    public CardDropdown<T> required() {
        return super.required();
    }

    @Override
    public CardDropdown<T> required(String forbiddenString) {
        return super.required(forbiddenString);
    }

    public CardDropdown<T> init(T value) {
        return setInputValue(value);
    }

    public CardDropdown<T> setInputValue(T value) {
        if (value != null) {
            // Options are matched by equals on their result, and the first match wins among
            // duplicates. select runs the handler wired in injectHandler, which leads back to
            // onSelect. If nothing matches, the current choice stays as it was. An option whose
            // result is null throws a NullPointerException here.
            options.stream().filter(opt -> opt.getResult().equals(value)).findFirst().ifPresent(CardDropdownOption::select);
        } else {
            onSelect(null);
        }

        return this;
    }

    @Override
    protected CardDropdownReflex createReflex(Shadow shadow) {
        CardDropdownReflex reflex = new CardDropdownReflex();
        reflex.setOptions(options.stream().map(option -> option.createClientInstance(shadow)).collect(Collectors.toList()));
        return reflex;
    }


    @Override
    public T getResult() {
        return current == null ? null : current.getResult();
    }

    @Override
    protected CardDropdown<T> getThis() {
        return this;
    }

    @Override
    protected String getStringForValidate() {
        // Validation checks the name of the shown option, not its result value.
        return getDisplayString();
    }

    public List<CardDropdownOption<T>> getOptions() {
        return options;
    }

    @Override
    public String toString() {
        return "CardDropdown{" +
                "options=" + options +
                ", current=" + current +
                '}';
    }
}
