/*
 * Stand-in for the persistence framework's sequence generators: each named generator is a
 * database sequence.
 */
package com.adventnet.persistence.internal;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.PersistenceException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

public class SequenceGeneratorRepository
{
	/** The generator of that name; its sequence is made when missing. */
	public static SequenceGenerator getOrCreate(String name, String type)
	{
		final String seqName = "seq_" + name.replaceAll("[^A-Za-z0-9_]", "_").toLowerCase();
		return new SequenceGenerator() {
			public Object nextValue()
			{
				try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
					st.execute("CREATE SEQUENCE IF NOT EXISTS " + seqName);
					try (ResultSet rs = st.executeQuery("SELECT nextval('" + seqName + "')")) {
						rs.next();
						return rs.getLong(1);
					}
				} catch (SQLException ex) {
					throw new IllegalStateException("sequence " + seqName + " failed", ex);
				}
			}
		};
	}

	/** Moves the sequence of each sequence-filled column of the table past the values stored. */
	public static void initGeneratorValues(TableDefinition tableDef) throws PersistenceException
	{
		if (tableDef == null) {
			return;
		}
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			for (Map.Entry<String, String> seq : tableDef.getSequences().entrySet()) {
				st.execute("SELECT setval('" + seq.getValue() + "', COALESCE((SELECT MAX(" + seq.getKey() + ") FROM " + tableDef.getTableName() + "), 0) + 1, false)");
			}
		} catch (SQLException ex) {
			throw new PersistenceException("cannot set the sequences of " + tableDef.getTableName(), ex);
		}
	}

	public interface SequenceGenerator
	{
		Object nextValue();
	}
}
