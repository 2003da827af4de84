/*
 * Turns a table posted as JSON into a downloadable Excel, XML or CSV file. processRequest reads
 * the jsonData, fileName and fileType parameters and hands the rows to the matching builder, which
 * renders the whole file into a byte array. It then sends those bytes as an attachment named by
 * fileName plus an extension. Each builder treats the first row as the header row.
 */
package com.renvilia.suite.servlet;

import com.renvilia.jdk.doc.ExcelDocument;
import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Response;
import com.renvilia.jdk.text.Json;
import com.google.gson.reflect.TypeToken;
import com.opencsv.CSVWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class JsonTableDataToResourceServlet extends HttpServlet {
	
	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	private void processRequest(Request req, Response response, Request.Method method) throws ServletException, IOException {
		String jsonData = req.getParameter("jsonData");
		
		// The anonymous TypeToken subclass keeps the nested generic type at runtime, so the JSON
		// is read as rows of string cells.
		Type type = new TypeToken<List<List<String>>>(){}.getType();
		List<List<String>> data = (List) Json.fromJson(type, jsonData);
		
		String fileName = req.getParameter("fileName");
		String fileType;
		byte[] bytes;
		String contentType;
		
		try {
			fileType = req.getParameter("fileType");
			bytes = null;
			
			// Matching is exact and case-sensitive; any other value, including a missing one, ends
			// in the ServletException below.
			if ("Excel".equals(fileType)) {
				bytes = getDataToExcel(fileName, data);
				// The extension is added only after the file is built, so the sheet name or root
				// element takes the bare file name.
				fileName = fileName + ".xls";
			} else if ("XML".equals(fileType)) {
				bytes = getDataToXml(fileName, req.getParameter("elementName"), data);
				fileName = fileName + ".xml";
			} else if ("CSV".equals(fileType)) {
					bytes = getDataToCsv(data);
					fileName = fileName + ".csv";
			} else {
				throw new ServletException("Unsupported file type: " + fileType);
			}
			// With the attachment disposition, this generic type makes the client save the bytes
			// rather than show them. The length is exact because the whole file is already in
			// memory.
			contentType = "application/force-download";
			
			response.setContentType(contentType);
			response.setContentLength(bytes.length);
			response.setHeader("Content-Transfer-Encoding", "binary");
			response.setHeader("Content-Disposition", "attachment; filename=\"" + toHeaderFileName(fileName) + "\"");
			ServletOutputStream sos = response.getOutputStream();
			sos.write(bytes, 0, bytes.length);
			sos.flush();
			sos.close();
		} catch (Exception e) {
			// processRequest may throw only IOException or ServletException, so those two pass
			// through unchanged and anything else, such as a spreadsheet write error, is wrapped.
			if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof ServletException) {
				throw (ServletException) e;
			} else {
				throw new ServletException(e);
			}
		}
	}
	
	private byte[] getDataToXml(String rootName, String elementName, List<List<String>> data) throws IOException {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement(toXmlName(rootName));
		
		// The header row is removed from the list itself, so data then holds only body rows. Cell
		// i of each row becomes an attribute named after header i.
		List<String> headers = data.remove(0);
		
		for (List<String> row : data) {
			int pos = 0;
			Element el = root.addElement(toXmlName(elementName));
			for (String cell : row) {
				el.addAttribute(toXmlName(headers.get(pos++)), cell);
			}
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		OutputFormat format = OutputFormat.createPrettyPrint(); 
		XMLWriter writer = new XMLWriter(bos, format );
		writer.write( document );
		return bos.toByteArray();
	}
	
	private static String toXmlName(String name) {
		if (name == null) {
			return null;
		}
		// Every character other than a letter, digit, dot, underscore or hyphen becomes a hyphen.
		// An underscore is prefixed when the result is empty or starts with anything but a letter
		// or underscore, e.g. "1st Qtr" becomes "1st-Qtr" and then "_1st-Qtr".
		String xmlName = name.replaceAll("[^\\p{L}\\p{N}._-]", "-");
		if (xmlName.isEmpty() || !(Character.isLetter(xmlName.charAt(0)) || xmlName.charAt(0) == '_')) {
			xmlName = "_" + xmlName;
		}
		return xmlName;
	}

	private static String toHeaderFileName(String name) {
		// Carriage returns, line feeds, double quotes and backslashes become underscores, so the
		// name can't close the quoted filename or start a new header line; a"b.csv becomes
		// a_b.csv.
		return name.replaceAll("[\\r\\n\"\\\\]", "_");
	}

	protected byte[] getDataToExcel(String sheetName, List<List<String>> data) throws IOException, RowsExceededException, WriteException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ExcelDocument doc = new ExcelDocument(bos);
		doc.setNewSheet(sheetName);
		
		int rowCntr = 0;
		for (List<String> row : data) {
			int pos = 0;
			for (String cell : row) {
				// Row 0 is written as labels and all later rows as text. pos restarts at 0 for
				// each row, so each cell lands at its (row, column) position.
				if (rowCntr == 0) {
					doc.writeLabel(rowCntr, pos++, cell);
				} else {
					doc.writeText(rowCntr, pos++, cell);
				}
			}
			rowCntr++;
		}
		
		doc.writeAndClose();
		
		return bos.toByteArray();
	}
	/**
	 * Pass-through helper to process method.
	 * @param req request pass-through.
	 * @param resp response pass-through.
	 * @throws ServletException if servlet error occurs.
	 * @throws IOException if IO error occurs. 
	 */
	protected final void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(new Request(req), new Response(resp), Request.Method.GET);
	}

	/**
	 * Pass-through helper to process method.
	 * @param req request pass-through.
	 * @param resp response pass-through.
	 * @throws ServletException if servlet error occurs.
	 * @throws IOException if IO error occurs. 
	 */
	protected final void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(new Request(req), new Response(resp), Request.Method.POST);
	}

	private byte[] getDataToCsv(List<List<String>> data)
			throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Uses a comma separator, double-quote quoting, a backslash escape and \n line ends. The
		// OutputStreamWriter encodes with the platform default charset.
		CSVWriter writer = new CSVWriter(new OutputStreamWriter(bos), ',', '"', '\\', "\n");
		for (List<String> row : data) {
			writer.writeNext(row.toArray(new String[row.size()]));
		}
		// Closing flushes the buffered writer into bos, so it must come before toByteArray or the
		// returned file could be cut short.
		writer.close();
		return bos.toByteArray();
	}

}
