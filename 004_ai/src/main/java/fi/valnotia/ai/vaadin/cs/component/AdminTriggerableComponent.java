/*
 * Supplies the admin view with a form for starting registered triggers by name and following the
 * task they start. Selecting a trigger name rebuilds a form with one text field per argument, kept
 * in a map keyed by argument name that the trigger button reads back. The button checks required
 * fields, collects trimmed non-blank values, has Arg convert them and starts the trigger
 * asynchronously through TriggerService. When a task id comes back, a dialog polls the TaskStatus
 * repository once a second. Polling stops when the task is finished, the dialog closes or it
 * detaches, and the UI's previous poll interval is then restored.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.shared.Registration;

import fi.valnotia.ai.vaadin.cs.view.AdminView;
import fi.valnotia.basics.spring.job.TaskStatusRepository;
import fi.valnotia.basics.spring.job.entity.TaskStatus;
import fi.valnotia.basics.spring.triggerable.TriggerService;
import fi.valnotia.utils.DateUtils;
import fi.valnotia.utils.arg.Arg;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(0)
public class AdminTriggerableComponent implements ComponentSource<AdminView> {

    private static final long serialVersionUID = 1L;
    private final TriggerService triggerService;
    private final TaskStatusRepository taskStatusRepository;

    @Autowired
    public AdminTriggerableComponent(final TriggerService triggerService, final TaskStatusRepository taskStatusRepository) {
        this.triggerService = triggerService;
        this.taskStatusRepository = taskStatusRepository;
    }

    @Override
    public com.vaadin.flow.component.Component getComponent() {
        HorizontalLayout layout = new HorizontalLayout();

        Select<String> triggerableSelect = new Select<>();
        triggerableSelect.setLabel(layout.getTranslation("view.admin.triggerable.select.label"));
        triggerableSelect.setItems(triggerService.listTriggerNames());

        VerticalLayout right = new VerticalLayout();

        FormLayout form = new FormLayout();

        Button triggerButton = new Button(layout.getTranslation("view.admin.triggerable.trigger.button"));
        triggerButton.setEnabled(false);

        // Maps argument name to its field, in argument order; the select listener refills it and
        // the button listener reads it, so both rely on the names from getArgs.
        Map<String, TextField> fields = new LinkedHashMap<>();
        triggerableSelect.addValueChangeListener(e -> {
            // Clearing first means fields from the previous trigger never remain; a cleared
            // selection also disables the button.
            form.removeAll();
            fields.clear();
            String name = e.getValue();
            if (name == null) {
                triggerButton.setEnabled(false);
                return;
            }
            List<Arg<?>> args = triggerService.getArgs(name);
            for (Arg<?> arg : args) {
                TextField tf = new TextField(arg.getName());
                tf.setRequiredIndicatorVisible(arg.isRequired());
                tf.setRequired(arg.isRequired());
                // The argument's type is passed into the translated placeholder so the user sees
                // what kind of text the parser expects.
                tf.setPlaceholder(layout.getTranslation("view.admin.triggerable.arg.typePlaceholder",
                    arg.getType()));
                tf.setInvalid(false);
                form.add(tf);
                fields.put(arg.getName(), tf);
            }
            triggerButton.setEnabled(true);
        });
        triggerButton.addClickListener(e -> {
            String name = triggerableSelect.getValue();
            if (name == null) {
                Notification.show(layout.getTranslation("view.admin.triggerable.noTriggerSelected"));
                return;
            }
            try {
                // Arguments are fetched again on each click rather than reused from the selection,
                // and each one is matched to its field by name.
                List<Arg<?>> argList = triggerService.getArgs(name);

                boolean hasError = false;
                for (Arg<?> arg : argList) {
                    TextField tf = fields.get(arg.getName());
                    // An argument name with no field in the map cannot be marked invalid, but if
                    // it is required it still blocks triggering.
                    if (tf == null) {
                        if (arg.isRequired()) {
                            hasError = true;
                        }
                        continue;
                    }
                    String val = tf == null ? null : tf.getValue();
                    // Every field is re-checked on each click, so an error from an earlier click
                    // is cleared once the value is filled. For example, with a required argument
                    // left as spaces and an optional one blank, only the first is marked invalid,
                    // hasError becomes true and nothing is triggered.
                    if (arg.isRequired()) {
                        if (val == null || val.trim().isEmpty()) {
                            tf.setInvalid(true);
                            tf.setErrorMessage(layout.getTranslation("view.admin.triggerable.required"));
                            hasError = true;
                        } else {
                            tf.setInvalid(false);
                            tf.setErrorMessage(null);
                        }
                    } else {
                        tf.setInvalid(false);
                        tf.setErrorMessage(null);
                    }
                }

                if (hasError) {
                    Notification.show(layout.getTranslation("view.admin.triggerable.fillRequired"),
                        3000,
                        Notification.Position.MIDDLE);
                    return;
                }

                // Only non-blank values are passed, trimmed; a blank optional argument is simply
                // absent from the map given to Arg.parseStringValues.
                Map<String, String> values = new LinkedHashMap<>();
                for (Arg<?> arg : argList) {
                    TextField tf = fields.get(arg.getName());
                    String v = tf == null ? null : tf.getValue();
                    if (v != null && !v.trim().isEmpty()) {
                        values.put(arg.getName(), v.trim());
                    }
                }

                Map<String, Object> parsed = Arg.parseStringValues(argList, values);
                // An empty Optional still counts as success: the plain triggered message is shown
                // and no status dialog opens.
                Optional<Long> taskId = triggerService.triggerAsync(name, parsed);
                String msg = taskId.map(id -> layout.getTranslation("view.admin.triggerable.triggeredWithTaskId",
                        id.toString()))
                    .orElse(layout.getTranslation("view.admin.triggerable.triggered"));
                Notification.show(msg,
                    3000,
                    Notification.Position.MIDDLE);
                taskId.ifPresent(this::showTaskStatusModal);
            } catch (RuntimeException ex) {
                Notification.show(layout.getTranslation("view.admin.triggerable.failedToTrigger", ex.getMessage()),
                    5000,
                    Notification.Position.MIDDLE);
            }
        });

        right.add(form, triggerButton);
        layout.add (triggerableSelect, right);

        return layout;
    }

    /**
     * Opens a dialog showing the task's id, state, description, message and start time, refreshed
     * through server polling until it stops.
     */
    private void showTaskStatusModal(final Long taskId) {
        DialogWithClose dialog = new DialogWithClose();
        dialog.setHeaderTitle(dialog.getTranslation("view.admin.triggerable.task.dialog.title", taskId.toString()));
        dialog.setWidth("750px");
        dialog.setMaxWidth("95vw");

        VerticalLayout container = new VerticalLayout();
        container.setPadding (false);
        container.setSpacing(true);
        container.setWidthFull();

        ProgressBar progress = new ProgressBar();
        progress.setIndeterminate(true);
        progress.setWidthFull();

        FormLayout form = new FormLayout();
        form.setWidthFull();
        // One column on narrow widths, two from 600px up.
        form.setResponsiveSteps(
            new FormLayout.ResponsiveStep("0", 1),
            new FormLayout.ResponsiveStep("600px", 2)
        );
        Span idValue = new Span();
        Span stateValue = new Span();
        Span descriptionValue = new Span();
        Span messageValue = new Span();
        Span startedAtValue = new Span();
        form.addFormItem(idValue, dialog.getTranslation("view.admin.triggerable.task.field.id"));
        form.addFormItem(stateValue, dialog.getTranslation("view.admin.triggerable.task.field.state"));
        form.addFormItem(descriptionValue, dialog.getTranslation("view.admin.triggerable.task.field.description"));
        form.addFormItem(messageValue, dialog.getTranslation("view.admin.triggerable.task.field.message"));
        form.addFormItem(startedAtValue, dialog.getTranslation("view.admin.triggerable.task.field.startedAt"));

        container.add(progress, form);
        dialog.add (container);
        dialog.open();

        // Taken from the current UI, which is available here because this runs from the trigger
        // button's click listener.
        UI ui = UI.getCurrent();
        // Poll every second while the task status is shown
        int previousPollInterval = ui.getPollInterval();
        ui.setPollInterval(1000);

        // Rereads the task and rewrites the spans. A missing task replaces the form with a
        // not-found message and hides the progress bar. The state badge theme is reset on each
        // run, then success is added for a finished state and contrast otherwise.
        Runnable refresh = () -> {
            Optional<TaskStatus> task = taskStatusRepository.findById(taskId);
            if (task.isEmpty()) {
                progress.setVisible(false);
                form.removeAll();
                form.add(new Span(dialog.getTranslation("view.admin.triggerable.task.notFound", taskId.toString())));
                return;
            }
            TaskStatus ts = task.get();
            idValue.setText(String.valueOf(ts.getId()));
            descriptionValue.setText(ts.getDescription());
            messageValue.setText(ts.getMessage().orElse("N/A"));
            startedAtValue.setText(ts.getStartTime().format(DateUtils.FORMAT_DATE_TIME_FI));
            String stateText = ts.getState() != null ? ts.getState().toString() : "";
            stateValue.setText(stateText);
            stateValue.getElement().getThemeList().clear();
            stateValue.getElement().getThemeList().add("badge");
            if (ts.getState() != null && ts.getState().isFinished()) {
                progress.setVisible(false);
                stateValue.getElement().getThemeList().add("success");
            } else {
                progress.setVisible(true);
                stateValue.getElement().getThemeList().add("contrast");
            }
        };
        // Runs once right away so the dialog is filled before the first poll, one second later.
        refresh.run();

        // Array holder so the poll listener can remove its own registration
        final Registration[] pollRegistration = new Registration[1];
        // Each poll refreshes and then reads the task once more to decide whether to stop; once it
        // is finished, the listener removes itself and restores the previous interval, leaving the
        // final state on screen.
        pollRegistration[0] = ui.addPollListener(e -> {
            refresh.run();
            Optional<TaskStatus> task = taskStatusRepository.findById(taskId);
            if (task.isPresent() && task.get().getState() != null && task.get().getState().isFinished()) {
                pollRegistration[0].remove();
                ui.setPollInterval(previousPollInterval);
            }
        });

        // Closing the dialog stops polling even while the task is still running, so the UI does
        // not keep its one-second interval.
        dialog.addOpenedChangeListener(e -> {
            if (!e.isOpened()) {
                pollRegistration[0].remove();
                ui.setPollInterval(previousPollInterval);
            }
        });

        // Detaching the dialog from the UI does the same cleanup as closing it.
        dialog.addDetachListener(e -> {
            pollRegistration[0].remove();
            ui.setPollInterval(previousPollInterval);
        });
    }
}
