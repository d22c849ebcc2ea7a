/*
 * Lists the fiscal printer models the cash register can drive. Each one carries a localized
 * display name, an EKLZ flag, a register registry name, a firmware type and a Cynelin flag. The
 * fiscal-storage registry name is derived in the constructor from whether a register registry name
 * was given. The shorter constructors fill in defaults, and the query methods classify a model by
 * comparing it with specific constants or flags.
 */
package ru.vallera.pos.start;

import ru.vallera.pos.fiscalprinter.firmware.FirmwareType;
import ru.vallera.viki.lang.V;

/**
 * Fiscal printer models. Each one sets the register and registry names, the firmware family and
 * whether it is a Cynelin printer.
 */
public enum VikiFiscalModel {

    /**
     * fm15 models have no registry name, so their fnRegistryName is empty. The _K models have EKLZ
     * and the _ENVD models do not.
     */
    VIKI_MINI_K(V.L("Models.Printers.VikiMiniK"), true, null, FirmwareType.fm15, true),
    VIKI_TOWER_K(V.L("Models.Printers.VikiTowerK"), true, null, FirmwareType.fm15, true),
    VIKI_MINI_ENVD(V.L("Models.Printers.VikiMiniENVD"), false, null, FirmwareType.fm15, true),
    VIKI_TOWER_ENVD(V.L("Models.Printers.VikiTowerENVD"), false, null, FirmwareType.fm15, true),
    VIKI_PRINT_57_K(V.L("Models.Printers.VikiPrint57K"), true, null, FirmwareType.fm15, true),
    VIKI_PRINT_57_PLUS_K(V.L("Models.Printers.VikiPrint57PlusK"), true, null, FirmwareType.fm15, true),
    VIKI_PRINT_80_PLUS_K(V.L("Models.Printers.VikiPrint80PlusK"), true, null, FirmwareType.fm15, true),
    VIKI_PRINT_57_ENVD(V.L("Models.Printers.VikiPrint57ENVD"), false, null, FirmwareType.fm15, true),
    VIKI_PRINT_57_PLUS_ENVD(V.L("Models.Printers.VikiPrint57PlusENVD"), false, null, FirmwareType.fm15, true),
    VIKI_PRINT_80_PLUS_ENVD(V.L("Models.Printers.VikiPrint80PlusENVD"), false, null, FirmwareType.fm15, true),

    /**
     * fm16 and PIRIT models carry a registry name, so each gets FN_REGISTRY_NAME as its
     * fnRegistryName. None of them has EKLZ.
     */
    VIKI_MINI_FN(V.L("Models.Printers.VikiMiniFN"), false, "ВИКИ МИНИ Ф", FirmwareType.fm16, true),
    VIKI_TOWER_FN(V.L("Models.Printers.VikiTowerFN"), false, "Viki Tower F", FirmwareType.fm16, true),
    VIKI_PRINT_57_FN(V.L("Models.Printers.VikiPrint57FN"), false, "ВИКИ ПРИНТ 57 Ф", FirmwareType.fm16, true),
    VIKI_PRINT_57_PLUS_FN(V.L("Models.Printers.VikiPrint57PlusFN"), false, "ВИКИ ПРИНТ 57 ПЛЮС Ф", FirmwareType.fm16, true),
    VIKI_PRINT_80_PLUS_FN(V.L("Models.Printers.VikiPrint80PlusFN"), false, "ВИКИ ПРИНТ 80 ПЛЮС Ф", FirmwareType.fm16, true),
    PIRIT_2F(V.L("Models.Printers.Pirit2F"), false, "ПИРИТ 2Ф", FirmwareType.pirit2f, true),
    VIKI_MINI_10_FN(V.L("Models.Printers.VikiMini10FN"), false, "ВИКИ МИНИ 10 Ф", FirmwareType.fm16, true),
    KASSA_F(V.L("Models.Printers.KassaF"), false, "КАССА Ф", FirmwareType.fm16, true),

