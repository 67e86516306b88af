package g1;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.UUID;

public final class FidGenerator {
  public static final byte versionFlag = Byte.parseByte("01110000", 2);
  public static final byte lowNibbleMask = Byte.parseByte("00001111", 2);

  /**
   * Generate an FID identifier of 22 characters
   */
  public static String generateFid() {
    // Produces 22 URL-safe characters whose first one is always 'c', 'd', 'e' or 'f'.
    UUID uuid = UUID.randomUUID();

    //generate a base64 uuid
    ByteBuffer uuidBuffer = ByteBuffer.wrap(new byte[17]); //one more to hold a copy of the first byte
    uuidBuffer.putLong(uuid.getMostSignificantBits());
    uuidBuffer.putLong(uuid.getLeastSignificantBits());

    // Byte 16 holds a copy of byte 0, so the high nibble overwritten below still appears in the
    // output.
    byte[] rawUuid = uuidBuffer.array();

    //keep the low bits of the first byte and set its high bits
    rawUuid[16] = rawUuid[0];
    // Byte 0 becomes 0111 plus its own low nibble: for example 0xA5 becomes 0x75.
    rawUuid[0] = (byte)((versionFlag) |  (rawUuid[16] & lowNibbleMask));

    //output base64
    byte[] base64 = Base64.encode(rawUuid, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    // 17 bytes give 23 characters, and the 22 kept carry 132 bits.
    return new String(base64, Charset.defaultCharset()).substring(0, 22);
  }
}
