/*
 * Lists the reasons a scenario can be refused, each tied to a supplier of its explanation text.
 * The supplier only runs when getDescription is called, so lookups such as
 * LicenseInfo.getLicenseName happen at display time, not when the enum loads. enumSetOf turns the
 * array from a ForbiddenStates annotation into an EnumSet. Scenario.getForbiddenStates calls it
 * only for non-empty arrays.
 */
package ru.vallera.viki.core.base;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.function.Supplier;

import ru.vallera.pos.fiscalprinter.LicenseInfo;
import ru.vallera.viki.core.FiscalPrinterIsAvailableState;
import ru.vallera.viki.lang.V;

public enum ForbiddenState {
	OPERATION_LOCKED(() -> V.L("Forbidden.OperationLocked")),
	FISCAL_PRINTER_NOT_AVAILABLE(() -> V.L("Forbidden.PrinterIsNotAvailable")),
	WRONG_FIRMWARE(() -> V.L("Forbidden.WrongFirmware")),
	NEED_RESTART_TO_SET_TIME(() -> V.L("Forbidden.NeedRestart")),
	FN_NOT_REGISTERED(() -> V.L("Settings.Printer.CloseFN.NotRegistered")),
	ARCHIVE_FN_CLOSED(() -> V.L("Settings.Printer.CloseFN.ArchiveClosed")),
	/**
	 * The text combines a message key with a license name looked up by number, and the lookup
	 * reruns on every getDescription call.
	 */
	CYNELIN_START_KEY_EXPIRED(() -> V.L("Forbidden.LicenseExpired.WithName", LicenseInfo.getLicenseName(7))),
	CYNELIN_START_KEY_INACTIVE(() -> V.L("Forbidden.LicenseInactive.WithName", LicenseInfo.getLicenseName(7))),
	TARE_OPENING_PURCHASE_EXISTS(() -> V.L("Forbidden.TareOpeningPurchaseExists")),
	SALE_PURCHASE_EXISTS(() -> V.L("Forbidden.SalePurchaseExists")),
	REFUND_PURCHASE_EXISTS(() -> V.L("Forbidden.RefundPurchaseExists")),
	/**
	 * Shares its message key with REFUND_PURCHASE_EXISTS, so both show the same text.
	 */
	REFUND_BY_CHECK_EXISTS(() -> V.L("Forbidden.RefundPurchaseExists")),
	CHECK_FOR_DEFERRED_EXISTS(() -> V.L("Forbidden.CheckForDeferredExists")),
	SHIFT_IS_CLOSED(() -> V.L("Forbidden.ShiftIsClosed")),
	SHIFT_IS_OVER(() -> V.L("Forbidden.ShiftIsOver")),
	NEED_CLOSE_SHIFT_TO_SYNC_TIME(() -> V.L("Forbidden.CloseShiftToSyncTime")),

	/**
	 * Returns a fixed literal instead of going through V.L, so this text does not change with the
	 * message keys.
	 */
	UNDER_CONSTRUCTION(() -> "В разработке"),

	FISCAL_PRINTER_NOT_OFD_DEVICE(() -> V.L("Forbidden.PrinterIsNotOFDDevice")),

	/**
	 * Uses the same key as FISCAL_PRINTER_NOT_OFD_DEVICE, as does MARKED_SALE_UNSUPPORTED below.
	 */
	EDO_UNSUPPORTED(() -> V.L("Forbidden.PrinterIsNotOFDDevice")),
	EDO_EXPIRED(() -> V.L("Forbidden.LicenseExpired.WithName", LicenseInfo.getLicenseName(5))),
	EDO_INACTIVE(() -> V.L("Forbidden.LicenseInactive.WithName", LicenseInfo.getLicenseName(5))),


	MARKED_SALE_UNSUPPORTED(() -> V.L("Forbidden.PrinterIsNotOFDDevice")),
	MARKED_SALE_EXPIRED(() -> V.L("Forbidden.LicenseExpired.WithName", LicenseInfo.getLicenseName(4))),
	MARKED_SALE_INACTIVE(() -> V.L("Forbidden.LicenseInactive.WithName", LicenseInfo.getLicenseName(4))),

	/**
	 * The text comes from FiscalPrinterIsAvailableState at call time, not from a fixed key.
	 */
	MARKED_UNSUPPORTED(FiscalPrinterIsAvailableState::getMarkedUnsupportedDescription),

	INTERNET_TRADING_EXPIRED(() -> V.L("Forbidden.LicenseExpired.WithName", LicenseInfo.getLicenseName(11))),
	INTERNET_TRADING_INACTIVE(() -> V.L("Forbidden.LicenseInactive.WithName", LicenseInfo.getLicenseName(11))),

	EGAIS_ACCEPTANCE_EXPIRED(() -> V.L("Forbidden.LicenseExpired.WithName", LicenseInfo.getLicenseName(10))),
	EGAIS_ACCEPTANCE_INACTIVE(() -> V.L("Forbidden.LicenseInactive.WithName", LicenseInfo.getLicenseName(10))),

	RENEW_SUBSCRIPTION_EXPIRED(() -> V.L("Forbidden.LicenseExpired.WithName", LicenseInfo.getLicenseName(8))),
	RENEW_SUBSCRIPTION_INACTIVE(() -> V.L("Forbidden.LicenseInactive.WithName", LicenseInfo.getLicenseName(8))),

	KKT_LOTTERY_NOT_SUPPORTED(() -> V.L("Forbidden.LotteryNotSupported")),
	;

	/**
	 * Kept as a supplier rather than a String, so nothing is computed during enum initialization.
	 */
	private final Supplier<String> description;

	ForbiddenState(Supplier<String> description) {
		this.description = description;
	}

	/**
	 * Nothing is cached; each call runs the supplier again.
	 */
	public String getDescription() {
		return description.get();
	}

	/**
	 * EnumSet.copyOf throws IllegalArgumentException for an empty non-EnumSet collection and
	 * NullPointerException for a null element. Callers must pass a non-empty array without nulls.
	 * Duplicates collapse into one member.
	 */
	public static EnumSet<ForbiddenState> enumSetOf(ForbiddenState[] value) {
		return EnumSet.copyOf(Arrays.asList(value));
	}

}
