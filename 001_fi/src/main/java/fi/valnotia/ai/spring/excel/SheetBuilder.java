/*
 * Writes rows into one Apache POI sheet, tracking the next row index and the widest row so far so
 * that autoSizeColumns knows how many columns to size. Each row method takes the row after the
 * last one written, starting at index 0 even on a template sheet, and reuses any row or cell
 * already there. setValue chooses the cell type and, for dates, one of the two date styles built
 * in the constructor, while done hands back the owning ExcelBuilder for chaining.
 */
package fi.valnotia.ai.spring.excel;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Writes rows to one sheet of an ExcelBuilder, one row after another from the first row.
 */
public class SheetBuilder {

    private static final int MAX_TEXT_LENGTH = SpreadsheetVersion.EXCEL2007.getMaxTextLength();

    private final ExcelBuilder excelBuilder;
    private final Sheet sheet;
    private final CellStyle headerStyle;
    private final CellStyle dateTimeStyle;
    private final CellStyle dateStyle;

    /**
     * Counts only the rows written by this builder, not rows already present in the sheet;
     * autoSizeColumns compares rowLimit against this count.
     */
    private int nextRow = 0;
    private int columnCount = 0;

    SheetBuilder(ExcelBuilder excelBuilder, Sheet sheet) {
        this.excelBuilder = excelBuilder;
        this.sheet = sheet;

        // Each new builder adds one bold font and three cell styles to the workbook, and all cells
        // of this sheet share them.
        Workbook workbook = sheet.getWorkbook();
        Font bold = workbook.createFont();
        bold.setBold(true);
        this.headerStyle = workbook.createCellStyle();
        this.headerStyle.setFont(bold);

        this.dateTimeStyle = workbook.createCellStyle();
        this.dateTimeStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
        this.dateStyle = workbook.createCellStyle();
        this.dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
    }

    /**
     * Writes the column titles in bold.
     */
    public SheetBuilder writeHeaderRow(List<String> headers) {
        Row row = nextRow();
        for (int i = 0; i < headers.size(); i++) {
            Cell cell = cell(row, i);
            setValue(cell, headers.get(i));
            // The header style replaces any style the reused cell had, including one that came
            // from a template.
            cell.setCellStyle(headerStyle);
        }
        columnCount = Math.max(columnCount, headers.size());
        return this;
    }

    /**
     * Writes one row; null values leave the cell empty. Numbers, booleans and dates are written
     * as such, anything else as its text.
     */
    public SheetBuilder writeDataRow(List<Object> values) {
        Row row = nextRow();
        for (int i = 0; i < values.size(); i++) {
            setValue(cell(row, i), values.get(i));
        }
        columnCount = Math.max(columnCount, values.size());
        return this;
    }

    /**
     * Fits the column widths to their contents, when the sheet has at most rowLimit rows (sizing
     * reads every row, which is slow for large sheets).
     */
    public SheetBuilder autoSizeColumns(int rowLimit) {
        // Example: with 3 rows written and rowLimit 1000 every column is sized; with 1500 rows
        // written nothing is done.
        if (nextRow <= rowLimit) {
            for (int i = 0; i < columnCount; i++) {
                sheet.autoSizeColumn(i);
            }
        }
        return this;
    }

    public ExcelBuilder done() {
        return excelBuilder;
    }

    private Row nextRow() {
        int index = nextRow++;
        Row row = sheet.getRow(index);
        // Reusing an existing row keeps a template's formatting, and any of its old cells that are
        // not written keep their values.
        return row != null ? row : sheet.createRow(index);
    }

    private static Cell cell(Row row, int column) {
        Cell cell = row.getCell(column);
        return cell != null ? cell : row.createCell(column);
    }

    private void setValue(Cell cell, Object value) {
        switch (value) {
            case null -> cell.setBlank();
            // Every number is stored as a double, so a long above 2^53 may lose its last digits.
            case Number n -> cell.setCellValue(n.doubleValue());
            case Boolean b -> cell.setCellValue(b);
            case Date d -> {
                cell.setCellValue(d);
                cell.setCellStyle(dateTimeStyle);
            }
            case LocalDate d -> {
                cell.setCellValue(d);
                cell.setCellStyle(dateStyle);
            }
            case LocalDateTime d -> {
                cell.setCellValue(d);
                cell.setCellStyle(dateTimeStyle);
            }
            case OffsetDateTime d -> {
                // The offset is dropped and the local clock time kept: 10:00+02:00 is written as
                // 10:00.
                cell.setCellValue(d.toLocalDateTime());
                cell.setCellStyle(dateTimeStyle);
            }
            case ZonedDateTime d -> {
                cell.setCellValue(d.toLocalDateTime());
                cell.setCellStyle(dateTimeStyle);
            }
            // Enums are written by name(), so an overridden toString has no effect here.
            case Enum<?> e -> cell.setCellValue(e.name());
            default -> {
                // Any other object, such as a String, goes through toString; a 40000-character
                // result keeps only its first 32767 characters.
                String text = value.toString();
                // Excel cells hold at most 32767 characters
                cell.setCellValue(text.length() > MAX_TEXT_LENGTH ? text.substring(0, MAX_TEXT_LENGTH) : text);
            }
        }
    }
}
