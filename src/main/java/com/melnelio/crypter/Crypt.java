package com.melnelio.crypter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class Crypt {

    // Result: flag digit, reduced char, encoded char
    static String encode_char(char c) {

        int fl = 0;
        if (c > '?') {
            c = (char)Math.abs(64 - c);
            fl++;
        }

        char[] array = {'(', ')', '0'};

        char rez = ' ';
        if (c <= 2) {
            rez = array[c];
        }
        else if (c <= 11) {
            rez = (char)(47 + c);
        }
        else if (c <= 37) {
            rez = (char)(64 + c - 11);
        }
        else if (c <= 63) {
            rez = (char)(96 + c - 37);
        }

        return Integer.toString(fl) + c + rez;
    }



    public static String encodeString(String s) {
        String rez = "";

        for (int i = 0, c = s.length(); i < c; i++) {
            String s1 = encode_char(s.charAt(i));

            String s2 = "";

            s2 += s1.charAt(0);

            rez += s1.charAt(2);
            if (Integer.parseInt(s2) > 0)
                rez += s1.charAt(0);

        }

        return rez;
    }


    static char decode_char(String s1) {
        HashMap<Integer, Integer> arra = new HashMap<Integer, Integer>();
        arra.put((int)'(', 0);
        arra.put((int)')', 1);
        arra.put((int)'0', 2);


        String a = "";
        a += s1.charAt(0);
        int fl = Integer.parseInt(a);
        char c = s1.charAt(1);
        if (c >= 97)
            c = (char)(c + 37 - 96);
        else if (c >= 65)
            c = (char)(c + 11 - 64);
        else if (c >= 50)
            c = (char)(c - 47);
        else if (arra.containsKey((int)c))
            c = (char)((int)arra.get((int)c));

        if (fl > 0)
            c = (char)(64 + c);
        return c;

    }
    public static String decrypt(String s) {
        s += 'q';
        String rez = "";
        ArrayList<String> arrays = new ArrayList<String>();

        int c = s.length();
        for (int i = 0; i < c-1; i++) {
            String s1 = s.substring(i, i + 2);
            String s2 = "";
            // A following '1' marks a shifted char and is consumed with it
            if (s1.charAt(1) == '1')
                    i++;
            else {
                if (s1.length() > 2)
                    s1 = s1.substring(0, 1) + "0" + s1.substring(2);
                else s1 = s1.substring(0, 1) + "0";
            }

            s2 += s1.charAt(1);
            s2 += s1.charAt(0);

            arrays.add(s2);

        }

        for (int i = 0; i < arrays.size(); i++) {
            String s1 = arrays.get(i);
            char f = decode_char(s1);
            rez += f;

        }

        return rez;
    }



    private static HashMap<String, String[]> dec = null;

    // Replaces every masking token with the character it stands for
    public static String decodeINI(String data) {
        String rez = data;
        if (dec == null) init();
        Set<String> keys = dec.keySet();
        for (String key : keys)
            for (String arg : dec.get(key))
                rez = rez.replaceAll(arg, key);
        return rez;
    }

    private static void init() {
        dec = new HashMap<>();
        dec.put("0", new String[]{"fGud", "Hidjo", "yUyyud"});
        dec.put("1", new String[]{"ftUhj", "HjisiI", "TydoO"});
        dec.put("2", new String[]{"kiOfk", "adfdyT", "uuiOpd"});
        dec.put("3", new String[]{"DfdgT", "gtYudi", "uwIIeh"});
        dec.put("4", new String[]{"Fghyi", "Iodpei", "Rterd"});
        dec.put("5", new String[]{"NhfUi", "JJkdud", "OpdOOp"});
        dec.put("6", new String[]{"GhdyT", "YudiU", "qAsqwa"});
        dec.put("7", new String[]{"fgdttT", "ASzsa", "xzsaA"});
        dec.put("8", new String[]{"ffff", "FdrTh", "LpdlK"});
        dec.put("9", new String[]{"yuIo", "hBvgd", "NBbVCg"});
        dec.put(".", new String[]{"Tyipf", "Ijdji", "Hjfiejy", "HdudjeyY", "Hjdens", "JhftFaS"});
    }
}
