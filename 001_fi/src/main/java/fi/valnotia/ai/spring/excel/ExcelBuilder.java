package fi.valnotia.ai.spring.excel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Builds an XLSX workbook sheet by sheet: {@code sheet(name)} gives a SheetBuilder, whose
 * {@code done()} returns here, and {@code build()} gives the file's bytes.
 */
public class ExcelBuilder implements AutoCloseable {

    private final XSSFWorkbook workbook;

    private ExcelBuilder(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    /**
     * An empty workbook.
     */
    public static ExcelBuilder create() {
        return new ExcelBuilder(new XSSFWorkbook());
    }

    /**
     * A workbook that starts as a copy of the given XLSX template, keeping its sheets and styles.
     */
    public static ExcelBuilder fromTemplate(InputStream template) {
        try {
            return new ExcelBuilder(new XSSFWorkbook(template));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed reading Excel template", e);
        }
    }

    /**
     * Writes to the sheet of this name, created if the workbook does not have it yet. Rows are
     * written from the first row on.
     */
    public SheetBuilder sheet(String name) {
        Sheet sheet = workbook.getSheet(name);
        if (sheet == null) {
            sheet = workbook.createSheet(name);
        }
        return new SheetBuilder(this, sheet);
    }

    public byte[] build() {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException("Failed writing Excel workbook", e);
        }
    }

    @Override
    public void close() {
        try {
            workbook.close();
        } catch (IOException e) {
            throw new UncheckedIOException("Failed closing Excel workbook", e);
        }
    }
}
