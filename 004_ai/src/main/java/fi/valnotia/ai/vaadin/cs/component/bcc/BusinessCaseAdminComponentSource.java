/*
 * Contributes a business case calculation section to the admin view. getComponent builds a new
 * layout each time, with start and end date pickers and a button handed to a download anchor. When
 * a download is requested, the supplier checks admin rights and the date range. It then loads the
 * calculations created in that range and the feedback created in that range that is not linked to
 * any calculation. Both are written as indented JSON. A refused request shows a notification, and
 * the supplier returns null instead of a file. A JSON serialization failure yields an error JSON
 * document rather than an exception.
 */
package fi.valnotia.ai.vaadin.cs.component.bcc;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.server.Command;

import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.vaadin.cs.bcc.BusinessCaseCalculationRepository;
import fi.valnotia.ai.vaadin.cs.bcc.BusinessCaseFeedbackRepository;
import fi.valnotia.ai.vaadin.cs.component.ComponentSource;
import fi.valnotia.ai.vaadin.cs.component.i18n.VaadinTranslations;
import fi.valnotia.ai.vaadin.cs.entity.BusinessCaseCalculation;
import fi.valnotia.ai.vaadin.cs.entity.BusinessCaseFeedback;
import fi.valnotia.ai.vaadin.cs.util.AuthUtils;
import fi.valnotia.ai.vaadin.cs.util.DownloadUtils;
import fi.valnotia.ai.vaadin.cs.view.AdminView;
import fi.valnotia.utils.DateUtils;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.json.JsonMapper;

@Component
public class BusinessCaseAdminComponentSource implements ComponentSource<AdminView> {
    @Serial
    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(BusinessCaseAdminComponentSource.class);

    /**
     * The repositories are held only so that each new BusinessCaseAdminComponent can receive them.
     */
    private final BusinessCaseCalculationRepository repository;
    private final BusinessCaseFeedbackRepository feedbackRepository;

    @Autowired
    public BusinessCaseAdminComponentSource(BusinessCaseCalculationRepository repository, BusinessCaseFeedbackRepository feedbackRepository) {
        this.repository = repository;
        this.feedbackRepository = feedbackRepository;
    }

    /**
     * @return translation key pointing to the title
     */
    @Override
    public Optional<String> getTitleTranslationKey() {
        return Optional.of("view.admin.heading.businessCaseCalculation");
    }

    @Override
    public com.vaadin.flow.component.Component getComponent() {
        return new BusinessCaseAdminComponent(repository, feedbackRepository);
    }

    public static class BusinessCaseAdminComponent extends VerticalLayout {
        @Serial
        private static final long serialVersionUID = 1L;

        /**
         * The mapper is shared by all instances. It writes dates as ISO-style strings rather than
         * numeric timestamps and indents the output for readability.
         */
        private static final JsonMapper MAPPER = JsonMapper.builder()
                .disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
                .enable(SerializationFeature.INDENT_OUTPUT)
                .build();

        private final Locale localeFi = Locale.forLanguageTag("fi-FI");

        private final Button fetchCalculationsButton;
        private final DatePicker startDatePicker;
        private final DatePicker endDatePicker;

        private final BusinessCaseCalculationRepository repository;
        private final BusinessCaseFeedbackRepository feedbackRepository;


        public BusinessCaseAdminComponent(BusinessCaseCalculationRepository repository, BusinessCaseFeedbackRepository feedbackRepository) {
            this.repository = repository;
            this.feedbackRepository = feedbackRepository;

            // The button is never added to the layout directly; it is only passed to
            // DownloadUtils.createDownloadAnchor.
            fetchCalculationsButton = new Button(getTranslation("view.admin.bcc.fetchCalculationsButton"));
            startDatePicker = new DatePicker(getTranslation("view.admin.startDate"));
            endDatePicker = new DatePicker(getTranslation("view.admin.endDate"));

            addComponents();
        }

