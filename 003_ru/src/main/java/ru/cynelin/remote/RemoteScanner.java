/*
 * RMI remote interface through which a scanned barcode is delivered as a string.
 */
package ru.cynelin.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteScanner extends Remote {

	void eventBarcode(String barcode) throws RemoteException;
}
