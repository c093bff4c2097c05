package fi.valnotia.ai.taskchain;

import fi.valnotia.TaskChainTestApplication;
import fi.valnotia.ai.taskchain.model.Step;
import fi.valnotia.ai.taskchain.model.StepState;
import fi.valnotia.ai.taskchain.model.TaskChain;
import fi.valnotia.ai.taskchain.model.Value;
import fi.valnotia.ai.taskchain.model.value.StringValue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Runs chains through TaskChainRunner with scripted inputs. The llm and embedding steps call the
 * stand-in server (stubs/server) on localhost:8089; the embeddings are stored in PostgreSQL.
 */
@SpringBootTest(classes = TaskChainTestApplication.class)
class TaskChainRunnerTest {

	@Autowired
	TaskChainRunner runner;

	@TempDir
	Path dir;

	/** Answers input steps by step id and records what the chain prints. */
	static class ScriptedInputOutputProvider extends AbstractInputOutputProvider {
		final Map<String, Value> answers;
		final List<String> printed = new ArrayList<>();
		final StringBuilder streamed = new StringBuilder();

		ScriptedInputOutputProvider(Path outputDir, Map<String, Value> answers) {
			this.outputDir = outputDir;
			this.answers = answers;
		}

		@Override
		public Future<Value> getInput(StepState state) {
			return CompletableFuture.completedFuture(toValue(state.getStep(), answers.get(state.getStep().id())));
		}

		@Override
		public void print(Step step, String value) {
			printed.add(value);
		}

		@Override
		public void stream(Step step, String value) {
			streamed.append(value);
		}

		@Override
		public void streamCompleted(Step step) {
		}
	}

	private ScriptedInputOutputProvider run(String chain, Path outputDir, Map<String, Value> answers) throws Exception {
		ScriptedInputOutputProvider io = new ScriptedInputOutputProvider(outputDir, answers);
		runner.run(TaskChain.parse(chain), io);
		return io;
	}

	private ScriptedInputOutputProvider runAllSteps(Path zip, String dataset) throws Exception {
		try (var reader = new InputStreamReader(getClass().getResourceAsStream("/task-chain/all-steps.yml"), StandardCharsets.UTF_8)) {
			ScriptedInputOutputProvider io = new ScriptedInputOutputProvider(dir.resolve("out"), Map.of(
					"who", new StringValue("Alice"),
					"archive", new StringValue(zip.toString()),
					"dataset", new StringValue(dataset)));
			runner.run(TaskChain.parse(reader), io);
			return io;
		}
	}

	@Test
	void everyStepTypeRuns() throws Exception {
		Path zip = dir.resolve("docs.zip");
		try (var out = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (var e : Map.of("a.txt", "first", "notes.md", "skipped", "sub/b.txt", "second").entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
				out.putNextEntry(new ZipEntry(e.getKey()));
				out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		String dataset = "taskchain-test-" + UUID.randomUUID();

		List<String> printed = runAllSteps(zip, dataset).printed;

		// input + print: ${id} and ${id::name} are replaced, an unknown reference stays; the next
		// print without a value prints the previous result
		assertThat(printed.subList(0, 2)).containsExactly("Hello Alice, docs.zip ${nope}", "Hello Alice, docs.zip ${nope}");
		// decompress keeps only *.txt; for_each binds the item and its index
		assertThat(printed.subList(2, 4)).containsExactly("0: a.txt = first", "1: b.txt = second");
		// execute pipes each file through tr; join puts the separator between them
		assertThat(printed.get(4)).isEqualTo("FIRST | SECOND");
		// java: ExampleJavaStep gets the joined text as its implicit value
		assertThat(printed.get(5)).contains("value -> FIRST | SECOND", "class -> ExampleJavaStep");
		// llm chat and completion answer through the stand-in; the chat step's loop_variable sends each file in a request of its own
		assertThat(printed.get(6)).contains("Say hello to Alice from first");
		assertThat(printed.get(7)).contains("Say hello to Alice from second");
		assertThat(printed.get(8)).contains("Continue the story of Alice");
		// output: the Ordinal tag numbers the files, append mode adds both items to one file
		Path out = dir.resolve("out");
		assertThat(out.resolve("part-0.txt")).hasContent("first");
		assertThat(out.resolve("part-1.txt")).hasContent("second");
		assertThat(out.resolve("all.txt")).hasContent("firstsecond");

		// the embeddings created in a run are matched from the next run on (a run reads a dataset once)
		List<String> again = runAllSteps(zip, dataset).printed;
		assertThat(again).hasSize(10);
		assertThat(again.get(9)).isEqualTo("The cat sleeps on the warm windowsill.");
		assertThat(out.resolve("all.txt")).hasContent("firstsecondfirstsecond");
	}

	@Test
	void executeStopsAtItsTimeout() {
		String chain = """
				steps:
				  - type: execute
				    command: [sleep, "5"]
				    timeout: 300ms
				""";
		long start = System.nanoTime();
		assertThatThrownBy(() -> run(chain, dir, Map.of()))
				.isInstanceOf(TaskChainException.class)
				.hasMessage("Command execution timed out");
		assertThat(System.nanoTime() - start).isLessThan(4_000_000_000L);
	}

	@Test
	void nameOfUnnamedValueStaysAsText() throws Exception {
		String chain = """
				steps:
				  - id: who
				    type: input
				    input_type: text
				  - type: print
				    value: "Hi ${who}, ${who::name}"
				""";
		assertThat(run(chain, dir, Map.of("who", new StringValue("Alice"))).printed).containsExactly("Hi Alice, ${who::name}");
	}

	@Test
	void executeWithMuchErrorOutputFinishes() throws Exception {
		String chain = """
				steps:
				  - id: noisy
				    type: execute
				    command: [sh, -c, "head -c 200000 /dev/zero >&2; echo ok"]
				    timeout: 3s
				  - type: print
				    value: "${noisy}"
				""";
		assertThat(run(chain, dir, Map.of()).printed).containsExactly("ok\n");
	}
}
