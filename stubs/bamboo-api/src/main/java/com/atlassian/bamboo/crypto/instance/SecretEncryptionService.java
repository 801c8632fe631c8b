// Stand-in for Bamboo's API.
package com.atlassian.bamboo.crypto.instance;

public interface SecretEncryptionService {
    String encrypt(String data);

    String decrypt(String data);
}
