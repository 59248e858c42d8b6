package com.melnelio.crypter;

import android.util.Base64;

public class Crypter {

    public static byte[] base64Decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
