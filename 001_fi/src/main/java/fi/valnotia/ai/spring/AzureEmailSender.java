/*
 * Sends email through Azure Communication Services, both as a Sender for azure-mailto URIs and
 * through public sendEmail overloads. send reads recipients, sender, reply-to, subject and bodies
 * from the message's target config first and from the URI second. It then builds an optional
 * attachment and hands everything to the full sendEmail overload, which starts the Azure send and
 * polls it for about a minute. One lazily built Azure client is shared by all calls, and
 * attachment streams opened by send are closed before it returns.
 */
package fi.valnotia.ai.spring;

import com.azure.communication.email.EmailClient;
import com.azure.communication.email.EmailClientBuilder;
import com.azure.communication.email.models.EmailAddress;
import com.azure.communication.email.models.EmailAttachment;
import com.azure.communication.email.models.EmailMessage;
import com.azure.communication.email.models.EmailSendResult;
import com.azure.communication.email.models.EmailSendStatus;
import com.azure.core.util.BinaryData;
import com.azure.core.util.polling.LongRunningOperationStatus;
import com.azure.core.util.polling.PollResponse;
import com.azure.core.util.polling.SyncPoller;

import fi.valnotia.basics.spring.messaging.SendResult;
import fi.valnotia.basics.spring.messaging.entity.Message;
import fi.valnotia.basics.spring.messaging.sender.Sender;
import fi.valnotia.basics.spring.messaging.util.SendUtils;
import fi.valnotia.utils.OptionalUtils;
import fi.valnotia.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

/**
 * Only registered when the Azure email client library is on the classpath.
 */
@Component
@ConditionalOnClass(EmailClient.class)
public class AzureEmailSender implements Sender {

	private static final Logger LOG = LoggerFactory.getLogger(AzureEmailSender.class);

	/**
	 * Keys read from the message's target config. For subject, bodies, from and recipients, a
	 * present key wins over the URI value, while ReplyTo is added alongside the URI's replyTo.
	 */
	public static final String PROPERTY_ATTACHMENT_NAME = "AttachmentName";
	public static final String PROPERTY_CONTENT_TYPE = "ContentType";
	public static final String PROPERTY_BODY = "Body";
	public static final String PROPERTY_HTML_BODY = "HtmlBody";
	public static final String PROPERTY_FROM = "From";
	public static final String PROPERTY_REPLY_TO = "ReplyTo";
	public static final String PROPERTY_SUBJECT = "Subject";
	public static final String PROPERTY_RECIPIENTS = "Recipients";

	private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
	/**
	 * The sleep between status polls, and the elapsed-seconds limit that ends the polling loop in
	 * sendEmail.
	 */
	private static final Duration POLLER_WAIT_TIME = Duration.ofSeconds(2);
	private static final long MAX_POLL_TIME_SECONDS = 60;

	private final String connectionString;
	private final String defaultFromAddress;
	/**
	 * volatile so that the double-checked initialisation in getEmailClient publishes a fully built
	 * client to other threads.
	 */
	private volatile EmailClient emailClient;

	/**
	 * Both values default to empty strings when unset; an empty from address makes send return an
	 * error unless the message or URI supplies one.
	 */
	public AzureEmailSender(@Value("${azure.email.connection-string:}") String connectionString, @Value("${azure.email.from:}") String fromAddress) {
		this.connectionString = connectionString;
		this.defaultFromAddress = fromAddress;
	}

	/**
	 * Builds the client on first use rather than at startup. The second null check inside the lock
	 * stops concurrent first callers from each building a client.
	 */
	private EmailClient getEmailClient() {
		if (emailClient == null) {
			synchronized (this) {
				if (emailClient == null) {
					emailClient = new EmailClientBuilder()
						.connectionString(connectionString)
						.buildClient();
				}
			}
		}
		return emailClient;
	}

