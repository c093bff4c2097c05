package fi.valnotia.ai.spring.excel;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;

public class ExcelUtils {

    private ExcelUtils() {
        // No constructing
    }

    /**
     * The value of a cell: String, Boolean, LocalDateTime for date cells, Long for whole numbers,
     * otherwise Double. A formula gives its cached result. Null for a missing, blank or error
     * cell.
     */
    public static Object getCellValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        return switch (type) {
            case STRING -> cell.getStringCellValue();
            case BOOLEAN -> cell.getBooleanCellValue();
            case NUMERIC -> {
                if (DateUtil.isCellDateFormatted(cell)) {
                    yield cell.getLocalDateTimeCellValue();
                }
                double value = cell.getNumericCellValue();
                yield value == Math.rint(value) && Math.abs(value) < 1e15 ? (Object) (long) value : (Object) value;
            }
            default -> null;
        };
    }
}
