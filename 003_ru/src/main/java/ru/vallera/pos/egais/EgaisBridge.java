/*
 * Declares the operations a point-of-sale client needs for EGAIS: sending purchases and returns,
 * fetching waybills and rests acts as string-keyed maps, building acts in memory with make*
 * methods and then sending, saving, deleting or rolling them back, plus configuration checks, UTM
 * status and direct access to the rests and waybill DAOs. It holds no state or code, so call order
 * and storage are left to implementations. Most send, delete and rollback methods declare
 * EgaisException, while the make*, is* and status methods declare none, so only the former make
 * callers handle a checked failure.
 */
package ru.vallera.pos.egais;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.SaleAlcoholReportPosition;
import ru.vallera.pos.egais.documents.FormatType;
import ru.vallera.pos.egais.exceptions.EgaisException;
import ru.vallera.pos.egais.exceptions.EgaisSendPurchaseException;
import ru.vallera.pos.egais.rests.EgaisActType;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.egais.rests.EgaisRestsDAO;
import ru.vallera.pos.egais.waybill.WayBillActDAO;

public interface EgaisBridge {

    /**
     * Failures here arrive as EgaisSendPurchaseException rather than the EgaisException the other
     * send methods declare; returnPurchase marks the purchase as a return.
     */
    void sendPurchase(PurchaseEntity purchase, boolean returnPurchase) throws EgaisSendPurchaseException;

    Map<String, EgaisWayBill> getWayBills(boolean includeBalances) throws EgaisException;

    Map<String, EgaisRestsAct> getActs(boolean includeMarked) throws EgaisException;

    boolean isIdle();

    void sendWayBillAct(EgaisWayBillAct wayBillAct) throws EgaisException;

    String repealWayBill(EgaisWayBill wayBill) throws EgaisException;

    void sendRequestWayBill(String wbRegId) throws EgaisException;

    void sendRequestNotAnswerWayBills() throws EgaisException;

    void sendWriteOffAct(EgaisRestsAct act) throws EgaisException;

    void sendWriteOffShopAct(EgaisRestsAct act) throws EgaisException;

    void sendMoveToShopAct(EgaisRestsAct act) throws EgaisException;

    void sendMoveFromShopAct(EgaisRestsAct act) throws EgaisException;

    void sendFixBarcodesAct(EgaisRestsAct act) throws EgaisException;

    void sendChargeOnShopAct(EgaisRestsAct act) throws EgaisException;

    void sendChargeOnAct(EgaisRestsAct act) throws EgaisException;

    void sendWaybill(EgaisRestsAct act) throws EgaisException;

    void deleteWayBill(EgaisWayBill wayBill) throws EgaisException;

    void rollbackWayBill(EgaisWayBill wayBill) throws EgaisException;

    void saveWayBillAct(EgaisWayBillAct wayBillAct) throws EgaisException;

    boolean isExciseBarcode(String barcode);

    List<String> getNotConfiguredRequisites();

    boolean isExciseExistsInPurchase(PurchaseEntity purchase, String excise);

    String extractAlcoCode(String excise);

    boolean isUseSaleRegistration();

    boolean isUTMConfigured();

    boolean isUseAcceptance();

    boolean checkConnectionIfNeed(PurchaseEntity egaisPurchase);

    boolean isRequisitesConfigured();

    boolean needSendPurchase(PurchaseEntity purchaseEntity);

    String getOwnerId() throws EgaisException;

    EgaisWayBillAct makeWayBillAct(EgaisWayBill wayBill, Conclusion result);

    EgaisRestsAct makeRestsAct(EgaisActType actType);

    /**
     * Overload that also receives an existing act alongside the type; which of that act's data
     * carries into the result is left to the implementation.
     */
    EgaisRestsAct makeRestsAct(EgaisActType actType, EgaisRestsAct act);

    EgaisRestsAct makeRestsAct(EgaisWayBill wayBill, Collection<EgaisWayBillPosition> positions, String shopId);

    /**
     * Returns a list, so one call for a store may yield several acts, or an empty list, from the
     * given sale positions.
     */
    List<EgaisRestsAct> makeWriteOffShopAct(String storeId, List<SaleAlcoholReportPosition> positions);

    EgaisRestsAct makeMoveToShopAct(EgaisWayBill wayBill, Collection<EgaisWayBillPosition> positions);

    void updateBarcode(EgaisWayBill wayBill, EgaisWayBillPosition position);

    UTMStatus updateAndGetUtmStatus();

    void deleteAllDataInDB();

    void resetLastRestsRequest();

    /**
     * Unlike the other send methods it declares no checked exception, and it hands back a String.
     */
    String sendRequestRests(RestsType fromShop);

    void requestExcisesRests(EgaisRestsAct act);

    void waitRestsReply(String docId, String replyId);

    LocalDateTime getRestsLastSyncTime();

    void deleteRestAct(EgaisRestsAct act) throws EgaisException;

    void insertRestAct(EgaisRestsAct act);

    void updateRestAct(EgaisRestsAct egaisActRests);

    void rollbackRestAct(EgaisRestsAct act) throws EgaisException;

    String getRequestRestsReplyId(RestsType actType);

    /**
     * Callers should use the returned Path, since the interface does not promise that it is the
     * tmpXlsx argument.
     */
    Path excelExportRest(Path tmpXlsx) throws EgaisException;

    EgaisRestsDAO getRestsDAO();

    WayBillActDAO getWaybillDAO();

    void setDocumentFormat(FormatType version) throws EgaisException;

    GostCertificateData getGostCertificateData();

}
