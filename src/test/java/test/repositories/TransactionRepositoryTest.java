/*
 * Runs the repository against the container's database: insert, find, getter-based search, update,
 * delete, and unit-of-work commit and rollback. Rows stay in the table after the tests, so
 * assertions rely on fresh IDs or a random description rather than on an empty table.
 */
package test.repositories;

import static org.junit.Assert.*;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.revenj.Revenj;
import org.revenj.extensibility.Container;
import org.revenj.patterns.Generic;
import org.revenj.patterns.PersistableRepository;
import org.revenj.patterns.Specification;
import org.revenj.patterns.UnitOfWork;

import test.Transaction;

public class TransactionRepositoryTest {

	private static Container container;
	private static PersistableRepository<Transaction> repository;

	@BeforeClass
	public static void setup() throws IOException {
		container = Revenj.setup();
		repository = new Generic<PersistableRepository<Transaction>>(){}.resolve(container);
	}

	@AfterClass
	public static void close() throws Exception {
		container.close();
	}

	/**
	 * Fixed values with in at scale 2, a null out and rate 1.1, which the round-trip assertions
	 * compare against.
	 */
	private static Transaction create(String description) {
		return new Transaction(OffsetDateTime.parse("2026-12-01T10:30:00+02:00"), new BigDecimal("12.50"), null, description, 1.1);
	}

	@Test
	public void insertAssignsIdsAndFindReadsThemBack() throws IOException {
		Transaction first = create("coffee");
		Transaction second = create("tea");
		String[] uris = repository.insert(Arrays.asList(first, second));
		assertTrue(first.getID() > 0);
		assertEquals(first.getID() + 1, second.getID());
		assertArrayEquals(new String[] { Long.toString(first.getID()), Long.toString(second.getID()) }, uris);
		Transaction found = repository.find(uris[1]).get();
		assertEquals(second.getAt().toInstant(), found.getAt().toInstant());
		assertEquals(second.getIn(), found.getIn());
		assertNull(found.getOut());
		assertEquals("tea", found.getDescription());
		assertEquals(1.1, found.getExchangeRate(), 0);
	}

	@Test
	public void searchFiltersOnGetters() throws IOException {
		String description = UUID.randomUUID().toString();
		Transaction match = create(description);
		repository.insert(Arrays.asList(match, create("other")));
		Specification<Transaction> filter = t -> t.getDescription().equals(description);
		List<Transaction> queried = repository.query(filter).list();
		assertEquals(1, queried.size());
		assertEquals(match.getURI(), queried.get(0).getURI());
		assertEquals(queried.get(0).getURI(), repository.search(filter).get(0).getURI());
		assertEquals(1, repository.count(filter));
		assertTrue(repository.exists(filter));
		assertTrue(repository.find(Arrays.asList("999999999999")).isEmpty());
	}

	@Test
	public void updateAndDeleteChangeTheRow() throws IOException {
		String uri = repository.insert(create("before"));
		Transaction found = repository.find(uri).get();
		found.setDescription("after").setIn(null).setOut(new BigDecimal("3.10"));
		repository.update(found);
		Transaction updated = repository.find(uri).get();
		assertEquals("after", updated.getDescription());
		assertNull(updated.getIn());
		assertEquals(new BigDecimal("3.10"), updated.getOut());
		repository.delete(updated);
		assertFalse(repository.find(uri).isPresent());
	}

	@Test
	public void unitOfWorkCommitsOrRollsBack() throws IOException {
		Transaction rolledBack = create("rolled back");
		Transaction committed = create("committed");
		try (UnitOfWork uow = container.resolve(UnitOfWork.class)) {
			uow.create(rolledBack);
			assertTrue(uow.find(Transaction.class, rolledBack.getURI()).isPresent());
			uow.rollback();
			uow.create(committed);
			uow.commit();
		}
		assertFalse(repository.find(rolledBack.getURI()).isPresent());
		assertTrue(repository.find(committed.getURI()).isPresent());
	}
}
