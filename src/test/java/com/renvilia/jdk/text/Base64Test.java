/*
 * Checks the Base64 encoder against fixed vectors, decoding around whitespace, and a round trip of
 * a serialized object.
 */
package com.renvilia.jdk.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class Base64Test {

  @Test
  public void encodesStandardPaddedAlphabet() {
    // RFC 4648 vectors; stored password hashes depend on this exact form
    assertEquals("Zm8=", Base64.encodeBytes("fo".getBytes(StandardCharsets.US_ASCII)));
    // Six bytes form two whole 3-byte groups, so no = padding is added, unlike the 2-byte input
    // above.
    assertEquals("Zm9vYmFy", Base64.encodeBytes("foobar".getBytes(StandardCharsets.US_ASCII)));
    // The bytes 0xfb 0xff use the + and / characters of the standard alphabet.
    assertEquals("+/8=", Base64.encodeBytes(new byte[] { (byte) 0xfb, (byte) 0xff }));
  }

  @Test
  public void decodeIgnoresLineBreaksAndWhitespace() {
    assertArrayEquals("foobar".getBytes(StandardCharsets.US_ASCII), Base64.decode("\n  Zm9v\r\nYmFy \n"));
  }

  @Test
  public void objectRoundTrip() throws Exception {
    ArrayList<String> list = new ArrayList<String>(Arrays.asList("a", null, "b"));
    // The null element survives the round trip.
    assertEquals(list, Base64.decodeToObject(Base64.encodeObject(list)));
  }
}
