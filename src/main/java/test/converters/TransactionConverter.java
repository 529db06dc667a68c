/*
 * Converts test.Transaction objects to and from PostgreSQL record text for two composite types in
 * schema "test": the row type "Transaction_entity" and the type "-ngs_Transaction_type-". The
 * constructor keeps only each type's columns from the metadata and stores every field's zero-based
 * position, throwing IOException if any field is absent. It also builds one reader array per type,
 * and configure passes each array with its positions to Transaction. Reads take the record
 * delimiters off the PostgresReader and build a Transaction with the matching reader array. Writes
 * place each getter's tuple at its stored position.
 */
package test.converters;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.revenj.patterns.ServiceLocator;
import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.PostgresBuffer;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.converters.DecimalConverter;
import org.revenj.postgres.converters.DoubleConverter;
import org.revenj.postgres.converters.LongConverter;
import org.revenj.postgres.converters.PostgresTuple;
import org.revenj.postgres.converters.RecordTuple;
import org.revenj.postgres.converters.StringConverter;
import org.revenj.postgres.converters.TimestampConverter;

import test.Transaction;

public class TransactionConverter implements ObjectConverter<Transaction> {

	/**
	 * Number of metadata columns tagged Transaction_entity; it sizes the tuple array built in
	 * to().
	 */
	private final int columnCount;
	/**
	 * One reader per Transaction_entity column, each set at first to skip its value; the same
	 * array goes to __configureConverter and to every Transaction built by the plain from methods.
	 */
	private final ObjectConverter.Reader<Transaction>[] readers;
	/**
	 * Number of metadata columns tagged "-ngs_Transaction_type-"; it sizes the tuple array built
	 * in toExtended().
	 */
	private final int columnCountExtended;
	private final ObjectConverter.Reader<Transaction>[] readersExtended;
	/**
	 * Each index field is a ColumnInfo.order minus one; an order of 3 gives index 2, which is both
	 * the tuple slot and the reader slot for that field.
	 */
	private final int __index___ID;
	private final int __index__extended_ID;
	private final int __index___at;
	private final int __index__extended_at;
	private final int __index___in;
	private final int __index__extended_in;
	private final int __index___out;
	private final int __index__extended_out;
	private final int __index___description;
	private final int __index__extended_description;
	private final int __index___exchangeRate;
	private final int __index__extended_exchangeRate;

