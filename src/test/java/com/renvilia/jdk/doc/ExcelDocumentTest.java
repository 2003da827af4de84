/*
 * Checks that ExcelDocument addresses cells by row then column, by reading the file back with jxl,
 * which takes column then row. It also checks that labels are written in a bolder font than plain
 * text.
 */
package com.renvilia.jdk.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;

public class ExcelDocumentTest {

  @Test
  public void cellsAreAddressedRowThenColumn() throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ExcelDocument doc = new ExcelDocument(bos);
    doc.setNewSheet("Jobs");
    // Row 0, columns 0 and 1, so "Status" should sit in the second column.
    doc.writeLabel(0, 0, "Name");
    doc.writeLabel(0, 1, "Status");
    doc.writeText(1, 0, "nightly");
    doc.writeAndClose();

    Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(bos.toByteArray())).getSheet("Jobs");
    // jxl's getCell takes (column, row)
    assertEquals("Status", sheet.getCell(1, 0).getContents());
    assertEquals("nightly", sheet.getCell(0, 1).getContents());
    // A label at (0,0) must have a heavier font weight than the text cell at (1,0).
    assertTrue(sheet.getCell(0, 0).getCellFormat().getFont().getBoldWeight() > sheet.getCell(0, 1).getCellFormat().getFont().getBoldWeight());
  }
}
