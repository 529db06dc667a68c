/*
 * Wires the Transaction model into the container at startup. It reads the column layout of schema
 * "test" from the PostgreSQL catalog and builds TransactionConverter from it. It registers that
 * converter and TransactionRepository under their own classes and under the generic
 * ObjectConverter, Repository, SearchableRepository and PersistableRepository keys for
 * Transaction. It then gives the JINQ metamodel the database source of Transaction and the quoted
 * column behind each getter. A DataSource must already be resolvable when configure runs, because
 * the converter is built from the catalog query.
 */
package test;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.revenj.Utils;
import org.revenj.extensibility.Container;
import org.revenj.extensibility.SystemAspect;
import org.revenj.patterns.PersistableRepository;
import org.revenj.patterns.Repository;
import org.revenj.patterns.SearchableRepository;
import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.jinq.JinqMetaModel;

import test.converters.TransactionConverter;
import test.repositories.TransactionRepository;

/**
 * Called by Revenj.setup through META-INF/services: builds TransactionConverter from the column
 * layout in the database and registers it, the repository and the query model of Transaction.
 */
public class ModelAspect implements SystemAspect {

	@Override
	public void configure(Container container) throws IOException {
		TransactionConverter converter = new TransactionConverter(readColumns(container.resolve(DataSource.class)));
		converter.configure(container);
		container.registerInstance(TransactionConverter.class, converter, false);
		container.registerInstance(Utils.makeGenericType(ObjectConverter.class, Transaction.class), converter, false);
		container.registerClass(TransactionRepository.class, TransactionRepository.class, false);
		container.registerClass(Utils.makeGenericType(Repository.class, Transaction.class), TransactionRepository.class, false);
		container.registerClass(Utils.makeGenericType(SearchableRepository.class, Transaction.class), TransactionRepository.class, false);
		container.registerClass(Utils.makeGenericType(PersistableRepository.class, Transaction.class), TransactionRepository.class, false);
		JinqMetaModel metamodel = JinqMetaModel.configure(container);
		metamodel.registerDataSource(Transaction.class, converter.getDbName());
		// Each entry ties a getter name and its method reference to a quoted column. This is what
		// lets a Specification such as t -> t.getDescription().equals(x) become SQL over that
		// column.
		metamodel.registerProperty(Transaction.class, "getID", "\"ID\"", Transaction::getID);
		metamodel.registerProperty(Transaction.class, "getAt", "\"at\"", Transaction::getAt);
		metamodel.registerProperty(Transaction.class, "getIn", "\"in\"", Transaction::getIn);
		metamodel.registerProperty(Transaction.class, "getOut", "\"out\"", Transaction::getOut);
		metamodel.registerProperty(Transaction.class, "getDescription", "\"description\"", Transaction::getDescription);
		metamodel.registerProperty(Transaction.class, "getExchangeRate", "\"exchangeRate\"", Transaction::getExchangeRate);
	}

	/**
	 * Lists every non-dropped user column of every relation in schema "test"; attnum > 0 leaves
	 * out system columns. Schema, relation, column name and attnum go into ColumnInfo, and the
	 * remaining arguments are null or false. SQL errors are rethrown as IOException to match
	 * configure's signature.
	 */
	private static List<ObjectConverter.ColumnInfo> readColumns(DataSource dataSource) throws IOException {
		List<ObjectConverter.ColumnInfo> columns = new ArrayList<>();
		try (Connection connection = dataSource.getConnection();
			PreparedStatement statement = connection.prepareStatement(
				"SELECT n.nspname, c.relname, a.attname, a.attnum FROM pg_attribute a"
					+ " JOIN pg_class c ON c.oid = a.attrelid JOIN pg_namespace n ON n.oid = c.relnamespace"
					+ " WHERE n.nspname = ? AND a.attnum > 0 AND NOT a.attisdropped")) {
			statement.setString(1, "test");
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					columns.add(new ObjectConverter.ColumnInfo(rs.getString(1), rs.getString(2), rs.getString(3), null, null, rs.getShort(4), false, false));
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
		return columns;
	}
}
