/*
 * Loads a form definition by file name and checks the Vaadin components built from it, in order,
 * with their labels, required flags, defaults and options. It then fills the form's prompt
 * template with values keyed by component id and checks the resulting model and messages. A
 * missing file yields null.
 */
package fi.valnotia.ai.vaadin.cs.form;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.groups.Tuple.tuple;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A form YAML under /forms/ becomes one field per component, and its prompt template is filled
 * with the field values by component id, as FormBaseView sends it.
 */
class FormHandlerTest {

    /**
     * The handler is created without Spring and reads the form file on its own.
     */
    private final FormHandler formHandler = new FormHandler();

    @Test
    void formYamlBecomesFieldsAndFillsItsPromptTemplate() {
        FormHandler.FormStructure form = formHandler.loadForm("trip_plan.yaml");

        assertThat(form.form().getTitleName()).isEqualTo("Trip plan");
        // Components come back in the order the YAML lists them, each paired with its id.
        assertThat(form.flowComponents()).extracting(FormHandler.FlowComponentById::id)
                .containsExactly("intro", "destination", "notes", "days", "pace");
        List<Component> fields = form.flowComponents().stream().map(FormHandler.FlowComponentById::component).toList();
        // The first entry is static text shown as a Span, not an input field.
        assertThat(fields.get(0)).isInstanceOfSatisfying(Span.class, s -> assertThat(s.getText()).isEqualTo("Tell us about your trip."));
        assertThat(fields.get(1)).isInstanceOfSatisfying(TextField.class, f -> {
            assertThat(f.getLabel()).isEqualTo("Destination");
            assertThat(f.isRequired()).isTrue();
        });
        assertThat(fields.get(2)).isInstanceOfSatisfying(TextArea.class, f -> assertThat(f.isRequired()).isFalse());
        // A number field carries its default value 3.0 and step 1.0 from the YAML.
        assertThat(fields.get(3)).isInstanceOfSatisfying(NumberField.class, f -> {
            assertThat(f.getValue()).isEqualTo(3.0);
            assertThat(f.getStep()).isEqualTo(1.0);
        });
        assertThat(fields.get(4)).isInstanceOfSatisfying(Select.class, s -> assertThat(s.getListDataView().getItems()).containsExactly("Relaxed", "Busy"));

        // Only days, destination and pace are supplied; the notes field is left out, and the
        // expected user message does not use it.
        ChatPrompt prompt = ChatPrompt.fromTemplate(new StringReader(form.promptTemplate()),
                Map.of("days", "3", "destination", "Turku", "pace", "Relaxed"), List.of());

        // The model is named by the template itself, not by the caller.
        assertThat(prompt.model().name()).isEqualTo("gpt-4o");
        // Contents are stripped because the template's layout can leave surrounding whitespace.
        assertThat(prompt.messages()).extracting(Message::getRole, m -> m.getContent().strip())
                .containsExactly(tuple(Message.Role.SYSTEM, "You plan trips."),
                        tuple(Message.Role.USER, "Plan 3 days in Turku at a Relaxed pace."));
    }

    @Test
    void missingFormGivesNull() {
        // A missing form gives null rather than an exception, so callers must check for it.
        assertThat(formHandler.loadForm("no_such_form.yaml")).isNull();
    }
}
