package ValdaTor.Driver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

/**
 * Field widths and byte conversions for the firmware data. The conversions are big-endian: the
 * device stores its fields low byte first, and the parsers reverse the bytes before converting.
 */
public class DataConversion {
    public static final int byteLength = 1;
    public static final int shortLength = 2;
    public static final int intLength = 4;
    public static final int longLength = 8;
    public static final int floatLength = 4;

    public static short toShort(byte[] data) {
        return ByteBuffer.wrap(data).getShort();
    }

    public static int toInt(byte[] data) {
        return ByteBuffer.wrap(data).getInt();
    }

    public static float toFloat(byte[] data) {
        return ByteBuffer.wrap(data).getFloat();
    }

    public static byte[] toByta(short data) {
        return ByteBuffer.allocate(shortLength).putShort(data).array();
    }

    public static byte[] toByta(int data) {
        return ByteBuffer.allocate(intLength).putInt(data).array();
    }

    public static byte[] toByta(short[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(shortLength * data.length);
        for (short value : data)
            buffer.putShort(value);
        return buffer.array();
    }

    public static byte[] toByta(int[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(intLength * data.length);
        for (int value : data)
            buffer.putInt(value);
        return buffer.array();
    }

    // Java serialization; the object must be Serializable, or this throws.
    public static byte[] getBytes(Object obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(obj);
        out.close();
        return bytes.toByteArray();
    }

    public static Object getObject(byte[] data) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        return in.readObject();
    }
}
