/*
 * Remote interface through which a client sets the next exception, the KPP for dadata lookups, and
 * canned JSON responses for two requests.
 */
package ru.cynelin.start.server.crpt.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface CRPTRemote extends Remote {
    void setNextException(Exception e) throws RemoteException;

    // Установка кода ооо для дадаты
    void setDadataKpp(String kpp) throws RemoteException;

    void setCodesCheckResponse(String s) throws RemoteException;

    void setFullInfoResponse(String s) throws RemoteException;

}
