/*
 * RMI contract through which a test process changes the emulator's delays, arms a one-shot failure
 * for its next operation, and reads back the last request and authorization it handled.
 */
package ru.vallera.pos.bank.emulator;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.time.Duration;

import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.SaleData;

public interface BankRemote extends Remote {

	void setDailyLogDuration(Duration dailyLogDuration) throws RemoteException;

	void setTransactionDuration(long milliseconds) throws RemoteException;

	void nextTransactionFailed(String errorMessage) throws RemoteException;

	AuthorizationData getLastAuthorizationData() throws RemoteException;

	SaleData getLastRequestData() throws RemoteException;
}
