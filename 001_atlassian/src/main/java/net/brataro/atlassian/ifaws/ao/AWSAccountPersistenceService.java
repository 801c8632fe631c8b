/*
 * Stores AWS accounts; results are wrapped as AWSAccountEntity. Secret keys are given in plain
 * text and stored encrypted.
 */
package net.brataro.atlassian.ifaws.ao;

import java.util.Map;

import net.brataro.atlassian.ifaws.model.AWSAccountEntity;

public interface AWSAccountPersistenceService {
    AWSAccountEntity[] findAll();

    /**
     * @return the account, or null if there is none with this id
     */
    AWSAccountEntity getById(String id);

    AWSAccountEntity getByV1Id(int v1Id);

    AWSAccountEntity[] findByExactNameCI(String name);

    Map<String, Object> createEmptyPropertyMap();

    AWSAccountEntity create(Map<String, Object> params);

    /**
     * @param secretKeyChanged whether the entity holds a new plain text secret key to encrypt
     */
    AWSAccountEntity save(AWSAccountEntity awsAccount, boolean secretKeyChanged);

    void delete(AWSAccountEntity awsAccount);
}
