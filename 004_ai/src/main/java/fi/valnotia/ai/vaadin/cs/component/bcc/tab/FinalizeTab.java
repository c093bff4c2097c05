/*
 * Holds one free-text field for other details of the business case. initContent builds and sizes
 * the text area, updateBusinessCase copies its text into BusinessCase.otherDetails, and
 * loadFromBusinessCase copies it back. The tab registers no validation rules.
 */
package fi.valnotia.ai.vaadin.cs.component.bcc.tab;

import com.vaadin.flow.component.textfield.TextArea;

import fi.valnotia.ai.vaadin.cs.bcc.model.BusinessCase;
import fi.valnotia.ai.vaadin.cs.component.bcc.validation.ValidationContext;

/**
 * Finalization tab collecting other details of the business case.
 */
public class FinalizeTab extends AbstractBusinessCaseTab {

    private TextArea otherDetails;

    public FinalizeTab() {
        super(4, "view.bcc.finalize.title", "view.bcc.finalize.description");
    }

    @Override
    protected void initContent() {
        otherDetails = new TextArea(getTranslation("view.bcc.otherDetails"));

        configureFields();

        add(otherDetails);
    }

    private void configureFields() {
        otherDetails.setWidthFull();
        otherDetails.setHeight("200px");
        otherDetails.setPlaceholder(getTranslation("view.bcc.otherDetails.placeholder"));
    }

    @Override
    protected void buildValidationContext(ValidationContext context) {
        // No validation required for finalize tab
    }

    @Override
    public void updateBusinessCase(BusinessCase businessCase) {
        // The text is stored exactly as entered, so an untouched field writes its empty value.
        businessCase.otherDetails = otherDetails.getValue();
    }

    @Override
    public void loadFromBusinessCase(BusinessCase businessCase) {
        // The null check keeps the field's current text when the model has no details yet.
        if (businessCase.otherDetails != null) otherDetails.setValue(businessCase.otherDetails);
    }
}
