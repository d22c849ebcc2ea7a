/*
 * Lists the commands an Atol import file may contain, each tied to the DataType of its data rows.
 * Commands declared without a DataType keep VOID. getByName maps a command name from the file to
 * its constant and falls back to UNKNOWN_COMMAND for any name it cannot resolve.
 */
package ru.vallera.pos.catalog.service.start.atolparser;

import ru.vallera.pos.catalog.service.start.atolparser.types.DataType;

/**
 * Команды файла атола и их содержимое
 * UNKNOWN_COMMAND в импорте не используется, но находится здесь, для общности доступа.
 */
public enum AtolCommand {
    CS_DELETE_EGAIS_DATA,
    ADDQUANTITY(DataType.GOODS),
    REPLACEQUANTITY(DataType.GOODS),
    REPLACEQUANTITYWITHOUTSALE(DataType.GOODS),
    DELETEALLWARES,
    ADDBARCODES(DataType.BARCODES),
    DELETEALLBARCODES,
    ADDALCCODES(DataType.ALCCODES),
    DELETEALLALCCODES,
    DELETEALCCODESBYWARE(DataType.DELETEALCCODESBYWARE),
    DELETEALCCODESBYALCCODE(DataType.DELETEALCCODESBYALCCODE),
    DELETEALLAUTODISCCONDS,
    DELETEALLAUTODISCSCHMS,
    DELETEALLFIXDISCS,
    ADDAUTODISCCONDS(DataType.AUTODISCCONDS),
    ADDFIXDISCS(DataType.FIXDISCS),
    ADDWARESPARAMS(DataType.WARES_PARAMS),
    ADDCCARDDISCS(DataType.DISCCARDS),
    DELETEALLCCARDDISCS,
    DELETECCARDDISCSBYVALUE(DataType.DELETECCARDDISCSBYNUMBER),
    DELETECCARDDISCSBYCODE(DataType.DELETECCARDDISCSBYCODE),
    DELETEALLMARKETINGACTIONS,
    DELETEMARKETINGACTIONSBYCODE(DataType.DELETEMARKETINGACTIONSBYCODE),
    DELETEALLMARKETINGEVENTSBYACTIONCODE(DataType.DELETEALLMARKETINGEVENTSBYACTIONCODE),
    ADDMARKETINGACTIONS(DataType.ADDMARKETINGACTIONS),
    ADDMARKETINGEVENTS(DataType.ADDMARKETINGEVENTS),
    ADDMARKETINGCONDITIONS(DataType.ADDMARKETINGCONDITIONS),
    ADDUSERS(DataType.ADDUSERS),
    DELETEALLUSERS,
    DELETEUSERSBYCODE(DataType.DELETEUSERSBYCODE),
    ADDSETTINGS(DataType.SETTINGS),
    DELETEWARESBYWARECODE(DataType.DELETEWARESBYWARECODE),
    DELETEBARCODESBYWARECODE(DataType.DELETEBARCODESBYWARECODE),
    ADDTAXRATES(DataType.TAX_RATES),
    ADDTAXGROUPRATES(DataType.TAX_GROUP_RATES),

    // начинается блок, который пока не используется
    DELETEALLASPECTREMAINS,
    DELETEALLASPECTSCHMS,
    DELETEALLASPECTS,
    DELETEALLASPECTVALUES,
    DELETEALLTAXRATES,
    ADDBARCODETEMPLATES(DataType.NOT_YET_SUPPORTED),
    ADDAUTODISCSCHMS(DataType.NOT_YET_SUPPORTED),
    ADDASPECTS(DataType.NOT_YET_SUPPORTED),
    ADDASPECTVALUES(DataType.NOT_YET_SUPPORTED),
    REPLACEASPECTREMAINS(DataType.NOT_YET_SUPPORTED),

    //что это и нужно ли это нам - неизвестно
    ADDTAXGROUPS(DataType.NOT_YET_SUPPORTED),

    // Действие не поддерживается парсером
    UNKNOWN_COMMAND,
    ;

    /**
     * Set before any constructor body runs, so constants built with the no-argument constructor
     * keep VOID.
     */
    private DataType dataType = DataType.VOID;

    AtolCommand (DataType dataType) {
        this.dataType = dataType;
    }

    AtolCommand () {}

    /**
     * Matching ignores case, so "addBarcodes" resolves to ADDBARCODES with DataType.BARCODES. An
     * unmatched or null name throws inside the try and returns UNKNOWN_COMMAND, so the result is
     * never null.
     */
    public static AtolCommand getByName(String commandName) {
        try {
            return AtolCommand.valueOf(commandName.toUpperCase());
        } catch (Exception e){
        }
        return AtolCommand.UNKNOWN_COMMAND;
    }

    /**
     * VOID for commands declared without a type, such as DELETEALLWARES.
     */
    public DataType getDataType() {
        return dataType;
    }
}
