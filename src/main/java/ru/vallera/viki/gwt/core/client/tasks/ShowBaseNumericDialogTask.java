package ru.vallera.viki.gwt.core.client.tasks;

import ru.vallera.viki.gwt.core.client.dto.BaseNumericInfo;

/**
 * Task of a dialog with a number typed on the numpad.
 */
public abstract class ShowBaseNumericDialogTask<I extends BaseNumericInfo> extends AbstractEntryTask<I> {
}
