/*
 * Builds a Markdown text export of chats for a date range. It starts with a header and a chat
 * count, then lists each chat's messages with role and send time. For FULL exports it also adds
 * prompt details under user messages, and it ends each chat with a separator line.
 */
package fi.valnotia.ai.vaadin.admin;

import fi.valnotia.ai.vaadin.component.i18n.VaadinTranslations;
import fi.valnotia.ai.vaadin.entity.Chat;
import fi.valnotia.ai.vaadin.entity.ChatMessage;
import fi.valnotia.ai.vaadin.entity.Prompt;
import fi.valnotia.ai.vaadin.view.AdminBaseView;
import fi.valnotia.utils.DateUtils;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

public class ChatExportGenerator {

	/**
	 * Only the static method is used, so instances are never created.
	 */
	private ChatExportGenerator() {
		
	}
	
	public static String generateChatExport(List<Chat> chats, LocalDate startDate, LocalDate endDate, AdminBaseView.ExportType type, VaadinTranslations t) {
		StringBuilder builder = new StringBuilder();
		builder.append("# Chats between: ").append(startDate.format(DateUtils.FORMAT_DATE_FI)).append(" - ").append(endDate.format(DateUtils.FORMAT_DATE_FI)).append("\n\n");
		// An empty list produces only the header and the translated "no chats found" text.
		if (chats.isEmpty()) {
			builder.append(t.getTranslation("view.admin.export.noChatsFound"));
		} else {
			builder.append("%d chats in total\n\n".formatted(chats.size()));
			for (int i = 0; i < chats.size(); i++) {
				Chat chat = chats.get(i);
				// Numbering is one-based, so with two chats the headings read "### Chat 1:" and
				// "### Chat 2:". A null summary leaves the heading text blank.
				builder.append("### Chat %d: ".formatted(i + 1)).append(chat.getSummary() != null ? chat.getSummary() : "")
						.append("\n\n");
				// write chat messages into the document
				for (ChatMessage chatMessage : chat.getChatMessages()) {
					builder.append("**").append(chatMessage.getRole()).append("** (").append(chatMessage.getSendTime().format(DateUtils.FORMAT_DATE_TIME_FI)).append("): ").append("\n").append(chatMessage.getMessage()).append("\n");
					// Prompt details are added only for FULL exports, on user messages that have a
					// prompt. The rating belongs to the whole chat and shows "-" when it is null.
					if (type == AdminBaseView.ExportType.FULL && chatMessage.getRole() == ChatMessage.ChatMessageRole.USER) {
						Prompt prompt = chatMessage.getPrompt();
						if (prompt != null) {
							builder.append("\n")
								.append("**PROMPT**: ").append(prompt.getPrompt()).append("\n\n")
							.append("Token count: ").append(prompt.getTokenCount()).append("\n")
							.append("Chat rating: ").append(Optional.ofNullable(chat.getChatRating()).map(r -> r.toString()).orElse("-")).append("\n");
						}
					}
					builder.append("\n");
				}
				// A Markdown horizontal rule separates one chat from the next.
				builder.append("---\n");
			}
		}
		return builder.toString();
	}

}
