package fi.valnotia.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import fi.valnotia.utils.collection.ExpiringMap;

class ExpiringMapTest {

	@Test
	void entriesExpireAfterTheirTimeToLive() throws InterruptedException {
		ExpiringMap<String, String> map = new ExpiringMap<>(Duration.ofMillis(100));
		map.put("a", "1");
		assertEquals("1", map.get("a"));
		assertEquals("1", map.getOrLoad("a", () -> "loaded"));
		Thread.sleep(150);
		assertNull(map.get("a"));
		assertEquals("loaded", map.getOrLoad("a", () -> "loaded"));
		Thread.sleep(150);
		assertEquals("computed", map.computeIfAbsent("a", k -> "computed"));
	}

	@Test
	void maxSizeDropsTheOldestEntries() throws InterruptedException {
		ExpiringMap<String, Integer> map = new ExpiringMap<>(Duration.ofMinutes(1), 2);
		map.put("a", 1);
		Thread.sleep(2);
		map.put("b", 2);
		Thread.sleep(2);
		map.put("c", 3);
		assertNull(map.get("a"));
		assertEquals(2, map.get("b"));
		assertEquals(3, map.computeIfAbsent("c", k -> 99));
	}
}
