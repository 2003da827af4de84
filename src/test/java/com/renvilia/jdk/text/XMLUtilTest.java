package com.renvilia.jdk.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Writes a Holder to XML and reads it back, checking that spaces, raw bytes, an int and a null
 * field survive.
 */
public class XMLUtilTest {

  public static class Holder {
    /**
     * Both String fields start as default, so a null read back for mNote shows that the null was
     * written and the field was not simply left at its default.
     */
    private String mText = "default";
    private String mNote = "default";
    private byte[] mBytes;
    private int mCount;
  }

  @Test
  public void roundTripKeepsTextBytesAndNulls() throws Exception {
    Holder h = new Holder();
    h.mText = "  two  spaces ";
    h.mNote = null;
    h.mBytes = new byte[] { 0, 1, (byte) 0xff };
    h.mCount = 7;

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XMLUtil.writeXml(out, h, true, false);
    Holder read = (Holder) XMLUtil.fromXmlStream(new ByteArrayInputStream(out.toByteArray()));

    assertEquals("  two  spaces ", read.mText);
    assertNull(read.mNote);
    assertArrayEquals(h.mBytes, read.mBytes);
    assertEquals(7, read.mCount);
  }
}
