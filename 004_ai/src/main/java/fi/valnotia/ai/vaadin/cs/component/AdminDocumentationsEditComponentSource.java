/*
 * Contributes an admin panel for editing each tool's documentation text. The Spring-managed source
 * builds a fresh panel on each getComponent call, and every panel shares the configuration
 * service. The panel lists the tools, and its edit button opens a dialog seeded with the stored
 * documentation parameter. Saving in the dialog passes the text back through a callback, which
 * stores it or removes the parameter when the text is blank. Preview shows the unsaved text
 * without storing it.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;

import fi.valnotia.ai.vaadin.cs.ToolConfigurationService;
import fi.valnotia.ai.vaadin.cs.view.AdminView;

import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(0)
public class AdminDocumentationsEditComponentSource implements ComponentSource<AdminView> {

    private static final long serialVersionUID = 1L;

    private final ToolConfigurationService toolConfigurationService;

    @Autowired
    public AdminDocumentationsEditComponentSource(ToolConfigurationService toolConfigurationService) {
        this.toolConfigurationService = toolConfigurationService;
    }

    @Override
    public com.vaadin.flow.component.Component getComponent() {
        // Creates a new instance per call, so each view gets its own select and button state.
        return new AdminDocumentationEditComponent(toolConfigurationService);
    }

    private static class AdminDocumentationEditComponent extends HorizontalLayout {

        private final Select<String> toolSelect = new Select<>();
        private final Button editButton = new Button(getTranslation("common.edit"));
        private final ToolConfigurationService toolConfigurationService;

        public AdminDocumentationEditComponent(final ToolConfigurationService toolConfigurationService) {
            this.toolConfigurationService = toolConfigurationService;

            // The tool list is read once at construction, so tools added later appear only in
            // panels built afterwards.
            toolSelect.setItems(toolConfigurationService.listTools());
            toolSelect.setLabel(getTranslation("admin.documentation.toolDocumentation"));
            // Keeps the edit button disabled while no tool is selected, so the click handler does
            // not run without a tool name.
            toolSelect.addValueChangeListener(event -> editButton.setEnabled(event.getValue() != null));
            editButton.setEnabled(false);

            editButton.addClickListener(event -> {
                // The name is captured at click time, so the save callback writes to the tool
                // chosen when the dialog opened, even if the selection changes meanwhile.
                var toolName = toolSelect.getValue();
                final var editDialog = new AdminDocumentationEditDialog(
                        loadDocumentation(toolName),
                        (newDoc) -> saveDocumentation(toolName, newDoc)
                );
                editDialog.open();
            });

            setAlignItems(FlexComponent.Alignment.END);
            add(toolSelect, editButton);
        }

        private String loadDocumentation(final String toolName) {
            // An absent parameter becomes an empty string, so the text area never receives null.
            return toolConfigurationService.getParameter(toolName, "documentation")
                    .orElse("");
        }

        // Blank documentation removes the parameter instead of storing an empty value
        private void saveDocumentation(final String toolName, final String documentation) {
            if (isNullOrWhitespace(documentation)) {
                toolConfigurationService.removeParameter(toolName, "documentation");
            } else {
                toolConfigurationService.setParameter(toolName, "documentation", documentation);
            }
        }

        private static boolean isNullOrWhitespace(final String s) {
            // trim drops spaces, tabs and newlines, so text made only of whitespace counts as
            // blank and is removed.
            return s == null || s.trim().isEmpty();
        }
    }

    private static class AdminDocumentationEditDialog extends DialogWithClose {

        private final TextArea textArea = new TextArea();
        private final Button saveButton = new Button(getTranslation("common.save"));
        private final Button previewButton = new Button(getTranslation("admin.documentation.preview"));

        public AdminDocumentationEditDialog(final String value, final Consumer<String> saveAction) {
            textArea.setValue(value);
            // Save hands the current text to the callback before closing the dialog.
            saveButton.addClickListener(event -> {
                saveAction.accept(textArea.getValue());
                close();
            });
            saveButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            // Preview opens a separate component on the unsaved text and leaves the stored
            // documentation unchanged.
            previewButton.addClickListener(event -> {
                final var toolDocumentationComponent = new ToolDocumentationComponent(textArea.getValue(), "preview");
                toolDocumentationComponent.open();
            });
            initLayout();
            setWidth(80, Unit.PERCENTAGE);
            setHeight(90, Unit.PERCENTAGE);
        }

        private void initLayout() {
            textArea.setWidthFull();

            final var buttonsContainer = new HorizontalLayout(saveButton, previewButton);
            buttonsContainer.setWidthFull();
            // BETWEEN pushes save to the left edge and preview to the right.
            buttonsContainer.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
            buttonsContainer.setPadding(false);

            final var container = new VerticalLayout(textArea, buttonsContainer);
            // expand lets the text area take the vertical space left over by the button row.
            container.expand(textArea);
            container.setWidthFull();
            container.setHeightFull();

            add(container);
        }
    }
}
