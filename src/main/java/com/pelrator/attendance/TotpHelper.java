package com.pelrator.attendance;

import java.nio.ByteBuffer;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** RFC 6238 time-based one-time codes (HMAC-SHA1, 30-second step, 6 digits) from Base32 secrets. */
public final class TotpHelper {

    private static final int STEP_SECONDS = 30;
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private TotpHelper() {}

    /** The current 6-digit code, or "" when the secret is not valid Base32. */
    public static String generateTOTP(String secret) {
        try {
            byte[] key = decodeBase32(secret);
            if (key.length == 0) return "";
            long counter = System.currentTimeMillis() / 1000L / STEP_SECONDS;
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            int offset = hash[hash.length - 1] & 0x0F;
            int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF;
            return String.format(Locale.ROOT, "%06d", binary % 1_000_000);
        } catch (Exception e) {
            return "";
        }
    }

    /** Seconds left in the current period, from 1 to period. */
    public static int getSecondsRemaining(int period) {
        return period - (int) (System.currentTimeMillis() / 1000L % period);
    }

    private static byte[] decodeBase32(String secret) {
        String clean = secret == null ? "" : secret.replaceAll("[\\s=-]", "").toUpperCase(Locale.ROOT);
        ByteBuffer out = ByteBuffer.allocate(clean.length() * 5 / 8);
        int buffer = 0, bits = 0;
        for (char c : clean.toCharArray()) {
            int value = BASE32.indexOf(c);
            if (value < 0) throw new IllegalArgumentException("Not Base32: " + c);
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        return out.array();
    }
}
