/*
 * Creates AWS SDK client instances of a caller-chosen class through reflection. The two-argument
 * overloads supply a new default ClientConfiguration and delegate to the three-argument ones,
 * which find and invoke the class's public (credentials or credentials provider, configuration)
 * constructor. Failures surface as unchecked exceptions.
 */
package net.brataro.atlassian.bamboo.taws.dry;

import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;

import java.lang.reflect.Constructor;

public class AmazonWebServiceClientFactory {
	
	public <T extends AmazonWebServiceClient> T createClient(Class<T> clientClass, 
			AWSCredentials awsCredentials) {
		
		ClientConfiguration clientConfiguration = new ClientConfiguration();

		return createClient(clientClass, awsCredentials, clientConfiguration);
	}
	
	public <T extends AmazonWebServiceClient> T createClient(Class<T> clientClass, 
			AWSCredentials awsCredentials, ClientConfiguration clientConfiguration) {
		
		// getConstructor matches only a public constructor with exactly these parameter types; a
		// class without one throws NoSuchMethodException, which is caught below.
		try {
			// Clients are expected to expose a (credentials, configuration) constructor
			Constructor<T> constructor = 
					clientClass.getConstructor(AWSCredentials.class, ClientConfiguration.class);
			
			T client = constructor.newInstance(awsCredentials, clientConfiguration);

			return client;
		} catch (Exception e) {
			// Reflection's checked exceptions, including InvocationTargetException from a
			// constructor that throws, are rethrown unchecked with the original kept as the cause.
			throw new RuntimeException("Unable to create client: " + e.getMessage(), e);
		}
	}

	public <T extends AmazonWebServiceClient> T createClient(Class<T> clientClass, 
			AWSCredentialsProvider awsCredentialsProvider) {
		
		ClientConfiguration clientConfiguration = new ClientConfiguration();

		return createClient(clientClass, awsCredentialsProvider, clientConfiguration);
	}
	
	public <T extends AmazonWebServiceClient> T createClient(Class<T> clientClass, 
			AWSCredentialsProvider awsCredentialsProvider, ClientConfiguration clientConfiguration) {
		
		try {
			// Clients are expected to expose a (credentials provider, configuration) constructor
			Constructor<T> constructor = 
					clientClass.getConstructor(AWSCredentialsProvider.class, ClientConfiguration.class);
			
			T client = constructor.newInstance(awsCredentialsProvider, clientConfiguration);

			return client;
		} catch (Exception e) {
			// Uses the same wrapping as the credentials overload, so callers see one exception
			// type from either path.
			throw new RuntimeException("Unable to create client: " + e.getMessage(), e);
		}
	}

}
