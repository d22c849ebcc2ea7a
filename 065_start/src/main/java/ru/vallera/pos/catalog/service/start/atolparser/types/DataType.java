/*
 * Lists every kind of record the parser knows, pairing each with a Russian label, a minimum length
 * and the array of field definitions used to read it. Several kinds reuse one field set: both
 * alcohol-code deletions use the alcohol-code fields, user deletion uses the user fields, and both
 * marketing deletions use the delete-by-code fields. The last two constants carry no data at all.
 */
package ru.vallera.pos.catalog.service.start.atolparser.types;

import ru.vallera.pos.catalog.service.start.atolparser.fields.AbstractField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AddCardDiscsField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AddMarketingActionsField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AddMarketingConditionsField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AddMarketingEventsField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AlcCodesDataField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AutoDiscCondsDataField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.BarcodeDataField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.DeleteCardsByCodeField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.DeleteCardsByNumberField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.DeleteGoodsOrBarcodesDataField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.DeleteMarketingActionsByCodeField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.FixDiscsDataField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.GoodsDataField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.SettingsDataField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.TaxGroupRateField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.TaxRateField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.UserDataField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.WaresParamsDataField;

public enum DataType {

    /**
     * Each value is built with its field enum's values(), so the constant holds its own array of
     * that enum's entries for its whole life.
     */
    GOODS("Добавить товары", 22, GoodsDataField.values()),

    BARCODES("Добавить штрихкоды", 4, BarcodeDataField.values()),

    ALCCODES("Добавить коды алкогольной продукции и связки товаров с ними согласно ЕГАИС", 2, AlcCodesDataField.values()),

    /**
     * Shares the alcohol-code fields with ALCCODES but asks for a minimum of 1 instead of 2.
     */
    DELETEALCCODESBYWARE("Удалить связки кодов продукции согласно ЕГАИС и товаров по коду товара", 1, AlcCodesDataField.values()),

    DELETEALCCODESBYALCCODE("Удалить связки кодов продукции согласно ЕГАИС и товаров по коду продукции", 1, AlcCodesDataField.values()),

    ADDUSERS("Добавить пользователей", 6, UserDataField.values()),

    /**
     * Same fields and minimum as ADDUSERS; only the constant and its label differ.
     */
    DELETEUSERSBYCODE("Удалить пользователей", 6, UserDataField.values()),


    AUTODISCCONDS("Автоматические скидки", 43, AutoDiscCondsDataField.values()),

    FIXDISCS("Ручные (фиксированные) скидки", 9, FixDiscsDataField.values()),

    DISCCARDS("Добавить дисконтную карту", 5, AddCardDiscsField.values()),

    DELETECCARDDISCSBYNUMBER("Удалить дисконтные карты по номеру", 1, DeleteCardsByNumberField.values()),

    DELETECCARDDISCSBYCODE("Удалить дисконтные карты по коду", 2, DeleteCardsByCodeField.values()),

    DELETEMARKETINGACTIONSBYCODE("Удалить маркетинговые акции по коду", 1, DeleteMarketingActionsByCodeField.values()),

    DELETEALLMARKETINGEVENTSBYACTIONCODE("Удалить все маркетинговые мероприятия у акций по коду", 1, DeleteMarketingActionsByCodeField.values()),

    ADDMARKETINGACTIONS("Добавить маркетинговые акции", 12, AddMarketingActionsField.values()),

    ADDMARKETINGEVENTS("Добавить маркетинговые мероприятия", 5, AddMarketingEventsField.values()),

    ADDMARKETINGCONDITIONS("Добавить условия маркетинговых мероприятий", 2, AddMarketingConditionsField.values()),

    WARES_PARAMS("Параметры товаров", 2, WaresParamsDataField.values()),

    SETTINGS("Параметры", 2, SettingsDataField.values()),

    DELETEWARESBYWARECODE("Удалить товары по коду", 1, DeleteGoodsOrBarcodesDataField.values()),

    /**
     * Shares its fields with DELETEWARESBYWARECODE but needs a minimum of 2 rather than 1.
     */
    DELETEBARCODESBYWARECODE("Удалить штрихкоды товара", 2, DeleteGoodsOrBarcodesDataField.values()),
   
    TAX_RATES("Добавить налоговые ставки", 5, TaxRateField.values()),

    TAX_GROUP_RATES("Добавить налоговые ставки группы", 3, TaxGroupRateField.values()),

    /**
     * Built by the no-argument constructor, so getName returns null, getMinLength returns 0 and
     * getFields returns null; VOID is the same.
     */
    NOT_YET_SUPPORTED,

    VOID
    ;

    /**
     * Label text, distinct from Enum.name(): getName returns this label, while name() still
     * returns the constant's identifier, such as GOODS.
     */
    private String name;
    private int minLength;
    private AbstractField[] values;

    DataType(String name, int minLength, AbstractField[] values) {
        this.name = name;
        this.minLength = minLength;
        this.values = values;
    }

    DataType() {
    }

    /**
     * Returns the stored array itself, shared by every caller of this constant, so it must not be
     * modified.
     */
    public AbstractField[] getFields() {
        return values;
    }

    public int getMinLength() {
        return minLength;
    }

    public String getName() {
        return name;
    }


}
