/*
 * Provides an abstract base for meeting notes views. It builds a MeetingNotesComponent through the
 * factory and supplies the function that turns the component's filled sections into a prompt. That
 * prompt is the fixed instruction block followed by each section present, wrapped in tags named
 * after it. Subclasses only choose the models and their display names.
 */
package fi.valnotia.ai.vaadin.cs.view;

import static fi.valnotia.ai.spring.chat.prompt.ChatPrompt.builder;
import static fi.valnotia.ai.spring.chat.prompt.Message.user;
import static java.util.Map.entry;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.vaadin.cs.component.MeetingNotesComponent;
import fi.valnotia.ai.vaadin.cs.component.MeetingNotesComponent.PromptSection;

import java.io.StringWriter;
import java.time.Duration;
import java.util.List;
import java.util.Map;

public abstract class MeetingNotesBaseView extends ChatHistoryAwareView {

    private static final long serialVersionUID = 1L;

    private final MeetingNotesComponent notesComponent;

    private static final String PROMPT_TEMPLATE = """
            <INSTRUCTION>
            Take a careful look at the TRANSCRIPT of a meeting. Create a well-structured and informal overview of the meeting, as described in LANGUAGE_AND_FORM. Use markdown formatting without heading numbers. Don't include unavailable information (such as date of preparation of minutes prepared by). Note that multiple users may have used the same device, in which case the TRANSCRIPT shows them as the same.

            You may also be given the calendar event information in CALENDAR_EVENT, any notes in INTERNAL_NOTES and a list of participants in PERSONS.
            </INSTRUCTION>

            """;

    /**
     * Label and instruction pairs given to the component as language presets. The list keeps this
     * order.
     */
    private static final List<Map.Entry<String, String>> LANGUAGE_DETAILS = List.of(
            entry("English memo", """
                Make the summary memo as useful as possible for the customer in English. Start by listing the participants and then use sub-headings such as "Introduction", "Key Discussions", "Action Items", "Conclusion" and give the summary a descriptive title. Make sure to include all action items and responsible persons accurately!
                """),
            entry("Finnish memo", """
                Make the summary memo as useful as possible for the customer in Finnish. Start by listing the participants and then use sub-headings such as "Johdanto", "Keskeiset keskustelut", "Ideat", "Jatkotoimet", "Yhteenveto" and give the summary a descriptive title. Make sure to include all action items and responsible persons accurately!
                """),
            entry("Swedish memo", """
                Make the summary memo as useful as possible for the customer in Swedish. Start by listing the participants and then use sub-headings such as "Introduktion", "Viktiga Diskussioner", "Åtgärder", "Slutsats" and give the summary a descriptive title. Make sure to include all action items and responsible persons accurately!
                """));


    /**
     * The abstract getModelsWithDisplayNames is called here, from the superclass constructor. Its
     * implementation runs before the subclass's own fields are initialized, so it must not rely on
     * them.
     */
    public MeetingNotesBaseView(MeetingNotesComponentFactory factory) {
        this.notesComponent = factory.createNew(MeetingNotesBaseView.class,
                this::createChatPrompt, LANGUAGE_DETAILS, getModelsWithDisplayNames());
    }

    @Override
    public MeetingNotesComponent getChatComponent() {
        return notesComponent;
    }

    public abstract Map<Model<ChatApi>, String> getModelsWithDisplayNames();

    /**
     * The model is read from the component each time a prompt is built, so the current selection
     * is used. The whole text is sent as a single non-streaming user message with a five-minute
     * timeout.
     */
    private ChatPrompt createChatPrompt(Map<PromptSection, String> variables) {
        return builder(notesComponent.getSelectedModel())
                .setParameter("stream", false)
                .add(user(createSystemMessage(variables)))
                .setTimeout(Duration.ofMinutes(5))
                .build();
    }

    private static String createSystemMessage(Map<PromptSection, String> variables) {
        var writer = new StringWriter();

        writer.append(PROMPT_TEMPLATE);

        // Sections are written in the enum's declaration order, whatever order the map has.
        for(PromptSection section : PromptSection.values()) {
            writeSection(writer, variables, section);
        }

        return writer.toString();
    }

    private static void writeSection(StringWriter writer, Map<PromptSection, String> variables, PromptSection section) {
        // Absent keys are skipped. A section X holding "abc" becomes "<X>\nabc\n</X>" followed by
        // a blank line.
        if(variables.containsKey(section)) {
            writer.append('<').append(section.name()).append(">\n");
            writer.append(variables.get(section));
            writer.append("\n</").append(section.name()).append(">\n\n");
        }
    }

}
