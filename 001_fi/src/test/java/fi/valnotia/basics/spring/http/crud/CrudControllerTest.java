/*
 * Tests the CRUD endpoints under PATH and the incoming-request log, through MockMvc as a mock user
 * with CSRF tokens on the writing calls. The first test runs one configuration through create,
 * list, read, replace, duplicate create and delete. It checks the stored state through the
 * repository and the EntityManager, not only through the responses. The second test calls
 * TypedController, which only this context registers, and then reads back the MessageLog row
 * written for that request.
 */
package fi.valnotia.basics.spring.http.crud;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import fi.valnotia.TestApplication;
import fi.valnotia.ai.spring.skill.mock.LlmMockSkillConfigurationRepository;
import fi.valnotia.ai.spring.skill.mock.entity.LlmMockSkillConfiguration;
import fi.valnotia.basics.spring.http.MessageType;
import fi.valnotia.basics.spring.log.entity.MessageLog;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.http.MediaType;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * The CRUD endpoints of a {@link CrudController} (LlmMockSkillConfigurationController) and the
 * incoming-request log that HttpLoggerFilter writes on the way.
 */
@SpringBootTest(classes = {TestApplication.class, CrudControllerTest.TypedController.class})
@AutoConfigureMockMvc
@WithMockUser
class CrudControllerTest {

    private static final String PATH = "/llm-mock-skill-configuration";

    // Listed in the SpringBootTest classes, so it is a bean only in this test's context; its
    // MessageType value is what the log test expects to find on the log row.
    @RestController
    static class TypedController {

        @MessageType("TypedRequest")
        @GetMapping("/crud-controller-test/{value}")
        public String typed(@PathVariable("value") String value) {
            return "typed:" + value;
        }
    }

    @Autowired
    MockMvc mockMvc;

    @Autowired
    LlmMockSkillConfigurationRepository repository;

    @PersistenceContext
    EntityManager em;

    @Test
    void createReadReplaceAndDelete() throws Exception {
        // A random suffix makes the skill name unique, so rows left by other tests in the same
        // database cannot match findBySkillName or the jsonPath filter.
        String skill = "skill-" + UUID.randomUUID();

        mockMvc.perform(post(PATH).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"skillName\":\"%s\",\"enabled\":true,\"prompt\":\"Hi\",\"model\":\"m1\"}".formatted(skill)))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.skillName").value(skill));
        // The id is taken from the stored entity, and every later path is built from it.
        long id = idOf(repository.findBySkillName(skill).orElseThrow());

        mockMvc.perform(get(PATH)).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.skillName == '%s')]".formatted(skill)).exists());
        mockMvc.perform(get(PATH + "/" + id)).andExpect(status().isOk())
                .andExpect(jsonPath("$.prompt").value("Hi"));

        // A PUT with the existing id replaces the enabled flag, prompt and model.
        mockMvc.perform(put(PATH + "/" + id).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"skillName\":\"%s\",\"enabled\":false,\"prompt\":\"Bye\",\"model\":\"m2\"}".formatted(skill)))
                .andExpect(status().isOk());
        LlmMockSkillConfiguration replaced = repository.findBySkillName(skill).orElseThrow();
        // The same id after the PUT shows that the row was replaced in place, not stored as a
        // second row.
        assertThat(idOf(replaced)).isEqualTo(id);
        assertThat(replaced.isEnabled()).isFalse();
        assertThat(replaced.getPrompt()).contains("Bye");
        // A POST that carries the id of an existing row must answer 409 Conflict instead of
        // overwriting that row.
        mockMvc.perform(post(PATH).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":%d,\"skillName\":\"%s\",\"enabled\":true,\"prompt\":\"Hi\",\"model\":\"m1\"}".formatted(id, skill)))
                .andExpect(status().isConflict());

        mockMvc.perform(delete(PATH + "/" + id).with(csrf())).andExpect(status().isNoContent());
        // After the delete, both GET and PUT answer 404, so a PUT never creates a missing row.
        mockMvc.perform(get(PATH + "/" + id)).andExpect(status().isNotFound());
        mockMvc.perform(put(PATH + "/" + id).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"skillName\":\"%s\",\"enabled\":true,\"prompt\":\"Hi\",\"model\":\"m1\"}".formatted(skill)))
                .andExpect(status().isNotFound());
    }

    @Test
    void incomingRequestIsLoggedUnderItsHandlersMessageType() throws Exception {
        String value = UUID.randomUUID().toString();

        // The request passes through the filter chain, so it is logged like any other incoming
        // request.
        mockMvc.perform(get("/crud-controller-test/" + value)).andExpect(status().isOk());

        // The URI holds a fresh UUID, so the only row that can match is the one this request
        // wrote.
        List<MessageLog> logs = em.createQuery("SELECT m FROM MessageLog m WHERE m.uri = :uri", MessageLog.class)
                .setParameter("uri", "/crud-controller-test/" + value)
                .getResultList();
        assertThat(logs).singleElement().satisfies(log -> {
            assertThat(log.getMessageType()).isEqualTo("TypedRequest");
            assertThat(log.getStatusCode()).isEqualTo(200);
            // The logged response body is stored gzip-compressed and is unpacked before it is
            // compared.
            assertThat(gunzip(log.getResponseMessage())).isEqualTo("typed:" + value);
        });
    }

    private long idOf(LlmMockSkillConfiguration configuration) {
        // getIdentifier returns Object; the cast throws ClassCastException if the entity's
        // identifier is not a Long.
        return (Long) em.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(configuration);
    }

    private static String gunzip(byte[] data) throws IOException {
        // The GZIPInputStream reads the whole byte array and is closed by try-with-resources; the
        // bytes are then decoded as UTF-8.
        try (var in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
