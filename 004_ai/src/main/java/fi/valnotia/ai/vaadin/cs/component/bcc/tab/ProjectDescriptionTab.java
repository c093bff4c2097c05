/*
 * Edits the required project description. initContent builds a text area marked as required, and
 * buildValidationContext registers a rule that needs non-blank text. applyValidationFeedback shows
 * that rule's result on the field through ValidationUIHelper. updateBusinessCase and
 * loadFromBusinessCase copy the text to and from BusinessCase.description.
 */
package fi.valnotia.ai.vaadin.cs.component.bcc.tab;

import com.vaadin.flow.component.textfield.TextArea;

import fi.valnotia.ai.vaadin.cs.bcc.model.BusinessCase;
import fi.valnotia.ai.vaadin.cs.component.bcc.validation.ValidationContext;
import fi.valnotia.ai.vaadin.cs.component.bcc.validation.ValidationUIHelper;

public class ProjectDescriptionTab extends AbstractBusinessCaseTab {

    /**
     * The same key is used to register the rule and to look up its result, so the two must match.
     */
    private static final String FIELD_PROJECT_DESCRIPTION = "projectDescription";

    private TextArea projectDescription;

    public ProjectDescriptionTab() {
        super(2, "view.bcc.description.title", "view.bcc.description.description");
    }

    @Override
    protected void initContent() {
        projectDescription = new TextArea(getTranslation("view.bcc.projectDescription"));

        configureFields();

        add(projectDescription);
    }

    private void configureFields() {
        projectDescription.setWidthFull();
        projectDescription.setHeight("200px");
        projectDescription.setPlaceholder(getTranslation("view.bcc.projectDescription.placeholder"));
        // The indicator is only visual; the validation rule is what requires the text.
        projectDescription.setRequiredIndicatorVisible(true);
    }

    @Override
    protected void buildValidationContext(ValidationContext context) {
        // The rule passes only when the text holds something other than whitespace, for example "
        // " fails.
        context.addRule(FIELD_PROJECT_DESCRIPTION,
                () -> !projectDescription.isEmpty() && !projectDescription.getValue().trim().isEmpty(),
                getTranslation("view.bcc.error.descriptionRequired"));
    }

    @Override
    protected void applyValidationFeedback(ValidationContext.ValidationResult result) {
        ValidationUIHelper.applyValidation(projectDescription, FIELD_PROJECT_DESCRIPTION, result);
    }

    @Override
    public void updateBusinessCase(BusinessCase businessCase) {
        // The untrimmed text is stored, so surrounding whitespace is kept in the model.
        businessCase.description = projectDescription.getValue();
    }

    @Override
    public void loadFromBusinessCase(BusinessCase businessCase) {
        // A null description leaves the field's current text unchanged.
        if (businessCase.description != null) {
            projectDescription.setValue(businessCase.description);
        }
    }
}
