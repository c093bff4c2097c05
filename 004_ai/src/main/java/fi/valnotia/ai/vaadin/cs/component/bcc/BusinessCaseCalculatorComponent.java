/*
 * Runs a five-step Vaadin wizard that collects business case inputs, then computes the case in the
 * background and shows the results. The order of tabComponents drives the tab headers, the
 * progress bar, the Previous and Next buttons and the visible page, all through currentTabIndex.
 * Entering the last tab clears its results and calls performCalculation. That method builds a
 * BusinessCase from every tab on the request thread, runs the service calculation and the Excel
 * export through asyncRunner, and returns the results via UI.access. While the component is
 * attached, the service pushes status keys into the results log through statusUpdate.
 */
package fi.valnotia.ai.vaadin.cs.component.bcc;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.UIDetachedException;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.server.Command;

import fi.valnotia.ai.spring.AsyncRunner;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.bcc.BusinessCaseCalculatorService;
import fi.valnotia.ai.vaadin.cs.bcc.BusinessCaseFeedbackRepository;
import fi.valnotia.ai.vaadin.cs.bcc.ServiceStatusUpdateListener;
import fi.valnotia.ai.vaadin.cs.bcc.excel.BusinessCaseExcelService;
import fi.valnotia.ai.vaadin.cs.bcc.model.BusinessCase;
import fi.valnotia.ai.vaadin.cs.component.bcc.dialog.BusinessCaseFeedbackDialog;
import fi.valnotia.ai.vaadin.cs.component.bcc.dialog.BusinessCaseInfoDialog;
import fi.valnotia.ai.vaadin.cs.component.bcc.tab.AbstractBusinessCaseTab;
import fi.valnotia.ai.vaadin.cs.component.bcc.tab.BasicInfoTab;
import fi.valnotia.ai.vaadin.cs.component.bcc.tab.BusinessContextTab;
import fi.valnotia.ai.vaadin.cs.component.bcc.tab.CalculationResultsTab;
import fi.valnotia.ai.vaadin.cs.component.bcc.tab.FinalizeTab;
import fi.valnotia.ai.vaadin.cs.component.bcc.tab.ProjectDescriptionTab;
import fi.valnotia.ai.vaadin.cs.entity.BusinessCaseCalculation;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Vaadin component for the Business Case Calculator.
 * This component handles the wizard UI and functionality of the Business Case Calculator.
 */
public class BusinessCaseCalculatorComponent extends VerticalLayout implements ServiceStatusUpdateListener {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(BusinessCaseCalculatorComponent.class);

    /**
     * Runs the calculation with model and sends status keys back to this component through
     * statusUpdate.
     */
    private final BusinessCaseCalculatorService businessCaseCalculatorService;
    private final AsyncRunner asyncRunner;
    private final Model<ChatApi> model;
    
    // Tab components
    private final List<AbstractBusinessCaseTab> tabComponents = new ArrayList<>();
    /**
     * The five tab fields are null until init runs, which is why statusUpdate checks
     * calculationTab before using it.
     */
    private BasicInfoTab basicInfoTab;
    private ProjectDescriptionTab descriptionTab;
    private BusinessContextTab contextTab;
    private FinalizeTab finalizeTab;
    private CalculationResultsTab calculationTab;
    
    // UI Elements
    private final Div pagesContainer = new Div();
    private final Button previousButton = new Button();
    private final Button nextButton = new Button();
    private final ProgressBar progressBar = new ProgressBar();
    private Tabs wizardTabs;
    /**
     * Index into tabComponents of the visible page. The tab selection listener compares against it
     * to tell a real user change from one made in code.
     */
    private int currentTabIndex = 0;
    
    // Dialogs
    private final BusinessCaseInfoDialog infoDialog = new BusinessCaseInfoDialog();
    /**
     * Built in the constructor rather than at the field, because it needs the injected profile
     * service and feedback repository.
     */
    private BusinessCaseFeedbackDialog feedbackDialog;
    
    // State
    private BusinessCase currentBusinessCase;
    /**
     * Stays null until a background calculation succeeds, so feedback given before that is
     * attached to no calculation.
     */
    private BusinessCaseCalculation currentCalculation;

