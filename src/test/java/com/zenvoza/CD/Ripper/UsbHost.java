// Host side of the stand-in USB CD drive: plugs a drive with a disc of WAV files into Robolectric's USB host.
package com.zenvoza.CD.Ripper;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.robolectric.RuntimeEnvironment;
import standin.usbcd.UsbCdDrive;

public final class UsbHost {
    public static UsbDevice device;

    /** Plugs in a CD drive (mass storage, SCSI, Bulk-Only) holding one track per WAV file; not yet permitted. */
    public static UsbCdDrive attach(File... wavFiles) throws IOException {
        UsbCdDrive drive = new UsbCdDrive(wavFiles);
        UsbInterface usbInterface = new UsbInterface(0, 0, "CD", 8, 6, 80);
        usbInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Stand-in", "USB CD drive", "1.00",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbCdDrive.attach(device.getDeviceName(), drive);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        return drive;
    }

    /** The user answers the permission dialog with OK. */
    public static void grant() {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
    }

    private static UsbManager usbManager() {
        return RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    }

    /** Writes frames of 16-bit 44.1 kHz stereo PCM (left = frame number, right = its negative). */
    public static File writeWav(File file, int frames) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + frames * 4));
            out.writeBytes("WAVEfmt ");
            for (int v : new int[] {16, 0x20001, 44100, 44100 * 4, 0x100004})
                out.writeInt(Integer.reverseBytes(v));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(frames * 4));
            for (int i = 0; i < frames; i++) {
                out.writeShort(Short.reverseBytes((short) i));
                out.writeShort(Short.reverseBytes((short) -i));
            }
        }
        return file;
    }
}
