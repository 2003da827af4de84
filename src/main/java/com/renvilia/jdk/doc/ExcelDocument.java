package com.renvilia.jdk.doc;

import java.io.IOException;
import java.io.OutputStream;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * An Excel workbook written to a stream, one sheet at a time. Cells are addressed as (row, column),
 * both 0-based.
 */
public class ExcelDocument {

private final WritableWorkbook mWorkbook;
private WritableSheet mSheet;
private WritableCellFormat mLabelFormat;

public ExcelDocument(OutputStream out) throws IOException {
	mWorkbook = Workbook.createWorkbook(out);
}

/**
 * Adds a sheet after the existing ones; later writes go to it.
 */
public void setNewSheet(String name) {
	mSheet = mWorkbook.createSheet(name, mWorkbook.getNumberOfSheets());
}

/**
 * Writes a header cell (bold).
 */
public void writeLabel(int row, int col, String text) throws WriteException {
	if (mLabelFormat == null) {
		mLabelFormat = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, WritableFont.DEFAULT_POINT_SIZE, WritableFont.BOLD));
	}
	mSheet.addCell(new Label(col, row, text, mLabelFormat));
}

/**
 * Writes a plain text cell.
 */
public void writeText(int row, int col, String text) throws WriteException {
	mSheet.addCell(new Label(col, row, text));
}

/**
 * Writes the workbook to the stream and closes the workbook.
 */
public void writeAndClose() throws IOException, WriteException {
	mWorkbook.write();
	mWorkbook.close();
}

}
