/*
 * Runs the business case calculator against a scripted ChatApi and checks both what the calculator
 * returns and what it saves. The lambda inspects each prompt's response schema and replies with
 * fixed JSON for that step, so the whole run needs no model service. The test collects the status
 * keys the service reports, checks that the estimates point back to the case's own cost objects,
 * and reads the saved row. It then exports the case to XLSX and evaluates the NPV formulas of two
 * scenario sheets.
 */
package fi.valnotia.ai.vaadin.cs.bcc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import fi.valnotia.ai.spring.ContentSubscriber;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.vaadin.cs.bcc.excel.BusinessCaseExcelService;
import fi.valnotia.ai.vaadin.cs.bcc.model.BusinessCase;
import fi.valnotia.ai.vaadin.cs.entity.BusinessCaseCalculation;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The calculator asks the model for cost and benefit elements, their estimates and two risk
 * scenarios, binds the estimates to the elements and saves the case; the XLSX export turns it into
 * yearly, discounted sheets per scenario.
 */
@SpringBootTest
class BusinessCaseTest {

    /**
     * Model descriptor passed to the calculation; the lambda below answers the same way whatever
     * model is named.
     */
    private static final Model<ChatApi> MODEL = new Model<>("gpt-4o", "openai");

    @Autowired
    BusinessCaseCalculationRepository repository;

    @TempDir
    Path dir;

    /** Answers each step with JSON of the type its response schema asks for. */
    private final ChatApi model = prompt -> {
        // Every step is expected to ask for structured output, so a prompt without a response
        // format fails here.
        String schema = prompt.responseFormat().orElseThrow().toJsonSchema();
        String json;
        // Each branch is keyed on a property name that belongs to one step's schema. The final
        // else covers the first step, which lists the costs and benefits. The cost ratios 2 and 0
        // normalise to 1.0 and 0.0, which puts the whole 4000 in year 1.
        if (schema.contains("costEstimates")) {
            json = """
                    {"costEstimates": [{"cost": {"label": "Oven", "description": "A new oven"}, "estimationReasoning": "Quote",
                     "totalEurosEstimateWithoutDiscounting": 4000, "yearlyRatios": [2, 0]}]}""";
        } else if (schema.contains("benefitEstimates")) {
            // The 10000 split by ratios 0.5 and 0.5 gives 5000 of benefit in each of the two
            // years.
            json = """
                    {"benefitEstimates": [{"benefit": {"label": "Sales", "description": "More bread"}, "estimationReasoning": "Trend",
                     "totalEurosEstimate": 10000, "yearlyRatios": [0.5, 0.5]}]}""";
        } else if (schema.contains("moderateRiskScenarioName")) {
            // The coefficients scale the yearly sums: benefits by 0.8 and costs by 1.2 in the
            // moderate scenario, and 0.5 and 1.5 in the worst case.
            json = """
                    {"moderateRiskScenarioName": "Slow start", "worstCaseRiskScenarioName": "No customers",
                     "benefitRisks": [{"benefit": {"label": "Sales", "description": "More bread"}, "riskName": "Demand",
                       "moderateRiskDescription": "m", "moderateImpactCoefficient": 0.8, "worstCaseRiskDescription": "w", "worstCaseImpactCoefficient": 0.5}],
                     "costRisks": [{"cost": {"label": "Oven", "description": "A new oven"}, "riskName": "Price",
                       "moderateRiskDescription": "m", "moderateImpactCoefficient": 1.2, "worstCaseRiskDescription": "w", "worstCaseImpactCoefficient": 1.5}]}""";
        } else {
            json = """
                    {"costs": [{"label": "Oven", "description": "A new oven"}], "benefits": [{"label": "Sales", "description": "More bread"}]}""";
        }
        return textResponse(prompt, json);
    };