	@Override
	public SendResult send(Message message, URI uri) {
		// Initialised before the try so the finally block always has a non-null payload to close,
		// even after an early return or a throw.
		AttachmentPayload attachmentPayload = AttachmentPayload.empty();
		try {
			List<EmailAddress> recipients = listRecipients(message, uri);
			if (recipients.isEmpty()) {
				return SendResult.error("No recipients specified");
			}

			String fromAddress = inferFromAddress(message, uri);
			if (fromAddress.isBlank()) {
				return SendResult.error("No from address specified");
			}

			Optional<String> plainTextBody = createMailBody(message, uri, PROPERTY_BODY, "body");
			Optional<String> htmlBody = createMailBody(message, uri, PROPERTY_HTML_BODY, "htmlBody");

			// With neither body given, the message's raw data stream is read as UTF-8 and used as
			// the plain-text body, then closed straight away.
			if (plainTextBody.isEmpty() && htmlBody.isEmpty()) {
				try (InputStream dataStream = message.getDataStream()) {
					plainTextBody = Optional.of(IOUtils.toString(new InputStreamReader(dataStream, StandardCharsets.UTF_8)));
				}
			}

			attachmentPayload = createAttachments(message);
			// Arguments are evaluated left to right, so a missing subject throws
			// IllegalArgumentException after the attachment stream is opened. Only IOException is
			// caught, so that exception propagates, while finally still closes the stream.
			sendEmail(fromAddress, inferReplyToAddresses(message, uri), recipients, getSubject(message, uri), plainTextBody, htmlBody, attachmentPayload.attachments());

			return SendResult.success();
		} catch (IOException e) {
			LOG.warn("Failed sending mail", e);
			return SendResult.error("Failed sending mail: %s", e.getMessage());
		} finally {
			// Closes attachment streams whether send returned normally, returned an error or
			// threw.
			closeQuietly(attachmentPayload.openStreams());
		}
	}

	@Override
	public Set<String> getSupportedProtocols() {
		return Set.of("azure-mailto");
	}

	/**
	 * Convenience overloads that send from the configured default address to one recipient, with
	 * no reply-to; an empty list means no attachments.
	 */
	public boolean sendEmail(String recipient, String subject, Optional<String> plainTextBody, Optional<String> htmlBody) {
		return sendEmail(recipient, subject, plainTextBody, htmlBody, List.of());
	}

	public boolean sendEmail(String recipient, String subject, Optional<String> plainTextBody, Optional<String> htmlBody, List<EmailAttachment> attachments) {
		return sendEmail(defaultFromAddress, List.of(), List.of(new EmailAddress(recipient)), subject, plainTextBody, htmlBody, attachments);
	}

	/**
	 * Returns true only when Azure reports SUCCEEDED. Missing fields, a failed send, the polling
	 * timeout and an interruption all return false.
	 */
	public boolean sendEmail(String from, List<EmailAddress> replyToAddresses, List<EmailAddress> recipients, String subject, Optional<String> plainTextBody, Optional<String> htmlBody,
			List<EmailAttachment> attachments) {
		// Needs at least one recipient, a non-null subject and at least one body. Both Optionals
		// must themselves be non-null, since isEmpty is called on them.
		if (recipients == null || recipients.isEmpty() || subject == null || (plainTextBody.isEmpty() && htmlBody.isEmpty())) {
			LOG.warn("Cannot send email, missing required fields: recipients={}, subject={}, plainTextBody present={}, htmlBody present={}",
					recipients, subject, plainTextBody.isPresent(), htmlBody.isPresent());
			return false;
		}

		EmailMessage message = new EmailMessage()
				.setSenderAddress(from)
				.setToRecipients(recipients)
				.setSubject(subject);

		if (replyToAddresses != null && !replyToAddresses.isEmpty()) {
			message.setReplyTo(replyToAddresses);
		}
		plainTextBody.ifPresent(message::setBodyPlainText);
		htmlBody.ifPresent(message::setBodyHtml);

		if (attachments != null && !attachments.isEmpty()) {
			message.setAttachments(attachments);
		}

		try {
			SyncPoller<EmailSendResult, EmailSendResult> poller = getEmailClient().beginSend(message, null);

			PollResponse<EmailSendResult> pollResponse = null;
			Instant startTime = Instant.now();

			do {
				// Polls while no response exists yet or the status is NOT_STARTED or IN_PROGRESS,
				// sleeping two seconds after each poll. Any other status leads to the final result
				// on the next pass.
				if (pollResponse == null || pollResponse.getStatus() == LongRunningOperationStatus.NOT_STARTED
						|| pollResponse.getStatus() == LongRunningOperationStatus.IN_PROGRESS) {
					pollResponse = poller.poll();
					LOG.debug("Email send poller status: {}", pollResponse.getStatus());
					Thread.sleep(POLLER_WAIT_TIME.toMillis());
				} else if (poller.getFinalResult().getStatus() == EmailSendStatus.SUCCEEDED) {
					LOG.info("Successfully sent the email (operation id: {})", poller.getFinalResult().getId());
					return true;
				} else {
					LOG.warn("Azure failed to send email: {}", poller.getFinalResult().getError().getMessage());
					return false;
				}
			} while (ChronoUnit.SECONDS.between(startTime, Instant.now()) <= MAX_POLL_TIME_SECONDS);
			// Caught by the RuntimeException handler below, so a timeout is logged and returns
			// false.
			throw new RuntimeException("Polling timed out.");
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
			LOG.error("Error occurred while sending email (thread interrupted)", e);
		} catch (RuntimeException e) {
			LOG.error("Error occurred while sending email", e);
		}
		return false;
	}

