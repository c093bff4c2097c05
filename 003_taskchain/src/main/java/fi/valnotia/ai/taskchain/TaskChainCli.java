package fi.valnotia.ai.taskchain;

import fi.valnotia.ai.taskchain.model.TaskChain;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.beryx.textio.TextIO;
import org.beryx.textio.TextIoFactory;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Profile;

/**
 * The task-chain CLI: {@code TaskChainCli <chain.yaml> [output dir] [--spring.setting=value ...]}.
 * Opens 001's beans without a web server and runs the chain in the terminal through
 * CliInputOutputProvider. Settings come from application-cli.yml. Only this start switches the
 * "cli" profile on, so the web app's scan of fi.valnotia passes this class by.
 */
@Profile("cli")
@SpringBootApplication(scanBasePackages = "fi.valnotia")
@AutoConfigurationPackage(basePackages = "fi.valnotia")
public class TaskChainCli {

	public static void main(String[] args) throws Exception {
		TextIO textIo = TextIoFactory.getTextIO();
		try (ConfigurableApplicationContext context = new SpringApplicationBuilder(TaskChainCli.class)
				.profiles("cli")
				.web(WebApplicationType.NONE)
				.run(args);
			 Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
			String outputDir = args.length > 1 && !args[1].startsWith("--") ? args[1] : null;
			context.getBean(TaskChainRunner.class).run(TaskChain.parse(reader), new CliInputOutputProvider(textIo, outputDir));
		} finally {
			textIo.dispose();
		}
		// The execute step's worker threads would keep the JVM up for another minute.
		System.exit(0);
	}
}
