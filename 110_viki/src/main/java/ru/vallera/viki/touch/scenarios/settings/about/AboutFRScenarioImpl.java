/*
 * Builds a settings page describing the fiscal printer and its fiscal storage (FN) from one
 * FiscalPrinterInfo snapshot taken in executeSynced. init must run first: it loads the OFD
 * settings and registers a callback that stores the FiscalPrinter bean once it becomes available.
 * executeSynced stores the snapshot in fpInfo, which getHeaderTools and getHeaderTitle then read.
 * It also creates the unsent-documents row, which onRefresh fills now and on each later refresh.
 * Tapping the factory number or FN number row copies that value to the system clipboard and to a
 * text file in the exchange catalog.
 */
package ru.vallera.viki.touch.scenarios.settings.about;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.settings.OfdSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.core.scenarios.about.AboutFRScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.semver.Version;
import ru.cynelin.utils.formatters.Pattern;

public class AboutFRScenarioImpl implements AboutFRScenario {
   
   /**
    * Names of the files, resolved under StartConstants.EXCHANGE_CATALOG, that copyValue overwrites
    * with the copied factory number or FN number.
    */
   private static final String KKT_FACTORY_NUMBER_FILE = "KKT_Factory_Number.txt";
   private static final String FN_NUMBER_FILE = "FN_Number.txt";
   
   /**
    * Assigned by the callback registered in init, so it stays null until the bean becomes
    * available.
    */
   private FiscalPrinter fp;
   @UI
   private DialogManager dialogManager;
   @UI
   private SettingsPlaceManager settingsManager;
   
   /**
    * Set by executeSynced; getHeaderTitle shows a generic localized title while it is still null.
    */
   private FiscalPrinterInfo fpInfo;
   private OfdSettings ofdSettings;
   /**
    * Kept as a field so that onRefresh changes the description of the same row object already
    * placed on the shown page.
    */
   private BaseSettingsItem<?> unsentDocsCountItem;
   
   /**
    * Held as fields because the copy actions read the text currently shown on these rows when
    * tapped.
    */
   private RunnableSettingsItem factoryNumber;
   private RunnableSettingsItem fnNumber;
   
   @Override
   public void init() {
      ofdSettings = SettingsManager.getSettings(OfdSettings.class);
      VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
   }
   
   @Override
   public List<HeaderTools> getHeaderTools() {
      // Relies on executeSynced having set fpInfo. The refresh tool is offered only when the
      // device uses an FN, because the row it refreshes sits in the FN group, which is hidden
      // otherwise.
      return fpInfo.useFN() ? Collections.singletonList(HeaderTools.REFRESH) : Collections.emptyList();
   }
   
   @Override
   public void onRefresh() {
      // The spinner is hidden in finally whether the count was read or not. Any exception becomes
      // the row text "Ошибка получения: " plus its message instead of propagating to the caller.
      try {
         dialogManager.showSpinner(V.L("Common.WaitPlease"));
         unsentDocsCountItem.setDescription(String.valueOf(fp.getUnsentOfdDocumentsCount()));
      } catch (Exception e) {
         unsentDocsCountItem.setDescription(String.format("Ошибка получения: %s", e.getMessage()));
      } finally {
         dialogManager.hideSpinner();
      }
   }
   
   @Override
   public String getHeaderTitle() {
      return fpInfo != null ? fpInfo.getReadableFiscalModelName() : V.L("Settings.AboutDevice.FRInfo");
   }
   
