/*
 * Progress spinner dialog showing a text and a percentage, with an optional break action. Both
 * values live in property objects that generateTask registers with a plain SimpleDialogShadow, and
 * the setters change those same objects, so text and percent can be updated after creation.
 */
package ru.vallera.viki.gwt.entities.dialog.entry.spinner;

import ru.vallera.viki.gwt.core.client.dto.TextInfo;
import ru.vallera.viki.gwt.core.client.tasks.ShowSpinnerTask;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.VikiDoubleProperty;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogShadow;

public class SpinnerEntity extends Entity<ShowSpinnerTask, SimpleDialogShadow, TextInfo>
{
    /**
     * Percent starts at -1.0 unless the two-argument constructor supplies one; the text always
     * starts from the info's text.
     */
    private final VikiProperty<Double> percentProperty = VikiDoubleProperty.of(-1.0);
    private final VikiProperty<String> textProperty = VikiStringProperty.empty();
    private DialogServerAction breakAction;

    public SpinnerEntity(TextInfo info)
    {
        super(info);
        textProperty.set(info.getText());
    }

    public SpinnerEntity(TextInfo info, double percent)
    {
        super(info);
        textProperty.set(info.getText());
        percentProperty.set(percent);
    }

    @Override
    protected ShowSpinnerTask generateTask(SimpleDialogShadow shadow)
    {
        return new ShowSpinnerTask(getInfo())
            .setConfirmAction(shadow.registerAction(breakAction))
            .setPercent(shadow.registerClientProperty(getPercentProperty()))
            .setText(shadow.registerClientProperty(getTextProperty()));
    }

    @Override
    protected SimpleDialogShadow generateShadow(int entityID)
    {
        return new SimpleDialogShadow(entityID);
    }

    private VikiProperty<Double> getPercentProperty()
    {
        return percentProperty;
    }

    public void setPercent(double percent)
    {
        percentProperty.set(percent);
    }

    private VikiProperty<String> getTextProperty()
    {
        return textProperty;
    }

    public void setText(String text)
    {
        textProperty.set(text);
    }

    public SpinnerEntity setBreakAction(DialogServerAction breakAction)
    {
        this.breakAction = breakAction;
        return this;
    }

    public DialogServerAction getBreakAction()
    {
        return breakAction;
    }
}
