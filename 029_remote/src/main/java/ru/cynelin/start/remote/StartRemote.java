/*
 * Declares the operations a client can invoke over Java RMI: clock control, file access, simulated
 * scanner, card and key input, settings changes and on-screen status. Because the interface
 * extends Remote, each method must declare RemoteException. Every argument and result crosses the
 * connection by serialization, so types such as Clock, Duration, Key, StatusItem and RemoteData
 * must be serializable or remote for a call to succeed.
 */
package ru.cynelin.start.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.time.Clock;
import java.time.Duration;
import java.util.List;

import ru.vallera.pos.key.Key;
import ru.cynelin.header.status.StatusItem;
import ru.cynelin.start.remote.data.RemoteData;
import ru.cynelin.start.remote.utm.DistributiveType;

public interface StartRemote extends Remote {
    void setClock(Clock clock) throws RemoteException;

    Clock getClock() throws RemoteException;

    void resetClock() throws RemoteException;

    void showScreenSaver() throws RemoteException;

    String getCashVersion() throws RemoteException;

    void setUpdatesCount(int count) throws RemoteException;

    String getUtmProductionVersion(DistributiveType type) throws RemoteException;

    String getUtmTestVersion(DistributiveType type) throws RemoteException;

    void clearEgaisDocuments() throws RemoteException;

    void clearDiscounts() throws RemoteException;

    void resetLastRestsRequest() throws RemoteException;

    void setCMDResult(String string, List<String> stringList) throws RemoteException;

    void deleteFile(String path) throws RemoteException;

    /**
     * The whole file content travels in one byte array, so its size is limited by memory on both
     * sides of the call.
     */
    void writeFile(String path, byte[] bytes) throws RemoteException;

    void renameFile(String pathFrom, String pathTo) throws RemoteException;

    /**
     * Returns the whole file in one byte array, under the same memory limit as writeFile.
     */
    byte[] readFile(String path) throws RemoteException;

    boolean isKabinetConnected() throws RemoteException;

    void scan(String barcode) throws RemoteException;

    void swipe(String track1, String track2) throws RemoteException;

    void setDailyLogTimeout(Duration duration) throws RemoteException;

    Duration getDailyLogTimeout() throws RemoteException;

    RemoteData runQuery(String query) throws RemoteException;

    void keyEvent(Key key) throws RemoteException;

    void setFiscalPrinterRegNumber(String regNumber) throws RemoteException;

    String getProperty(String property, String node) throws RemoteException;

    /**
     * The value is declared as Object, so any serializable type can be passed; a non-serializable
     * one fails when the call is marshalled.
     */
    void setProperty(String property, String node, Object value) throws RemoteException;

    void setBankProvider(String value) throws RemoteException;

    void setRoundType(String value) throws RemoteException;

    void setUserDivisionMode(boolean value) throws RemoteException;

    boolean isUserDivisionMode() throws RemoteException;

    /**
     * The params are a varargs array and travel as an ordinary serialized array.
     */
    void showStatus(StatusItem item, boolean temporary, String... params) throws RemoteException;

    /** A null item removes every status. */
    void removeStatus(StatusItem item) throws RemoteException;

    void clearScenariosStack() throws RemoteException;

    String getExternalLoyaltyPlugin() throws RemoteException;

    void setExternalLoyaltyPlugin(String pluginName) throws RemoteException;

}
