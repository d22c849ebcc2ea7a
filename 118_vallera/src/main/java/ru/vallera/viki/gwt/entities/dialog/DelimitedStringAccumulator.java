/*
 * Tweaks keyboard string entry: a delimiter typed into empty input gets a leading zero, and a
 * typed period is swapped for the keyboard's own delimiter before the usual append.
 */
package ru.vallera.viki.gwt.entities.dialog;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class DelimitedStringAccumulator extends KeyboardAccumulator {
    public DelimitedStringAccumulator(Consumer<String> onSave) {
        super(onSave);
    }

    /**
     * Only adds the zero, e.g. with delimiter "," typing "," into empty input returns "0"; this
     * method does not add the delimiter itself.
     */
    @NotNull
    @Override
    protected String appendDelimiter(@NotNull String in, char keyCode) {
        //если первый символ
        if (StringUtils.isEmpty(in) && StringUtils.equals(getDelimiter(), Character.toString(keyCode))) {
            //если разделитель
            //то перед разделителем прибавляем ноль
            in += "0";
        }
        return in;
    }

    @Override
    protected String doAppendDecimal(String in, char keyCode) {
        //если точка, подставляем текущий разделитель
        if ('.' == keyCode) {
            keyCode = getDelimiter().charAt(0);
        }

        return super.doAppendDecimal(in, keyCode);
    }
}
