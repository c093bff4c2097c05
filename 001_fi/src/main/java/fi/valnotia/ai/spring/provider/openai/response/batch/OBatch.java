/*
 * Maps a batch job object from the OpenAI Batch API onto nested records whose component names
 * match the JSON keys, so no renaming annotations are needed. The outer record holds file ids,
 * status and stage timestamps; nested records hold line errors, request counts, token usage and
 * metadata.
 */
package fi.valnotia.ai.spring.provider.openai.response.batch;

import java.util.List;

/**
 * Stage timestamps are boxed Long so a stage not yet reached can stay null; only created_at is a
 * primitive long.
 */
public record OBatch(

    String id,
    String object,
    String endpoint,
    String model,
    OBatchErrors errors,
    String input_file_id,
    String completion_window,
    String status,
    String output_file_id,
    String error_file_id,
    long created_at,
    Long in_progress_at,
    Long expires_at,
    Long finalizing_at,
    Long completed_at,
    Long failed_at,
    Long expired_at,
    Long cancelling_at,
    Long cancelled_at,
    ORequestCounts request_counts,
    OUsage usage,
    OBatchMetadata metadata

) {

  public record OBatchErrors(

      List<OBatchErrorData> data,
      String object

  ) {

    public record OBatchErrorData(

        String code,
        Integer line,
        String message,
        String param

    ) {
    }

  }

  public record ORequestCounts(

      int total,
      int completed,
      int failed

  ) {
  }

  public record OUsage(

      int input_tokens,
      OInputTokensDetails input_tokens_details,
      int output_tokens,
      OOutputTokensDetails output_tokens_details,
      int total_tokens

  ) {

    public record OInputTokensDetails(

        int cached_tokens

    ) {
    }

    public record OOutputTokensDetails(

        int reasoning_tokens

    ) {
    }

  }

  public record OBatchMetadata(

      String customer_id,
      String batch_description

  ) {
  }

}
