/*
 * Declares an RMI remote interface whose methods mostly hand values, or an exception, to another
 * process, and two of which return data. Because it extends Remote, every method must declare
 * RemoteException, and non-remote arguments and results cross the process boundary by
 * serialization.
 */
package ru.cynelin.start.remote.hub;

import java.math.BigDecimal;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import ru.cynelin.start.server.hub.domain.CustomerMeta;
import ru.cynelin.start.server.hub.domain.ProductMeta;
import ru.cynelin.start.server.hub.domain.documents.purchases.PurchaseData;
import ru.cynelin.start.server.hub.domain.kkt_register.KktRegisterInfoResponseData;
import ru.cynelin.start.server.hub.domain.mrp.MinRetailPriceRequestData;

public interface RemoteHubServerBridge extends Remote {

    /**
     * The exception is passed as an argument, so it is serialized to the receiving side like any
     * other value.
     */
    void throwException(ManualHubServerException exception) throws RemoteException;
    void resetException() throws RemoteException;

    void setKktRegisterInfoData(KktRegisterInfoResponseData responseData) throws RemoteException;
    void setNeedUpdate(boolean needUpdate) throws RemoteException;
    void setProductSearchResult(List<ProductMeta> products) throws RemoteException;
    void setMinRetailPriceResult(MinRetailPriceRequestData requestData, BigDecimal minRetailPrice) throws RemoteException;
    void setCustomerSearchResult(CustomerMeta customer) throws RemoteException;

    void setPollResponse(String deviceSign) throws RemoteException;

    void setOrderResult(boolean processed) throws RemoteException;
    /**
     * The returned PurchaseData arrives as a serialized copy, so changes the caller makes to it
     * stay local.
     */
    PurchaseData getLastSentOrder(boolean needVersion) throws RemoteException;
    void setOrdersListResult(List<PurchaseData> orders) throws RemoteException;

    String register(String deviceId) throws RemoteException;
}
