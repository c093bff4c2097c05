/*
 * Shared chat helpers for Markdown conversion to styled HTML, DOCX and PDF, Helsinki time
 * conversion, user display names, and summary and history prompts. All conversions parse with one
 * static flexmark Parser built from the Pegdown options. The HTML output also escapes raw HTML,
 * and the PDF path reuses the HTML conversion.
 */
package fi.valnotia.ai.vaadin.cs.util;

import com.vaadin.flow.internal.LocaleUtil;
import com.vladsch.flexmark.docx.converter.DocxRenderer;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.pdf.converter.PdfConverterExtension;
import com.vladsch.flexmark.profile.pegdown.PegdownOptionsAdapter;
import com.vladsch.flexmark.util.data.DataHolder;
import com.vladsch.flexmark.util.data.MutableDataSet;
import com.vladsch.flexmark.util.misc.Extension;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.event.AssistantEvent;
import fi.valnotia.ai.spring.chat.event.ChatEventWrapper;
import fi.valnotia.ai.spring.chat.event.UserEvent;
import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.vaadin.cs.UserIdentityPropertyUtils;
import fi.valnotia.ai.vaadin.cs.component.ChatAvatarItem;
import fi.valnotia.ai.vaadin.cs.component.ChatSummaryPromptFunction;
import fi.valnotia.ai.vaadin.cs.component.i18n.VaadinTranslations;
import fi.valnotia.utils.DateUtils;
import fi.valnotia.utils.string.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

public class ChatUtils
{
	/**
	 * Keeps only wrappers whose event is a UserEvent or AssistantEvent; a null event is excluded.
	 */
	public static final Predicate<ChatEventWrapper> IS_USER_OR_ASSISTANT = 
			e -> e.event() != null && (e.event() instanceof UserEvent || e.event() instanceof AssistantEvent);
	
	// Pegdown extension flags
	private static final DataHolder OPTIONS = PegdownOptionsAdapter.flexmarkOptions(true, 64511, new Extension[0]);
	private static final Parser PARSER = Parser.builder(OPTIONS).build();
	/**
	 * ESCAPE_HTML makes raw HTML inside the Markdown appear as text rather than markup.
	 */
	private static final DataHolder HTML_OPTIONS = new MutableDataSet(OPTIONS).set(HtmlRenderer.ESCAPE_HTML, true).toImmutable();
	private static final HtmlRenderer RENDERER_HTML = HtmlRenderer.builder(HTML_OPTIONS).build();
	private static final DocxRenderer RENDERER_DOCX = DocxRenderer.builder(OPTIONS).build();

	private ChatUtils()
	{
	}
	
	public static Instant convertToInstantFi(LocalDateTime ldt)
	{
		// Reads the value as Helsinki wall-clock time. A time inside the spring daylight-saving
		// gap is moved forward by the gap's length, as ZonedDateTime does.
		return ldt.atZone(DateUtils.ZONE_HELSINKI).toInstant();
	}
	
	/**
	 * Returns the current instant, whatever the JVM default zone is.
	 */
	public static Instant currentTimeHelsinki()
	{
		return Instant.now();
	}
	
	public static String convertToHtml(String original)
	{
		// Wraps the rendered body in one div and adds router-ignore to links, so Vaadin's router
		// does not intercept them. Tags receive CSS classes. The (\s|>) groups, restored through
		// $1, keep <th from also matching <thead>.
		return "<div>%s</div>".formatted(RENDERER_HTML.render(PARSER.parse(original)))
				.replaceAll("href=", "router-ignore=\"true\" href=")
				.replaceAll("<p>", "<p class=\"chat-formatted-paragraph\">")
				.replaceAll("<pre>", "<pre class=\"chat-formatted-pre\">")
				.replaceAll("<table(\\s|>)", "<table class=\"chat-formatted-table\"$1")
				.replaceAll("<th(\\s|>)", "<th class=\"chat-formatted-th\"$1")
				.replaceAll("<td(\\s|>)", "<td class=\"chat-formatted-td\"$1");
	}
	
	public static AiFile convertToDocx(String original, String filename) throws IOException
	{
		return new AiFile(convertToDocx(original),
			"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
			filename);
	}

