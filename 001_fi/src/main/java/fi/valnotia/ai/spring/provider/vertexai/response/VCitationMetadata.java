/*
 * Maps the citations attached to a candidate. Each citation has character offsets, source details
 * and a publication date that can be turned into a LocalDate.
 */
package fi.valnotia.ai.spring.provider.vertexai.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDate;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record VCitationMetadata(
    List<VCitation> citations
) {

  @JsonIgnoreProperties(ignoreUnknown = true)
  public record VCitation(
      Integer startIndex,
      Integer endIndex,
      String uri,
      String title,
      String license,
      VCitation.VDate publicationDate) {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record VDate(
        Integer year,
        Integer month,
        Integer day
    ) {
      /**
       * A null year, month or day throws NullPointerException on unboxing. Out-of-range values
       * throw DateTimeException.
       */
      public LocalDate toLocalDate() {
        return LocalDate.of(year, month, day);
      }
    }
  }

}
