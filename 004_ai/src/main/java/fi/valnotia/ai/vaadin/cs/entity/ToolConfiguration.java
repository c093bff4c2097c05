/*
 * Stores the settings for one named tool: a link to a system message, a list of key-value
 * parameters and a list of questions. Both lists are eagerly loaded and cascade with this entity,
 * and with orphan removal a child taken out of a list is deleted when the change is flushed.
 * Parameters are read and written by key through getParameter, setParameter and removeParameter.
 * preSave should run before saving so that every child points back to this configuration.
 */
package fi.valnotia.ai.vaadin.cs.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

@Entity
@Table(name = "tool_configuration")
public class ToolConfiguration {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(name = "tool_name", nullable = false)
    private String toolName;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "system_message_id")
    private SystemMessage systemMessage;

    /**
     * The child side owns the foreign key through its toolConfiguration field, so each child must
     * reference this object for its row to be linked; preSave enforces that.
     */
    @OneToMany(mappedBy = "toolConfiguration", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    private List<ToolParameter> parameters;

    @OneToMany(mappedBy = "toolConfiguration", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    private List<ToolQuestion> questions;

    public ToolConfiguration() {
    }

    /**
     * Only this constructor creates the lists. With the no-argument constructor they stay null
     * until set or loaded, and the parameter and question helpers would fail on them.
     */
    public ToolConfiguration(String toolName) {
        this.toolName = toolName;
        this.parameters = new ArrayList<>();
        this.questions = new ArrayList<>();
    }

    public long getId() {
        return id;
    }

    public String getToolName() {
        return toolName;
    }

    public void setToolName(String toolName) {
        this.toolName = toolName;
    }

    public SystemMessage getSystemMessage() {
        return systemMessage;
    }

    public void setSystemMessage(SystemMessage systemMessage) {
        this.systemMessage = systemMessage;
    }

    public List<ToolParameter> getToolParameters() {
        return parameters;
    }

    public void setToolParameters(List<ToolParameter> parameters) {
        this.parameters = parameters;
    }

    /**
     * Keys are compared with equals and the first match wins, so a duplicate key shadows any later
     * entries with the same key.
     */
    private Optional<ToolParameter> getToolParameter(String key) {
        return parameters.stream().filter(param -> param.getKey().equals(key)).findFirst();
    }

    public Optional<String> getParameter(String key) {
        return getToolParameter(key).map(ToolParameter::getValue);
    }

    /**
     * A null value removes the key. Otherwise an existing entry is updated in place, and a new key
     * appends a parameter that is already linked to this configuration.
     */
    public void setParameter(String key, String value) {
        if (value == null) {
            removeParameter(key);
        } else {
            getToolParameter(key).ifPresentOrElse(p -> p.setValue(value),
                    () -> parameters.add(new ToolParameter(this, key, value)));
        }
    }

    public void removeParameter(String key) {
        getToolParameter(key).ifPresent(parameters::remove);
    }

    public List<ToolQuestion> getQuestions() {
        return questions;
    }

    public void setQuestions(List<ToolQuestion> questions) {
        this.questions = questions;
    }

    public void addQuestion(String header, String content, SystemMessage systemMessage) {
        questions.add(new ToolQuestion(this, header, content, systemMessage, true));
    }

    public void addQuestion(String header, String content) {
        questions.add(new ToolQuestion(this, header, content));
    }

    public void removeQuestion(ToolQuestion question) {
        questions.remove(question);
    }

    public void removeQuestion(long id) {
        questions.stream().filter(q -> q.getId() == id).findFirst().ifPresent(questions::remove);
    }

    /**
     * Re-points every parameter and question at this instance. This covers lists passed in through
     * the setters, whose children may reference another configuration or none.
     */
    public void preSave() {
        parameters.forEach(p -> p.setToolConfiguration(this));
        questions.forEach(q -> q.setToolConfiguration(this));
    }

    @Override
    public String toString() {
        return "ToolConfiguration [id=" + id + ", toolName=" + toolName + ", systemMessage=" + systemMessage + "]";
    }
}
