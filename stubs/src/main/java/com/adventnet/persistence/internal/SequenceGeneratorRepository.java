/*
 * Stand-in for the persistence framework's sequence generators: each named generator keeps its
 * last value in the row of SeqGenState that bears its name (the store the data migration carries);
 * a table's sequence-filled columns are database sequences.
 */
package com.adventnet.persistence.internal;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

public class SequenceGeneratorRepository
{
	/** The generator of that name; its SeqGenState row is made at its first value. */
	public static SequenceGenerator getOrCreate(final String name, String type)
	{
		return new SequenceGenerator() {
			public Object nextValue()
			{
				try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(
						"INSERT INTO SeqGenState (SEQNAME, SEQVALUE) VALUES (?, 1) ON CONFLICT (SEQNAME) DO UPDATE SET SEQVALUE = SeqGenState.SEQVALUE + 1 RETURNING SEQVALUE")) {
					ps.setString(1, name);
					try (ResultSet rs = ps.executeQuery()) {
						rs.next();
						return rs.getLong(1);
					}
				} catch (SQLException ex) {
					throw new IllegalStateException("sequence " + name + " failed", ex);
				}
			}
		};
	}

	/**
	 * Moves the sequence of each sequence-filled column of the table past the values stored, never
	 * back (tables made LIKE another share its sequence).
	 */
	public static void initGeneratorValues(TableDefinition tableDef) throws PersistenceException
	{
		if (tableDef == null) {
			return;
		}
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			for (Map.Entry<String, String> seq : tableDef.getSequences().entrySet()) {
				st.execute("SELECT setval('" + seq.getValue() + "', GREATEST(COALESCE((SELECT MAX(" + seq.getKey() + ") FROM " + tableDef.getTableName() + "), 0) + 1, nextval('" + seq.getValue() + "')), false)");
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
