/*
 * Builds a certificates page with an editable Rutoken PIN field and, when the given list is not
 * empty, a group with one row per certificate. init must run before executeSynced, because it
 * loads the EDO and EGAIS settings that the PIN field and its change handler use.
 */
package ru.vallera.viki.touch.scenarios.settings.about;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.viki.core.scenarios.about.CertificatesInformationScenario;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.PasswordSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.edo.Certificate;
import ru.cynelin.edo.CertificateInfo;

public class CertificatesInformationScenarioImpl implements CertificatesInformationScenario {
   
   @UI
   private SettingsPlaceManager settingsManager;
   
   private EdoSettings edoSettings;
   private EgaisSettings egaisSettings;
   
   @Override
   public String getHeaderTitle() {
      return V.L("Settings.AboutDevice.CertificatesSettings");
   }
   
   @Override
   public void init() {
      edoSettings = SettingsManager.getSettings(EdoSettings.class);
      egaisSettings = SettingsManager.getSettings(EgaisSettings.class);
   }
   
   @Override
   public void executeSynced(final List<Certificate> certificates) {
      SettingsPageEntity page = new SettingsPageEntity(
            new PasswordSettingsItem(V.L("Settings.Tobacco.Rutoken.Pin"), edoSettings.getPinRutoken(), this::setPinRutoken)
      );
      
      // Each certificate becomes a row titled with its organization. Its description is the
      // signature algorithm description and the work period, separated by a newline. The group is
      // added only when at least one row exists.
      List<BaseSettingsItem> certData = certificates.stream().map(this::mapToItem).collect(Collectors.toList());
      if(!certData.isEmpty())
         page.addItem(new SettingsGroupItem(V.L("Settings.AboutDevice.Certificates"), certData));
      
      settingsManager.showSettingPage(page);
   }
   
   private BaseSettingsItem mapToItem(Certificate certificate) {
      final CertificateInfo info = certificate.getInfo();
      return new BaseSettingsItem(info.getOrganization(), info.getSignatureAlgorithmType().getDescription() + "\n" + info.getWorkPeriod());
   }
   
   /**
    * The PIN is always stored in the EDO settings. It is also stored as the EGAIS PKI user PIN
    * only when local UTM or localhost is used, a local UTM is installed and its token is a
    * Rutoken.
    */
   private void setPinRutoken(final String pin) {
      edoSettings.setPinRutoken(pin);
      // заодно поменяем настройки для токена ЕГАИС
      if (egaisSettings.isUseLocalUTMOrLocalhost() && egaisSettings.isLocalUTMInstalled() && egaisSettings.getUtmToken().isRutoken() ) {
         egaisSettings.setPKIUserPINRutoken(pin);
      }
   }
}
