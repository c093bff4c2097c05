/*
 * Runs an external command and returns what it writes to standard output, gzip-compressed, as one
 * list element per run. If an input list is given, the command runs once per item with that item
 * fed to its standard input; otherwise it runs once with no input. Each run reads the process
 * output on a pooled thread while the calling thread writes standard input, so a process that
 * fills its output pipe before it has read all of its input cannot deadlock the step. Standard
 * error is discarded. A non-zero exit code, a timeout or an I/O error aborts the whole step with
 * TaskChainException, and outputs from earlier runs are dropped.
 */
package fi.valnotia.ai.taskchain.step;

import fi.valnotia.ai.spring.util.DurationUtils;
import fi.valnotia.ai.taskchain.TaskChainException;
import fi.valnotia.ai.taskchain.model.StepState;
import fi.valnotia.ai.taskchain.model.Value;
import fi.valnotia.ai.taskchain.model.value.GzipValue;
import fi.valnotia.ai.taskchain.model.value.ListValue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPOutputStream;

import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.springframework.stereotype.Component;

@Component
public class ExecuteStepRunner implements StepRunner {
    /**
     * A cached pool shared by every instance; each run submits one reader task, and threads are
     * created whenever none are idle.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private static final String PARAM_COMMAND = "command";
    private static final String PARAM_INPUT = "input";
    private static final String PARAM_TIMEOUT = "timeout";

    @Override
    public Value run(StepState parameters) {
        List<String> command = parameters.expectParameter(PARAM_COMMAND)
                .asList().stream()
                .map(Value::asString)
                .toList();
        List<Value> inputs = parameters.acceptParameter(PARAM_INPUT).map(Value::asList).orElse(null);
        // The timeout defaults to 10 seconds and is applied twice, first to the wait for the
        // process to exit and then to the wait for the reader's result, so one run can last up to
        // about twice this long.
        Duration timeout = parameters.acceptParameter(PARAM_TIMEOUT).map(Value::asString).map(DurationUtils::parseDurationWithUnit).orElse(Duration.ofSeconds(10));

        // Without an input list the command runs once; with an empty list it never runs and the
        // step returns an empty list. For example, three inputs give three runs and three outputs
        // in the same order.
        int runs = inputs == null ? 1 : inputs.size();
        List<Value> outputs = new ArrayList<>(runs);

        for (int i = 0; i < runs; i++) {
            // Each item's stream is opened just before its run and is closed by the
            // try-with-resources in execute.
            Optional<InputStream> stdin = Optional.ofNullable(inputs != null ? inputs.get(i).asInputStream() : null);

            outputs.add(execute(command, stdin, timeout));
        }

        return new ListValue(outputs);
    }

    private static Value execute(List<String> command, Optional<InputStream> stdin, Duration timeout) {
        // try-with-resources accepts a null resource, so a run without input closes nothing here.
        try (var in = stdin.orElse(null)) {
            ProcessBuilder builder = new ProcessBuilder();

            builder.command(command);
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);

            Process process = builder.start();

            // The reader is started before standard input is written; writing first could block
            // while the process waits for its output to be drained.
            Future<Value> future = EXECUTOR.submit(() -> readResult(process.getInputStream()));

            if (stdin.isPresent()) {
                // Closing the process's standard input sends end-of-file; without it, a command
                // that reads until end of input would hang until the timeout.
                try (var out = new BufferedOutputStream(process.getOutputStream())) {
                    IOUtils.copy(stdin.get(), out);
                }
            }

            if (process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                if (process.exitValue() == 0) {
                    return future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
                } else {
                    throw new TaskChainException("Command execution resulted in an error");
                }
            } else {
                // destroy only asks the process to end; the reader task keeps running until the
                // output pipe closes.
                process.destroy();
                throw new TaskChainException("Command execution timed out");
            }
        } catch (IOException | TimeoutException | ExecutionException e) {
            throw new TaskChainException("Failed executing a command", e);
        } catch (InterruptedException e) {
            throw new TaskChainException("Interrupted while executing a command", e);
        }
    }

    /**
     * Collects the entire standard output in memory as gzip bytes. The GZIPOutputStream must be
     * closed, here by the try block, before toByteArray so that the gzip trailer has been written.
     */
    private static Value readResult(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        try (var out = new GZIPOutputStream(bout);
             var in = new BufferedInputStream(inputStream)) {
            IOUtils.copy(in, out);
        }

        return new GzipValue(bout.toByteArray());
    }
}
