package ru.cynelin.start.remote.hub;

import java.math.BigDecimal;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import ru.cynelin.server.CustomerMeta;
import ru.cynelin.start.server.hub.domain.ProductMeta;
import ru.cynelin.start.server.hub.domain.documents.purchases.PurchaseData;
import ru.cynelin.start.server.hub.domain.kkt_register.KktRegisterInfoResponseData;
import ru.cynelin.start.server.hub.domain.mrp.MinRetailPriceRequestData;

/**
 * Java RMI requires every method of a Remote interface to declare RemoteException. Arguments and
 * results that are not themselves Remote are passed by serialization, so the types used here must
 * stay Serializable, or calls fail at runtime.
 */
public interface RemoteHubServerBridge extends Remote {

    void throwException(ManualHubServerException exception) throws RemoteException;
    void resetException() throws RemoteException;

    void setKktRegisterInfoData(KktRegisterInfoResponseData kktRegisterInfoData) throws RemoteException;

    void setNeedUpdate(boolean needUpdate) throws RemoteException;

    void setProductSearchResult(List<ProductMeta> products) throws RemoteException;
    void setMinRetailPriceResult(MinRetailPriceRequestData minRetailPriceRequest, BigDecimal minRetailPrice) throws RemoteException;

    void setCustomerSearchResult(CustomerMeta customerMeta) throws RemoteException;

    void setPollResponse(String response) throws RemoteException;

    void setOrderResult(boolean isOk) throws RemoteException;
    PurchaseData getLastSentOrder(boolean clear) throws RemoteException;
    void setOrdersListResult(List<PurchaseData> orders) throws RemoteException;


    String register(String publicKey) throws RemoteException;
}