	@SuppressWarnings("unchecked")
	public TransactionConverter(List<ObjectConverter.ColumnInfo> columns) throws IOException {
		// Order in this list does not matter, because positions come from each column's order
		// value and not from where it sits in the list.
		List<ObjectConverter.ColumnInfo> entityColumns = columns.stream()
				.filter(info -> "test".equals(info.typeSchema) && "Transaction_entity".equals(info.typeName)).collect(Collectors.toList());
		this.columnCount = entityColumns.size();
		this.readers = new ObjectConverter.Reader[columnCount];
		for (int i = 0; i < readers.length; i++) {
			// A column that no configured reader replaces is still consumed, so the reader stays
			// aligned with the columns that follow it.
			readers[i] = (item, input, index) -> { StringConverter.skip(input, index); return item; };
		}
		List<ObjectConverter.ColumnInfo> extendedColumns = columns.stream()
				.filter(info -> "test".equals(info.typeSchema) && "-ngs_Transaction_type-".equals(info.typeName)).collect(Collectors.toList());
		this.columnCountExtended = extendedColumns.size();
		this.readersExtended = new ObjectConverter.Reader[columnCountExtended];
		for (int i = 0; i < readersExtended.length; i++) {
			readersExtended[i] = (item, input, index) -> { StringConverter.skip(input, index); return item; };
		}
		// findAny returns one match, so if a name appears twice any one of those columns is used.
		Optional<ObjectConverter.ColumnInfo> idEntity = entityColumns.stream().filter(info -> "ID".equals(info.columnName)).findAny();
		// A missing column stops construction, so no converter exists with an undefined position.
		if (!idEntity.isPresent()) { throw new IOException("Unable to find 'ID' column in test Transaction_entity. Check if DB is in sync"); }
		__index___ID = idEntity.get().order - 1;
		Optional<ObjectConverter.ColumnInfo> idExtended = extendedColumns.stream().filter(info -> "ID".equals(info.columnName)).findAny();
		if (!idExtended.isPresent()) { throw new IOException("Unable to find 'ID' column in test Transaction. Check if DB is in sync"); }
		__index__extended_ID = idExtended.get().order - 1;
		Optional<ObjectConverter.ColumnInfo> atEntity = entityColumns.stream().filter(info -> "at".equals(info.columnName)).findAny();
		if (!atEntity.isPresent()) { throw new IOException("Unable to find 'at' column in test Transaction_entity. Check if DB is in sync"); }
		__index___at = atEntity.get().order - 1;
		Optional<ObjectConverter.ColumnInfo> atExtended = extendedColumns.stream().filter(info -> "at".equals(info.columnName)).findAny();
		if (!atExtended.isPresent()) { throw new IOException("Unable to find 'at' column in test Transaction. Check if DB is in sync"); }
		__index__extended_at = atExtended.get().order - 1;
		Optional<ObjectConverter.ColumnInfo> inEntity = entityColumns.stream().filter(info -> "in".equals(info.columnName)).findAny();
		if (!inEntity.isPresent()) { throw new IOException("Unable to find 'in' column in test Transaction_entity. Check if DB is in sync"); }
		__index___in = inEntity.get().order - 1;
		Optional<ObjectConverter.ColumnInfo> inExtended = extendedColumns.stream().filter(info -> "in".equals(info.columnName)).findAny();
		if (!inExtended.isPresent()) { throw new IOException("Unable to find 'in' column in test Transaction. Check if DB is in sync"); }
		__index__extended_in = inExtended.get().order - 1;
		Optional<ObjectConverter.ColumnInfo> outEntity = entityColumns.stream().filter(info -> "out".equals(info.columnName)).findAny();
		if (!outEntity.isPresent()) { throw new IOException("Unable to find 'out' column in test Transaction_entity. Check if DB is in sync"); }
		__index___out = outEntity.get().order - 1;
		Optional<ObjectConverter.ColumnInfo> outExtended = extendedColumns.stream().filter(info -> "out".equals(info.columnName)).findAny();
		if (!outExtended.isPresent()) { throw new IOException("Unable to find 'out' column in test Transaction. Check if DB is in sync"); }
		__index__extended_out = outExtended.get().order - 1;
		Optional<ObjectConverter.ColumnInfo> descriptionEntity = entityColumns.stream().filter(info -> "description".equals(info.columnName)).findAny();
		if (!descriptionEntity.isPresent()) { throw new IOException("Unable to find 'description' column in test Transaction_entity. Check if DB is in sync"); }
		__index___description = descriptionEntity.get().order - 1;
		Optional<ObjectConverter.ColumnInfo> descriptionExtended = extendedColumns.stream().filter(info -> "description".equals(info.columnName)).findAny();
		if (!descriptionExtended.isPresent()) { throw new IOException("Unable to find 'description' column in test Transaction. Check if DB is in sync"); }
		__index__extended_description = descriptionExtended.get().order - 1;
		Optional<ObjectConverter.ColumnInfo> exchangeRateEntity = entityColumns.stream().filter(info -> "exchangeRate".equals(info.columnName)).findAny();
		if (!exchangeRateEntity.isPresent()) { throw new IOException("Unable to find 'exchangeRate' column in test Transaction_entity. Check if DB is in sync"); }
		__index___exchangeRate = exchangeRateEntity.get().order - 1;
		Optional<ObjectConverter.ColumnInfo> exchangeRateExtended = extendedColumns.stream().filter(info -> "exchangeRate".equals(info.columnName)).findAny();
		if (!exchangeRateExtended.isPresent()) { throw new IOException("Unable to find 'exchangeRate' column in test Transaction. Check if DB is in sync"); }
		__index__extended_exchangeRate = exchangeRateExtended.get().order - 1;
	}

	/**
	 * The entity positions go with readers and the extended positions with readersExtended; the
	 * two sets can differ when the types order their columns differently.
	 */
	public void configure(ServiceLocator locator) {
		test.Transaction.__configureConverter(
			this.readers,
			__index___ID,
			__index___at,
			__index___in,
			__index___out,
			__index___description,
			__index___exchangeRate);
		test.Transaction.__configureConverterExtended(
			this.readersExtended,
			__index__extended_ID,
			__index__extended_at,
			__index__extended_in,
			__index__extended_out,
			__index__extended_description,
			__index__extended_exchangeRate);
	}

