/*
 * Turns Windows device-change notifications into listener calls that carry a WindowsDevice and a
 * connected flag. The constructor registers a hidden window class whose window procedure is this
 * object, creates the window, and subscribes it to session notifications and USB device-interface
 * notifications; start then runs the blocking message loop that feeds callback. Device-interface
 * events and port events arrive separately: an interface event stores a WindowsDevice parsed from
 * the interface name, and a later port event attaches its port to that stored device and notifies
 * the listener. finalize undoes the registrations when the object is collected.
 */
package ru.vallera.start.windows.api;

import com.sun.jna.platform.win32.DBT;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.platform.win32.Wtsapi32;

import java.util.function.BiConsumer;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.windows.WindowsDevice;
import ru.vallera.pos.start.DeviceInfo;

public class WindowsDevicesTracker implements WinUser.WindowProc {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private final String windowClass;
    private final BiConsumer<WindowsDevice, Boolean> listener;
    private WinDef.HWND hWnd;
    private WinUser.HDEVNOTIFY hDevNotify;
    private WinDef.HMODULE hInst;
    /**
     * Holds the last device seen in a device-interface event; it persists between callbacks so
     * that a following port event can be matched to it, and each new interface event overwrites
     * it.
     */
    private WindowsDevice windowsDevice;

