/*
 * Stand-in for the B4A USB library's UsbDeviceConnectionWrapper and its UsbRequestWrapper over
 * Android's UsbDeviceConnection and UsbRequest. Written from the calls cdda makes. Queued requests
 * carry their bytes to and from the stand-in drive attached to the opened device
 * (standin.usbcd.UsbCdDrive); each completion is raised on the main thread as
 * <eventName>_newdata(request, inOrOut) while the connection is listening.
 */
package anywheresoftware.b4a.objects.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import standin.usbcd.UsbCdDrive;

import java.util.ArrayDeque;

public class UsbDeviceConnectionWrapper extends AbsObjectWrapper<UsbDeviceConnection> {
    String deviceName;
    private BA ba;
    private String eventName;
    private boolean listening, posted;
    private final ArrayDeque<UsbRequest> waitingIn = new ArrayDeque<UsbRequest>();
    private final ArrayDeque<UsbRequest> completed = new ArrayDeque<UsbRequest>();

    private UsbCdDrive drive() { return deviceName == null ? null : UsbCdDrive.find(deviceName); }

    public int ControlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        UsbCdDrive drive = drive();
        if (drive != null)
            return drive.control(requestType, request, value, index);
        return getObject().controlTransfer(requestType, request, value, index, buffer, length, timeout);
    }

    /** Completions are raised as eventName_newdata, one each time listening is (re)started. */
    public void StartListening(BA ba, String eventName) {
        this.ba = ba;
        this.eventName = eventName.toLowerCase(BA.cul) + "_newdata";
        ContinueListening();
    }

    public void ContinueListening() {
        if (ba == null)
            return;
        listening = true;
        deliverLater();
    }

    public void StopListening() {
        listening = false;
        ba = null;
        completed.clear();
        waitingIn.clear();
    }

    public void CloseSynchronous() {
        StopListening();
        getObject().close();
    }

    private void deliverLater() {
        if (!listening || posted || completed.isEmpty())
            return;
        posted = true;
        BA.handler.post(new Runnable() {
            public void run() {
                posted = false;
                if (!listening || completed.isEmpty())
                    return;
                listening = false;
                UsbRequest done = completed.poll();
                UsbRequestWrapper w = new UsbRequestWrapper();
                w.setObject(done);
                boolean in = w.holder().endpoint.getDirection() == UsbConstants.USB_DIR_IN;
                ba.raiseEvent2(UsbDeviceConnectionWrapper.this, true, eventName, false, w, Boolean.valueOf(in));
            }
        });
    }

    private void complete(UsbRequest request) {
        completed.add(request);
        deliverLater();
    }

    /** Hands waiting IN requests whatever the drive has to send. */
    private void pumpIn(UsbCdDrive drive) {
        while (!waitingIn.isEmpty() && drive.hasDataIn()) {
            UsbRequest r = waitingIn.poll();
            Holder h = (Holder) r.getClientData();
            h.actualLength = drive.bulkIn(h.buffer, h.length);
            complete(r);
        }
    }

    /** What a request carries; kept in the UsbRequest's client data so it follows the request. */
    static class Holder {
        final UsbDeviceConnectionWrapper connection;
        final UsbEndpoint endpoint;
        String name = "";
        byte[] buffer;
        int length, actualLength;

        Holder(UsbDeviceConnectionWrapper connection, UsbEndpoint endpoint) {
            this.connection = connection;
            this.endpoint = endpoint;
        }
    }

    public static class UsbRequestWrapper extends AbsObjectWrapper<UsbRequest> {
        public void Initialize(UsbDeviceConnectionWrapper connection, UsbEndpoint endpoint) {
            UsbRequest request = new UsbRequest();
            if (!request.initialize(connection.getObject(), endpoint))
                throw new RuntimeException("Error initializing request.");
            request.setClientData(new Holder(connection, endpoint));
            setObject(request);
        }

        Holder holder() { return (Holder) getObject().getClientData(); }

        public void setName(String name) { holder().name = name; }

        public String getName() { return holder().name; }

        public byte[] getBuffer() { return holder().buffer; }

        /** Queues a transfer of length bytes of buffer; false if no device answers the connection. */
        public boolean Queue(byte[] buffer, int length) {
            Holder h = holder();
            UsbCdDrive drive = h.connection.drive();
            if (drive == null)
                return false;
            h.buffer = buffer;
            h.length = length;
            if (h.endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                drive.bulkOut(buffer, length);
                h.actualLength = length;
                h.connection.complete(getObject());
            } else {
                h.connection.waitingIn.add(getObject());
            }
            h.connection.pumpIn(drive);
            return true;
        }
    }
}
