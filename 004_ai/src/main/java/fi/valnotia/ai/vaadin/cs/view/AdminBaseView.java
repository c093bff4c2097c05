/*
 * Builds an admin page where an admin picks a date range and a set of chat tools, then downloads
 * chat exports as Markdown, full JSON or an .xlsx report. The constructor only creates the
 * widgets. createUi, which runs after injection, fills the tool filter from the repository, lays
 * out the pickers, three download anchors and any injected extra component sources, and then sets
 * date defaults and limits. Each anchor reads the current picker and filter values when a download
 * is requested, validates the range, and builds the file in memory through the export service.
 * beforeEnter forwards non-admin users to the root route.
 */
package fi.valnotia.ai.vaadin.cs.view;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;

import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.vaadin.cs.admin.ChatExportService;
import fi.valnotia.ai.vaadin.cs.component.ComponentSource;
import fi.valnotia.ai.vaadin.cs.util.AuthUtils;
import fi.valnotia.ai.vaadin.cs.util.DownloadUtils;

import jakarta.annotation.PostConstruct;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serial;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AdminBaseView extends VerticalLayout implements BeforeEnterObserver {
  
  @Serial
  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LoggerFactory.getLogger(AdminBaseView.class);
  /**
   * Inner layout that holds all page content; it is added to this view once, at the end of
   * createUi.
   */
  private final VerticalLayout layout = new VerticalLayout();
  /**
   * Both date pickers use the Finnish locale whatever the UI language is.
   */
  private final Locale localeFi = Locale.forLanguageTag("fi-FI");
  private final Button fetchChatsMarkdownButton;
  private final Button fetchChatsFullJsonButton;
  private final Button generateReportButton;
  private final DatePicker startDatePicker;
  private final DatePicker endDatePicker;
  private final MultiSelectComboBox<String> chatTypeFilter;
  private final ChatExportService chatExportService;
  private final ChatRepository chatRepository;
  
  /**
   * Optional field injection: with no matching beans Spring leaves the field alone, so it keeps
   * the empty list and the loop in createUi adds nothing.
   */
  @Autowired(required = false)
  private List<ComponentSource<AdminView>> additionalComponents = new ArrayList<>();
  
  /**
   * Only widgets with translated labels are created here, because the repository query and
   * additionalComponents are handled in createUi once field injection has finished.
   */
  public AdminBaseView(ChatExportService chatExportService, ChatRepository chatRepository) {
    this.chatExportService = chatExportService;
    this.chatRepository = chatRepository;
    fetchChatsMarkdownButton = new Button(getTranslation("view.admin.fetchChatsMarkdown"));
    fetchChatsFullJsonButton = new Button(getTranslation("view.admin.fetchFullChatsJson"));
    generateReportButton = new Button(getTranslation("view.admin.generateReport"));
    startDatePicker = new DatePicker(getTranslation("view.admin.startDate"));
    endDatePicker = new DatePicker(getTranslation("view.admin.endDate"));
    chatTypeFilter = new MultiSelectComboBox<>(getTranslation("view.admin.chatTypeFilter"));
  }
  
  @PostConstruct
  private void createUi() {
    final var tools = chatRepository.findDistinctTools();
    chatTypeFilter.setItems(tools);
    chatTypeFilter.setPlaceholder(getTranslation("view.admin.chatTypeFilter.placeholder"));
    chatTypeFilter.setWidthFull();
    
    layout.add(
        new H2(getTranslation("view.admin.headline")),
        startDatePicker,
        endDatePicker,
        chatTypeFilter,
        createFileDownloadAnchor(ExportType.MARKDOWN),
        createFileDownloadAnchor(ExportType.FULL_JSON),
        createFileDownloadAnchor(ExportType.REPORT)
                   );
    // sorted() without a comparator uses natural order, so each injected source must be Comparable
    // or the stream throws ClassCastException.
    additionalComponents.stream().sorted().forEach(s -> {
      final var wrapper = new VerticalLayout();
      wrapper.setPadding(false);
      wrapper.add(new Hr());
      // The heading uses the source's translation key if it has one; otherwise the class simple
      // name is passed to getTranslation as the key.
      wrapper.add(new H3(getTranslation(s.getTitleTranslationKey().orElseGet(() -> s.getClass().getSimpleName()))));
      wrapper.add(s.getComponent());
      layout.add(wrapper);
    });
    layout.setAlignItems(FlexComponent.Alignment.START);
    layout.setSpacing(true);
    layout.setMargin(true);
    add(layout);

    startDatePicker.setLocale(localeFi);
    endDatePicker.setLocale(localeFi);
    // Limits: the start date can go back at most one year from today, and the end date can be no
    // later than today.
    startDatePicker.setMin(LocalDate.now().minusYears(1));
    endDatePicker.setMax(LocalDate.now());
    // Defaults cover the current month so far: from its first day to today.
    startDatePicker.setValue(getInitialStartDate());
    endDatePicker.setValue(getInitialEndDate());
    
    fetchChatsMarkdownButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
    fetchChatsFullJsonButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
    generateReportButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
  }
  
  /**
   * Runs before every entry to the view, so a non-admin is redirected even when navigating by URL.
   */
  public void beforeEnter(BeforeEnterEvent event) {
    if (!AuthUtils.isAdminUser()) {
      event.forwardTo("/");
    }
  }
  
  /**
   * The lambda runs on each download request, not when the anchor is built, so it always sees the
   * latest picker and filter values. The anchor wraps the type's button so that clicking the
   * button starts the download.
   */
  private Anchor createFileDownloadAnchor(ExportType type) {
    final var button = getButton(type);
    final var anchor = DownloadUtils.createDownloadAnchor("", () -> {
      final var startDate = startDatePicker.getValue();
      final var endDate = endDatePicker.getValue();
      final LocalDateTime startTime = parseStartTime(startDate);
      // The end time is LocalTime.MAX so that the whole end day is included. For example, the same
      // date in both pickers gives 00:00 to 23:59:59.999999999, which still passes the range
      // check.
      final LocalDateTime endTime = parseEndTime(endDate);
      
      // Fails when either picker is empty or when the start date falls after the end date. The
      // handler then returns null instead of a file.
      if (!isValidReportRange(startTime, endTime)) {
        // The download handler has no current UI and does not hold the session lock.
        getUI().ifPresent(ui -> ui.access(() -> Notification.show(
            getTranslation("view.admin.invalidDateRange", startDate, endDate),
            3000,
            Notification.Position.MIDDLE)));
        return null;
      }
      
      final var selectedChatTypes = new ArrayList<>(chatTypeFilter.getSelectedItems());
      // An empty selection is passed to the service as null rather than as an empty list.
      final var chatTypesFilter = selectedChatTypes.isEmpty() ? null : selectedChatTypes;
      
      // The whole export is built in a byte buffer before the file object is created.
      // try-with-resources closes the buffer on both paths.
      try (final var baos = new ByteArrayOutputStream()) {
        chatExportService.generate(startTime, endTime, type, this::getTranslation, baos, chatTypesFilter);
        // A generic binary content type is used for every export type; only the filename extension
        // differs.
        return new AiFile(baos.toByteArray(), "application/octet-stream", generateFilename(type));
      }
      catch (IOException e) {
        LOG.error("Failed generating file content", e);
        getUI().ifPresent(ui -> ui.access(() -> Notification.show(
            getTranslation("component.baseAi.error"),
            3000,
            Notification.Position.MIDDLE)));
        return null;
      }
    });
    
    anchor.add(button);
    return anchor;
  }
  
  private Button getButton(ExportType type) {
    final Button button;
    // The switch covers every ExportType constant, so adding a constant without a case here fails
    // compilation.
    button = switch (type) {
      case MARKDOWN -> fetchChatsMarkdownButton;
      case FULL_JSON -> fetchChatsFullJsonButton;
      case REPORT -> generateReportButton;
    };
    return button;
  }
  
  /**
   * Produces names such as chat-report_<start>-<end>.xlsx, with ISO yyyy-MM-dd dates from
   * LocalDate.toString. Null picker values fall back to the initial defaults, although the
   * download handler has already rejected empty pickers by the time it calls this.
   */
  private String generateFilename(ExportType type) {
    final var dateRangePart = "%s-%s".formatted(
        startDatePicker.getValue() != null ? startDatePicker.getValue() : getInitialStartDate(),
        endDatePicker.getValue() != null ? endDatePicker.getValue() : getInitialEndDate()
                                               );
    return switch (type) {
      case MARKDOWN -> "chats-full_%s.md".formatted(dateRangePart);
      case FULL_JSON -> "chats-full_%s.json".formatted(dateRangePart);
      case REPORT -> "chat-report_%s.xlsx".formatted(dateRangePart);
    };
  }
  
  public enum ExportType {
    MARKDOWN, FULL_JSON, REPORT
  }
  
  private static LocalDateTime parseEndTime(LocalDate endDate) {
    return endDate != null ? endDate.atTime(LocalTime.MAX) : null;
  }
  
  private static LocalDateTime parseStartTime(LocalDate startDate) {
    return startDate != null ? startDate.atStartOfDay() : null;
  }
  
  private static LocalDate getInitialStartDate() {
    return LocalDate.now().with(TemporalAdjusters.firstDayOfMonth());
  }
  
  private static LocalDate getInitialEndDate() {
    return LocalDate.now();
  }
  
  /**
   * Uses strict isBefore. Because the end time is the end of its day, equal start and end dates
   * are valid, while a start date after the end date is rejected.
   */
  private static boolean isValidReportRange(LocalDateTime startTime, LocalDateTime endTime) {
    return startTime != null && endTime != null && startTime.isBefore(endTime);
  }
}
