/*
 * Keeps one process-wide registry of opened USB devices and moves bytes to and from them with bulk
 * transfers. Each device is reached by a handle, which is its position in a shared list. Callers
 * first list candidate devices by vendor id and a key: the serial once permission is granted,
 * otherwise the product or device name. They then open one, through init for a HID interface or
 * openCCIDInterface for a smart card interface, and read and write by handle or key. Opening a
 * device that lacks permission asks the system for it and returns a pending code; the broadcast
 * receiver reports the answer, attach and detach to the listener and drops detached devices from
 * the list. One reentrant lock guards the list, and reads copy what they need so the transfer runs
 * outside it.
 */
package in.co.valnovo.innait.dsc.pkcs11.USBHandler;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import androidx.core.content.ContextCompat;

public class USBHandler {
    /**
     * Set once by getInstance(Context); the no-argument getInstance returns null until then.
     */
    private static USBHandler instance;
    private static final String TAG = "USBHandler";
    /**
     * Action of the permission broadcast; requestPermission sends it and the receiver filters for
     * it.
     */
    private static final String ACTION_USB_PERMISSION = "com.innaitdsc.USB_PERMISSION";

    // USB Class Codes
    private static final int USB_CLASS_CCID = 0x0B; // 11 - Smart Card / CCID

    // Constants
    private static final int USB_READ_TIMEOUT = 60000; // 60 seconds
    /**
     * write keeps the lock held for the whole transfer, so this bounds how long other callers wait
     * on it.
     */
    private static final int USB_WRITE_TIMEOUT = 1000; // 1 second

    // Error Codes
    private static final int PB_NO_DEVICE_FOUND = -1;
    private static final int PB_UNABLE_TO_OPEN_DEVICE = -2;
    private static final int PB_INVALID_HANDLE = -3;
    /**
     * Positive so it stands apart from the negative error codes.
     */
    public static final int PB_PERMISSION_PENDING = 1;

    private final Context context;
    private final UsbManager usbManager;
    /**
     * Reentrant because public methods that hold it call helpers such as findDeviceBySerial and
     * removeDevice, which lock it again.
     */
    private final ReentrantLock mutex = new ReentrantLock();
    /**
     * Handles are indices into this list, so removing an entry shifts the handle of every later
     * entry; entries closed by closeDevice stay in place with a null connection.
     */
    private final List<UsbDeviceInfo> deviceList = new ArrayList<>();

    private USBPermissionListener usbListener;
    /**
     * Set when a check method asks for permission, cleared by any permission result, attach or
     * detach, or by a later check that finds permission granted; it stops repeated prompts while
     * one is open.
     */
    private boolean permissionRequested = false;
    /**
     * interfaceNumber is what initDevice matches HID interfaces against; a negative value accepts
     * any.
     */
    private int vendorId, productId, interfaceNumber;

    /**
     * One opened device: its connection, claimed interface and the IN and OUT endpoints used for
     * transfers, plus the key it is looked up by (serialNumber) and its system device name (path),
     * which detach matches on.
     */
    public static class UsbDeviceInfo {
        UsbDevice device;
        UsbDeviceConnection connection;
        UsbEndpoint endpointIn;
        UsbEndpoint endpointOut;
        UsbInterface usbInterface;
        String serialNumber;
        String path;

        int pid;
    }

    /**
     * Synchronized so concurrent first calls build only one instance, which also registers the
     * broadcast receiver once.
     */
    public static synchronized USBHandler getInstance(Context context) {
        if (instance == null) {
            instance = new USBHandler(context);
        }
        return instance;
    }

    public static synchronized USBHandler getInstance() {
        return instance;
    }

    // --- Private Helpers ---

    private USBHandler(Context context) {
        // Holding the application context rather than the caller's keeps the singleton from
        // retaining a shorter-lived context such as an Activity.
        this.context = context.getApplicationContext();
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        registerReceiver();
    }

    /**
     * Close a USB device connection and release resources
     */
    private void closeDeviceInfo(UsbDeviceInfo device) {
        // Releases the interface before closing, and nulls the connection so later reads and
        // writes see the entry as closed; the entry itself stays in any list it is in.
        if (device.connection != null) {
            if (device.usbInterface != null) {
                device.connection.releaseInterface(device.usbInterface);
            }
            device.connection.close();
            device.connection = null;
        }
    }

