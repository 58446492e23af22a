/*
 * Reads entries from a packed resource that starts with an entry count and one int size per entry,
 * followed by the entries back to back, each byte XORed with a key. open loads the size table, and
 * readNextChunk then returns entries in order through the shared stream until close. readEntry
 * instead opens its own stream to fetch a single entry by index.
 */
package unnamed;

import java.io.DataInputStream;

public class ResourceReader {
  public static DataInputStream stream;
  public static int[] offsets;
  public static byte xorKey = 0;
  public static int currentIndex;

  public static void open(String filename, byte key, Class c) {
  xorKey = key;
    currentIndex = 0;
    try {
         stream = new DataInputStream(c.getResourceAsStream(filename));
       offsets = new int[stream.readInt()];

        for (int i = 0; i < offsets.length; ++i) {
        offsets[i] = stream.readInt();
       }
     } catch (Exception e) {
        System.out.println("" + e);
     }
  }

  public static void close() {
    offsets = null;
    try {
      stream.close();
    } catch (Exception e) {
        System.out.println("" + e);
    }
    stream = null;
  }

 public static byte[] readNextChunk() {
  // Sizes are used in order, so each call continues where the last one stopped. A failed read
  // still advances the index and returns a partly filled array.
  byte[] data = new byte[offsets[currentIndex]];
  try {
    for (int i = 0; i < data.length; ++i) {
          int value = stream.readByte();
          value ^= xorKey;
          data[i] = (byte)value;
   }
  } catch (Exception e) {
    System.out.println("" + e);
    }
 ++currentIndex;
 return data;
  }

  public static byte[] readEntry(int targetIndex, String filename, byte key, Class c) {
   int length = 0;
   int currentOffset = 0;
    byte[] data = null;
    xorKey = key;
  try {
      // This replaces the shared stream field, so it must not run while a sequential read started
      // by open is still in use.
      stream = new DataInputStream(c.getResourceAsStream(filename));
     int totalCount = stream.readInt();

       // sum the sizes before the target entry to find its offset
       for (int i = 0; i < totalCount; ++i) {
      if (i < targetIndex) {
           currentOffset += stream.readInt();
      }
            else if (i == targetIndex) {
          length = stream.readInt();
          }
        else {
               stream.readInt();
      }
      }

    // Example: sizes 10, 20 and 30 with target 2 skip 30 bytes and read 30.
    stream.skipBytes(currentOffset);

     data = new byte[length];
      for (int i = 0; i < data.length; ++i) {
  int value = stream.readByte();

            value ^= xorKey;
             data[i] = (byte)value;
       }

        stream.close();
      stream = null;
    } catch (Exception e) {
      try {
        stream.close();
      } catch (Exception closeError) {
      }
   }

     return data;
    }
  }
