/*
 * Builds an .xlsx business-case workbook from a BusinessCase with Apache POI and writes it to a
 * file. createBusinessCaseExcel writes the Baseline sheet first. That pass records each benefit's
 * and cost's total cell (e.g. "C5") in two maps, and any later risk sheets read those maps to
 * build formulas that multiply the Baseline total by a coefficient cell on their own sheet. Each
 * scenario sheet is laid out top to bottom by helpers that take a start row and return the next
 * free row, and those returned rows set the SUM ranges of the calculations block. The static
 * discountRateRowRefExcel is set by writeProjectSection and read later by
 * writeCalculationsSection, so the project section must come first on each sheet.
 */
package fi.valnotia.ai.vaadin.cs.bcc.excel;

import fi.valnotia.ai.vaadin.cs.bcc.model.BenefitEstimate;
import fi.valnotia.ai.vaadin.cs.bcc.model.BenefitRisk;
import fi.valnotia.ai.vaadin.cs.bcc.model.BusinessCase;
import fi.valnotia.ai.vaadin.cs.bcc.model.CostEstimate;
import fi.valnotia.ai.vaadin.cs.bcc.model.CostRisk;
import fi.valnotia.ai.vaadin.cs.bcc.model.RiskScenarios;
import fi.valnotia.ai.vaadin.cs.bcc.model.ScenarioType;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class BusinessCaseExcelService
{
    /**
     * Cell text longer than this is cut to this many characters by shortenIfExceeds32k, which
     * keeps it under Excel's per-cell limit of 32,767 characters.
     */
    private static final int    CELL_MAX_LENGTH          = 32000;

    /** Row where discount rate is located (Excel row, not 0-based). */
    private static int          discountRateRowRefExcel  = -1;

    /**
     * Builds every sheet in memory and only then writes the file once. IOException from the write
     * propagates, and the try-with-resources closes the workbook either way.
     */
    public static void createBusinessCaseExcel(BusinessCase bc, Path outputFile) throws IOException
    {
        try (Workbook workbook = new XSSFWorkbook())
        {
            // One style set is created per workbook and shared by all sheets, because a CellStyle
            // belongs to the workbook that created it.
            ExcelStyles styles = new ExcelStyles(workbook);

            // Maps: "BenefitLabel" -> e.g. "C5" where the computed total is in the Baseline sheet
            Map<String, String> baselineBenefitCellRefMap = new HashMap<>();
            // Only the Baseline pass fills these maps; the risk sheets only read them.
            Map<String, String> baselineCostCellRefMap = new HashMap<>();

            // Create Baseline sheet
            createScenarioSheet(workbook, "Baseline", bc, ScenarioType.BASELINE,
                    baselineBenefitCellRefMap, baselineCostCellRefMap, styles);

            // If risk-based scenarios exist, create two more sheets:
            if (bc.riskScenarios != null)
            {
                // Must follow the Baseline call, or the map lookups inside would find nothing.
                createScenarioSheet(workbook, "Moderate Risks", bc, ScenarioType.MODERATE,
                        baselineBenefitCellRefMap, baselineCostCellRefMap, styles);
                createScenarioSheet(workbook, "Worst Case", bc, ScenarioType.WORST_CASE,
                        baselineBenefitCellRefMap, baselineCostCellRefMap, styles);
            }

            // Create "Inputs" sheet with original data
            createInputsSheet(workbook, bc, styles);

            // FileOutputStream creates or truncates the target file, and the stream is closed
            // before the workbook.
            try (FileOutputStream fos = new FileOutputStream(outputFile.toFile()))
            {
                workbook.write(fos);
            }
        }
    }

    /**
     * Creates a sheet (either Baseline, or Risk-based) with scenario risk factors,
     * benefits/costs (links or new computations), plus summary lines.
     */
    private static void createScenarioSheet(
            Workbook workbook,
            String sheetName,
            BusinessCase bc,
            ScenarioType scenarioType,
            // If scenario=BASELINE, we store labels->cellRef
            // If scenario=MODERATE or WORST_CASE, we retrieve labels->cellRef for multiplication
            Map<String, String> baselineBenefitCellRefMap,
            Map<String, String> baselineCostCellRefMap,
            ExcelStyles styles)
    {
        // Column A holds labels, B holds reasoning text, C holds totals, and D onward holds one
        // column per horizon year. POI widths are in 1/256ths of a character.
        Sheet sheet = workbook.createSheet(sheetName);
        sheet.setColumnWidth(0, 6000);
        sheet.setColumnWidth(1, 10000);
        sheet.setColumnWidth(2, 4000);
        for (int i = 3; i < 3 + bc.timeHorizonYears; i++)
        {
            sheet.setColumnWidth(i, 5000);
        }

        // Holds the next unused 0-based row. Each writer returns the row after its last one.
        int currentRow = 0;

        // Write project/time horizon
        currentRow = writeProjectSection(sheet, bc, currentRow, styles);

        // Extra blank line
        currentRow++;

        // Scenario Section: only if scenario is moderate or worst-case => show chosen risks
        // The Baseline sheet doesn't show any risk factors
        Map<String, String> riskBenefitCellRefMap = new HashMap<>();
        Map<String, String> riskCostCellRefMap = new HashMap<>();
        // On Baseline the two risk maps stay empty. On risk sheets they map labels to coefficient
        // cells on this same sheet.
        currentRow = writeScenarioSection(sheet, bc, scenarioType, bc.riskScenarios, currentRow, styles,
                riskBenefitCellRefMap, riskCostCellRefMap);

        // Another blank line
        currentRow++;

        // 1) BENEFITS SECTION
        Row benefitsHeadingRow = sheet.createRow(currentRow++);
        // Heading columns 3+i line up with the year columns written by the row writers.
        createCell(benefitsHeadingRow, 0, "Benefits", styles.boldLeft);
        createCell(benefitsHeadingRow, 2, "Total", styles.normalLeft);
        for (int i = 0; i < bc.timeHorizonYears; i++)
        {
            createCell(benefitsHeadingRow, 3 + i, "Year " + (i+1), styles.normalLeft);
        }

        // If there are no benefits, the writer returns currentRow unchanged, so lastBenefitRow =
        // first − 1. writeCalculationsSection uses that to skip the sums (e.g. first 12, last 11).
        int firstBenefitRow = currentRow;
        currentRow = writeBenefitsRows(sheet, bc, scenarioType, bc.riskScenarios, currentRow,
                baselineBenefitCellRefMap, riskBenefitCellRefMap, styles);
        int lastBenefitRow = currentRow - 1;

        // Another blank line
        currentRow++;

        // 2) COSTS SECTION
        Row costsHeadingRow = sheet.createRow(currentRow++);
        createCell(costsHeadingRow, 0, "Costs", styles.boldLeft);
        createCell(costsHeadingRow, 2, "Total", styles.normalLeft);
        for (int i = 0; i < bc.timeHorizonYears; i++)
        {
            createCell(costsHeadingRow, 3 + i, "Year " + (i+1), styles.normalLeft);
        }

        // Same empty-section rule as the benefits: lastCostRow ends below firstCostRow when no
        // costs exist.
        int firstCostRow = currentRow;
        currentRow = writeCostsRows(sheet, bc, scenarioType, bc.riskScenarios, currentRow,
                baselineCostCellRefMap, riskCostCellRefMap, styles);
        int lastCostRow = currentRow - 1;

        // Another blank line
        currentRow++;

        // 3) CALC SECTION
        Row calcHeadingRow = sheet.createRow(currentRow++);
        createCell(calcHeadingRow, 0, "Calculations", styles.boldLeft);
        createCell(calcHeadingRow, 2, "Total", styles.normalLeft);
        for (int i = 0; i < bc.timeHorizonYears; i++)
        {
            createCell(calcHeadingRow, 3 + i, "Year " + (i+1), styles.normalLeft);
        }

        currentRow = writeCalculationsSection(sheet, bc, currentRow,
                firstBenefitRow, lastBenefitRow, firstCostRow, lastCostRow, styles);

        // Runs after all content exists and replaces the width set for column A above.
        sheet.autoSizeColumn(0);
    }

    /**
     * Writes project name, time horizon, and discount rate.
     */
    private static int writeProjectSection(Sheet sheet, BusinessCase bc, int startRow, ExcelStyles styles)
    {
        // The layout is fixed at three rows (name, horizon, rate), and the returned index is the
        // row after them.
        int rowIndex = startRow;
        Row row = sheet.createRow(rowIndex++);
        createCell(row, 0, "Project Name", styles.normalLeft);
        createCell(row, 1, bc.projectName, styles.normalLeft);

        row = sheet.createRow(rowIndex++);
        createCell(row, 0, "Time Horizon (Years)", styles.normalLeft);
        // An empty string leaves the cell blank (createCell skips it), so the number can be set
        // next.
        Cell horizonCell = createCell(row, 1, "", styles.normalRight);
        horizonCell.setCellValue(bc.timeHorizonYears);

        row = sheet.createRow(rowIndex++);
        // getRowNum is 0-based. The +1 gives the Excel row used by the "$B$n" discount-rate
        // references.
        discountRateRowRefExcel = row.getRowNum() + 1;
        createCell(row, 0, "Discount Rate", styles.normalLeft);
        Cell discountCell = createCell(row, 1, "", styles.percentRight);
        // Stored as a fraction so percentRight shows it and the formulas use it directly: 8
        // becomes 0.08 and displays as "8.0%".
        discountCell.setCellValue(bc.discountRatePercentage / 100.0);

        return rowIndex;
    }

    /**
     * Scenario risk details. If scenario=BASELINE => no risk factors displayed.
     * If scenario=MODERATE or WORST_CASE => show discrete list of risks selected.
     * The caller also passes maps for storing each Benefit/Cost => cell ref if riskScenarios != null.
     */
    private static int writeScenarioSection(
            Sheet sheet,
            BusinessCase bc,
            ScenarioType scenarioType,
            RiskScenarios scenarios,
            int startRow,
            ExcelStyles styles,
            Map<String, String> riskBenefitCellRefMap,
            Map<String, String> riskCostCellRefMap)
    {
        // Always writes the "Scenario" label row. On risk sheets it then adds one row per risk,
        // with its coefficient in column C.
        int rowIndex = startRow;
        Row labelRow = sheet.createRow(rowIndex++);
        createCell(labelRow, 0, "Scenario", styles.boldLeft);

        if (scenarioType == ScenarioType.BASELINE)
        {
            // No risk factors to show in baseline
            createCell(labelRow, 1, "Baseline", styles.boldLeft);
        }
        else
        {
            // With no scenarios, the label row keeps only its label and both maps stay empty, so
            // every total falls back to "*1.0".
            if (scenarios == null) { return rowIndex; }

            // Show scenario name
            createCell(labelRow, 1, scenarios.scenarioName(scenarioType), styles.boldLeft);

            // For costs
            List<CostRisk> costRisks = scenarios.costRisks();
            List<BenefitRisk> benefitRisks = scenarios.benefitRisks();

            // A null list is skipped. Cost risks are always written before benefit risks.
            if (costRisks != null)
            {
                for (CostRisk cr : costRisks)
                {
                    Row riskRow = sheet.createRow(rowIndex++);
                    createCell(riskRow, 0, "Cost: " + cr.cost().label() + " " + cr.riskName(), styles.normalLeft);
                    createCell(riskRow, 1, cr.description(scenarioType), styles.normalLeft);
                    Cell multiplierCell = createCell(riskRow, 2, "", styles.twoDecimalRight);
                    multiplierCell.setCellValue(cr.impactCoefficient(scenarioType));

                    // Store cost label => absolute ref to the coefficient cell, e.g. "$C$7"
                    String excelRef = "$C$" + (riskRow.getRowNum() + 1);
                    // Keyed by cost label. If two risks name the same cost, the later put wins and
                    // only its coefficient is used.
                    riskCostCellRefMap.put(cr.cost().label(), excelRef);
                }
            }
            if (benefitRisks != null)
            {
                for (BenefitRisk br : benefitRisks)
                {
                    Row riskRow = sheet.createRow(rowIndex++);
                    createCell(riskRow, 0, "Benefit: " + br.benefit().label() + " " + br.riskName(), styles.normalLeft);
                    createCell(riskRow, 1, br.description(scenarioType), styles.normalLeft);
                    Cell multiplierCell = createCell(riskRow, 2, "", styles.twoDecimalRight);
                    multiplierCell.setCellValue(br.impactCoefficient(scenarioType));

                    // Store benefit label => absolute ref to the coefficient cell
                    String excelRef = "$C$" + (riskRow.getRowNum() + 1);
                    // Same last-wins rule for benefit risks that share a label.
                    riskBenefitCellRefMap.put(br.benefit().label(), excelRef);
                }
            }
        }
        return rowIndex;
    }

    /**
     * Write Benefits rows.
     * If scenario=BASELINE => write the estimated total as a value.
     * Otherwise => reference the Baseline sheet's total multiplied by the benefit's risk coefficient.
     */
    private static int writeBenefitsRows(
            Sheet sheet,
            BusinessCase bc,
            ScenarioType scenarioType,
            RiskScenarios scenarios,
            int startRow,
            Map<String, String> baselineBenefitCellRefMap,
            Map<String, String> riskBenefitCellRefMap,
            ExcelStyles styles)
    {
        // Writes one row per estimate, and the list must be non-null for the loop. Every year cell
        // is a formula on the row's own column C, so a change to the total flows into the years.
        int rowIndex = startRow;
        List<BenefitEstimate> benefits = bc.benefitEstimates;

        // Toggles each row, so the 2nd, 4th, … rows get the grey variant.
        boolean alt = false;
        for (BenefitEstimate be : benefits)
        {
            // rowIndex is not advanced here because the references below need it. It is advanced
            // at the end of the loop.
            Row row = sheet.createRow(rowIndex);
            createCell(row, 0, be.benefit().label(), styles.normalLeft);
            createCell(row, 1, be.estimationReasoning(), styles.normalLeft);

            // Column C => total
            Cell totalCell = createCell(row, 2, "", styles.currencyRight);
            if (scenarioType == ScenarioType.BASELINE)
            {
                // Baseline scenario => normal approach, just set the numeric value
                totalCell.setCellValue(be.totalEurosEstimate());
                // Mark that the computed total is in C of this Baseline sheet
                String excelRef = "C" + (rowIndex + 1);
                // Row index 14 is stored as "C15", without a sheet prefix. A duplicate label
                // overwrites the earlier entry.
                baselineBenefitCellRefMap.put(be.benefit().label(), excelRef);
            }
            else
            {
                // Risk scenario => reference the Baseline total multiplied by the risk coefficient
                String baselineRef = baselineBenefitCellRefMap.get(be.benefit().label());
                // e.g. "'Baseline'!C5"
                String sheetNameRef = "'Baseline'!" + baselineRef;

                String riskMultiplierRef = riskBenefitCellRefMap.get(be.benefit().label());
                // No coefficient for this benefit keeps the Baseline value unchanged.
                if (riskMultiplierRef == null)
                {
                    // no factor found => reference Baseline with a neutral multiplier
                    totalCell.setCellFormula(sheetNameRef + "*1.0");
                }
                else
                {
                    // Produces a formula such as "'Baseline'!C15*$C$7".
                    totalCell.setCellFormula(sheetNameRef + "*" + riskMultiplierRef);
                }
            }

            // For year columns => link them to the same row's total in column C, e.g. = C<rowIndex+1> * ratio
            double[] yearRatios = be.normalizedYearRatios();
            for (int i = 0; i < bc.timeHorizonYears; i++)
            {
                Cell yearCell = createCell(row, 3 + i, "", styles.currencyRight);

                String colCRef = "C" + (rowIndex + 1);
                // Years past the end of the ratio array get 0, and extra ratios are ignored. With
                // ratios {0.5, 0.5}, a horizon of 3 and a total in C15, this gives D=C15*0.5,
                // E=C15*0.5 and F=C15*0.0.
                double ratio = (i < yearRatios.length) ? yearRatios[i] : 0.0;
                String ratioStr = String.valueOf(ratio);
                yearCell.setCellFormula(colCRef + "*" + ratioStr);
            }

            // Called after all cells exist, since it only restyles cells that are already present.
            applyAlternatingRowColor(row, alt, styles);
            alt = !alt;
            rowIndex++;
        }
        return rowIndex;
    }

    /**
     * Analogous approach for Costs: if scenario=BASELINE => write the estimated total;
     * if risk => reference the Baseline sheet's cell and multiply by (MODERATE or WORST coefficient).
     */
    private static int writeCostsRows(
            Sheet sheet,
            BusinessCase bc,
            ScenarioType scenarioType,
            RiskScenarios scenarios,
            int startRow,
            Map<String, String> baselineCostCellRefMap,
            Map<String, String> riskCostCellRefMap,
            ExcelStyles styles)
    {
        // Mirrors writeBenefitsRows for costs, using the cost maps and the same alternating and
        // year-ratio rules.
        int rowIndex = startRow;
        List<CostEstimate> costs = bc.costEstimates;

        boolean alt = false;
        for (CostEstimate ce : costs)
        {
            Row row = sheet.createRow(rowIndex);
            createCell(row, 0, ce.cost().label(), styles.normalLeft);
            createCell(row, 1, ce.estimationReasoning(), styles.normalLeft);

            Cell totalCell = createCell(row, 2, "", styles.currencyRight);
            if (scenarioType == ScenarioType.BASELINE)
            {
                // Just set numeric
                totalCell.setCellValue(ce.totalEurosEstimateWithoutDiscounting());
                // Mark cell "C" for baseline
                String excelRef = "C" + (rowIndex + 1);
                baselineCostCellRefMap.put(ce.cost().label(), excelRef);
            }
            else
            {
                String baselineRef = baselineCostCellRefMap.get(ce.cost().label());
                String sheetNameRef = "'Baseline'!" + baselineRef;

                // No coefficient for this cost leaves the Baseline value times 1.0.
                String riskMultiplierRef = riskCostCellRefMap.get(ce.cost().label());
                if (riskMultiplierRef == null)
                {
                    totalCell.setCellFormula(sheetNameRef + "*1.0");
                }
                else
                {
                    totalCell.setCellFormula(sheetNameRef + "*" + riskMultiplierRef);
                }
            }

            // Write year columns
            double[] yearRatios = ce.normalizedYearRatios();
            for (int i = 0; i < bc.timeHorizonYears; i++)
            {
                Cell yearCell = createCell(row, 3 + i, "", styles.currencyRight);

                String colCRef = "C" + (rowIndex + 1);
                // Missing ratios become 0, so later years cost nothing.
                double ratio = (i < yearRatios.length) ? yearRatios[i] : 0.0;
                String ratioStr = String.valueOf(ratio);
                yearCell.setCellFormula(colCRef + "*" + ratioStr);
            }

            applyAlternatingRowColor(row, alt, styles);
            alt = !alt;
            rowIndex++;
        }
        return rowIndex;
    }

    /**
     * The calculations section references benefits, costs rows.
     */
    private static int writeCalculationsSection(
            Sheet sheet,
            BusinessCase bc,
            int startRow,
            int firstBenefitRow,
            int lastBenefitRow,
            int firstCostRow,
            int lastCostRow,
            ExcelStyles styles)
    {
        // Writes six rows in a fixed order: totals, net, discount factor, discounted net and NPV.
        // Later rows refer to earlier ones by their 1-based row numbers.
        int rowIndex = startRow;

        // 1) Total Benefits
        Row totalBenefitsRow = sheet.createRow(rowIndex++);
        createCell(totalBenefitsRow, 0, "Total Benefits", styles.normalLeft);

        // If the section is empty the C cell is not created. A blank cell counts as 0 in the Net
        // Benefit formula.
        if ((firstBenefitRow <= lastBenefitRow))
        {
            // Converts 0-based rows to Excel rows: benefits in rows 12..14 give "SUM(C13:C15)".
            String colCsumFormula = "SUM(C%d:C%d)".formatted(firstBenefitRow + 1, lastBenefitRow + 1);
            Cell cCell = createCell(totalBenefitsRow, 2, "", styles.currencyRight);
            cCell.setCellFormula(colCsumFormula);
        }

        for (int i = 0; i < bc.timeHorizonYears; i++)
        {
            int colIndex = 3 + i;
            if (firstBenefitRow <= lastBenefitRow)
            {
                // convertNumToColString maps index 3 to "D", 4 to "E", and so on.
                String sumFormula = "SUM(%s%d:%s%d)"
                    .formatted(
                        CellReference.convertNumToColString(colIndex),
                        firstBenefitRow + 1,
                        CellReference.convertNumToColString(colIndex),
                        lastBenefitRow + 1
                    );
                Cell cell = createCell(totalBenefitsRow, colIndex, "", styles.currencyRight);
                cell.setCellFormula(sumFormula);
            }
        }

        // 2) Total Costs
        Row totalCostsRow = sheet.createRow(rowIndex++);
        createCell(totalCostsRow, 0, "Total Costs", styles.normalLeft);

        if ((firstCostRow <= lastCostRow))
        {
            String colCsumFormula = "SUM(C%d:C%d)".formatted(firstCostRow + 1, lastCostRow + 1);
            Cell cCell = createCell(totalCostsRow, 2, "", styles.currencyRight);
            cCell.setCellFormula(colCsumFormula);
        }
        for (int i = 0; i < bc.timeHorizonYears; i++)
        {
            int colIndex = 3 + i;
            if (firstCostRow <= lastCostRow)
            {
                String sumFormula = "SUM(%s%d:%s%d)"
                    .formatted(
                        CellReference.convertNumToColString(colIndex),
                        firstCostRow + 1,
                        CellReference.convertNumToColString(colIndex),
                        lastCostRow + 1
                    );
                Cell cell = createCell(totalCostsRow, colIndex, "", styles.currencyRight);
                cell.setCellFormula(sumFormula);
            }
        }

        // 3) Net Benefit
        Row netBenefitRow = sheet.createRow(rowIndex++);
        createCell(netBenefitRow, 0, "Net Benefit", styles.normalLeft);

        // Converted to 1-based Excel rows for use in the formulas.
        int totalBenefitsRowIndex = totalBenefitsRow.getRowNum() + 1;
        int totalCostsRowIndex    = totalCostsRow.getRowNum() + 1;

        Cell cCell = createCell(netBenefitRow, 2, "", styles.currencyRight);
        // Net = total benefits − total costs, built from C cells on the same sheet.
        cCell.setCellFormula("C%d - C%d".formatted(totalBenefitsRowIndex, totalCostsRowIndex));

        for (int i = 0; i < bc.timeHorizonYears; i++)
        {
            Cell cell = createCell(netBenefitRow, 3 + i, "", styles.currencyRight);
            String colLetter = CellReference.convertNumToColString(3 + i);
            cell.setCellFormula("%s%d - %s%d".formatted(colLetter, totalBenefitsRowIndex, colLetter, totalCostsRowIndex));
        }

        // 4) Discount Factor
        Row discountFactorRow = sheet.createRow(rowIndex++);
        createCell(discountFactorRow, 0, "Discount Factor", styles.normalLeft);

        // Column C gets no factor. Year i+1 is discounted over i+1 full periods, so at 8% year 2
        // gives 1/1.08^2 ≈ 0.857.
        for (int i = 0; i < bc.timeHorizonYears; i++)
        {
            // With the rate in row 3 this reads "1/(1+$B$3)^(1)" for the first year.
            String formula = "1/(1+$B$%d)^(%d)".formatted(discountRateRowRefExcel, i + 1);
            Cell cell = createCell(discountFactorRow, 3 + i, "", styles.discountFactorRight);
            cell.setCellFormula(formula);
        }

        // 5) Discounted Net Benefit
        Row discountedRow = sheet.createRow(rowIndex++);
        createCell(discountedRow, 0, "Discounted Net Benefit", styles.normalLeft);

        int netBenefitRowIndex = netBenefitRow.getRowNum() + 1;
        int discountFactorRowIndex = discountFactorRow.getRowNum() + 1;

        // Each year multiplies that year's net benefit by that year's discount factor.
        for (int i = 0; i < bc.timeHorizonYears; i++)
        {
            String netBenefitCol = CellReference.convertNumToColString(3 + i);
            String formula = "%s%d * %s%d".formatted(netBenefitCol,
                        netBenefitRowIndex, netBenefitCol, discountFactorRowIndex);
            Cell cell = createCell(discountedRow, 3 + i, "", styles.currencyRight);
            cell.setCellFormula(formula);
        }

        // 6) NPV
        Row npvRow = sheet.createRow(rowIndex++);
        createCell(npvRow, 0, "Net Present Value (NPV)", styles.boldLeft);

        int discountedRowIndex = discountedRow.getRowNum() + 1;

        String firstCol = CellReference.convertNumToColString(3);
        // With a horizon of 5, the last index is 7 ("H"), giving SUM(Dn:Hn).
        String lastCol  = CellReference.convertNumToColString(3 + bc.timeHorizonYears - 1);

        String sumFormula = "SUM(%s%d:%s%d)".formatted(firstCol, discountedRowIndex, lastCol, discountedRowIndex);

        // NPV goes in the Total column C, next to the label.
        Cell npvCell = createCell(npvRow, 2, "", styles.currencyRight);
        npvCell.setCellFormula(sumFormula);

        return rowIndex;
    }

    /**
     * A null or empty string leaves a styled blank cell, so callers can set a number or formula
     * afterwards.
     */
    private static Cell createCell(Row row, int columnIndex, String stringValue, CellStyle style)
    {
        Cell cell = row.createCell(columnIndex);
        cell.setCellStyle(style);
        if (stringValue != null && ! stringValue.isEmpty())
        {
            stringValue = shortenIfExceeds32k(stringValue);
            cell.setCellValue(stringValue);
        }
        return cell;
    }

    /**
     * Cuts by character count: a 40,000-character string keeps its first 32,000 characters.
     */
    public static String shortenIfExceeds32k(String input)
    {
        return input.length() > CELL_MAX_LENGTH ? input.substring(0, CELL_MAX_LENGTH) : input;
    }

    /**
     * Does nothing for unshaded rows. Shaded rows get the cached grey variant of each cell's
     * current style.
     */
    private static void applyAlternatingRowColor(Row row, boolean alt, ExcelStyles styles)
    {
        if (alt)
        {
            // getLastCellNum is one past the last cell index, so every column is visited. Gaps
            // return null and are skipped.
            for (int i = 0; i < row.getLastCellNum(); i++)
            {
                Cell c = row.getCell(i);
                if (c != null)
                {
                    CellStyle base = c.getCellStyle();
                    CellStyle altStyle = styles.getAltStyle(base);
                    c.setCellStyle(altStyle);
                }
            }
        }
    }

    /**
     * Writes a two-column label/value table of the free-text inputs. Null fields leave a blank
     * value cell.
     */
    private static void createInputsSheet(Workbook workbook, BusinessCase bc, ExcelStyles styles)
    {
        Sheet sheet = workbook.createSheet("Inputs");
        int rowIndex = 0;

        Row headerRow = sheet.createRow(rowIndex++);
        createCell(headerRow, 0, "Input Field", styles.boldLeft);
        createCell(headerRow, 1, "Value", styles.boldLeft);

        Row row = sheet.createRow(rowIndex++);
        createCell(row, 0, "Description", styles.normalLeft);
        // The wrap style lets long text span several lines inside the 20000-unit column B.
        createCell(row, 1, bc.description, styles.wordWrap);

        row = sheet.createRow(rowIndex++);
        createCell(row, 0, "Business Numbers", styles.normalLeft);
        createCell(row, 1, bc.businessNumbers, styles.wordWrap);

        row = sheet.createRow(rowIndex++);
        createCell(row, 0, "Other Details", styles.normalLeft);
        createCell(row, 1, bc.otherDetails, styles.wordWrap);

        row = sheet.createRow(rowIndex++);
        createCell(row, 0, "Strategic Context", styles.normalLeft);
        createCell(row, 1, bc.strategicContext, styles.wordWrap);

        sheet.setColumnWidth(0, 5000);
        sheet.setColumnWidth(1, 20000);
        // Runs after the fixed width for column A and replaces it with a fitted width.
        sheet.autoSizeColumn(0);
    }
}
