/*
 * Static helpers that read a file from disk and wrap it as text, image or file message content,
 * labelled with the file's name.
 */
package fi.valnotia.ai.vaadin.cs.convert;

import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.file.AiFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class ConversionUtils {

	private ConversionUtils() {}
	
	public static MessageContent asTextMessageContent(Path path) throws IOException {
		String contents = Files.readString(path);
		// A file notes.txt containing hi becomes the heading line ## notes.txt, then a platform
		// line separator, then hi.
		return MessageContent.text("## %s%n%s".formatted(path.getFileName().toString(), contents));
	}
	
	public static MessageContent asPngMessageContent(Path path) throws IOException {
		return MessageContent.image(createAiFileFromFile(path, "image/png"));
	}

	public static MessageContent asPdfMessageContent(Path path) throws IOException {
		return MessageContent.file(createAiFileFromFile(path, "application/pdf"));
	}
	
	public static AiFile createAiFileFromFile(Path path, String mimeType) throws IOException {
		return new AiFile(Files.readAllBytes(path), mimeType, path.getFileName().toString());
	}
}
