/*
 * Holds a file's bytes, MIME type and name in memory; fromUrl reads the whole URL body, takes the
 * type from the connection's content type and the name from the last path segment.
 */
package fi.valnotia.ai.spring.file;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public record AiFile(byte[] data, 
		String mimeType,
		String fileName) {

	public static AiFile fromUrl(URL url) {
		if (url == null) {
			return null;
		}
		
		try {
			URLConnection conn = url.openConnection();
			String contentType = conn.getContentType();

			try (InputStream is = conn.getInputStream()) {
				return new AiFile(IOUtils.toByteArray(is), contentType, FilenameUtils.getName(url.getPath()));
			}
		} catch (IOException e) {
			// A read failure returns null, the same result as a null URL.
			return null;
		}
	}
}
