/*
 * Checks ResourceReader on the game's res.pak: after open, readNextChunk yields its 49 entries in
 * order, readEntry by index returns the same bytes, entries 43 and 44 start like a PNG and a MIDI
 * file, and a missing file gives null.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ResourceReaderTest {
    static final byte KEY = 83;

    @Test
    void readEntryFindsEachEntryWhereReadNextChunkReachesItInOrder() {
        ResourceReader.open("res.pak", KEY, GameScreen.class);
        byte[][] chunks = new byte[ResourceReader.offsets.length][];
        for (int i = 0; i < chunks.length; i++) chunks[i] = ResourceReader.readNextChunk();
        ResourceReader.close();
        assertEquals(49, chunks.length);
        for (int i = 0; i < chunks.length; i++)
            assertArrayEquals(chunks[i], ResourceReader.readEntry(i, "res.pak", KEY, GameScreen.class), "entry " + i);
        assertEquals("PNG", new String(chunks[43], 1, 3));
        assertEquals("MThd", new String(chunks[44], 0, 4));
    }

    @Test
    void aMissingFileGivesNoEntry() {
        assertNull(ResourceReader.readEntry(0, "missing.pak", KEY, GameScreen.class));
    }
}
