/*
 * Builds an admin page with two date pickers and three download buttons that export the chats in
 * the chosen date range. Two buttons produce Markdown (messages only, or with prompts) and one
 * produces an xlsx report. Each button is wrapped in a FileDownloadWrapper whose StreamResource
 * calls generateContent when the file is requested. That method checks admin status again, reads
 * the picker values on the UI, turns them into a time range covering whole days, queries the
 * repository and writes the generated bytes to the response stream. Entering the view as a
 * non-admin forwards to the root route.
 */
package fi.valnotia.ai.vaadin.component;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.StreamResource;
import com.vaadin.flow.server.StreamResourceWriter;

import fi.valnotia.ai.vaadin.ChatRepository;
import fi.valnotia.ai.vaadin.admin.ChatExportGenerator;
import fi.valnotia.ai.vaadin.admin.ChatReportGenerator;
import fi.valnotia.ai.vaadin.entity.Chat;
import fi.valnotia.ai.vaadin.util.AuthUtils;
import fi.valnotia.ai.vaadin.util.ChatUtils.Language;
import fi.valnotia.ai.vaadin.view.AdminView;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.olli.FileDownloadWrapper;

public class AdminBaseView extends VerticalLayout implements BeforeEnterObserver {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(AdminBaseView.class);

    /**
     * Inner container for all controls; createUi fills it and then adds it to this view.
     */
    private final VerticalLayout layout = new VerticalLayout();
    /**
     * Both pickers use the Finnish locale for date display, whichever UI language is chosen.
     */
    private final Locale localeFi = new Locale("fi", "FI");

    private final Button fetchChatsButton, fetchChatsFullButton, generateReportButton;
    private final DatePicker startDatePicker, endDatePicker;
    private final ChatRepository chatRepository;
    private final Language language;

    /**
     * Picks the button, the file name and the generator. ONLY_MESSAGES and FULL are passed on to
     * ChatExportGenerator, and REPORT goes to ChatReportGenerator.
     */
    public enum ExportType {
        ONLY_MESSAGES,
        FULL,
        REPORT
    }

    @Autowired(required = false)
    private List<ComponentSource<AdminView>> additionalComponents = new ArrayList<>();

    /**
     * Only creates the controls here. Any language other than EN gets the Finnish labels.
     */
    public AdminBaseView(ChatRepository chatRepository, Language language) {
        this.chatRepository = chatRepository;
        this.language = language;
        this.fetchChatsButton = new Button(language == Language.EN ? "Fetch chats" : "Hae chatit");
        this.fetchChatsFullButton = new Button(language == Language.EN ? "Fetch chats (with prompts)" : "Hae chatit (sis. promptit)");
        this.generateReportButton = new Button(language == Language.EN ? "Create report" : "Luo raportti");
        this.startDatePicker = new DatePicker(language == Language.EN ? "Report start date" : "Raportin alkupäivä");
        this.endDatePicker = new DatePicker(language == Language.EN ? "Report end date" : "Raportin päättymispäivä");
    }

    @PostConstruct
    private void createUi() {
        layout.add(new H2(language == Language.EN ? "Chat export & report" : "Chat-tietojen haku & raportti"),
                startDatePicker,
                endDatePicker,
                createFileDownloadWrapper(ExportType.ONLY_MESSAGES),
                createFileDownloadWrapper(ExportType.FULL),
                createFileDownloadWrapper(ExportType.REPORT));
        // Extra components go after the built-in ones, in the natural order of their sources.
        additionalComponents.stream()
                .sorted()
                .map(ComponentSource::getComponent)
                .forEach(layout::add);

        layout.setAlignItems(FlexComponent.Alignment.START);
        layout.setSpacing(true);
        layout.setMargin(true);
        add(layout);

        startDatePicker.setLocale(localeFi);
        endDatePicker.setLocale(localeFi);
        // Start can go back at most one year and end at most to today. The defaults run from the
        // first of the current month to today, so on the 15th the range covers days 1 to 15.
        startDatePicker.setMin(LocalDate.now().minusYears(1));
        endDatePicker.setMax(LocalDate.now());
        startDatePicker.setValue(getInitialStartDate());
        endDatePicker.setValue(getInitialEndDate());

        // Styling only; downloads are triggered by the wrappers built in
        // createFileDownloadWrapper, not by click listeners.
        fetchChatsButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        fetchChatsFullButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        generateReportButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        if (!AuthUtils.isAdminUser()) {
            event.forwardTo("/");
        }
    }

    private FileDownloadWrapper createFileDownloadWrapper(ExportType exportType) {
        // Built once while the UI is assembled, so the content and header logic must read the
        // picker values at request time.
        FileDownloadWrapper fileDownloadWrapper = new FileDownloadWrapper(createStreamResource(exportType));
        fileDownloadWrapper.wrapComponent(getButton(exportType));
        return fileDownloadWrapper;
    }

