/*
 * Java RMI remote interface for steering a hub server from another process. Every method returns
 * void, takes the value to set or the trigger, and can fail with RemoteException. Arguments such
 * as the exception, lists and domain objects travel by serialization, so their types must be
 * serializable.
 */
package ru.cynelin.start.remote.hub;

import java.math.BigDecimal;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import ru.cynelin.start.server.hub.domain.CustomerMeta;
import ru.cynelin.start.server.hub.domain.ProductMeta;
import ru.cynelin.start.server.hub.domain.kkt_register.KktRegisterInfoResponseData;
import ru.cynelin.start.server.hub.domain.mrp.MinRetailPriceRequestData;

public interface RemoteHubServerBridge extends Remote {
    /**
     * The exception travels as an argument and is not thrown by this call itself.
     */
    void throwException(ManualHubServerException exception) throws RemoteException;

    void resetException() throws RemoteException;

    void setKktRegisterInfoData(KktRegisterInfoResponseData data) throws RemoteException;

    void setNeedUpdate(boolean needUpdate) throws RemoteException;

    void setProductSearchResult(List<ProductMeta> products) throws RemoteException;

    void setMinRetailPriceResult(MinRetailPriceRequestData recipe, BigDecimal minRetailPrice)
            throws RemoteException;

    void setCustomerSearchResult(CustomerMeta customerMeta) throws RemoteException;

    public void setPollResponse(String request) throws RemoteException;

    public void setOrderResult(boolean result) throws RemoteException;
}