    /**
     * Returns the first entry whose key equals serialNumber; a null argument matches nothing
     * because equals is called on the stored key.
     */
    private UsbDeviceInfo findDeviceBySerial(String serialNumber) {
        mutex.lock();
        try {
            for (UsbDeviceInfo device : deviceList) {
                if (device.serialNumber.equals(serialNumber)) {
                    return device;
                }
            }
        } finally {
            mutex.unlock();
        }
        return null;
    }

    /**
     * Same search as findDeviceBySerial, but returns the list position, used as a handle, or -1.
     */
    private int findHandleBySerial(String serialNumber) {
        mutex.lock();
        try {
            for (int i = 0; i < deviceList.size(); i++) {
                if (deviceList.get(i).serialNumber.equals(serialNumber)) {
                    return i;
                }
            }
        } finally {
            mutex.unlock();
        }
        return -1;
    }

    /**
     * Key used to list and match devices: the serial only when permission is held and it is
     * non-empty, else the product name, else the system device name. A device without permission
     * is therefore listed under its product name, and under its serial once permission is granted.
     */
    private String getDeviceSerialSafe(UsbDevice device) {
        try {
            if (usbManager.hasPermission(device)) {
                String sn = device.getSerialNumber();
                if (sn != null && !sn.isEmpty())
                    return sn;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "No permission for serial number");
        }

        String productName = device.getProductName();
        return productName != null ? productName : device.getDeviceName();
    }

    /**
     * True when key is the device's key now (sn) or the one it was listed under before permission
     * made its serial readable.
     */
    private boolean isKeyOf(UsbDevice device, String key, String sn) {
        // Both forms are tested, so a key taken from a listing made before the grant still matches
        // after the serial becomes readable.
        String productName = device.getProductName();
        return key.equals(sn) || key.equals(productName != null ? productName : device.getDeviceName());
    }