    /**
     * The one-argument constructor gives no EKLZ, no registry name, FirmwareType.UNKNOWN and
     * cynelinPrinter true.
     */
    WITHOUT_PRINTER("Режим без принтера"),

    /**
     * Like WITHOUT_PRINTER, built with the one-argument constructor; isRealPrinter is false for
     * it.
     */
    UNKNOWN(V.L("Models.UnknownModel")),
    /**
     * Uses the same one-argument defaults, but isRealPrinter treats it as a real printer.
     */
    EMULATOR("Эмулятор ФР"),
	
    /**
     * Third-party printers have cynelinPrinter false, so isVikiPrint is false for them.
     */
    ATOL(V.L("Models.Printers.ATOL"), false, "АТОЛ", FirmwareType.atol, false),
    /**
     * Third-party printer with its own firmware type and a registry name, so fnRegistryName is
     * set.
     */
    SHTRIH(V.L("Models.Printers.SHTRIH"), false, "ШТРИХ", FirmwareType.shtrih, false),
    MERCURY(V.L("Models.Printers.MERCURY"), false, "МЕРКУРИЙ", FirmwareType.mercury, false);

    public static final String FN_REGISTRY_NAME = "Шифровальное (криптографическое) средство защиты фискальных данных фискальный накопитель «ФН-1»";

    private final String modelName;
    private final boolean hasEKLZ;
    private final String kktRegistryName;
    private final String fnRegistryName;
    private final FirmwareType firmwareType;
    private final boolean cynelinPrinter;

    VikiFiscalModel(String modelName, boolean hasEKLZ, String kktRegistryName, FirmwareType firmwareType, boolean cynelinPrinter) {
        this.modelName = modelName;
        this.hasEKLZ = hasEKLZ;
        this.kktRegistryName = kktRegistryName;
        this.firmwareType = firmwareType;
        // Derived rather than passed in. A non-null register name, as for VIKI_MINI_FN, gives
        // FN_REGISTRY_NAME; null, as for VIKI_MINI_K, gives an empty string, never null.
        this.fnRegistryName = this.kktRegistryName != null ? FN_REGISTRY_NAME : "";
        this.cynelinPrinter = cynelinPrinter;
    }

    VikiFiscalModel(String modelName, boolean hasEKLZ) {
        // A null register name here makes fnRegistryName empty as well.
        this(modelName, hasEKLZ, null, FirmwareType.UNKNOWN, true);
    }

    VikiFiscalModel(String modelName) {
        this(modelName, false);
    }

    public String getModelName() {
        return modelName;
    }

    public boolean hasEKLZ() {
        return hasEKLZ;
    }

    public String getKktRegistryName() {
        return kktRegistryName;
    }

    public String getFnRegistryName() {
        return fnRegistryName;
    }

    public FirmwareType getFirmwareType() {
        return firmwareType;
    }

    public boolean isRealPrinter() {
        // Only two constants are excluded; every other model, including EMULATOR and the
        // third-party printers, counts as real.
        return this != WITHOUT_PRINTER && this != UNKNOWN;
    }
    
    /**
     * Because EMULATOR has cynelinPrinter true, this is also true for EMULATOR.
     */
    public boolean isVikiPrint() {
    	return isRealPrinter() && cynelinPrinter;
    }
    
    public boolean isAtol() {
    	return this == ATOL;
    }

    public boolean isPirit() {
    	return this == PIRIT_2F;
    }

    public boolean isVikiPrint80() {
    	// Covers the three 80 mm constants: K, ENVD and FN.
    	return this == VIKI_PRINT_80_PLUS_K || this == VIKI_PRINT_80_PLUS_ENVD || this == VIKI_PRINT_80_PLUS_FN;
    }

    public boolean isMercury() {
    	return this == MERCURY;
    }
    
    public boolean isCynelinPrinter() {
    	return cynelinPrinter;
    }

}
