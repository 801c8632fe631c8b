// Stand-in for Bamboo's API (Atlassian SAL).
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> action);
}
