/*
 * Builds a two-sheet workbook with ExcelBuilder, reads it back with POI and
 * ExcelUtils.getCellValue, and checks the type each Java value comes back as. It then builds again
 * from that workbook as a template to check that rewriting one sheet leaves the other intact.
 */
package fi.valnotia.ai.spring.excel;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class ExcelBuilderTest {

    /**
     * Reads the first columns cells of a row through ExcelUtils.getCellValue. Cells that were
     * never written come from getCell as null, and the tests expect null back for them.
     */
    private static List<Object> readRow(Sheet sheet, int index, int columns) {
        Row row = sheet.getRow(index);
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < columns; i++) {
            values.add(ExcelUtils.getCellValue(row.getCell(i)));
        }
        return values;
    }

    @Test
    void workbookBuiltBySheetsReadsBack() throws Exception {
        byte[] bytes;
        try (ExcelBuilder excel = ExcelBuilder.create()) {
            excel.sheet("Cases")
                    .writeHeaderRow(List.of("Tag", "Count", "Score", "Ok", "Missing", "When"))
                    .writeDataRow(Arrays.asList("t1", 3, 2.5, true, null,
                            OffsetDateTime.of(2024, 5, 6, 7, 8, 9, 0, ZoneOffset.UTC)))
                    .autoSizeColumns(10)
                    .done()
                    .sheet("Other")
                    .writeHeaderRow(List.of("X"));
            // build is called inside the try, so the builder is closed only after the bytes exist.
            bytes = excel.build();
        }

        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(bytes))) {
            Sheet sheet = workbook.getSheet("Cases");
            assertThat(readRow(sheet, 0, 6)).containsExactly("Tag", "Count", "Score", "Ok", "Missing", "When");
            // Values return in their cell form: the int 3 as the Long 3L, the OffsetDateTime as a
            // LocalDateTime without its offset, and the null cell as null.
            assertThat(readRow(sheet, 1, 6))
                    .containsExactly("t1", 3L, 2.5, true, null, LocalDateTime.of(2024, 5, 6, 7, 8, 9));
            // Column 9 lies inside the range given to autoSizeColumns(10) but past the six written
            // cells, so reading it gives null.
            assertThat(ExcelUtils.getCellValue(sheet.getRow(1).getCell(9))).isNull();
            assertThat(workbook.getSheet("Other").getRow(0).getCell(0).getStringCellValue()).isEqualTo("X");
        }

        // A template keeps its other sheets; the named sheet is written from its first row
        byte[] fromTemplate = ExcelBuilder.fromTemplate(new ByteArrayInputStream(bytes))
                .sheet("Other").writeHeaderRow(List.of("Y")).writeDataRow(List.of("y1")).done().build();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(fromTemplate))) {
            // The new data row sits at row 1 under the new header at row 0, so writing into the
            // existing "Other" sheet started again from its first row.
            assertThat(readRow(workbook.getSheet("Other"), 1, 1)).containsExactly("y1");
            assertThat(readRow(workbook.getSheet("Other"), 0, 1)).containsExactly("Y");
            // "Cases" was not opened in the template builder and still holds its data row.
            assertThat(readRow(workbook.getSheet("Cases"), 1, 1)).containsExactly("t1");
        }
    }
}
