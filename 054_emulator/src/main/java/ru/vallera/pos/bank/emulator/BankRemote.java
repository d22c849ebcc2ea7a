/*
 * Remote control contract for the bank emulator, exposed over RMI. A test process sets delays,
 * arms a one-shot transaction failure, and reads back the last request and authorization result.
 */
package ru.vallera.pos.bank.emulator;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.time.Duration;

import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.SaleData;

public interface BankRemote extends Remote {

	void setDailyLogDuration(Duration dailyLogDuration) throws RemoteException;

	void setTransactionDuration(Duration transactionDuration) throws RemoteException;
	
	void setTransactionDuration(long milliseconds) throws RemoteException;
	
	void nextTransactionFailed(String errorMessage) throws RemoteException;
	
	AuthorizationData getLastAuthorizationData() throws RemoteException;
	
	SaleData getLastRequestData() throws RemoteException;
}
