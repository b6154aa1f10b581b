/*
 * Turns a network name and password into the integers that AirKiss sends as UDP packet lengths.
 * The constructor does all the work once. It joins the password bytes, one random byte and the
 * SSID bytes. It then appends 20 repeats each of the leading, magic and prefix fields, and a
 * CRC-checked sequence field for every block of up to 4 bytes of that data. getEncodedData and
 * getRandomChar expose the result and the byte AirKissTask waits for in a reply; both stay fixed
 * for the object's life.
 */
package top.valvonia.wificlock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * AirKiss编码：把网络名称和密码编成一串数值，每个数值由一个UDP数据包的长度表示。
 */
public class AirKissEncoder {

    /**
     * 随机字节，设备配网成功后回复此字节
     */
    private final byte randomChar = (byte) new Random().nextInt(128);

    /**
     * Every value is at most 0x1FF, so each is a valid length for the 0x200-byte payload
     * AirKissTask sends.
     */
    private final int[] encodedData;

    public AirKissEncoder(String ssid, String password) {
        byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] pwdBytes = password.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(pwdBytes, 0, pwdBytes.length);
        data.write(randomChar);
        data.write(ssidBytes, 0, ssidBytes.length);
        byte[] bytes = data.toByteArray();
        int length = bytes.length;
        int pwdLength = pwdBytes.length;
        int ssidCrc = crc8(ssidBytes);
        // Only the low 8 bits of the password length reach this CRC, and only 8 bits of either
        // length reach the nibble fields below.
        int pwdLengthCrc = crc8(new byte[]{(byte) pwdLength});

        List<Integer> values = new ArrayList<>();
        //前导域，设备据此得知包长度的偏移
        for (int i = 0; i < 20; i++) {
            add(values, 1, 2, 3, 4);
        }
        //magic域：数据总长度和SSID的CRC
        for (int i = 0; i < 20; i++) {
            // Total length is split into nibbles tagged 0x00 and 0x10, and the SSID CRC into
            // nibbles tagged 0x20 and 0x30; e.g. length 17 and CRC 0xA1 give 0x01, 0x11, 0x2A,
            // 0x31.
            add(values, length >> 4 & 0xF, 0x10 | length & 0xF, 0x20 | ssidCrc >> 4 & 0xF, 0x30 | ssidCrc & 0xF);
        }
        //prefix域：密码长度及其CRC
        for (int i = 0; i < 20; i++) {
            add(values, 0x40 | pwdLength >> 4 & 0xF, 0x50 | pwdLength & 0xF, 0x60 | pwdLengthCrc >> 4 & 0xF, 0x70 | pwdLengthCrc & 0xF);
        }
        //sequence域：每4个字节一块
        for (int index = 0; index * 4 < length; index++) {
            // The last block may be short: 17 bytes give blocks of 4, 4, 4, 4 and 1 at indexes 0
            // to 4.
            int size = Math.min(4, length - index * 4);
            byte[] block = new byte[size + 1];
            // The index goes in front of the data so the block CRC covers position as well as
            // content; this byte is not sent as data.
            block[0] = (byte) index;
            System.arraycopy(bytes, index * 4, block, 1, size);
            // CRC and index both land in 0x80..0xFF, so a receiver tells them apart only by their
            // order in the pair.
            add(values, 0x80 | crc8(block) & 0x7F, 0x80 | index);
            for (int i = 1; i <= size; i++) {
                // Masking to 0..255 first keeps negative Java bytes inside 0x100..0x1FF.
                add(values, 0x100 | block[i] & 0xFF);
            }
        }
        encodedData = new int[values.size()];
        for (int i = 0; i < encodedData.length; i++) {
            encodedData[i] = values.get(i);
        }
    }

    private static void add(List<Integer> values, int... fields) {
        for (int field : fields) {
            values.add(field);
        }
    }

    /**
     * CRC-8/MAXIM：多项式0x31反射为0x8C，初值0
     */
    private static int crc8(byte[] bytes) {
        // Reflected bitwise CRC: each byte is XORed into the low end and shifted out eight times,
        // XORing 0x8C whenever a 1 drops off; "123456789" yields 0xA1, as the test checks.
        int crc = 0;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * 按顺序发送的数值，即各数据包的长度
     */
    public int[] getEncodedData() {
        // Returns the field itself, so a caller that writes into the array changes what later
        // sends use.
        return encodedData;
    }

    public byte getRandomChar() {
        return randomChar;
    }
}