	public String getDbName() {
		// Schema and type name are each quoted separately so that the mixed-case name keeps its
		// case in SQL.
		return "\"test\".\"Transaction_entity\"";
	}

	public test.Transaction from(PostgresReader reader) throws IOException {
		// A top-level record is read as column 0, which the overload below turns into path 1.
		return from(reader, 0);
	}

	private test.Transaction from(final PostgresReader reader, final int column, final int path, final ObjectConverter.Reader<test.Transaction>[] readers) throws IOException {
		// The two read(column) calls wrap the Transaction constructor, which reads the fields
		// between them with the given path and readers.
		reader.read(column);
		test.Transaction item = new test.Transaction(reader, path, readers);
		reader.read(column);
		return item;
	}

	public PostgresTuple to(test.Transaction instance) {
		// A null instance gives a null tuple instead of a record of nulls.
		if (instance == null) { return null; }
		// Any slot for a column with no assignment below stays null when the record is built.
		PostgresTuple[] items = new PostgresTuple[columnCount];
		items[__index___ID] = LongConverter.toTuple(instance.getID());
		items[__index___at] = TimestampConverter.toTuple(instance.getAt());
		items[__index___in] = DecimalConverter.toTuple(instance.getIn());
		items[__index___out] = DecimalConverter.toTuple(instance.getOut());
		items[__index___description] = StringConverter.toTuple(instance.getDescription());
		items[__index___exchangeRate] = DoubleConverter.toTuple(instance.getExchangeRate());
		return RecordTuple.from(items);
	}

	public test.Transaction from(final PostgresReader reader, final int column) throws IOException {
		// a ',' or ')' right away means the record is null
		int read = reader.read();
		if (read == ',' || read == ')') { return null; }
		// The path is 1 for column 0 and otherwise column shifted left by one; column 3 gives path
		// 6.
		test.Transaction item = from(reader, column, column == 0 ? 1 : column << 1, readers);
		// Takes the character that follows the record, so the caller resumes at the next column.
		reader.read();
		return item;
	}

	public test.Transaction from(final PostgresReader reader, final int column, final int path) throws IOException {
		// The caller supplies the path here, and this skips the null check and the trailing read
		// that from(reader, column) performs.
		return from(reader, column, path, this.readers);
	}

	/**
	 * Same layout as to(), but slots and size follow the extended type's positions.
	 */
	public PostgresTuple toExtended(test.Transaction instance) {
		if (instance == null) { return null; }
		PostgresTuple[] items = new PostgresTuple[columnCountExtended];
		items[__index__extended_ID] = LongConverter.toTuple(instance.getID());
		items[__index__extended_at] = TimestampConverter.toTuple(instance.getAt());
		items[__index__extended_in] = DecimalConverter.toTuple(instance.getIn());
		items[__index__extended_out] = DecimalConverter.toTuple(instance.getOut());
		items[__index__extended_description] = StringConverter.toTuple(instance.getDescription());
		items[__index__extended_exchangeRate] = DoubleConverter.toTuple(instance.getExchangeRate());
		return RecordTuple.from(items);
	}

	public test.Transaction fromExtended(final PostgresReader reader, final int column) throws IOException {
		// Same null test as from(reader, column): a ',' or ')' first means a null record.
		int read = reader.read();
		if (read == ',' || read == ')') { return null; }
		// Same path rule as the plain method, but the Transaction is built with readersExtended so
		// the extended column order is used.
		test.Transaction item = from(reader, column, column == 0 ? 1 : column << 1, this.readersExtended);
		reader.read();
		return item;
	}

	public test.Transaction fromExtended(final PostgresReader reader, final int column, final int path) throws IOException {
		// The caller supplies the path here, with no null check or trailing read.
		return from(reader, column, path, this.readersExtended);
	}

	public static String buildURI(PostgresBuffer buffer, test.Transaction aggregate) throws IOException {
		// The shared buffer is reset first, so text left from an earlier call cannot leak into
		// this URI.
		buffer.initBuffer();
		// Only the ID is written, so the URI is the ID's text form; a null aggregate throws
		// NullPointerException here.
		LongConverter.serializeURI(buffer, aggregate.getID());
		return buffer.bufferToString();
	}
}
