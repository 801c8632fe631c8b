package net.brataro.atlassian.dry;

import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;

import java.lang.reflect.Constructor;

/**
 * Creates AWS service clients reflectively through their (credentials, configuration) constructors.
 */
public class AmazonWebServiceClientFactory {

    public <T extends AmazonWebServiceClient> T createClient(Class<T> clientClass, AWSCredentials awsCredentials) {
        // A fresh default configuration per call, so clients never share settings.
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        return createClient(clientClass, awsCredentials, clientConfiguration);
    }

    /**
     * Only a public constructor taking exactly (AWSCredentials, ClientConfiguration) is found;
     * getConstructor does not match supertypes or other parameter orders, so a client class
     * lacking it fails here.
     */
    public <T extends AmazonWebServiceClient> T createClient(Class<T> clientClass, AWSCredentials awsCredentials, ClientConfiguration clientConfiguration) {
        T client;
        try {
            Constructor<T> constructor = clientClass.getConstructor(AWSCredentials.class, ClientConfiguration.class);
            client = constructor.newInstance(awsCredentials, clientConfiguration);
        } catch (Exception e) {
            throw new RuntimeException("Unable to create client: " + e.getMessage(), e);
        }
        return client;
    }

    public <T extends AmazonWebServiceClient> T createClient(Class<T> clientClass, AWSCredentialsProvider awsCredentialsProvider) {
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        return createClient(clientClass, awsCredentialsProvider, clientConfiguration);
    }

    public <T extends AmazonWebServiceClient> T createClient(Class<T> clientClass, AWSCredentialsProvider awsCredentialsProvider, ClientConfiguration clientConfiguration) {
        T client;
        try {
            // Looked up separately from the credentials variant; a class may offer one constructor
            // and not the other.
            Constructor<T> constructor = clientClass.getConstructor(AWSCredentialsProvider.class, ClientConfiguration.class);
            client = constructor.newInstance(awsCredentialsProvider, clientConfiguration);
        } catch (Exception e) {
            throw new RuntimeException("Unable to create client: " + e.getMessage(), e);
        }
        return client;
    }

}
