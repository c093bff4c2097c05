/*
 * Stores a style text in image_style, optionally owned by a user. Only the content can be edited
 * after creation; the owner is fixed by the constructor.
 */
package fi.valnotia.ai.vaadin.cs.entity;

import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * An image style text. A style without an owner is shared by everyone.
 */
@Entity
@Table(name = "image_style")
public class ImageStyle {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "content", columnDefinition = "text")
    private String content;

    /**
     * Null marks a shared style; loaded lazily, so listing styles does not fetch their owners.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_identity_id")
    private UserIdentity userIdentity;

    /**
     * For JPA loading; leaves content and owner null.
     */
    public ImageStyle() {
    }

    /**
     * Pass null as userIdentity to create a style shared by everyone.
     */
    public ImageStyle(String content, UserIdentity userIdentity) {
        this.content = content;
        this.userIdentity = userIdentity;
    }

    public Long getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    /**
     * The only setter, so editing keeps both the id and the owner.
     */
    public void setContent(String content) {
        this.content = content;
    }

    public UserIdentity getUserIdentity() {
        return userIdentity;
    }

    @Override
    public String toString() {
        // Omits the lazy owner, so printing never touches it.
        return "ImageStyle [id=" + id + ", content=" + content + "]";
    }
}
