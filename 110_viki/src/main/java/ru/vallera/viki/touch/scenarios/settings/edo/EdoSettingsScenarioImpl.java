/*
 * Builds the settings page for accepting marked goods through electronic document exchange (EDO):
 * the acceptance toggle, mark-code check options, a debug-only switch between the production and
 * test contours, the Rutoken PIN, the certificate choice and the EDO identifier. Turning
 * acceptance on reads the certificates from the EDO module, picks one and then reads the owner
 * identifier for it. The page's item objects are kept in fields and updated in place by those
 * callbacks, so executeSynced must create them before any callback runs. The identifier item can
 * email the identifier with the shop's name and INN.
 */
package ru.vallera.viki.touch.scenarios.settings.edo;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.pos.settings.edo.TaxcomType;
import ru.vallera.utils.EmailUtils;
import ru.vallera.utils.InternetUtils;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.scenarios.settings.edo.EdoSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.edo.SelectCertificateParam;
import ru.vallera.viki.core.scenarios.settings.edo.SelectCertificateScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.dialog.KeyboardAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.keyboard.InputDialogEntity;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.PasswordSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.edo.Certificate;
import ru.cynelin.edo.EdoException;
import ru.cynelin.edo.EdoModule;
import ru.cynelin.utils.DebugUtils;

/**
 * Declares the EDO states in which this scenario is forbidden.
 */