    /**
     * Constructor for the BusinessCaseCalculatorComponent.
     * 
     * @param businessCaseCalculatorService The service for business case calculations
     * @param userProfileService The service for user profiles
     * @param businessCaseFeedbackRepository The repository for business case feedback
     * @param asyncRunner The async runner for background tasks
     * @param model The AI model
     */
    public BusinessCaseCalculatorComponent(
            BusinessCaseCalculatorService businessCaseCalculatorService,
            UserProfileService userProfileService,
            BusinessCaseFeedbackRepository businessCaseFeedbackRepository,
            AsyncRunner asyncRunner,
            Model<ChatApi> model) {
        this.businessCaseCalculatorService = businessCaseCalculatorService;
        this.asyncRunner = asyncRunner;
        this.model = model;
        this.feedbackDialog = new BusinessCaseFeedbackDialog(userProfileService, businessCaseFeedbackRepository);
    }

    @Override
    public void statusUpdate(String key) {
        // May be called from a service thread, so the update runs inside ui.access, which holds
        // the session lock. If the component is not attached, getUI is empty and the key is
        // dropped.
        getUI().ifPresent(ui -> {
            try {
                ui.access((Command & Serializable) () -> {
                    if (calculationTab != null) {
                        // The key is translated with the UI's locale and appended to the results
                        // log.
                        calculationTab.updateLogOutput(ui.getTranslation(key));
                    }
                });
            } catch (UIDetachedException e) {
                // Thrown when the UI detaches between getUI and access; the status line is then
                // lost and only logged.
                LOG.error("UI detached while updating status", e);
            }
        });
    }

