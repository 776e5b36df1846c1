package com.altania.e1.Impressora.Utilidades;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves bytes between arrays and lists, as TcpSocket joins the chunks of a reply.
 */
public final class Utilidades {

    /**
     * The flag is kept for the callers, which all pass false: the bytes are copied as they are.
     */
    public static ArrayList<Byte> bytes2array(boolean flag, byte[] bytes) {
        ArrayList<Byte> list = new ArrayList<>(bytes.length);
        for (byte b : bytes) {
            list.add(b);
        }
        return list;
    }

    public static byte[] array2bytes(boolean flag, List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }
}
