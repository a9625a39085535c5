/*
 * Stand-in for a USB CD drive (a device): a USB mass-storage drive speaking the Bulk-Only
 * transport with a disc made of WAV files (16-bit, 44.1 kHz, stereo PCM), one audio track each.
 * It answers the SCSI/MMC commands the ripper sends: TEST UNIT READY, START STOP UNIT, READ
 * CAPACITY, READ TOC (format 0) and READ CD; TOC and sectors are computed from the files.
 */
package standin.usbcd;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

public final class UsbCdDrive {
    public static final int SECTOR = 2352;
    private static final int CBW_SIGNATURE = 0x43425355, CSW_SIGNATURE = 0x53425355;
    private static final HashMap<String, UsbCdDrive> attached = new HashMap<String, UsbCdDrive>();

    private final File[] files;
    private final long[] dataOffset, dataLength;
    private final int[] startLba; // one more entry than tracks: the lead-out
    /** Transfers the drive has to send on bulk IN, in order (data-in phases and CSWs). */
    private final ArrayDeque<byte[]> toHost = new ArrayDeque<byte[]>();
    private int dataOutRemaining, pendingTag;
    private final ArrayList<Integer> failNext = new ArrayList<Integer>();

    public UsbCdDrive(File... wavFiles) throws IOException {
        int n = wavFiles.length;
        files = wavFiles.clone();
        dataOffset = new long[n];
        dataLength = new long[n];
        startLba = new int[n + 1];
        for (int i = 0; i < n; i++) {
            readWav(i);
            startLba[i + 1] = startLba[i] + (int) Math.max(1, (dataLength[i] + SECTOR - 1) / SECTOR);
        }
    }

    /** Attaches the drive to the USB device of that name (null detaches). */
    public static synchronized void attach(String deviceName, UsbCdDrive drive) {
        if (drive == null) attached.remove(deviceName); else attached.put(deviceName, drive);
    }

    public static synchronized UsbCdDrive find(String deviceName) { return attached.get(deviceName); }

    /** The next command with this opcode fails (CHECK CONDITION), as on a drive that is not ready yet. */
    public synchronized void failNext(int opcode) { failNext.add(opcode); }

    public int getTrackCount() { return files.length; }

    /** Start LBA of track 1..n; n + 1 gives the lead-out. */
    public int getTrackStart(int track) { return startLba[track - 1]; }

    public int getLeadOut() { return startLba[files.length]; }

