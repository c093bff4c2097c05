/*
 * Admin page where an administrator picks a date range and downloads that range's chats as one of
 * two text exports or a spreadsheet report. Each of the three buttons is wrapped in a
 * FileDownloadWrapper. Its StreamResource calls generateContent when the file is requested.
 * generateContent reads the pickers under the UI lock, turns them into an inclusive day range,
 * queries ChatRepository and hands the chats to ChatExportGenerator or ChatReportGenerator. Admin
 * rights are checked on navigation and again on each download.
 */
package fi.valnotia.ai.vaadin.view;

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
import fi.valnotia.ai.vaadin.component.ComponentSource;
import fi.valnotia.ai.vaadin.component.i18n.VaadinTranslations;
import fi.valnotia.ai.vaadin.util.AuthUtils;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serial;
import java.io.Serializable;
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

    @Serial
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(AdminBaseView.class);
    private final VerticalLayout layout = new VerticalLayout();
    /**
     * Finnish locale applied to both date pickers for date display, separate from the UI locale
     * used for translations.
     */
    private final Locale localeFi = new Locale("fi", "FI");
    private final Button fetchChatsButton;
    private final Button fetchChatsFullButton;
    private final Button generateReportButton;
    private final DatePicker startDatePicker;
    private final DatePicker endDatePicker;
    private final ChatRepository chatRepository;

    /**
     * Chooses the button and the file name for a download, and whether ChatReportGenerator or
     * ChatExportGenerator writes the content.
     */
    public enum ExportType {
        ONLY_MESSAGES, FULL, REPORT
    }

    /**
     * Optional extension components; when no matching beans exist, the empty default list stays.
     */
    @Autowired(required = false)
    private List<ComponentSource<AdminView>> additionalComponents = new ArrayList<>();

    public AdminBaseView(ChatRepository chatRepository) {
        this.chatRepository = chatRepository;
        fetchChatsButton = new Button(getTranslation("view.admin.fetchChats"));
        fetchChatsFullButton = new Button(getTranslation("view.admin.fetchFullChats"));
        generateReportButton = new Button(getTranslation("view.admin.generateReport"));
        startDatePicker = new DatePicker(getTranslation("view.admin.starDate"));
        endDatePicker = new DatePicker(getTranslation("view.admin.endDate"));
    }

    /**
     * Runs after field injection, so the injected extra components are available here. The
     * download wrappers are created before the picker values are set, so filenames computed at
     * that moment fall back to the initial dates.
     */
    @PostConstruct
    private void createUi() {
        layout.add(
                new H2(getTranslation("view.admin.headline")),
                startDatePicker,
                endDatePicker,
                createFileDownloadWrapper(ExportType.ONLY_MESSAGES),
                createFileDownloadWrapper(ExportType.FULL),
                createFileDownloadWrapper(ExportType.REPORT)
        );
        // Natural ordering is used, so ComponentSource instances must be mutually Comparable or
        // sorting fails.
        additionalComponents.stream().sorted().map(ComponentSource::getComponent).forEach(layout::add);
        layout.setAlignItems(FlexComponent.Alignment.START);
        layout.setSpacing(true);
        layout.setMargin(true);
        add(layout);
        startDatePicker.setLocale(localeFi);
        endDatePicker.setLocale(localeFi);
        // Start dates may go back one year and end dates no later than today; both limits are
        // fixed when the view is built.
        startDatePicker.setMin(LocalDate.now().minusYears(1));
        endDatePicker.setMax(LocalDate.now());
        startDatePicker.setValue(getInitialStartDate());
        endDatePicker.setValue(getInitialEndDate());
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

    private FileDownloadWrapper createFileDownloadWrapper(ExportType type) {
        FileDownloadWrapper wrapper = new FileDownloadWrapper(createStreamResource(type));
        wrapper.wrapComponent(getButton(type));
        return wrapper;
    }

    /**
     * The locale is captured now because the writer runs later, during the download request.
     * getHeaders is overridden so Content-Disposition is recomputed on each request from the
     * current picker values, not from the name given at creation.
     */
    private StreamResource createStreamResource(ExportType type) {
        final Locale l = getLocale();
        final VaadinTranslations t = (key, params) -> getTranslation(l, key, params);
        return new StreamResource(generateFilename(type), (StreamResourceWriter & Serializable) (out, ignored) -> generateContent(out, type, t)) {
            @Serial
            private static final long serialVersionUID = 1L;

            @Override
            public Map<String, String> getHeaders() {
                var headers = new HashMap<>(super.getHeaders());
                headers.put("Content-Disposition", "attachment; filename=\"" + generateFilename(type) + "\"");
                return headers;
            }
        };
    }

    private Button getButton(ExportType type) {
        return switch (type) {
            case FULL -> fetchChatsFullButton;
            case ONLY_MESSAGES -> fetchChatsButton;
            case REPORT -> generateReportButton;
        };
    }

    /**
     * Yields names like chats-full_<start>-<end>.md, with each date in ISO form; an empty picker
     * falls back to the first day of this month or today.
     */
    private String generateFilename(ExportType type) {
        var dateRangePart = "%s-%s".formatted(
                startDatePicker.getValue() != null ? startDatePicker.getValue() : getInitialStartDate(),
                endDatePicker.getValue() != null ? endDatePicker.getValue() : getInitialEndDate());
        return switch (type) {
            case FULL -> "chats-full_%s.md".formatted(dateRangePart);
            case ONLY_MESSAGES -> "chats_%s.md".formatted(dateRangePart);
            case REPORT -> "chat-report_%s.xlsx".formatted(dateRangePart);
        };
    }

    /**
     * Runs from the download's stream writer rather than from a UI event, so the admin check is
     * repeated and the pickers are read through accessSynchronously. If no UI is attached, the
     * range stays null and the invalid-range message is sent. Only IOException is caught here.
     */
    private void generateContent(OutputStream out, ExportType type, VaadinTranslations t) {
        try {
            if (!AuthUtils.isAdminUser()) {
                showNotification(t.getTranslation("view.admin.forbiddenOperation"));
                return;
            }
            LocalDate[] range = new LocalDate[2];
            getUI().ifPresent(ui -> ui.accessSynchronously((Command & Serializable) () -> {
                range[0] = startDatePicker.getValue();
                range[1] = endDatePicker.getValue();
            }));
            LocalDate startDate = range[0];
            LocalDate endDate = range[1];
            var startTime = parseStartTime(startDate);
            var endTime = parseEndTime(endDate);
            // Start must be strictly before end. A single day passes because it spans 00:00 to
            // 23:59:59.999999999, while a start after the end is rejected.
            if (!isValidReportRange(startTime, endTime)) {
                showNotification(t.getTranslation("view.admin.invalidDateRange", startDate, endDate));
                return;
            }
            // Both bounds are inclusive, matching the start-of-day and end-of-day times built
            // above; results come highest id first.
            var chats = chatRepository.findAllByStartTimeGreaterThanEqualAndStartTimeLessThanEqualOrderByIdDesc(startTime, endTime);
            if (type == ExportType.REPORT) {
                ChatReportGenerator.generateChatReport(chats, startDate, endDate, out);
            }
            else {
                out.write(ChatExportGenerator.generateChatExport(chats, startDate, endDate, type, t::getTranslation).getBytes());
            }
        }
        catch (IOException e) {
            LOG.error("Failed generating file content", e);
            showNotification(t.getTranslation("view.admin.errorGenerating"));
        }
    }

    /**
     * Null passes through so isValidReportRange can reject it; otherwise the day's last nanosecond
     * makes the end date inclusive.
     */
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

    private static boolean isValidReportRange(LocalDateTime startTime, LocalDateTime endTime) {
        return startTime != null && endTime != null && startTime.isBefore(endTime);
    }

    private void showNotification(String message) {
        // Asynchronous access lets the message be queued from the download thread. It shows for
        // 6000 ms in the middle and is skipped when no UI is attached.
        getUI().ifPresent(ui -> ui.access((Command & Serializable) () -> Notification.show(message, 6000, Notification.Position.MIDDLE)));
    }


}