	/**
	 * The property value wins over the URI query parameter: with Body set and ?body=x given,
	 * Body's value is used. A found body has its message tags replaced.
	 */
	private static Optional<String> createMailBody(Message message, URI uri, String property, String attribute) throws IOException {
		String body = getProperty(message, property)
				.orElse(UriUtils.getQueryParameter(uri, attribute).orElse(null));
		if (body != null) {
			return Optional.of(SendUtils.replaceTags(body, message));
		}
		return Optional.empty();
	}

	/**
	 * Collects both sources rather than choosing one: a ReplyTo property plus a replyTo fragment
	 * parameter gives two reply-to addresses, and neither gives an empty list.
	 */
	private List<EmailAddress> inferReplyToAddresses(Message message, URI uri) {
		return OptionalUtils.stream(
				getProperty(message, PROPERTY_REPLY_TO).map(EmailAddress::new),
				UriUtils.getFragmentParameter(uri, "replyTo").map(EmailAddress::new)
		).toList();
	}

	/**
	 * Takes the first present value, with the From property ahead of the from fragment parameter,
	 * and falls back to the configured default, which may be empty.
	 */
	private String inferFromAddress(Message message, URI uri) {
		return OptionalUtils.stream(
				getProperty(message, PROPERTY_FROM),
				UriUtils.getFragmentParameter(uri, "from")
				).findFirst()
				.orElse(defaultFromAddress);
	}

	/**
	 * Strips the scheme, query and fragment to leave a comma-separated list, e.g.
	 * azure-mailto:a,b?subject=Hi#from=c leaves a,b.
	 */
	private static List<EmailAddress> listRecipients(Message message, URI uri) {
		String schemeSpecificPart = uri.toString()
				.replaceAll("^azure-mailto:", "")
				.replaceAll("\\?.*", "")
				.replaceAll("#.*", "");

		// A Recipients property replaces the URI list entirely. Blank entries, such as those left
		// by a trailing comma, are dropped, and entries are not trimmed.
		String recipients = getProperty(message, PROPERTY_RECIPIENTS).orElse(schemeSpecificPart);
		return Arrays.asList(recipients.split(",")).stream()
				.filter(address -> !address.isBlank())
				.map(EmailAddress::new)
				.toList();
	}

	/**
	 * When neither the property nor the query parameter exists, this throws instead of returning
	 * an error result.
	 */
	private static String getSubject(Message message, URI uri) throws IllegalArgumentException {
		String subject = getProperty(message, PROPERTY_SUBJECT)
				.orElse(UriUtils.getQueryParameter(uri, "subject").orElse(null));
		if (subject == null) {
			throw new IllegalArgumentException("Required query parameter 'subject' not set");
		}
		return SendUtils.replaceTags(subject, message);
	}

	/**
	 * An attachment is built only when AttachmentName is set. Its content is a fresh stream from
	 * SendUtils, separate from the stream read for a fallback body.
	 */
	private static AttachmentPayload createAttachments(Message message) throws IOException {
		Optional<String> name = getProperty(message, PROPERTY_ATTACHMENT_NAME);
		if (name.isEmpty()) {
			return AttachmentPayload.empty();
		}

		String contentType = getProperty(message, PROPERTY_CONTENT_TYPE)
				.orElse(DEFAULT_CONTENT_TYPE);
		String attachmentName = SendUtils.replaceTags(name.get(), message);

		InputStream in = SendUtils.createDataStream(message);

		EmailAttachment attachment = new EmailAttachment(
				attachmentName,
				contentType,
				BinaryData.fromStream(in));

		// The stream is returned with the attachment so that send can close it in its finally
		// block after sendEmail returns.
		return new AttachmentPayload(List.of(attachment), List.of(in));
	}

	/**
	 * Logs close failures at debug level, so one failed close neither stops the rest nor changes
	 * send's result.
	 */
	private static void closeQuietly(List<InputStream> streams) {
		for (InputStream stream : streams) {
			try {
				stream.close();
			} catch (IOException e) {
				LOG.debug("Failed to close attachment stream", e);
			}
		}
	}

	/**
	 * Pairs the attachments with the streams backing them so the caller can close those streams;
	 * empty() is the no-attachment case.
	 */
	private record AttachmentPayload(
			List<EmailAttachment> attachments,
			List<InputStream> openStreams) {

		private static AttachmentPayload empty() {
			return new AttachmentPayload(List.of(), List.of());
		}
	}

	private static Optional<String> getProperty(Message message, String key) {
		return message.getMessageTargetConfig().getProperty(key);
	}

}
