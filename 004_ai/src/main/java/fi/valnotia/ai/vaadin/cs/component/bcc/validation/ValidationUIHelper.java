package fi.valnotia.ai.vaadin.cs.component.bcc.validation;

import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.HasValidation;

/**
 * Helper class for applying validation UI states to Vaadin form fields.
 * Consolidates the repeated pattern of marking fields invalid and setting error messages.
 *
 * Usage:
 * ValidationUIHelper.applyValidation(nameField, "name", validationResult);
 */
public final class ValidationUIHelper {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ValidationUIHelper() {}

    /**
     * Applies validation state to a field based on validation result.
     * Clears invalid state if no errors exist for the field.
     *
     * @param field the Vaadin form field to apply validation to
     * @param fieldName the field name key from ValidationResult
     * @param result the ValidationResult containing field errors
     * @param shouldFocusOnError if true, focuses the field if it has an error
     */
    public static <T extends HasValidation & Focusable<?>> void applyValidation(
            T field, String fieldName, ValidationContext.ValidationResult result,
            boolean shouldFocusOnError) {
        // Clearing first removes a stale error from an earlier run when the field now passes.
        clearValidation(field);

        if (result.hasFieldError(fieldName)) {
            field.setInvalid(true);
            field.setErrorMessage(result.getFieldErrorMessage(fieldName));

            if (shouldFocusOnError) {
                // If this is called for several failing fields with focus on, the last one called
                // keeps the focus.
                field.focus();
            }
        }
    }

    /**
     * Applies validation state to a field, focusing it if it has an error.
     *
     * @param field the Vaadin form field to apply validation to
     * @param fieldName the field name key from ValidationResult
     * @param result the ValidationResult containing field errors
     */
    public static <T extends HasValidation & Focusable<?>> void applyValidation(
            T field, String fieldName, ValidationContext.ValidationResult result) {
        // Defaults to focusing a field that has an error.
        applyValidation(field, fieldName, result, true);
    }

    /**
     * Clears validation state from a field.
     *
     * @param field the field to clear
     */
    private static void clearValidation(HasValidation field) {
        field.setInvalid(false);
        // A null message removes any error text shown before.
        field.setErrorMessage(null);
    }
}
