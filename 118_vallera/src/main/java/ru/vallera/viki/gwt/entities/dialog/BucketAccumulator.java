/*
 * Assembles structured input such as dates from single key presses by walking an ordered list of
 * buckets: input buckets collect digits and delimiter buckets supply the fixed text between them.
 * index and bucket together mark the bucket being filled; next and previous move both and stay put
 * at the ends. A digit goes through validateKey, which may move ahead to a bucket that accepts it,
 * then through append, which fills the bucket and passes a following delimiter once it is full.
 * depend undoes digits backwards, and makeValue concatenates bucket values up to the first empty
 * bucket for refresh to send.
 */
package ru.vallera.viki.gwt.entities.dialog;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import ru.vallera.viki.gwt.entities.dialog.buckets.Bucket;
import ru.vallera.viki.gwt.entities.dialog.buckets.BucketDelimiter;
import ru.vallera.viki.gwt.entities.dialog.buckets.BucketInput;
import ru.vallera.viki.gwt.entities.dialog.buckets.BucketYear;

public class BucketAccumulator extends BaseAccumulator {

    private static final String DELIMITER = "";
    protected final List<Bucket> buckets;
    private BiConsumer<String, String> inputListener;
    private Bucket bucket;
    private String inputString = "";
    private int index;
    private String initText = "";

    /**
     * The list must be non-empty since its first bucket becomes current; the one-argument listener
     * is wrapped so it receives only the first of the two texts refresh sends.
     */
    public BucketAccumulator(Consumer<String> inputListener, Consumer<String> onMainButtonAction, List<Bucket> buckets) {
        this.inputListener = (open, hidden) -> inputListener.accept(open);
        setOnMainButtonAction(onMainButtonAction);

        this.buckets = buckets;
        this.bucket = buckets.get(0);
    }

    /**
     * Для инициализации значений в ведрах
     */
    public void init() {
        buckets.forEach(Bucket::init);

        inputString = "";
        index = 0;
        bucket = buckets.get(0);
    }

