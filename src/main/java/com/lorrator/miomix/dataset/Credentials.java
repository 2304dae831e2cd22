/*
 * Holds a login id and password and turns them into a portable string and back. stringify writes
 * the object as JSON with Gson, XORs each byte with a value based on its position, then
 * Base64-encodes the result. from undoes these steps in reverse order.
 */
package com.lorrator.miomix.dataset;

import android.util.Base64;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

public class Credentials {

    public String id;
    public String pass;

    public Credentials(String username, String pwd) {
        id = username;
        pass = pwd;
    }

    private static String decode(String base64Str) {
        byte[] decoded = Base64.decode(base64Str, Base64.DEFAULT);
        shuffle(decoded);
        return new String(decoded, StandardCharsets.UTF_8);
    }

    private static String encode(String plainStr) {
        byte[] bytes = plainStr.getBytes(StandardCharsets.UTF_8);
        shuffle(bytes);
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Any failure while decoding the Base64 or parsing the JSON returns null instead of throwing.
     */
    public static Credentials from(String s) {
        try {
            s = decode(s);
            Gson gson = new Gson();
            return gson.fromJson(s, Credentials.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * For example, index 0 gives (0 + 13) * 151 % 256 = 1963 % 256 = 171.
     */
    private static int getInt(int index) {
        return (index + 13) * 151 % 256;
    }

    /**
     * XOR undoes itself, so running this twice gives back the original bytes; that is why encode
     * and decode can share it.
     */
    private static void shuffle(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= getInt(i);
        }
    }

    public String stringify() {
        try {
            Gson gson = new Gson();
            String s = gson.toJson(this);
            return encode(s);
        } catch (Exception ignored) {
            return null;
        }
    }
}
