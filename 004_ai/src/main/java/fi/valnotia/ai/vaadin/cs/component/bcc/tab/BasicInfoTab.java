/*
 * Input tab number 1 for the business case: a project name plus a time horizon and discount rate
 * shown side by side. The base class checks the validation rules keyed by the FIELD_ ids, and the
 * same ids then pick each field's result when feedback is shown. updateBusinessCase copies the
 * fields into the model with fallbacks, and loadFromBusinessCase copies back only values that look
 * set.
 */
package fi.valnotia.ai.vaadin.cs.component.bcc.tab;

import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;

import fi.valnotia.ai.vaadin.cs.bcc.model.BusinessCase;
import fi.valnotia.ai.vaadin.cs.component.bcc.validation.ValidationContext;
import fi.valnotia.ai.vaadin.cs.component.bcc.validation.ValidationUIHelper;

/**
 * Tab for basic information and financial parameters.
 * Collects project name, time horizon, and discount rate.
 */
public class BasicInfoTab extends AbstractBusinessCaseTab {
    
    // Field IDs for validation
    private static final String FIELD_PROJECT_NAME = "projectName";
    /**
     * These ids link each rule in buildValidationContext to its lookup in applyValidationFeedback,
     * so both sides must use the same constant.
     */
    private static final String FIELD_TIME_HORIZON = "timeHorizon";
    private static final String FIELD_DISCOUNT_RATE = "discountRate";
    
    /**
     * Assigned in initContent, which the base constructor calls before this constructor body runs;
     * adding field initializers here would overwrite the created components.
     */
    private TextField projectNameField;
    private NumberField timeHorizonField;
    private NumberField discountRateField;

    public BasicInfoTab() {
        super(1, "view.bcc.basicInfo.title", "view.bcc.basicInfo.description");
    }

    @Override
    protected void initContent() {
        projectNameField = new TextField(getTranslation("view.bcc.projectName"));
        timeHorizonField = new NumberField(getTranslation("view.bcc.timeHorizon"));
        discountRateField = new NumberField(getTranslation("view.bcc.discountRate"));

        configureFields();

        // Layout
        add(projectNameField);
        final var financialParams = new HorizontalLayout(timeHorizonField, discountRateField);
        financialParams.setWidthFull();
        add(financialParams);
    }

    private void configureFields() {
        projectNameField.setWidthFull();
        projectNameField.setRequiredIndicatorVisible(true);
        projectNameField.setHelperText(getTranslation("view.bcc.projectName.help"));

        timeHorizonField.setWidthFull();
        // These defaults match the fallbacks in updateBusinessCase, so an untouched or cleared
        // field yields 5 years and 8.0 percent either way.
        timeHorizonField.setValue(5.0);
        timeHorizonField.setRequiredIndicatorVisible(true);
        timeHorizonField.setHelperText(getTranslation("view.bcc.timeHorizon.help"));

        discountRateField.setWidthFull();
        discountRateField.setValue(8.0);
        discountRateField.setRequiredIndicatorVisible(true);
        discountRateField.setHelperText(getTranslation("view.bcc.discountRate.help"));
    }

    @Override
    protected void buildValidationContext(ValidationContext context) {
        context.addRule(FIELD_PROJECT_NAME, 
            () -> !projectNameField.isEmpty() && !projectNameField.getValue().trim().isEmpty(),
            getTranslation("view.bcc.error.projectNameRequired"));
        
        // The horizon must be at least 1 and the rate strictly above 0, so both a 0 percent rate
        // and a 0.5 year horizon fail.
        context.addRule(FIELD_TIME_HORIZON,
            () -> !timeHorizonField.isEmpty() && timeHorizonField.getValue() != null && timeHorizonField.getValue() >= 1,
            getTranslation("view.bcc.error.timeHorizonRequired"));
        
        context.addRule(FIELD_DISCOUNT_RATE,
            () -> !discountRateField.isEmpty() && discountRateField.getValue() != null && discountRateField.getValue() > 0,
            getTranslation("view.bcc.error.discountRateRequired"));
    }
    
    @Override
    protected void applyValidationFeedback(ValidationContext.ValidationResult result) {
        // The flag starts true and turns false after the first field with an error, so later
        // fields receive false. For a valid name and an invalid horizon, the horizon call gets
        // true and the rate call gets false.
        var shouldFocusOnError = true;
        
        ValidationUIHelper.applyValidation(projectNameField, FIELD_PROJECT_NAME, result);
        if (result.hasFieldError(FIELD_PROJECT_NAME)) {
            shouldFocusOnError = false;
        }
        
        ValidationUIHelper.applyValidation(timeHorizonField, FIELD_TIME_HORIZON, result, shouldFocusOnError);
        if (result.hasFieldError(FIELD_TIME_HORIZON)) {
            shouldFocusOnError = false;
        }
        
        ValidationUIHelper.applyValidation(discountRateField, FIELD_DISCOUNT_RATE, result, shouldFocusOnError);
    }

    @Override
    public void updateBusinessCase(BusinessCase businessCase) {
        businessCase.projectName = projectNameField.getValue();
        // intValue truncates, so 7.9 becomes 7 years; the project name is copied untrimmed.
        businessCase.timeHorizonYears = timeHorizonField.getValue() != null
                ? timeHorizonField.getValue().intValue()
                : 5;
        businessCase.discountRatePercentage = discountRateField.getValue() != null
                ? discountRateField.getValue()
                : 8.0;
    }

    @Override
    public void loadFromBusinessCase(BusinessCase businessCase) {
        if (businessCase.projectName != null) {
            projectNameField.setValue(businessCase.projectName);
        }
        // Zero or negative values count as unset and leave the field's current value, such as the
        // 5.0 default.
        if (businessCase.timeHorizonYears > 0) {
            timeHorizonField.setValue((double) businessCase.timeHorizonYears);
        }
        if (businessCase.discountRatePercentage > 0) {
            discountRateField.setValue(businessCase.discountRatePercentage);
        }
    }
}