    /**
     * The service holds this component as a listener only while it is attached.
     */
    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        businessCaseCalculatorService.addStatusUpdateListener(this);
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        // Deregisters before the superclass detach, so that no status callbacks are taken for a UI
        // that is going away.
        businessCaseCalculatorService.removeStatusUpdateListener(this);
        super.onDetach(detachEvent);
    }

    /**
     * Called after the constructor, so the injected services are set by then. The order inside
     * matters: the tab components must exist before createWizardTabs reads their numbers and
     * names, and showTab(0) needs the tabs, progress bar and buttons already built. The pages
     * container is added before the buttons so they appear below it.
     */
    @PostConstruct
    private void init() {
        setWidthFull();
        setSpacing(true);
        setPadding(true);
        
        // Create tab components
        createTabComponents();
        
        // Create instructions paragraph
        add(createInstructionsParagraph());
        
        // Create wizard tabs
        createWizardTabs();
        
        // Add pages container
        pagesContainer.setWidthFull();
        add(pagesContainer);
        
        // Create navigation buttons
        createNavigationButtons();
        
        // Set up tab components
        for (AbstractBusinessCaseTab tab : tabComponents) {
            tab.setVisible(false);
            pagesContainer.add(tab);
        }
        
        // Show first tab
        showTab(0);
    }

    private void createTabComponents() {
        basicInfoTab = new BasicInfoTab();
        descriptionTab = new ProjectDescriptionTab();
        contextTab = new BusinessContextTab();
        finalizeTab = new FinalizeTab();
        calculationTab = new CalculationResultsTab();
        
        // The order of these adds sets the wizard order, the tab header order and which tab counts
        // as last, which is calculationTab at index 4.
        tabComponents.add(basicInfoTab);
        tabComponents.add(descriptionTab);
        tabComponents.add(contextTab);
        tabComponents.add(finalizeTab);
        tabComponents.add(calculationTab);
    }

    private Paragraph createInstructionsParagraph() {
        Paragraph instructionsParagraph = new Paragraph();
        instructionsParagraph.add(getTranslation("view.bcc.instructions") + " ");
        
        // The javascript:void(0) href keeps the browser from navigating, and the click is handled
        // by a server-side DOM listener instead.
        Anchor instructionsLink = new Anchor("javascript:void(0)", getTranslation("view.bcc.readFaq"));
        instructionsLink.getElement().addEventListener("click", e -> infoDialog.open());
        instructionsLink.getStyle().set("cursor", "pointer");
        instructionsParagraph.add(instructionsLink);
        
        Anchor feedbackLink = new Anchor("javascript:void(0)", getTranslation("view.bcc.giveFeedback"));
        feedbackLink.getElement().addEventListener("click", e -> {
            // The current calculation is read at click time, so the dialog gets whatever the
            // latest successful run stored, or null.
            feedbackDialog.setCurrentCalculation(currentCalculation);
            feedbackDialog.open();
        });
        feedbackLink.getStyle().set("cursor", "pointer").set("font-weight", "bold");
        
        instructionsParagraph.add(" ");
        instructionsParagraph.add(feedbackLink);
        
        return instructionsParagraph;
    }

    private void createWizardTabs() {
        List<Tab> tabs = new ArrayList<>();
        for (AbstractBusinessCaseTab tabComponent : tabComponents) {
            // The tab whose number is 5 starts disabled and cannot be picked in the header until
            // the Next button enables the last tab.
            boolean isCalculationTab = tabComponent.getTabNumber() == 5;
            Tab tab = new Tab(createTabContent(String.valueOf(tabComponent.getTabNumber()), tabComponent.getTabName()));
            if (isCalculationTab) {
                tab.setEnabled(false);
            }
            tabs.add(tab);
        }
        
        wizardTabs = new Tabs(tabs.toArray(new Tab[0]));
        wizardTabs.setWidthFull();
        // Fires both for user clicks and for the setSelectedIndex calls in showTab and in the
        // revert below. Those calls happen when currentTabIndex already equals the new index, so
        // the equality check stops them from running again.
        wizardTabs.addSelectedChangeListener((ComponentEventListener<com.vaadin.flow.component.tabs.Tabs.SelectedChangeEvent>) e -> {
            int selectedIndex = wizardTabs.getSelectedIndex();
                 if (selectedIndex == currentTabIndex) {
                     return; // No change
                 }
                 
                 // If moving forward, validate current tab
                 if (selectedIndex > currentTabIndex && !validateCurrentTab()) {
                     wizardTabs.setSelectedIndex(currentTabIndex); // Revert to the current tab
                     return;
                 }
                 
                 // Otherwise, navigate directly to the selected tab
                 showTab(selectedIndex);
        });
        
        add(wizardTabs);
        
        // Add progress bar
        progressBar.setMin(0);
        // With five tabs, max is 4 and the value is the tab index, so index 2 shows the bar half
        // full.
        progressBar.setMax(tabComponents.size() - 1);
        progressBar.setValue(0);
        progressBar.setWidthFull();
        add(progressBar);
    }

    private HorizontalLayout createTabContent(String number, String label) {
        Span numberBadge = new Span(number);
        numberBadge.getStyle()
                .set("display", "inline-flex")
                .set("align-items", "center")
                .set("justify-content", "center")
                .set("border-radius", "50%")
                .set("background-color", "var(--lumo-primary-color)")
                .set("color", "var(--lumo-primary-contrast-color)")
                .set("width", "25px")
                .set("height", "25px")
                .set("margin-right", "8px");

        // Each header reads as a round badge with the tab number, followed by the tab name.
        HorizontalLayout layout = new HorizontalLayout(numberBadge, new Span(label));
        layout.setAlignItems(HorizontalLayout.Alignment.CENTER);
        layout.setSpacing(true);

        return layout;
    }

    private void createNavigationButtons() {
        // Previous button
        previousButton.setText(getTranslation("view.bcc.previous"));
        previousButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) e -> {
            // Guards index 0, although showTab already disables this button on the first page.
            if (currentTabIndex > 0) {
                showTab(currentTabIndex - 1);
            }
        });
        previousButton.setIcon(VaadinIcon.ARROW_LEFT.create());

        // Next button
        nextButton.setText(getTranslation("view.bcc.next"));
        nextButton.setIconAfterText(true);
        nextButton.setIcon(VaadinIcon.ARROW_RIGHT.create());
        nextButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) e -> {
            if (validateCurrentTab()) {
                // This branch only runs when the current tab validates. Going from index 3 gives
                // nextIndex 4, which equals size minus 1, so the last header tab is enabled first
                // and the user can later return to it by clicking.
                if (currentTabIndex < tabComponents.size() - 1) {
                    int nextIndex = currentTabIndex + 1;
                    if (nextIndex == tabComponents.size() - 1) {
                        Tab lastTab = wizardTabs.getTabAt(nextIndex);
                        if (lastTab != null) {
                            lastTab.setEnabled(true);
                        }
                    }
                    showTab(nextIndex);
                }
            }
        });

        // Create button layout
        HorizontalLayout buttonsLayout = new HorizontalLayout(previousButton, nextButton);
        buttonsLayout.setWidthFull();
        buttonsLayout.setJustifyContentMode(HorizontalLayout.JustifyContentMode.BETWEEN);
        
        add(buttonsLayout);
    }

    private void showTab(int tabIndex) {
        // Hide all tabs
        for (AbstractBusinessCaseTab tab : tabComponents) {
            tab.setVisible(false);
        }

        // Clears earlier results before the page is shown and before performCalculation appends
        // new log lines, so output from an earlier run does not mix with the new one.
        if (tabIndex == tabComponents.size() - 1) {
            calculationTab.resetCalculationPage();
        }
        
        // Show selected tab
        AbstractBusinessCaseTab selectedTab = tabComponents.get(tabIndex);
        selectedTab.setVisible(true);
        // Set before setSelectedIndex below, so the selection listener sees an equal index and
        // returns without calling showTab again.
        currentTabIndex = tabIndex;
        
        // If it's the final tab, perform calculation
        if (tabIndex == tabComponents.size() - 1) {
            performCalculation();
        }

        wizardTabs.setSelectedIndex(tabIndex);

        // Update progress bar
        progressBar.setValue(tabIndex);
        
        // Update buttons
        previousButton.setEnabled(tabIndex > 0);
        // On the last tab the button shows the done text and check icon but is disabled, so it
        // cannot be clicked there.
        nextButton.setEnabled(tabIndex < tabComponents.size() - 1);
        
        // Update button text and icon for last tab
        boolean isLast = (tabIndex == tabComponents.size() - 1);
        nextButton.setText(isLast ? getTranslation("view.bcc.done") : getTranslation("view.bcc.next"));
        nextButton.setIcon(isLast ? VaadinIcon.CHECK.create() : VaadinIcon.ARROW_RIGHT.create());
    }

    private boolean validateCurrentTab() {
        AbstractBusinessCaseTab currentTab = tabComponents.get(currentTabIndex);
        return currentTab.validate();
    }

    private void performCalculation() {
        // Checked again here because a header click can skip tabs. If either tab is invalid, the
        // method returns without writing to the log.
        if (!basicInfoTab.validate() || !descriptionTab.validate()) {
            return;
        }
        
        // Log the start of the calculation
        calculationTab.updateLogOutput(getTranslation("view.bcc.status.started"));
        
        // Captured on the request thread, because the background task has no current UI of its own
        // and needs this reference to push results back.
        UI currentUI = UI.getCurrent();
        if (currentUI == null) {
            calculationTab.updateLogOutput(getTranslation("view.bcc.status.uiUnavailable"));
            return;
        }
        
        // Create business case object from the tab inputs while on the request thread
        BusinessCase businessCase = new BusinessCase();
        // Every tab writes its inputs into one BusinessCase in list order. Any exception stops the
        // run before background work starts and is reported in both the log and a notification.
        try {
            for (AbstractBusinessCaseTab tab : tabComponents) {
                tab.updateBusinessCase(businessCase);
            }
        } catch (Exception e) {
            LOG.error("Error during calculation", e);
            calculationTab.updateLogOutput(getTranslation("view.bcc.error.generic", e.getMessage()));
            Notification.show(getTranslation("view.bcc.error.generic", e.getMessage()));
            return;
        }

        // Run calculation asynchronously
        asyncRunner.run(() -> {
            try {
                // Create a temporary file for the Excel output
                File tempFile = File.createTempFile("business_case_", ".xlsx");
                Path outputPath = tempFile.toPath();

                final BusinessCaseCalculation calculation;
                try {
                    calculation = businessCaseCalculatorService.runBusinessCaseCalculation(businessCase, model);

                    BusinessCaseExcelService.createBusinessCaseExcel(businessCase, outputPath);
                } catch (Exception e) {
                    // If either the calculation or the Excel export fails, the temp file is
                    // deleted and the exception is rethrown to the outer catch, which reports it.
                    tempFile.delete();
                    throw e;
                }
                
                // Update UI on completion
                currentUI.access((Command & Serializable) () -> {
                    currentBusinessCase = businessCase;
                    currentCalculation = calculation;
                    calculationTab.updateLogOutput(getTranslation("view.bcc.status.finished"));
                    calculationTab.updateCalculationResults(businessCase, tempFile);
                });
                
            } catch (Exception e) {
                LOG.error("Error during calculation", e);
                // Failures, including a failure to create the temp file, are logged on the server
                // and shown to the user through access, since Notification.show needs the session
                // lock.
                currentUI.access((Command & Serializable) () -> {
                    calculationTab.updateLogOutput(getTranslation("view.bcc.error.generic", e.getMessage()));
                    Notification.show(getTranslation("view.bcc.error.generic", e.getMessage()));
                });
            }
        });
    }
}