    @Test
    void calculationIsSavedAndExportedWithDiscountedScenarios() throws Exception {
        BusinessCaseCalculatorService service = new BusinessCaseCalculatorService(model, repository);
        List<String> steps = new ArrayList<>();
        service.addStatusUpdateListener(steps::add);
        // The last two arguments, 2 and 10, match the two yearly ratios and the 10 % discount that
        // the NPV checks below assume.
        BusinessCase bc = new BusinessCase("Oven", "A bigger oven", "Growth", "Sales 200k", "", 2, 10);

        BusinessCaseCalculation saved = service.runBusinessCaseCalculation(bc, MODEL);

        // The listener receives message keys in the order the service runs its steps: benefit
        // estimates are generated before cost estimates.
        assertThat(steps).containsExactly("view.bcc.generatingCostsAndBenefits", "view.bcc.generatingBenefitsEstimates",
                "view.bcc.generatingCostsEstimates", "view.bcc.generatingRiskScenarios", "view.bcc.calculationCompleted");
        assertThat(bc.costEstimates).singleElement().satisfies(e -> {
            // isSameAs requires that the estimate refers to the very object in the case's cost
            // list, not an equal copy parsed from the JSON.
            assertThat(e.cost()).isSameAs(bc.costs.getFirst());
            assertThat(e.normalizedYearRatios()).containsExactly(1.0, 0.0);
        });
        assertThat(bc.riskScenarios.worstCaseRiskScenarioName()).isEqualTo("No customers");
        // The saved data is JSON holding the case's inputs and the generated scenario names.
        assertThat(repository.findById(saved.getId())).hasValueSatisfying(c -> assertThat(c.getData()).contains("\"projectName\":\"Oven\"", "Slow start"));

        Path xlsx = dir.resolve("case.xlsx");
        BusinessCaseExcelService.createBusinessCaseExcel(bc, xlsx);

        try (XSSFWorkbook workbook = new XSSFWorkbook(xlsx.toFile())) {
            // The NPV cell is read through an evaluator, so a formula cell yields its computed
            // value.
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            // Year 1: 5000 - 4000, year 2: 5000, each discounted by 10 % per year.
            assertThat(npv(workbook.getSheet("Baseline"), evaluator)).isCloseTo(1000 / 1.1 + 5000 / 1.21, within(0.01));
            // Benefits x 0.8 and costs x 1.2.
            assertThat(npv(workbook.getSheet("Moderate Risks"), evaluator)).isCloseTo(-800 / 1.1 + 4000 / 1.21, within(0.01));
            assertThat(workbook.getSheet("Worst Case")).isNotNull();
            assertThat(workbook.getSheet("Inputs")).isNotNull();
        }
    }

    /**
     * Scans the rows for the NPV label in the first column and evaluates the third column of that
     * row. If no row carries the label, it throws an AssertionError naming the sheet.
     */
    private static double npv(Sheet sheet, FormulaEvaluator evaluator) {
        for (Row row : sheet) {
            if (row.getCell(0) != null && "Net Present Value (NPV)".equals(row.getCell(0).getStringCellValue())) {
                return evaluator.evaluate(row.getCell(2)).getNumberValue();
            }
        }
        throw new AssertionError("No NPV row in " + sheet.getSheetName());
    }

    /**
     * Wraps fixed text as a successful response with no streaming subscribers and no token log
     * request, which is all the calculator reads from the model here.
     */
    private static ChatResponse textResponse(ChatPrompt prompt, String text) {
        return new ChatResponse(prompt) {
            @Override
            public void addSubscriber(ContentSubscriber subscriber) {
            }

            @Override
            public Optional<String> getTextContent() {
                return Optional.of(text);
            }

            @Override
            public Message getResponseMessage() {
                return Message.assistant(text);
            }

            @Override
            public String getResultState() {
                return "OK";
            }

            @Override
            public boolean isSuccess() {
                return true;
            }

            @Override
            public TokenLogRequest getTokenLogRequest() {
                return null;
            }
        };
    }
}
