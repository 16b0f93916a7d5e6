/*
 * Extracts plain text from PDF, Word, PowerPoint, Excel, Markdown or plain-text files, choosing
 * the reader by the lower-cased file-name extension. The single public entry method dispatches to
 * one private reader per format. Each reader opens the file itself, gathers the text and closes
 * the library document through try-with-resources. No fields exist, so calls share no state.
 * Unknown extensions raise UnsupportedOperationException, and read or parse failures propagate to
 * the caller.
 */
package com.solrotra.nmr.aichat.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hslf.extractor.PowerPointExtractor;
import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

public class FileParaseUtil {

	/**
	 * 提取文档文本内容
	 * @param file
	 * @return
	 * @throws Exception
	 */
    public static String parseDocument(File file) throws Exception {
        // Lower-casing lets a name like "Report.PDF" match ".pdf".
        String fileName = file.getName().toLowerCase();
        if (fileName.endsWith(".pdf")) {
            return parsePdf(file);
        } else if (fileName.endsWith(".docx")) {
            return parseDocx(file);
        } else if (fileName.endsWith(".doc")) {
            return parseDoc(file);
        } else if (fileName.endsWith(".pptx")) {
            return parsePptx(file);
        } else if (fileName.endsWith(".ppt")) {
            return parsePpt(file);
        } else if (fileName.endsWith(".xlsx")) {
            return parseXlsx(file);
        } else if (fileName.endsWith(".xls")) {
            return parseXls(file);
        } else if (fileName.endsWith(".md") || fileName.endsWith(".txt")) {
            return parseText(file);
        } else {
            // Names such as "data.csv", or names with no extension, end up here.
            throw new UnsupportedOperationException("Unsupported file type");
        }
    }

    // 解析PDF
    private static String parsePdf(File file) throws IOException {
        // PDFTextStripper with default settings returns the text of the document's pages as one
        // string.
        try (PDDocument document = PDDocument.load(file)) {
            PDFTextStripper stripper = new PDFTextStripper();
            return stripper.getText(document);
        }
    }

    // 解析DOCX
    private static String parseDocx(File file) throws IOException {
        StringBuilder content = new StringBuilder();
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(file))) {
            // Body paragraphs are written first and all tables after them, so table text does not
            // keep its original position in the document.
            for (XWPFParagraph p : doc.getParagraphs()) {
                content.append(p.getText()).append("\n");
            }
            for (XWPFTable table : doc.getTables()) {
                for (XWPFTableRow row : table.getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        // Every cell is followed by a tab and every row by a newline, so a row
                        // with cells "A" and "B" becomes "A\tB\t\n".
                        content.append(cell.getText()).append("\t");
                    }
                    content.append("\n");
                }
            }
        }
        return content.toString();
    }

    // 解析DOC
    private static String parseDoc(File file) throws IOException {
        // The .doc extractor returns the whole document text in one call, with no table-specific
        // layout.
        try (WordExtractor extractor = new WordExtractor(new POIFSFileSystem(new FileInputStream(file)))) {
            return extractor.getText();
        }
    }

    // 解析PPTX
    private static String parsePptx(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        try (XMLSlideShow ppt = new XMLSlideShow(new FileInputStream(file))) {
            for (XSLFSlide slide : ppt.getSlides()) {
                for (XSLFShape shape : slide.getShapes()) {
                    // Only text shapes are read, so pictures and other non-text shapes add
                    // nothing. A slide's shapes are joined with no separator, so "Title" and
                    // "Body" give "TitleBody\n".
                    if (shape instanceof XSLFTextShape) {
                        text.append(((XSLFTextShape) shape).getText());
                    }
                }
                text.append("\n");
            }
        }
        return text.toString();
    }

    // 解析PPT
    private static String parsePpt(File file) throws IOException {
        // The .ppt extractor returns the text of the whole presentation in one call.
        try (PowerPointExtractor extractor =
                     new PowerPointExtractor(new POIFSFileSystem(new FileInputStream(file)))) {
            return extractor.getText();
        }
    }

    // 解析XLSX
    private static String parseXlsx(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file))) {
            for (Sheet sheet : workbook) {
                for (Row row : sheet) {
                    // Sheets are joined with no sheet names, unlike the .xls path. Each cell's
                    // text comes from toString, so its form depends on the cell type.
                    for (Cell cell : row) {
                        text.append(cell.toString()).append("\t");
                    }
                    text.append("\n");
                }
            }
        }
        return text.toString();
    }

    // 解析XLS
    private static String parseXls(File file) throws IOException {
        try (ExcelExtractor extractor = new ExcelExtractor(new HSSFWorkbook(new FileInputStream(file)))) {
            // For .xls, formulas are written as formula text instead of computed results, and each
            // sheet's name is included in the output.
            extractor.setFormulasNotResults(true);
            extractor.setIncludeSheetNames(true);
            return extractor.getText();
        }
    }

    // 解析文本文件
    private static String parseText(File file) throws IOException {
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, and one "\n" is added after each line, so
                // "a\r\nb" becomes "a\nb\n". An empty file yields "".
                content.append(line).append("\n");
            }
        }
        return content.toString();
    }
}
