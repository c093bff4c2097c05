/*
 * Builds a Vaadin screen that lists a signed-in user's meetings and their transcripts as a
 * two-level tree and turns a chosen transcript into an AI-written memo that is downloaded as a
 * Word file. Meeting groups come from TeamsAiMemoViewService asynchronously and are flattened into
 * allTreeNodes, with each group followed by its child transcript nodes. A text and date filter
 * narrows that list into filteredTreeNodes in memory, and the grid's tree data is rebuilt from it
 * while the sort order and the expanded groups are kept. Processing status lives in the service,
 * and every row re-reads it when rendered. Background results are applied through the UI captured
 * in onAttach, so loading can only start after the view is attached.
 */
package fi.valnotia.ai.vaadin.cs.teams;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Pre;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.provider.hierarchy.TreeDataProvider;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.dom.DomEventListener;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinServletRequest;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.vaadin.cs.teams.component.TeamsAiMemoFaqDialog;
import fi.valnotia.ai.vaadin.cs.teams.component.TeamsAiMemoGettingStartedDialog;
import fi.valnotia.ai.vaadin.cs.teams.model.Meeting;
import fi.valnotia.ai.vaadin.cs.teams.model.MeetingGroup;
import fi.valnotia.ai.vaadin.cs.teams.model.TranscriptInfo;
import fi.valnotia.ai.vaadin.cs.teams.model.TranscriptStatus;
import fi.valnotia.ai.vaadin.cs.teams.model.TreeNode;
import fi.valnotia.ai.vaadin.cs.teams.persistence.MeetingMemo;
import fi.valnotia.ai.vaadin.cs.teams.service.AuthenticationRequiredException;
import fi.valnotia.ai.vaadin.cs.teams.service.AuthenticationRequiredRuntimeException;
import fi.valnotia.ai.vaadin.cs.teams.service.PandocMemoDocumentService;
import fi.valnotia.ai.vaadin.cs.teams.service.TeamsAiMemoViewService;
import fi.valnotia.ai.vaadin.cs.teams.util.MsGraphDateRange;
import fi.valnotia.ai.vaadin.cs.util.AuthUtils;
import fi.valnotia.utils.DateUtils;

import java.io.Serializable;
import java.time.Duration;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;

/**
 * TeamsAiMemoBaseView - Main view for Teams AI Memo functionality
 *
 * <p>Component structure and method overview:</p>
 *
 * <p><b>Main Container:</b></p>
 * <ul>
 *   <li><b>configureView()</b> - Sets up main view layout and conditionally adds components based on login state</li>
 *   <li><b>isLoggedIn()</b> - Helper method to check if user is currently logged in</li>
 *   <li><b>configureComponents()</b> - Configures all UI components when user is logged in</li>
 *   <li><b>configureEmptyState()</b> - Configures the empty state display when no meetings are available</li>
 *   <li><b>configureLoginWarning()</b> - Configures the login warning display when user is not logged in</li>
 * </ul>
 *
 * <p><b>UI Layout:</b></p>
 * <ul>
 *   <li><b>createHeader()</b> - Creates the header section with title and description</li>
 *   <li><b>createDescriptionWithFaq()</b> - Creates description paragraph with embedded FAQ link</li>
 *   <li><b>createDialogLink()</b> - Creates a styled link that opens a dialog</li>
 *   <li><b>createToolbar()</b> - Creates the toolbar with filter, date range selector, and refresh button</li>
 * </ul>
 *
 * <p><b>Grid Configuration:</b></p>
 * <ul>
 *   <li><b>configureGrid()</b> - Configures the main TreeGrid settings and data provider</li>
 *   <li>(Columns are configured via addTreeGridColumns)</li>
 *   <li><b>createTreeData()</b> - Creates hierarchical tree data structure for grid display</li>
 * </ul>
 *
 * <p><b>Columns:</b></p>
 * <ul>
 *   <li><b>addTreeGridColumns()</b> - Adds and configures all TreeGrid columns</li>
 *   <li><b>createSubjectColumn()</b> - Creates subject column with hierarchical structure and summaries</li>
 *   <li><b>createStatusColumn()</b> - Creates status column with visual indicators</li>
 *   <li><b>getMeetingDateDisplay()</b> - Formats date display for meeting columns</li>
 *   <li><b>createActionsColumn()</b> - Creates actions column with status-aware buttons</li>
 *   <li><b>createContextMenuColumn()</b> - Creates column with context menu button</li>
 * </ul>
 *
 * <p><b>Actions:</b></p>
 * <ul>
 *   <li><b>populateContextMenu()</b> - Populates the context menu with available actions</li>
 *   <li><b>determineMeetingStatus()</b> - Determines the current processing status of a meeting</li>
 *   <li><b>processMeetingTranscriptInternal()</b> - Internal method for processing transcripts</li>
 *   <li><b>downloadProcessedTranscript()</b> - Downloads processed transcript as DOCX file</li>
 *   <li><b>openRawTranscriptModal()</b> - Opens modal dialog to view raw transcript content</li>
 * </ul>
 *
 * <p><b>Operations:</b></p>
 * <ul>
 *   <li><b>applyClientSideFilter()</b> - Applies client-side filtering when text/date filters change without reloading data</li>
 *   <li><b>refreshMeetings()</b> - Forces a refresh from Graph and resets the date range to one month</li>
 *   <li><b>loadMeetingsFromService()</b> - Loads meeting details from TeamsAiMemoViewService</li>
 *   <li><b>updateList()</b> - Updates the meeting list display</li>
 * </ul>
 *
 * <p><b>Helpers:</b></p>
 * <ul>
 *   <li><b>convertMeetingGroupsToTreeNodes()</b> - Converts meeting groups to tree node structure</li>
 *   <li><b>getNodeDate()</b> - Extracts date from tree node for filtering</li>
 *   <li><b>matchesFilter()</b> - Checks if a tree node matches current filter criteria</li>
 *   <li><b>showNotification()</b> - Displays user notifications</li>
 * </ul>
 *
 * <p><b>TreeNode State Management:</b></p>
 * <ul>
 *   <li><b>filteredTreeNodes</b> - List of currently visible tree nodes (used for display)</li>
 *   <li><b>allTreeNodes</b> - Complete list of all loaded tree nodes (used for client-side filtering)</li>
 * </ul>
 */
@CssImport(value = "./styles/teams-ai-memo-view.css")
public abstract class TeamsAiMemoBaseView extends VerticalLayout
{
    /**
     * Records errors from background loads, memo processing and downloads, and also logs load
     * failures that end in the empty state.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TeamsAiMemoBaseView.class);

    /**
     * Day and month without the year. The grid uses it for the compact "first - last" occurrence
     * range of a recurring group.
     */
    private static final DateTimeFormatter MEETING_DATE_SHORT = DateTimeFormatter.ofPattern("dd.MM.");

    /**
     * Full date and time used for the start and end subtitle in the single-meeting details dialog.
     */
    private static final DateTimeFormatter DETAILS_DATETIME_FORMAT
            = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");


    /**
     * Content type placed into the data URL that downloadContent builds for the generated Word
     * memo.
     */
    private static final String MIME_TYPE_DOCX
            = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    /**
     * Source of meeting groups, cached date range, processing status, summaries, participants and
     * memo generation. Almost every action in this view goes through it.
     */
    private final TeamsAiMemoViewService viewService;

    /**
     * Turns the Markdown memo text into Word document bytes for downloadProcessedTranscript.
     */
    private final PandocMemoDocumentService documentService;

    /**
     * Created once per view and opened by the "read FAQ" link in the header description.
     */
    private final TeamsAiMemoFaqDialog faqDialog;

    /**
     * Shared by two links, one in the header and one in the empty-state panel. Both open this same
     * instance.
     */
    private final TeamsAiMemoGettingStartedDialog gettingStartedDialog;

    /**
     * Holds the filtered tree. Its data provider is replaced on every filter or status change, so
     * the sort order and expansion are restored by updateGridData rather than kept by the grid.
     */
    private final TreeGrid<TreeNode> grid = new TreeGrid<>();

    /**
     * Free-text filter. It is matched, ignoring case, against the display subject of child nodes
     * only.
     */
    private final TextField filterText = new TextField();

    /**
     * Preset date window. It is also used to show which range the service has cached, and clearing
     * it turns the date part of the filter off.
     */
    private final ComboBox<MsGraphDateRange> dateRangeFilter = new ComboBox<>();

    /**
     * Indeterminate bar that is shown while a load, refresh or processing request is pending and
     * hidden in each completion path.
     */
    private final ProgressBar progressBar = new ProgressBar();

    /**
     * Swapped between the grid and the empty-state panel by updateGridContainer, depending on
     * whether any filtered node remains.
     */
    private final VerticalLayout contentContainer = new VerticalLayout();

    /**
     * Built once by configureEmptyState. It is shown in place of the grid when the filter leaves
     * no rows or a load failed.
     */
    private final VerticalLayout emptyStateContainer = new VerticalLayout();

    /**
     * Filled only when the view is constructed without a logged-in user. It then takes the place
     * of the toolbar and grid.
     */
    private final VerticalLayout loginWarningContainer = new VerticalLayout();

    // Store all tree nodes for client-side filtering
    private List<TreeNode> allTreeNodes = new ArrayList<>();

    // Store currently filtered tree nodes for display
    private List<TreeNode> filteredTreeNodes = new ArrayList<>();

    // Store expanded nodes state to preserve across filtering operations
    private Set<TreeNode> expandedNodes = new HashSet<>();

    /**
     * Captured in onAttach and used by every asynchronous callback to run UI changes under the
     * session lock. It stays null until the first attach.
     */
    private UI ui;

    /**
     * Set while refreshMeetings is in flight so that its own setValue on the date combo does not
     * filter the old node list. The refresh completion then runs the filter itself.
     */
    private boolean isRefreshing = false;

    /**
     * Constructor for TeamsAiMemoBaseView that accepts different service implementations.
     */
    public TeamsAiMemoBaseView(TeamsAiMemoViewService viewService, PandocMemoDocumentService documentService)
    {
        // Services are injected, so subclasses decide which service implementations back the view.
        this.viewService = viewService;

        this.documentService = documentService;

        this.faqDialog = new TeamsAiMemoFaqDialog();

        this.gettingStartedDialog = new TeamsAiMemoGettingStartedDialog();

        // Builds the layout during construction, so the logged-in or logged-out variant is fixed
        // when the view is created. onAttach checks the login state again before loading.
        configureView();
    }

    /**
     * Captures the UI and starts the first data load. Loading is skipped when the user is not
     * logged in, because the grid and filters were never configured in that case.
     */
    @Override
    protected void onAttach(AttachEvent attachEvent)
    {
        // Must run before any load is started: the callbacks in loadMeetingsFromService call
        // ui.access and would fail on a null UI.
        this.ui = attachEvent.getUI();
        super.onAttach(attachEvent);

        // Skip initialization if user is not logged in
        if (!isLoggedIn())
        {
            return;
        }

        // An empty node list means nothing has been loaded into this view instance yet. The other
        // branch only resynchronises the combo with the service's cached range.
        if(allTreeNodes.isEmpty())
        {
            // Always start with 1 month default and synchronize UI with cache data
            synchronizeFilterWithCache();
            updateList();
        }
        else
        {
            // On subsequent attaches (e.g., navigation back), just ensure UI is synchronized with cache
            MsGraphDateRange cachedRange = findMatchingDateRange(
                    viewService.getCachedFromDate(),
                    viewService.getCachedToDate()
            );
            // Stays null when the cached from and to dates match no preset exactly. The combo then
            // keeps whatever value it already had.
            if (cachedRange != null)
            {
                // setValue goes through the combo's value-change listener, so if the value differs
                // from the current one, the client-side filter runs against the nodes already
                // loaded.
                dateRangeFilter.setValue(cachedRange);
                // Don't apply filter here since data is already loaded and filtered
            }
        }
    }

