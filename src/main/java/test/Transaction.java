/*
 * Defines a transaction record whose identity is a URI string, holding a timestamp, two optional
 * two-decimal amounts, a description and an optional exchange rate. Instances come from the public
 * constructors, from JSON through the reader constructor and JSON_READER, or from database rows
 * through per-column readers installed by __configureConverter. The static initializer gives the
 * repository callbacks that draw IDs from a database sequence, rebuild URIs before persisting and
 * swap the change-tracking snapshot kept in __originalValue. New objects get negative placeholder
 * IDs from a shared static counter until the sequence callback assigns real ones.
 */
package test;

import com.dslplatform.json.JsonObject;
import com.dslplatform.json.JsonReader;
import com.dslplatform.json.JsonWriter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

import org.revenj.Guards;
import org.revenj.Utils;
import org.revenj.patterns.AggregateRoot;
import org.revenj.patterns.ServiceLocator;
import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.PostgresWriter;
import org.revenj.postgres.converters.DecimalConverter;
import org.revenj.postgres.converters.DoubleConverter;
import org.revenj.postgres.converters.LongConverter;
import org.revenj.postgres.converters.TimestampConverter;


public class Transaction implements java.lang.Cloneable, java.io.Serializable, AggregateRoot, JsonObject {


	private java.lang.String URI;

	public java.lang.String getURI() {
		return URI;
	}


