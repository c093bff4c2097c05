/*
 * Input tab number 3: two text areas for business figures and strategic context. Only the business
 * figures area is validated and must hold non-blank text, while the strategic context starts with
 * translated default text and is optional. Edits to the figures area clear its error state at
 * once. The model copy goes both ways, with null values skipped on load.
 */
package fi.valnotia.ai.vaadin.cs.component.bcc.tab;

import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.textfield.TextArea;

import fi.valnotia.ai.vaadin.cs.bcc.model.BusinessCase;
import fi.valnotia.ai.vaadin.cs.component.bcc.validation.ValidationContext;
import fi.valnotia.ai.vaadin.cs.component.bcc.validation.ValidationUIHelper;

/**
 * Tab for business numbers and strategic context.
 * Collects detailed business information and strategic motivation.
 */
public class BusinessContextTab extends AbstractBusinessCaseTab {
    
    // Field IDs for validation
    private static final String FIELD_BUSINESS_NUMBERS = "businessNumbers";
    
    private TextArea businessNumbers;
    private TextArea strategicContext;

    public BusinessContextTab() {
        super(3, "view.bcc.context.title", "view.bcc.context.description");
    }

    @Override
    protected void initContent() {
        businessNumbers = new TextArea(getTranslation("view.bcc.businessNumbers"));
        strategicContext = new TextArea(getTranslation("view.bcc.strategicContext"));

        configureFields();

        // Create a responsive layout for text areas
        final var contextLayout = new FormLayout();
        contextLayout.setWidthFull();
        contextLayout.add(businessNumbers, strategicContext);
        // One column below 600px of layout width, and two columns side by side from 600px up.
        contextLayout.setResponsiveSteps(
            new FormLayout.ResponsiveStep("0", 1),
            new FormLayout.ResponsiveStep("600px", 2)
        );

        add(contextLayout);
    }

    private void configureFields() {
        businessNumbers.setWidthFull();
        businessNumbers.setHeight("200px");
        businessNumbers.setRequiredIndicatorVisible(true);
        businessNumbers.setPlaceholder(getTranslation("view.bcc.businessNumbers.placeholder"));
        // Any edit removes the error marking at once, even if the text is still blank; the error
        // returns only on the next validate call. A value set by loadFromBusinessCase also fires
        // this listener when it differs from the current text.
        businessNumbers.addValueChangeListener(e -> clearValidation(businessNumbers));

        // The preset default means this area is not empty at first, and since it has no rule,
        // clearing it is allowed.
        strategicContext.setWidthFull();
        strategicContext.setHeight("200px");
        strategicContext.setPlaceholder(getTranslation("view.bcc.strategicContext.placeholder"));
        // Pre-populate with default text
        strategicContext.setValue(getTranslation("view.bcc.strategicContext.default"));
    }
    
    private void clearValidation(TextArea field) {
        field.setInvalid(false);
        field.setErrorMessage(null);
    }

    @Override
    protected void buildValidationContext(ValidationContext context) {
        context.addRule(FIELD_BUSINESS_NUMBERS,
            () -> !businessNumbers.isEmpty() && !businessNumbers.getValue().trim().isEmpty(),
            getTranslation("view.bcc.error.businessNumbersRequired"));
    }
    
    @Override
    protected void applyValidationFeedback(ValidationContext.ValidationResult result) {
        ValidationUIHelper.applyValidation(businessNumbers, FIELD_BUSINESS_NUMBERS, result);
    }

    @Override
    public void updateBusinessCase(BusinessCase businessCase) {
        businessCase.businessNumbers = businessNumbers.getValue();
        businessCase.strategicContext = strategicContext.getValue();
    }

    @Override
    public void loadFromBusinessCase(BusinessCase businessCase) {
        // Null values are skipped, so the strategic context keeps its default text when the model
        // has none.
        if (businessCase.businessNumbers != null) {
            businessNumbers.setValue(businessCase.businessNumbers);
        }
        if (businessCase.strategicContext != null) {
            strategicContext.setValue(businessCase.strategicContext);
        }
    }
}