   @Override
   public void executeSynced() {
      // fpInfo must be set before the unsent-documents row is created and refreshed, because the
      // page and the header tools are built from this snapshot.
      fpInfo = fp.getInfo();
      final LocalDateTime registrationDateTime = fpInfo.getRegistrationDateTime();
      final LocalDate fnExpDate = fpInfo.getExpirationDate();
      
      unsentDocsCountItem = new BaseSettingsItem(V.L("Settings.AboutDevice.FNInfo.UnsentDocs"));
      onRefresh();
      
      String factoryNumber = StringUtils.defaultString(fpInfo.getFactoryNumber(), "Отсутствует");
      // The ComProxy version becomes its string form or null, and null hides that row.
      String comProxyVersion = Optional.ofNullable(fpInfo.getComProxyVersion()).map(Version::toString).orElse(null);
      String driverVersion = fpInfo.getDriverVersion();
      
      // The root group is untitled and holds a printer group and an FN group. The FN group is
      // hidden as a whole when useFN is false, and rows whose source value is null are hidden
      // through setVisible. A blank FN number is shown as "Нет данных". The provider row reads
      // "Автономный режим" when the work modes include AUTONOMIC, otherwise "name (host:port)",
      // e.g. port 7777 gives "Name (host:7777)".
      settingsManager.showSettingPage(new SettingsPageEntity(new SettingsGroupItem((String) null,
            new SettingsGroupItem(V.L("Settings.AboutDevice.FRInfo"),
                  this.factoryNumber = new RunnableSettingsItem(V.L("Settings.AboutDevice.FactoryNumber"), factoryNumber, () -> copyValue(KKT_FACTORY_NUMBER_FILE, this.factoryNumber))
                        .setVisible(factoryNumber != null),
                  new BaseSettingsItem(V.L("Settings.AboutDevice.SerialNumber"),
                        fpInfo.getPrinterSerialNumber()).setVisible(fpInfo.getPrinterSerialNumber() != null),
                  new BaseSettingsItem(V.L("Settings.AboutDevice.FirmWare"), fpInfo.getPrinterFirmwareVersion()),
                  new BaseSettingsItem(V.L("Settings.AboutDevice.DriveVersion"), driverVersion).setVisible(driverVersion != null),
                  new BaseSettingsItem(V.L("Settings.AboutDevice.RegistrationTime"),
                        registrationDateTime != null ? registrationDateTime.format(Pattern.DDMMYYYY_HHmm_dots_colon.formatter()) : "")
                        .setVisible(registrationDateTime != null),
                  new BaseSettingsItem(V.L("Settings.AboutDevice.FFD"),
                        fpInfo.getFfdVersion().getVersion()).setVisible(fpInfo.getFfdVersion() != FFDVersion.NON_FFD),
                  new BaseSettingsItem(V.L("Settings.AboutDevice.ComProxy"), comProxyVersion).setVisible(comProxyVersion != null)
                  ),
            new SettingsGroupItem(V.L("Settings.AboutDevice.FNInfo"),
                  fnNumber = new RunnableSettingsItem(V.L("Settings.AboutDevice.FNInfo.Number"),
                        StringUtils.defaultIfBlank(fpInfo.getFnNumber(), "Нет данных"), () -> copyValue(FN_NUMBER_FILE, fnNumber)),
                  new BaseSettingsItem(V.L("Settings.AboutDevice.FNInfo.Expired"), Optional.ofNullable(fnExpDate)
                        .map(e -> e.format(Pattern.DDMMYYYY_dots.formatter())).orElse("")).setVisible(fnExpDate != null),
                  unsentDocsCountItem,
                  new BaseSettingsItem(V.L("Settings.AboutDevice.FNInfo.OFD.Provider"),
                        fpInfo.getWorkModes().contains(WorkMode.AUTONOMIC) ? "Автономный режим"
                              : String.format("%s (%s:%d)", ofdSettings.getProviderName(),
                                    ofdSettings.getProviderHost(), ofdSettings.getProviderPort())) 
      ).setVisible(fpInfo.useFN()))));
   }
   
   /**
    * The value comes from the row's current description. Only the text "Отсутствует" is skipped,
    * compared case-insensitively, so "Нет данных" is still copied and saved.
    */
   private void copyValue(final String fileName, final RunnableSettingsItem item) {
      final String value = item.getDescriptionText();
      if(!StringUtils.equalsIgnoreCase(value, "Отсутствует")) { // не пустой
         // The clipboard is set before the file is written, so the value is on the clipboard even
         // when the write fails; in that case the dialog reports only the copy.
         final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
         StringSelection selection = new StringSelection(value);
         clipboard.setContents(selection, null);
         
         final File file = StartConstants.EXCHANGE_CATALOG.resolve(fileName).toFile();
         try {
            // Overwrites the file as UTF-8 (append is false), and the success dialog names the
            // file.
            FileUtils.writeStringToFile(file, value, StandardCharsets.UTF_8, false);
            dialogManager.showDialog(DialogsCommons.getOkThanks(V.L("Settings.AboutDevice.Value.CompleteCopyAndSave", file.getName()), dialogManager::closeDialog));
         } catch (Exception e) {
            dialogManager.showDialog(DialogsCommons.getOkThanks(V.L("Settings.AboutDevice.Value.CompleteCopy"), dialogManager::closeDialog));
         }
      }
   }
   
}
