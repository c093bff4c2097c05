/*
 * Runs an AI-assisted business case calculation as a chain of chat-model requests and saves the
 * result. runBusinessCaseCalculation calls four generate steps in a fixed order. Each step builds
 * a prompt from fields of the BusinessCase, asks the model for JSON shaped like a model class,
 * parses it with Json.JSON_MAPPER and stores it back on that same BusinessCase, which is the state
 * all steps share. Before each step a status key goes to the registered listeners, and the whole
 * case is saved as JSON whether the run succeeds or fails.
 */
package fi.valnotia.ai.vaadin.cs.bcc;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.json.JsonSpec;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.util.Json;
import fi.valnotia.ai.vaadin.cs.bcc.model.Benefit;
import fi.valnotia.ai.vaadin.cs.bcc.model.BenefitEstimate;
import fi.valnotia.ai.vaadin.cs.bcc.model.BenefitEstimates;
import fi.valnotia.ai.vaadin.cs.bcc.model.BusinessCase;
import fi.valnotia.ai.vaadin.cs.bcc.model.Cost;
import fi.valnotia.ai.vaadin.cs.bcc.model.CostEstimate;
import fi.valnotia.ai.vaadin.cs.bcc.model.CostEstimates;
import fi.valnotia.ai.vaadin.cs.bcc.model.CostsAndBenefits;
import fi.valnotia.ai.vaadin.cs.bcc.model.RiskScenarios;
import fi.valnotia.ai.vaadin.cs.entity.BusinessCaseCalculation;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BusinessCaseCalculatorService {
    private static final Logger LOG = LoggerFactory.getLogger(BusinessCaseCalculatorService.class);
    private final ChatApi chatApi;
    private final BusinessCaseCalculationRepository businessCaseCalculationRepository;
    /**
     * Copy-on-write, so listeners can be added or removed while notifyStatusUpdate iterates. Each
     * loop walks a snapshot taken when it starts, so a listener removed mid-loop may still get
     * that one update.
     */
    private final List<ServiceStatusUpdateListener> listeners = new CopyOnWriteArrayList<>();

    @Autowired
    public BusinessCaseCalculatorService(ChatApi chatApi, BusinessCaseCalculationRepository businessCaseCalculationRepository) {
        this.chatApi = chatApi;
        this.businessCaseCalculationRepository = businessCaseCalculationRepository;
    }

    /**
     * Runs cost and benefit suggestions, then benefit estimates, cost estimates and risk
     * scenarios, then sends the completion key. The saved entity is returned only on success. On
     * failure the exception is rethrown after the save, so the caller gets the exception instead
     * of the entity. The steps are public and can also be called one by one on the same
     * BusinessCase.
     */
    public BusinessCaseCalculation runBusinessCaseCalculation(BusinessCase businessCase, Model<ChatApi> model) throws Exception {
        BusinessCaseCalculation calculation;
        try {
            generateCostAndBenefits(businessCase, model);
            generateBenefitsEstimates(businessCase, model);
            generateCostsEstimates(businessCase, model);
            generateRiskScenarios(businessCase, model);
            notifyStatusUpdate("view.bcc.calculationCompleted");
        } catch (Exception e) {
            // The error text is the exception message, a newline, then the full stack trace. It is
            // set before the finally block serialises the case, so the saved JSON carries it.
            businessCase.setError("%s\n%s".formatted(e.getMessage(), ExceptionUtils.getStackTrace(e)));
            throw e;
        } finally {
            // Saved also on failure, with the error recorded
            calculation = businessCaseCalculationRepository.save(new BusinessCaseCalculation(Json.JSON_MAPPER.writeValueAsString(businessCase)));
        }
        return calculation;
    }

    /**
     * Listeners stay registered until removed. A listener added twice is notified twice, and each
     * remove drops only its first occurrence.
     */
    public void addStatusUpdateListener(ServiceStatusUpdateListener listener) {
        this.listeners.add(listener);
    }

    public void removeStatusUpdateListener(ServiceStatusUpdateListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Asks for cost and benefit element suggestions from the project fields alone. Temperature 0
     * asks for the least varied output, the response format limits the reply to the JSON shape of
     * CostsAndBenefits, and the request may take up to 120 seconds.
     */
    public CostsAndBenefits generateCostAndBenefits(BusinessCase businessCase, Model<ChatApi> model) throws Exception {
        notifyStatusUpdate("view.bcc.generatingCostsAndBenefits");

        ChatPrompt prompt = ChatPrompt.builder(model)
            .add(Message.system(
            """
            You are an expert in cost-benefit analysis. Before generating an answer,
            think step by step about the most relevant cost and benefit elements based on the given project description.
            Consider the following:

            1. Identify potential direct and indirect costs based on the project's nature.
            2. Identify possible short-term and long-term benefits.
            3. Assess any external factors that may influence cost-benefit considerations.
            4. Prioritize the most significant elements in relation to the given time horizon and discount rate.

            After reasoning through these points, generate a structured list of relevant cost and benefit elements.
            """
            ))
            .add(Message.user(getProjectPrompt(businessCase)))
            .setParameter("temperature", 0)
            .setResponseFormat(JsonSpec.of(CostsAndBenefits.class))
            .setTimeout(Duration.ofSeconds(120))
            .build();

        // Missing text content becomes an Exception, which runBusinessCaseCalculation records and
        // rethrows. A reply that does not map to CostsAndBenefits fails in readValue below.
        String response = chatApi.send(prompt).getTextContent().orElseThrow(() -> new Exception("No response from AI"));
        LOG.debug("CostsAndBenefits response: {}", response);
        CostsAndBenefits elements = Json.JSON_MAPPER.readValue(response, CostsAndBenefits.class);
        // The estimate prompts read businessCase.costs and businessCase.benefits directly.
        businessCase.setGeneratedCostAndBenefitElementSuggestions(elements);
        return elements;
    }

    /**
     * Cost and benefit estimates share one request builder and differ only in the class that sets
     * the schema and the parse type.
     */
    public CostEstimates generateCostsEstimates(BusinessCase businessCase, Model<ChatApi> model) throws Exception {
        notifyStatusUpdate("view.bcc.generatingCostsEstimates");
        String response = generateCostBenefitEstimatesJsonResponse(businessCase, CostEstimates.class, model);
        LOG.debug("CostEstimates response: {}", response);
        CostEstimates estimates = Json.JSON_MAPPER.readValue(response, CostEstimates.class);
        businessCase.setGeneratedCostsEstimates(estimates);
        return estimates;
    }

    public BenefitEstimates generateBenefitsEstimates(BusinessCase businessCase, Model<ChatApi> model) throws Exception {
        notifyStatusUpdate("view.bcc.generatingBenefitsEstimates");
        String response = generateCostBenefitEstimatesJsonResponse(businessCase, BenefitEstimates.class, model);
        LOG.debug("BenefitEstimates response: {}", response);
        BenefitEstimates estimates = Json.JSON_MAPPER.readValue(response, BenefitEstimates.class);
        businessCase.setGeneratedBenefitEstimates(estimates);
        return estimates;
    }

    /**
     * Builds one prompt holding the project, all costs and all benefits, whichever class is
     * requested. clazz only selects the response schema, so the caller must parse with the same
     * class. The timeout is 240 seconds, twice that of the suggestions step.
     */
    private String generateCostBenefitEstimatesJsonResponse(BusinessCase businessCase, Class<?> clazz, Model<ChatApi> model) throws Exception {
        // An empty costs or benefits list leaves that section as empty tags, and a null list
        // throws NullPointerException in the prompt helpers.
        String userMessage = String.format("""
                Provide baseline numeric estimates for costs and benefits. See project, costs and benefits information below.
                
                <PROJECT>
                %s
                </PROJECT>
                
                <COSTS>
                %s
                </COSTS>
                
                <BENEFITS>
                %s
                </BENEFITS>
                """, getProjectPrompt(businessCase), getCostsPrompt(businessCase), getBenefitsPrompt(businessCase));
        ChatPrompt prompt = ChatPrompt.builder(model)
            .add(Message.system("Provide default numeric estimates for cost and benefit items."))
            .add(Message.user(userMessage))
            .setParameter("temperature", 0)
            .setResponseFormat(JsonSpec.of(clazz))
            .setTimeout(Duration.ofSeconds(240))
            .build();

        return chatApi.send(prompt).getTextContent().orElseThrow(() -> new Exception("No response from AI for estimates"));
    }

    /**
     * Iterates businessCase.benefitEstimates and businessCase.costEstimates into the prompt, so
     * both must be set. The user message asks for two scenarios, and the reply is parsed as
     * RiskScenarios.
     */
    public RiskScenarios generateRiskScenarios(BusinessCase businessCase, Model<ChatApi> model) throws Exception {
        notifyStatusUpdate("view.bcc.generatingRiskScenarios");
        String userMessage = String.format("""
                Analyze the following investment project and provide two realistic risk scenarios.
                
                <PROJECT>
                %s
                </PROJECT>
                
                <BENEFIT_ESTIMATES>
                %s
                </BENEFIT_ESTIMATES>
                
                <COST_ESTIMATES>
                %s
                </COST_ESTIMATES>
                """, getProjectPrompt(businessCase), getBenefitEstimatesPrompt(businessCase), getCostEstimatesPrompt(businessCase));
        ChatPrompt prompt = ChatPrompt.builder(model)
            .add(Message.system("You are an expert in risk management for business cases. Analyze the provided project details and cost/benefit estimates to generate realistic risk scenarios."))
            .add(Message.user(userMessage))
            .setResponseFormat(JsonSpec.of(RiskScenarios.class))
            .setParameter("temperature", 0)
            .setTimeout(Duration.ofSeconds(240))
            .build();

        String response = chatApi.send(prompt).getTextContent().orElseThrow(() -> new Exception("No response from AI for risk scenarios"));
        LOG.debug("RiskScenarios response: {}", response);
        RiskScenarios riskScenarios = Json.JSON_MAPPER.readValue(response, RiskScenarios.class);
        businessCase.setGeneratedRiskScenarios(riskScenarios);
        return riskScenarios;
    }

    /**
     * Listeners run synchronously on the calling thread. An exception from one stops the loop, and
     * inside runBusinessCaseCalculation it fails the run and is recorded as its error.
     */
    private void notifyStatusUpdate(String key) {
        for(ServiceStatusUpdateListener listener : listeners) {
            listener.statusUpdate(key);
        }
    }

    /**
     * Fills seven placeholders in order, and null fields appear as the text null. The doubled %%
     * gives one literal % sign. For example, timeHorizonYears 5 and discountRatePercentage 3 yield
     * "Time horizon (years): 5" and "Discount rate %: 3".
     */
    private static String getProjectPrompt(BusinessCase businessCase) {
    return """
        <PROJECT_NAME>
        %s
        </PROJECT_NAME>
        
        <PROJECT_DESCRIPTION>
        %s
        </PROJECT_DESCRIPTION>
        
        <RELATED_BUSINESS_NUMBERS>
        %s
        </RELATED_BUSINESS_NUMBERS>
        
        <OTHER_DETAILS>
        %s
        </OTHER_DETAILS>
        
        <STRATEGIC_CONTEXT>
        %s
        </STRATEGIC_CONTEXT>
        
        <CALCULATION_ATTRIBUTES>
        Time horizon (years): %s
        
        Discount rate %%: %s
        </CALCULATION_ATTRIBUTES>
        """.formatted(
        businessCase.projectName,
        businessCase.description,
        businessCase.businessNumbers,
        businessCase.otherDetails,
        businessCase.strategicContext,
        businessCase.timeHorizonYears,
        businessCase.discountRatePercentage
        );
    }

    /**
     * Writes one COST block per cost, in list order, as "label - description".
     */
    private static String getCostsPrompt(BusinessCase businessCase) {
        StringBuilder sb = new StringBuilder();
        for(Cost cost : businessCase.costs) {
            sb.append("""
                <COST>
                %s - %s
                </COST>
                """.formatted(cost.label(), cost.description()));
        }
        return sb.toString();
    }

    /**
     * Cost estimates use totalEurosEstimateWithoutDiscounting, while benefit estimates below use
     * totalEurosEstimate. The year coefficients come already formatted from
     * normalizedYearRatiosStr.
     */
    private static String getCostEstimatesPrompt(BusinessCase businessCase) {
        StringBuilder sb = new StringBuilder();
        for(CostEstimate estimate : businessCase.costEstimates) {
            sb.append(
            """
            <COST_ESTIMATE>
            %s - %s
            Total euros: %s
            Year distribution coefficients: %s
            </COST_ESTIMATE>
            """.formatted(estimate.cost().label(), estimate.cost().description(), estimate.totalEurosEstimateWithoutDiscounting(), estimate.normalizedYearRatiosStr()));
        }
        return sb.toString();
    }

    private static String getBenefitsPrompt(BusinessCase businessCase) {
        StringBuilder sb = new StringBuilder();
        for(Benefit benefit : businessCase.benefits) {
            sb.append("""
                <BENEFIT>
                %s - %s
                </BENEFIT>
                """.formatted(benefit.label(), benefit.description()));
        }
        return sb.toString();
    }

    private static String getBenefitEstimatesPrompt(BusinessCase businessCase) {
        StringBuilder sb = new StringBuilder();
        for(BenefitEstimate estimate : businessCase.benefitEstimates) {
            sb.append(
                    """
                    <BENEFIT_ESTIMATE>
                    %s - %s
                    Total euros: %s
                    Year distribution coefficients: %s
                    </BENEFIT_ESTIMATE>
                    """.formatted(
                            estimate.benefit().label(),
                            estimate.benefit().description(),
                            estimate.totalEurosEstimate(),
                            estimate.normalizedYearRatiosStr()
                    ));
        }
        return sb.toString();
    }
}
