package fi.valnotia.ai.vaadin.cs.component.bcc.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Centralized, reusable validation system with declarative rules.
 * Supports field-specific error messages and composable validation rules.
 *
 * Usage:
 * ValidationContext validation = new ValidationContext()
 *     .addRule("email", () -> !email.isEmpty(), "validation.emailRequired")
 *     .addRule("email", () -> isValidEmail(email), "validation.invalidEmail")
 *     .addRule("password", () -> !password.isEmpty(), "validation.passwordRequired");
 *
 * ValidationResult result = validation.validate();
 * if (!result.isValid()) {
 *     // Show errors and highlight failed fields
 * }
 */
public class ValidationContext {
    /**
     * Rules run in insertion order, and that order matters: for each field, only the first rule
     * that fails supplies its message.
     */
    private final List<ValidationRule> rules = new ArrayList<>();

    /**
     * Adds a validation rule.
     *
     * @param fieldName the field being validated (used for highlighting)
     * @param validation the validation logic (returns true if valid)
     * @param errorMessage the error message shown if validation fails
     * @return this ValidationContext for method chaining
     */
    public ValidationContext addRule(String fieldName, Supplier<Boolean> validation, String errorMessage) {
        // One field may have several rules; nothing is checked when a rule is added.
        rules.add(new ValidationRule(fieldName, validation, errorMessage));
        return this;
    }

    /**
     * Validates all rules and returns results with field-specific errors.
     *
     * @return ValidationResult with all errors organized by field
     */
    public ValidationResult validate() {
        // This is a HashMap, so failed fields and messages come back in no set order, not in rule
        // order.
        Map<String, String> fieldErrors = new HashMap<>();

        for (ValidationRule rule : rules) {
            // Every supplier runs, even after its field has already failed. A supplier that
            // returns null throws NullPointerException when the result is unboxed.
            if (!rule.validation().get()) {
                // Only store first error per field
                fieldErrors.putIfAbsent(rule.fieldName(), rule.errorMessage());
            }
        }

        // With no rules, or no failures, the map is empty and isValid() returns true.
        return new ValidationResult(fieldErrors);
    }

    /**
     * Internal record representing a single validation rule.
     */
    public record ValidationRule(String fieldName, Supplier<Boolean> validation, String errorMessage) {}

    /**
     * Result container for validation results with field-aware error information.
     */
    public static class ValidationResult {
        private final Map<String, String> fieldErrors;
        private final List<String> allErrors;

        public ValidationResult(Map<String, String> fieldErrors) {
            this.fieldErrors = fieldErrors;
            // This is a snapshot taken at construction. Changes made later through
            // getFieldErrors() do not show up here.
            this.allErrors = new ArrayList<>(fieldErrors.values());
        }

        /**
         * @return true if all validations passed
         */
        public boolean isValid() {
            return fieldErrors.isEmpty();
        }

        /**
         * @return list of all error messages (for alert display)
         */
        public List<String> getErrors() {
            // Returns the held list itself, so a caller that changes it changes what later calls
            // see.
            return allErrors;
        }

        /**
         * @return list of field names that failed validation (for highlighting)
         */
        public List<String> getFailedFields() {
            // Returns a fresh copy on each call, so callers may change it freely.
            return new ArrayList<>(fieldErrors.keySet());
        }

        /**
         * Checks if a specific field has validation errors.
         *
         * @param fieldName the field to check
         * @return true if the field failed validation
         */
        public boolean hasFieldError(String fieldName) {
            return fieldErrors.containsKey(fieldName);
        }

        /**
         * Gets the error message for a specific field.
         *
         * @param fieldName the field to get error for
         * @return the error message, or null if field has no error
         */
        public String getFieldErrorMessage(String fieldName) {
            return fieldErrors.get(fieldName);
        }

        /**
         * Gets all field errors as a map.
         *
         * @return map of field name → error message
         */
        public Map<String, String> getFieldErrors() {
            // Returns the live map. Changing it affects isValid and hasFieldError, but not
            // getErrors.
            return fieldErrors;
        }
    }
}
