/*
 * RemoteException subtype; clients spot a failed colour check by finding it as the detail of a
 * caught RemoteException.
 */
package ru.cynelin.robot;

import java.rmi.RemoteException;

public class CheckColorException extends RemoteException {
	
	private static final long serialVersionUID = 2033517889775210978L;
}
