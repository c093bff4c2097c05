/*
 * Stores one piece of feedback text as a row of business_case_feedback, linked to the user who
 * gave it and, when it concerns one, to a business case calculation. The full constructor stamps
 * the creation time; the no-argument one exists for JPA loading. Nothing can be changed after
 * construction, as there are no setters.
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

import java.time.LocalDateTime;

/**
 * Feedback on a business case calculation, or generic feedback when no calculation is given. Only
 * id, time and text have getters, so the JSON export leaves out the user and the calculation.
 */
@Entity
@Table(name = "business_case_feedback")
public class BusinessCaseFeedback {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Null for generic feedback; loaded lazily, so reading feedback does not fetch the
     * calculation.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "business_case_calculation_id")
    private BusinessCaseCalculation businessCaseCalculation;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_identity_id")
    private UserIdentity userIdentity;

    /**
     * A text column, so the feedback length is not bound by a varchar limit.
     */
    @Column(name = "feedback", columnDefinition = "text")
    private String feedback;

    /**
     * Not nullable and only set by the full constructor, so a new entity built with the
     * no-argument constructor fails to insert.
     */
    @Column(name = "creation_time", nullable = false)
    private LocalDateTime creationTime;

    /**
     * For JPA, which fills the fields from the row; every field stays null otherwise.
     */
    public BusinessCaseFeedback() {
    }

    public BusinessCaseFeedback(BusinessCaseCalculation businessCaseCalculation, UserIdentity userIdentity, String feedback) {
        this.businessCaseCalculation = businessCaseCalculation;
        this.userIdentity = userIdentity;
        this.feedback = feedback;
        // Local server time at construction, not at persist, so a delayed save keeps the earlier
        // time.
        this.creationTime = LocalDateTime.now();
    }

    public Long getId() {
        return id;
    }

    public String getFeedback() {
        return feedback;
    }

    public LocalDateTime getCreationTime() {
        return creationTime;
    }

    @Override
    public String toString() {
        // Leaves out both lazy associations, so printing never touches them.
        return "BusinessCaseFeedback [id=" + id + ", feedback=" + feedback + ", creationTime=" + creationTime + "]";
    }
}
