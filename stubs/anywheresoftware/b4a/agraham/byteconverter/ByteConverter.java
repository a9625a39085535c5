/* Stand-in for the ByteConverter library of B4A: copies between arrays (cdda calls ArrayCopy only). */
package anywheresoftware.b4a.agraham.byteconverter;

public class ByteConverter {
    /** Copies count elements of the array src from srcOffset into the array dest at destOffset. */
    public void ArrayCopy(Object src, int srcOffset, Object dest, int destOffset, int count) {
        System.arraycopy(src, srcOffset, dest, destOffset, count);
    }
}
