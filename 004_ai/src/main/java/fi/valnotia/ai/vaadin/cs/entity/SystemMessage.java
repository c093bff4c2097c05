/*
 * Stores a titled system message text in system_message, with both title and content editable.
 */
package fi.valnotia.ai.vaadin.cs.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A titled system message that tools and question bubbles can refer to.
 */
@Entity
@Table(name = "system_message")
public class SystemMessage {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A plain column, unlike content, which is a text column for long messages.
     */
    @Column(name = "title")
    private String title;

    @Column(name = "content", columnDefinition = "text")
    private String content;

    /**
     * The only constructor; title and content are filled in through the setters or by JPA.
     */
    public SystemMessage() {
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        // Leaves out the content, which can be long.
        return "SystemMessage [id=" + id + ", title=" + title + "]";
    }
}
