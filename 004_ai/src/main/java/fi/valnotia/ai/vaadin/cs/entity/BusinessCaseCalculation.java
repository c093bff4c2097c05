/*
 * JPA entity that stores one calculation result as text compressed with GzipUtils, together with
 * its creation time and the feedback rows that point to it. The text is compressed once in the
 * constructor and decompressed on each getData call.
 */
package fi.valnotia.ai.vaadin.cs.entity;

import fi.valnotia.utils.GzipUtils;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

@Entity
@Table(name = "business_case_calculation")
public class BusinessCaseCalculation {
    @Id
    @GeneratedValue(strategy= GenerationType.IDENTITY)
    private Long id;

    @Column(name = "data")
    private byte[] data;

    @Column(name = "creation_time", nullable = false)
    private LocalDateTime creationTime;

    /**
     * Owned by the businessCaseCalculation field of BusinessCaseFeedback and loaded together with
     * the calculation; only detach cascades, so feedback rows are saved and removed on their own.
     */
    @OneToMany(mappedBy="businessCaseCalculation", cascade = CascadeType.DETACH, fetch=FetchType.EAGER)
    private List<BusinessCaseFeedback> feedback = new ArrayList<>();

    /**
     * No-argument constructor for JPA; it leaves data and creationTime null.
     */
    public BusinessCaseCalculation() {}

    public BusinessCaseCalculation(String data) {
        this.creationTime = LocalDateTime.now();
        this.data = compressData(data);
    }

    public Long getId() {
        return id;
    }

    /**
     * Decompresses the stored bytes on every call; the resulting string is not kept.
     */
    public String getData() {
        return readCompressed(data);
    }

    public LocalDateTime getCreationTime() {
        return creationTime;
    }

    public List<BusinessCaseFeedback> getFeedback() {
        return feedback;
    }

    private static byte[] compressData(String textData) {
        return GzipUtils.zip(textData, StandardCharsets.UTF_8);
    }

    private static String readCompressed(byte[] data) {
        return GzipUtils.unzip(data, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        // Includes the full decompressed text.
        return "BusinessCaseCalculation [id=" + id + ", data=" + getData() + ", creationTime=" + creationTime + "]";
    }

}
