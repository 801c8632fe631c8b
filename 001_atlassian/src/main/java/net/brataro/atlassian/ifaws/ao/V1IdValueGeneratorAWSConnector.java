/*
 * Computes the next V1_ID for a new AWSConnector row from the single highest existing V1_ID plus
 * one. For example, 41 gives 42, and an empty table starts at 1.
 */
package net.brataro.atlassian.ifaws.ao;

import java.sql.SQLException;

import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.ValueGenerator;

// Generates the next V1_ID for AWSConnector entities
public class V1IdValueGeneratorAWSConnector implements ValueGenerator<Integer> {
	@Override
	public Integer generateValue(EntityManager manager) {
		try {
			AWSConnector highestV1IdEntity[] = manager.find(AWSConnector.class,
					Query.select().order("V1_ID DESC").limit(1));
			// Guard against an empty AWS connector table
			if (0 < highestV1IdEntity.length) {
				return highestV1IdEntity[0].getV1Id() + 1;
			} else {
				return 1;
			}
		} catch (SQLException e) {
			// A SQLException is rethrown unchecked so the insert fails with the real cause.
			throw new IllegalStateException("Could not read the highest V1_ID", e);
		}
	}
}
