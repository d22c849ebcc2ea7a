package ru.vallera.viki.gwt.client.ui.components;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.ui.TextBox;

/**
 * Виджет для перехвата фокуса. Предназначен для того, чтобы <b>никогда</b> не терять фокус и не реагировать на нажатия клавиш.
 */
public class VikiFocusInterceptor extends TextBox {
	protected VikiFocusInterceptor() {
		// Takes focus back on every blur, so focus is never lost.
		addBlurHandler(event -> setFocus(true));
		setReadOnly(true);
		setStyleName("viki-focus-interceptor");
	}
	
	@Override
	protected void onLoad() {
		// Deferred so the focus request runs after attachment completes and the current event
		// finishes.
		Scheduler.get().scheduleDeferred(() -> setFocus(true));
	}
}
