/*
 * Stand-in for the B4A RandomAccessFile library: reads and writes numbers and bytes at given
 * positions, in a chosen byte order, either in a real file or over a byte array. Written from the
 * calls cdda makes.
 */
package anywheresoftware.b4a.randomaccessfile;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class RandomAccessFile {
    private java.io.RandomAccessFile file;
    private FileChannel channel;
    private byte[] array;
    private ByteOrder order = ByteOrder.BIG_ENDIAN;

    /** Opens (creating it if needed, never truncating) the file dir/fileName. */
    public void Initialize2(String dir, String fileName, boolean readOnly, boolean littleEndian) throws IOException {
        Close();
        array = null;
        file = new java.io.RandomAccessFile(new File(dir, fileName), readOnly ? "r" : "rw");
        channel = file.getChannel();
        order = littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
    }

    /** Works over buffer itself: writes land in it, reads come from it (still after Close). */
    public void Initialize3(byte[] buffer, boolean littleEndian) throws IOException {
        Close();
        array = buffer;
        order = littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
    }

    public int ReadInt(long pos) throws IOException { return read(pos, 4).getInt(); }

    public short ReadShort(long pos) throws IOException { return read(pos, 2).getShort(); }

    public int ReadUnsignedByte(long pos) throws IOException { return read(pos, 1).get() & 0xFF; }

    public void WriteInt(int value, long pos) throws IOException {
        write(ByteBuffer.allocate(4).order(order).putInt(value).array(), 0, 4, pos);
    }

    public void WriteShort(short value, long pos) throws IOException {
        write(ByteBuffer.allocate(2).order(order).putShort(value).array(), 0, 2, pos);
    }

    public void WriteByte(byte value, long pos) throws IOException {
        write(new byte[] {value}, 0, 1, pos);
    }

    public void WriteBytes(byte[] buffer, int start, int length, long pos) throws IOException {
        write(buffer, start, length, pos);
    }

    /** Forces written data of a file to the storage device. */
    public void Flush() throws IOException {
        if (channel != null)
            channel.force(false);
    }

    /** Closes an open file; a byte array stays readable. */
    public void Close() throws IOException {
        if (file != null) {
            java.io.RandomAccessFile f = file;
            file = null;
            channel = null;
            f.close();
        }
    }

    private ByteBuffer read(long pos, int count) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(count).order(order);
        if (array != null) {
            System.arraycopy(array, (int) pos, b.array(), 0, count);
            return b;
        }
        checkFile();
        while (b.hasRemaining()) {
            if (channel.read(b, pos + b.position()) < 0)
                throw new EOFException("read past the end of the file at " + pos);
        }
        b.flip();
        return b;
    }

    private void write(byte[] src, int start, int count, long pos) throws IOException {
        if (array != null) {
            System.arraycopy(src, start, array, (int) pos, count);
            return;
        }
        checkFile();
        ByteBuffer b = ByteBuffer.wrap(src, start, count);
        while (b.hasRemaining())
            channel.write(b, pos + b.position() - start);
    }

    private void checkFile() throws IOException {
        if (channel == null)
            throw new IOException("RandomAccessFile is not open.");
    }
}
