/*
 * Combines string predicates into one check that passes only when every non-null validator passes,
 * and can publish a message for the failing check into a shared property. Factory methods build
 * the initial validator and and-methods append more; clear drops the rest and restores the initial
 * one, while clearForce empties the list. Each validator writes to forbiddenTextProperty when it
 * runs, and allMatch stops at the first failure. After a check the property therefore holds that
 * failure's message, or empty text when validators ran and all passed.
 */
package ru.vallera.viki.gwt.entities.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import ru.vallera.viki.gwt.core.client.dto.KeyboardInfo;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardType;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.entities.VikiProperty;

/**
 * Класс для валидации строк, введенных с клавиатуры
 */
public class InputValidator {

    private List<Validator> validators = new ArrayList<>();
    private VikiProperty<String> forbiddenTextProperty;
    /**
     * Kept so clear can restore it; the no-argument of() leaves it null, and clear then adds null,
     * which validate skips.
     */
    private Validator initValidator;

    public static InputValidator of() {
        return new InputValidator();
    }

    public static InputValidator of(ShowKeyboardTask task) {
        KeyboardInfo info = task.getInfo();
        if (info.getType() == KeyboardType.QWERTY) {
            // QWERTY input is not restricted.
            return of();
        }

        // With delimiter "," the pattern accepts "", "12", "12,5" and ",5" but not "1,2,3"; the
        // backslash makes the delimiter match literally.
        Pattern pattern = Pattern.compile("\\d*" + (info.hasDelimiter() ? "\\" + info.getDelimiter() + "?\\d*" : ""));

        return of(s -> s != null && pattern.matcher(s).matches());
    }

    /**
     * Валидатор, на проверку
     * @param tester - функция, для проверки
     * @return валидатор с заданной проверкой
     */
    public static InputValidator of(Predicate<String> tester) {
        return of(tester, null, null);
    }

    public static InputValidator of(Predicate<String> tester, String forbiddenText) {
        return of(tester, forbiddenText, null);
    }

    public static InputValidator of(Predicate<String> tester, String forbiddenText, VikiProperty<String> forbiddenTextProperty) {
        return of().init(tester, forbiddenText, forbiddenTextProperty);
    }

    public InputValidator and(Predicate<String> tester) {

        return and(tester, (String) null);
    }

    public InputValidator and(Predicate<String> tester, String forbiddenText) {
        return add(new Validator(tester, forbiddenText));
    }

    public InputValidator and(Predicate<String> tester, Supplier<String> forbiddenText) {
        // The supplier is called on each failure, so the message can change between checks.
        return add(new Validator(tester, s -> forbiddenText.get()));
    }

    public InputValidator and(Predicate<String> tester, Function<String, String> forbiddenText) {
        return add(new Validator(tester, forbiddenText));
    }

    /**
     * True when there are no validators.
     */
    public boolean validate(String validatingText) {
        return validators.stream()
                .filter(Objects::nonNull)
                .allMatch(validator -> validator.validate(validatingText));
    }

    public InputValidator setForbiddenTextProperty(VikiProperty<String> forbiddenTextProperty) {
        this.forbiddenTextProperty = forbiddenTextProperty;
        return this;
    }

    public InputValidator clear() {
        validators.clear();
        return add(initValidator);
    }

    public InputValidator clearForce() {
        validators.clear();
        return this;
    }

    private InputValidator add(Validator validator) {
        validators.add(validator);
        return this;
    }

    private InputValidator init(Predicate<String> tester, String forbiddenText, VikiProperty<String> forbiddenTextProperty) {
        this.forbiddenTextProperty = forbiddenTextProperty;
        initValidator = new Validator(tester, forbiddenText);

        return add(initValidator);
    }

    private InputValidator() { }

    private class Validator {
        private Function<String, String> forbiddenText;
        private Predicate<String> tester;

        public Validator(Predicate<String> tester, String forbiddenText) {
            // The message is fixed and ignores the input; it may be null.
            this(tester, s -> forbiddenText);
        }

        public Validator(Predicate<String> tester, Function<String, String> forbiddenText) {
            this.forbiddenText = forbiddenText;
            // A null tester passes everything.
            this.tester = tester == null ? s -> true : tester;
        }

        public boolean validate(String validatingText) {
            boolean valid = tester.test(validatingText);
            Optional.ofNullable(forbiddenTextProperty)
                    .ifPresent(property -> property.set(valid ? "" : forbiddenText.apply(validatingText)));

            return valid;
        }
    }
}
