/*
 * Uploads a small text file through OpenAiService, passing null as the first argument. It then
 * fetches the file by the returned id through the proxy endpoint as an ordinary user and expects
 * the same bytes back with a text/plain content type.
 */
package fi.valnotia.app;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.provider.openai.OpenAiService;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * /api/oai/file/{fileId} hands out the content of a file uploaded to OpenAI.
 */
class OpenAiFileProxyTest extends ViewTestBase {

	@Autowired
	AppClient app;


	@Autowired
	OpenAiService openAiService;

	@Test
	void returnsTheContentOfAnUploadedFile() throws Exception {
		byte[] notes = "Keeper's log: lamp lit at dusk.".getBytes(StandardCharsets.UTF_8);
		// Only the id of the upload result is kept; it becomes the path variable of the proxy
		// request.
		String fileId = openAiService.uploadFile(null, new AiFile(notes, "text/plain", "log.txt")).id();

		app.http(get("/api/oai/file/{id}", fileId).param("filename", "log.txt").with(AppClient.user()))
				.andExpect(status().isOk())
				.andExpect(header().string("Content-Type", "text/plain"))
				.andExpect(content().bytes(notes));
	}
}
