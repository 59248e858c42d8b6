/*
 * Stand-in for the dispatch server, which cannot be had: the wire codecs it shares with the app,
 * written again from the app's own rules (the app's classes are not imported): the Crypt letter
 * frame of TCPUtils ("*=" + code + "*"), the AES of CryptAES (AES/CBC/PKCS5, key = MD5 of the key
 * text, random IV in front, URL-safe Base64 without padding), MD5 hex, query strings, multipart
 * form bodies and plain PNG pictures.
 */
package dispatch;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

final class Wire {
    private static final SecureRandom RND = new SecureRandom();

    /** Crypt.encodeString: per char, c > 63 is sent as (c - 64) followed by '1'. */
    static String crypt(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            boolean hi = c > '?';
            int v = hi ? c - 64 : c;
            b.append(v <= 2 ? "()0".charAt(v) : (char) (v <= 11 ? 47 + v : v <= 37 ? 53 + v : 59 + v));
            if (hi) b.append('1');
        }
        return b.toString();
    }

    /** Crypt.decrypt. */
    static String decrypt(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int v = c >= 97 ? c - 59 : c >= 65 ? c - 53 : c >= 50 ? c - 47 : "()0".indexOf(c);
            if (i + 1 < s.length() && s.charAt(i + 1) == '1') { v += 64; i++; }
            b.append((char) v);
        }
        return b.toString();
    }

    /** '%' and non-ASCII as %XX of UTF-8, the rest kept (the app applies Uri.decode after Crypt). */
    static String pct(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8))
            if (x < 0 || x == '%') b.append(String.format("%%%02X", x & 0xff));
            else b.append((char) x);
        return b.toString();
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String aesEncode(String key, String text) {
        try {
            byte[] iv = new byte[16];
            RND.nextBytes(iv);
            byte[] enc = aes(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[16 + enc.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(enc, 0, out, 16, enc.length);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** null when the text does not decode with this key. */
    static String aesDecode(String key, String text) {
        try {
            byte[] in = Base64.getUrlDecoder().decode(text.trim().replace('+', '-').replace('/', '_').replace("=", ""));
            byte[] iv = new byte[16];
            System.arraycopy(in, 0, iv, 0, 16);
            return new String(aes(Cipher.DECRYPT_MODE, key, iv).doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher aes(int mode, String key, byte[] iv) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(iv));
        return c;
    }

    /** "a=b&c=d" with URL-decoded values; a value may itself hold '='. */
    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            try {
                m.put(URLDecoder.decode(k, "UTF-8"), k.equals("*") ? v : URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                m.put(k, v);
            }
        }
        return m;
    }

    /** multipart/form-data: text fields as strings; a file part as "<name>" = its size and "<name>#file" = its name. */
    static Map<String, String> multipart(byte[] body, String contentType) {
        Map<String, String> m = new LinkedHashMap<>();
        int bi = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (bi < 0) return m;
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String sep = "--" + contentType.substring(bi + 9).replace("\"", "").trim();
        for (String part : all.split(java.util.regex.Pattern.quote(sep))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), data = part.substring(h + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            java.util.regex.Matcher n = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!n.find()) continue;
            java.util.regex.Matcher f = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (f.find()) {
                m.put(n.group(1), String.valueOf(data.length()));
                m.put(n.group(1) + "#file", f.group(1));
            } else m.put(n.group(1), new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** A plain picture of one colour taken from the name, so different names look different. */
    static byte[] png(String name, int w, int h) {
        try {
            BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
            int[] px = new int[img.getWidth() * img.getHeight()];
            java.util.Arrays.fill(px, Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.55f, 0.8f));
            img.setRGB(0, 0, img.getWidth(), img.getHeight(), px, 0, img.getWidth());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
