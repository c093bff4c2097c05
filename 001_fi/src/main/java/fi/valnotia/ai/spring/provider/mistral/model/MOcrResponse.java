/*
 * Maps one OCR reply: its pages, model name, optional document annotation and usage info, read
 * from snake_case fields.
 */
package fi.valnotia.ai.spring.provider.mistral.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record MOcrResponse(List<MOcrPage> pages, String model, @JsonProperty("document_annotation") Object documentAnnotation, @JsonProperty("usage_info") MUsageInfo usageInfo) {}
