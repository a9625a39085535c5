/*
 * Stand-in for the B4A USB library's UsbManagerWrapper (with its device, interface and endpoint
 * wrappers) over Android's UsbManager. Written from the calls cdda makes.
 */
package anywheresoftware.b4a.objects.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

/**
 * Wraps Android's USB service, taken from the application context in Initialize, which has to run
 * first because every other call reads the wrapped manager. GetDevices and GetEndpoint put each
 * platform object in a new wrapper. OpenDevice opens a connection, claims the given interface and
 * records the device name on the result. If the claim fails, it closes the connection and throws.
 */
public class UsbManagerWrapper extends AbsObjectWrapper<UsbManager> {

    public void Initialize() {
        setObject((UsbManager) BA.applicationContext.getSystemService(Context.USB_SERVICE));
    }

    public UsbDeviceWrapper[] GetDevices() {
        UsbDevice[] devices = getObject().getDeviceList().values().toArray(new UsbDevice[0]);
        UsbDeviceWrapper[] result = new UsbDeviceWrapper[devices.length];
        for (int i = 0; i < devices.length; i++) {
            result[i] = new UsbDeviceWrapper();
            result[i].setObject(devices[i]);
        }
        return result;
    }

    public boolean HasPermission(UsbDevice device) {
        return getObject().hasPermission(device);
    }

    /** Asks the user for access; the answer comes as a broadcast of this package's USB_PERMISSION action. */
    public void RequestPermission(UsbDevice device) {
        Context c = BA.applicationContext;
        Intent intent = new Intent(c.getPackageName() + ".USB_PERMISSION").setPackage(c.getPackageName());
        getObject().requestPermission(device, PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }

    public UsbDeviceConnectionWrapper OpenDevice(UsbDevice device, UsbInterface usbInterface, boolean forceClaim) {
        UsbDeviceConnection connection = getObject().openDevice(device);
        if (connection == null)
            throw new RuntimeException("Error opening device.");
        if (!connection.claimInterface(usbInterface, forceClaim)) {
            connection.close();
            throw new RuntimeException("Error claiming interface.");
        }
        UsbDeviceConnectionWrapper result = new UsbDeviceConnectionWrapper();
        result.setObject(connection);
        result.deviceName = device.getDeviceName();
        return result;
    }

    public static class UsbDeviceWrapper extends AbsObjectWrapper<UsbDevice> {
        public String getDeviceName() { return getObject().getDeviceName(); }

        public int getInterfaceCount() { return getObject().getInterfaceCount(); }

        public UsbInterface GetInterface(int index) { return getObject().getInterface(index); }
    }

    public static class UsbInterfaceWrapper extends AbsObjectWrapper<UsbInterface> {
        public int getInterfaceClass() { return getObject().getInterfaceClass(); }

        public int getInterfaceSubclass() { return getObject().getInterfaceSubclass(); }

        public int getInterfaceProtocol() { return getObject().getInterfaceProtocol(); }

        public int getEndpointCount() { return getObject().getEndpointCount(); }

        public UsbEndpointWrapper GetEndpoint(int index) {
            UsbEndpointWrapper result = new UsbEndpointWrapper();
            result.setObject(getObject().getEndpoint(index));
            return result;
        }
    }

    public static class UsbEndpointWrapper extends AbsObjectWrapper<UsbEndpoint> {
        public int getType() { return getObject().getType(); }

        public int getDirection() { return getObject().getDirection(); }

        public int getAddress() { return getObject().getAddress(); }
    }
}
