/*
 * Sets up a Revenj container, reads all of standard input as a JSON array of transactions, inserts
 * them through the persistable repository and prints the JSON of the rows found again under the
 * returned URIs. The try block closes the container at the end, even when a step throws.
 */
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.revenj.Revenj;
import org.revenj.extensibility.Container;
import org.revenj.patterns.Generic;
import org.revenj.patterns.PersistableRepository;
import org.revenj.serialization.Serialization;

import test.Transaction;

/**
 * Reads a JSON array of transactions from standard input, inserts them and prints what find
 * returns for their URIs.
 */
public class Main {
	public static void main(String[] args) throws Exception {
		try (Container container = Revenj.setup()) {
			Serialization<String> serialization = new Generic<Serialization<String>>(){}.resolve(container);
			PersistableRepository<Transaction> repository = new Generic<PersistableRepository<Transaction>>(){}.resolve(container);
			String input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
			Transaction[] transactions = serialization.deserialize(input, Transaction[].class);
			// The URIs come from the IDs the insert assigns, and find uses them to read the stored
			// rows back.
			String[] uris = repository.insert(Arrays.asList(transactions));
			System.out.println(serialization.serialize(repository.find(uris)));
		}
	}
}
