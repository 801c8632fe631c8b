/*
 * Stores AWS connectors and their groups; results are wrapped as AWSConnectorEntity.
 */
package net.brataro.atlassian.ifaws.ao;

import com.google.common.base.Predicate;

import java.util.Map;

import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.model.AWSConnectorEntity;

public interface AWSConnectorPersistenceService {
    /**
     * @return the connector, or null if there is none with this id
     */
    AWSConnectorEntity getById(String id);

    AWSConnectorEntity getByV1Id(int v1Id);

    AWSConnectorEntity create(Map<String, Object> params);

    AWSConnectorEntity save(AWSConnectorEntity awsConnector);

    void delete(AWSConnectorEntity awsConnector);

    AWSConnectorEntity addGroup(AWSConnectorEntity awsConnector, String name);

    AWSConnectorEntity addGroups(AWSConnectorEntity awsConnector, String[] groups);

    AWSConnectorEntity updateGroups(AWSConnectorEntity awsConnector, String[] groups);

    AWSConnectorEntity removeGroup(AWSConnectorEntity awsConnector, AWSConnectorGroup group);

    AWSConnectorEntity removeAllGroups(AWSConnectorEntity awsConnector);

    AWSConnectorEntity removeGroupByName(AWSConnectorEntity awsConnector, String name);

    AWSConnectorEntity[] findAll();

    AWSConnectorEntity[] findByExactNameCI(String name);

    AWSConnectorEntity[] findByName(String substring, int limit);

    AWSConnectorEntity[] findByName(String substring, int limit, int offset);

    AWSConnectorEntity[] findByFuzzySearch(String substring, int limit);

    AWSConnectorEntity[] findByFuzzySearch(String substring, int limit, int offset);

    AWSConnectorEntity[] findByGroups(String[] groupNames);

    AWSConnectorEntity[] findByScope(AWSConnectorScope scope);

    AWSConnectorEntity[] findByPredicate(Predicate<AWSConnector> predicate);

    Map<String, Object> createEmptyPropertyMap();

    Map<String, Object> toPropertyMap(AWSConnectorEntity awsConnector);
}
