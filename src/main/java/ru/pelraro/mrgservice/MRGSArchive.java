package ru.pelraro.mrgservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serialises an object to bytes and back.
 */
public final class MRGSArchive {
    private final Object object;
    private final byte[] data;

    private MRGSArchive(Object object, byte[] data) {
        this.object = object;
        this.data = data;
    }

    public static MRGSArchive archiveWithObject(Object object) {
        return new MRGSArchive(object, null);
    }

    public static MRGSArchive archiveWithData(byte[] data) {
        return new MRGSArchive(null, data);
    }

    public byte[] encodeObject() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        return bytes.toByteArray();
    }

    public Object decodeObject() throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
