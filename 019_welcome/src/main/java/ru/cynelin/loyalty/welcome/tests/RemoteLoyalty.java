/*
 * Remote control surface of the loyalty mock, published over RMI so a test process can inject
 * failures, replace the active program and set the returned client data. Each method declares
 * RemoteException as RMI requires.
 */
package ru.cynelin.loyalty.welcome.tests;

import java.rmi.Remote;
import java.rmi.RemoteException;

import ru.cynelin.loyalty.domain.welcome.ActiveLoyaltyProgramResponse;
import ru.cynelin.start.server.hub.domain.CustomerLoyalData;

/**
 * Мокаем лояльность
 */
public interface RemoteLoyalty extends Remote {

    /**
     * Задаёт исключение, которое будут бросать следующие вызовы (null - сбросить)
     */
    void setNextException(String value) throws RemoteException;

    void setActiveLoyaltyProgram(ActiveLoyaltyProgramResponse program) throws RemoteException;

    ActiveLoyaltyProgramResponse getActiveLoyaltyProgram() throws RemoteException;

    void setCustomerLoyalData(CustomerLoyalData data) throws RemoteException;
}
