/*
 * Builds the labels for Vaadin's message input: one variant uses the shared `vaadin.messageInput`
 * keys and one uses keys specific to the AI image component.
 */
package fi.valnotia.ai.vaadin.component.i18n;

import com.vaadin.flow.component.messages.MessageInputI18n;

public class MessageInputI18nFactory
{
    public static MessageInputI18n getI18n(VaadinTranslations t)
    {
        MessageInputI18n i18n = new MessageInputI18n();

        i18n.setMessage(t.getTranslation("vaadin.messageInput.message"));

        i18n.setSend(t.getTranslation("vaadin.messageInput.send"));

        return i18n;
    }

    /**
     * Same two labels as `getI18n`, but taken from keys under `component.aiImage`, so the image
     * prompt can word them differently from the general chat input.
     */
    public static MessageInputI18n getI18nForImageComponent(VaadinTranslations t)
    {
        MessageInputI18n i18n = new MessageInputI18n();

        i18n.setMessage(t.getTranslation("component.aiImage.messageInput.message"));

        i18n.setSend(t.getTranslation("component.aiImage.messageInput.send"));

        return i18n;
    }
}
