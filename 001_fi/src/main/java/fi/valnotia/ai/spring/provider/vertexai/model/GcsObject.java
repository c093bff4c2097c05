/*
 * Holds the fields of one listed storage object. size is kept as text.
 */
package fi.valnotia.ai.spring.provider.vertexai.model;

import java.time.LocalDateTime;

public record GcsObject(
    String name,
    String bucket,
    String contentType,
    String size,
    LocalDateTime timeCreated) {

}