    /**
     * Initialize a USB device connection and find its HID interface
     */
    private int initDevice(UsbDevice device, String serial) {
        // Does not take the lock; init calls it while holding it. Returns 0 on success and appends
        // the entry at the end of deviceList.
        UsbDeviceInfo deviceInfo = new UsbDeviceInfo();
        deviceInfo.device = device;
        deviceInfo.serialNumber = serial;
        deviceInfo.path = device.getDeviceName();
        deviceInfo.pid = device.getProductId();

        // Every failure after this point closes the connection before returning, so no open
        // connection is left behind.
        deviceInfo.connection = usbManager.openDevice(device);
        if (deviceInfo.connection == null) {
            return PB_UNABLE_TO_OPEN_DEVICE;
        }

        UsbInterface foundIntf = null;
        // Look for a HID interface, matching the configured interface id if one is set.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                // A negative interfaceNumber takes the first HID interface; otherwise only the one
                // whose id matches is taken.
                if (interfaceNumber < 0 || intf.getId() == interfaceNumber) {
                    foundIntf = intf;
                    break;
                }
            }
        }

        if (foundIntf == null) {
            deviceInfo.connection.close();
            return PB_UNABLE_TO_OPEN_DEVICE;
        }

        deviceInfo.usbInterface = foundIntf;
        // force=true detaches any kernel driver bound to the interface so this app can claim it.
        if (!deviceInfo.connection.claimInterface(deviceInfo.usbInterface, true)) {
            deviceInfo.connection.close();
            return PB_UNABLE_TO_OPEN_DEVICE;
        }

        // Find IN/OUT endpoints
        for (int i = 0; i < foundIntf.getEndpointCount(); i++) {
            UsbEndpoint ep = foundIntf.getEndpoint(i);
            // Bulk and interrupt endpoints both count; if several share a direction, the last one
            // found wins.
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK ||
                    ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    deviceInfo.endpointIn = ep;
                } else {
                    deviceInfo.endpointOut = ep;
                }
            }
        }

        // Both directions are needed for read and write, so a one-way interface is rejected.
        if (deviceInfo.endpointIn == null || deviceInfo.endpointOut == null) {
            closeDeviceInfo(deviceInfo);
            return PB_UNABLE_TO_OPEN_DEVICE;
        }

        deviceList.add(deviceInfo);
        return 0;
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            // permissionRequested is cleared for either answer so a later check can prompt again.
            if (ACTION_USB_PERMISSION.equals(action)) {
                permissionRequested = false;
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Log.d(TAG, "Permission granted");
                    if (usbListener != null)
                        usbListener.onPermissionGranted();
                } else {
                    Log.e(TAG, "Permission denied");
                    if (usbListener != null)
                        usbListener.onPermissionDenied();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                permissionRequested = false;
                if (usbListener != null)
                    usbListener.onDeviceAttached();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Detach removes the entry by device name, closing it and shifting later handles
                // down.
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null)
                    removeDevice(device.getDeviceName());
                permissionRequested = false;
                if (usbListener != null)
                    usbListener.onDeviceDetached();
            }
        }
    };

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Android 13+ (API 33) requires an explicit exported flag
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // ContextCompat accepts the same not-exported flag on older versions.
            ContextCompat.registerReceiver(context, usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Only the first entry with this path is closed and removed.
     */
    private void removeDevice(String path) {
        mutex.lock();
        try {
            for (int i = 0; i < deviceList.size(); i++) {
                if (deviceList.get(i).path.equals(path)) {
                    closeDeviceInfo(deviceList.get(i));
                    deviceList.remove(i);
                    break;
                }
            }
        } finally {
            mutex.unlock();
        }
    }

    // --- Public API Methods ---

    public void deinit() {
        // Closes every entry and empties the list, so all earlier handles become invalid; the
        // receiver stays registered until unregister.
        mutex.lock();
        try {
            for (UsbDeviceInfo device : deviceList) {
                closeDeviceInfo(device);
            }
            deviceList.clear();
        } finally {
            mutex.unlock();
        }
    }

    /**
     * Lists keys of attached devices with vendor vid that expose a smart card interface. Each
     * device is checked once, and duplicate keys, such as two unpermitted devices with the same
     * product name, are reported once.
     */
    public List<String> getCCIDDeviceList(int vid) {
        ArrayList<String> serials = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() != vid)
                continue;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == USB_CLASS_CCID) {
                    String serialData = getDeviceSerialSafe(device);
                    if (serialData != null && !serials.contains(serialData)) {
                        serials.add(serialData);
                    }
                    break;
                }
            }
        }
        return serials;
    }

    /**
     * Returns the handle (list position) of the entry keyed serialNumber, or PB_NO_DEVICE_FOUND.
     */
    public int getChannelId(String serialNumber) {
        mutex.lock();
        try {
            UsbDeviceInfo device = findDeviceBySerial(serialNumber);
            if (device == null) {
                Log.w(TAG, "Device not found: " + serialNumber);
                return PB_NO_DEVICE_FOUND;
            }
            int index = deviceList.indexOf(device);
            Log.d(TAG, "getChannelId(" + serialNumber + ") = " + index);
            return index;
        } finally {
            mutex.unlock();
        }
    }

    /**
     * vids, pids and intfClasses are parallel arrays scanned up to count or vids.length, whichever
     * is smaller. An entry matches a device with that vendor and product id that has an interface
     * whose id (getId) equals intfClasses[i]. Example: count 2 with a vids array of length 1
     * checks only index 0.
     */
    public List<String> getConnectedDeviceList(int[] vids, int[] pids, int[] intfClasses, int count) {
        ArrayList<String> serials = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < count && i < vids.length; i++) {
                if (device.getVendorId() == vids[i] && device.getProductId() == pids[i]) {
                    for (int j = 0; j < device.getInterfaceCount(); j++) {
                        if (device.getInterface(j).getId() == intfClasses[i]) {
                            String sn = getDeviceSerialSafe(device);
                            if (sn != null && !serials.contains(sn))
                                serials.add(sn);
                            break;
                        }
                    }
                }
            }
        }
        return serials;
    }

    /**
     * Returns the key of the entry at handle, or an empty string for an out-of-range handle.
     */
    public String getSerialByHandle(int handle) {
        mutex.lock();
        try {
            if (handle < 0 || handle >= deviceList.size())
                return "";
            return deviceList.get(handle).serialNumber;
        } finally {
            mutex.unlock();
        }
    }

    /**
     * Checks the first attached device with this vendor and product id: 1 if permitted, 0 if not,
     * -1 if none is attached.
     */
    public int hasPermission(int vid, int pid) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vid && device.getProductId() == pid) {
                return usbManager.hasPermission(device) ? 1 : 0;
            }
        }
        return -1;
    }

    /**
     * Records the ids, then opens the first matching device whose key, or the key it had before
     * permission, equals serial. A null or empty serial matches any device.
     */
    public int init(int vid, int pid, int interfaceNum, String serial) {
        mutex.lock();
        try {
            // The ids are stored before the search so initDevice sees this interfaceNum.
            this.vendorId = vid;
            this.productId = pid;
            this.interfaceNumber = interfaceNum;

            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (device.getVendorId() == vid && device.getProductId() == pid) {
                    // Permission is checked before the key filter, so the first device with these
                    // ids that lacks permission triggers a request and ends the call, even if its
                    // key would not match.
                    if (!usbManager.hasPermission(device)) {
                        requestPermission(vid, pid);
                        return PB_PERMISSION_PENDING;
                    }

                    String deviceSerial = getDeviceSerialSafe(device);
                    if (serial == null || serial.isEmpty() || isKeyOf(device, serial, deviceSerial)) {
                        // Drops any earlier entry for the same device so it is not listed twice.
                        removeDevice(device.getDeviceName()); // Clean up existing handle
                        int status = initDevice(device, deviceSerial);
                        // On failure the loop goes on to the next matching device; success returns
                        // 0, not the handle, which getChannelId gives.
                        if(status == 0) return status;
                    }
                }
            }
        } finally {
            mutex.unlock();
        }
        return PB_NO_DEVICE_FOUND;
    }

    /**
     * Open a smart card CCID interface for device communication
     */
    public int openCCIDInterface(int vid, String serialNumber) {
        // Unlike init, the key filter runs before the permission check, so only a matching device
        // can trigger a permission request. Returns the new handle (its list position) on success,
        // -3 when the claim fails and -4 when bulk endpoints are missing.
        mutex.lock();
        try {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (device.getVendorId() != vid)
                    continue;

                String sn = getDeviceSerialSafe(device);
                if (serialNumber != null && !serialNumber.isEmpty() && !isKeyOf(device, serialNumber, sn)) {
                    continue;
                }

                // Check USB permission; auto-request if needed
                if (!usbManager.hasPermission(device)) {
                    requestPermission(device.getVendorId(), device.getProductId());
                    return PB_PERMISSION_PENDING;
                }

                // Find CCID interface (class 0x0B)
                UsbInterface intf = null;
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface candidate = device.getInterface(i);
                    if (candidate.getInterfaceClass() == USB_CLASS_CCID) {
                        intf = candidate;
                        break;
                    }
                }
                // A device with the vendor id but no smart card interface is skipped, and the
                // search continues.
                if (intf == null)
                    continue;

                // Clean up any existing connection for this device
                removeDevice(device.getDeviceName());

                UsbDeviceInfo deviceInfo = new UsbDeviceInfo();
                deviceInfo.device = device;
                // Stores an empty key when none could be read, so findDeviceBySerial never meets a
                // null key for this entry.
                deviceInfo.serialNumber = sn != null ? sn : "";
                deviceInfo.path = device.getDeviceName();
                deviceInfo.pid = device.getProductId();

                deviceInfo.connection = usbManager.openDevice(device);
                if (deviceInfo.connection == null) {
                    Log.e(TAG, "openCCIDInterface: openDevice returned null");
                    return PB_UNABLE_TO_OPEN_DEVICE;
                }

                deviceInfo.usbInterface = intf;
                if (!deviceInfo.connection.claimInterface(intf, true)) {
                    Log.e(TAG, "openCCIDInterface: claimInterface failed");
                    deviceInfo.connection.close();
                    return -3;
                }

                // Find bulk IN/OUT endpoints
                for (int i = 0; i < intf.getEndpointCount(); i++) {
                    UsbEndpoint ep = intf.getEndpoint(i);
                    // Only bulk endpoints are taken here, unlike initDevice, which also accepts
                    // interrupt ones.
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            deviceInfo.endpointIn = ep;
                        } else {
                            deviceInfo.endpointOut = ep;
                        }
                    }
                }

                if (deviceInfo.endpointIn == null || deviceInfo.endpointOut == null) {
                    Log.e(TAG, "openCCIDInterface: bulk IN/OUT endpoints not found");
                    deviceInfo.connection.releaseInterface(intf);
                    deviceInfo.connection.close();
                    return -4;
                }

                deviceList.add(deviceInfo);
                // The entry was just appended, so its position is the last index.
                int handle = deviceList.size() - 1;
                Log.d(TAG, "openCCIDInterface: handle=" + handle + " serial=" + deviceInfo.serialNumber);
                return handle;
            }
        } finally {
            mutex.unlock();
        }
        return PB_NO_DEVICE_FOUND;
    }

    /**
     * Closes the connection but keeps the entry, so its handle and those after it stay valid and
     * openDevice can reopen it.
     */
    public void closeDevice(int handle) {
        mutex.lock();
        try {
            if (handle >= 0 && handle < deviceList.size()) {
                UsbDeviceInfo dev = deviceList.get(handle);
                if (dev.connection != null) {
                    if (dev.usbInterface != null) {
                        dev.connection.releaseInterface(dev.usbInterface);
                    }
                    dev.connection.close();
                    dev.connection = null;
                }
                Log.d(TAG, "Device closed by handle: " + handle);
            } else {
                Log.w(TAG, "Invalid handle: " + handle);
            }
        } finally {
            mutex.unlock();
        }
    }

    /**
     * Same as closeDevice(int) for the entry keyed serialNumber; an unknown key or an already
     * closed entry is ignored.
     */
    public void closeDevice(String serialNumber) {
        mutex.lock();
        try {
            UsbDeviceInfo device = findDeviceBySerial(serialNumber);
            if (device != null && device.connection != null) {
                if (device.usbInterface != null) {
                    device.connection.releaseInterface(device.usbInterface);
                }
                device.connection.close();
                device.connection = null;
                Log.d(TAG, "Device closed by serial: " + serialNumber);
            }
        } finally {
            mutex.unlock();
        }
    }

    /**
     * Returns the handle of an existing entry, reopening its connection in place if closeDevice
     * closed it. It never creates an entry, so init or openCCIDInterface must have added one.
     */
    public int openDevice(String serialNumber) {
        mutex.lock();
        try {
            UsbDeviceInfo device = null;
            int handle = -1;

            // Empty serial number: allow access to an already-open device
            Log.d(TAG, "openDevice called with serialNumber: '" + serialNumber + "'");
            if (serialNumber == null || serialNumber.isEmpty()) {
                // Just return the first registered device (for already-open case)
                Log.d(TAG, "Empty serial number, checking for already-open device");
                if (deviceList.size() > 0) {
                    // With no key, the entry at handle 0 is used.
                    device = deviceList.get(0);
                    handle = 0;
                }
            } else {
                // Find device by serial number match
                device = findDeviceBySerial(serialNumber);
                if (device != null) {
                    handle = deviceList.indexOf(device);
                }
            }

            if (device == null) {
                Log.e(TAG, "Device not found: " + serialNumber);
                return PB_NO_DEVICE_FOUND;
            }

            // Reopen and reclaim the interface in place instead of recreating the entry
            if (device.connection == null) {
                Log.d(TAG, "Connection is null, opening device...");
                device.connection = usbManager.openDevice(device.device);
                if (device.connection == null) {
                    Log.e(TAG, "Failed to open device - usbManager.openDevice returned null");
                    return PB_UNABLE_TO_OPEN_DEVICE;
                }

                // Claim the stored interface
                if (!device.connection.claimInterface(device.usbInterface, true)) {
                    Log.e(TAG, "Failed to claim interface");
                    device.connection.close();
                    device.connection = null;
                    return -3;
                }
                Log.d(TAG, "Device opened successfully, handle=" + handle);
            } else {
                Log.d(TAG, "Device already open, returning handle=" + handle);
                // Connection already open - just return the handle
            }

            return handle;

        } catch (Exception e) {
            Log.e(TAG, "Exception in openDevice", e);
            return -5; // Custom error: Exception
        } finally {
            mutex.unlock();
        }
    }

    /**
     * Returns the byte count from bulkTransfer, or a negative value on failure or timeout. It
     * blocks up to 60 seconds, without holding the lock, so a detach can still close the device.
     */
    public int read(int handle, byte[] data) {
        return readWithTimeout(handle, data, USB_READ_TIMEOUT);
    }

    /**
     * Copies the connection and endpoint under the lock, then transfers with those copies after
     * releasing it. A negative handle, an out-of-range handle or a closed entry gives
     * PB_INVALID_HANDLE.
     */
    public int readWithTimeout(int handle, byte[] buffer, int timeout) {
        UsbDeviceConnection connection;
        UsbEndpoint endpointIn;
        mutex.lock();
        try {
            if (handle < 0 || handle >= deviceList.size())
                return PB_INVALID_HANDLE;

            UsbDeviceInfo device = deviceList.get(handle);
            if (device.connection == null || device.endpointIn == null)
                return PB_INVALID_HANDLE;
            connection = device.connection;
            endpointIn = device.endpointIn;
        } finally {
            mutex.unlock();
        }
        // The whole buffer length is requested; the return is the number of bytes actually read.
        return connection.bulkTransfer(endpointIn, buffer, buffer.length, timeout);
    }

    /**
     * Looks up the handle by key, then reads with the 60-second timeout.
     */
    public int read(byte[] data, String serialNumber) {
        int handle = findHandleBySerial(serialNumber);
        return (handle < 0) ? PB_INVALID_HANDLE : read(handle, data);
    }

    /**
     * Unlike reads, the transfer runs while the lock is held, for up to USB_WRITE_TIMEOUT; returns
     * bytes written or a negative value.
     */
    public int write(int handle, byte[] data) {
        mutex.lock();
        try {
            if (handle < 0 || handle >= deviceList.size())
                return PB_INVALID_HANDLE;
            UsbDeviceInfo dev = deviceList.get(handle);
            if (dev.connection == null || dev.endpointOut == null)
                return PB_INVALID_HANDLE;
            return dev.connection.bulkTransfer(dev.endpointOut, data, data.length, USB_WRITE_TIMEOUT);
        } finally {
            mutex.unlock();
        }
    }

    /**
     * Looks up the handle by key, then writes through write(int, byte[]).
     */
    public int write(byte[] data, String serialNumber) {
        int handle = findHandleBySerial(serialNumber);
        return (handle < 0) ? PB_INVALID_HANDLE : write(handle, data);
    }

    /**
     * Asks the system for permission on the first attached device with these ids; the answer
     * arrives as an ACTION_USB_PERMISSION broadcast handled by usbReceiver. Only logs when no such
     * device is attached.
     */
    public void requestPermission(int vendorId, int productId) {
        UsbDevice usbDevice = null;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                usbDevice = device;
                break;
            }
        }

        if (usbDevice == null) {
            Log.e(TAG, "No device found");
            return;
        }

        Intent usbIntent = new Intent(ACTION_USB_PERMISSION);
        // Deliver the permission result only to this app
        usbIntent.setPackage(context.getPackageName());

        // From API 31 a mutability flag is required; the mutable form lets the system add the
        // device and granted extras that onReceive reads.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, usbIntent, flags);
        usbManager.requestPermission(usbDevice, pi);
    }

    /**
     * Stores the ids without opening anything; init overwrites them with its own arguments.
     */
    public void setDeviceIds(int vId, int pId, int iIntf) {
        this.vendorId = vId;
        this.productId = pId;
        this.interfaceNumber = iIntf;
    }

    /**
     * Receiver callbacks run on the main thread by default and test for null, so the listener may
     * be left unset.
     */
    public void setUSBListener(USBPermissionListener listener) {
        this.usbListener = listener;
    }

    public void checkAndRequestPermission() {
        // Shadows the field deviceList; this is the system's map of attached devices, keyed by
        // device name.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList.isEmpty()) {
            Log.d(TAG, "No USB device found");
            if (usbListener != null)
                usbListener.onNoDeviceFound();
            return;
        }

        // Takes whichever device the map yields first; HashMap order is not defined, so with
        // several devices the choice is arbitrary.
        UsbDevice usbDevice = deviceList.values().iterator().next();
        if (usbManager.hasPermission(usbDevice)) {
            Log.d(TAG, "Permission already granted");
            permissionRequested = false; // Reset state
            if (usbListener != null)
                usbListener.onPermissionGranted();
        } else if (!permissionRequested) {
            // Only request if we haven't already asked
            permissionRequested = true;
            Log.d(TAG, "Requesting USB permission");
            requestPermission(usbDevice.getVendorId(), usbDevice.getProductId());
        }
    }

    /**
     * Same flow as the no-argument form, but for the first device with these ids.
     */
    public void checkAndRequestPermission(int vendorId, int productId) {
        // Find specific device matching VID & PID
        UsbDevice usbDevice = null;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                usbDevice = device;
                break;
            }
        }

        if (usbDevice == null) {
            Log.d(TAG, "No matching USB device found");
            if (usbListener != null)
                usbListener.onNoDeviceFound();
            return;
        }

        if (usbManager.hasPermission(usbDevice)) {
            Log.d(TAG, "Permission already granted");
            permissionRequested = false; // Reset state
            if (usbListener != null)
                usbListener.onPermissionGranted();
        } else if (!permissionRequested) {
            // Only request if we haven't already asked
            permissionRequested = true;
            Log.d(TAG, "Requesting USB permission");
            requestPermission(vendorId, productId);
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, so a
     * second call only logs.
     */
    public void unregister() {
        try {
            context.unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Receiver already unregistered");
        }
    }
}