@ForbiddenStates({ ForbiddenState.EDO_UNSUPPORTED, ForbiddenState.EDO_INACTIVE, ForbiddenState.EDO_EXPIRED })
public class EdoSettingsScenarioImpl implements EdoSettingsScenario {
	private static final Logger log = LoggerFactory.getLogger(EdoSettingsScenarioImpl.class);
	/** Настройки ЭДО */
	private EdoSettings edoSettings;
	/** Настройки кассы */
	private CashSettings cashSettings;
	/** Формирует общие части страниц конфигурации */
	@UI
	private SettingsPlaceManager settingsManager;
	/** Формирует диалоговые окна */
	@UI
	private DialogManager dialogManager;
	/** Сценарий выбора ключа */
	@Use
	private SelectCertificateScenario selectCertificate;
	/** Модуль работы с ЭДО */
	private EdoModule edoModule;
	/** Текущий выбранный сертификат */
	private Certificate selectedCertificate;
	/** Инфо об имеющемся ключе */
	private RunnableSettingsItem certificateSelector;
	/** Инфо об идентификаторе ЭДО */
	private RunnableSettingsItem taxcomId;
	/** Признак того, что сертификат выбран */
	private VikiBooleanProperty certSelected;

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.MarkedGoods.Acceptance");
	}

	@Override
	public void init() {
		this.edoSettings = SettingsManager.getSettings(EdoSettings.class);
		this.cashSettings = SettingsManager.getSettings(CashSettings.class);
		// The EDO module arrives through a callback, so it is null until the bean becomes
		// available.
		VikiBundleManager.getBeanWhenAvailable(EdoModule.class, edoBridge -> this.edoModule = edoBridge);
	}

	@Override
	public void executeSynced() {
		// Включение приемки
		ToggleSettingsItem useAcceptance = new ToggleSettingsItem(V.L("Settings.Tobacco.UseMarkedAcceptance"), 
				this::changeTobaccoAcceptance, edoSettings.isUseTobaccoAcceptance());
		// Обязательность проверки кода маркировки при приемке
		ToggleSettingsItem checkMarkCode = new ToggleSettingsItem(V.L("Settings.MarkedGoods.CheckMarkCode"), 
				edoSettings::setCheckMarkCodeOnAccept, edoSettings.isCheckMarkCodeOnAccept());
		// Visibility tracks the acceptance toggle live, so dependent items appear and disappear as
		// it is switched.
		checkMarkCode.visibleProperty().bind(useAcceptance.onChangeProperty());
		// Пропуск проверки кода маркировки для старых документов
		ToggleSettingsItem skipCheckOldMarkCode = new ToggleSettingsItem(V.L("Settings.MarkedGoods.SkipCheckOldMarkCode"),
				edoSettings::setSkipCheckOldMarkCode, edoSettings.isSkipCheckOldMarkCode());
		skipCheckOldMarkCode.visibleProperty().bind(useAcceptance.onChangeProperty());
		// Тип контура ЭДО
		ToggleSettingsItem taxcomType = new ToggleSettingsItem("Использовать продуктивный контур", 
				this::changeTaxcomType, edoSettings.getTaxcomType() == TaxcomType.PRODUCTION);
		// The contour toggle reflects the saved type, but it is shown only when the debug flag is
		// set.
		taxcomType.setVisible(DebugUtils.hasDebugFlag());

		// ПИН-код Рутокен
		PasswordSettingsItem pinRutoken = new PasswordSettingsItem(V.L("Settings.Tobacco.Rutoken.Pin"), 
				edoSettings.getPinRutoken(), edoSettings::setPinRutoken);
		pinRutoken.visibleProperty().bind(useAcceptance.onChangeProperty());
		// Сертификат Рутокен
		certificateSelector = new RunnableSettingsItem();
		certificateSelector.setTitle("Сертификат Рутокен");
		certificateSelector.visibleProperty().bind(useAcceptance.onChangeProperty());
		// Идентификатор ЭДО
		certSelected = VikiBooleanProperty.of(false);
		taxcomId = new RunnableSettingsItem("Идентификатор ЭДО", null, null);
		// The identifier row needs both acceptance switched on and a readable identifier for the
		// current certificate.
		taxcomId.visibleProperty().bind(useAcceptance.onChangeProperty().and(certSelected));

		// The certificate state is restored only when acceptance is already on, and only after the
		// selector and identifier items exist, because changeTobaccoAcceptance writes into them.
		if (useAcceptance.get()) {
			changeTobaccoAcceptance(true);
			// This reads the identifier a second time, after the one done inside
			// changeTobaccoAcceptance.
			updateOwnId();
		}
		settingsManager.showSettingPage(new SettingsPageEntity(useAcceptance, taxcomType, checkMarkCode, skipCheckOldMarkCode,
				pinRutoken, certificateSelector, taxcomId));
	}

	/**
	 * Обновляет информацию об идентификаторе владельца текущего ключа
	 */
	private void updateOwnId() {
		// The reference lets the identifier lambda below read the provider name set inside the try
		// block.
		AtomicReference<String> provider = new AtomicReference<>();
		try {
			dialogManager.showSpinner(V.L("Settings.Tobacco.ReadingOwnInfo"));
			// Without a selected certificate the module is not asked, and the identifier stays
			// null, which hides the identifier row.
			String ownId = selectedCertificate != null ? edoModule.getOwnId() : null;
			certSelected.set(ownId != null); // показать блок по ключу
			provider.set(edoModule.getPlugin().getReadableName());
			taxcomId.setDescription(ownId);
			// The action captures this read's identifier and provider, so a later certificate
			// change needs another updateOwnId call to refresh it.
			taxcomId.setOnAction(() -> sendByEmail(ownId, provider.get()));
		} catch (Exception e) {
			// A failure is only logged; the row keeps its earlier description and action, and the
			// finally still removes the spinner.
			log.warn("Can't get own taxcom id. Exception is {}", e.getMessage());
		} finally {
			dialogManager.hideSpinner();
		}
	}

	/**
	 * Показывает диалоговое окно для отправки идентификатора на указанный адрес эл. почты
	 * @param ownId идентификатор
	 * @param provider название оператора ЭДО
	 */
	private void sendByEmail(String ownId, String provider) {
		// The Send button passes the typed address to sendEmail only after EmailUtils::validate
		// accepts it. The message body carries the shop organization, its INN, the provider's name
		// and the identifier.
		InputDialogEntity content = DialogsSettings.getBaseSettingsDialogWithCustomizeAction(V.L("Edo.Acceptance.Email.Address"), "", 
				V.L("Common.Buttons.Send"), new KeyboardAccumulator(email -> 
					sendEmail("Идентификатор ЭДО", String.format("Для обмена электронными УПД отправьте нам запрос на добавление в контакты в системе ЭДО."
							+ "\n%s (ИНН %s)\nИдентификатор ЭДО %s: %s", cashSettings.getShopOrganization(), cashSettings.getShopINN(),
						provider, ownId), email)), EmailUtils::validate, dialogManager::closeDialog);
		// The keyboard opens in the English layout for typing the address.
		dialogManager.showInputDialog(content, ShowKeyboardTask.stringTask(KeyboardLayout.ENG));
	}

	/**
	 * Отправляет информацию с идентификатором на указанный адрес эл. почты
	 * @param subject заголовок письма
	 * @param text содержимое письма
	 * @param email адрес эл. почты
	 */
	private void sendEmail(String subject, String text, String email) {
		try {
			dialogManager.showSpinner(V.L("Edo.Acceptance.Email.Title"));
			// The spinner is hidden here only when sending succeeds; a failure goes to the error
			// dialog instead.
			InternetUtils.sendEmail(subject, text, email);
			dialogManager.hideSpinner();
		} catch (Exception e) {
			// Confirming the error dialog completes the whole scenario rather than returning to
			// the page.
			dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Edo.Acceptance.Email.Error"),
					e.getMessage(), this::completeScenario));
		}
	}

	/**
	 * Действие на изменение типа контура
	 * @param useProduction использовать ли продуктивный контур
	 */
	private void changeTaxcomType(Boolean useProduction) {
		// Any value other than true selects the test contour.
		edoSettings.setTaxcomType(useProduction ? TaxcomType.PRODUCTION : TaxcomType.TEST);
	}

	/**
	 * Включение/выключение приемки
	 * @param value "включить" (true)/"выключить" (false)
	 */
	private void changeTobaccoAcceptance(boolean value) {
		// The flag is saved before any token access; switching off leaves the stored certificate
		// serial as it was.
		edoSettings.setUseTobaccoAcceptance(value);
		if (!value) return; // если выключаем - то все
		try {
			dialogManager.showSpinner(V.L("Settings.Tobacco.ReadingCertificate")); // Инициализация токена
			List<Certificate> certificates = edoModule.getCertificates();
			// A single certificate is taken as is; otherwise the one whose serial matches the
			// saved serial is used. For example, with three certificates and a saved serial equal
			// to the second one's, the second is chosen; with no match, or no certificates,
			// nothing is selected.
			selectedCertificate = certificates.size() == 1 ? certificates.get(0) : certificates.stream() // иначе ищем ранее выбранный по серийному номеру
					.filter(c -> c.getInfo().getSerialNumber().equals(edoSettings.getCertificateSerialNumber()))
					.findFirst().orElse(null);
			// With no selection the saved serial is cleared to an empty string, so a later match
			// against it fails until the user chooses a certificate.
			edoSettings.setCertificateSerialNumber(selectedCertificate != null ? selectedCertificate.getInfo().getSerialNumber() : "");
			certificateSelector.setDescription(selectedCertificate != null ? selectedCertificate.getInfo().getDescription() : "Сертификат не выбран");
			// The chooser is given the list read now; reconnecting a token needs the toggle to run
			// again to re-read it.
			certificateSelector.setOnAction(() -> selectCertificate(certificates));
			updateOwnId(); // обновляем сразу, чтобы показать текущий ключ
		} catch (EdoException e) {
			// If the token cannot be read, its message becomes the selector's description and the
			// selector is disabled.
			certificateSelector.setDescription(e.getMessage());
			certificateSelector.setEnabled(false);
		} finally {
			dialogManager.hideSpinner();
		}
	}

	/**
	 * Выбирает сертификат ключевого носителя
	 * @param certificates список сертификатов
	 */
	private void selectCertificate(List<Certificate> certificates) {
		// The chooser gets the list and the current choice; an empty result, such as a cancel,
		// leaves everything unchanged.
		selectCertificate.runWith(new SelectCertificateParam(certificates, selectedCertificate)).ifPresent(certificate -> {
			dialogManager.showSpinner(V.L("Settings.Tobacco.ReadingOwnInfo"));
			selectedCertificate = certificate;
			certificateSelector.setDescription(certificate.getInfo().getDescription());
			edoSettings.setCertificateSerialNumber(certificate.getInfo().getSerialNumber());
			// The token is reset before re-reading so the module's plugin uses the newly chosen
			// key.
			edoModule.resetToken(); // сбросить текущий плагин, чтобы он посмотрел на корректный ключ
			// updateOwnId's finally hides the spinner shown above.
			updateOwnId();
		});
	}
}
