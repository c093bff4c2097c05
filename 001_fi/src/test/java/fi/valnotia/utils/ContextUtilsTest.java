package fi.valnotia.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fi.valnotia.utils.ContextUtils.Context;
import fi.valnotia.utils.ContextUtils.ContextCloser;
import fi.valnotia.utils.attribute.ContextAttribute;
import fi.valnotia.utils.attribute.TypedAttribute.ValueRestorer;

class ContextUtilsTest {

	private static final ContextAttribute<String> NAME = new ContextAttribute<>("ContextUtilsTest.name", String.class);

	private ExecutorService pool;

	@BeforeEach
	void setUp() {
		pool = Executors.newSingleThreadExecutor();
	}

	@AfterEach
	void tearDown() {
		pool.shutdownNow();
	}

	@Test
	void ensureContextIsReentrantAndInstallsCapturedContextUntilClosed() {
		assertNull(ContextUtils.getContext());
		try (ContextCloser outer = ContextUtils.ensureContext()) {
			Context context = ContextUtils.getContext();
			assertNotNull(context);
			try (ContextCloser inner = ContextUtils.ensureContext()) {
				assertSame(context, ContextUtils.getContext());
			}
			// The inner closer leaves the outer context in place
			assertSame(context, ContextUtils.getContext());

			Context other = new Context();
			try (ContextCloser o = ContextUtils.ensureContext(other)) {
				assertSame(other, ContextUtils.getContext());
			}
			assertSame(context, ContextUtils.getContext());
		}
		assertNull(ContextUtils.getContext());
	}

	@Test
	void attributeValuesFollowTheContextAcrossThreads() throws Exception {
		Executor executor = ContextUtils.makeContextAware(pool);
		try (ContextCloser c = ContextUtils.ensureContext()) {
			NAME.set("first");
			try (ValueRestorer<String> r = NAME.setForScope("second")) {
				assertEquals("second", NAME.getOrThrow());
				CompletableFuture<String> seen = CompletableFuture.supplyAsync(() -> NAME.getOrThrow(), executor);
				assertEquals("second", seen.get());
			}
			assertEquals("first", NAME.getOrThrow());
			assertTrue(ContextUtils.getContext().getAttributes().contains(NAME));
		}
		// The pool thread gives the captured context back: a task submitted outside it sees no value
		CompletableFuture<Optional<String>> outside = CompletableFuture.supplyAsync(NAME::get, executor);
		assertEquals(Optional.empty(), outside.get());
		assertThrows(NoSuchElementException.class, NAME::getOrThrow);
	}

	@Test
	void computeIfAbsentRunsOncePerContext() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		Executor executor = ContextUtils.makeContextAware(pool);
		try (ContextCloser c = ContextUtils.ensureContext()) {
			assertEquals("v1", NAME.computeIfAbsent(() -> "v" + calls.incrementAndGet()));
			CompletableFuture<String> other = CompletableFuture.supplyAsync(
					() -> NAME.computeIfAbsent(() -> "v" + calls.incrementAndGet()), executor);
			assertEquals("v1", other.get());
			assertEquals("v1", ContextUtils.computeIfAbsent(NAME.name(), String.class, () -> "unused"));
		}
		try (ContextCloser c = ContextUtils.ensureContext()) {
			assertEquals("v2", NAME.computeIfAbsent(() -> "v" + calls.incrementAndGet()));
		}
		assertEquals(2, calls.get());
	}
}
