/*
 * Creates a fixed set of named cell styles for one workbook and hands out grey-filled variants of
 * them on demand. Each variant is cloned from normalLeft or normalRight with cloneStyleFrom, so
 * alignment carries over and each style adds one setting. Styles belong to the workbook passed to
 * the constructor and must only be used with it. getAltStyle caches variants by base style, so
 * shading many rows creates at most one new style per base.
 */
package fi.valnotia.ai.vaadin.cs.bcc.excel;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelStyles
{
    public final CellStyle normalLeft;
    public final CellStyle normalRight;
    public final CellStyle boldLeft;
    public final CellStyle currencyRight;
    public final CellStyle percentRight;
    public final CellStyle twoDecimalRight;
    public final CellStyle discountFactorRight;
    public final CellStyle wordWrap;

    private final Workbook                      workbook;
    /**
     * Maps a base style object to its grey-filled copy.
     */
    private final Map<CellStyle, CellStyle>     altCache = new HashMap<>();

    ExcelStyles(final Workbook workbook)
    {
        this.workbook = workbook;

        // Built first because every other style is cloned from it, directly or through
        // normalRight.
        normalLeft = workbook.createCellStyle();
        normalLeft.setAlignment(HorizontalAlignment.LEFT);
        normalLeft.setVerticalAlignment(VerticalAlignment.CENTER);

        normalRight = workbook.createCellStyle();
        normalRight.cloneStyleFrom(normalLeft);
        normalRight.setAlignment(HorizontalAlignment.RIGHT);

        Font boldFont = workbook.createFont();
        boldFont.setBold(true);
        boldLeft = workbook.createCellStyle();
        boldLeft.cloneStyleFrom(normalLeft);
        boldLeft.setFont(boldFont);

        DataFormat format = workbook.createDataFormat();

        currencyRight = workbook.createCellStyle();
        currencyRight.cloneStyleFrom(normalRight);
        // Euro sign followed by thousands grouping and two decimals: 1234.5 shows as "€1,234.50".
        currencyRight.setDataFormat(format.getFormat("\"\u20ac\"#,##0.00"));

        percentRight = workbook.createCellStyle();
        percentRight.cloneStyleFrom(normalRight);
        percentRight.setDataFormat(format.getFormat("0.0%"));

        twoDecimalRight = workbook.createCellStyle();
        twoDecimalRight.cloneStyleFrom(normalRight);
        twoDecimalRight.setDataFormat(format.getFormat("0.00"));

        discountFactorRight = workbook.createCellStyle();
        discountFactorRight.cloneStyleFrom(normalRight);
        discountFactorRight.setDataFormat(format.getFormat("0.000"));

        wordWrap = workbook.createCellStyle();
        wordWrap.cloneStyleFrom(normalLeft);
        wordWrap.setWrapText(true);
    }

    /**
     * Returns the alternate (grey-filled) style for 'base', creating and caching it on first use.
     */
    public CellStyle getAltStyle(CellStyle base)
    {
        // On a hit, returns the cached copy, so no duplicate style is added to the workbook.
        if (altCache.containsKey(base))
        {
            return altCache.get(base);
        }
        CellStyle newStyle = workbook.createCellStyle();
        newStyle.cloneStyleFrom(base);
        // The fill colour only shows because the pattern is set to SOLID_FOREGROUND on the next
        // line.
        newStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        newStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        altCache.put(base, newStyle);
        return newStyle;
    }
}
