/*
 * Checks that container setup resolves the generic persistable repository to
 * TransactionRepository, and that TransactionConverter rejects a column list lacking the columns
 * it needs.
 */
package test;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.revenj.Revenj;
import org.revenj.extensibility.Container;
import org.revenj.patterns.Generic;
import org.revenj.patterns.PersistableRepository;
import org.revenj.postgres.ObjectConverter;

import test.converters.TransactionConverter;
import test.repositories.TransactionRepository;

public class ModelAspectTest {

	@Test
	public void setupResolvesRepository() throws Exception {
		try (Container container = Revenj.setup()) {
			assertTrue(new Generic<PersistableRepository<Transaction>>(){}.resolve(container) instanceof TransactionRepository);
		}
	}

	@Test
	public void converterRefusesMissingColumn() {
		List<ObjectConverter.ColumnInfo> columns = new ArrayList<>();
		String[] names = { "ID", "at", "in", "out", "description", "exchangeRate" };
		for (short i = 0; i < names.length; i++) {
			columns.add(new ObjectConverter.ColumnInfo("test", "Transaction_entity", names[i], null, null, (short) (i + 1), false, false));
		}
		try {
			new TransactionConverter(columns);
			fail("expected IOException");
		} catch (IOException e) {
			assertEquals("Unable to find 'ID' column in test Transaction. Check if DB is in sync", e.getMessage());
		}
	}
}
