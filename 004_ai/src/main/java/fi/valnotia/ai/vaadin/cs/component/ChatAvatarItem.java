/*
 * Lays out one chat entry as a horizontal row: an avatar icon chosen by sender type, then a column
 * holding a header (sender label and send time) above the given content. Subclasses supply the
 * content through the constructor. replaceWith takes over another item's avatar and column, so an
 * entry can be replaced while it keeps its position in its parent.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.theme.lumo.LumoUtility;

import fi.valnotia.utils.DateUtils;
import fi.valnotia.utils.string.StringUtils;

import java.io.Serial;
import java.time.LocalDateTime;

import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * An avatar item in a chat.
 */
public class ChatAvatarItem extends Composite<HorizontalLayout> implements HasSize {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction and not touched by replaceWith, so after a swap getSender still
     * reports the original sender.
     */
    private final Sender sender;
    /**
     * avatar and column are reassigned by replaceWith, so a later swap replaces the components
     * currently shown.
     */
    private VerticalLayout column;
    private Div avatar;

    public ChatAvatarItem(LocalDateTime sendTime, Sender sender, Component content) {
        this.sender = sender;

        // Start alignment keeps the avatar level with the header line even when the content is
        // tall.
        getContent().setAlignItems(FlexComponent.Alignment.START);

        column = new VerticalLayout(
                generateHeader(sendTime, sender),
                content);
        column.setPadding(false);
        column.setSpacing(false);
        avatar = new Div(getAvatarIcon(sender));
        avatar.addClassName("chat-avatar-icon");
        getContent().add(avatar, column);

        getContent().getStyle().set("line-height", "var(--lumo-line-height-m)");
    }

    public ChatAvatarItem(Sender sender, Component content) {
        this(LocalDateTime.now(), sender, content);
    }

    /**
     * Moves other's avatar and column into this layout at the same positions and makes them this
     * item's references; the sender is left unchanged.
     */
    public void replaceWith(ChatAvatarItem other) {
        getContent().replace(avatar, other.avatar);
        getContent().replace(column, other.column);
        avatar = other.avatar;
        column = other.column;
    }

    public Sender getSender() {
        return sender;
    }

    private Component getAvatarIcon(Sender sender) {
        Component icon;

        // Only USER gets the person icon; AI, AI_MODEL and SYSTEM all get the robot icon.
        if (Sender.Type.USER.equals(sender.type())) {
            icon = LineAwesomeIcon.USER.create();
        } else {
            icon = LineAwesomeIcon.ROBOT_SOLID.create();
        }

        icon.getStyle()
            .set("width", "30px")
            .set("height", "30px")
            .set("margin", "5px");

        return icon;
    }

    private Div generateHeader(LocalDateTime sendTime, Sender sender) {
        // The switch covers every Type, so a null type throws NullPointerException. AI always
        // shows the translated AI label, and AI_MODEL adds the model name to that label. SYSTEM
        // and USER show the sender name, or a translated default when the name is null or empty.
        return switch (sender.type()) {
            case AI -> generateUserHeader(sendTime, getTranslation("common.ai"));
            case AI_MODEL -> generateAssistantHeader(sendTime, sender.name(), getTranslation("common.ai"));
            case SYSTEM -> generateUserHeader(sendTime, retrieveTranslationIfAbsent(sender.name(), "common.system"));
            case USER -> generateUserHeader(sendTime, retrieveTranslationIfAbsent(sender.name(), "common.user"));
        };
    }

    private String retrieveTranslationIfAbsent(String value, String translation) {
        // For example, Sender.system() has a null name and yields the common.system translation,
        // while Sender.user("guest") yields "guest".
        return StringUtils.isNullOrEmpty(value) ? getTranslation(translation) : value;
    }

    private static Div generateUserHeader(LocalDateTime sendTime, String user) {
        Span userPart = createSenderText(user);
        Span dateTimePart = createSecondaryText(sendTime.format(DateUtils.FORMAT_DATE_TIME_FI));

        return new Div(userPart, dateTimePart);
    }

    /**
     * A model name adds a dash and the name after the time, giving label, time, dash, model. A
     * null or empty name falls back to the plain label-and-time header.
     */
    private static Div generateAssistantHeader(LocalDateTime sendTime, String model, String aiTitle) {
        if (StringUtils.isNullOrEmpty(model)) {
            return generateUserHeader(sendTime, aiTitle);
        }

        Span userPart = createSenderText(aiTitle);
        Span dateTimePart = createSecondaryText(sendTime.format(DateUtils.FORMAT_DATE_TIME_FI));

        Span separatorPart = createSecondaryText("-");
        separatorPart.addClassName(LumoUtility.Margin.Horizontal.SMALL);

        Span modelPart = createSecondaryText(model);

        return new Div(userPart, dateTimePart, separatorPart, modelPart);
    }

    private static Span createSenderText(String content) {
        Span span = new Span(content);
        span.addClassNames(LumoUtility.Margin.Right.SMALL);

        return span;
    }

    private static Span createSecondaryText(String content) {
        Span span = new Span(content);
        span.addClassNames(LumoUtility.TextColor.SECONDARY, LumoUtility.FontSize.SMALL);

        return span;
    }

    /**
     * Sender identifies who sent a message. The factories fix the type, and ai() and system()
     * leave the name null so the header falls back to a translated label.
     */
    public record Sender(String name, Type type) {
        public enum Type {AI, AI_MODEL, SYSTEM, USER}

        public static Sender ai() {
            return new Sender(null, Type.AI);
        }

        public static Sender model(String name) {
            return new Sender(name, Type.AI_MODEL);
        }

        public static Sender system(String name) {
            return new Sender(name, Type.SYSTEM);
        }

        public static Sender system() {
            return system(null);
        }

        @SuppressWarnings("SameParameterValue")
        public static Sender user(String name) {
            return new Sender(name, Type.USER);
        }
    }
}
