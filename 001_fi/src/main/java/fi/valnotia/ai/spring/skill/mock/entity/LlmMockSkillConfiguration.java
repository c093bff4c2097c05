/*
 * JPA entity for one mock skill's settings: name, enabled flag, optional prompt and model name,
 * stored as columns of one table. The model name is kept as a plain string and turned into a Model
 * object only on the first getModel call, then cached in a field that is neither persisted nor
 * serialized.
 */
package fi.valnotia.ai.spring.skill.mock.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.model.Model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.Optional;

@Entity
@Table(name = "llm_mock_skill_configuration")
public class LlmMockSkillConfiguration {

    /**
     * Stays 0 until the database assigns an identity on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(name = "skill_name")
    private String skillName;

    @Column(name = "enabled")
    private boolean enabled;

    @Column(name = "prompt")
    private String prompt;

    /**
     * The JSON carries the model as it is written, so a body read from the API can be sent back.
     */
    @JsonProperty
    @Column(name = "model")
    private String model;

    /**
     * Cache for getModel; rebuilt after each load because JPA skips transient fields.
     */
    @Transient
    private Model<ChatApi> chatModel;

    public LlmMockSkillConfiguration() {
    }

    public LlmMockSkillConfiguration(String skillName, boolean enabled, String prompt, String model) {
        this.skillName = skillName;
        this.enabled = enabled;
        this.prompt = prompt;
        this.model = model;
    }

    public long getId() {
        return id;
    }

    public String getSkillName() {
        return skillName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The prompt column may be null, so callers get an empty Optional.
     */
    public Optional<String> getPrompt() {
        return Optional.ofNullable(prompt);
    }

    @JsonIgnore
    public Model<ChatApi> getModel() {
        if (chatModel == null) {
            this.chatModel = new Model<>(model);
        }
        return chatModel;
    }
}
