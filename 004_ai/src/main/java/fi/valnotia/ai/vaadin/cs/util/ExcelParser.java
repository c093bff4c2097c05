package fi.valnotia.ai.vaadin.cs.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Turns an Excel workbook (.xls or .xlsx) into plain text for file search.
 */
public class ExcelParser {

    private ExcelParser() {
    }

    /**
     * Each sheet starts with a "Sheet: name" line; each non-empty row becomes one line of its
     * cells as Excel shows them (formulas evaluated), separated by tabs.
     */
    public static String parseExcelToText(byte[] data) throws IOException {
        StringBuilder result = new StringBuilder();
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(data))) {
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            for (Sheet sheet : workbook) {
                result.append("Sheet: ").append(sheet.getSheetName()).append('\n');
                for (Row row : sheet) {
                    StringBuilder line = new StringBuilder();
                    for (int i = 0; i < row.getLastCellNum(); i++) {
                        Cell cell = row.getCell(i);
                        if (i > 0) {
                            line.append('\t');
                        }
                        if (cell != null) {
                            line.append(formatter.formatCellValue(cell, evaluator));
                        }
                    }
                    if (!line.toString().isBlank()) {
                        result.append(line).append('\n');
                    }
                }
                result.append('\n');
            }
        }
        return result.toString();
    }
}