    /**
     * Any failure during setup is logged and swallowed, which can leave handles null; start then
     * does nothing when hWnd is null, and finalize skips cleanup unless all three handles are set.
     */
    public WindowsDevicesTracker(@NotNull BiConsumer<WindowsDevice, Boolean> listener) {
        this.listener = listener;
        this.windowClass = getClass().getSimpleName();

        try {
            hInst = Kernel32.INSTANCE.GetModuleHandle("");
            WinUser.WNDCLASSEX wClass = new WinUser.WNDCLASSEX();
            wClass.hInstance = hInst;
            // Because the window procedure is this object, every message dispatched to the window
            // is handled by callback.
            wClass.lpfnWndProc = this;
            wClass.lpszClassName = windowClass;
            // Регистрируем класс окна
            User32.INSTANCE.RegisterClassEx(wClass);
            // Создаем пустое окно (8 = WS_EX_TOPMOST)
            hWnd = User32.INSTANCE.CreateWindowEx(8, windowClass, DeviceInfo.getInfo().getVikiDevice().getModelID(), 0, 0, 0, 0, 0, null, null, hInst, null);
            log.debug("Windows devices manager connector successfully created");

            // Будем следить только за Active session
            Wtsapi32.INSTANCE.WTSRegisterSessionNotification(hWnd, 0);

            // Limits device notifications to USB device interfaces; Win32 requires dbcc_size to
            // hold the structure's size.
            DBT.DEV_BROADCAST_DEVICEINTERFACE notificationFilter = new DBT.DEV_BROADCAST_DEVICEINTERFACE();
            notificationFilter.dbcc_size = notificationFilter.size();
            notificationFilter.dbcc_devicetype = DBT.DBT_DEVTYP_DEVICEINTERFACE;
            notificationFilter.dbcc_classguid = DBT.GUID_DEVINTERFACE_USB_DEVICE;

            // Регистрируем прослушиватель USB устройств
            hDevNotify = User32.INSTANCE.RegisterDeviceNotification(hWnd, notificationFilter, 0);
            // A null handle means registration failed; only success is logged, and construction
            // continues in either case.
            if(hDevNotify != null) {
                log.debug("Devices manager notification listener successfully registered");
            }
        } catch (Exception e) {
            log.error("Can't subscribe to the Windows device manager. {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Runs on the garbage collector's finalizer thread at an unspecified time, or not at all, so
     * the window and the notifications stay registered at least as long as the object is
     * reachable.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // Cleanup needs all three handles; if only the notification registration failed, the
            // window and its class are left in place.
            if(hDevNotify != null && hInst != null && hWnd != null) {
                // Отписываемся от слушания
                User32.INSTANCE.UnregisterDeviceNotification(hDevNotify);
                // Отписываемся от слушания
                Wtsapi32.INSTANCE.WTSUnRegisterSessionNotification(hWnd);
                // Отрегистрируем класс
                User32.INSTANCE.UnregisterClass(windowClass, hInst);
                // Убираем пустое окно
                User32.INSTANCE.DestroyWindow(hWnd);
                log.debug("Devices manager notification listener successfully unregistered. Windows devices connector closed");
            }
        } catch (Exception e) {
            log.error("Can't unsubscribe from the Windows device manager. {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage());
        } finally {
            super.finalize();
        }
    }

    /**
     * Win32 delivers a window's messages only to the thread that created the window, so this must
     * run on the thread that called the constructor, and it blocks that thread while the loop
     * runs.
     */
    public void start() {
        // Будем крутить, пока окно живо
        try {
            if (hWnd != null) {
                WinUser.MSG msg = new WinUser.MSG();
                log.debug("Devices manager notification successfully started");
                // Loops while GetMessage returns nonzero, retrieving only messages for this
                // window; each message is translated and then dispatched to callback.
                while (User32.INSTANCE.GetMessage(msg, hWnd, 0, 0) != 0) {
                    User32.INSTANCE.TranslateMessage(msg);
                    User32.INSTANCE.DispatchMessage(msg);
                }
            }
        } catch (Exception e) {
            log.error("Can't start listen Windows device manager events. {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage());
        }
    }

    @Override
    public WinDef.LRESULT callback(WinDef.HWND hwnd, int uMsg, WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
        try {
            switch (uMsg) {
                case 1: // WM_CREATE
                case 689: // WM_WTSSESSION_CHANGE
                    return new WinDef.LRESULT(0);
                case 2: // WM_DESTROY
                    User32.INSTANCE.PostQuitMessage(0);
                    return new WinDef.LRESULT(0);
                case 537: // WM_DEVICECHANGE
                    WinDef.LRESULT lResult = onDeviceChange(wParam, lParam);
                    // The shown onDeviceChange never returns null; the DefWindowProc fallback
                    // applies only when an overriding method returns null.
                    return (lResult != null) ? lResult : User32.INSTANCE.DefWindowProc(hwnd, uMsg, wParam, lParam);
                default:
                    return User32.INSTANCE.DefWindowProc(hwnd, uMsg, wParam, lParam);
            }
        } catch (Exception e) {
            log.error("Can't callback({}, {}, {}, {}). {}.Message is '{}'", hwnd, uMsg, wParam, lParam, e.getClass().getSimpleName(), e.getMessage());
            return new WinDef.LRESULT(0);
        }
    }

    /**
     * Handles only arrivals and completed removals; every other device-change code, and any
     * exception, falls through to a result of 1.
     */
    protected WinDef.LRESULT onDeviceChange(WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
        try {
            switch (wParam.intValue()) {
                case DBT.DBT_DEVICEARRIVAL:
                    return onDeviceChangeArrival(lParam);
                case DBT.DBT_DEVICEREMOVECOMPLETE:
                    return onDeviceChangeRemoveComplete(lParam);
                default:
                    break;
            }
        } catch (Exception e) {
            log.error("Can't onDeviceChange({}, {}). {}.Message is '{}'", wParam, lParam, e.getClass().getSimpleName(), e.getMessage());
        }
        return new WinDef.LRESULT(1);
    }

    /**
     * Указывает, что новое устройство пытается подключиться
     */
    protected WinDef.LRESULT onDeviceChangeArrival(WinDef.LPARAM lParam) {
        return onDeviceChangeArrivalOrRemoveComplete(lParam, true);
    }

    /**
     * Указывает, что устройство было отключено.
     */
    protected WinDef.LRESULT onDeviceChangeRemoveComplete(WinDef.LPARAM lParam) {
        return onDeviceChangeArrivalOrRemoveComplete(lParam, false);
    }

    /**
     * Both handlers share this path; connected is true for an arrival and false for a removal, and
     * it only steers the log text and the listener flag.
     */
    protected WinDef.LRESULT onDeviceChangeArrivalOrRemoveComplete(WinDef.LPARAM lParam, boolean connected) {
        try {
            // lParam holds the address of the broadcast header, and the header's device type
            // decides which full structure is read at that same pointer.
            DBT.DEV_BROADCAST_HDR bhdr = new DBT.DEV_BROADCAST_HDR(lParam.longValue());
            if(bhdr.dbch_devicetype == DBT.DBT_DEVTYP_DEVICEINTERFACE) {
                // Это событие физического подключения или отключения устройства
                final DBT.DEV_BROADCAST_DEVICEINTERFACE bdif = new DBT.DEV_BROADCAST_DEVICEINTERFACE(bhdr.getPointer());
                // Splits the interface name on "#", so a name of the form "A#B#C#D" gives four
                // parts to the WindowsDevice constructor; the listener is not called at this
                // point.
                windowsDevice = new WindowsDevice(bdif.getDbcc_name().split("#"));
            } else if(bhdr.dbch_devicetype == DBT.DBT_DEVTYP_PORT) {
                // Это событие подключения или отключения устройства на порту
                DBT.DEV_BROADCAST_PORT bpt = new DBT.DEV_BROADCAST_PORT(bhdr.getPointer());
                // trimToNull turns an empty or blank port name into null, and that event is then
                // skipped.
                String port = StringUtils.trimToNull(bpt.getDbcpName());
                if(port != null) {
                    // With no earlier device-interface event there is no device to attach the port
                    // to, so the event is only logged.
                    if(windowsDevice != null) {
                        // Changes the stored device in place, so later port events pass the same
                        // instance to the listener until the next interface event replaces it.
                        windowsDevice.setPort(port);
                        log.debug("{} (ProductID: {}, VendorId: {}) has {} the port {}",
                                windowsDevice.getName(), windowsDevice.getProductId(), windowsDevice.getVendorId(),
                                BooleanUtils.toString(connected, "connected on", "disconnected from"), windowsDevice.getPort());
                        listener.accept(windowsDevice, connected);
                    } else {
                        log.debug("Device has {} the port {}",
                                BooleanUtils.toString(connected, "connected on", "disconnected from"), port);
                    }
                }
            } // Остальное неинтересно
        } catch (Exception e) {
            log.error("Can't onDeviceChangeArrivalOrRemoveComplete({}, {}). {}.Message is '{}'", lParam, connected, e.getClass().getSimpleName(), e.getMessage());
        }
        // Returns 1 for every device-change message that reaches this point, whichever branch ran.
        return new WinDef.LRESULT(1);
    }
}