	/**
	 * Hashing and equality use only URI, so two objects with the same URI but different field
	 * values are equal here; use deepEquals to compare contents.
	 */
	@Override
	public int hashCode() {
		return URI.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || !(obj instanceof test.Transaction))
			return false;
		test.Transaction casted = (test.Transaction)obj;
		return URI.equals(casted.URI);
	}

	/**
	 * Compares every data field; amounts use compareTo, so 1.5 and 1.50 count as equal, while at
	 * and exchangeRate use equals.
	 */
	public boolean deepEquals(test.Transaction obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!URI.equals(obj.URI))
			return false;
		// The ID is compared as a primitive long, so a placeholder ID such as -3 differs from the
		// sequence value later stored for the same record.
		if (ID != obj.ID)
			return false;
		if (this.at != obj.at && (this.at == null || obj.at == null || !this.at.equals(obj.at)))
			return false;
		if (this.in != obj.in && (this.in == null || obj.in == null || this.in.compareTo(obj.in) != 0))
			return false;
		if (this.out != obj.out && (this.out == null || obj.out == null || this.out.compareTo(obj.out) != 0))
			return false;
		if (!description.equals(obj.description))
			return false;
		if (this.exchangeRate != obj.exchangeRate && (this.exchangeRate == null || !this.exchangeRate.equals(obj.exchangeRate)))
			return false;
		return true;
	}

	/**
	 * The copy is shallow and also carries over the locator and the snapshot reference; the copied
	 * field types are immutable, so sharing them is harmless.
	 */
	private Transaction(test.Transaction original) {
		this.URI = original.URI;
		this.__locator = original.__locator;
		this.ID = original.ID;
		this.at = original.at;
		this.in = original.in;
		this.out = original.out;
		this.description = original.description;
		this.exchangeRate = original.exchangeRate;
		this.__originalValue = original.__originalValue;
	}

	@Override
	public java.lang.Object clone() {
		return new test.Transaction(this);
	}

	@Override
	public java.lang.String toString() {
		return "Transaction(" + URI + ')';
	}



	/**
	 * URI starts as the decimal identity hash of this object and is replaced by
	 * TransactionConverter.buildURI when the object is loaded from a row or persisted through
	 * writeURI.
	 */
	public Transaction() {
		URI = Integer.toString(System.identityHashCode(this));
		ID = 0L;
		// The shared counter is pre-decremented, so successive new objects get IDs -1, -2, -3 and
		// so on, which the sequence callback later overwrites.
		this.ID = --__SequenceCounterID__;
		this.at = java.time.OffsetDateTime.now(java.time.ZoneOffset.systemDefault());
		description = "";
	}

	/**
	 * Values pass through the setters, so a null at or description, or an amount rejected by the
	 * scale check, throws before construction finishes.
	 */
	public Transaction(final java.time.OffsetDateTime at, final java.math.BigDecimal in, final java.math.BigDecimal out, final java.lang.String description, final java.lang.Double exchangeRate) {
		URI = Integer.toString(System.identityHashCode(this));
		this.ID = --__SequenceCounterID__;
		this.setAt(at);
		this.setIn(in);
		this.setOut(out);
		this.setDescription(description);
		this.setExchangeRate(exchangeRate);
	}


	private long ID;

	public long getID() {
		return this.ID;
	}

	@SuppressWarnings({"UnusedReturnValue", "unused"})
	private test.Transaction setID(final long value) {
		this.ID = value;
		return this;
	}

	private static long __SequenceCounterID__;

	private java.time.OffsetDateTime at;

	public java.time.OffsetDateTime getAt() {
		return this.at;
	}

	@SuppressWarnings({"UnusedReturnValue", "unused"})
	public test.Transaction setAt(final java.time.OffsetDateTime value) {
		if (value == null) throw new IllegalArgumentException("Property \"at\" cannot be null!");
		this.at = value;
		return this;
	}


	private java.math.BigDecimal in;

	public java.math.BigDecimal getIn() {
		return this.in;
	}

	@SuppressWarnings({"UnusedReturnValue", "unused"})
	public test.Transaction setIn(final java.math.BigDecimal value) {
		// Null is stored without a check; a non-null amount goes through Guards.checkScale with 2
		// first, so if that call throws, the field keeps its previous value.
		if (value != null) {
			Guards.checkScale(value, 2);
		}
		this.in = value;
		return this;
	}


	private java.math.BigDecimal out;

	public java.math.BigDecimal getOut() {
		return this.out;
	}

	@SuppressWarnings({"UnusedReturnValue", "unused"})
	public test.Transaction setOut(final java.math.BigDecimal value) {
		// Same scale rule as setIn: null skips the check, and non-null values are checked with 2
		// before assignment.
		if (value != null) {
			Guards.checkScale(value, 2);
		}
		this.out = value;
		return this;
	}


	private java.lang.String description;

	public java.lang.String getDescription() {
		return this.description;
	}

	@SuppressWarnings({"UnusedReturnValue", "unused"})
	public test.Transaction setDescription(final java.lang.String value) {
		if (value == null) throw new IllegalArgumentException("Property \"description\" cannot be null!");
		this.description = value;
		return this;
	}


	private java.lang.Double exchangeRate;

	public java.lang.Double getExchangeRate() {
		return this.exchangeRate;
	}

	@SuppressWarnings({"UnusedReturnValue", "unused"})
	public test.Transaction setExchangeRate(final java.lang.Double value) {
		this.exchangeRate = value;
		return this;
	}


	/**
	 * minimal selects the compact form, which leaves out defaults; the full form writes every
	 * property, including explicit nulls.
	 */
	public void serialize(com.dslplatform.json.JsonWriter writer, boolean minimal) {
		writer.writeByte(JsonWriter.OBJECT_START);
		if (minimal) __serializeJsonObjectMinimal(this, writer, false);
		else __serializeJsonObjectFull(this, writer, false);
		writer.writeByte(JsonWriter.OBJECT_END);
	}

	/**
	 * URI is always written first without a leading comma, so every later property can begin with
	 * ','. ID is skipped when zero, in and out when null, description when empty and exchangeRate
	 * when null.
	 */
	static void __serializeJsonObjectMinimal(final test.Transaction self, final com.dslplatform.json.JsonWriter writer, final boolean includeCollections) {
		writer.writeAscii("\"URI\":");
		com.dslplatform.json.StringConverter.serializeShort(self.URI, writer);
		if (self.ID != 0) {
			// The second argument is the length of the ASCII text: the text ,"ID": has 6
			// characters.
			writer.writeAscii(",\"ID\":", 6);
			com.dslplatform.json.NumberConverter.serialize(self.ID, writer);
		}
		if (self.at != java.time.OffsetDateTime.now(java.time.ZoneOffset.systemDefault())) {
			writer.writeAscii(",\"at\":", 6);
			com.dslplatform.json.JavaTimeConverter.serialize(self.at, writer);
		}
		if (self.in != null) {
			writer.writeAscii(",\"in\":", 6);
			com.dslplatform.json.NumberConverter.serialize(self.in, writer);
		}
		if (self.out != null) {
			writer.writeAscii(",\"out\":", 7);
			com.dslplatform.json.NumberConverter.serialize(self.out, writer);
		}
		if (self.description.length() != 0) {
			writer.writeAscii(",\"description\":", 15);
			writer.writeString(self.description);
		}
		if (self.exchangeRate != null) {
			writer.writeAscii(",\"exchangeRate\":", 16);
			com.dslplatform.json.NumberConverter.serialize(self.exchangeRate.doubleValue(), writer);
		}
	}

	/**
	 * Writes all seven properties in a fixed order; null amounts and a null exchange rate are
	 * written as literal null instead of being dropped.
	 */
	static void __serializeJsonObjectFull(final test.Transaction self, final com.dslplatform.json.JsonWriter writer, final boolean includeCollections) {
		writer.writeAscii("\"URI\":");
		com.dslplatform.json.StringConverter.serializeShort(self.URI, writer);
		writer.writeAscii(",\"ID\":", 6);
		com.dslplatform.json.NumberConverter.serialize(self.ID, writer);
		writer.writeAscii(",\"at\":", 6);
		com.dslplatform.json.JavaTimeConverter.serialize(self.at, writer);
		if (self.in != null) {
			writer.writeAscii(",\"in\":", 6);
			com.dslplatform.json.NumberConverter.serialize(self.in, writer);
		} else {
			writer.writeAscii(",\"in\":null", 10);
		}
		if (self.out != null) {
			writer.writeAscii(",\"out\":", 7);
			com.dslplatform.json.NumberConverter.serialize(self.out, writer);
		} else {
			writer.writeAscii(",\"out\":null", 11);
		}
		writer.writeAscii(",\"description\":", 15);
		writer.writeString(self.description);
		if (self.exchangeRate != null) {
			writer.writeAscii(",\"exchangeRate\":", 16);
			com.dslplatform.json.NumberConverter.serialize(self.exchangeRate.doubleValue(), writer);
		} else {
			writer.writeAscii(",\"exchangeRate\":null", 20);
		}
	}

	@SuppressWarnings("unused")
	private Transaction(final JsonReader<ServiceLocator> reader) throws java.io.IOException {
		java.lang.String _URI_ = "";
		this.__locator = java.util.Optional.ofNullable(reader.context);
		long _ID_ = 0L;
		java.time.OffsetDateTime _at_ = Utils.MIN_DATE_TIME;
		java.math.BigDecimal _in_ = null;
		java.math.BigDecimal _out_ = null;
		java.lang.String _description_ = "";
		java.lang.Double _exchangeRate_ = null;
		// An empty object '{}' skips all parsing, and the object keeps every default.
		if (reader.last() != '}') {
			byte nextToken;
			// switch cases are hashes of the property names
			final int name = reader.fillName();
			final byte valueToken = reader.getNextToken();
			// A value token 'n' must complete the literal null, which wasNull checks; any other
			// word starting with n is an error.
			if (valueToken == 'n') {
				if (reader.wasNull()) nextToken = reader.getNextToken();
				else throw new java.io.IOException("Expecting 'u' (as null) at position " + reader.positionInStream() + ". Found " + (char) valueToken);
			} else {
				switch (name) {
					case -1424345505: _out_ = com.dslplatform.json.NumberConverter.deserializeDecimal(reader); nextToken = reader.getNextToken(); break;
					case 2053729053: _URI_ = reader.readString(); nextToken = reader.getNextToken(); break;
					case 1458105184: _ID_ = com.dslplatform.json.NumberConverter.deserializeLong(reader); nextToken = reader.getNextToken(); break;
					case 1462048136: _at_ = com.dslplatform.json.JavaTimeConverter.deserializeDateTime(reader); nextToken = reader.getNextToken(); break;
					case 1094220446: _in_ = com.dslplatform.json.NumberConverter.deserializeDecimal(reader); nextToken = reader.getNextToken(); break;
					case 879704937: _description_ = com.dslplatform.json.StringConverter.deserialize(reader); nextToken = reader.getNextToken(); break;
					case 473574722: _exchangeRate_ = com.dslplatform.json.NumberConverter.deserializeDouble(reader); nextToken = reader.getNextToken(); break;
					// Unknown property names are skipped, so extra JSON properties are ignored
					// rather than rejected.
					default: nextToken = reader.skip(); break;
				}
			}
			// Each later property repeats the same dispatch as the first one; the loop ends at the
			// first token that is not a comma.
			while (nextToken == ',') {
				reader.getNextToken();
				final int hash = reader.fillName();
				final byte fieldToken = reader.getNextToken();
				if (fieldToken == 'n') {
					if (reader.wasNull()) nextToken = reader.getNextToken();
					else throw new java.io.IOException("Expecting 'u' (as null) at position " + reader.positionInStream() + ". Found " + (char) fieldToken);
				} else {
					switch (hash) {
						case -1424345505: _out_ = com.dslplatform.json.NumberConverter.deserializeDecimal(reader); nextToken = reader.getNextToken(); break;
						case 2053729053: _URI_ = reader.readString(); nextToken = reader.getNextToken(); break;
						case 1458105184: _ID_ = com.dslplatform.json.NumberConverter.deserializeLong(reader); nextToken = reader.getNextToken(); break;
						case 1462048136: _at_ = com.dslplatform.json.JavaTimeConverter.deserializeDateTime(reader); nextToken = reader.getNextToken(); break;
						case 1094220446: _in_ = com.dslplatform.json.NumberConverter.deserializeDecimal(reader); nextToken = reader.getNextToken(); break;
						case 879704937: _description_ = com.dslplatform.json.StringConverter.deserialize(reader); nextToken = reader.getNextToken(); break;
						case 473574722: _exchangeRate_ = com.dslplatform.json.NumberConverter.deserializeDouble(reader); nextToken = reader.getNextToken(); break;
						default: nextToken = reader.skip(); break;
					}
				}
			}
			if (nextToken != '}') throw new java.io.IOException("Expecting '}' at position " + reader.positionInStream() + ". Found " + (char) nextToken);
		}
		// Fields are assigned only after the whole object has parsed, so a parse error throws
		// before any field of the new object is set.
		this.URI = _URI_;
		this.ID = _ID_;
		this.at = _at_;
		this.in = _in_;
		this.out = _out_;
		this.description = _description_;
		this.exchangeRate = _exchangeRate_;
	}

	@SuppressWarnings("unused")
	public static Object deserialize(final JsonReader<ServiceLocator> reader) throws java.io.IOException {
		switch (reader.getNextToken()) {
			case '[':
				reader.getNextToken();
				return reader.deserializeNullableCollection(JSON_READER);
			case '{':
				reader.getNextToken();
				return new test.Transaction(reader);
			case 'n':
				if (reader.wasNull()) return null;
				throw new java.io.IOException("Invalid null value found at: " + reader.positionInStream());
			default: throw new java.io.IOException("Invalid char value found at: " + reader.positionInStream() + ". Expecting null, { or [. Found: " + (char)reader.last());
		}
	}


	/**
	 * Each lambda parses one column into one field; the position arguments pick the array slot, so
	 * the row constructor runs these readers in the order of the readers array.
	 */
	public static void __configureConverter(final ObjectConverter.Reader<test.Transaction>[] readers, final int ID0Pos, final int at1Pos, final int in2Pos, final int out3Pos, final int description4Pos, final int exchangeRate5Pos) {
		readers[ID0Pos] = (test.Transaction item, PostgresReader reader, int context) -> {
			item.ID = LongConverter.parse(reader);
			return item;
		};
		readers[at1Pos] = (test.Transaction item, PostgresReader reader, int context) -> {
			item.at = TimestampConverter.parseOffset(reader, context, false, false);
			return item;
		};
		readers[in2Pos] = (test.Transaction item, PostgresReader reader, int context) -> {
			// The second argument true is used for both amounts, and the result may be null, since
			// in and out are nullable here.
			item.in = DecimalConverter.parse(reader, true);
			return item;
		};
		readers[out3Pos] = (test.Transaction item, PostgresReader reader, int context) -> {
			item.out = DecimalConverter.parse(reader, true);
			return item;
		};
		readers[description4Pos] = (test.Transaction item, PostgresReader reader, int context) -> {
			item.description = org.revenj.postgres.converters.StringConverter.parse(reader, context, false);
			return item;
		};
		readers[exchangeRate5Pos] = (test.Transaction item, PostgresReader reader, int context) -> {
			item.exchangeRate = DoubleConverter.parseNullable(reader);
			return item;
		};
	}

	/**
	 * Installs the same six column readers as __configureConverter, at the positions given by its
	 * own arguments.
	 */
	public static void __configureConverterExtended(final ObjectConverter.Reader<test.Transaction>[] readers, final int ID0Pos, final int at1Pos, final int in2Pos, final int out3Pos, final int description4Pos, final int exchangeRate5Pos) {
		readers[ID0Pos] = (test.Transaction item, PostgresReader reader, int context) -> {
			item.ID = LongConverter.parse(reader);
			return item;
		};
		readers[at1Pos] = (test.Transaction item, PostgresReader reader, int context) -> {
			item.at = TimestampConverter.parseOffset(reader, context, false, false);
			return item;
		};
		readers[in2Pos] = (test.Transaction item, PostgresReader reader, int context) -> {
			item.in = DecimalConverter.parse(reader, true);
			return item;
		};
		readers[out3Pos] = (test.Transaction item, PostgresReader reader, int context) -> {
			item.out = DecimalConverter.parse(reader, true);
			return item;
		};
		readers[description4Pos] = (test.Transaction item, PostgresReader reader, int context) -> {
			item.description = org.revenj.postgres.converters.StringConverter.parse(reader, context, false);
			return item;
		};
		readers[exchangeRate5Pos] = (test.Transaction item, PostgresReader reader, int context) -> {
			item.exchangeRate = DoubleConverter.parseNullable(reader);
			return item;
		};
	}

	/**
	 * Runs every column reader against this object with startIndex as the context, then builds the
	 * URI from the loaded fields. The snapshot is taken last, so it holds the final URI and
	 * values.
	 */
	public Transaction(final PostgresReader reader, final int startIndex, final ObjectConverter.Reader<test.Transaction>[] readers) throws java.io.IOException {
		this.__locator = reader.getLocator();
		for(ObjectConverter.Reader<test.Transaction> op: readers) {
			op.read(this, reader, startIndex);
		}
		URI = test.converters.TransactionConverter.buildURI(reader, this);
		this.__originalValue = (Transaction)this.clone();
	}


	/**
	 * Transient, so Java serialization does not keep it, and a deserialized object has a null
	 * locator rather than an empty Optional.
	 */
	private transient java.util.Optional<ServiceLocator> __locator = java.util.Optional.empty();

	private static final long serialVersionUID = 2757538750881956730L;


	/**
	 * Snapshot of the state as last loaded or persisted. markUpdate hands it back as the old value
	 * and replaces it with a fresh clone.
	 */
	private transient test.Transaction __originalValue;


	static {
		// The repository passes a batch of new records and a connection. One query returns
		// collection.size() sequence values, which are assigned to the records in iteration order.
		test.repositories.TransactionRepository.__setupSequenceID((collection, connection) -> {
			try (
				final PreparedStatement seqStatement = connection.prepareStatement("/*NO LOAD BALANCE*/SELECT nextval('\"test\".\"Transaction_ID_seq\"'::regclass)::bigint FROM generate_series(1, ?)");
			) {
				seqStatement.setInt(1, collection.size());
				try (final ResultSet rs = seqStatement.executeQuery()) {
					final Iterator<test.Transaction> results = collection.iterator();
					while (rs.next()) {
						results.next().setID(rs.getLong(1));
					}
				}
			} catch (SQLException e) {
				// SQLException is checked, so it is wrapped in an unchecked RuntimeException to
				// satisfy the callback's signature.
				throw new RuntimeException(e);
			}
		});
		// Recomputes each record's URI from its current fields before writing, replacing any
		// placeholder URI from the constructors.
		java.util.function.BiConsumer<java.util.Collection<test.Transaction>, PostgresWriter> writeURI = (collection, writer) -> {
			try {
				for(test.Transaction aggregate : collection) {
					aggregate.URI = test.converters.TransactionConverter.buildURI(writer, aggregate);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
		java.util.function.Consumer<Collection<test.Transaction>> setReferences = collection -> {
			for(test.Transaction aggregate : collection) {
			}
		};
		// Returns the previous snapshot for the caller to compare against, and clones the current
		// state so the next update compares against what was just persisted.
		java.util.function.Function<test.Transaction, test.Transaction> markUpdate = old -> {
			final Transaction snapshot = old.__originalValue;
			old.__originalValue = (Transaction)old.clone();
			return snapshot;
		};
		test.repositories.TransactionRepository.__setupPersist(writeURI, (oldBase, newBase) -> {
			for(int i = 0; i < newBase.size(); i++) {
				final test.Transaction o = oldBase.get(i);
				final test.Transaction n = newBase.get(i);
			}
		}, setReferences, markUpdate);
	}

	public static final JsonReader.ReadJsonObject<test.Transaction> JSON_READER;
	static
	{

		// Used by deserialize for JSON arrays; it calls the reader constructor, which expects the
		// reader to be positioned just after '{'.
		JSON_READER = new JsonReader.ReadJsonObject<test.Transaction>() {
			@Override
			public test.Transaction deserialize(JsonReader reader) throws java.io.IOException {
				return new test.Transaction(reader);
			}
		};
	}
}
