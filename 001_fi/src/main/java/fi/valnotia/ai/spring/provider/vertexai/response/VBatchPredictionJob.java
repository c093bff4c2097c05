/*
 * Maps a batch prediction job: its input URIs, output directory, state, error and completion
 * counts. getId takes the job id from the resource name.
 */
package fi.valnotia.ai.spring.provider.vertexai.response;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDateTime;
import java.util.List;

public record VBatchPredictionJob(
    String name,
    String displayName,
    String model,
    JsonNode modelParameters,
    InputConfig inputConfig,
    OutputInfo outputInfo,
    JobState state,
    VStatus error,
    CompletionStats completionStats,
    LocalDateTime createTime,
    LocalDateTime startTime,
    LocalDateTime endTime,
    LocalDateTime updateTime) {

  /**
   * Returns the text after the last slash, so "a/b/123" gives "123". Returns null when name is
   * null or has no slash. A trailing slash gives an empty string.
   */
  public String getId() {
    if (this.name == null) return null;
    int idx = this.name.lastIndexOf('/');
    return idx >= 0 ? this.name.substring(idx + 1) : null;
  }

  public record InputConfig(
      GcsSource gcsSource) {

    public record GcsSource(
        List<String> uris) {

    }
  }

  public record OutputInfo(
      String gcsOutputDirectory) {

  }

  public enum JobState {
    JOB_STATE_UNSPECIFIED,
    JOB_STATE_QUEUED,
    JOB_STATE_PENDING,
    JOB_STATE_RUNNING,
    JOB_STATE_SUCCEEDED,
    JOB_STATE_FAILED,
    JOB_STATE_CANCELLING,
    JOB_STATE_CANCELLED,
    JOB_STATE_PAUSED,
    JOB_STATE_EXPIRED,
    JOB_STATE_UPDATING,
    JOB_STATE_PARTIALLY_SUCCEEDED
  }

  /**
   * Every count is a string, so callers must parse it before doing arithmetic.
   */
  public record CompletionStats(
      String successfulCount,
      String failedCount,
      String incompleteCount,
      String successfulForecastPointCount) {

  }

  /**
   * code is a primitive int, so it reads 0 when the JSON leaves it out.
   */
  public record VStatus(
      int code,
      String message) {

  }

}