    ///////////////////////////////
    // MODEL METHODS
    ///////////////////////////////

    protected abstract Model<ChatApi> getTranscriptModel();

    /**
     * Sent as the system prompt for full memo generation, both when processing and when fetching a
     * memo for download. Its request for Markdown output is what the Pandoc document step
     * consumes. Subclasses may override it.
     */
    protected String getProcessTranscriptSystemMessage()
    {
        // The returned text block is passed as it is to the model. Changing its wording changes
        // the structure and language of every generated memo.
        return """
                You are a professional meeting analyst specializing in Microsoft Teams transcript processing. Your role is to transform raw VTT meeting transcripts into clear, comprehensive memos.
                
                Create a well-structured meeting overview using the detected language of the transcript:
                - If the transcript is in Finnish, respond in Finnish
                - If the transcript is in English, respond in English
                - All in all, deduce the language of your answer from the transcript material. Do not mix languages unless foreign words or names are used. Do not take this system message into account when deducing the language of your answer.
                - Maintain the original language throughout your response
                
                Your memo should include:
                • Meeting participants (identified from speaker names)
                • Main discussion topics and key points raised
                • Important decisions made or conclusions reached (if any)
                • Action items and next steps (if mentioned)
                • Any significant outcomes or agreements (if any)
                
                N.B: Do not fabricate details. If certain information is not present in the transcript, simply omit it from the memo.
                If this structure seems inapplicable to the provided transcript, generate a memo that best captures the essence of the meeting based on available information.
                Do not push assigned tasks or responsibilities to participants unless explicitly mentioned.
                Sometimes the transcripts might have multiple speakers using the same microphone name - do your best to identify distinct speakers based on context, mentions and speech patterns.
                Do not invent speaker names, and if you are unsure whether or not there are multiple speakers with the same name, err on the side of caution and provide a note about it in the memo.
                If there are display names that look like email aliases (e.g. john.doe), use their probable full names instead (e.g. John Doe).
                
                Format your response clearly and professionally:
                - Use simple, readable structure without excessive formatting
                - Return a markdown formatted text as your answer. We are using Pandoc to convert Markdown to Word, so relevant Markdown formatting is supported. Use consistent headings, bullet points, and spacing.
                - Focus on content substance rather than decorative elements
                - Ensure all information comes directly from the transcript
                - Do not invent or assume details not present in the original content
                - Omit all LLM-typical content: introductory statements ("e.g. Here is a meeting memo of..."), disclaimers, references to AI assistance, recaps or summaries outside the memo you create.
                
                Keep the tone professional yet accessible, suitable for business stakeholders who need to understand what happened in the meeting.
                """;
    }

    /**
     * System prompt for the one-sentence summary that createSubjectColumn shows under processed
     * transcripts. It is passed together with the memo prompt to processTranscript and
     * getTranscript.
     */
    protected String getTranscriptSummarySystemMessage()
    {
        return """
                You are a professional meeting summarizer. Create a concise, single-sentence summary that captures the essence of the meeting transcript.
                
                Your summary must:
                - Be exactly one complete sentence
                - Use the same language as the transcript (Finnish for Finnish meetings, English for English meetings)
                - Include the main topic or purpose of the meeting
                - Mention key outcomes, decisions, or next steps if present
                - Remain professional and factual
                - Stay under 150 characters when possible
                
                Focus on what was actually discussed and decided, not on meeting mechanics or participants unless they're central to the content.
                """;
    }

    /**
     * Returns the template path for document generation.
     * Override in subclasses to provide a custom template path.
     * 
     * @return template path, or null to use the default template
     */
    protected String getTemplatePath()
    {
        // A subclass that returns a path here changes the template used for every memo generated
        // by downloadProcessedTranscript.
        return null;
    }

    ///////////////////////////////
    // CONFIGURATION METHODS
    ///////////////////////////////

    /**
     * Finds a MsGraphDateRange that matches the given from and to dates.
     */
    private MsGraphDateRange findMatchingDateRange(LocalDate fromDate, LocalDate toDate)
    {
        // A missing bound can never match a preset, so the lookup is skipped and the caller leaves
        // the combo unchanged.
        if (fromDate == null || toDate == null)
        {
            return null;
        }

        // Linear scan over the enum. The first preset whose two bounds are both exactly equal is
        // returned.
        for (MsGraphDateRange range : MsGraphDateRange.values())
        {
            // Exact equality is required. For example, a cached range ending one day after the
            // preset's to-date matches nothing.
            if (range.getFromDate().equals(fromDate) && range.getToDate().equals(toDate))
            {
                return range;
            }
        }
        // No preset fits the given dates.
        return null;
    }

    /**
     * Sets the date range filter to ONE_MONTH and refreshes the cached meetings for that range.
     */
    private void synchronizeFilterWithCache()
    {
        // Default to 1 month range
        MsGraphDateRange defaultRange = MsGraphDateRange.ONE_MONTH;
        // Selects the default preset before any data exists. A listener-triggered filter at this
        // point would only show the empty state.
        dateRangeFilter.setValue(defaultRange);
        // Asks the service to load this range. The returned future is not awaited here; updateList
        // runs right after and issues its own load with the dates the service then reports as
        // cached.
        viewService.refreshMeetings(defaultRange.getFromDate(), defaultRange.getToDate());
    }

    /**
     * Loads with the service's cached bounds. If either bound is null, loadMeetingsFromService
     * falls back to getMeetingGroups without a date range.
     */
    private void updateList()
    {
        loadMeetingsFromService(
                viewService.getCachedFromDate(),
                viewService.getCachedToDate()
                );
    }

    /**
     * Decides once between two layouts. Without a login only the header and the warning are added,
     * and the grid, filters and progress bar stay unconfigured.
     */
    private void configureView()
    {
        addClassName("teams-ai-memo-view");
        setSizeFull();

        // Checked here because the constructor runs before attach. A logged-out user therefore
        // never gets a toolbar or a grid in this instance.
        if (!isLoggedIn())
        {
            // Configure login warning content when not logged in
            configureLoginWarning();
            // Add only header and login warning containers
            add(createHeader(), loginWarningContainer);
            // Returning early skips configureComponents. onAttach applies the same login check so
            // that it does not load into an unconfigured grid.
            return;
        }

        // Configure all components when logged in
        configureComponents();

        // Configure empty state display
        configureEmptyState();

        // Initialize content container
        contentContainer.setSizeFull();
        // Padding and spacing are removed so the grid or the empty state fills the container edge
        // to edge.
        contentContainer.setPadding(false);
        contentContainer.setSpacing(false);

        // Add all components in proper order
        add(
                createHeader(),
                createToolbar(),
                progressBar,
                contentContainer
        );
    }

    /**
     * The user counts as logged in when AuthUtils yields an object id. The view does not inspect
     * the login in any other way.
     */
    private boolean isLoggedIn()
    {
        return AuthUtils.getOid().isPresent();
    }

    /**
     * Must run before createToolbar and before contentContainer receives the grid, because those
     * add the already configured components.
     */
    private void configureComponents()
    {
        configureFilter();
        configureDateRangeFilter();
        configureProgressBar();
        configureGrid();
    }

    /**
     * Used by both layout variants, so the title and the help links appear whether or not the user
     * is logged in.
     */
    private VerticalLayout createHeader()
    {
        H3 title = new H3(getTranslation("view.teamsAiMemo.title"));
        title.addClassName("teams-ai-memo-header");

        Paragraph description = createDescriptionWithFaq();
        VerticalLayout header = new VerticalLayout(title, description);
        header.addClassName("teams-ai-memo-header");
        return header;
    }

    /**
     * Builds the description text followed by the "getting started" link, a " | " divider with a
     * 5px left margin, and the FAQ link.
     */
    private Paragraph createDescriptionWithFaq()
    {
        Paragraph descriptionParagraph = new Paragraph();
        descriptionParagraph.addClassName("description");

        descriptionParagraph.add(getTranslation("view.teamsAiMemo.description"));
        descriptionParagraph.add(createDialogLink(getTranslation("view.teamsAiMemo.gettingStarted"), gettingStartedDialog));
        Span divider = new Span(" | ");
        divider.getStyle().setMarginLeft("5px");
        descriptionParagraph.add(divider);
        descriptionParagraph.add(createDialogLink(getTranslation("view.teamsAiMemo.readFaq"), faqDialog));

        return descriptionParagraph;
    }

    /**
     * Static helper that returns an anchor styled as a bold primary-coloured link. Clicking it
     * opens the given dialog on the server side instead of navigating.
     */
    private static Anchor createDialogLink(String text, Dialog dialog)
    {
        // The javascript:void(0) href keeps the browser from navigating when the anchor is
        // clicked. Only the DOM click listener below acts.
        Anchor link = new Anchor("javascript:void(0)", text);
        // The intersection cast with Serializable makes the lambda serializable, so the listener
        // held in the component tree can be serialized with the session.
        link.getElement().addEventListener("click", (DomEventListener & Serializable) e -> dialog.open());
        link.getStyle()
                .setMarginLeft("5px")
                .setCursor("pointer")
                .setFontWeight("bold")
                .setColor("var(--lumo-primary-color)")
                .setTextDecoration("none");
        return link;
    }

    /**
     * Places the text and date filters on the left and the refresh button on the right. The
     * filters are the shared fields, so their configured listeners stay in effect.
     */
    private HorizontalLayout createToolbar()
    {
        Button refreshButton = new Button(getTranslation("view.teamsAiMemo.refresh"), new Icon(VaadinIcon.REFRESH));
        refreshButton.addThemeVariants(ButtonVariant.LUMO_SMALL, ButtonVariant.LUMO_TERTIARY);
        // Refresh always reloads from Graph with the one-month default, whatever range is selected
        // in the combo at the time.
        refreshButton.addClickListener(event -> refreshMeetings());
        refreshButton.setTooltipText(getTranslation("view.teamsAiMemo.refreshTooltip"));

        HorizontalLayout toolbar = new HorizontalLayout();
        // BETWEEN justification pushes the filter section to the left edge and the button section
        // to the right.
        toolbar.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
        toolbar.setAlignItems(FlexComponent.Alignment.CENTER);
        toolbar.setWidthFull();
        toolbar.addClassName("teams-ai-memo-toolbar");

        // Configure filter text field
        filterText.addClassName("filter-text");

        // Configure filters section - filter text and date range side by side
        HorizontalLayout filterSection = new HorizontalLayout(filterText, dateRangeFilter);
        // Bottom alignment keeps the text field and the combo lined up when the row wraps on
        // narrow screens.
        filterSection.setAlignItems(FlexComponent.Alignment.END); // Align components to bottom in mobile wrap
        filterSection.addClassName("teams-filter-row");
        // Only the text field grows, so the date combo keeps its own width.
        filterSection.setFlexGrow(1, filterText);

        // Configure button section to stay right-aligned
        HorizontalLayout buttonSection = new HorizontalLayout(refreshButton);
        buttonSection.addClassName("teams-button-section");

        // Add the filter section and the button section
        toolbar.add(filterSection, buttonSection);
        return toolbar;
    }

