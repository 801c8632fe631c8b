// Stand-in for Bamboo's API.
package com.atlassian.bamboo.security;

public interface EncryptionService {
    String decrypt(String data);
}
