/*
 * Implements the persistable repository for Transaction on PostgreSQL. Writes go to
 * "test"."Transaction", one statement per operation, by unnesting a string-encoded array of the
 * composite type. Reads by URI go to "test"."Transaction_entity", whose rows TransactionConverter
 * turns back into objects. Static hooks set through __setupSequenceID and __setupPersist assign
 * IDs, set references, write URIs and take snapshots around each write, so both must be set before
 * insert or update runs. Every method shares one connection policy: an injected transaction
 * connection is reused and left open, otherwise a pooled one is opened and closed per call.
 */
package test.repositories;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.sql.DataSource;

import org.revenj.patterns.PersistableRepository;
import org.revenj.patterns.Query;
import org.revenj.patterns.ServiceLocator;
import org.revenj.patterns.Specification;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.PostgresWriter;
import org.revenj.postgres.QueryProvider;
import org.revenj.postgres.converters.ArrayTuple;

import test.Transaction;
import test.converters.TransactionConverter;

/**
 * Stores Transactions in "test"."Transaction" and reads them from "test"."Transaction_entity",
 * running the hooks that Transaction registers in its static block.
 */
public class TransactionRepository implements PersistableRepository<Transaction> {

	/**
	 * Filled in only by the two static setup methods and shared by all instances; insert and
	 * update call them directly.
	 */
	private static BiConsumer<Collection<Transaction>, Connection> assignSequenceID;
	private static BiConsumer<Collection<Transaction>, PostgresWriter> writeURI;
	private static BiConsumer<List<Transaction>, List<Transaction>> check;
	private static Consumer<Collection<Transaction>> setReferences;
	private static Function<Transaction, Transaction> markUpdate;

	public static void __setupSequenceID(BiConsumer<Collection<Transaction>, Connection> sequence) {
		assignSequenceID = sequence;
	}

	public static void __setupPersist(
			BiConsumer<Collection<Transaction>, PostgresWriter> uri,
			BiConsumer<List<Transaction>, List<Transaction>> checkUpdate,
			Consumer<Collection<Transaction>> references,
			Function<Transaction, Transaction> snapshot) {
		writeURI = uri;
		check = checkUpdate;
		setReferences = references;
		markUpdate = snapshot;
	}

	/**
	 * Lets a single string parameter carry every row as an array of the composite type, which
	 * unnest then expands back into rows.
	 */
	private static final String EXTENDED_ARRAY = "?::\"test\".\"-ngs_Transaction_type-\"[]";

	/**
	 * When present, every statement runs on this connection, so writes and reads take part in its
	 * transaction.
	 */
	private final Optional<Connection> transactionConnection;
	private final DataSource dataSource;
	private final QueryProvider queryProvider;
	private final TransactionConverter converter;
	private final ServiceLocator locator;

	public TransactionRepository(
			Optional<Connection> transactionConnection,
			DataSource dataSource,
			QueryProvider queryProvider,
			TransactionConverter converter,
			ServiceLocator locator) {
		this.transactionConnection = transactionConnection;
		this.dataSource = dataSource;
		this.queryProvider = queryProvider;
		this.converter = converter;
		this.locator = locator;
	}

	private Connection getConnection() throws SQLException {
		return transactionConnection.isPresent() ? transactionConnection.get() : dataSource.getConnection();
	}

	/**
	 * Closes only connections this repository opened itself. An injected transaction connection
	 * stays open for later statements and for its owner's commit or rollback.
	 */
	private void releaseConnection(Connection connection) throws SQLException {
		if (!transactionConnection.isPresent()) connection.close();
	}