    /**
     * Builds the centred "no meetings" panel once. updateGridContainer then adds or removes it
     * whenever the filtered list becomes empty or non-empty.
     */
    private void configureEmptyState()
    {
        emptyStateContainer.setAlignItems(Alignment.CENTER);
        emptyStateContainer.setJustifyContentMode(JustifyContentMode.CENTER);
        emptyStateContainer.setSizeFull();
        emptyStateContainer.addClassName("empty-state-container");

        Icon calendarIcon = new Icon(VaadinIcon.CALENDAR);
        calendarIcon.setSize("48px");
        calendarIcon.addClassName("empty-state-icon");

        H3 emptyTitle = new H3(getTranslation("view.teamsAiMemo.noMeetingsTitle"));
        emptyTitle.addClassName("empty-state-title");

        Span emptyMessage = new Span(getTranslation("view.teamsAiMemo.noMeetingsMessage"));
        emptyMessage.addClassName("empty-state-message");

        Anchor gettingStartedLink = createDialogLink(getTranslation("view.teamsAiMemo.gettingStarted"), gettingStartedDialog);
        gettingStartedLink.getStyle().setMarginTop("var(--lumo-space-m)");

        emptyStateContainer.add(calendarIcon, emptyTitle, emptyMessage, gettingStartedLink);
    }

    /**
     * Builds the panel shown to users without an object id. Its only action is to log out and send
     * the browser to the login page.
     */
    private void configureLoginWarning()
    {
        loginWarningContainer.setAlignItems(Alignment.CENTER);
        loginWarningContainer.setJustifyContentMode(JustifyContentMode.CENTER);
        loginWarningContainer.setSizeFull();

        Icon warningIcon = new Icon(VaadinIcon.INFO_CIRCLE);
        warningIcon.setSize("48px");
        warningIcon.getStyle().set("color", "var(--lumo-primary-color)");

        H3 warningTitle = new H3(getTranslation("view.teamsAiMemo.loginRequiredTitle"));

        Span warningMessage = new Span(getTranslation("view.teamsAiMemo.loginRequiredMessage"));

        // The navigation to /login is queued for the client before the server-side logout runs in
        // the same request.
        Button logoutButton = new Button(getTranslation("common.logout"), VaadinIcon.SIGN_OUT.create(), event ->
        {
            // Navigate to login page
            UI.getCurrent().getPage().setLocation("/login");

            // Trigger logout in Spring Security
            SecurityContextLogoutHandler logoutHandler = new SecurityContextLogoutHandler();
            // The handler is given the current servlet request with null response and
            // authentication. SecurityContextLogoutHandler clears the security context and, with
            // its defaults, invalidates the HTTP session.
            logoutHandler.logout(
                    VaadinServletRequest.getCurrent().getHttpServletRequest(),
                    null,
                    null
            );
        });
        // Primary styling marks logout as the one action available in this state.
        logoutButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);

