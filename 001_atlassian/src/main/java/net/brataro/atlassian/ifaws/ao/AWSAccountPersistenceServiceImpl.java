/*
 * Persists AWS accounts through Active Objects, each public method in its own transaction, and
 * hands callers AWSAccountEntityImpl wrappers. Secret keys arrive in plain text and are encrypted
 * with the EncryptionHandler before they are stored; after a change the account is re-read by ID.
 */
package net.brataro.atlassian.ifaws.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.brataro.atlassian.ifaws.EncryptionHandler;
import net.brataro.atlassian.ifaws.model.AWSAccountEntity;
import net.brataro.atlassian.ifaws.model.AWSAccountEntityImpl;

/**
 * Implementation of the {@link AWSAccountPersistenceService} service.
 */
public class AWSAccountPersistenceServiceImpl implements AWSAccountPersistenceService {

    private final ActiveObjects ao;

    private final EncryptionHandler encryptionHandler;

    public AWSAccountPersistenceServiceImpl(ActiveObjects ao, EncryptionHandler encryptionHandler) {
        this.ao = ao;
        this.encryptionHandler = encryptionHandler;
    }

    @Override
    public AWSAccountEntity[] findAll() {
        AWSAccount[] aoEntities = ao.executeInTransaction(new TransactionCallback<AWSAccount[]>() {
            @Override
            public AWSAccount[] doInTransaction() {
                return ao.find(AWSAccount.class, Query.select().order("NAME ASC"));
            }
        });
        return createAWSAccountArray(aoEntities);
    }

    @Override
    public AWSAccountEntity getById(final String id) {
        AWSAccount aoEntity = ao.executeInTransaction(new TransactionCallback<AWSAccount>() {
            @Override
            public AWSAccount doInTransaction() {
                return ao.get(AWSAccount.class, id);
            }
        });
        return createAWSAccountOrNull(aoEntity);
    }

    @Override
    public AWSAccountEntity getByV1Id(final int v1Id) {
        AWSAccount aoEntity = ao.executeInTransaction(new TransactionCallback<AWSAccount>() {
            @Override
            public AWSAccount doInTransaction() {
                AWSAccount[] matches = ao.find(AWSAccount.class, Query.select().where("V1_ID = ?", v1Id));
                return matches.length > 0 ? matches[0] : null;
            }
        });
        return createAWSAccountOrNull(aoEntity);
    }

    @Override
    public AWSAccountEntity[] findByExactNameCI(final String name) {
        AWSAccountEntity[] allAccounts = findAll();
        List<AWSAccountEntity> matches = new ArrayList<AWSAccountEntity>();
        for (AWSAccountEntity awsAccount : allAccounts) {
            if (awsAccount.getName().equalsIgnoreCase(name)) {
                matches.add(awsAccount);
            }
        }
        return matches.toArray(new AWSAccountEntity[matches.size()]);
    }

    @Override
    public Map<String, Object> createEmptyPropertyMap() {
        Map<String, Object> emptyMap = new HashMap<String, Object>();
        emptyMap.put("ID", null);
        emptyMap.put("NAME", "");
        emptyMap.put("AWS_ACCESS_KEY_ID", "");
        emptyMap.put("AWS_SECRET_KEY", "");
        emptyMap.put("CLOUD_PROVIDER_KEY", "");
        emptyMap.put("V1_ID", null);

        return emptyMap;
    }

    @Override
    public AWSAccountEntity create(final Map<String, Object> params) {
        final Map<String, Object> encryptedParams = new HashMap<String, Object>(params);
        encryptedParams.put("AWS_SECRET_KEY", encryptionHandler.encryptToString((String) params.get("AWS_SECRET_KEY")));
        AWSAccount aoEntity = ao.executeInTransaction(new TransactionCallback<AWSAccount>() {
            @Override
            public AWSAccount doInTransaction() {
                return ao.create(AWSAccount.class, encryptedParams);
            }
        });
        return createAWSAccountOrNull(aoEntity);
    }

    @Override
    public AWSAccountEntity save(AWSAccountEntity awsAccount, boolean secretKeyChanged) {
        final AWSAccount originalEntity = awsAccount.getAWSAccountEntity();
        if (secretKeyChanged) {
            originalEntity.setAWSSecretKey(encryptionHandler.encryptToString(originalEntity.getAWSSecretKey()));
        }
        AWSAccount updatedEntity = ao.executeInTransaction(new TransactionCallback<AWSAccount>() {
            @Override
            public AWSAccount doInTransaction() {
                originalEntity.save();
                return ao.get(AWSAccount.class, originalEntity.getId());
            }
        });
        return createAWSAccountOrNull(updatedEntity);
    }

    @Override
    public void delete(AWSAccountEntity awsAccount) {
        final AWSAccount originalEntity = awsAccount.getAWSAccountEntity();
        ao.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                ao.delete(new RawEntity[] {originalEntity});
                return null;
            }
        });
    }

    private AWSAccountEntity createAWSAccountOrNull(AWSAccount aoEntity) {
        if (null != aoEntity)
            return new AWSAccountEntityImpl(aoEntity);
        else
            return null;
    }

    private AWSAccountEntity[] createAWSAccountArray(AWSAccount[] aoEntities) {
        AWSAccountEntity[] results = new AWSAccountEntity[aoEntities.length];
        for (int i = 0; i < aoEntities.length; i++) {
            results[i] = new AWSAccountEntityImpl(aoEntities[i]);
        }
        return results;
    }
}