        private void addComponents() {
            // Children appear top to bottom: start picker, end picker, then the download anchor.
            add(startDatePicker, endDatePicker, createDownloadAnchor());
            setAlignItems(Alignment.START);
            setSpacing(true);
            setMargin(false);
            setPadding(false);

            startDatePicker.setLocale(localeFi);
            endDatePicker.setLocale(localeFi);

            // Start date at most one year back
            startDatePicker.setMin(LocalDate.now().minusYears(1));
            // The end date cannot go past today. These limits apply to picking in the UI; the
            // export still checks the range itself.
            endDatePicker.setMax(LocalDate.now());

            // The default start, the first of the current month, always falls within the one-year
            // minimum.
            startDatePicker.setValue(getInitialStartDate());
            endDatePicker.setValue(getInitialEndDate());

            fetchCalculationsButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        }

        private Anchor createDownloadAnchor() {
            // The component's locale is read once here, so translations inside the supplier use it
            // without calling getLocale again when the download runs.
            Locale l = getLocale();
            VaadinTranslations t = (s, params) -> getTranslation(l, s, params);
            Anchor downloadAnchor = DownloadUtils.createDownloadAnchor(() -> {
                // The admin check runs on every download request, not just when the component is
                // built.
                if (!AuthUtils.isAdminUser()) {
                    showNotification(t.getTranslation("view.admin.forbiddenOperation"));
                    return null;
                }
                LocalDate startDate = startDatePicker.getValue();
                LocalDate endDate = endDatePicker.getValue();
                LocalDateTime startTime = parseStartTime(startDate);
                LocalDateTime endTime = parseEndTime(endDate);
                // A cleared picker yields a null time, which fails the range check and shows the
                // notification with the raw picker values.
                if (!isValidReportRange(startTime, endTime)) {
                    showNotification(t.getTranslation("view.admin.invalidDateRange", startDate, endDate));
                    return null;
                }
                // Both bounds are inclusive. Feedback attached to a calculation is left out of the
                // second list.
                String json = generateExport(repository.findAllByCreationTimeGreaterThanEqualAndCreationTimeLessThanEqualOrderByIdDesc(startTime, endTime),
                        feedbackRepository.findAllByCreationTimeGreaterThanEqualAndCreationTimeLessThanEqualAndBusinessCaseCalculationIsNullOrderByIdDesc(startTime, endTime));
                // String.getBytes() without arguments encodes with the platform default charset.
                return new AiFile(json.getBytes(),
                        "application/json",
                        "%s-business-case-calculation.json".formatted(LocalDate.now().format(DateUtils.FORMAT_DATE_FI))
                );
            }, fetchCalculationsButton);
            return downloadAnchor;
        }

        private static String generateExport(List<BusinessCaseCalculation> calculations, List<BusinessCaseFeedback> genericFeedback) {
            try {
                // Map.of gives no fixed iteration order, so "calculations" and "generic-feedback"
                // may appear in either order in the output.
                return MAPPER.writeValueAsString(Map.of("calculations", calculations, "generic-feedback", genericFeedback));
            } catch (JacksonException e) {
                LOG.error("Error generating JSON business case calculation export", e);
                // The fallback is still a JSON-shaped file, so the download proceeds and carries
                // the exception message.
                return """
                        {
                        \t"error": "Error generating JSON business case calculation export",
                        \t"message": "%s"
                        }
                        """.formatted(e.getMessage());
            }
        }

        /**
         * LocalTime.MAX is 23:59:59.999999999, so the whole end day falls inside the range.
         */
        private static LocalDateTime parseEndTime(LocalDate endDate) {
            return endDate != null ? endDate.atTime(LocalTime.MAX) : null;
        }

        /**
         * A null date stays null so that isValidReportRange can reject it.
         */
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
         * The check is strict. Choosing the same day twice still passes, because it gives 00:00 to
         * 23:59:59.999999999; a start day after the end day fails.
         */
        private static boolean isValidReportRange(LocalDateTime startTime, LocalDateTime endTime) {
            return startTime != null && endTime != null && startTime.isBefore(endTime);
        }

        private void showNotification(String message) {
            // ui.access runs the notification under the session lock. The intersection cast makes
            // the lambda Serializable. If the component is not attached to a UI, nothing is shown.
            // The notification stays for 6000 ms in the middle of the screen.
            getUI().ifPresent(ui -> ui.access((Command & Serializable) () -> {
                Notification.show(message, 6000, Notification.Position.MIDDLE);
            }));
        }
    }
}
