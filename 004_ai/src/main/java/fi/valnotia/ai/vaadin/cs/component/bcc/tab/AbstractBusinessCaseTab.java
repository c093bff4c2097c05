package fi.valnotia.ai.vaadin.cs.component.bcc.tab;

import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import fi.valnotia.ai.vaadin.cs.bcc.model.BusinessCase;
import fi.valnotia.ai.vaadin.cs.component.bcc.validation.ValidationContext;

import java.util.List;

/**
 * Base class for business case input tabs.
 * Provides common functionality and structure for all tabs.
 */
public abstract class AbstractBusinessCaseTab extends VerticalLayout {

    /**
     * Translated once at construction, so a later locale change does not update it.
     */
    private final String tabName;
    private final int tabNumber;

    /**
     * initContent runs inside this constructor, before the subclass's field initializers and
     * constructor body. Fields assigned in initContent must not have initializers, or those would
     * overwrite them afterwards.
     */
    protected AbstractBusinessCaseTab(int tabNumber, String titleKey, String descriptionKey) {
        final var tabName = getTranslation(titleKey);
        this.tabName = tabName;
        this.tabNumber = tabNumber;
        setWidthFull();
        setSpacing(true);
        setPadding(true);

        // Add tab title
        add(new H3(tabName));

        // Add description
        add(new Paragraph(getTranslation(descriptionKey)));

        // Let subclasses initialize their specific content
        initContent();
    }
    
    /**
     * Initialize the tab's content.
     * Called by the constructor.
     */
    protected abstract void initContent();

    /**
     * Get the tab name for display in tab headers.
     */
    public String getTabName() {
        return tabName;
    }

    /**
     * Get the tab number.
     */
    public int getTabNumber() {
        return tabNumber;
    }

    /**
     * Validate the current tab's input.
     * Automatically handles validation context building and feedback application.
     * 
     * @return true if validation passes, false otherwise
     */
    public final boolean validate() {
        // Feedback is applied on every call, pass or fail, so a subclass must also clear marks
        // from earlier failures.
        final var result = validateWithContext();
        applyValidationFeedback(result);
        return result.isValid();
    }
    
    /**
     * Build and return the validation result.
     * 
     * @return ValidationResult with all validation status
     */
    public final ValidationContext.ValidationResult validateWithContext() {
        // A fresh context on each call keeps rules from accumulating, and each rule reads the
        // current field values.
        final var context = new ValidationContext();
        buildValidationContext(context);
        return context.validate();
    }
    
    /**
     * Build the validation context for this tab.
     * Subclasses should add their validation rules here.
     * 
     * @param context The validation context to populate
     */
    protected abstract void buildValidationContext(ValidationContext context);
    
    /**
     * Apply validation feedback to the UI components.
     * 
     * @param result The validation result to apply
     */
    protected void applyValidationFeedback(ValidationContext.ValidationResult result) {
        // Override in subclasses for UI feedback
    }

    /**
     * Get validation errors for this tab.
     * @return List of validation error messages
     */
    public List<String> getValidationErrors() {
        // Re-evaluates all rules but leaves the UI untouched.
        return validateWithContext().getErrors();
    }

    /**
     * Update the business case model with data from this tab.
     * @param businessCase the model to update
     */
    public abstract void updateBusinessCase(BusinessCase businessCase);

    /**
     * Load data from the business case into this tab's fields.
     * @param businessCase the source data
     */
    public abstract void loadFromBusinessCase(BusinessCase businessCase);
}
