/*
 * Writes two entries into an in-memory zip and reads them back through one ZipInputStream. It
 * checks that IOUtil.streamAsString, with its last argument false, decodes each entry and leaves
 * the stream usable for the next entry.
 */
package com.renvilia.jdk.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class IOUtilTest {

  @Test
  public void readsZipEntriesOneAfterAnotherWithoutClosing() throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try (ZipOutputStream zos = new ZipOutputStream(bos)) {
      zos.putNextEntry(new ZipEntry("a"));
      // The é is two bytes in UTF-8, so the first read also checks multibyte decoding with the
      // named charset.
      zos.write("first é".getBytes(StandardCharsets.UTF_8));
      zos.putNextEntry(new ZipEntry("b"));
      zos.write("second".getBytes(StandardCharsets.UTF_8));
    }
    ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bos.toByteArray()));
    zis.getNextEntry();
    assertEquals("first é", IOUtil.streamAsString(zis, "UTF-8", false));
    // This getNextEntry only works if the first streamAsString call left zis open.
    zis.getNextEntry();
    assertEquals("second", IOUtil.streamAsString(zis, "UTF-8", false));
  }
}