    private StreamResource createStreamResource(ExportType exportType) {
        // The resource name is fixed from the dates at creation time, so getHeaders below
        // recomputes it on every request. That way the downloaded file name matches the currently
        // selected range.
        return new StreamResource(generateFilename(exportType), (StreamResourceWriter & Serializable) (outputStream, session) ->
                generateContent(outputStream, exportType)) {

            private static final long serialVersionUID = 1L;

            @Override
            public Map<String, String> getHeaders() {
                // Copies the base headers into a new map before adding Content-Disposition.
                Map<String, String> headers = new HashMap<>(super.getHeaders());
                headers.put("Content-Disposition", "attachment; filename=\"" + generateFilename(exportType) + "\"");
                return headers;
            }
        };
    }

    private Button getButton(ExportType exportType) {
        return switch (exportType) {
            case ONLY_MESSAGES -> fetchChatsButton;
            case FULL -> fetchChatsFullButton;
            case REPORT -> generateReportButton;
            // Not reachable with the three current constants. It throws if a new constant is added
            // without a mapping.
            default -> throw new IllegalArgumentException("Unexpected value: " + exportType);
        };
    }

    private String generateFilename(ExportType exportType) {
        // A cleared picker falls back to its default date. LocalDate prints in ISO form, so
        // ONLY_MESSAGES yields chats_<start>-<end>.md.
        final String dateRangePart = "%s-%s".formatted(startDatePicker.getValue() != null
                        ? startDatePicker.getValue() : getInitialStartDate(),
                endDatePicker.getValue() != null ? endDatePicker.getValue() : getInitialEndDate());
        return switch (exportType) {
            case ONLY_MESSAGES -> "chats_%s.md".formatted(dateRangePart);
            case FULL -> "chats-full_%s.md".formatted(dateRangePart);
            case REPORT -> "chat-report_%s.xlsx".formatted(dateRangePart);
            default -> throw new IllegalArgumentException("Unexpected value: " + exportType);
        };
    }

    /**
     * Runs when the file is requested. Failures are reported through a notification; the response
     * still completes, possibly empty.
     */
    private void generateContent(OutputStream out, ExportType exportType) {
        try {
            // Check auth anyway, if needed
            if (!AuthUtils.isAdminUser()) {
                showNotification(language == Language.EN ? "Operation forbidden!" : "Toiminto ei ole sallittu!");
                return;
            }
            // The selected start & end date
            final LocalDate[] range = new LocalDate[2];
            // Reads the picker values under the session lock. If the view has no UI attached, both
            // stay null and the range check below rejects them.
            getUI().ifPresent(ui -> ui.accessSynchronously((Command & Serializable) () -> {
                range[0] = startDatePicker.getValue();
                range[1] = endDatePicker.getValue();
            }));
            final LocalDate startDate = range[0];
            final LocalDate endDate = range[1];

            // Start & end time parsed from the dates
            final LocalDateTime startTime = parseStartTime(startDate);
            // The end uses LocalTime.MAX, so chats started at any moment of the end day are
            // included.
            final LocalDateTime endTime = parseEndTime(endDate);

            // Check validity
            if (!isValidReportRange(startTime, endTime)) {
                showNotification(language == Language.EN ? "Invalid date range: %s - %s".formatted(startDate, endDate) :
                        "Epäkelpo päivämääräväli: %s - %s".formatted(startDate, endDate));
                return;
            }

            // Both bounds are inclusive on the chat start time, and results come newest id first.
            final List<Chat> chats = chatRepository.findAllByStartTimeGreaterThanEqualAndStartTimeLessThanEqualOrderByIdDesc(startTime, endTime);
            if (exportType == ExportType.REPORT) {
                // The report generator writes straight to the response stream.
                ChatReportGenerator.generateChatReport(chats, startDate, endDate, out);
            } else {
                // The Markdown text is encoded as UTF-8.
                out.write(ChatExportGenerator.generateChatExport(chats, startDate, endDate, exportType).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // Only IOException is caught here; other runtime exceptions propagate to the stream
            // handler.
            LOG.error("Failed generating file content", e);
            showNotification(language == Language.EN ? "Unknown error in generating file content" :
                    "Tuntematon virhe tapahtui tiedoston luonnissa");
        }
    }

    // Null when no date is selected
    private static LocalDateTime parseEndTime(LocalDate endDate) {
        // For example, a picked date becomes 23:59:59.999999999 of that same day.
        return endDate != null ? endDate.atTime(LocalTime.MAX) : null;
    }

    // Null when no date is selected
    private static LocalDateTime parseStartTime(LocalDate startDate) {
        return startDate != null ? startDate.atStartOfDay() : null;
    }

    private static LocalDate getInitialStartDate() {
        // The default start is day 1 of the current month.
        return LocalDate.now().with(TemporalAdjusters.firstDayOfMonth());
    }

    private static LocalDate getInitialEndDate() {
        return LocalDate.now();
    }

    private static boolean isValidReportRange(LocalDateTime startTime, LocalDateTime endTime) {
        // With start and end picked on the same day, the range is 00:00 to 23:59:59.999999999,
        // which is valid.
        return startTime != null && endTime != null && startTime.isBefore(endTime);
    }

    private void showNotification(String text) {
        // Queued asynchronously with access, so it can be called from the download thread. It
        // shows for 6000 ms in the middle of the screen, and nothing appears when no UI is
        // attached.
        getUI().ifPresent(ui -> ui.access((Command & Serializable) () -> Notification.show(text, 6000, Notification.Position.MIDDLE)));
    }
}
