/*
 * Shows the result of a business case calculation: a read-only log, a download button for a
 * generated spreadsheet, and grids of benefit and cost estimates. initContent builds the
 * components, and callers then drive the tab through its public methods. updateLogOutput appends
 * progress lines. updateCalculationResults fills the grids, stores the spreadsheet file and
 * enables its download. resetCalculationPage empties everything and deletes the stored file, so
 * the tab holds that file from one update until the next reset.
 */
package fi.valnotia.ai.vaadin.cs.component.bcc.tab;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.textfield.TextArea;

import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.vaadin.cs.bcc.model.BenefitEstimate;
import fi.valnotia.ai.vaadin.cs.bcc.model.BusinessCase;
import fi.valnotia.ai.vaadin.cs.bcc.model.CostEstimate;
import fi.valnotia.ai.vaadin.cs.component.bcc.validation.ValidationContext;
import fi.valnotia.ai.vaadin.cs.util.DownloadUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculationResultsTab extends AbstractBusinessCaseTab {

    private static final Logger LOG = LoggerFactory.getLogger(CalculationResultsTab.class);
    private static final String EXCEL_MIME_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    private TextArea logOutput;
    private Grid<CostEstimate> costGrid;
    private Grid<BenefitEstimate> benefitGrid;
    private Anchor excelDownloadLink;
    private Button downloadButton;
    /**
     * Set by updateCalculationResults and kept so that resetCalculationPage can delete the file
     * from disk later.
     */
    private File excelFile;

    public CalculationResultsTab() {
        super(5, "view.bcc.calculation.title", "view.bcc.calculation.description");
    }

    @Override
    protected void initContent() {
        logOutput = new TextArea(getTranslation("view.bcc.logOutput"));
        costGrid = new Grid<>(CostEstimate.class, false);
        benefitGrid = new Grid<>(BenefitEstimate.class, false);
        excelDownloadLink = new Anchor();
        downloadButton = new Button(getTranslation("view.bcc.download"));

        // The log area is configured before it is added, and it is the first component, above the
        // download link.
        configureFields();

        add(logOutput);

        downloadButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        downloadButton.setWidthFull();
        // Starts disabled and is enabled only once updateCalculationResults receives a file that
        // exists.
        downloadButton.setEnabled(false);
        // The download attribute makes the browser save the linked resource instead of navigating
        // to it.
        excelDownloadLink.getElement().setAttribute("download", true);
        excelDownloadLink.setWidthFull();
        // The button sits inside the anchor, so clicking it follows the download link.
        excelDownloadLink.add(downloadButton);
        add(excelDownloadLink);
        add(new H3(getTranslation("view.bcc.calculation.previewHeader")));
        add(new Paragraph(getTranslation("view.bcc.estimates.adjust")));
        // Each configure method adds its own grid, so this call order places the benefit grid
        // above the cost grid.
        configureBenefitGrid();
        configureCostGrid();
    }

    private void configureFields() {
        logOutput.setWidthFull();
        logOutput.setHeight("180px");
        logOutput.setReadOnly(true);
    }

    private void configureBenefitGrid() {
        benefitGrid.setWidthFull();
        benefitGrid.addColumn(estimate -> estimate.benefit().label()).setHeader(getTranslation("view.bcc.grid.benefit"));
        benefitGrid.addColumn(estimate -> estimate.benefit().description()).setHeader(getTranslation("view.bcc.grid.description"));
        benefitGrid.addColumn(estimate -> formatEstimate(estimate.totalEurosEstimate())).setHeader(getTranslation("view.bcc.grid.estimate"));
        benefitGrid.setAllRowsVisible(true);
        benefitGrid.addThemeVariants(GridVariant.LUMO_WRAP_CELL_CONTENT);
        add(benefitGrid);
    }

    private void configureCostGrid() {
        costGrid.setWidthFull();
        costGrid.addColumn(estimate -> estimate.cost().label()).setHeader(getTranslation("view.bcc.grid.cost"));
        costGrid.addColumn(estimate -> estimate.cost().description()).setHeader(getTranslation("view.bcc.grid.description"));
        // Costs show the undiscounted total, while benefits use totalEurosEstimate.
        costGrid.addColumn(estimate -> formatEstimate(estimate.totalEurosEstimateWithoutDiscounting())).setHeader(getTranslation("view.bcc.grid.estimate"));
        costGrid.setAllRowsVisible(true);
        costGrid.addThemeVariants(GridVariant.LUMO_WRAP_CELL_CONTENT);
        add(costGrid);
    }

    /**
     * Whole values print without decimals, other values with two. The grouping commas become
     * spaces, for example 1234567.0 gives "1 234 567" and 1234.5 gives "1 234.50". Separators
     * other than commas follow the default locale and are not replaced.
     */
    private static String formatEstimate(double value) {
        if (value == (long) value) {
            return "%,d".formatted((long) value).replace(",", " ");
        }
        return "%,.2f".formatted(value).replace(",", " ");
    }

    @Override
    protected void buildValidationContext(ValidationContext context) {
        // No validation required for calculation results tab
    }

    public void updateLogOutput(String message) {
        // Adds the message on a new line. The trim drops the leading newline when the log is
        // empty, so "" plus "msg" gives "msg".
        logOutput.setValue("%s\n%s".formatted(logOutput.getValue(), message).trim());
    }

    public void resetCalculationPage() {
        downloadButton.setEnabled(false);
        benefitGrid.setItems(Collections.emptyList());
        costGrid.setItems(Collections.emptyList());
        // Clears the log, then deletes any stored spreadsheet from disk and drops the reference.
        logOutput.clear();
        if (excelFile != null && excelFile.exists()) {
            excelFile.delete();
        }
        excelFile = null;
    }

    public void updateCalculationResults(BusinessCase businessCase, File excelFile) {
        // The reference is stored even when the file is null or missing, so a later reset still
        // handles it.
        this.excelFile = excelFile;
        benefitGrid.setItems(businessCase.benefitEstimates);
        costGrid.setItems(businessCase.costEstimates);
        if (excelFile != null && excelFile.exists()) {
            // The download name comes from the project name, for example "Alpha" gives
            // "Alpha.xlsx".
            String fileName = "%s.xlsx".formatted(businessCase.projectName);
            // The supplier reads the bytes only when a download is requested, so the file must
            // still exist then. A reset deletes it. A read failure is logged and returns null.
            DownloadUtils.configureDownload(excelDownloadLink, () -> {
                try {
                    return new AiFile(Files.readAllBytes(excelFile.toPath()), EXCEL_MIME_TYPE, fileName);
                } catch (IOException e) {
                    LOG.error("Failed to read generated Excel for download", e);
                    return null;
                }
            });
            downloadButton.setEnabled(true);
        }
    }

    @Override
    public void updateBusinessCase(BusinessCase businessCase) {
        // Calculation results tab has no user input fields
    }

    @Override
    public void loadFromBusinessCase(BusinessCase businessCase) {
        // Restore cost and benefit estimates
        if (businessCase.costEstimates != null) {
            costGrid.setItems(businessCase.costEstimates);
        }
        if (businessCase.benefitEstimates != null) {
            benefitGrid.setItems(businessCase.benefitEstimates);
        }
    }
}
