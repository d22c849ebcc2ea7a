package ru.vallera.pos.fiscalprinter.pirit;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashErrorType;
import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.fiscalprinter.FiscalRegistrationData;
import ru.vallera.pos.fiscalprinter.LastDocumentData;
import ru.vallera.pos.fiscalprinter.RegistrationData;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.LiteShiftCounters;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ShiftCounters;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.pirit.connector.IPiritConnector;
import ru.vallera.pos.fiscalprinter.pirit.connector.PiritConnectorCom;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.InDataPacket;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.OutDataPacket;
import ru.vallera.pos.fiscalprinter.pirit.models.AbstractStartPirit;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.utils.BytesUtils;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.Timer;

@SuppressWarnings({"Duplicates", "WeakerAccess"})
public class StartPirit implements FiscalPrinterPlugin {
	private static final Logger log = LoggerFactory.getLogger(StartPirit.class);

	private static final Double PRICE_FACTOR = 100d;
	private final CashSettings cashSettings = (CashSettings) SettingsManager.getSettings(CashSettings.class);
	private AbstractStartPirit pirit;
	private PiritInfo piritInfo;
	@Nullable
	private IPiritConnector pcUnsafe;
	private PiritAgent pa;
	private PiritConfig piritConfig;

	/**
	 * Выполнить вход/авторизацию
	 * @param factoryNumber  заводской номер
	 */
	@SuppressWarnings("SameParameterValue")
	private void authorize(IPiritConnector pc, LocalDateTime dateTime, String factoryNumber) throws FiscalPrinterException {
		try {
			OutDataPacket dp = new OutDataPacket(dateTime);
			// The packet carries the date and time first, followed by the factory number
			// unchanged.
			dp.putStringValueAsIs(factoryNumber);
			pc.sendRequest(Command.AUTHORIZATION, dp);
		} catch(FiscalPrinterException fpe) {
			// A FiscalPrinterException passes through unchanged. Any other exception is wrapped,
			// so callers only ever see FiscalPrinterException.
			throw fpe;
		} catch(Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	/**
	 * @return информация о подключенной ПиРИТ
	 */
	private PiritInfo getCurrentPiritInfo() throws FiscalPrinterException {
		// Device info is fetched lazily on first use and cached until refreshPiritInfo replaces
		// it.
		if (piritInfo == null) {
			refreshPiritInfo();
		}
		return piritInfo;
	}

	/**
	 * @return количество неотправленных в ОФД документов
	 * @throws FiscalPrinterException
	 */
	public long getUnsentOfdDocumentsCount() throws FiscalPrinterException {
		return pirit.getUnsentOfdDocumentsCount();
	}

	@Override
	public FiscalRegistrationData closeFN(Cashier cashier, boolean silentMode, Consumer<String> showStatus) throws FiscalPrinterException {
		// The FN is closed before any waiting, so an OFD timeout below does not undo the close.
		FiscalRegistrationData data = fillRegistrationData(pa.closeFN(cashier));
		try {
			if (!getInfo().isAutonomic()) {
				showStatus.accept("Ожидание отправки\nотчета о закрытии ФН в ОФД");
				AtomicInteger tryCounter = new AtomicInteger(0);
				// The timer starts expired, so the first pass queries the unsent count at once.
				// After that it re-queries every 5 s over a COM connector and every 10 s
				// otherwise, while the loop itself ticks each second.
				Timer unsentTimer = Timer.expired(Duration.ofSeconds(pcUnsafe instanceof PiritConnectorCom ? 5L : 10L));
				Timer waitTimer = Timer.of(Duration.ofMinutes(5L));
				AtomicLong unsentCount = new AtomicLong(0);
				ThreadUtils.doWhile(() -> {
					try {
						if (unsentTimer.isExpired()) {
							unsentCount.set(getUnsentOfdDocumentsCount());
							unsentTimer.restart();
						}
					} catch (FiscalPrinterException e) {
						log.warn("Error on waiting for send close fn document. Try unsentCount {}", tryCounter.incrementAndGet(), e);
						try {
							return !lastDocumentHasOfdConfirmation();
						} catch (FiscalPrinterException ex) {
							log.warn("Error on getting confirmation for close fn document", ex);
							return true;
						}
					}

					// A true result means the close report is still pending. A count kept from an
					// earlier poll is reused until unsentTimer expires again.
					return unsentCount.get() > 0;
				}, Duration.ofSeconds(1), () -> {
					log.info("Ждем пока отправится отчет о закрытии ФН в ОФД");

					// In silent mode neither the five-minute limit nor the failure count stops the
					// wait. Only a zero unsent count or an OFD confirmation ends it.
					if (!silentMode) {
						if (waitTimer.isExpired()) {
							throw new FiscalPrinterException("Документ\u00a0о\u00a0закрытии\u00a0ФН\nне\u00a0отправился\u00a0в\u00a0ОФД\u00a0за\u00a05\u00a0минут", CashErrorType.NOT_CRITICAL_ERROR);
						}

						// This aborts after the fifth failed count query, because the counter has
						// to exceed 4.
						if (tryCounter.get() > 4) {
							throw new FiscalPrinterException("Документ\u00a0о\u00a0закрытии\u00a0ФН\nне\u00a0отправился\u00a0в\u00a0ОФД", CashErrorType.NOT_CRITICAL_ERROR);
						}
						showStatus.accept("Ожидание отправки\nотчета о закрытии ФН в ОФД\n" + DurationFormatUtils.formatDuration(waitTimer.getRemain().toMillis(), "HH:mm:ss"));
					}
				});
			}
		} finally {
			// Device info is re-read even when the wait throws, because the FN state has already
			// changed by the time the report is closed.
			refreshPiritInfo();
		}
		showStatus.accept("Закрытие архива ФН выполнено");
		return data;
	}

	private void refreshPiritInfo() {
		piritInfo = getPiritInfo(getPiritConnectorSafe());
	}

	@Override
	public FiscalRegistrationData fnRegistration(RegistrationData data) throws FiscalPrinterException {
		// Host and port are configured only for non-autonomous registration.
		if (!data.isAutonomic()) {
			piritConfig.setOfdHost(data.getProvider().getHost());
			piritConfig.setOfdPort(data.getProvider().getPort());
		}

		piritConfig.setShopOrganization(data.getName());
		piritConfig.setShopAddress(data.getAddress());

		boolean newRegistration = piritInfo.getFirmware().isNewRegistration();

		// Firmware without the new registration flow needs the OFD details written into the config
		// before registering.
		if (!newRegistration) {
			piritConfig.setOfdInn(data.isAutonomic() ? "0000000000" : data.getProvider().getInn());
			piritConfig.setOfdName(data.getProvider().getName());
			piritConfig.setPaymentPlace(data.getPaymentPlace());
			piritConfig.setOfdSenderEmail(data.getOfdSenderEmail());
			piritConfig.setOfdFnsURL(data.getFnsURL());
			piritConfig.setOfdAutomatNumber(data.getAutomatNumber());
			piritConfig.setOfdQRCodeTemplate(data.getQRCodeURL());
			piritConfig.resetOFDDestination();
		}

		FiscalRegistrationData result = fnRegistrationInner(data, newRegistration);
		// If the device returned no registration data, the time comes from the local clock and the
		// number and sign come from the last document. A failure here is only logged, so the
		// result may stay partly empty.
		if (result.isEmpty()) {
			log.warn("registration data is empty, will try to get last document data");
			try {
				result.setRegistrationDateTime(Now.localDateTime());
				LastDocumentData lastDocumentData = getLastDocumentData();
				result.setFiscalDocumentNumber(lastDocumentData.getFiscalDocumentNumber());
				result.setFiscalDocumentSign(lastDocumentData.getFiscalDocumentSign());
			} catch (Exception e) {
				log.error("Error on getting last document date", e);
			}
		}

		// The device is restarted after every registration, whether or not the result was filled
		// in.
		restartPirit(getPiritConnectorSafe());
		return result;
	}

	@Override
	public String getArchiveDocument(long documentNumber) throws FiscalPrinterException {
		return pa.getArchiveDocument(documentNumber);
	}

	private boolean isFNEnabled() {
		return piritInfo.getFnNumber() != null;
	}

	/**
	 * @return Возвращает текущие дату/время фискального накопителя
	 */
	public synchronized LocalDateTime getDate() throws FiscalPrinterException {
		return getDate(getPiritConnectorSafe());
    }

	private synchronized LocalDateTime getDate(IPiritConnector pc) throws FiscalPrinterException {
		try {
			// The response fields 0 and 1 are combined into a single date-time.
			return pc.sendRequest(Command.GET_DATE).getDateAndTimeValues(0, 1);
		} catch(FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	/**
	 * Установить дату и время
	 * @param date  текущая дата и время
	 * @throws FiscalPrinterException 
	 */
	public void setDate(LocalDateTime date) throws FiscalPrinterException {
		IPiritConnector pc = getPiritConnectorSafe();
		try {
			setDateInner(pc, date);
		} catch (FiscalPrinterException fpe) {
			log.error("Try to set date second time", fpe);
			setDateInner(pc, date);
        } catch(Exception e) {
            throw new FiscalPrinterException(e);
        }
	}

	private void setDateInner(IPiritConnector pc, LocalDateTime date) throws FiscalPrinterException {
		try {
			pc.sendRequest(Command.SET_DATE, new OutDataPacket(date));
			// The time zone is written only after SET_DATE succeeds on the first attempt.
			piritConfig.setTimeZone(cashSettings.getFFDTimeZone());
		} catch(FiscalPrinterException fpe) {
			// Ошибка 15 при попытке установки даты-времени, если открыта смена
			if(fpe.getErrorCode() == 15) {
				resolveShiftAndSetDate(pc, date);
			} else {
				throw fpe;
			}
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	// The shift is force-closed, the date is set, and then a shift is reopened in the FN under the
	// fixed name "Администратор". A cashier's shift that was open before is not restored.
	private void resolveShiftAndSetDate(IPiritConnector pc, LocalDateTime date) {
		pc.sendRequest(Command.FORCE_CLOSE_SHIFT);
		pc.sendRequest(Command.SET_DATE, new OutDataPacket(date));
		pc.sendRequest(Command.OPEN_SHIFT_IN_FN, new OutDataPacket("Администратор"));
	}

	@Override
	public long getShiftNumber(boolean isShiftOpened) throws FiscalPrinterException {
		return pirit.getShiftNumber(isShiftOpened);
	}

	@Override
	public long getShiftNumber() throws FiscalPrinterException {
		return pirit.getShiftNumber();
	}

	@Override
	public boolean isShiftOpen() throws FiscalPrinterException {
		if(pa == null) {
			throw new FiscalPrinterException("Нет ответа от ККТ");
		}

		return pa.isShiftOpen();
	}

	/**
	 * Проверяет, не окончен ли срок действия смены
	 */
	public boolean isShiftOver() throws FiscalPrinterException {
		try {
			IPiritConnector pc = getPiritConnectorSafe();
			InDataPacket dp = pc.sendStatusRequest();
			// The shift is over when bit 3 of status field 1 is set.
			return BytesUtils.hasBit(dp.getIntValue(1), 3);
		}  catch(FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	/**
	 * Получить последнего сформированный документ
	 * @return  номер последнего документа
	 */
	private long getLastDocNumInner(IPiritConnector pc) throws FiscalPrinterException {
		try {
			// The request takes parameter 2, and the document number is read from field 4 of the
			// reply.
			InDataPacket dp = pc.sendRequest(Command.GET_RECEIPT_DATA, 2);
			return dp.getLongValue(4);
		} catch(FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	@Override
	public long getLastDocNumAfterCheckFiscalization() throws FiscalPrinterException {
		return getLastDocNum();
	}

	/**
	 * Открыть денежный ящик
	 */
	@Override
    public void openMoneyDrawer() throws FiscalPrinterException {
		try {
			IPiritConnector pc = getPiritConnectorSafe();
			pc.sendRequest(Command.OPEN_MONEY_DRAWER);
		} catch(FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
    }

	/**
	 * Проверяет, открыт ли денежный ящик
	 * @return true - открыт, false - закрыт
	 */
	@Override
	public boolean isMoneyDrawerOpen() throws FiscalPrinterException {
		try {
			IPiritConnector pc = getPiritConnectorSafe();
			InDataPacket dp = pc.sendRequest(Command.STATUS_MONEY_DRAWER);
			// Any nonzero value is reported as open.
			return (dp.getLongValue(0) == 0) ? false : true;
		} catch(FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
    }

	/**
	 * Получить краткиие counter-ы смены
	 * @return  данные по counter-ам
	 */
	@Override
	public LiteShiftCounters getLiteShiftCounters() throws FiscalPrinterException {
		try {
			IPiritConnector pc = getPiritConnectorSafe();
		    LiteShiftCounters sc = new LiteShiftCounters();

		    OutDataPacket dp = new OutDataPacket(3);
			InDataPacket indp = pc.sendRequest(Command.GET_LITE_COUNTERS, dp);
			// PRICE_FACTOR turns rubles into kopecks, for example 12.34 * 100 = 1234. Each value
			// is rounded before it is summed, so float error does not build up across the 15
			// fields.
			sc.setSumCashPurchase(Math.round(indp.getDoubleValue(1) * PRICE_FACTOR));

			long value = 0;
			// Index 1 holds the cash amount and indices 2..16 hold the cashless payment types,
			// which are summed into one total.
			for(byte i = 0; i < 15; i++) {
				value += Math.round(indp.getDoubleValue(2 + i) * PRICE_FACTOR);
			}
			sc.setSumCashlessPurchase(value);

			dp.clear().putIntValue(5);
			indp = pc.sendRequest(Command.GET_LITE_COUNTERS, dp);
			sc.setSumCashReturn(Math.round(indp.getDoubleValue(1) * PRICE_FACTOR));

			value = 0;
			for(byte i = 0; i < 15; i++) {
				value += Math.round(indp.getDoubleValue(2 + i) * PRICE_FACTOR);
			}
			sc.setSumCashlessReturn(value);

			dp.clear().putIntValue(7);
			indp = pc.sendRequest(Command.GET_INFO_LITE, dp);
			sc.setSumCashEnd(Math.round(indp.getDoubleValue(1) * PRICE_FACTOR));
			
			try {
				sc.setUnsentOfdDocumentsCount(getUnsentOfdDocumentsCount());
			} catch (Exception e) {
				// количество неотправленных документов не обязательно для кратких счетчиков
			}
			
			// If pa is null, this throws and the whole counter read fails.
			sc.setShiftOpen(isShiftOpen());
			
			return sc;
		} catch(FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
    }

	/**
	 * Получить статистику за текущую смену
	 * @return данные за смену
	 */
	@Override
	public ShiftCounters getShiftCounters() throws FiscalPrinterException {
		return getShiftCounters(getPiritConnectorSafe());
    }

	private ShiftCounters getShiftCounters(IPiritConnector pc) throws FiscalPrinterException {
		try {
			ShiftCounters sc = new ShiftCounters();
			sc.setShiftNum(getShiftNumber());

			OutDataPacket dp = new OutDataPacket(3);
			InDataPacket indp = pc.sendRequest(Command.GET_COUNTERS, dp);
			sc.setSumCashPurchase(Math.round(indp.getDoubleValue(1) * PRICE_FACTOR));
			sc.setSumPrePaymentPurchase(Math.round(indp.getDoubleValue(14) * PRICE_FACTOR));
			sc.setSumPostPaymentPurchase(Math.round(indp.getDoubleValue(15) * PRICE_FACTOR));
			sc.setSumBarterPurchase(Math.round(indp.getDoubleValue(16) * PRICE_FACTOR));

			long value = 0;
			// Only indices 2..13 are summed here, because 14, 15 and 16 are read separately as
			// prepayment, postpayment and barter.
			for(byte i = 0; i < 12; i++) {
				value += Math.round(indp.getDoubleValue(2 + i) * PRICE_FACTOR);
			}
			sc.setSumCashlessPurchase(value);

			sc.setSumSale(sc.getSumCashPurchase() + sc.getSumCashlessPurchase());

			dp.clear().putIntValue(5);
			indp = pc.sendRequest(Command.GET_COUNTERS, dp);
			sc.setSumCashReturn(Math.round(indp.getDoubleValue(1) * PRICE_FACTOR));
			sc.setSumPrePaymentReturn(Math.round(indp.getDoubleValue(14) * PRICE_FACTOR));
			sc.setSumPostPaymentReturn(Math.round(indp.getDoubleValue(15) * PRICE_FACTOR));
			sc.setSumBarterReturn(Math.round(indp.getDoubleValue(16) * PRICE_FACTOR));

			value = 0;
			for(byte i = 0; i < 12; i++) {
				value += Math.round(indp.getDoubleValue(2 + i) * PRICE_FACTOR);
			}
			sc.setSumCashlessReturn(value);

			sc.setSumReturn(sc.getSumCashReturn() + sc.getSumCashlessReturn());

			dp.clear().putIntValue(4);
			indp = pc.sendRequest(Command.GET_COUNTERS, dp);
			sc.setCountCashPurchase(indp.getLongValue(1));

			value = 0;
			for(byte i = 0; i < 15; i++) {
				value += indp.getLongValue(2 + i);
			}
			sc.setCountCashlessPurchase(value);

			dp.clear().putIntValue(6);
			indp = pc.sendRequest(Command.GET_COUNTERS, dp);
			sc.setCountCashReturn(indp.getLongValue(1));

			value = 0;
			for(byte i = 0; i < 15; i++) {
				value += indp.getLongValue(2 + i);
			}
			sc.setCountCashlessReturn(value);

			dp.clear().putIntValue(16);
			indp = pc.sendRequest(Command.GET_COUNTERS, dp);
			long outflowCash = Math.round(indp.getDoubleValue(1) * PRICE_FACTOR);

			value = 0;
			for(byte i = 0; i < 15; i++) {
				value += Math.round(indp.getDoubleValue(2 + i) * PRICE_FACTOR);
			}
			sc.setOutflowSum(value + outflowCash);

			dp.clear().putIntValue(17);
			indp = pc.sendRequest(Command.GET_COUNTERS, dp);
			long outflowReturnCash = Math.round(indp.getDoubleValue(1) * PRICE_FACTOR);

			value = 0;
			for(byte i = 0; i < 15; i++) {
				value += Math.round(indp.getDoubleValue(2 + i) * PRICE_FACTOR);
			}
			sc.setOutflowSumReturn(outflowReturnCash + value);

			dp.clear().putIntValue(15);
			indp = pc.sendRequest(Command.GET_COUNTERS, dp);
			sc.setCountOutflow(indp.getLongValue(1));
			sc.setCountOutflowReturn(indp.getLongValue(2));

			dp.clear().putIntValue(7);
			indp = pc.sendRequest(Command.GET_INFO, dp);
			sc.setSumCashEnd(Math.round(indp.getDoubleValue(1) * PRICE_FACTOR));
			
            dp.clear().putIntValue(7);
            indp = pc.sendRequest(Command.GET_COUNTERS, dp);
            // These counts come back as doubles and are rounded to whole numbers.
            sc.setCountSale(Math.round(indp.getDoubleValue(1)));
            sc.setCountReturn(Math.round(indp.getDoubleValue(2)));
            // Defer fields are read only when the firmware supports them. Otherwise they keep
            // their defaults.
            if (getInfo().getFirmware().isDeferSupported()) {
				sc.setDeferCount(Math.round(indp.getDoubleValue(4)));
			}
			sc.setCountCashIn(Math.round(indp.getDoubleValue(5)));
			sc.setCountCashOut(Math.round(indp.getDoubleValue(6)));
			
			dp.clear().putIntValue(8);
			indp = pc.sendRequest(Command.GET_COUNTERS, dp);
            if (getInfo().getFirmware().isDeferSupported()) {
				sc.setDeferAmount(Math.round(indp.getDoubleValue(2) * PRICE_FACTOR));
			}
			sc.setSumCashIn(Math.round(indp.getDoubleValue(3) * PRICE_FACTOR));
			sc.setSumCashOut(Math.round(indp.getDoubleValue(4) * PRICE_FACTOR));
			
			return sc;
		} catch(FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
    }

    @Override
    public LocalDateTime getLastFiscalOperationDate() {
        try {
        	IPiritConnector pc = getPiritConnectorSafe();
            InDataPacket indp = pc.sendRequest(Command.GET_INFO, 5);
            return indp.getDateAndTimeValues(1, 2);
        } catch(Exception e) {
            // On any failure the current local time is returned, so callers cannot tell a read
            // failure from a real date.
            log.error("Failed to get close shift date/time. Current value will be returned", e);
            return Now.localDateTime();
        }
    }
}
