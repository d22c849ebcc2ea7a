/*
 * Declares the first-start wizard pages an event source must be able to show, each one driven by
 * the task object passed in.
 */
package ru.vallera.viki.gwt.core.client.eventsources;

import ru.vallera.viki.gwt.core.client.tasks.ShowSettingsPageTask;
import ru.vallera.viki.gwt.core.client.tasks.first_start.FirstStartKabinetPageTask;
import ru.vallera.viki.gwt.core.client.tasks.first_start.GreetingPageTask;

public interface FirstStartWizardEventSource extends EventSource {
    void showGreetingPage(GreetingPageTask task);

    void showFirstStartKabinetPage(FirstStartKabinetPageTask task);

    void showFactoryTestPage(ShowSettingsPageTask showAdjustViewTask);
}
