/*
 * Builds an admin row with two date pickers and a button that exports token usage for the chosen
 * days as an .xlsx download. On click, the picked dates become offset date-times using the
 * server's current offset. The export service then writes the workbook into an in-memory buffer.
 * The bytes are wrapped in an AiFile and passed to DownloadUtils along with layout::add. Each
 * getComponent call builds new pickers and a new listener, so the bean itself holds only the
 * injected service and the locale.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.vaadin.cs.admin.ChatExportService;
import fi.valnotia.ai.vaadin.cs.util.DownloadUtils;
import fi.valnotia.ai.vaadin.cs.view.AdminView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serial;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(0)
public class TokenUsageExportAdminComponent implements ComponentSource<AdminView> {
    private final static Logger LOG = LoggerFactory.getLogger(TokenUsageExportAdminComponent.class);

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Setting the Finnish locale on both pickers makes them display and parse dates in Finnish
     * format instead of the UI's own locale.
     */
    private final Locale localeFi = Locale.forLanguageTag("fi-FI");

    private final ChatExportService chatExportService;

    @Autowired
    public TokenUsageExportAdminComponent(ChatExportService chatExportService) {
        this.chatExportService = chatExportService;
    }

    @Override
    public com.vaadin.flow.component.Component getComponent() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setAlignItems(FlexComponent.Alignment.END);

        DatePicker startDatePicker = new DatePicker(layout.getTranslation("view.admin.startDate"));
        startDatePicker.setLocale(localeFi);
        // The range defaults to the current month so far: on the 17th, the pickers show the 1st
        // through the 17th.
        startDatePicker.setValue(LocalDate.now().withDayOfMonth(1));
        DatePicker endDatePicker = new DatePicker(layout.getTranslation("view.admin.endDate"));
        endDatePicker.setLocale(localeFi);
        endDatePicker.setValue(LocalDate.now());

        Button exportBtn = new Button(layout.getTranslation("view.admin.export.tokenUsage.button"));

        layout.add(startDatePicker, endDatePicker, exportBtn);

        exportBtn.addClickListener(e -> {
            // The user can clear either picker; the click is then ignored without any message.
            if (startDatePicker.getValue() == null || endDatePicker.getValue() == null) {
                return;
            }
            // LocalDate.toString gives ISO yyyy-MM-dd, so both dates appear in that form in the
            // file name.
            String filename = "token-usage-export_%s-%s.xlsx".formatted(
                    startDatePicker.getValue() != null ? startDatePicker.getValue() : "",
                    endDatePicker.getValue() != null ? endDatePicker.getValue() : "");
            // This is the server JVM's offset at the moment of the click, not the browser's. The
            // same offset is applied to both ends even if the range crosses a daylight-saving
            // change.
            ZoneOffset zoneOffset = OffsetDateTime.now().getOffset();
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                // The range runs from 00:00:00 on the start day to 23:59:59 on the end day, both
                // at the same offset.
                chatExportService.exportTokenUsage(baos,
                        startDatePicker.getValue().atStartOfDay().atOffset(zoneOffset),
                        endDatePicker.getValue().atTime(23, 59, 59).atOffset(zoneOffset));

                // The whole workbook is held in memory before it is offered for download.
                byte[] data = baos.toByteArray();
                DownloadUtils.download(() -> new AiFile(
                    data,
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    filename
                ), layout::add);
            } catch (IOException ioe) {
                // Failures are only logged; the user gets no download and no notification.
                LOG.error("Error exporting token usage", ioe);
            }
        });

        return layout;
    }
}