	public static byte[] convertToDocx(String original) throws IOException
	{
		// A fresh default template is taken on every call, so separate conversions never share
		// document content.
		WordprocessingMLPackage template = DocxRenderer.getDefaultTemplate();
		RENDERER_DOCX.render(PARSER.parse(original), template);

		try(ByteArrayOutputStream outputStream = new ByteArrayOutputStream())
		{
			template.save(outputStream);
			return outputStream.toByteArray();
		}
		catch(Docx4JException e)
		{
			// docx4j's checked save failure is rethrown as IOException, so callers handle a single
			// exception type.
			throw new IOException("Failed to convert to DOCX", e);
		}
	}

	public static byte[] convertToPdf(String original) throws IOException
	{
		// Wraps the styled HTML in a full document with a UTF-8 meta tag. exportToPdf then gets an
		// empty base URI and no extra options.
		String html = """
		<!DOCTYPE html><html><head><meta charset="UTF-8"></head><body>%s</body></html>""".formatted(convertToHtml(original));
		
		try(ByteArrayOutputStream outputStream = new ByteArrayOutputStream())
		{
			PdfConverterExtension.exportToPdf(outputStream, html, "", (DataHolder)null);
			return outputStream.toByteArray();
		}
	}
	
	public static String getDisplayName(UserIdentity identity)
	{
		// Only a missing property falls back to "User". An empty stored name is returned as is,
		// unlike the translated overload below.
		return identity.getMetadata(UserIdentityPropertyUtils.PROPERTY_DISPLAY_NAME).orElse("User");
	}
	
	public static String getDisplayName(UserIdentity identity, VaadinTranslations t)
	{
		String displayName = identity.getMetadata(UserIdentityPropertyUtils.PROPERTY_DISPLAY_NAME).orElse(null);
		// Uses the common.user translation for both a missing and an empty display name.
		return StringUtils.isNullOrEmpty(displayName) ? t.getTranslation("common.user") : displayName;
	}
	
	public static ChatAvatarItem.Sender getSender(UserIdentity identity)
	{
		return ChatAvatarItem.Sender.user(getDisplayName(identity));
	}
	
	public static ChatPrompt createSummaryPrompt(Model<ChatApi> model, String userMessage, String assistantMessage)
	{
		// The system message asks for a 15-word title written in the language tag of the locale
		// that Vaadin's LocaleUtil resolves. The user message carries both sides of the exchange.
		ChatPrompt.Builder builder = ChatPrompt.builder(model)
			.add(Message.system("""
			You are a summarization assistant that creates titles for chats. Your task is to summarize the following text in exactly 15 words. Write the summary in %s language""".formatted(
				LocaleUtil.getLocale(Optional::empty).toLanguageTag())))
			.add(Message.user("""
			[Summarize this conversation]
			
			User: %s
			
			Assistant/Bot: %s
			""".formatted(userMessage, assistantMessage)));
		return builder.build();
	}

	public static ChatSummaryPromptFunction summaryPromptCreatorWithModel(Model<ChatApi> modelOverride)
	{
		// The model passed at call time is ignored; every prompt uses modelOverride.
		return (model, userMessage, assistantMessage) -> ChatUtils.createSummaryPrompt(modelOverride, userMessage, assistantMessage);
	}
	
	public static ChatPrompt addHistoryToPrompt(ChatPrompt basePrompt, List<Message> chatMessages)
	{
		// The prompt's history_count property sets how many messages to keep, defaulting to 3.
		return addHistoryToPrompt(basePrompt, chatMessages, basePrompt.getIntProperty("history_count").orElse(3));
	}
	
	public static ChatPrompt addHistoryToPrompt(ChatPrompt basePrompt, List<Message> chatMessages, int count)
	{
		ChatPrompt.Builder result = basePrompt.builder();
		// Keeps the last count messages. With 10 messages and a count of 3 the sublist covers
		// indexes 7 to 9. A count above the size keeps all messages, and 0 keeps none.
		result.addAll(chatMessages.subList(Math.max(chatMessages.size()-count, 0), chatMessages.size()));
		return result.build();
	}
}
