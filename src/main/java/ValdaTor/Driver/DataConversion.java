package ValdaTor.Driver;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Field widths and byte conversions for the firmware data. The device stores its fields low byte
 * first: the to* parsers are big-endian, as their callers reverse the bytes first, while toByta,
 * getBytes and getObject work in the device's order.
 */
public class DataConversion {
    public static final int byteLength = 1;
    public static final int shortLength = 2;
    public static final int intLength = 4;
    public static final int longLength = 8;
    public static final int floatLength = 4;

    /**
     * Reads the first two bytes big-endian. Fewer than two throws BufferUnderflowException, and
     * extra bytes are ignored.
     */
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
        return ByteBuffer.allocate(shortLength).order(ByteOrder.LITTLE_ENDIAN).putShort(data).array();
    }

    public static byte[] toByta(int data) {
        return ByteBuffer.allocate(intLength).order(ByteOrder.LITTLE_ENDIAN).putInt(data).array();
    }

    public static byte[] toByta(short[] data) {
        // The buffer is sized exactly, so an empty array gives an empty result and the array is
        // full after the loop.
        ByteBuffer buffer = ByteBuffer.allocate(shortLength * data.length).order(ByteOrder.LITTLE_ENDIAN);
        for (short value : data)
            buffer.putShort(value);
        return buffer.array();
    }

    public static byte[] toByta(int[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(intLength * data.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : data)
            buffer.putInt(value);
        return buffer.array();
    }

    // The object as the device stores it: its fields in declared order, arrays element by element
    // and nested objects in place.
    public static byte[] getBytes(Object obj) throws IOException {
        // Each attempt restarts the walk from scratch in a new buffer of 64, 128, 256 bytes and so
        // on, until the whole object fits.
        for (int size = 64; ; size *= 2) {
            try {
                ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
                transfer(buffer, obj, true);
                // Trims to the bytes written, since the buffer is usually larger than the object.
                return Arrays.copyOf(buffer.array(), buffer.position());
            } catch (BufferOverflowException e) {
                // too small: try again with twice the room
            }
        }
    }

    // Fills obj's fields from data in the layout getBytes writes; returns obj.
    public static Object getObject(byte[] data, Object obj) throws IOException, ClassNotFoundException {
        // Arrays and nested objects must already exist with their final sizes, since each array's
        // length decides how many elements are read. Running past the data throws
        // BufferUnderflowException.
        return transfer(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), obj, false);
    }

    // Puts the value into the buffer, or takes it from there; returns the value, new for a taken
    // number. Static, transient and synthetic fields are no part of the layout.
    private static Object transfer(ByteBuffer buffer, Object value, boolean put) throws IOException {
        if (value instanceof Byte) {
            if (!put)
                return buffer.get();
            buffer.put((Byte) value);
        } else if (value instanceof Short) {
            if (!put)
                return buffer.getShort();
            buffer.putShort((Short) value);
        } else if (value instanceof Integer) {
            if (!put)
                return buffer.getInt();
            buffer.putInt((Integer) value);
        } else if (value instanceof Float) {
            if (!put)
                return buffer.getFloat();
            buffer.putFloat((Float) value);
        } else if (value.getClass().isArray()) {
            // Array.get boxes primitive elements, so a byte[] goes through the Byte branch and
            // Array.set unboxes the value back.
            for (int i = 0; i < Array.getLength(value); i++)
                Array.set(value, i, transfer(buffer, Array.get(value, i), put));
        } else {
            for (Field field : value.getClass().getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Skipping synthetic fields also skips the hidden outer-instance reference of
                // inner classes such as FW_DATA.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic())
                    continue;
                field.setAccessible(true);
                try {
                    // When putting, the same value is set back, so the object is left unchanged.
                    field.set(value, transfer(buffer, field.get(value), put));
                } catch (IllegalAccessException e) {
                    throw new IOException(e);
                }
            }
        }
        return value;
    }
}
