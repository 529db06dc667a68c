/*
 * Checks Transaction's constructor and setter guards, the negative IDs of unsaved instances and
 * its JSON form. It uses one Serialization resolved from a container that is opened before all
 * tests and closed after them.
 */
package test;

import static org.junit.Assert.*;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.revenj.Revenj;
import org.revenj.Utils;
import org.revenj.extensibility.Container;
import org.revenj.patterns.Generic;
import org.revenj.serialization.Serialization;

import com.dslplatform.json.JsonReader;
import com.dslplatform.json.JsonWriter;

public class TransactionTest {

	private static Container container;
	private static Serialization<String> serialization;

	@BeforeClass
	public static void setup() throws IOException {
		container = Revenj.setup();
		serialization = new Generic<Serialization<String>>(){}.resolve(container);
	}

	@AfterClass
	public static void close() throws Exception {
		container.close();
	}

	/**
	 * Passes only on IllegalArgumentException; any other exception propagates and fails the test.
	 */
	private static void assertRefused(Runnable action) {
		try {
			action.run();
			fail("expected IllegalArgumentException");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void guardsAndUnsavedIds() {
		OffsetDateTime at = OffsetDateTime.now();
		assertRefused(() -> new Transaction(null, null, null, "x", null));
		assertRefused(() -> new Transaction(at, null, null, null, null));
		assertRefused(() -> new Transaction(at, new BigDecimal("1.001"), null, "x", null));
		assertRefused(() -> new Transaction().setOut(new BigDecimal("0.125")));
		Transaction first = new Transaction();
		Transaction second = new Transaction(at, new BigDecimal("1.5"), null, "x", null);
		assertTrue(first.getID() < 0);
		assertEquals(first.getID() - 1, second.getID());
	}

	@Test
	public void writesFullAndMinimalJson() throws IOException {
		Transaction full = new Transaction(OffsetDateTime.parse("2026-12-01T10:30:00Z"), null, new BigDecimal("3.10"), "tea", null);
		assertEquals("{\"URI\":\"" + full.getURI() + "\",\"ID\":" + full.getID() + ",\"at\":\"2026-12-01T10:30:00Z\""
				+ ",\"in\":null,\"out\":3.10,\"description\":\"tea\",\"exchangeRate\":null}", serialization.serialize(full));
		Transaction empty = serialization.deserialize("{\"URI\":\"u\",\"ID\":0}", Transaction.class);
		JsonWriter writer = new JsonWriter();
		empty.serialize(writer, true);
		assertEquals("{\"URI\":\"u\",\"at\":\"0001-01-01T00:00:00Z\"}", writer.toString());
	}

	@Test
	public void readsObjectsArraysAndRejectsMalformedJson() throws IOException {
		Transaction read = serialization.deserialize(
				"{\"ID\":5,\"skip\":[1,{\"a\":2}],\"description\":null,\"in\":1.25}", Transaction.class);
		assertEquals(5, read.getID());
		assertEquals(Utils.MIN_DATE_TIME, read.getAt());
		assertEquals(new BigDecimal("1.25"), read.getIn());
		assertNull(read.getOut());
		assertEquals("", read.getDescription());
		@SuppressWarnings("unchecked")
		List<Transaction> items = (List<Transaction>) Transaction.deserialize(new JsonReader<>("[{\"ID\":3},null,{}]".getBytes(), null));
		assertEquals(3, items.size());
		assertEquals(3, items.get(0).getID());
		assertNull(items.get(1));
		assertEquals(0, items.get(2).getID());
		try {
			serialization.deserialize("{\"ID\":1 \"in\":2}", Transaction.class);
			fail("expected IOException");
		} catch (IOException expected) {
		}
	}
}
