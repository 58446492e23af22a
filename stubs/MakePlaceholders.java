/*
 * Stand-in art and music: writes the blank placeholder resources that the game reads, in the
 * formats that its code reads them. The real art and music are not part of this project.
 *   unnamed/res.pak     44 flat-colour PNGs, then 5 silent MIDI files with one empty track,
 *                       XORed with 83
 *   unnamed/font0.ini   font files in windows-1251; their sheets are images 40 and 41
 *   unnamed/font1.ini
 *   a, b                logo and splash: key byte, then XORed with it a header and a PNG
 * Run from the project's root: java stubs/MakePlaceholders.java src/main/resources
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class MakePlaceholders {
    // every char the screens draw: printable ASCII, then Ё, А..я, ё
    static String charset() {
        StringBuilder chars = new StringBuilder();
        for (char c = 32; c < 127; c++) chars.append(c);
        chars.append('Ё');
        for (char c = 'А'; c <= 'я'; c++) chars.append(c);
        return chars.append('ё').toString();
    }

    static final int COLUMNS = 16;
    // cell width, cell height, advance of each font
    static final int[][] FONTS = { { 5, 8, 6 }, { 6, 9, 7 } };

    // width and height of images 0..43; sprite strips are frames × sprite size / 10
    static final int[][] IMAGES = {
        { 418, 13 }, { 228, 27 }, { 84, 4 }, { 36, 3 }, { 128, 32 }, { 48, 14 }, { 266, 14 }, { 92, 7 },
        { 30, 12 }, { 153, 27 }, { 30, 10 }, { 549, 30 }, { 896, 16 }, { 12, 9 }, { 57, 21 }, { 72, 13 },
        { 16, 16 }, { 38, 5 }, { 304, 18 }, { 459, 27 }, { 6, 3 }, { 128, 19 }, { 60, 28 },
        // layers: 23 the HUD band, then the backgrounds, from their y to the foot of the screen
        { 132, 35 }, { 176, 10 }, { 176, 35 }, { 176, 58 }, { 520, 68 }, { 420, 50 }, { 320, 38 },
        { 132, 138 }, { 176, 5 }, { 1, 1 }, { 1, 1 }, { 176, 15 }, { 176, 42 }, { 176, 58 }, { 132, 138 },
        // 38 menu and loading, 39 unused, 40 and 41 font sheets, 42 minimap markers, 43 flash lines
        { 132, 176 }, { 1, 1 }, null, null, { 31, 4 }, { 132, 4 } };

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "src/main/resources");
        new File(root, "unnamed").mkdirs();
        String chars = charset();
        byte[][] entries = new byte[49][];
        for (int i = 0; i < 44; i++) {
            int[] size = IMAGES[i];
            if (size == null) {
                int[] font = FONTS[i - 40];
                size = new int[] { COLUMNS * font[0], (chars.length() + COLUMNS - 1) / COLUMNS * font[1] };
            }
            entries[i] = png(size[0], size[1], Color.getHSBColor(i * 0.382f % 1f, 0.7f, 0.5f + i % 3 * 0.2f));
        }
        for (int i = 44; i < 49; i++) entries[i] = midi();
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pak);
        out.writeInt(entries.length);
        for (byte[] entry : entries) out.writeInt(entry.length);
        for (byte[] entry : entries) out.write(xor(entry, 83));
        write(new File(root, "unnamed/res.pak"), pak.toByteArray());

        for (int f = 0; f < FONTS.length; f++) {
            StringBuilder text = new StringBuilder(chars).append("\r\n");
            text.append(FONTS[f][0]).append("\r\n").append(FONTS[f][1]).append("\r\n").append(COLUMNS).append("\r\n");
            for (int c = 0; c < chars.length(); c++) text.append(c == 0 ? "" : " ").append(FONTS[f][2]);
            write(new File(root, "unnamed/font" + f + ".ini"), text.append("\r\n").toString().getBytes("windows-1251"));
        }

        // header: background red, green, blue, tenths of a second, 0 to centre, x, y
        write(new File(root, "a"), masked(new int[] { 20, 30, 60, 20, 0, 0, 0 }, png(96, 48, new Color(200, 160, 40))));
        write(new File(root, "b"), masked(new int[] { 0, 0, 0, 0, 0, 0, 0 }, png(112, 101, new Color(60, 140, 90))));
    }

    static byte[] png(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // A format 0 MIDI file whose one track holds only its end, ten minutes of silence on (115200
    // ticks at 96 a beat and 120 beats a minute): the emulator closes a player at the end of its
    // tune, so a tune that ended at once could never be started again.
    static byte[] midi() {
        return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 6, (byte) 0x87, (byte) 0x84, 0, (byte) 0xFF, 0x2F, 0 };
    }

    static byte[] masked(int[] header, byte[] image) {
        int key = 0x5A;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(key);
        bytes.write(header.length ^ key);
        for (int value : header) bytes.write(value ^ key);
        bytes.writeBytes(xor(image, key));
        return bytes.toByteArray();
    }

    static byte[] xor(byte[] data, int key) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) result[i] = (byte) (data[i] ^ key);
        return result;
    }

    static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
