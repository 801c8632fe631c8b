/*
 * Computes the next V1_ID for a new AWSAccount row by fetching the single row with the highest
 * V1_ID and adding one. For example, a highest value of 7 yields 8, and an empty table yields 1.
 */
package net.brataro.atlassian.ifaws.ao;

import java.sql.SQLException;

import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.ValueGenerator;

// Generates the next V1_ID for AWSAccount entities
public class V1IdValueGeneratorAWSAccount implements ValueGenerator<Integer> {
  @Override
  public Integer generateValue(EntityManager manager) {
    try {
      AWSAccount highestV1IdEntity[] = manager.find(AWSAccount.class,
          Query.select().order("V1_ID DESC").limit(1));
      // Guard against an empty AWS account table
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
