/*
 * Extracts plain text from Word files held in a byte array or stream. The leading bytes choose the
 * parser: OOXML goes to the XWPF extractor and OLE2 to the HWPF extractor. Any other signature
 * raises an IOException naming the detected FileMagic. MIME_TYPES lists the two matching content
 * types.
 */
package fi.valnotia.ai.vaadin.cs.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class DocxUtils
{

	public static final List<String> MIME_TYPES = List.of("application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
	
	private DocxUtils()
	{
	}
	
	public static String extractText(byte[] data) throws IOException
	{
		return extractText(new ByteArrayInputStream(data));
	}
	
	public static String extractText(InputStream inStream) throws IOException
	{
		// The returned stream supports mark and reset, so the signature check can peek at the
		// header. This stream, not inStream, must be passed on, or the peeked bytes would be lost.
		InputStream is = FileMagic.prepareToCheckMagic(inStream);
		FileMagic fm = FileMagic.valueOf(is);
		
		if(FileMagic.OOXML.equals(fm))
		{
			return extractTextFromDocx(is);
		}
		if(FileMagic.OLE2.equals(fm))
		{
			return extractTextFromDoc(is);
		}
		
		throw new IOException("Invalid format (FileMagic: %s)".formatted(fm.toString())); 
	}
	
	public static String extractTextFromDoc(InputStream inStream) throws IOException
	{
		try(HWPFDocument doc = new HWPFDocument(inStream); WordExtractor ext = new WordExtractor(doc))
		{
			return ext.getText();
		}
	}
	
	public static String extractTextFromDocx(InputStream inStream) throws IOException
	{
		// An InvalidFormatException from opening the package becomes an IOException, so both
		// extractors report failure the same way.
		try(XWPFDocument doc = new XWPFDocument(OPCPackage.open(inStream)); XWPFWordExtractor ext = new XWPFWordExtractor(doc))
		{
			return ext.getText();
		}
		catch(InvalidFormatException e)
		{
			throw new IOException("Invalid format", e);
		}
	}
}
