/*
 * Collects free-text feedback on one business case calculation and stores it through the feedback
 * repository. The caller builds the dialog once and passes the calculation with
 * setCurrentCalculation before opening it. The submit button then checks the text, looks up the
 * current user, saves a BusinessCaseFeedback and reports the outcome in one shared status span.
 * After a successful save the submit button stays disabled until the close button resets the form,
 * so repeated clicks store nothing more.
 */
package fi.valnotia.ai.vaadin.cs.component.bcc.dialog;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;

import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.bcc.BusinessCaseFeedbackRepository;
import fi.valnotia.ai.vaadin.cs.entity.BusinessCaseCalculation;
import fi.valnotia.ai.vaadin.cs.entity.BusinessCaseFeedback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog for collecting user feedback about business case calculations.
 * Handles feedback submission and persistence.
 */
public class BusinessCaseFeedbackDialog extends Dialog {
    private static final Logger LOG = LoggerFactory.getLogger(BusinessCaseFeedbackDialog.class);

    private final UserProfileService userProfileService;
    private final BusinessCaseFeedbackRepository businessCaseFeedbackRepository;
    
    private TextArea feedbackField;
    private Span confirmationText;
    private Button submitButton;
    
    /**
     * Stored as given and passed unchanged into each saved feedback; neither the reset nor the
     * submit step clears it, so it keeps pointing to the last calculation set.
     */
    private BusinessCaseCalculation currentCalculation;

    public BusinessCaseFeedbackDialog(UserProfileService userProfileService,
                                    BusinessCaseFeedbackRepository businessCaseFeedbackRepository) {
        this.userProfileService = userProfileService;
        this.businessCaseFeedbackRepository = businessCaseFeedbackRepository;
        
        setWidth("50%");
        initializeContent();
    }

    public void setCurrentCalculation(BusinessCaseCalculation calculation) {
        this.currentCalculation = calculation;
    }

    private void initializeContent() {
        // Text area for feedback
        feedbackField = new TextArea(getTranslation("view.bcc.feedback.field"));
        feedbackField.setWidthFull();
        feedbackField.setHeight("200px");

        // Confirmation message component
        confirmationText = new Span();
        confirmationText.getStyle().set("color", "green");

        // Create buttons
        submitButton = new Button(getTranslation("view.bcc.feedback.send"));
        submitButton.addClickListener(e -> submitFeedback());

        Button closeButton = new Button(getTranslation("view.bcc.feedback.close"),
                                      event -> closeDialog());

        add(new VerticalLayout(
            new Paragraph(getTranslation("view.bcc.feedback.title")),
            feedbackField,
            confirmationText,
            new HorizontalLayout(submitButton, closeButton)
        ));
    }

    private void submitFeedback() {
        String feedbackText = feedbackField.getValue();
        // Blank or whitespace-only input is rejected here, but accepted text is saved as typed,
        // with surrounding whitespace kept.
        if (feedbackText == null || feedbackText.trim().isEmpty()) {
            showError(getTranslation("view.bcc.feedback.empty"));
            return;
        }

        try {
            UserIdentity userProfile = userProfileService.fetchUserIdentity();
            // A missing user stops the save and shows the same generic error as a failed save,
            // with a warning in the log.
            if (userProfile == null) {
                LOG.warn("No active user found when saving feedback");
                showError(getTranslation("view.bcc.feedback.error"));
                return;
            }

            BusinessCaseFeedback feedback = new BusinessCaseFeedback(
                currentCalculation,
                userProfile,
                feedbackText
            );
            
            businessCaseFeedbackRepository.save(feedback);
            showSuccess(getTranslation("view.bcc.feedback.received"));
            // Disabling after the save is what keeps repeated clicks from storing duplicates; a
            // failed save leaves it enabled so the user can retry.
            submitButton.setEnabled(false);
            
        } catch (Exception e) {
            // Any exception from the user lookup, entity construction or save lands here; the user
            // sees only the translated error, while the cause goes to the log.
            LOG.error("Failed to save feedback", e);
            showError(getTranslation("view.bcc.feedback.error"));
        }
    }

    private void showSuccess(String message) {
        // Both status methods set the colour each time because the one span alternates between
        // success and error messages.
        confirmationText.getStyle().set("color", "green");
        confirmationText.setText(message);
    }

    private void showError(String message) {
        confirmationText.getStyle().set("color", "red");
        confirmationText.setText(message);
    }

    private void closeDialog() {
        // Only the close button reaches this method, so the field text, status and button state
        // are reset just on that path.
        close();
        resetDialog();
    }

    private void resetDialog() {
        confirmationText.setText("");
        feedbackField.clear();
        submitButton.setEnabled(true);
    }
}
