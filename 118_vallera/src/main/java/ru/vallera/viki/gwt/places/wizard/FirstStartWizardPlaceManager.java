/*
 * First-start wizard contract with one method per page: greeting, first-start kabinet and factory
 * test, each given its page entity; the factory test page reuses SettingsPageEntity.
 */
package ru.vallera.viki.gwt.places.wizard;

import ru.vallera.viki.gwt.entities.FirstStartKabinetPageEntity;
import ru.vallera.viki.gwt.entities.GreetingPageEntity;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.places.DefaultPlaceManager;

public interface FirstStartWizardPlaceManager extends DefaultPlaceManager{

  public void showGreeting(GreetingPageEntity page);

  public void showFirstStartKabinet(FirstStartKabinetPageEntity page);
  
  public void showFactoryTestPage(SettingsPageEntity page);
}
