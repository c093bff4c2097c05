/*
 * Turns a YAML form definition from the classpath into Vaadin input components. loadForm reads
 * /forms/<filename>, maps it with Jackson onto a Form, and builds one component per form entry in
 * the order the entries appear, keyed by the entry id. The result bundles the parsed form, its
 * prompt template and the component list. A missing resource or a read failure yields null
 * instead.
 */
package fi.valnotia.ai.vaadin.cs.form;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

import fi.valnotia.ai.vaadin.cs.form.model.ComponentType;
import fi.valnotia.ai.vaadin.cs.form.model.Form;
import fi.valnotia.ai.vaadin.cs.form.model.FormComponent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.dataformat.yaml.YAMLFactory;
import tools.jackson.dataformat.yaml.YAMLMapper;
import tools.jackson.dataformat.yaml.YAMLWriteFeature;

@Component
public class FormHandler {

    private static final Logger LOG = LoggerFactory.getLogger(FormHandler.class);

    public FormStructure loadForm(String filename) {
        try (InputStream inputStream = FormHandler.class.getResourceAsStream("/forms/%s".formatted(filename))) {
            if (inputStream == null) {
                return null;
            }
            String fileContents = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            Form form = convertYamlToForm(fileContents);
            // An entry with an unsupported type aborts the whole load with
            // IllegalArgumentException, which is not caught here.
            List<FlowComponentById> flowComponents = form.components().stream()
                    .map(FormHandler::createFlowComponentById).toList();
            return new FormStructure(form, form.promptTemplate(), flowComponents);
        } catch (IOException e) {
            LOG.error("Failed handling YAML form", e);
            return null;
        }
    }

    private static Form convertYamlToForm(String fileContents) throws JacksonException {
        YAMLMapper mapper = new YAMLMapper(YAMLFactory.builder().disable(YAMLWriteFeature.SPLIT_LINES).build());
        return mapper.readValue(fileContents, Form.class);
    }

    private static FlowComponentById createFlowComponentById(FormComponent formComponent) {
        FlowComponentById flowComponent;
        // Each type maps to one Vaadin component. DISPLAY_TEXT expects its value to be a string
        // and shows it as plain text in a Span.
        switch (formComponent.type()) {
        case DISPLAY_TEXT -> {
            flowComponent = new FlowComponentById(formComponent.id(), new Span((String) formComponent.value()));
        }
        case INPUT_TEXT -> {
            flowComponent = createTextField(formComponent);
        }
        case INPUT_TEXTAREA -> {
            flowComponent = createTextAreaField(formComponent);
        }
        case INPUT_FLOAT, INPUT_INT -> {
            flowComponent = createNumberField(formComponent);
        }
        case INPUT_SELECT -> {
            flowComponent = createSelectField(formComponent);
        }
        default -> throw new IllegalArgumentException("Unexpected value: " + formComponent.type());
        }
        return flowComponent;
    }

    @SuppressWarnings("unchecked")
    private static FlowComponentById createSelectField(FormComponent formComponent) {
        Select<String> field = new Select<>();
        field.setLabel(formComponent.name());
        // Options are taken only when the YAML value is a list, and any other value leaves the
        // select empty. No required flag is set for selects.
        if (formComponent.value() instanceof List) {
            field.setItems((List<String>) formComponent.value());
        }
        return new FlowComponentById(formComponent.id(), field);
    }

    private static FlowComponentById createNumberField(FormComponent formComponent) {
        NumberField field = new NumberField(formComponent.name());
        if (formComponent.value() != null) {
            // The value goes through toString, so YAML numbers and numeric strings both work: 3 or
            // "3" becomes 3.0.
            field.setValue(Double.valueOf(formComponent.value().toString()));
        }
        // INPUT_INT sets a step of 1 so the field steps in whole numbers; INPUT_FLOAT keeps the
        // field's default step.
        if (ComponentType.INPUT_INT == formComponent.type()) {
            field.setStep(1.0);
        }
        // A component counts as required unless the YAML marks it optional.
        field.setRequired(!formComponent.isOptional());
        return new FlowComponentById(formComponent.id(), field);
    }

    private static FlowComponentById createTextField(FormComponent formComponent) {
        TextField field = new TextField(formComponent.name());
        if (formComponent.value() != null) {
            field.setValue(formComponent.value().toString());
        }
        field.setRequired(!formComponent.isOptional());
        return new FlowComponentById(formComponent.id(), field);
    }

    private static FlowComponentById createTextAreaField(FormComponent formComponent) {
        TextArea field = new TextArea(formComponent.name());
        if (formComponent.value() != null) {
            field.setValue(formComponent.value().toString());
        }
        field.setWidthFull();
        field.setMinHeight("100px");
        field.setRequired(!formComponent.isOptional());
        return new FlowComponentById(formComponent.id(), field);
    }

    /**
     * Pairs a form entry id with the component built for it, so callers can find each input by id
     * when reading values.
     */
    public record FlowComponentById(String id, com.vaadin.flow.component.Component component) {
    }

    /**
     * promptTemplate is copied out of the form for direct access.
     */
    public record FormStructure(Form form, String promptTemplate,
            List<FlowComponentById> flowComponents) {
    }
}