    /** Finds the 'fmt ' and 'data' chunks of a RIFF WAVE file. */
    private void readWav(int i) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(files[i], "r")) {
            byte[] h = new byte[12];
            f.readFully(h);
            if (!new String(h, 0, 4, "US-ASCII").equals("RIFF") || !new String(h, 8, 4, "US-ASCII").equals("WAVE"))
                throw new IOException(files[i] + ": not a RIFF WAVE file");
            boolean fmtOk = false;
            long pos = 12, len = f.length();
            while (pos + 8 <= len) {
                byte[] c = new byte[8];
                f.seek(pos);
                f.readFully(c);
                String id = new String(c, 0, 4, "US-ASCII");
                long size = le(c, 4) & 0xFFFFFFFFL;
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[16];
                    f.readFully(fmt);
                    ByteBuffer b = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    fmtOk = b.getShort(0) == 1 && b.getShort(2) == 2 && b.getInt(4) == 44100 && b.getShort(14) == 16;
                } else if (id.equals("data")) {
                    if (!fmtOk)
                        throw new IOException(files[i] + ": not 16-bit 44.1 kHz stereo PCM");
                    dataOffset[i] = pos + 8;
                    dataLength[i] = Math.min(size, len - pos - 8);
                    return;
                }
                pos += 8 + size + (size & 1);
            }
            throw new IOException(files[i] + ": no data chunk");
        }
    }

    /** count sectors of the disc's audio from lba on (silence past a track's end). */
    public byte[] readSectors(int lba, int count) throws IOException {
        byte[] out = new byte[count * SECTOR];
        for (int s = 0; s < count; s++) {
            int t = 0;
            while (startLba[t + 1] <= lba + s) t++;
            long off = (long) (lba + s - startLba[t]) * SECTOR;
            int n = (int) Math.max(0, Math.min(SECTOR, dataLength[t] - off));
            if (n > 0) {
                try (RandomAccessFile f = new RandomAccessFile(files[t], "r")) {
                    f.seek(dataOffset[t] + off);
                    f.readFully(out, s * SECTOR, n);
                }
            }
        }
        return out;
    }

    // ---- USB side ----

    /** Control transfers: Bulk-Only Mass Storage Reset (class request 0xFF) and CLEAR FEATURE. */
    public synchronized int control(int requestType, int request, int value, int index) {
        if (requestType == 0x21 && request == 0xFF) {
            toHost.clear();
            dataOutRemaining = 0;
            return 0;
        }
        if ((requestType & 0x7F) == 0x02 && request == 0x01 && value == 0)
            return 0;
        return -1;
    }

    /** Bytes the host sends on bulk OUT: a CBW, or the data-out phase of the last one. */
    public synchronized void bulkOut(byte[] data, int length) {
        if (dataOutRemaining > 0) { // no supported command takes data out: it is taken and the command fails
            dataOutRemaining -= Math.min(length, dataOutRemaining);
            if (dataOutRemaining == 0)
                toHost.add(csw(pendingTag, 0, 1));
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(data, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        if (length != 31 || b.getInt(0) != CBW_SIGNATURE)
            return; // not a CBW: ignored
        int tag = b.getInt(4), xfer = b.getInt(8), cbLength = data[14] & 0x1F;
        boolean in = (data[12] & 0x80) != 0;
        byte[] cb = new byte[16];
        System.arraycopy(data, 15, cb, 0, Math.min(cbLength, 16));
        byte[] reply;
        try {
            reply = execute(cb);
        } catch (IOException e) {
            reply = null;
        }
        int status = reply == null ? 1 : 0;
        if (!in && xfer != 0) {
            dataOutRemaining = xfer;
            pendingTag = tag;
            return;
        }
        int sent = 0;
        if (xfer != 0) { // data-in phase, empty when the command failed
            sent = reply == null ? 0 : Math.min(reply.length, xfer);
            byte[] d = new byte[sent];
            if (sent > 0) System.arraycopy(reply, 0, d, 0, sent);
            toHost.add(d);
        }
        toHost.add(csw(tag, xfer - sent, status));
    }

    public synchronized boolean hasDataIn() { return !toHost.isEmpty(); }

    /** Fills buffer from the next transfer the drive sends on bulk IN; returns the byte count, -1 if none. */
    public synchronized int bulkIn(byte[] buffer, int length) {
        byte[] next = toHost.poll();
        if (next == null)
            return -1;
        int n = Math.min(length, next.length);
        System.arraycopy(next, 0, buffer, 0, n);
        if (n < next.length) { // the rest goes with the next IN transfer
            byte[] rest = new byte[next.length - n];
            System.arraycopy(next, n, rest, 0, rest.length);
            toHost.addFirst(rest);
        }
        return n;
    }

    private static byte[] csw(int tag, int residue, int status) {
        ByteBuffer b = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(CSW_SIGNATURE).putInt(tag).putInt(residue).put((byte) status);
        return b.array();
    }

    /** Runs one SCSI command: the data-in bytes (empty if none), or null when it fails. */
    private byte[] execute(byte[] cb) throws IOException {
        ByteBuffer c = ByteBuffer.wrap(cb); // SCSI fields are big-endian
        if (failNext.remove((Integer) (cb[0] & 0xFF)))
            return null;
        switch (cb[0] & 0xFF) {
            case 0x00: // TEST UNIT READY
            case 0x1B: // START STOP UNIT
                return new byte[0];
            case 0x25: // READ CAPACITY(10): last LBA, block length
                return ByteBuffer.allocate(8).putInt(getLeadOut() - 1).putInt(2048).array();
            case 0x43: { // READ TOC
                if ((cb[2] & 0x0F) != 0)
                    return null;
                boolean msf = (cb[1] & 0x02) != 0;
                int first = cb[6] & 0xFF, n = files.length;
                if (first > n && first != 0xAA)
                    return null;
                ByteBuffer toc = ByteBuffer.allocate(4 + 8 * (n + 1));
                toc.putShort((short) 0).put((byte) 1).put((byte) n);
                for (int t = 1; t <= n + 1; t++) {
                    if (t <= n ? t < first : first > 0xAA)
                        continue;
                    int lba = startLba[t - 1];
                    toc.put((byte) 0).put((byte) 0x10).put((byte) (t <= n ? t : 0xAA)).put((byte) 0);
                    if (msf)
                        toc.put((byte) 0).put((byte) ((lba + 150) / 4500)).put((byte) ((lba + 150) / 75 % 60)).put((byte) ((lba + 150) % 75));
                    else
                        toc.putInt(lba);
                }
                int size = toc.position();
                toc.putShort(0, (short) (size - 2));
                byte[] out = new byte[Math.min(size, c.getShort(7) & 0xFFFF)];
                System.arraycopy(toc.array(), 0, out, 0, out.length);
                return out;
            }
            case 0xBE: { // READ CD
                int lba = c.getInt(2), count = c.getInt(5) & 0xFFFFFF;
                if (lba < 0 || lba + count > getLeadOut())
                    return null;
                return readSectors(lba, count);
            }
            default:
                return null;
        }
    }

    private static int le(byte[] b, int off) {
        return ByteBuffer.wrap(b, off, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
}