        loginWarningContainer.add(warningIcon, warningTitle, warningMessage, logoutButton);
    }

    /**
     * Sets up the free-text search. Every value change re-filters the loaded nodes in memory
     * without calling the service.
     */
    private void configureFilter()
    {
        filterText.setPlaceholder(getTranslation("view.teamsAiMemo.searchPlaceholder"));
        filterText.setClearButtonVisible(true);
        // LAZY mode sends the value after typing pauses instead of on every keystroke, so the tree
        // is rebuilt less often.
        filterText.setValueChangeMode(ValueChangeMode.LAZY);
        filterText.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
        filterText.setTooltipText(getTranslation("view.teamsAiMemo.searchTooltip"));
        // The listener ignores the event and re-reads both filter fields, so text and date
        // filtering are always applied together.
        filterText.addValueChangeListener((HasValue.ValueChangeListener<? super AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) _ -> applyClientSideFilter());
        filterText.addClassName("teams-ai-memo-filter");
    }

    /**
     * Fills the combo with every preset, labels each through its translation key and starts on
     * ONE_MONTH.
     */
    private void configureDateRangeFilter()
    {
        dateRangeFilter.setPlaceholder(getTranslation("view.teamsAiMemo.dateRangePlaceholder"));
        // Clearing sets the value to null. applyClientSideFilter then drops the date condition and
        // filters by text alone.
        dateRangeFilter.setClearButtonVisible(true);
        dateRangeFilter.setItems(MsGraphDateRange.values());
        // Labels come from translations, so the same enum constant shows different text per
        // locale.
        dateRangeFilter.setItemLabelGenerator((ItemLabelGenerator<MsGraphDateRange> & Serializable) item -> getTranslation(item.getTranslationKey()));
        // Set before the listener is added, so this initial value triggers no filtering.
        dateRangeFilter.setValue(MsGraphDateRange.ONE_MONTH);
        // Changing the preset only filters nodes already in memory. It does not fetch a wider
        // range from the service.
        dateRangeFilter.addValueChangeListener((HasValue.ValueChangeListener<? super AbstractField.ComponentValueChangeEvent<ComboBox<MsGraphDateRange>, MsGraphDateRange>> & Serializable) event -> {
            // While a refresh is running, the node list still holds old data. The refresh
            // completion applies the filter itself.
            if (!isRefreshing)
            {
                applyClientSideFilter();
            }
        });
        dateRangeFilter.addClassName("date-range-filter");
    }

    /**
     * Configures the shared bar as hidden and indeterminate. Loads and refreshes show it and hide
     * it again in every success and failure path.
     */
    private void configureProgressBar()
    {
        // Indeterminate, because none of the service calls report progress.
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);
        progressBar.addClassName("progress-bar-full");
    }

    /**
     * Shows a message for three seconds at the top centre, with the given theme variant for
     * success, error or neutral messages.
     */
    private void showNotification(String message, NotificationVariant variant)
    {
        // Notification.show attaches the notification to the current UI. Callers reach this method
        // either from a listener or inside ui.access, where that UI is set.
        Notification notification = Notification.show(message, 3000, Notification.Position.TOP_CENTER);
        notification.addThemeVariants(variant);
    }

    ///////////////////////////////
    // OPERATION METHODS
    ///////////////////////////////

    private void applyClientSideFilter()
    {
        // Get current filter values
        String textFilter = filterText.getValue();
        // A null preset means the combo was cleared. Both date bounds then stay null and the date
        // test is skipped.
        MsGraphDateRange dateRange = dateRangeFilter.getValue();

        // Bounds come from the preset enum, so the date window is fixed by the preset rather than
        // by the range that was loaded.
        LocalDate fromDate = dateRange != null ? dateRange.getFromDate() : null;
        LocalDate toDate = dateRange != null ? dateRange.getToDate() : null;

        // Filter TreeNodes client-side
        List<TreeNode> filtered = new ArrayList<>();
        // for each parent node in allTreeNodes
        for (TreeNode node : allTreeNodes)
        {
            // Only group entries drive the result. Child entries in the flat allTreeNodes list are
            // reached through their parent's getChildren, not directly.
            if (node.isGroup())
            {
                // Children are tested one by one. For example, a group with three transcripts
                // where only one child's subject contains "budget" contributes the group plus that
                // one child.
                List<TreeNode> matchingChildren = node.getChildren().stream()
                        .filter(child -> matchesFilter(child, textFilter, fromDate, toDate))
                        .toList();

                // include group only if at least one child matched
                if (!matchingChildren.isEmpty())
                {
                    // The parent is added only alongside at least one matching child. A group
                    // without transcripts therefore never appears after filtering.
                    filtered.add(node);          // parent
                    filtered.addAll(matchingChildren); // just the matched children
                }
            }
        }

        // Store the filtered results for display
        filteredTreeNodes = filtered;

        // Update grid data with filtered results
        updateGridData();
    }

    /**
     * A child passes only if it meets both active conditions: a case-insensitive subject match and
     * a date inside the inclusive window. Either condition is skipped when it is not set.
     */
    private static boolean matchesFilter(TreeNode node, String textFilter, LocalDate fromDate, LocalDate toDate)
    {
        // Skip group nodes - only filter actual meetings
        if (node.isGroup())
        {
            // Groups are never matched directly. Their visibility depends on their children in
            // applyClientSideFilter.
            return false;
        }

        // Check text filter
        if (textFilter != null && !textFilter.trim().isEmpty())
        {
            String subject = node.getDisplaySubject();
            // Containment is tested on the untrimmed filter. A blank filter counts as no filter,
            // but " plan" with a leading space must match that space too.
            if (subject == null || !subject.toLowerCase().contains(textFilter.toLowerCase()))
            {
                return false;
            }
        }

        // Check date filter
        if (fromDate != null && toDate != null)
        {
            // The date test needs both bounds. A range open on one side leaves date filtering off.
            LocalDate nodeDate = getNodeDate(node);
            if (nodeDate == null)
            {
                return false;
            }
            // Both bounds are inclusive. With 01.03 to 31.03, a node dated 31.03 passes and one
            // dated 01.04 does not.
            if (nodeDate.isBefore(fromDate) || nodeDate.isAfter(toDate))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Child nodes prefer the transcript's creation date and fall back to the meeting start. Group
     * nodes use only their latest transcript's creation date, and null means no usable date.
     */
    private static LocalDate getNodeDate(TreeNode node)
    {
        // matchesFilter returns before calling this for groups, so from the filter only the child
        // branch is reached.
        if (node.isGroup())
        {
            MeetingGroup group = node.getMeetingGroup();
            if (group == null) return null;

            // Use latest transcript's created date if available
            TranscriptInfo latestTranscript = group.getLatestTranscript();
            // Both the transcript and its timestamp may be missing. Either case gives null for the
            // group.
            if (latestTranscript != null && latestTranscript.createdDateTime() != null)
            {
                return latestTranscript.createdDateTime().toLocalDate();
            }
        }
        else
        {
            // Use transcript created date over meeting start time
            TranscriptInfo transcript = node.getTranscript();
            // The transcript's creation date wins. For a meeting that started at 23:50 with a
            // transcript created at 00:20, the next day is used.
            if (transcript != null && transcript.createdDateTime() != null)
            {
                return transcript.createdDateTime().toLocalDate();
            }
            // Fallback to meeting start time
            Meeting meeting = node.getMeeting();
            // toLocalDate keeps the calendar date in the timestamp's own offset, without
            // converting to the server's zone.
            if (meeting != null && meeting.startTime() != null)
            {
                return meeting.startTime().toLocalDate();
            }
        }

        return null;
    }

    /**
     * Rebuilds the grid from filteredTreeNodes. Callers must assign the new filtered list first,
     * because the expanded-state snapshot, the tree data and the empty-state choice are all taken
     * from it.
     */
    private void updateGridData()
    {
        // Records expanded groups from the current provider before it is replaced. They are
        // re-expanded by meeting id afterwards.
        saveExpandedState();
        // Capture current sort order
        List<GridSortOrder<TreeNode>> currentSort = grid.getSortOrder();
        // Update the TreeGrid with filtered tree data
        TreeDataProvider<TreeNode> dataProvider = new TreeDataProvider<>(createTreeData());
        // A fresh provider over freshly built TreeData. Existing row components are re-rendered,
        // so status icons and action buttons reflect the latest status.
        grid.setDataProvider(dataProvider);
        // Restore sort order
        if (!currentSort.isEmpty())
        {
            // Reapplies the user's column sort. The default date-descending order set in
            // addTreeGridColumns is part of this list until the user changes it.
            grid.sort(currentSort);
        }
        // Must follow setDataProvider so that the expand calls apply to items in the new data.
        restoreExpandedState();
        // Done last so the grid is shown or hidden according to the list the data was just built
        // from.
        updateGridContainer();
    }

    /**
     * Removes the current child and adds the grid or the empty-state panel. Both are long-lived
     * components, so their state is kept while they are detached.
     */
    private void updateGridContainer()
    {
        contentContainer.removeAll();

        // This is empty when the filter matched nothing, when no meetings were loaded, or when a
        // load failed.
        if (filteredTreeNodes.isEmpty())
        {
            contentContainer.add(emptyStateContainer);
        }
        else
        {
            contentContainer.add(grid);
        }
    }

    /**
     * Collects the group nodes of filteredTreeNodes that the grid currently reports as expanded.
     * The previous snapshot is cleared first, so only the latest state is kept.
     */
    private void saveExpandedState()
    {
        // Save current expanded nodes from the TreeGrid
        expandedNodes.clear();
        // The check guards the grid.isExpanded calls. The grid holds a TreeDataProvider from
        // configureGrid onward.
        if (grid.getDataProvider() instanceof TreeDataProvider)
        {
            // Check all parent nodes to see which ones are expanded
            for (TreeNode node : filteredTreeNodes)
            {
                // Only groups can be expanded. Child rows have no children of their own in the
                // tree data.
                if (node.isGroup() && grid.isExpanded(node))
                {
                    expandedNodes.add(node);
                }
            }
        }
    }

    /**
     * Re-expands groups by meeting id rather than by object identity, so expansion survives a
     * reload that creates new TreeNode instances.
     */
    private void restoreExpandedState()
    {
        // Restore expanded state for nodes that should still be expanded
        for (TreeNode expandedNode : expandedNodes)
        {
            // Find equivalent node in new filtered list (match by meeting group ID for groups)
            TreeNode equivalentNode = filteredTreeNodes.stream()
                    .filter(TreeNode::isGroup)
                    .filter(node -> node.getMeetingGroup() != null && expandedNode.getMeetingGroup() != null)
                    .filter(node -> node.getMeetingGroup().getMeetingId().equals(expandedNode.getMeetingGroup().getMeetingId()))
                    .findFirst()
                    .orElse(null);

            // A group that the new filter removed has no equivalent and stays collapsed.
            if (equivalentNode != null)
            {
                grid.expand(equivalentNode);
            }
        }
    }

    /**
     * TreeData rejects an item that is already present, so a TreeNode may appear under one parent
     * only. Only group entries are read here, each with those of its children that the filter kept.
     */
    private TreeData<TreeNode> createTreeData()
    {
        // Built from scratch each time. TreeData rejects an item added twice, so reusing it would
        // fail.
        TreeData<TreeNode> treeData = new TreeData<>();

        // Add root-level parent nodes
        List<TreeNode> parentNodes = filteredTreeNodes.stream()
                .filter(TreeNode::isGroup)
                .toList();

        // Groups become the top-level rows in the order of filteredTreeNodes. The grid's sort then
        // reorders them.
        treeData.addRootItems(parentNodes);

        // Add children to their respective parents
        for (TreeNode parentNode : parentNodes)
        {
            if (parentNode.hasChildren())
            {
                // A child is kept only if it is in the filtered list. For example, a group with
                // three children where one matched gets just that one row beneath it.
                treeData.addItems(parentNode, parentNode.getChildren().stream().filter(filteredTreeNodes::contains).toList());
            }
        }

        return treeData;
    }

    /**
     * Rebuilds allTreeNodes as a flat list in which each group node is followed by one child per
     * transcript that the service pairs with the group's meeting. filteredTreeNodes is reset to
     * the full list.
     */
    private void convertMeetingGroupsToTreeNodes(List<MeetingGroup> meetingGroups)
    {
        // The list is cleared instead of replaced. The same list object is kept and refilled on
        // every load.
        allTreeNodes.clear();

        for (MeetingGroup group : meetingGroups)
        {
            Meeting meeting = group.getMeeting();
            List<TreeNode> childNodes = new ArrayList<>();

            // Get matching transcripts using centralized logic
            List<TranscriptInfo> matchingTranscripts = viewService.getMatchingTranscripts(group.getTranscripts(), meeting);

            // For each transcript found for this meeting, create a child node
            for (int i = 0; i < matchingTranscripts.size(); i++)
            {
                // Each matching transcript becomes its own child row, so one meeting with three
                // recordings yields three children.
                TranscriptInfo transcript = matchingTranscripts.get(i);

                // Determine status for this transcript
                TranscriptStatus meetingStatus = determineMeetingStatus(meeting, transcript);

                // Create child node
                TreeNode childNode = new TreeNode(meeting, transcript, meetingStatus);
                childNodes.add(childNode);
            }

            // Create parent node with children
            TreeNode parentNode = new TreeNode(group, childNodes);
            // The parent is added even without children. applyClientSideFilter later removes such
            // groups from the display.
            allTreeNodes.add(parentNode);
            // Children are also stored flat after their parent. The filter reaches them through
            // the parent, while saveExpandedState and createTreeData scan this flat list.
            allTreeNodes.addAll(childNodes);
        }

        // Initialize filtered nodes with all nodes
        filteredTreeNodes = new ArrayList<>(allTreeNodes);
    }

    /**
     * Fetches meeting groups off the UI thread, then converts and filters them inside ui.access.
     * Failures either end in a login redirect or an empty state.
     */
    private void loadMeetingsFromService(LocalDate fromDate, LocalDate toDate)
    {
        // Shown before the request starts. Each completion path below hides it again.
        progressBar.setVisible(true);

        CompletableFuture<List<MeetingGroup>> future;
        // Both bounds are needed to request a specific range. Otherwise the service's general
        // getMeetingGroups is used.
        if (fromDate != null && toDate != null)
        {
            future = viewService.refreshMeetings(fromDate, toDate);
        }
        else
        {
            // Reached when the service has no cached range yet.
            future = viewService.getMeetingGroups();
        }
        // thenAcceptAsync runs the callback on a pool thread, so the UI work is wrapped in
        // ui.access to hold the session lock and push the changes.
        future.thenAcceptAsync(groups -> ui.access((Command & Serializable) () ->
                {
                    try
                    {
                        // Conversion must come first: applyClientSideFilter reads allTreeNodes,
                        // and the new data appears only after filtering.
                        convertMeetingGroupsToTreeNodes(groups);
                        // Apply current filters to the newly loaded data
                        applyClientSideFilter();
                    }
                    catch (Exception e)
                    {
                        // Errors while building the tree are caught here, so the stage completes
                        // normally and the exceptionally branch does not also handle them.
                        LOG.error("Error updating meeting list in UI", e);
                        showNotification(getTranslation("view.teamsAiMemo.failedToLoad"), NotificationVariant.LUMO_ERROR);
                    }
                    finally
                    {
                        // finally hides the bar whether conversion succeeded or not.
                        progressBar.setVisible(false);
                    }
                }))
                .exceptionally(e ->
                {
                    // Also covers a failure of the thenAcceptAsync stage itself. The exception
                    // arrives wrapped, so isAuthError walks the cause chain.
                    ui.access((Command & Serializable) () ->
                    {
                        progressBar.setVisible(false);

                        // An authentication failure clears the user's cached data and sends the
                        // browser to /login instead of showing an empty list.
                        if (isAuthError(e))
                        {
                            // Cleared before the redirect so that the next login does not reuse
                            // meetings cached for this user.
                            viewService.clearUserCache();
                            showNotification(getTranslation("view.teamsTranscript.authenticationRequired"),
                                    NotificationVariant.LUMO_CONTRAST);
                            // redirect to login page
                            UI.getCurrent().getPage().setLocation("/login");
                        }
                        else
                        {
                            // Any other failure is logged and turned into an empty list, so the
                            // user sees the empty-state panel instead of stale rows.
                            LOG.warn("Error loading meetings, displaying empty state", e);
                            // Show empty state if loading failed
                            convertMeetingGroupsToTreeNodes(List.of());
                            applyClientSideFilter();
                        }
                    });
                    // Returning null completes the stage normally, so the failure is handled only
                    // here.
                    return null;
                });
    }

    /**
     * Public entry point for the refresh button. It forces a new fetch from Graph, puts the combo
     * back to one month once data arrives, and rebuilds the tree. The isRefreshing flag keeps the
     * combo change from filtering old nodes.
     */
    public void refreshMeetings()
    {
        // Always refresh with default 1 month range and update UI accordingly
        MsGraphDateRange defaultRange = MsGraphDateRange.ONE_MONTH;

        // Set flag to prevent client-side filter from being applied during date range update
        isRefreshing = true;

        // Shown for the whole refresh. It is hidden in both the success and the failure callback.
        progressBar.setVisible(true);

        // Any earlier combo selection is dropped. After success, the combo shows ONE_MONTH
        // whatever the user had picked.
        viewService.forceRefreshFromGraph()
                .thenAcceptAsync(groups -> ui.access((Command & Serializable) () ->
                {
                    // Update UI to reflect the actual date range after refresh
                    dateRangeFilter.setValue(defaultRange);

                    // The setValue just above runs while isRefreshing is still true, so its
                    // listener skips filtering until the new nodes exist.
                    convertMeetingGroupsToTreeNodes(groups);
                    // Filters the fresh data with the text filter and the reset one-month window.
                    applyClientSideFilter();
                    // The flag is cleared only after filtering, so no listener-triggered filter
                    // sees a half-updated state.
                    progressBar.setVisible(false);
                    // Reset flag after refresh is complete
                    isRefreshing = false;
                }))
                .exceptionally(e ->
                {
                    // The failure branch also clears isRefreshing. Otherwise later combo changes
                    // would never filter again.
                    ui.access((Command & Serializable) () ->
                    {
                        progressBar.setVisible(false);
                        // Reset flag even on error
                        isRefreshing = false;

                        // Here an authentication failure only shows a notification. Unlike
                        // loadMeetingsFromService, it neither clears the user cache nor redirects.
                        if (isAuthError(e))
                        {
                            // This uses the teamsAiMemo translation key, while the load and
                            // processing paths use the teamsTranscript one.
                            String message = getTranslation("view.teamsAiMemo.authenticationRequired");
                            showNotification(message, NotificationVariant.LUMO_ERROR);
                        }
                        else
                        {
                            // Any other failure replaces the list with an empty one, so the
                            // empty-state panel is shown.
                            LOG.warn("Error refreshing meetings, displaying empty state", e);

                            // Show empty state if loading failed
                            convertMeetingGroupsToTreeNodes(List.of());
                            applyClientSideFilter();
                        }
                    });
                    // Completes the stage normally after the UI update has been queued.
                    return null;
                });
    }

    /**
     * Builds the actions cell from the status that determineMeetingStatus currently reports.
     * Because the grid re-renders on every rebuild, the buttons follow status changes without any
     * extra wiring.
     */
    private VerticalLayout createActionsColumn(TreeNode node)
    {
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(false);
        layout.setPadding(false);
        layout.setAlignItems(FlexComponent.Alignment.START);

        // Group rows get an empty layout. The component column still needs a component for every
        // row.
        if (node.isGroup())
        {
            // parents get no actions column content
            return layout;
        }
        else
        {
            Meeting meeting = node.getMeeting();
            TranscriptInfo transcript = node.getTranscript();
            // A child without a meeting or a transcript has nothing to process, so its cell stays
            // empty.
            if (meeting == null || transcript == null)
            {
                return layout;
            }

            // Recomputed here rather than taken from the node, because local PROCESSING or FAILED
            // states change after the node was created.
            TranscriptStatus status = determineMeetingStatus(meeting, transcript);

            // Each status gives a different control set. NOT_AVAILABLE and any other value fall to
            // the default label.
            switch (status)
            {
                // A processed memo offers download, which refetches it through the service, and
                // reprocessing, which passes forceRetranscribe true.
                case PROCESSED ->
                {
                    Button downloadButton
                            = new Button(getTranslation("common.download"), new Icon(VaadinIcon.DOWNLOAD));
                    downloadButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
                    downloadButton.getStyle().set("color", "var(--lumo-success-color)");
                    downloadButton
                            .addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)
                                    _ -> downloadProcessedTranscript(meeting, transcript));
                    layout.add(downloadButton);

                    // Reprocessing starts a full run again and downloads the new memo when it
                    // finishes.
                    Button reprocessButton
                            = new Button(getTranslation("view.teamsAiMemo.reprocess"), new Icon(VaadinIcon.REFRESH));
                    reprocessButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
                    // The third argument enables the automatic download, and the fourth forces
                    // transcription to be redone.
                    reprocessButton
                            .addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)
                                    _ -> processMeetingTranscriptInternal(meeting, transcript, true, true));
                    layout.add(reprocessButton);
                }
                // An unprocessed transcript gets a single process button. It enables the automatic
                // download and does not force retranscription.
                case AVAILABLE ->
                {
                    Button processButton
                            = new Button(getTranslation("view.teamsAiMemo.process"), new Icon(VaadinIcon.PLAY));
                    processButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
                    processButton.getStyle().set("color", "var(--lumo-primary-color)");
                    processButton
                            .addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)
                                    _ -> processMeetingTranscriptInternal(meeting, transcript, true, false));
                    layout.add(processButton);
                }
                // No button is shown while processing, so the row offers no way to start a second
                // run for the same transcript.
                case PROCESSING ->
                {
                    Span processingSpan = new Span(getTranslation("view.teamsAiMemo.processing"));
                    processingSpan.getElement().getThemeList().add("badge");
                    layout.add(processingSpan);
                }
                // Retry calls processMeetingTranscriptInternal with the same arguments as the
                // process button for AVAILABLE.
                case FAILED ->
                {
                    Button retryButton = new Button(getTranslation("view.teamsAiMemo.retry"), new Icon(VaadinIcon.REFRESH));
                    retryButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
                    retryButton.getStyle().set("color", "var(--lumo-error-color)");
                    retryButton
                            .addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)
                                    _ -> processMeetingTranscriptInternal(meeting, transcript, true, false));
                    layout.add(retryButton);
                }
                // Reached for NOT_AVAILABLE, which only a null transcript produces. Such rows were
                // already returned above, so this is for any other status value.
                default ->
                {
                    Span notAvailableSpan = new Span(getTranslation("view.teamsAiMemo.noTranscript"));
                    notAvailableSpan.addClassName("text-secondary");
                    layout.add(notAvailableSpan);
                }
            }

            return layout;
        }
    }

    private Component createContextMenuColumn(TreeNode node)
    {
        // Create menu button
        Button menuButton = new Button(VaadinIcon.ELLIPSIS_DOTS_V.create());
        menuButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
        menuButton.getStyle().set("min-width", "var(--lumo-size-s)");
        menuButton.getStyle().set("margin-right", "var(--lumo-space-s)");
        menuButton.setAriaLabel(getTranslation("view.teamsAiMemo.moreActions"));

        // Create context menu
        ContextMenu contextMenu = new ContextMenu();
        // The menu is tied to this row's button. A new button and menu are created each time the
        // row is rendered.
        contextMenu.setTarget(menuButton);
        // Opens on a normal click instead of the default right-click.
        contextMenu.setOpenOnClick(true);

        // Populate context menu based on node type
        populateContextMenu(contextMenu, node);

        return menuButton;
    }

    /**
     * Every node gets the details entry. Only child rows with both a meeting and a transcript also
     * get the raw transcript entry.
     */
    private void populateContextMenu(ContextMenu contextMenu, TreeNode node)
    {
        // Clears any previous items, so calling this again on the same menu does not duplicate
        // entries.
        contextMenu.removeAll();

        // Always add "Meeting details" at the top
        contextMenu.addItem(getTranslation("view.teamsAiMemo.meetingDetails"),
                        (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) _ -> openMeetingDetailsDialog(node))
                .addComponentAsFirst(VaadinIcon.INFO_CIRCLE.create());

        // Only add "Raw transcript" option if this node has an actual transcript
        if (!node.isGroup())
        {
            // Both values are needed to fetch the raw transcript. Without either, the entry is
            // left out.
            Meeting meeting = node.getMeeting();
            TranscriptInfo transcript = node.getTranscript();
            // openRawTranscriptModal is given null as the completion callback, so nothing runs
            // after the modal opens.
            if (meeting != null && transcript != null)
            {
                contextMenu.addItem(getTranslation("view.teamsAiMemo.rawTranscriptShort"),
                                (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) _ -> openRawTranscriptModal(
                                        meeting, transcript, null
                                ))
                        .addComponentAsFirst(VaadinIcon.EYE.create());
            }
        }
    }

    /**
     * Routes to the group dialog for parent rows and to the single-meeting dialog for child rows.
     */
    private void openMeetingDetailsDialog(TreeNode node)
    {
        if (node.isGroup())
        {
            openGroupDetailsDialog(node.getMeetingGroup());
        }
        else
        {
            openSingleMeetingDetailsDialog(node);
        }
    }

    /**
     * Shows a summary of one meeting group in a dialog. A null group opens nothing.
     */
    private void openGroupDetailsDialog(MeetingGroup group)
    {
        // Group rows built without a MeetingGroup end here silently.
        if (group == null)
        {
            return;
        }

        // A new dialog is built on each open and is not stored, so closing it discards it.
        Dialog dialog = new Dialog();
        dialog.setHeaderTitle(getTranslation("view.teamsAiMemo.meetingGroupDetails"));

        VerticalLayout content = new VerticalLayout();
        content.setPadding(true);
        content.setSpacing(false);
        content.setAlignItems(FlexComponent.Alignment.START);

        // Falls back to a translated placeholder when the group has no subject.
        H3 title = new H3(group.getSubject() != null ? group.getSubject() : getTranslation("view.teamsAiMemo.unknownMeetingGroup"));

        // Earliest date comes from the group's meeting start. Optional chaining keeps a missing
        // meeting or start time from throwing.
        OffsetDateTime earliest = Optional.ofNullable(group.getMeeting())
                .map(Meeting::startTime)
                .filter(Objects::nonNull)
                .orElse(null);

        // Latest date comes from the creation time of the group's newest transcript.
        OffsetDateTime latest = Optional.ofNullable(group.getLatestTranscript())
                .map(TranscriptInfo::createdDateTime)
                .filter(Objects::nonNull)
                .orElse(null);

        // Both dates give "start → latest", only a start gives one date, and every other case
        // gives an empty string. A group with a latest transcript but no start also shows no
        // subtitle.
        final String subtitleText;
        if (earliest != null && latest != null)
        {
            subtitleText = DateUtils.FORMAT_DATE_FI.format(earliest) + " → " + DateUtils.FORMAT_DATE_FI.format(latest);
        }
        else if (earliest != null)
        {
            subtitleText = DateUtils.FORMAT_DATE_FI.format(earliest);
        }
        else
        {
            // An empty string makes the content.add check below skip the subtitle.
            subtitleText = "";
        }

        // Created even when empty, but added only if the text is not blank.
        Span subtitle = new Span(subtitleText);
        subtitle.getStyle().set("color", "var(--lumo-secondary-text-color)");

        // Details section
        VerticalLayout summary = new VerticalLayout();
        summary.setPadding(false);
        summary.setSpacing(false);
        // Shown truncated with a copy button by buildIdRow, or as a dash when the id is blank.
        summary.add(buildIdRow(getTranslation("view.teamsAiMemo.groupMeetingId"), group.getMeetingId()));
        summary.add(buildKeyValueRow(getTranslation("view.teamsAiMemo.recurringSeries"), group.isRecurringSeries() ? getTranslation("common.yes") : getTranslation("common.no"), false));
        summary.add(buildKeyValueRow(getTranslation("view.teamsAiMemo.meetingsInRange"), String.valueOf(group.getOccurrenceCount()), false));
        // Counts every transcript attached to the group, while the processed count below covers
        // only transcripts matched to the group's meeting. The two numbers can differ.
        summary.add(buildKeyValueRow(getTranslation("view.teamsAiMemo.transcriptsDiscovered"), String.valueOf(group.getTranscripts().size()), false));

        // Processed count = transcripts considered to map to meetings that are PROCESSED
        List<TranscriptInfo> matches = viewService.getMatchingTranscripts(group.getTranscripts(), group.getMeeting());
        // A transcript that is stored as processed but now locally PROCESSING or FAILED is not
        // counted, because determineMeetingStatus returns those local states first.
        long processedMeetings = matches.stream()
                .filter(t -> determineMeetingStatus(group.getMeeting(), t) == TranscriptStatus.PROCESSED)
                .count();
        // Rendered through buildKeyValueRow without a copy button, like the other counts.
        summary.add(buildKeyValueRow(getTranslation("view.teamsAiMemo.processedMeetings"), String.valueOf(processedMeetings), false));

        content.add(title);
        // A blank subtitle is not added, so no empty line appears under the title.
        if (!subtitleText.isBlank())
        {
            content.add(subtitle);
        }
        content.add(summary);

        dialog.add(content);
        dialog.setWidth("520px");
        dialog.setMaxWidth("90vw");
        dialog.open();
    }

    /**
     * Opens a details dialog for one child row. It lists ids, status, duration, the join link and
     * participants, and fills in the participants asynchronously.
     */
    private void openSingleMeetingDetailsDialog(TreeNode node)
    {
        Meeting meeting = node.getMeeting();
        TranscriptInfo transcript = node.getTranscript();
        // Without a meeting there is nothing to show, so no dialog opens.
        if (meeting == null)
        {
            return;
        }

        Dialog dialog = new Dialog();
        dialog.setHeaderTitle(getTranslation("view.teamsAiMemo.meetingDetails"));

        VerticalLayout content = new VerticalLayout();
        content.setPadding(true);
        content.setSpacing(false);
        content.setAlignItems(FlexComponent.Alignment.START);

        String headerTitle = node.getDisplaySubject();
        // Title fallback chain: the node's display subject if not blank, then the meeting subject,
        // then a translated placeholder.
        H3 title = new H3(headerTitle != null && !headerTitle.isBlank() ? headerTitle : (meeting.subject() != null ? meeting.subject() : getTranslation("view.teamsAiMemo.meeting")));

        // Empty when the meeting has no start time. The subtitle is then left out below.
        String timeSubtitle;
        if (meeting.startTime() != null)
        {
            // The end time is appended only when a start time exists, so an end alone is never
            // shown.
            timeSubtitle = meeting.startTime().format(DETAILS_DATETIME_FORMAT);
            if (meeting.endTime() != null)
            {
                // For example, a start of 10:00 and an end of 11:30 on the same day give
                // "dd.MM.yyyy 10:00 — dd.MM.yyyy 11:30" with the full date repeated.
                timeSubtitle += " — " + meeting.endTime().format(DETAILS_DATETIME_FORMAT);
            }
        }
        else
        {
            timeSubtitle = "";
        }
        Span subtitle = new Span(timeSubtitle);
        subtitle.getStyle().set("color", "var(--lumo-secondary-text-color)");

        // Details section
        VerticalLayout details = new VerticalLayout();
        details.setPadding(false);
        details.setSpacing(false);
        Span detailsHeader = new Span("Details");
        detailsHeader.addClassName("kv-section-title");
        details.add(buildIdRow(getTranslation("view.teamsAiMemo.meetingId"), meeting.id()));
        if (transcript != null)
        {
            details.add(buildIdRow(getTranslation("view.teamsAiMemo.transcriptId"), transcript.transcriptId()));
        }
        else
        {
            details.add(buildKeyValueRow(getTranslation("view.teamsAiMemo.transcriptId"), "—", false));
        }

        TranscriptStatus status = transcript != null ? determineMeetingStatus(meeting, transcript) : TranscriptStatus.NOT_AVAILABLE;
        // The raw enum name is displayed, such as PROCESSED, not a translated label.
        details.add(buildKeyValueRow(getTranslation("view.teamsAiMemo.status"), status.name(), false));

        if (meeting.startTime() != null && meeting.endTime() != null)
        {
            // Duration.toMinutes truncates, so 59 minutes 59 seconds shows as "59 min". An end
            // before the start gives a negative number.
            long minutes = Duration.between(meeting.startTime(), meeting.endTime()).toMinutes();
            details.add(buildKeyValueRow(getTranslation("view.teamsAiMemo.duration"), String.format("%d min", minutes), false));
        }

        // The "no" text comes from view.teamsAiMemo.no here, while the group dialog uses
        // common.no.
        details.add(buildKeyValueRow(getTranslation("view.teamsAiMemo.recurring"), meeting.isRecurring() ? getTranslation("common.yes") : getTranslation("view.teamsAiMemo.no"), false));

        String joinUrl = meeting.joinUrl();
        HorizontalLayout joinRow = new HorizontalLayout();
        joinRow.setSpacing(true);
        joinRow.setAlignItems(FlexComponent.Alignment.CENTER);
        Span joinLabel = new Span(getTranslation("view.teamsAiMemo.joinUrl"));
        joinLabel.getStyle().set("font-weight", "500");
        Button openBtn = new Button(getTranslation("view.teamsAiMemo.open"), VaadinIcon.EXTERNAL_LINK.create());
        // The open button is enabled only for a non-blank URL.
        openBtn.setEnabled(joinUrl != null && !joinUrl.isBlank());
        // Opens the URL in a new browser tab or window through the page API.
        openBtn.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) _ -> UI.getCurrent().getPage().open(joinUrl, "_blank"));
        // The label says "available" for any non-null URL, even a blank one whose button is
        // disabled.
        joinRow.add(joinLabel, new Span(joinUrl != null ? getTranslation("view.teamsAiMemo.available") : "—"), openBtn);
        details.add(joinRow);

        // Participants (wrapped row, async loaded)
        Span participantsHeader = new Span(getTranslation("view.teamsAiMemo.participants"));
        participantsHeader.addClassName("kv-section-title");
        Span participantsValue = new Span(transcript != null ? getTranslation("view.teamsAiMemo.loading") : "—");
        participantsValue.addClassName("kv-value-wrap");
        // Starts as a loading placeholder, or a dash without a transcript, and is swapped for the
        // real list when the participants arrive.
        Component participantsRow = buildWrappedRow(getTranslation("view.teamsAiMemo.participants"), transcript != null ? getTranslation("view.teamsAiMemo.loading") : "—");
        details.add(participantsHeader, participantsRow);

        if (transcript != null)
        {
            // Participants are looked up by the transcript's meeting id. The dialog opens at once
            // and the row fills in later.
            viewService.getMeetingParticipants(transcript.meetingId())
                    .thenAccept(names -> ui.access((Command & Serializable) () ->
                    {
                        // A null or empty result shows a dash. Otherwise the names are joined with
                        // commas, for example "Alice, Bob".
                        String value = (names == null || names.isEmpty()) ? "—" : String.join(", ", names);
                        // The placeholder is replaced only while it is still in the details
                        // layout. replace needs the old component to be present.
                        int idx = details.indexOf(participantsRow);
                        if (idx != -1)
                        {
                            details.replace(participantsRow, buildWrappedRow(getTranslation("view.teamsAiMemo.participants"), value));
                        }
                    }))
                    .exceptionally(e ->
                    {
                        ui.access((Command & Serializable) () ->
                        {
                            // As in the meeting load, an authentication failure clears the user
                            // cache and redirects to /login.
                            if (isAuthError(e))
                            {
                                viewService.clearUserCache();
                                showNotification(getTranslation("view.teamsTranscript.authenticationRequired"), NotificationVariant.LUMO_CONTRAST);
                                UI.getCurrent().getPage().setLocation("/login");
                            }
                            else
                            {
                                // Other errors replace the loading text with a dash, so the row
                                // does not stay on "loading".
                                int idx = details.indexOf(participantsRow);
                                if (idx != -1)
                                {
                                    details.replace(participantsRow, buildWrappedRow(getTranslation("view.teamsAiMemo.participants"), "—"));
                                }
                            }
                        });
                        return null;
                    });
        }

        content.add(title);
        if (!timeSubtitle.isBlank())
        {
            content.add(subtitle);
        }
        content.add(details);

        dialog.add(content);
        dialog.setWidth("520px");
        dialog.setMaxWidth("90vw");
        dialog.open();
    }

    /**
     * Builds a label and value row. A null value shows as a dash, and the copy button appears only
     * when requested and the value is not blank. Every caller in this view passes false.
     */
    private Component buildKeyValueRow(String label, String value, boolean withCopy)
    {
        HorizontalLayout row = new HorizontalLayout();
        row.setSpacing(true);
        row.setAlignItems(FlexComponent.Alignment.CENTER);
        row.addClassName("kv-row");
        Span key = new Span(label);
        key.addClassName("kv-key");
        // Null becomes an em dash. Blank strings are shown as they are, unlike buildWrappedRow,
        // which also replaces them.
        Span val = new Span(value != null ? value : "—");
        val.addClassName("kv-value");
        row.add(key, val);
        // Copying an empty value would be useless, so such rows get no button.
        if (withCopy && value != null && !value.isBlank())
        {
            Button copy = new Button(VaadinIcon.CLIPBOARD.create());
            copy.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_SMALL);
            copy.getElement().setProperty("title", getTranslation("common.copy"));
            // The value is passed as a script parameter ($0) rather than pasted into the script
            // text, so quotes in it cannot change the script.
            copy.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) _ -> UI.getCurrent().getPage().executeJs("navigator.clipboard.writeText($0)", value));
            row.add(copy);
        }
        return row;
    }

    /**
     * Like buildKeyValueRow but aligned to the top and with the kv-value-wrap class, for long
     * values such as participant lists. Null or blank shows a dash.
     */
    private Component buildWrappedRow(String label, String value)
    {
        HorizontalLayout row = new HorizontalLayout();
        row.setSpacing(true);
        row.setAlignItems(FlexComponent.Alignment.START);
        row.addClassName("kv-row");
        Span key = new Span(label);
        key.addClassName("kv-key");
        // A blank string is treated like null and shown as a dash.
        Span val = new Span(value != null && !value.isBlank() ? value : "—");
        val.addClassName("kv-value-wrap");
        row.add(key, val);
        return row;
    }

    /**
     * Shows a long id shortened in the middle, keeps the full value in the tooltip, and copies the
     * full value. Null or blank falls back to a plain dash row.
     */
    private Component buildIdRow(String label, String fullValue)
    {
        // No copy button is offered for a missing id.
        if (fullValue == null || fullValue.isBlank())
        {
            return buildKeyValueRow(label, "—", false);
        }
        HorizontalLayout row = new HorizontalLayout();
        row.setSpacing(true);
        row.setAlignItems(FlexComponent.Alignment.CENTER);
        row.addClassName("kv-row");
        Span key = new Span(label);
        key.addClassName("kv-key");
        // Keeps 8 characters at each end. A 36-character id becomes 8 characters, an ellipsis and
        // 8 characters, 17 characters in all.
        String truncated = truncateMiddle(fullValue, 8, 8);
        Span val = new Span(truncated);
        val.addClassName("kv-value");
        val.addClassName("kv-value--mono");
        // The title property gives a hover tooltip with the untruncated id.
        val.getElement().setProperty("title", fullValue);
        Button copy = new Button(VaadinIcon.CLIPBOARD.create());
        copy.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_SMALL);
        copy.getElement().setProperty("title", getTranslation("common.copy"));
        // Copies the full id, not the shortened display text.
        copy.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) _ -> UI.getCurrent().getPage().executeJs("navigator.clipboard.writeText($0)", fullValue));
        row.add(key, val, copy);
        return row;
    }

    /**
     * Shortens a string to head characters, an ellipsis and tail characters. Null stays null, and
     * short strings are returned unchanged.
     */
    private static String truncateMiddle(String value, int head, int tail)
    {
        if (value == null)
        {
            return null;
        }
        // The extra 3 covers the ellipsis. With head and tail of 8, strings of up to 19 characters
        // are kept whole.
        if (value.length() <= head + tail + 3)
        {
            return value;
        }
        // Math.max clamps a negative head to zero instead of letting substring throw.
        String start = value.substring(0, Math.max(0, head));
        // The start index is clamped at zero, so a tail longer than the string returns the whole
        // string as the end part.
        String end = value.substring(Math.max(value.length() - Math.max(0, tail), 0));
        return start + "…" + end;
    }

    /**
     * Marks the transcript PROCESSING, runs memo generation in the service and, on completion,
     * marks it PROCESSED or FAILED and refreshes the grid. Every caller in this view passes true
     * for the automatic download.
     */
    private CompletableFuture<Void> processMeetingTranscriptInternal(Meeting meeting, TranscriptInfo transcript, boolean enableAutoDownload, boolean forceRetranscribe)
    {

        // Set before the call starts, so determineMeetingStatus shows the spinner and a badge in
        // place of the action buttons while processing runs.
        viewService.updateProcessingStatus(transcript.transcriptId(), TranscriptStatus.PROCESSING);
        // This runs on the click's request thread, so the grid can be rebuilt at once to show the
        // new status.
        updateGridData();

        // Regeneration is always forced, and the memo and summary prompts are passed together so
        // that one run produces both.
        return viewService.processTranscript(
                        transcript,
                        forceRetranscribe,
                        true, // forceRegeneration - always true for UI
                        getTranscriptModel(),
                        getProcessTranscriptSystemMessage(),
                        getTranscriptSummarySystemMessage()
                )
                .thenAcceptAsync(result -> ui.access((Command & Serializable) () ->
                {
                    // Runs inside ui.access on a pool thread. The status change and the grid
                    // rebuild show the processed icon, the download buttons and the summary.
                    viewService.updateProcessingStatus(transcript.transcriptId(), TranscriptStatus.PROCESSED);
                    updateGridData();
                    showNotification(getTranslation("view.teamsAiMemo.successProcessingNotification", meeting.subject()), NotificationVariant.LUMO_SUCCESS);
                    // Pushes the changes right away, because this callback was not started by a
                    // browser request.
                    ui.push();

                    // The memo from this run is passed in directly, so no second fetch is needed
                    // for the download.
                    if (enableAutoDownload)
                    {
                        downloadProcessedTranscript(meeting, transcript, result);
                    }
                }))
                .exceptionally(e ->
                {
                    // Any failure, including one wrapped by the async stage, marks the transcript
                    // FAILED, so the row shows the retry button.
                    ui.access((Command & Serializable) () ->
                    {
                        // FAILED must be set before the grid rebuild so that the rebuilt row shows
                        // the failure icon.
                        viewService.updateProcessingStatus(transcript.transcriptId(), TranscriptStatus.FAILED);
                        updateGridData();

                        // Authentication failures clear the cached user data and redirect to
                        // /login. Other failures show the exception message in an error
                        // notification.
                        if (isAuthError(e))
                        {
                            viewService.clearUserCache();
                            showNotification(getTranslation("view.teamsTranscript.authenticationRequired"),
                                    NotificationVariant.LUMO_CONTRAST);
                            // redirect to login page
                            UI.getCurrent().getPage().setLocation("/login");
                        }
                        else
                        {
                            showNotification(getTranslation("view.teamsAiMemo.errorProcessingNotification", e.getMessage()), NotificationVariant.LUMO_ERROR);
                        }
                    });
                    return null;
                });
    }

    /**
     * Used by the download button. It first fetches the stored memo through the service, then
     * hands it to the three-argument overload under the UI lock.
     */
    private void downloadProcessedTranscript(Meeting meeting, TranscriptInfo transcript)
    {
        // Passing the model and both prompts lets the service produce the memo and summary if it
        // has none stored. That behaviour rests on the service implementation.
        viewService.getTranscript(transcript, getTranscriptModel(), getProcessTranscriptSystemMessage(),
                        getTranscriptSummarySystemMessage())
                .thenAccept(processedTranscript -> ui.access((Command & Serializable) () ->
                        downloadProcessedTranscript(meeting, transcript, processedTranscript)))
                .exceptionally(ex ->
                {
                    ui.access((Command & Serializable) () ->
                    {
                        LOG.error("Error retrieving processed transcript for download", ex);
                        showNotification(getTranslation("view.teamsAiMemo.errorRetrievingNotification", ex.getMessage()), NotificationVariant.LUMO_ERROR);
                    });

                    return null;
                });
    }

    /**
     * Converts a memo into a Word file named after the meeting and transcript and sends it to the
     * browser. Empty memos and conversion errors end in a notification instead of a file.
     */
    private void downloadProcessedTranscript(Meeting meeting, TranscriptInfo transcript, MeetingMemo processedTranscript)
    {
        try
        {
            String processedContent = processedTranscript.getMemo();

            // A null or whitespace-only memo produces no file, because converting it would give an
            // empty document.
            if (processedContent == null || processedContent.trim().isEmpty())
            {
                showNotification(getTranslation("view.teamsAiMemo.noProcessedContentNotification"), NotificationVariant.LUMO_CONTRAST);
                return;
            }

            // Generate filename
            String filename = PandocMemoDocumentService.generateFileName(meeting, transcript, 1, 1);

            // Generate Word document using PandocMemoDocumentService
            byte[] documentBytes = documentService.generateMemoDocument(
                    meeting,
                    transcript,
                    processedContent,
                    1, // Single transcript, so current=1
                    1, // Single transcript, so total=1
                    getTemplatePath()
            );

            // Download the file
            downloadContent(filename, MIME_TYPE_DOCX, documentBytes);

        }
        catch (Exception e)
        {
            // Any exception from naming, conversion or the script call is caught, so a failed
            // download does not end the surrounding callback.
            LOG.error("Error downloading processed transcript", e);
            showNotification(getTranslation("view.teamsAiMemo.errorDownloadingNotification", e.getMessage()), NotificationVariant.LUMO_ERROR);
        }
    }

    ///////////////////////////////
    // TREEGRID CONFIGURATION METHODS
    ///////////////////////////////

    private void configureGrid()
    {
        // Sizes the grid and installs a first tree built from the empty filtered list. Columns are
        // added after the provider so their components render against it.
        grid.addClassName("teams-meeting-grid");
        grid.setSizeFull();
        // At this point filteredTreeNodes is still empty, so the grid starts with no rows until
        // the first load finishes.
        grid.setDataProvider(new TreeDataProvider<>(createTreeData()));
        // Must run after the provider is set because it ends by applying the default sort.
        addTreeGridColumns();
    }

    /**
     * Adds five columns: the hierarchy subject, date, status, actions and a context-menu column
     * frozen to the right. It then sorts by date, newest first.
     */
    private void addTreeGridColumns()
    {
        // The hierarchy column carries the expand toggles. Its cells are built by
        // createSubjectColumn for each row.
        Grid.Column<TreeNode> subjectColumn = grid
                .addComponentHierarchyColumn(((ValueProvider<TreeNode, VerticalLayout> & Serializable) this::createSubjectColumn))
                .setHeader(getTranslation("view.teamsAiMemo.meetingSubject"))
                .setFlexGrow(3)
                .setResizable(true);
        // Sorting uses getSubjectForSort, which prefixes groups and children differently, instead
        // of comparing the displayed text.
        subjectColumn.setSortable(true)
                .setComparator(Comparator.comparing(this::getSubjectForSort));

        // Date column
        Grid.Column<TreeNode> dateColumn = grid
                .addColumn((ValueProvider<TreeNode, String> & Serializable) this::getMeetingDateDisplay)
                .setHeader(getTranslation("view.teamsAiMemo.meetingDate"))
                .setWidth("180px")
                .setFlexGrow(0)
                .setResizable(false);
        // The column shows text but sorts on getDateForSort. Sorting the "dd.MM." strings would
        // order 02.03. before 15.02. nullsLast places undated rows after dated ones in ascending
        // order.
        dateColumn.setSortable(true)
                .setComparator(Comparator.comparing(this::getDateForSort, Comparator.nullsLast(Comparator.naturalOrder())));

        // Status column
        grid
                .addComponentColumn(((ValueProvider<TreeNode, Icon> & Serializable) this::createStatusColumn))
                .setHeader(getTranslation("view.teamsAiMemo.status"))
                .setWidth("100px")
                .setFlexGrow(0)
                .setResizable(false)
                .setSortable(false);

        // Actions column
        grid.addComponentColumn(((ValueProvider<TreeNode, VerticalLayout> & Serializable) this::createActionsColumn))
                .setFlexGrow(1)
                .setResizable(false);

        // Context menu column (frozen to the right)
        Grid.Column<TreeNode> contextMenuColumn = grid
                .addComponentColumn(((ValueProvider<TreeNode, Component> & Serializable) this::createContextMenuColumn))
                .setWidth("60px")
                .setFlexGrow(0)
                .setResizable(false);
        // Frozen to the end, so the menu button stays visible when the other columns scroll
        // horizontally.
        contextMenuColumn.setFrozenToEnd(true);

        // Sort by date in descending order by default to show newest first
        grid.sort(List.of(new GridSortOrder<>(dateColumn, SortDirection.DESCENDING)));
    }

    /**
     * Gets the appropriate date display for the Meeting Date column.
     * For parent nodes: shows actual start and end occurrence dates for recurring meetings.
     * For child nodes: leaves the date cell blank.
     */
    private String getMeetingDateDisplay(TreeNode node)
    {
        // Child rows show no date. Their subject column already shows their start date.
        if (!node.isGroup())
        {
            // leave child date cell blank
            return "";
        }

        MeetingGroup group = node.getMeetingGroup();
        // Expects every group node to carry a group and a meeting. Either being null would throw
        // here.
        OffsetDateTime meetingStart = group.getMeeting().startTime();

        // Recurring series show the span of their occurrences. Single meetings show the meeting
        // start.
        if (group.isRecurringSeries())
        {
            // For recurring meetings, show actual start and end occurrence dates
            OffsetDateTime earliestStart = group.getFirstOccurrenceStart();
            OffsetDateTime latestEnd = group.getLastOccurrenceEnd();

            // For example, a first occurrence on 3 February and a last one ending on 24 March show
            // "03.02. - 24.03.", without the year.
            if (earliestStart != null && latestEnd != null) return "%s - %s".formatted(earliestStart.format(MEETING_DATE_SHORT), latestEnd.format(MEETING_DATE_SHORT));

            // If we only have one, show that single date
            if (latestEnd != null) return latestEnd.format(DateUtils.FORMAT_DATE_FI);

            // Only the first occurrence is known, so that single date is shown.
            if (earliestStart != null) return earliestStart.format(DateUtils.FORMAT_DATE_FI);

            // Fallback to meeting start time if no occurrence dates available
            return meetingStart != null ? meetingStart.format(DateUtils.FORMAT_DATE_FI) : "";
        }
        else
        {
            // For single occurrence meetings, show the meeting date
            return meetingStart != null ? meetingStart.format(DateUtils.FORMAT_DATE_FI) : "";
        }
    }

    /**
     * Builds the subject sort key with "0_" for groups and "1_" for children, so the two kinds
     * never compare as equal keys. Children are ordered by their formatted start-date text.
     */
    private String getSubjectForSort(TreeNode node)
    {
        if (node.isGroup())
        {
            // For a group, getSubject returns the display subject, so groups sort alphabetically
            // by it after the shared prefix.
            return "0_" + getSubject(node);
        }
        return "1_" + getSubject(node);
    }

    /**
     * Groups sort by their latest transcript's creation time, and children by their meeting start.
     * A null result is placed by the nullsLast comparator in addTreeGridColumns.
     */
    private OffsetDateTime getDateForSort(TreeNode node)
    {
        // The key for a group differs from the one its date column shows, which is based on
        // occurrences or the meeting start.
        if (node.isGroup())
        {
            MeetingGroup group = node.getMeetingGroup();
            // Null when the group or its latest transcript is missing, or the transcript has no
            // creation time.
            return group != null && group.getLatestTranscript() != null
                    ? group.getLatestTranscript().createdDateTime()
                    : null;
        }
        else
        {
            // Children use the meeting start, not the transcript creation date that the date
            // filter uses.
            Meeting meeting = node.getMeeting();
            return meeting != null ? meeting.startTime() : null;
        }
    }

    /**
     * Returns one status icon per row. Groups show a dot when any transcript still awaits or is in
     * processing, and children show an icon and tooltip that depend on their status.
     */
    private Icon createStatusColumn(TreeNode node)
    {
        Icon statusIcon;

        // Groups have no status of their own. Their icon summarises their transcripts.
        if (node.isGroup())
        {
            MeetingGroup group = node.getMeetingGroup();
            // Checks every transcript of the group, not only those matched to its meeting, so an
            // unmatched AVAILABLE transcript also shows the dot.
            boolean hasUnprocessed = group.getTranscripts().stream().anyMatch(t -> {
                Meeting m = group.getMeeting();
                if (m != null)
                {
                    TranscriptStatus ts = determineMeetingStatus(m, t);
                    return ts == TranscriptStatus.AVAILABLE || ts == TranscriptStatus.PROCESSING;
                }
                return false;
            });
            if (hasUnprocessed)
            {
                statusIcon = VaadinIcon.CIRCLE.create();
                statusIcon.setColor("var(--lumo-primary-color)");
                statusIcon.setSize("0.8em");
                statusIcon.getElement().setAttribute("title", getTranslation("view.teamsAiMemo.unprocessedTranscriptsAvailable"));
                statusIcon.addClassName("transcript-available-indicator");
            }
            else
            {
                // An invisible empty icon is returned because the component column needs a
                // component even when nothing is shown.
                statusIcon = new Icon();
                statusIcon.setVisible(false);
            }
        }
        else
        {
            Meeting meeting = node.getMeeting();
            TranscriptInfo transcript = node.getTranscript();
            // A child without a transcript resolves to NOT_AVAILABLE and gets the grey icon from
            // the default branch.
            TranscriptStatus status = determineMeetingStatus(meeting, transcript);
            switch (status)
            {
                case AVAILABLE ->
                {
                    statusIcon = VaadinIcon.CIRCLE_THIN.create();
                    statusIcon.setColor("var(--lumo-primary-color)");
                    statusIcon.setSize("0.8em");
                    statusIcon.getElement().setAttribute("title", getTranslation("view.teamsAiMemo.transcriptAvailable"));
                }
                case PROCESSED ->
                {
                    statusIcon = VaadinIcon.CHECK_CIRCLE.create();
                    statusIcon.setColor("var(--lumo-success-color)");
                    statusIcon.setSize("0.8em");
                    statusIcon.getElement().setAttribute("title", getTranslation("view.teamsAiMemo.processed"));
                }
                case PROCESSING ->
                {
                    statusIcon = VaadinIcon.SPINNER.create();
                    statusIcon.setColor("var(--lumo-primary-color)");
                    statusIcon.setSize("0.8em");
                    statusIcon.getElement().setAttribute("title", getTranslation("view.teamsAiMemo.processing"));
                    statusIcon.addClassName("processing-indicator");
                }
                case FAILED ->
                {
                    statusIcon = VaadinIcon.CLOSE_CIRCLE.create();
                    statusIcon.setColor("var(--lumo-error-color)");
                    statusIcon.setSize("0.8em");
                    statusIcon.getElement().setAttribute("title", getTranslation("view.teamsAiMemo.processingFailed"));
                }
                // Covers NOT_AVAILABLE and any status not listed above.
                default ->
                {
                    statusIcon = VaadinIcon.CIRCLE_THIN.create();
                    statusIcon.setColor("var(--lumo-contrast-30pct)");
                    statusIcon.setSize("0.8em");
                    statusIcon.getElement().setAttribute("title", getTranslation("view.teamsAiMemo.unknownStatus"));
                }
            }
        }
        return statusIcon;
    }

    /**
     * Builds the subject cell: the subject line with badges for groups, plus the one-sentence
     * summary under processed children.
     */
    private VerticalLayout createSubjectColumn(TreeNode node)
    {
        VerticalLayout subjectLayout = new VerticalLayout();
        subjectLayout.addClassName("subject-layout");
        subjectLayout.setSpacing(false);
        subjectLayout.setPadding(false);

        HorizontalLayout subjectLine = new HorizontalLayout();
        subjectLine.setAlignItems(FlexComponent.Alignment.CENTER);
        // Groups show their subject and children show their start date, as decided by getSubject.
        subjectLine.add(new Span(getSubject(node)));

        // Badges are added only on group rows. Only the recurring badge exists.
        if (node.isGroup())
        {
            addMeetingBadges(subjectLine, node.getMeetingGroup());
        }

        subjectLayout.add(subjectLine);

        // Add summary for processed children
        if (!node.isGroup() && node.getMeeting() != null && node.getTranscript() != null)
        {
            // The summary is looked up only for PROCESSED rows, so rows being processed or failed
            // show no summary.
            TranscriptStatus status = determineMeetingStatus(node.getMeeting(), node.getTranscript());
            if (status == TranscriptStatus.PROCESSED)
            {
                // Fetched from the service each time the row renders. A failed lookup returns null
                // and the summary line is simply left out.
                String summary = getSummaryForMeeting(node.getTranscript().transcriptId());
                if (summary != null && !summary.trim().isEmpty())
                {
                    Span summarySpan = new Span(summary);
                    summarySpan.addClassName("meeting-summary");
                    subjectLayout.add(summarySpan);
                }
            }
        }

        return subjectLayout;
    }

    ///////////////////////////////
    // HELPER METHODS
    ///////////////////////////////

    /**
     * Determines the current processing status of a meeting
     */
    private TranscriptStatus determineMeetingStatus(Meeting meeting, TranscriptInfo transcript)
    {
        // Check if there's a transcript and determine status based on local state
        if (transcript == null)
        {
            // No transcript means nothing can be processed, whatever the local state says.
            return TranscriptStatus.NOT_AVAILABLE;
        }

        // The local status is read first because it holds the in-flight and failed states set by
        // processMeetingTranscriptInternal.
        TranscriptStatus localStatus = viewService.getProcessingStatus(transcript.transcriptId());
        // These win over persisted data. A transcript being reprocessed shows PROCESSING even
        // though a memo for it is already stored.
        if (localStatus == TranscriptStatus.PROCESSING || localStatus == TranscriptStatus.FAILED)
        {
            return localStatus; // Return local processing states immediately
        }

        // Check if the transcript has already been processed
        if (viewService.isTranscriptProcessed(transcript.transcriptId()) || localStatus == TranscriptStatus.PROCESSED)
        {
            // Either a stored memo or a local PROCESSED flag counts, so the row updates even
            // before the stored state is visible.
            return TranscriptStatus.PROCESSED;
        }

        // A transcript exists but has not been processed, so the process button is offered.
        return TranscriptStatus.AVAILABLE;
    }

    /**
     * Gets the summary for a processed meeting
     */
    private String getSummaryForMeeting(String transcriptId)
    {
        // Runs during row rendering. Catching here keeps one failing lookup from breaking the grid
        // render.
        try
        {
            return viewService.getTranscriptSummary(transcriptId);
        }
        catch (RuntimeException e)
        {
            // Only RuntimeException is caught. Logging includes the transcript id, and null tells
            // createSubjectColumn to skip the summary.
            LOG.error("Could not fetch summary for transcript: {}", transcriptId, e);
            return null;
        }
    }

    /**
     * Returns the display subject for groups and the start date for children. A child without a
     * start time gets a translated placeholder.
     */
    private String getSubject(TreeNode node)
    {
        if (node.isGroup())
        {
            return node.getDisplaySubject();
        }

        // Children show their start date instead of a subject, because their group already shows
        // the subject.
        if (node.getStartTime() != null)
        {
            return node.getStartTime().format(DateUtils.FORMAT_DATE_FI);
        }

        // Shown when a child has no start time.
        return getTranslation("view.teamsAiMemo.unknownMeeting");
    }

    /**
     * Adds appropriate badges to the meeting layout based on meeting group properties
     */
    private void addMeetingBadges(HorizontalLayout layout, MeetingGroup group)
    {
        // Add recurring badge if it's a recurring series
        if (group.isRecurringSeries())
        {
            // The translated "recurring" text is upper-cased and shown as a small secondary badge
            // beside the group subject.
            Span recurringBadge = new Span(getTranslation("view.teamsAiMemo.recurring").toUpperCase());
            // The badge theme is set as one space-separated string, which sets three theme names
            // on the element.
            recurringBadge.getElement().getThemeList().add("badge secondary small");
            recurringBadge.addClassName("meeting-recurring-badge");
            layout.add(recurringBadge);
        }
    }

    /**
     * Opens a modal dialog to display the raw transcript content for a meeting
     */
    private void openRawTranscriptModal(Meeting meeting, TranscriptInfo transcript, Runnable onComplete)
    {

        // Fetches the raw transcript asynchronously and shows it in a resizable modal. The
        // optional completion callback runs in every case, on success, on empty content and on
        // error.
        viewService.getRawTranscript(transcript)
                .thenAccept(transcriptContent -> ui.access((Command & Serializable) () ->
                {
                    try
                    {
                        // Null or blank content shows an error notification and opens no dialog.
                        // The finally block still runs the callback.
                        if (transcriptContent == null || transcriptContent.trim().isEmpty())
                        {
                            showNotification(getTranslation("view.teamsAiMemo.noRawTranscript"), NotificationVariant.LUMO_ERROR);
                            return;
                        }

                        // Create modal dialog
                        Dialog dialog = new Dialog();
                        dialog.setHeaderTitle(getTranslation("view.teamsAiMemo.rawTranscript", meeting.subject()));
                        // Strict modality blocks interaction with the rest of the view while the
                        // transcript is open.
                        dialog.setModality(ModalityMode.STRICT);
                        dialog.setDraggable(true);
                        dialog.setResizable(true);
                        dialog.setWidth("80vw");
                        dialog.setHeight("70vh");

                        // Create preformatted block with transcript content
                        Pre transcriptPre = new Pre(transcriptContent);

                        // pre-wrap keeps the transcript's line breaks but wraps long lines, which
                        // fits the hidden horizontal overflow set below.
                        transcriptPre.getStyle().set("white-space", "pre-wrap");
                        transcriptPre.getStyle().set("overflow-y", "auto");
                        transcriptPre.getStyle().set("overflow-x", "hidden");
                        transcriptPre.getStyle().set("height", "100%");
                        transcriptPre.getStyle().set("font-family", "monospace");
                        transcriptPre.getStyle().set("font-size", "12px");
                        transcriptPre.getStyle().set("margin", "0");
                        transcriptPre.getStyle().set("padding", "10px");
                        transcriptPre.getStyle().set("background-color", "var(--lumo-contrast-5pct)");
                        transcriptPre.getStyle().set("border-radius", "var(--lumo-border-radius)");
                        transcriptPre.getStyle().set("box-sizing", "border-box");

                        dialog.add(transcriptPre);

                        // Add close button
                        Button closeButton = new Button(getTranslation("common.close"),
                                (ComponentEventListener<ClickEvent<Button>> & Serializable) _ -> dialog.close());
                        closeButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
                        // The close button goes in the dialog footer, so it stays visible while
                        // the transcript scrolls.
                        dialog.getFooter().add(closeButton);

                        dialog.open();

                    }
                    finally
                    {
                        // Always call the completion callback
                        if (onComplete != null)
                        {
                            // Runs after the dialog opens or after an early return for empty
                            // content. Every caller in this view passes null.
                            onComplete.run();
                        }
                    }
                }))
                .exceptionally(e ->
                {
                    // Logged before ui.access, so the failure is recorded even if the UI is no
                    // longer attached.
                    LOG.error("Error opening raw transcript for meeting: {}", meeting.id(), e);
                    ui.access((Command & Serializable) () ->
                    {
                        try
                        {
                            showNotification(getTranslation("view.teamsAiMemo.errorOpeningRawTranscript",
                                    e.getMessage()), NotificationVariant.LUMO_ERROR);
                        }
                        finally
                        {
                            // Always call the completion callback
                            if (onComplete != null)
                            {
                                onComplete.run();
                            }
                        }
                    });
                    return null;
                });
    }

    /**
     * Sends the bytes to the browser as a base64 data URL on a temporary link, which is clicked
     * and then removed. The whole file travels in the script call, as about 4/3 of its size; for
     * example 30,000 bytes become a 40,000-character string.
     */
    private void downloadContent(String filename, String mimeType, byte[] content)
    {
        // The filename, type and data are passed as script parameters, so special characters in
        // the filename do not break the script text.
        ui.getPage().executeJs(
                "var link = document.createElement('a');" +
                        "link.download = $0;" +
                        "link.href = 'data:' + $1 + ';base64,' + $2;" +
                        "document.body.appendChild(link);" +
                        "link.click();" +
                        "document.body.removeChild(link);",
                filename,
                mimeType,
                Base64.getEncoder().encodeToString(content)
        );
    }

    /**
     * Recognises an authentication failure at any depth of the cause chain. Failures reaching
     * exceptionally are usually wrapped in a CompletionException, so the top-level type alone
     * would not match.
     */
    private boolean isAuthError(Throwable t)
    {
        // Recursion stops when a matching type is found or getCause returns null. For example,
        // CompletionException → AuthenticationRequiredException returns true on the second level.
        return t instanceof AuthenticationRequiredException
                || t instanceof AuthenticationRequiredRuntimeException
                || (t.getCause() != null && isAuthError(t.getCause()));
    }

}
