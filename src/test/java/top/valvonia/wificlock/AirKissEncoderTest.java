/*
 * Checks the encoder's full output for SSID "123456789" and password "secret7" against
 * hand-computed values: 80 leading, 80 magic and 80 prefix values, then five sequence blocks. The
 * random byte changes every run, so the test reads it back and takes block 1's CRC from the output
 * itself.
 */
package top.valvonia.wificlock;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import org.junit.Test;

public class AirKissEncoderTest {

    @Test
    public void encodesFieldsCrcAndBlocksAsTheProtocolSays() {
        AirKissEncoder encoder = new AirKissEncoder("123456789", "secret7");
        int[] values = encoder.getEncodedData();
        // The random byte lies in 0..127, so OR-ing it without a mask gives the same value as the
        // encoder's masked form.
        int r = 0x100 | encoder.getRandomChar();

        int[] leading = new int[80];
        int[] magic = new int[80];
        int[] prefix = new int[80];
        for (int i = 0; i < 80; i += 4) {
            System.arraycopy(new int[]{1, 2, 3, 4}, 0, leading, i, 4);
            // L = 7 + 1 + 9 = 17; crc8("123456789") = 0xA1, the CRC-8/MAXIM check value
            System.arraycopy(new int[]{0x01, 0x11, 0x2A, 0x31}, 0, magic, i, 4);
            // P = 7; crc8([7]) = 0x83
            System.arraycopy(new int[]{0x40, 0x57, 0x68, 0x73}, 0, prefix, i, 4);
        }
        assertArrayEquals(leading, Arrays.copyOfRange(values, 0, 80));
        assertArrayEquals(magic, Arrays.copyOfRange(values, 80, 160));
        assertArrayEquals(prefix, Arrays.copyOfRange(values, 160, 240));

        // data = "secret7" + r + "123456789", blocks of 4; block 1 holds r, so its CRC varies
        int[] sequence = {
                0xFB, 0x80, 0x173, 0x165, 0x163, 0x172,
                values[246], 0x81, 0x165, 0x174, 0x137, r,
                0xF2, 0x82, 0x131, 0x132, 0x133, 0x134,
                0xB7, 0x83, 0x135, 0x136, 0x137, 0x138,
                0x99, 0x84, 0x139};
        // Slicing to the end also checks the count: 17 data bytes give 5 blocks, each with 2
        // header values, plus 17 data values, 27 in all.
        assertArrayEquals(sequence, Arrays.copyOfRange(values, 240, values.length));
    }
}
