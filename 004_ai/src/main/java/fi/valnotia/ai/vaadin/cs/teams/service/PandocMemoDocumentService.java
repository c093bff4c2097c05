/*
 * Turns an AI-written Markdown memo into DOCX bytes by wrapping it in a Markdown header with
 * meeting details and a footer, then passing the text to PandocClient. The memo body must not be
 * blank, and Pandoc must be available before any text is built. getEventDateTime is shared by the
 * header and generateFileName, so the memo and its file name show the same event time, each
 * formatted with its own pattern. All header times are shown in the Europe/Helsinki zone.
 */
package fi.valnotia.ai.vaadin.cs.teams.service;

import fi.valnotia.ai.vaadin.cs.convert.PandocClient;
import fi.valnotia.ai.vaadin.cs.teams.model.Meeting;
import fi.valnotia.ai.vaadin.cs.teams.model.TranscriptInfo;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class PandocMemoDocumentService {
    
    private static final DateTimeFormatter FOOTER_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter MEETING_DATE_FORMAT = DateTimeFormatter.ofPattern("EEEE, MMMM dd, yyyy 'at' HH:mm");
    private static final DateTimeFormatter FILENAME_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmm");
    private static final ZoneId LOCAL_TIMEZONE = ZoneId.of("Europe/Helsinki");
    
    public byte[] generateMemoDocument(Meeting meeting, 
                                     TranscriptInfo transcript, 
                                     String memoContent) throws IOException {
        // Null numbering means neither the transcript line nor a file-name suffix is produced for
        // this memo.
        return generateMemoDocument(meeting, transcript, memoContent, null, null, null);
    }
    
    public byte[] generateMemoDocument(Meeting meeting, 
                                     TranscriptInfo transcript, 
                                     String memoContent, 
                                     Integer transcriptNumber, 
                                     Integer totalTranscripts,
                                     String templatePath) throws IOException {
        if (memoContent == null || memoContent.trim().isEmpty()) {
            throw new IllegalArgumentException("Memo content cannot be null or empty");
        }
        
        // Checked before any Markdown is built, so a missing Pandoc fails fast with a checked
        // IOException.
        if (!PandocClient.isAvailable()) {
            throw new IOException("Pandoc is not available on the system. Please install Pandoc to use this service.");
        }
        
        // Build the complete markdown document with metadata
        String markdownContent = buildMarkdownContent(meeting, transcript, memoContent, 
                                                    transcriptNumber, totalTranscripts);
        
        // Convert to DOCX using Pandoc
        PandocClient pandocClient = new PandocClient();
        return pandocClient.convertMdToDocx(markdownContent, templatePath);
    }
    
    private String buildMarkdownContent(Meeting meeting, 
                                      TranscriptInfo transcript, 
                                      String memoContent, 
                                      Integer transcriptNumber, 
                                      Integer totalTranscripts) {
        StringBuilder markdown = new StringBuilder();
        
        // Document header with meeting information
        markdown.append("# Meeting Memo\n\n");
        markdown.append("## Meeting Information\n\n");
        markdown.append("**Meeting Subject:** ").append(meeting.subject()).append("\n\n");
        
        // A null start time yields null, and the Date & Time line is then left out.
        Optional.ofNullable(getEventDateTime(meeting, transcript, MEETING_DATE_FORMAT))
                .ifPresent(dateTime ->
                        markdown.append("**Date & Time:** ").append(dateTime).append("\n\n"));
        
        // Duration
        if (meeting.startTime() != null && meeting.endTime() != null) {
            // toMinutes truncates, so a 59 minute 50 second meeting reads as 59 minutes.
            long duration = Duration.between(meeting.startTime(), meeting.endTime()).toMinutes();
            markdown.append("**Duration:** ").append(duration).append(" minutes\n\n");
        }
        
        if (transcript.createdDateTime() != null) {
            String localCreatedTime = transcript.createdDateTime().atZoneSameInstant(LOCAL_TIMEZONE).format(MEETING_DATE_FORMAT);
            markdown.append("**Transcript Created:** ").append(localCreatedTime).append("\n\n");
        }

        // Multi-transcript notice
        if (totalTranscripts != null && totalTranscripts > 1 && transcriptNumber != null) {
            // For example, transcript 2 of 3 gives "**Transcript:** 2 of 3". A single transcript
            // gets no line at all.
            markdown.append("**Transcript:** ").append(String.format("%d of %d", transcriptNumber, totalTranscripts)).append("\n\n");
        }
        
        // Horizontal line separator
        markdown.append("---\n\n");
        
        // Memo content (already in markdown format from AI)
        markdown.append(memoContent);
        // Without a blank line, the "---" that follows directly under a text line would turn that
        // line into a Markdown heading instead of a separator.
        if (!memoContent.endsWith("\n\n")) {
            markdown.append("\n\n");
        }
        
        // Footer
        markdown.append("---\n\n");
        // LocalDateTime.now() uses the JVM default zone, while the header times use
        // LOCAL_TIMEZONE.
        markdown.append("*Generated by AI Memo on ").append(LocalDateTime.now().format(FOOTER_FORMAT)).append("*\n");
        
        return markdown.toString();
    }
    
    public static String generateFileName(Meeting meeting, TranscriptInfo transcript, Integer transcriptNumber, Integer totalTranscripts) {
        // Clean meeting subject for filename
        String cleanSubject = meeting.subject()
                .replaceAll("[^a-zA-Z0-9\\s-_]", "")
                .replaceAll("\\s+", "_");
        // The cut happens after spaces become underscores. For example, "Budget Review: Q3"
        // becomes "Budget_Review_Q3" before the length check.
        if (cleanSubject.length() > 60) {
            cleanSubject = cleanSubject.substring(0, 60);
        }
        
        StringBuilder filename = new StringBuilder();
        filename.append("AI-MEMO_").append(cleanSubject);

        Optional.ofNullable(getEventDateTime(meeting, transcript, FILENAME_DATE_FORMAT))
                .ifPresent(dateTime ->
                        filename.append("_").append(dateTime));
        
        // Add transcript number only if multiple transcripts exist
        if (totalTranscripts != null && totalTranscripts > 1 && transcriptNumber != null) {
            // For example, transcript 2 of 3 ends the name with "-2.docx".
            filename.append("-").append(transcriptNumber);
        }
        
        filename.append(".docx");
        
        return filename.toString();
    }

    private static String getEventDateTime(Meeting meeting, TranscriptInfo transcript, DateTimeFormatter format) {
        if (meeting.startTime() == null) return null;
        // For a recurring meeting, the start time belongs to the series, so the date comes from
        // the transcript instead. For example, a series starting at 09:00 with a transcript
        // created at 10:30 on a later day shows that later day at 09:00.
        if (meeting.isRecurring() && transcript.createdDateTime() != null) {
            LocalDate transcriptDate = transcript.createdDateTime().atZoneSameInstant(LOCAL_TIMEZONE).toLocalDate();
            LocalTime meetingTime = meeting.startTime().atZoneSameInstant(LOCAL_TIMEZONE).toLocalTime();
            ZonedDateTime combinedDateTime = transcriptDate.atTime(meetingTime).atZone(LOCAL_TIMEZONE);
            return combinedDateTime.format(format);
        }
        // A non-recurring meeting, or one whose transcript has no creation time, falls back to its
        // own start converted to Helsinki time.
        return meeting.startTime().atZoneSameInstant(LOCAL_TIMEZONE).format(format);
    }
}