	/**
	 * Runs inserts, then updates, then deletes on one connection, skipping null or empty
	 * collections. It returns URIs only for inserted items, or an empty array when nothing was
	 * inserted. The inserts are copied into a list because insert indexes items to pair them with
	 * URIs. SQLException is wrapped as IOException, and the connection is released even when a
	 * step fails.
	 */
	@Override
	public String[] persist(Collection<Transaction> insert, Collection<Map.Entry<Transaction, Transaction>> update, Collection<Transaction> delete) throws IOException {
		try {
			Connection connection = getConnection();
			try {
				String[] uris = new String[0];
				if (insert != null && !insert.isEmpty()) uris = insert(connection, new ArrayList<>(insert));
				if (update != null && !update.isEmpty()) update(connection, update);
				if (delete != null && !delete.isEmpty()) delete(connection, delete);
				return uris;
			} finally {
				releaseConnection(connection);
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Assigns IDs first, because the URI that writeURI sets is the decimal ID, as the repository
	 * test checks. Then a single INSERT…SELECT from unnest writes all rows. Afterwards markUpdate
	 * runs on each item and its URI is collected by index, so items given IDs 41 and 42 return
	 * ["41", "42"].
	 */
	private String[] insert(Connection connection, List<Transaction> items) throws SQLException {
		assignSequenceID.accept(items, connection);
		setReferences.accept(items);
		writeURI.accept(items, PostgresWriter.create());
		try (PreparedStatement statement = connection.prepareStatement(
				"INSERT INTO \"test\".\"Transaction\" (\"ID\", \"at\", \"in\", \"out\", \"description\", \"exchangeRate\")"
					+ " SELECT \"ID\", \"at\", \"in\", \"out\", \"description\", \"exchangeRate\" FROM unnest(" + EXTENDED_ARRAY + ")")) {
			// buildTuple(false) renders every item through toExtended into one array literal,
			// bound as text and cast by EXTENDED_ARRAY.
			statement.setString(1, ArrayTuple.create(items, converter::toExtended).buildTuple(false));
			statement.executeUpdate();
		}
		String[] uris = new String[items.size()];
		for (int i = 0; i < uris.length; i++) {
			markUpdate.apply(items.get(i));
			uris[i] = items.get(i).getURI();
		}
		return uris;
	}

	/**
	 * Builds the old and new lists in step. The old item is the pair's key when given, else the
	 * snapshot markUpdate returns for the new value, else the new value itself. check sees both
	 * lists before references and URIs are rewritten for the new items. Rows are matched by old
	 * ID, so an item whose ID went from 7 to 9 updates row 7 and sets its ID to 9.
	 */
	private void update(Connection connection, Collection<Map.Entry<Transaction, Transaction>> pairs) throws SQLException {
		List<Transaction> oldItems = new ArrayList<>(pairs.size());
		List<Transaction> newItems = new ArrayList<>(pairs.size());
		for (Map.Entry<Transaction, Transaction> pair : pairs) {
			Transaction snapshot = markUpdate.apply(pair.getValue());
			oldItems.add(pair.getKey() != null ? pair.getKey() : snapshot != null ? snapshot : pair.getValue());
			newItems.add(pair.getValue());
		}
		check.accept(oldItems, newItems);
		setReferences.accept(newItems);
		writeURI.accept(newItems, PostgresWriter.create());
		// Two unnest calls in one select list are paired by position, so old_id at index i meets
		// new row i. This relies on oldItems and newItems having the same length and order.
		try (PreparedStatement statement = connection.prepareStatement(
				"UPDATE \"test\".\"Transaction\" t SET \"ID\" = (u.n).\"ID\", \"at\" = (u.n).\"at\", \"in\" = (u.n).\"in\", \"out\" = (u.n).\"out\","
					+ " \"description\" = (u.n).\"description\", \"exchangeRate\" = (u.n).\"exchangeRate\""
					+ " FROM (SELECT unnest(?) AS old_id, unnest(" + EXTENDED_ARRAY + ") AS n) u WHERE t.\"ID\" = u.old_id")) {
			statement.setArray(1, ids(connection, oldItems));
			statement.setString(2, ArrayTuple.create(newItems, converter::toExtended).buildTuple(false));
			statement.executeUpdate();
		}
	}

	private void delete(Connection connection, Collection<Transaction> items) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement("DELETE FROM \"test\".\"Transaction\" WHERE \"ID\" = ANY(?)")) {
			statement.setArray(1, ids(connection, items));
			statement.executeUpdate();
		}
	}

	/**
	 * Copies IDs in iteration order into an int8 array; an empty collection gives an empty array.
	 */
	private static java.sql.Array ids(Connection connection, Collection<Transaction> items) throws SQLException {
		Long[] ids = new Long[items.size()];
		int i = 0;
		for (Transaction item : items) ids[i++] = item.getID();
		return connection.createArrayOf("int8", ids);
	}

	@Override
	public List<Transaction> find(String[] uris) {
		Long[] ids = new Long[uris.length];
		for (int i = 0; i < uris.length; i++) ids[i] = Long.valueOf(uris[i]);
		try {
			Connection connection = getConnection();
			try (PreparedStatement statement = connection.prepareStatement("SELECT _r FROM \"test\".\"Transaction_entity\" _r WHERE _r.\"ID\" = ANY(?)")) {
				statement.setArray(1, connection.createArrayOf("int8", ids));
				List<Transaction> result = new ArrayList<>(uris.length);
				PostgresReader reader = PostgresReader.create(locator);
				try (ResultSet rs = statement.executeQuery()) {
					while (rs.next()) {
						reader.process(rs.getString(1));
						result.add(converter.from(reader));
					}
				}
				return result;
			} finally {
				releaseConnection(connection);
			}
		} catch (SQLException | IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Query<Transaction> query(Specification<Transaction> filter) {
		// Passes the transaction connection, or null when there is none. A null filter returns the
		// unfiltered query.
		Query<Transaction> query = queryProvider.query(transactionConnection.orElse(null), locator, Transaction.class);
		return filter == null ? query : query.filter(filter);
	}

	@Override
	public List<Transaction> search(Specification<Transaction> filter, Integer limit, Integer offset) {
		Query<Transaction> query = query(filter);
		if (offset != null) query = query.skip(offset);
		if (limit != null) query = query.limit(limit);
		try {
			return query.list();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public long count(Specification<Transaction> filter) {
		try {
			return query(filter).count();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean exists(Specification<Transaction> filter) {
		try {
			return query(filter).any();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
