/*
 * Callbacks that USBHandler's broadcast receiver and permission checks invoke on USB events.
 */
package in.co.valnovo.innait.dsc.pkcs11.USBHandler;

public interface USBPermissionListener {
    void onPermissionGranted();
    void onPermissionDenied();
    void onDeviceAttached();
    void onDeviceDetached();

    void onNoDeviceFound();
}
