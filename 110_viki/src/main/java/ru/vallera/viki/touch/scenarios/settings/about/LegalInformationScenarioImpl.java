/*
 * Shows a page with two tappable rows that open the terms of use and the privacy policy text in
 * message dialogs. The page and each text are created on first use and kept in fields, so later
 * calls reuse the same objects.
 */
package ru.vallera.viki.touch.scenarios.settings.about;

import ru.vallera.pos.start.StartSystemInfo;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.about.LegalInformationScenario;
import ru.vallera.viki.gwt.core.client.dto.SettingsPageInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;

public class LegalInformationScenarioImpl implements LegalInformationScenario, CommonSettingsScenario {
   
   private SettingsPageEntity page;
   private String termsOfUse;
   private String privatePolicy;
   
   @UI
   private SettingsPlaceManager settingsManager;
   @UI
   private DialogManager dialogManager;
   
   @Override
   public void executeSynced() {
      // The page is built lazily once; each later execution shows the same instance.
      if (page == null)
         initPage();
      
      settingsManager.showSettingPage(page);
   }
   
   @Override
   public String getHeaderTitle() {
      return V.L("Settings.AboutDevice.LegalInformation");
   }
   
   private void initPage() {
      page = new SettingsPageEntity(new SettingsPageInfo(), new BaseSettingsItem[] {
            new RunnableSettingsItem(V.L("Settings.AboutDevice.TermsOfUse"), this::onTermsOfUse),
            new RunnableSettingsItem(V.L("Settings.AboutDevice.PrivatePolicy"), this::onPrivatePolicy)
      });
   }
   
   private void onTermsOfUse() {
      // The text is loaded from StartSystemInfo on the first tap and cached. If the load returns
      // null, the null check makes the next tap load it again.
      if (termsOfUse == null)
         termsOfUse = StartSystemInfo.getTermsOfUseAsString();
      
      dialogManager.showMessage(V.L("Settings.AboutDevice.TermsOfUse"), null, termsOfUse);
   }
   
   private void onPrivatePolicy() {
      if (privatePolicy == null)
         privatePolicy = StartSystemInfo.getPrivatePolicyAsString();
      
      dialogManager.showMessage(V.L("Settings.AboutDevice.PrivatePolicy"), null, privatePolicy);
   }
}
