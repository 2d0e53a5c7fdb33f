/*
 * Converts the first sheet of an Excel workbook, read with jxl, into a dom4j XML document with one
 * QtjBugInfo element per data row, then writes that document to a file. getBugInfoByReadExcel
 * reads fixed column positions for each row and passes the values to createDocument.
 * createDocument appends elements under one shared root. writeDocument2Xml serializes a document
 * produced this way, so callers read first and then write. Errors are logged through LoggerUtil
 * rather than thrown.
 */
package cn.com.solbevel.java.results;

import cn.com.solbevel.java.util.LoggerUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class Sky_Excel2Xml_Buginfo {

	/**
	 * Returns null when the workbook cannot be opened or parsed. Otherwise, each data row of the
	 * first sheet adds one QtjBugInfo under a single QtjBugInfos root.
	 */
	public Document getBugInfoByReadExcel(File readFile) {
		Document doc = DocumentHelper.createDocument();
		doc.setXMLEncoding("utf-8");
		Element root = doc.addElement("QtjBugInfos");
		
		// These are reassigned on each row from fixed column indexes: 0 id, 1 to 3 categories, 7
		// description, 8 advice, 9 severity, 10 CWE, 11 CERT, 12 OWASP, 13 CWE/SANS, 14 ISO/IEC,
		// 15 language. Columns 4 to 6 are not read.
		String ssapBugTypeid ="";
		String classChin="";
		String subClassChin="";
		String detailClassChin="";
		String description="";
		String advice="";
		String bugServerity="";
		String cWE="";
		String cERT="";
		String oWASPTOp10="";
		String cWESANSTOp25="";
		String isoIecTr24772="";
		String language="";
		
		Workbook book = null;
		try {
			book = Workbook.getWorkbook(readFile);
		} catch (BiffException e) {
			LoggerUtil.getLogger().error("", e);
		} catch (IOException e) {
			LoggerUtil.getLogger().error("", e);
		}
		
		if (book == null) {
			return null;
		}
		
		Sheet sheet = book.getSheet(0);
		// row 0 holds the column headers
		for (int i = 1; i < sheet.getRows(); i++) {

			if(sheet.getCell(0, i).getContents().trim()!=null){
				ssapBugTypeid = sheet.getCell(0, i).getContents().trim(); 
			}
			if(sheet.getCell(1, i).getContents().trim() != null){
				classChin = sheet.getCell(1, i).getContents().trim();				
			}
			if(sheet.getCell(2, i).getContents().trim()!=null){
				subClassChin = sheet.getCell(2, i).getContents().trim();
			}
			if(sheet.getCell(3, i).getContents().trim() != null){
				detailClassChin = sheet.getCell(3, i).getContents().trim();
			}
			if(sheet.getCell(7, i).getContents().trim()!=null){
				description = sheet.getCell(7, i).getContents().trim();
			}
			if(sheet.getCell(8, i).getContents().trim()!=null){
				advice = sheet.getCell(8, i).getContents().trim();
			}
			if(sheet.getCell(9, i).getContents().trim()!=null){
				bugServerity = sheet.getCell(9, i).getContents().trim();
			}			
			if(sheet.getCell(10, i).getContents().trim()!=null){
				cWE = sheet.getCell(10, i).getContents().trim();
			}
			if(sheet.getCell(11, i).getContents().trim()!=null){
				cERT = sheet.getCell(11, i).getContents().trim();
			}
			if(sheet.getCell(12, i).getContents().trim()!=null){
				oWASPTOp10 = sheet.getCell(12, i).getContents().trim();
			}
			if(sheet.getCell(13, i).getContents().trim()!=null){				
				cWESANSTOp25 = sheet.getCell(13, i).getContents().trim();		
			}
			if(sheet.getCell(14, i).getContents().trim()!=null){
				isoIecTr24772 = sheet.getCell(14, i).getContents().trim();
			}
			if(sheet.getCell(15, i).getContents().trim()!=null){
				language = sheet.getCell(15, i).getContents().trim();
			}							
			
			// Arguments follow createDocument's parameter order, which places CWE/SANS before
			// OWASP and CERT after both, unlike the column order.
			createDocument(root, ssapBugTypeid, classChin, subClassChin, detailClassChin, description, advice,
					bugServerity, cWE, cWESANSTOp25, oWASPTOp10, cERT, isoIecTr24772, language);
		}
		return doc;
	}

	/**
	 * Category type names written here are the same three that BugInfo's element constructor
	 * recognises.
	 */
	private void createDocument(Element root, String ssapBugTypeid, String classChin, String subClassChin,
			String detailClassChin, String description, String advice, String bugServerity, String cWE, String cWESANSTOp25,
			String oWASPTOp10, String cERT, String isoIecTr24772, String language) {
		
		Element QtjBugInfo = root.addElement("QtjBugInfo");
		QtjBugInfo.addElement("ssapBugTypeID").setText(ssapBugTypeid);
		Element categories = QtjBugInfo.addElement("Categories");
		categories.addElement("Category").addAttribute("type", "ClassChin").setText(classChin);
		categories.addElement("Category").addAttribute("type", "SubClassChin").setText(subClassChin);
		categories.addElement("Category").addAttribute("type", "DetailClassChin").setText(detailClassChin);
		// Severity is copied as raw cell text; it is parsed as a float only when the XML is later
		// read.
		QtjBugInfo.addElement("BugServerity").setText(bugServerity);
		// Language, description and advice are added as CDATA, so markup characters from cells
		// stay literal text.
		QtjBugInfo.addElement("Language").addCDATA(language);		
		QtjBugInfo.addElement("Description").addCDATA(description);
		QtjBugInfo.addElement("Advice").addCDATA(advice);
		// References is added even when every reference cell is empty; a Reference child is added
		// only for a non-empty value.
		Element References = QtjBugInfo.addElement("References");
		if (!"".equals(cWE) && null != cWE) {
			References.addElement("Reference").addAttribute("type", "CWE").setText(cWE);
		}
		if(!"".equals(cWESANSTOp25) && null != cWESANSTOp25){
			References.addElement("Reference").addAttribute("type", "CWE/SANS TOP 25").setText(cWESANSTOp25);
		}
		if (!"".equals(oWASPTOp10) && null != oWASPTOp10) {
			References.addElement("Reference").addAttribute("type", "OWASP TOP 10").setText(oWASPTOp10);		
		}
		if (!"".equals(cERT) && null != cERT) {
			References.addElement("Reference").addAttribute("type", "CERT C/C++/Java安全编码标准").setText(cERT);	
		}
		if (!"".equals(isoIecTr24772) && null != isoIecTr24772) {
			References.addElement("Reference").addAttribute("type", "ISO/IEC TR 24772").setText(isoIecTr24772);
		}
	}

	/**
	 * Pretty-prints doc as UTF-8 into the file. Failures are logged and not rethrown, so callers
	 * get no signal that writing failed.
	 */
	public void writeDocument2Xml(File xmlReturnFile, Document doc) {		
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("utf-8");
		XMLWriter xmlWriter = null;
		try {
			try (FileOutputStream outputStream = new FileOutputStream(xmlReturnFile)) {
				xmlWriter = new XMLWriter(outputStream, format);
				// A write failure is caught here, so the enclosing try-with-resources still closes
				// the stream normally.
				try {
					xmlWriter.write(doc);
				} catch (IOException ex) {
					LoggerUtil.getLogger().error("", ex);
				}

			}
		} catch (UnsupportedEncodingException uee) {
			LoggerUtil.getLogger().error("", uee);
		} catch (FileNotFoundException fne) {
			LoggerUtil.getLogger().error("", fne);
		} catch (IOException eio) {
			LoggerUtil.getLogger().error("", eio);
		} finally {
			// xmlWriter stays null if the stream could not be opened, so close is attempted only
			// when the writer was created.
			if (xmlWriter != null) {
				try {
					xmlWriter.close();
				} catch (IOException ex) {
					LoggerUtil.getLogger().error("", ex);
				}
			}
		}		
	}

}