    @Override
    public void copy() {
        // With nothing typed, the value from setInitValue is copied instead.
        Transferable stringSelection = new StringSelection(
            StringUtils.defaultIfBlank(inputString, initText));
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);
    }

    @Override
    public void paste() {
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                String tmp = (String) clipboard.getData(DataFlavor.stringFlavor);
                // Each pasted character goes through applyKey, so it is checked like a typed key
                // and dropped if it fails.
                for (char c : tmp.toCharArray()) {
                    applyKey(c);
                }
            } else {
                log.warn("Can't paste non string data {}", Arrays.toString(clipboard.getAvailableDataFlavors()));
            }
        } catch (Exception e) {
            log.warn("Can't paste", e);
        }
    }

    @Override
    public void applyKey(char keycode) {
        String key = String.valueOf(keycode);
        // A key equal to the trimmed delimiter closes the current bucket instead of being checked
        // as a digit; the empty delimiter of this class matches no key.
        if (getDelimiter() != null && StringUtils.equals(key, getDelimiter().trim())) {
            applyDelimiter(getDelimiter());
        } else {
            if (validateKey(key)) {
                inputString = append(key);
            }
            refresh();
        }
    }

    /**
     * Собирает очередную цифру
     */
    private String append(String key) {
        if (bucket instanceof BucketInput) {
            bucket.appendAndSet(key);

            if (bucket instanceof BucketYear) {
                ((BucketYear) bucket).makeValue(makeValue());
            }

            // A full bucket followed by a delimiter bucket triggers applyDelimiter, so the next
            // digit goes into the bucket after the delimiter without the user typing it.
            if (bucket.isFill()) {
                if (hasNext()) {
                    Bucket nextBucket = buckets.get(index + 1);
                    if (nextBucket instanceof BucketDelimiter) {
                        applyDelimiter(((BucketDelimiter) nextBucket).getDelimiter());
                    }
                }
            }
        }
        //когда текущее ведро является разделителем, просто переходим к следующему
        else {
            ((BucketDelimiter) bucket).eventDelimiter();

            // A delimiter bucket takes no digits: the cursor steps past it and the key is retried
            // on the next bucket, or dropped if none is left.
            if (hasNext()) {
                bucket = next();
                return append(key);
            }
        }

        return makeValue();
    }

    /**
     * Очищает последнюю цифру перед разделителем. После очистки - создает результирующее значение для вывода
     */
    private String depend() {
        //если в текущем бакете есть ввод
        if (bucket.isNotEmpty()) {
            //удаляем последнюю цифру в бакете и создаем значение в бакете
            bucket.dependAndSet();
            //если текущий бакет не пустой, то создаем текущее значение
            if (bucket.isNotEmpty()) {
                return makeValue();
            }

            //если текущий бакет пустой, поднимаемся на уровень выше, если можем
            if (hasPrevious()) {
                // Once the edited bucket empties, the cursor moves back so the next backspace
                // starts from the previous bucket.
                bucket = previous();
            }

            return makeValue();
        }
        //рекурсивным ходом попадаем на непустой бакет и удаляем цифру в нем
        else if (hasPrevious()) {
            // Empty buckets are skipped backwards until one with input is found; at the first
            // bucket the value is just rebuilt.
            bucket = previous();
            return depend();
        }

        return makeValue();
    }

    private String makeValue() {
        int i = 0;

        StringBuilder sb = new StringBuilder();
        for (Bucket b : buckets) {
            if (b.isEmpty()) {
                break;
            }
            // The bucket being edited is not re-made, except when it is the last one and full.
            if (b != bucket || (i == buckets.size() - 1 && b.isFill())) {
                b.makeValue();
            }
            sb.append(b.getValue());
            i++;
        }

        return sb.toString();
    }

    /**
     * Проверка на общие случаи ввода с клавиатуры
     */
    private boolean validateKey(String key) {
        // Only a single decimal digit can pass isDigits; then the current bucket, or a later one,
        // must accept it.
        boolean result = NumberUtils.isDigits(key) && validateDigit(Integer.parseInt(key), key);

        return result;
    }

    /**
     * Проверка на клавишу delimiter
     */
    private boolean validateDelimiter(String delimiter) {
        return !StringUtils.endsWith(inputString, delimiter);
    }

    /**
     * Проверка, что можно разбить на ведра
     * - Для ввода значения
     */
    private boolean validateDigit(int digit, String key) {
        if (!(bucket instanceof BucketInput)) {

            return true;
        }

        boolean valid = ((BucketInput) bucket).validateDigit(digit, key);
        //если цифра не подходит текущему ведру, переходим на следующее ведро
        if (!valid && hasNext()) {
            // A digit the current bucket refuses moves the cursor on and is retried there; the
            // move stays even if no bucket accepts the digit.
            bucket = next();

            //повторяем попытку валидации для новой корзины
            return validateDigit(digit, key);
        }

        return valid;
    }

    @Override
    public void applyBackspace() {
        inputString = depend();
        refresh();
    }

    @Override
    public void applyDelimiter(String delimiter) {
        // Nothing changes when the text already ends with the delimiter or the current bucket
        // cannot make a value.
        if (!validateDelimiter(delimiter) || !bucket.makeValue()) {

            return;
        }


        // After closing the current bucket the cursor moves on, passes a delimiter bucket if one
        // follows, and if a year bucket then completes from the text so far, passes that year and
        // its delimiter too.
        bucket = next();
        if (bucket instanceof BucketDelimiter) {
            ((BucketDelimiter) bucket).eventDelimiter();
            bucket = next();

            //после нажатия точки, если значение года удалось собрать, переходим дальше
            if (bucket instanceof BucketYear && ((BucketYear) bucket).makeValue(makeValue())) {
                bucket = next();
                if (bucket instanceof BucketDelimiter) {
                    ((BucketDelimiter) bucket).eventDelimiter();
                    bucket = next();
                }
            }
        }

        inputString = makeValue();

        refresh();
    }

    @Override
    public void applyString(String string) {
        inputString = string;
        refresh();
    }


    private Bucket next() {
        if (hasNext()) {
            ++index;

            return buckets.get(index);
        }

        return bucket;
    }

    private Bucket previous() {
        if (hasPrevious()) {
            --index;

            return buckets.get(index);
        }

        return bucket;
    }

    private boolean hasNext() {
        return index + 1 < buckets.size();
    }

    private boolean hasPrevious() {
        return index > 0;
    }

    @Override
    public String getDelimiter() {

        return DELIMITER;
    }

    @Override
    public void setInputListener(BiConsumer<String, String> inputListener) {
        this.inputListener = inputListener;
    }

    @Override
    public void reset() {
        // пустая реализация
    }

    @Override
    public InputValidator getInputValidator() {
        return null;
    }

    @Override
    public String getInputString() {
        return inputString;
    }

    @Override
    public void setInitValue(String initText) {
        this.initText = initText;
    }

    public void refresh() {
        inputListener.accept(inputString, inputString);
    }

    public boolean validate(String value) {
        return true;
    }
}
