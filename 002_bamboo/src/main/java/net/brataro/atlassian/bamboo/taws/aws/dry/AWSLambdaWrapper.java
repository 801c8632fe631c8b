/*
 * Static helpers check and parse the settings of Lambda build tasks before they reach the AWS SDK.
 * Simple fields are checked with full-string regular expressions, numeric ranges or SDK enum
 * lookups. JSON fields are parsed with Gson into SDK model objects or plain lists and maps, and
 * each isValid...Json method runs its parser and turns Gson exceptions or rule violations into a
 * ValidationResultWrapper via the AWS error-message helpers. Option maps for select lists come
 * from SDK enum known values. Instances only pass credentials and region to AWSServiceWrapper;
 * every other member is static.
 */
package net.brataro.atlassian.bamboo.taws.aws.dry;

import static java.util.Map.entry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.brataro.atlassian.bamboo.taws.AWSTaskConfigurator;
import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;
import net.brataro.atlassian.bamboo.taws.dry.gson.lambda.AliasRoutingConfigurationTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.lambda.DeadLetterConfigTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.lambda.EnvironmentTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.lambda.ImageConfigTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.lambda.TracingConfigTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.lambda.VpcConfigTypeAdapter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.lambda.model.AliasRoutingConfiguration;
import software.amazon.awssdk.services.lambda.model.Architecture;
import software.amazon.awssdk.services.lambda.model.DeadLetterConfig;
import software.amazon.awssdk.services.lambda.model.Environment;
import software.amazon.awssdk.services.lambda.model.EventSourcePosition;
import software.amazon.awssdk.services.lambda.model.ImageConfig;
import software.amazon.awssdk.services.lambda.model.InvocationType;
import software.amazon.awssdk.services.lambda.model.LogType;
import software.amazon.awssdk.services.lambda.model.Runtime;
import software.amazon.awssdk.services.lambda.model.TracingConfig;
import software.amazon.awssdk.services.lambda.model.VpcConfig;

public class AWSLambdaWrapper extends AWSServiceWrapper
{
	/**
	 * Used only by tryParseStartingPositionTImestamp to report timestamps that cannot be parsed.
	 */
	private static final Logger log = LoggerFactory.getLogger( AWSLambdaWrapper.class );
	
	/**
	 * Every part before the name is optional, and String.matches needs the whole input to match.
	 * So "my-func", "my-func:PROD", "123456789012:function:my-func" and a full function ARN all
	 * pass, while "my func" fails on the space.
	 */
	public static final String FUNCTION_NAME_PATTERN = "(arn:(aws[a-zA-Z-]*)?:lambda:)?([a-z]{2}(-gov)?-[a-z]+-\\d{1}:)?(\\d{12}:)?(function:)?([a-zA-Z0-9-_\\.]+)(:(\\$LATEST|[a-zA-Z0-9-_]+))?";
	/**
	 * Unlike FUNCTION_NAME_PATTERN, every ARN part is required here: partition, "lambda", a region
	 * such as "us-east-1", a 12-digit account and "function:". Only the ":qualifier" suffix is
	 * optional.
	 */
	private static final String FUNCTION_ARN_PATTERN = "arn:(aws[a-zA-Z-]*)?:lambda:[a-z]{2}(-gov)?-[a-z]+-\\d{1}:\\d{12}:function:[a-zA-Z0-9-_\\.]+(:(\\$LATEST|[a-zA-Z0-9-_]+))?";
    /**
     * Has no colon, so any qualified name or ARN fails this check.
     */
    private static final String SHORT_FUNCTION_NAME_PATTERN = "[a-zA-Z0-9-_\\.]+";
    /**
     * Allows zero characters, so an empty qualifier is accepted, and at most 128 characters.
     */
    private static final String FUNCTION_QUALIFIER_PATTERN = "[a-zA-Z0-9$_\\-]{0,128}";
    /**
     * A Java "." does not match line terminators, so a description with a newline fails, as does
     * one longer than 256 characters; an empty one passes.
     */
    private static final String DESCRIPTION_PATTERN = ".{0,256}";
    /**
     * The negative lookahead rejects names made only of digits, so "1" fails while "v1" and "prod"
     * pass; the length must be 1 to 128.
     */
    private static final String ALIAS_NAME_PATTERN = "(?!^[0-9]+$)([a-zA-Z0-9_\\-]{1,128})";
    /**
     * Either the literal "$LATEST" or digits only, so "1" passes and "v1" fails.
     */
    private static final String FUNCTION_VERSION_PATTERN = "(\\$LATEST|[0-9]+)";
    /**
     * Any 1 to 128 characters with no whitespace, so "index.handler" passes and "index handler"
     * fails.
     */
    private static final String HANDLER_PATTERN = "[^\\s]{1,128}";
    /**
     * Requires an IAM role ARN with an empty region field ("iam::") and a 12-digit account before
     * "role".
     */
    private static final String ROLE_PATTERN = "arn:(aws[a-zA-Z-]*)?:iam::\\d{12}:role/?[a-zA-Z_0-9+=,.@\\-_/]+";
    /**
     * Only the prefix up to "kms:" is checked; anything after it passes.
     */
    private static final String KMS_KEY_ARN_PATTERN = "arn:(aws[a-zA-Z-]*)?:kms:.*";
    /**
     * A layer ARN must end in ":<version number>", so an ARN without a version fails here.
     */
    private static final String LAYER_ARN_PATTERN = "arn:[a-zA-Z0-9-]+:lambda:[a-zA-Z0-9-]+:\\d{12}:layer:[a-zA-Z0-9-_]+:[0-9]+";
    /**
     * Accepts a layer ARN without a version or a bare layer name, so it is looser than
     * LAYER_ARN_PATTERN.
     */
    public final static String LAYER_NAME_PATTERN = "(arn:[a-zA-Z0-9-]+:lambda:[a-zA-Z0-9-]+:\\d{12}:layer:[a-zA-Z0-9-_]+)|[a-zA-Z0-9-_]+";
	
    /**
     * Memory bounds are inclusive: 128 and 10240 pass, 127 and 10241 fail.
     */
    private static final int MEMORY_SIZE_MINIMUM = 128;
	private static final int MEMORY_SIZE_MAXIMUM = 10240;
    /**
     * Timeout bounds are inclusive: 1 and 900 pass, 0 and 901 fail.
     */
    private static final int TIMEOUT_MINIMUM = 1;
    private static final int TIMEOUT_MAXIMUM = 900;
    
	/**
	 * Accepts "*", "lambda:*" or "lambda:" followed by letters only, such as
	 * "lambda:InvokeFunction".
	 */
	private static final String ACTION_PATTERN = "(lambda:[*]|lambda:[a-zA-Z]+|[*])";
	/**
	 * Any non-empty string without line terminators.
	 */
	private static final String PRINCIPAL_PATTERN = ".+";
	private static final String SOURCE_ACCOUNT_PATTERN = "\\d{12}";
    /**
     * The region and account groups are optional but their colons are not. "arn:aws:s3:::bucket"
     * matches: "aws", then "s3", an empty region, an empty account and "bucket".
     */
    private static final String SOURCE_ARN_PATTERN = "arn:(aws[a-zA-Z0-9-]*):([a-zA-Z0-9\\-])+:([a-z]{2}(-gov)?-[a-z]+-\\d{1})?:(\\d{12})?:(.*)";
    private static final String STATEMENT_ID_PATTERN = "[a-zA-Z0-9_\\-]{1,100}";
    
    private static final String CHARSET = "UTF-8";
    
    public final static String FUNCTION_ERROR_UNHANDLED = "Unhandled";
    public final static String FUNCTION_ERROR_HANDLED = "Handled";
    
    /**
     * Same shape as SOURCE_ARN_PATTERN; the service part may be any service.
     */
    private static final String EVENT_SOURCE_ARN_PATTERN = "arn:(aws[a-zA-Z0-9-]*):([a-zA-Z0-9\\-])+:([a-z]{2}(-gov)?-[a-z]+-\\d{1})?:(\\d{12})?:(.*)";
    /**
     * Matches only when the service part is exactly "sqs"; isValidBatchSizeString uses this result
     * to pick the lower batch limit.
     */
    private static final String EVENT_SOURCE_ARN_PATTERN_SQS = "arn:(aws[a-zA-Z0-9-]*):sqs:([a-z]{2}(-gov)?-[a-z]+-\\d{1})?:(\\d{12})?:(.*)";
    
    /**
     * The lower bound 1 applies to every source; the upper bound is 10000 in general and 10 when
     * the SQS limit is requested.
     */
    private static final int BATCH_SIZE_MINIMUM = 1;
    private static final int BATCH_SIZE_MAXIMUM = 10000;
    private static final int BATCH_SIZE_MAXIMUM_SQS = 10;
    
    /**
     * The compatible-runtimes check rejects a list with more than this many entries before it
     * checks any entry.
     */
    private static final int COMPATIBLE_RUNTIMES_MAXIMUM = 5;
    
    /**
     * Up to 512 characters without line terminators; an empty string passes.
     */
    private static final String LICENSE_INFO_PATTERN = ".{0,512}";
    

	/**
	 * Has no wildcard, so only the exact string "lambda:GetLayerVersion" is accepted.
	 */
	private static final String API_ACTION_PATTERN = "lambda:GetLayerVersion";
	
	/**
	 * "o-" followed by 10 to 32 lowercase letters or digits; uppercase fails.
	 */
	private static final String ORGANIZATION_ID_PATTERN = "o-[a-z0-9]{10,32}";
	/**
	 * Three forms: a 12-digit account, "*" alone, or an account root ARN ending in ":root".
	 */
	private static final String LAYER_PRINCIPAL_PATTERN = "\\d{12}|\\*|arn:(aws[a-zA-Z-]*):iam::\\d{12}:root";
    
    /**
     * A private image URI starts with a 12-digit account, then ".dkr.ecr.", a host part without
     * "/", a "/" and a non-empty repository path.
     */
    public static String CONTAINER_IMAGE_URI_PATTERN_PRIVATE = "^\\d{12}\\.dkr\\.ecr\\.[^/]*/.+$";
    /**
     * A public image URI is one that starts with "public.ecr.aws/" and has a non-empty path after
     * it.
     */
    public static String CONTAINER_IMAGE_URI_PATTERN_PUBLIC = "^public.ecr.aws/.+$";
    
    // runtimes to display names
    public final static Map<String, String> RUNTIME_DISPLAY_NAMES =
    		Map.ofEntries(
    				entry( Runtime.DOTNETCORE1_0.toString(), ".NET Core 1.0 (C#) [Deprecated]" ),
    				entry( Runtime.DOTNETCORE2_0.toString(), ".NET Core 2.0 (C#) [Deprecated]" ),
    				entry( Runtime.DOTNETCORE2_1.toString(), ".NET Core 2.1 (C#/PowerShell) [Deprecated]" ),
    				entry( Runtime.DOTNETCORE3_1.toString(), ".NET Core 3.1 (C#/PowerShell) [Deprecated]" ),
    				entry( Runtime.DOTNET6.toString(), ".NET 6 (C#/PowerShell)" ),
    				entry( Runtime.DOTNET8.toString(), ".NET 8 (C#/PowerShell)" ),
    				entry( Runtime.GO1_X.toString(), "Go 1.x [Deprecated]" ),
    				entry( Runtime.JAVA8.toString(), "Java 8 [Deprecated]" ),
    				entry( Runtime.JAVA8_AL2.toString(), "Java 8 (Corretto) [Deprecated]" ),
    				entry( Runtime.JAVA11.toString(), "Java 11 (Corretto)" ),
    				entry( Runtime.JAVA17.toString(), "Java 17 (Corretto)" ),
    				entry( Runtime.JAVA21.toString(), "Java 21 (Corretto)" ),
    				entry( Runtime.JAVA25.toString(), "Java 25 (Corretto)" ),    				
    				entry( Runtime.NODEJS.toString(), "Node.js 0.10 [Deprecated]" ),
    				entry( Runtime.NODEJS4_3.toString(), "Node.js 4.3 [Deprecated]" ),
    				entry( Runtime.NODEJS4_3_EDGE.toString(), "Edge Node.js 4.3 [Deprecated]" ),
    				entry( Runtime.NODEJS6_10.toString(), "Node.js 6.10 [Deprecated]" ),
    				entry( Runtime.NODEJS8_10.toString(), "Node.js 8.10 [Deprecated]" ),
    				entry( Runtime.NODEJS10_X.toString(), "Node.js 10.x [Deprecated]" ),
    				entry( Runtime.NODEJS12_X.toString(), "Node.js 12.x [Deprecated]" ),
    				entry( Runtime.NODEJS14_X.toString(), "Node.js 14.x [Deprecated]" ),
    				entry( Runtime.NODEJS16_X.toString(), "Node.js 16.x" ),
    				entry( Runtime.NODEJS18_X.toString(), "Node.js 18.x" ),
    				entry( Runtime.NODEJS20_X.toString(), "Node.js 20.x" ),
    				entry( Runtime.NODEJS22_X.toString(), "Node.js 22.x" ),
    				entry( Runtime.NODEJS24_X.toString(), "Node.js 24.x" ),
    				
    				entry( Runtime.PYTHON2_7.toString(), "Python 2.7 [Deprecated]" ),
    				entry( Runtime.PYTHON3_6.toString(), "Python 3.6 [Deprecated]" ),
    				entry( Runtime.PYTHON3_7.toString(), "Python 3.7 [Deprecated]" ),
    				entry( Runtime.PYTHON3_8.toString(), "Python 3.8" ),
    				entry( Runtime.PYTHON3_9.toString(), "Python 3.9" ),
    				entry( Runtime.PYTHON3_10.toString(), "Python 3.10" ),
    				entry( Runtime.PYTHON3_11.toString(), "Python 3.11" ),
    				entry( Runtime.PYTHON3_12.toString(), "Python 3.12" ),
    				entry( Runtime.PYTHON3_13.toString(), "Python 3.13" ),
    				entry( Runtime.PYTHON3_14.toString(), "Python 3.14" ),

    				entry( Runtime.RUBY2_5.toString(), "Ruby 2.5 [Deprecated]" ),
    				entry( Runtime.RUBY2_7.toString(), "Ruby 2.7 [Deprecated]" ),
    				entry( Runtime.RUBY3_2.toString(), "Ruby 3.2" ),
    				entry( Runtime.RUBY3_3.toString(), "Ruby 3.3" ),
    				entry( Runtime.RUBY3_4.toString(), "Ruby 3.4" ),
    				
    				entry( Runtime.PROVIDED.toString(), "Provide custom runtime (Amazon Linux) [Deprecated]" ),
    				entry( Runtime.PROVIDED_AL2.toString(), "Provide custom runtime (Amazon Linux 2)" ),
    				entry( Runtime.PROVIDED_AL2023.toString(), "Provide custom runtime (Amazon Linux 2023)" )
    				);
    
    
    /**
     * Builds a new HashMap of runtime value to display label from RUNTIME_DISPLAY_NAMES and leaves
     * out the runtimes named in the condition below. The filter uses that explicit key list and
     * never looks at the "[Deprecated]" text in the labels, so a runtime newly labelled deprecated
     * keeps showing until it is also added to the condition. A fresh map is built on each call, so
     * callers may change it.
     */
    public static final Map<String, String> getRuntimeSelectMap()
    {
    	// A HashMap keeps no order, so a caller that needs a stable display order must sort the
    	// entries.
    	Map<String, String> runtimeSelectMap = new HashMap<String, String>();
    	
    	for( Entry<String, String> entry : RUNTIME_DISPLAY_NAMES.entrySet() )
    	{
    		if( Runtime.NODEJS.toString().equals( entry.getKey() )
    				|| Runtime.DOTNETCORE1_0.toString().equals( entry.getKey() )
    				|| Runtime.DOTNETCORE2_0.toString().equals( entry.getKey() )
    				|| Runtime.DOTNETCORE2_1.toString().equals( entry.getKey() )
    				|| Runtime.DOTNETCORE3_1.toString().equals( entry.getKey() )
    				|| Runtime.GO1_X.toString().equals( entry.getKey() )
    				|| Runtime.JAVA8.toString().equals( entry.getKey() )
    				|| Runtime.JAVA8_AL2.toString().equals( entry.getKey() )
    				|| Runtime.NODEJS4_3.toString().equals( entry.getKey() )
    				|| Runtime.NODEJS4_3_EDGE.toString().equals( entry.getKey() )
    				|| Runtime.NODEJS6_10.toString().equals( entry.getKey() )
    				|| Runtime.NODEJS8_10.toString().equals( entry.getKey() )
    				|| Runtime.NODEJS10_X.toString().equals( entry.getKey() )
    				|| Runtime.NODEJS12_X.toString().equals( entry.getKey() )
    				|| Runtime.NODEJS14_X.toString().equals( entry.getKey() )
    				|| Runtime.PYTHON2_7.toString().equals( entry.getKey() )
    				|| Runtime.PYTHON3_6.toString().equals( entry.getKey() )
    				|| Runtime.PYTHON3_7.toString().equals( entry.getKey() )
    				|| Runtime.RUBY2_5.toString().equals( entry.getKey() )
    				|| Runtime.RUBY2_7.toString().equals( entry.getKey() )
    				|| Runtime.PROVIDED.toString().equals( entry.getKey() )
    				)
    		{
    			// skip deprecated runtimes
    			continue;
    		}
    		else
    		{
				runtimeSelectMap.put( entry.getKey(), entry.getValue() );
    		}
    	}
    	
    	return runtimeSelectMap;
    }
    
    
	/**
	 * Constructs the wrapper using given credentials-provider and a region.
	 * 
	 * @param awsCredentialsProvider
	 *            the credentials-provider to use
	 * @param regionName
	 *            the name of the region to use
	 */
	public AWSLambdaWrapper( final AwsCredentialsProvider awsCredentialsProvider, final String regionName )
	{
		// All client setup is done by AWSServiceWrapper; this class adds no instance state.
		super( awsCredentialsProvider, regionName );
	}

	/**
	 * Constructs the wrapper using given credentials-provider and a region.
	 * 
	 * @param awsCredentialsProvider
	 *            the credentials-provider to use
	 * @param region
	 *            the region to use
	 */
	public AWSLambdaWrapper( final AwsCredentialsProvider awsCredentialsProvider, final Region region )
	{
		super( awsCredentialsProvider, region );
	}

    
	/**
	 * The fixed service identifier "lambda".
	 */
	public static String getServiceAbbreviation()
	{
		return "lambda";
	}

	
	/**
	 * @param functionName function name to be validated
	 * @return true if functionName is well-formed, false otherwise
	 */
	public static boolean isValidShortFunctionName( final String functionName )
	{
		// A null name gives false rather than an exception, and so does a qualified name such as
		// "f:1".
		return (null != functionName) && functionName.matches( SHORT_FUNCTION_NAME_PATTERN );
	}
	
	
	/**
	 * @param functionName function name to be validated
	 * @return true if functionName is well-formed, false otherwise
	 */
	public static boolean isValidFunctionName( final String functionName )
	{
		// Returns false for null; see FUNCTION_NAME_PATTERN for the short, qualified and ARN forms
		// it accepts.
		return (null != functionName) && functionName.matches( FUNCTION_NAME_PATTERN );
	}


	/**
	 * @param functionArn function arn to be validated
	 * @return true if functionArn is well-formed, false otherwise
	 */
	public static boolean isValidFunctionArn( final String functionArn )
	{
		return (null != functionArn) && functionArn.matches( FUNCTION_ARN_PATTERN );
	}
	
	
	/**
	 * @param functionQualifier function qualifier to be validated
	 * @return true if functionQualifier is well-formed, false otherwise
	 */
	public static boolean isValidFunctionQualifier( final String functionQualifier )
	{
		// Because the pattern allows zero characters, an empty qualifier returns true; only null
		// or bad characters give false.
		return (null != functionQualifier) && functionQualifier.matches( FUNCTION_QUALIFIER_PATTERN );
	}


	/**
	 * @param functionVersion function version to be validated
	 * @return true if functionVersion is well-formed, false otherwise
	 */
	public static boolean isValidFunctionVersion( final String functionVersion )
	{
		return (null != functionVersion) && functionVersion.matches( FUNCTION_VERSION_PATTERN );
	}


	/**
	 * @param aliasName alias name to be validated
	 * @return true if aliasName is well-formed, false otherwise
	 */
	public static boolean isValidAliasName( final String aliasName )
	{
		// Returns false for null, for names of digits only and for names longer than 128
		// characters.
		return (null != aliasName) && aliasName.matches( ALIAS_NAME_PATTERN );
	}


	/**
	 * @param description description to be validated
	 * @return true if description is well-formed, false otherwise
	 */
	public static boolean isValidDescription( final String description )
	{
		// Returns false for null or when the 256-character limit or the single-line rule is
		// broken.
		return (null != description) && description.matches( DESCRIPTION_PATTERN );
	}


	/**
	 * @param handler handler to be validated
	 * @return true if handler is well-formed, false otherwise
	 */
	public static boolean isValidHandler( final String handler )
	{
		return (null != handler) && handler.matches( HANDLER_PATTERN );
	}

	
	/**
	 * Architecture.fromValue maps an unrecognized string to UNKNOWN_TO_SDK_VERSION, which is
	 * rejected here. Any exception thrown during the lookup or the comparison is caught and also
	 * gives false, so the method never throws.
	 */
	public static boolean isValidArchitecture( final String architecture )
	{
		try
		{
			Architecture architectureEnum = Architecture.fromValue( architecture );
			return ! architectureEnum.equals( Architecture.UNKNOWN_TO_SDK_VERSION );
		}
		catch( final Exception e )
		{
			return false;
		}
	}


	/**
	 * Uses the same enum-lookup approach as isValidArchitecture, so the accepted values are the
	 * Runtime constants known to the linked SDK. This is not limited to the keys of
	 * RUNTIME_DISPLAY_NAMES.
	 */
	public static boolean isValidRuntime( final String runtime )
	{
		try
		{
			Runtime runtimeEnum = Runtime.fromValue( runtime );
			return ! runtimeEnum.equals( Runtime.UNKNOWN_TO_SDK_VERSION );
		}
		catch( final Exception e )
		{
			return false;
		}
	}

	
	/**
	 * @param role role to be validated
	 * @return true if role is well-formed, false otherwise
	 */
	public static boolean isValidRole( final String role )
	{
		// Returns false for null or for any string that is not an IAM role ARN as described by
		// ROLE_PATTERN.
		return (null != role) && role.matches( ROLE_PATTERN );
	}

	
	/**
	 * Integer.parseInt throws NumberFormatException for null, blank, decimal or out-of-int-range
	 * text, and each of these gives false. So "256" is true, "64" is false (below 128) and "12.5"
	 * is false.
	 */
	public static boolean isValidMemorySizeString( final String memorySizeString )
	{
		try
		{
			final int memorySize = Integer.parseInt( memorySizeString );
			return isValidMemorySize( memorySize );
		}
		catch( final NumberFormatException nfe )
		{
			return false;
		}
	}
	
	
	public static boolean isValidMemorySize( final int memorySize )
	{
		return (memorySize >= MEMORY_SIZE_MINIMUM) && (memorySize <= MEMORY_SIZE_MAXIMUM);
	}
	

	/**
	 * Parses the text the same way as isValidMemorySizeString: "900" is true, "901" and "0" are
	 * false, and any text that is not an integer is false.
	 */
	public static boolean isValidTimeoutString( final String timeoutString )
	{
		try
		{
			final int timeout = Integer.parseInt( timeoutString );
			return isValidTimeout( timeout );
		}
		catch( final NumberFormatException nfe )
		{
			return false;
		}
	}
	
	
	public static boolean isValidTimeout( final int timeout )
	{
		return (timeout >= TIMEOUT_MINIMUM) && (timeout <= TIMEOUT_MAXIMUM);
	}


	/**
	 * JsonSyntaxException extends JsonParseException, so it has to be caught first to get its own
	 * message; the reversed order would not compile. Only exceptions fail the check, and Gson
	 * returns null for null or empty input, so an empty value counts as valid here.
	 */
	public static ValidationResultWrapper isValidVpcConfigJson( final String vpcConfigJson )
	{
		try
		{
			// The parsed value is thrown away; the call is made only to find out whether parsing
			// throws.
			parseVpcConfigJson( vpcConfigJson );
		}
		catch( final JsonSyntaxException jse )
		{
			return AWS.createJsonSyntaxErrorMessage( jse );
		}
		catch( final JsonParseException jpe )
		{
			return AWS.createJsonParseErrorMessage( jpe );
		}
		
		return new ValidationResultWrapper( true );
	}
	

	/**
	 * A new Gson with the VpcConfig adapter is built on every call; the adapter decides which JSON
	 * fields are read. Null or empty input returns null rather than throwing.
	 */
	public static VpcConfig parseVpcConfigJson( final String vpcConfigJson )
	{
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter( VpcConfig.class, new VpcConfigTypeAdapter() );

		final Gson gson = gsonBuilder.create();

		final VpcConfig parsedSource = gson.fromJson( vpcConfigJson, VpcConfig.class );

		return parsedSource;
	}


	/**
	 * Follows the same pattern as isValidVpcConfigJson: exceptions from parsing become error
	 * results and anything else is valid.
	 */
	public static ValidationResultWrapper isValidEnvironmentJson( final String environmentJson )
	{
		try
		{
			parseEnvironmentJson( environmentJson );
		}
		catch( final JsonSyntaxException jse )
		{
			return AWS.createJsonSyntaxErrorMessage( jse );
		}
		catch( final JsonParseException jpe )
		{
			return AWS.createJsonParseErrorMessage( jpe );
		}
		
		return new ValidationResultWrapper( true );
	}
	

	/**
	 * Uses EnvironmentTypeAdapter to build the SDK Environment; Gson returns null for null or
	 * empty input.
	 */
	public static Environment parseEnvironmentJson( final String environmentJson )
	{
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter( Environment.class, new EnvironmentTypeAdapter() );

		final Gson gson = gsonBuilder.create();

		final Environment parsedSource = gson.fromJson( environmentJson, Environment.class );

		return parsedSource;
	}


	/**
	 * @param kmsKeyArn AWS KMS key to be validated
	 * @return true if kmsKeyArn is well-formed, false otherwise
	 */
	public static boolean isValidKmsKeyArn( final String kmsKeyArn )
	{
		// Checks only the "arn:...:kms:" prefix; see KMS_KEY_ARN_PATTERN.
		return (null != kmsKeyArn) && kmsKeyArn.matches( KMS_KEY_ARN_PATTERN );
	}


	/**
	 * Follows the same pattern as isValidVpcConfigJson, using the dead-letter adapter.
	 */
	public static ValidationResultWrapper isValidDeadLetterConfigJson( final String deadLetterConfigJson )
	{
		try
		{
			parseDeadLetterConfigJson( deadLetterConfigJson );
		}
		catch( final JsonSyntaxException jse )
		{
			return AWS.createJsonSyntaxErrorMessage( jse );
		}
		catch( final JsonParseException jpe )
		{
			return AWS.createJsonParseErrorMessage( jpe );
		}
		
		return new ValidationResultWrapper( true );
	}
	

	public static DeadLetterConfig parseDeadLetterConfigJson( final String deadLetterConfigJson )
	{
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter( DeadLetterConfig.class, new DeadLetterConfigTypeAdapter() );

		final Gson gson = gsonBuilder.create();

		final DeadLetterConfig parsedSource = gson.fromJson( deadLetterConfigJson, DeadLetterConfig.class );

		return parsedSource;
	}
	

	/**
	 * Follows the same pattern as isValidVpcConfigJson, using the tracing adapter.
	 */
	public static ValidationResultWrapper isValidTracingConfigJson( final String tracingConfigJson )
	{
		try
		{
			parseTracingConfigJson( tracingConfigJson );
		}
		catch( final JsonSyntaxException jse )
		{
			return AWS.createJsonSyntaxErrorMessage( jse );
		}
		catch( final JsonParseException jpe )
		{
			return AWS.createJsonParseErrorMessage( jpe );
		}
		
		return new ValidationResultWrapper( true );
	}

	
	/**
	 * Validates the given ImageConfig JSON string.
	 */
	public static ValidationResultWrapper isValidImageConfigJson( final String imageConfigJson )
	{
		try
		{
			parseImageConfigJson( imageConfigJson );
		}
		catch( final JsonSyntaxException jse )
		{
			return AWS.createJsonSyntaxErrorMessage( jse );
		}
		catch( final JsonParseException jpe )
		{
			return AWS.createJsonParseErrorMessage( jpe );
		}
		
		return new ValidationResultWrapper( true );
	}
	
	
	public static TracingConfig parseTracingConfigJson( final String tracingConfigJson ) 
	{
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter( TracingConfig.class, new TracingConfigTypeAdapter() );

		final Gson gson = gsonBuilder.create();

		final TracingConfig parsedSource = gson.fromJson( tracingConfigJson, TracingConfig.class );

		return parsedSource;
	}


	public static ImageConfig parseImageConfigJson( final String imageConfigJson ) 
	{
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter( ImageConfig.class, new ImageConfigTypeAdapter() );

		final Gson gson = gsonBuilder.create();

		final ImageConfig parsedSource = gson.fromJson( imageConfigJson, ImageConfig.class );

		return parsedSource;
	}
	
	
	/**
	 * Adds one more rule on top of parsing: the map must not be empty. "{}" raises a
	 * RuntimeException inside the try, and the last catch turns it into a value error.
	 * RuntimeException is caught last because both Gson exceptions extend it; catching it first
	 * would hide their own messages. Empty input makes parseTagsJson throw JsonParseException and
	 * gives a parse error.
	 */
	public static ValidationResultWrapper isValidTagsJson( final String tagsJson )
	{
		try
		{
			final Map<String, String> parsedJson = parseTagsJson( tagsJson );
			
			if( parsedJson.isEmpty() ) 
			{
				// This exception is thrown only so that the RuntimeException catch below turns it
				// into a value error.
				throw new RuntimeException( "Tags JSON can not evaluate to an empty map" );
			}
		}
		catch( final JsonSyntaxException jse )
		{
			return AWS.createJsonSyntaxErrorMessage( jse );
		}
		catch( final JsonParseException jpe )
		{
			return AWS.createJsonParseErrorMessage( jpe );
		}
		catch( final RuntimeException re )
		{
			return AWS.createValueErrorMessage( re );
		}
		
		return new ValidationResultWrapper( true );
	}
	
	
	public static Map<String, String> parseTagsJson( final String tagsJson ) 
	{
		// Uses a plain Gson with a TypeToken, so the generic Map<String, String> type is kept at
		// runtime.
		final Map<String, String> parsedMap = new Gson().fromJson( tagsJson, new TypeToken<Map<String, String>>(){}.getType() );
		
		// Gson gives null for empty text or the literal "null". This check turns that into an
		// exception, so this method never returns null, unlike parseLayersJson.
		if( null == parsedMap )
		{
			throw new JsonParseException( "Could not parse JSON as Map<String, String>: " + tagsJson );
		}
		
		return parsedMap;
	}
	

	/**
	 * Allows at most one entry in the additional version weights; two or more give a value error.
	 * A null result, as for empty input, skips the size check and counts as valid.
	 */
	public static ValidationResultWrapper isValidRoutingConfigJson( final String routingConfigJson )
	{
		try
		{
			final AliasRoutingConfiguration parsedJson = parseRoutingConfigJson( routingConfigJson );
			
			if( (null != parsedJson) && (parsedJson.additionalVersionWeights().size() > 1) )
			{
				throw new RuntimeException( "AliasRoutingConfiguration JSON can not have more than one additional version weight" );
			}
		}
		catch( final JsonSyntaxException jse )
		{
			return AWS.createJsonSyntaxErrorMessage( jse );
		}
		catch( final JsonParseException jpe )
		{
			return AWS.createJsonParseErrorMessage( jpe );
		}
		catch( final RuntimeException re )
		{
			return AWS.createValueErrorMessage( re );
		}
		
		return new ValidationResultWrapper( true );
	}
	
	
	/**
	 * Uses AliasRoutingConfigurationTypeAdapter; the JSON field names it reads are set by that
	 * adapter.
	 */
	public static AliasRoutingConfiguration parseRoutingConfigJson( final String routingConfigJson ) 
	{
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter( AliasRoutingConfiguration.class, new AliasRoutingConfigurationTypeAdapter() );

		final Gson gson = gsonBuilder.create();

		final AliasRoutingConfiguration parsedSource = gson.fromJson( routingConfigJson, AliasRoutingConfiguration.class );

		return parsedSource;
	}
	
	
	/**
	 * "[]" parses to an empty list and becomes a value error. Empty input or "null" makes
	 * parseTagKeysJson throw JsonParseException instead.
	 */
	public static ValidationResultWrapper isValidTagKeysJson( final String tagKeysJson )
	{
		try
		{
			final List<String> parsedJson = parseTagKeysJson( tagKeysJson );
			
			if( parsedJson.isEmpty() ) 
			{
				throw new RuntimeException( "TagKeys JSON can not evaluate to an empty list" );
			}
		}
		catch( final JsonSyntaxException jse )
		{
			return AWS.createJsonSyntaxErrorMessage( jse );
		}
		catch( final JsonParseException jpe )
		{
			return AWS.createJsonParseErrorMessage( jpe );
		}
		catch( final RuntimeException re )
		{
			return AWS.createValueErrorMessage( re );
		}
		
		return new ValidationResultWrapper( true );
	}
	
	
	/**
	 * Arrays.asList returns a fixed-size list backed by the parsed array, so adding or removing
	 * entries throws.
	 */
	public static List<String> parseTagKeysJson( final String tagKeysJson ) 
	{
		String[] parsedArray = new Gson().fromJson( tagKeysJson, String[].class );
		
		if( null == parsedArray )
		{
			throw new JsonParseException( "Could not parse JSON as array: " + tagKeysJson );
		}
		
		return Arrays.asList( parsedArray );
	}

	
	/**
	 * Blank input parses to null and is valid, meaning no layers are set. Otherwise each entry
	 * must be a full versioned layer ARN, and the first bad entry, including a JSON null element,
	 * stops the loop with a value error that names it.
	 */
	public static ValidationResultWrapper isValidLayersJson( final String layersJson )
	{
		try
		{
			final List<String> parsedJson = parseLayersJson( layersJson );
			
			if( null != parsedJson )
			{
				for( String entry : parsedJson )
				{
					if( ! isValidLayerArn( entry ) )
					{
						String errorMessage = String.format( "Invalid layer ARN '%s', does not match pattern '%s'",
								entry,
								LAYER_ARN_PATTERN );
						
						throw new RuntimeException( errorMessage );
					}
				}
			}
		}
		catch( final JsonSyntaxException jse )
		{
			return AWS.createJsonSyntaxErrorMessage( jse );
		}
		catch( final JsonParseException jpe )
		{
			return AWS.createJsonParseErrorMessage( jpe );
		}
		catch( final RuntimeException re )
		{
			return AWS.createValueErrorMessage( re );
		}
		
		return new ValidationResultWrapper( true );
	}
	
	
	/**
	 * Blank input (null, empty or whitespace only) returns null before Gson runs. Non-blank input
	 * that Gson still turns into null, such as "null", throws JsonParseException. A null result
	 * therefore always means "not set".
	 */
	public static List<String> parseLayersJson( final String layersJson ) 
		throws JsonSyntaxException
	{
		if( ! StringUtils.isBlank( layersJson ) )
		{
			String[] parsedJson = new Gson().fromJson( layersJson, String[].class );
			
			if( null == parsedJson )
			{
				String errorMessage = String.format( "Unexpected NULL result when parsing layers JSON '%s'",
						layersJson );
				
				throw new JsonParseException( errorMessage );
			}
			
			return Arrays.asList( parsedJson );
		}
		else 
		{
			// JSON string doesn't make any sense, return null
			return null;
		}
	}


	/**
	 * Each option uses the enum's string value as both key and label; the LinkedHashMap keeps the
	 * order in which knownValues() gives them.
	 */
	public static Map<String, String> createInvocationTypeOptionMap()
	{
		Map<String, String> invocationTypeOptions = new LinkedHashMap<String, String>();

		for( InvocationType invocationType : InvocationType.knownValues() )
		{
			// put in the map in the same order as in the model
			invocationTypeOptions.put( invocationType.toString(), invocationType.toString() );
		}
		return invocationTypeOptions;
	}


	/**
	 * Built the same way as createInvocationTypeOptionMap, from LogType.
	 */
	public static Map<String, String> createLogTypeOptionMap()
	{
		Map<String, String> logTypeOptions = new LinkedHashMap<String, String>();
		
		for( LogType logType : LogType.knownValues() )
		{
			// put in the map in the same order as in the model
			logTypeOptions.put( logType.toString(), logType.toString() );
		}
		return logTypeOptions;
	}


	/**
	 * Unknown strings map to UNKNOWN_TO_SDK_VERSION and are rejected; any exception during the
	 * check gives false.
	 */
	public static boolean isValidInvocationType( final String invocationType )
	{
		try
		{
			InvocationType invocationTypeEnum = InvocationType.fromValue( invocationType );
			return ! invocationTypeEnum.equals( InvocationType.UNKNOWN_TO_SDK_VERSION );
		}
		catch( final Exception e )
		{
			return false;
		}
	}


	/**
	 * Uses the same lookup and fallback as isValidInvocationType.
	 */
	public static boolean isValidLogType( final String logType )
	{
		try
		{
			LogType logTypeEnum = LogType.fromValue( logType );
			return ! logTypeEnum.equals( LogType.UNKNOWN_TO_SDK_VERSION );
		}
		catch( final Exception e )
		{
			return false;
		}
	}

		
	/**
	 * Null or empty input comes back as it is, without encoding. Otherwise the UTF-8 bytes are
	 * Base64-encoded with no line breaks, so "hi" becomes "aGk=". The output is ASCII only, so
	 * building the String with the default charset does not change it.
	 */
	public static String base64Encode( final String toEncode )
	{
		if( StringUtils.isEmpty( toEncode ) )
		{
			// no encoding needed
			return toEncode;
		}
		
		try
		{
			byte[] toEncodeByteArray = toEncode.getBytes( CHARSET );
			return new String( Base64.encodeBase64( toEncodeByteArray ) );
		}
		catch( UnsupportedEncodingException e )
		{
			// this should never happen
			throw new RuntimeException( "Failed to encode input string to Base64", e );
		}
	}
	
	
	/**
	 * The reverse of base64Encode: null or empty is returned as it is, and otherwise the decoded
	 * bytes are read as UTF-8, so "aGk=" becomes "hi".
	 */
	public static String base64Decode( final String toDecode )
	{
		if( StringUtils.isEmpty( toDecode ) )
		{
			// no decoding needed
			return toDecode;
		}

		try
		{
			byte[] toDecodeByteArray = toDecode.getBytes( CHARSET );
			return new String( Base64.decodeBase64( toDecodeByteArray ), CHARSET );
		}
		catch( UnsupportedEncodingException e )
		{
			// this should never happen
			throw new RuntimeException( "Failed to decode input string from Base64", e );
		}
	}


	/**
	 * The payload is decoded from its current position to its limit as UTF-8, and a null payload
	 * gives null.
	 */
	public static String convertResponseByteBufferToString( final ByteBuffer payload )
	{
		if( null == payload )
		{
			return null;
		}
		
		// decode using the specified charset
		CharBuffer charBuffer = Charset.forName( CHARSET ).decode( payload.asReadOnlyBuffer() );
		return charBuffer.toString();
	}
	

	/**
	 * Returns false for null or for any action that does not match ACTION_PATTERN exactly.
	 */
	public static boolean isValidAction( final String action )
	{
		return (null != action) && action.matches( ACTION_PATTERN );
	}

	
	public static boolean isValidPrincipal( final String principal )
	{
		// Any non-null, non-empty, single-line string passes.
		return (null != principal) && principal.matches( PRINCIPAL_PATTERN );
	}

	
	public static boolean isValidSourceAccount( final String sourceAccount )
	{
		// Exactly 12 digits; a shorter, longer or padded account id fails.
		return (null != sourceAccount) && sourceAccount.matches( SOURCE_ACCOUNT_PATTERN );
	}

	
	/**
	 * Region and account may be empty; see SOURCE_ARN_PATTERN.
	 */
	public static boolean isValidSourceArn( final String sourceArn )
	{
		return (null != sourceArn) && sourceArn.matches( SOURCE_ARN_PATTERN );
	}

	
	public static boolean isValidStatementId( final String statementId )
	{
		return (null != statementId) && statementId.matches( STATEMENT_ID_PATTERN );
	}

	
	public static boolean isValidLayerArn( final String layerArn )
	{
		// Requires the version suffix; use isValidLayerName when a name or an ARN without a
		// version is allowed.
		return (null != layerArn) && layerArn.matches( LAYER_ARN_PATTERN );
	}

	
	public static boolean isValidLayerName( final String layerName )
	{
		return (null != layerName) && layerName.matches( LAYER_NAME_PATTERN );
	}


	/**
	 * Options are built the same way as the invocation-type map, from EventSourcePosition.
	 */
	public static Map<String, String> createEventSourcePositionOptionMap()
	{
		Map<String, String> eventSourcePositionOptions = new LinkedHashMap<String, String>();
		
		for( EventSourcePosition eventSourcePosition : EventSourcePosition.knownValues() )
		{
			// put in the map in the same order as in the model
			eventSourcePositionOptions.put( eventSourcePosition.toString(), eventSourcePosition.toString() );
		}
		
		return eventSourcePositionOptions;
	}


	/**
	 * Accepts any service; isSQSEventSourceArn checks the narrower SQS form.
	 */
	public static boolean isValidEventSourceArn( final String eventSourceArn )
	{
		return (null != eventSourceArn) && eventSourceArn.matches( EVENT_SOURCE_ARN_PATTERN );
	}


	public static boolean isSQSEventSourceArn( final String eventSourceArn )
	{
		return (null != eventSourceArn) && eventSourceArn.matches( EVENT_SOURCE_ARN_PATTERN_SQS );
	}


	/**
	 * The flag picks the upper bound: "50" is valid when it is false (limit 10000) and invalid
	 * when it is true (limit 10). Text that is not an integer, including null, gives false.
	 */
	public static boolean isValidBatchSizeString( final String batchSizeString,
			boolean useSQSMaximumBatchSize )
	{
		try
		{
			final int batchSize = Integer.parseInt( batchSizeString );
			int maximumBatchsizeToUse = ( useSQSMaximumBatchSize ? 
					BATCH_SIZE_MAXIMUM_SQS : 
					BATCH_SIZE_MAXIMUM );
			
			return isValidBatchSize( batchSize, maximumBatchsizeToUse );
		}
		catch( final NumberFormatException nfe )
		{
			return false;
		}
	}


	private static boolean isValidBatchSize( final int batchSize, 
			final int maximumBatchSize )
	{
		return (batchSize >= BATCH_SIZE_MINIMUM) && (batchSize <= maximumBatchSize);
	}


	/**
	 * Valid exactly when parsing gives a non-null Date, so each bad value also writes an error log
	 * entry.
	 */
	public static boolean isValidStartingPositionTimestamp( final String startingPositionTimestamp )
	{
		return null != tryParseStartingPositionTImestamp( startingPositionTimestamp );
	}

	/**
	 * Null is rejected on purpose, because Joda's DateTime(Object) reads null as the current time
	 * and would report success. Other input is parsed as an ISO-8601 string in Joda's default
	 * zone. Any failure is logged and gives null instead of an exception.
	 */
	public static Date tryParseStartingPositionTImestamp( final String startingPositionTimestamp )
	{
		try
		{
			if( null == startingPositionTimestamp )
			{
				throw new IllegalArgumentException();
			}

			DateTime parsedDate = new DateTime( startingPositionTimestamp );
			return parsedDate.toDate();
		}
		catch( final Exception e )
		{
			log.error( "Failed to parse startingPositionTimestamp from String: " + startingPositionTimestamp );
			return null;
		}
	}


	/**
	 * Works like isValidLayersJson: blank input is valid, and otherwise each entry must be a known
	 * Architecture value. The first unknown entry gives a value error that names it.
	 */
	public static ValidationResultWrapper isValidCompatibleArchitecturesJson( final String compatibleArchitecturesJson )
	{
		try
		{
			final List<String> parsedJson = parseCompatibleArchitecturesJson( compatibleArchitecturesJson );
			
			if( null != parsedJson )
			{
				for( String entry : parsedJson )
				{
					if( ! isValidArchitecture( entry ) )
					{
						String errorMessage = String.format( "Invalid architecture '%s', does not match any architecture enum value",
								entry );
						
						throw new RuntimeException( errorMessage );
					}
				}
			}
		}
		catch( final JsonSyntaxException jse )
		{
			return AWS.createJsonSyntaxErrorMessage( jse );
		}
		catch( final JsonParseException jpe )
		{
			return AWS.createJsonParseErrorMessage( jpe );
		}
		catch( final RuntimeException re )
		{
			return AWS.createValueErrorMessage( re );
		}
		
		return new ValidationResultWrapper( true );
	}


	/**
	 * Blank input returns null; non-blank input that parses to null throws, as in parseLayersJson.
	 */
	public static List<String> parseCompatibleArchitecturesJson( final String compatibleArchitecturesJson ) 
		throws JsonSyntaxException
	{
		if( ! StringUtils.isBlank( compatibleArchitecturesJson ) )
		{
			String[] parsedJson = new Gson().fromJson( compatibleArchitecturesJson, String[].class );
			
			if( null == parsedJson )
			{
				String errorMessage = String.format( "Unexpected NULL result when parsing compatible architectures JSON '%s'",
						compatibleArchitecturesJson );
				
				throw new JsonParseException( errorMessage );
			}
			
			return Arrays.asList( parsedJson );
		}
		else 
		{
			// JSON string doesn't make any sense, return null
			return null;
		}
	}


	/**
	 * The count is checked before the entries, so a list of six runtimes fails even if each one is
	 * known. After that, each entry must be a runtime the SDK knows, and blank input is valid.
	 */
	public static ValidationResultWrapper isValidCompatibleRuntimesJson( final String compatibleRuntimesJson )
	{
		try
		{
			final List<String> parsedJson = parseCompatibleRuntimesJson( compatibleRuntimesJson );
			
			if( null != parsedJson )
			{
				if( COMPATIBLE_RUNTIMES_MAXIMUM < parsedJson.size() )
				{
					String errorMessage = String.format( "Number of given runtimes '%d' is larger than allowed maximum of '%d'",
							parsedJson.size(),
							COMPATIBLE_RUNTIMES_MAXIMUM );
					
					throw new RuntimeException( errorMessage );
				}
				
				for( String entry : parsedJson )
				{
					if( ! isValidRuntime( entry ) )
					{
						String errorMessage = String.format( "Invalid runtime '%s', does not match any runtie enum value",
								entry );
						
						throw new RuntimeException( errorMessage );
					}
				}
			}
		}
		catch( final JsonSyntaxException jse )
		{
			return AWS.createJsonSyntaxErrorMessage( jse );
		}
		catch( final JsonParseException jpe )
		{
			return AWS.createJsonParseErrorMessage( jpe );
		}
		catch( final RuntimeException re )
		{
			return AWS.createValueErrorMessage( re );
		}
		
		return new ValidationResultWrapper( true );
	}


	/**
	 * Follows the same null and blank rules as parseLayersJson, for the runtime list.
	 */
	public static List<String> parseCompatibleRuntimesJson( final String compatibleRuntimesJson ) 
		throws JsonSyntaxException
	{
		if( ! StringUtils.isBlank( compatibleRuntimesJson ) )
		{
			String[] parsedJson = new Gson().fromJson( compatibleRuntimesJson, String[].class );
			
			if( null == parsedJson )
			{
				String errorMessage = String.format( "Unexpected NULL result when parsing compatible runtimes JSON '%s'",
						compatibleRuntimesJson );
				
				throw new JsonParseException( errorMessage );
			}
			
			return Arrays.asList( parsedJson );
		}
		else 
		{
			// JSON string doesn't make any sense, return null
			return null;
		}
	}


	public static boolean isValidLicenseInfo( final String licenseInfo )
	{
		// Returns false for null, for more than 512 characters or for text with line terminators.
		return (null != licenseInfo) && licenseInfo.matches( LICENSE_INFO_PATTERN );
	}


	/**
	 * True when AWSTaskConfigurator.tryParseLong gives a non-null value; a NumberFormatException
	 * from it gives false.
	 */
	public static boolean isValidVersionNumber( final String versionNumber )
	{
		try
		{
			Long parsedLong = AWSTaskConfigurator.tryParseLong( versionNumber );
			return null != parsedLong;
		}
		catch( final NumberFormatException nfe )
		{
			return false;
		}
	}


	public static boolean isValidApiAction( final String apiAction )
	{
		return (null != apiAction) && apiAction.matches( API_ACTION_PATTERN );
	}


	public static boolean isValidOrganizationId( final String organizationId )
	{
		// Returns false for null or for an id that breaks ORGANIZATION_ID_PATTERN.
		return (null != organizationId) && organizationId.matches( ORGANIZATION_ID_PATTERN );
	}


	public static boolean isValidLayerPermissionPrincipal( final String principal )
	{
		// Accepts only an account id, "*" or an account root ARN; see LAYER_PRINCIPAL_PATTERN.
		return (null != principal) && principal.matches( LAYER_PRINCIPAL_PATTERN );
	}


	public static boolean isValidImageUri( final String imageUri )
	{
		// Passes if the URI matches either the private or the public registry pattern; null fails.
		return (null != imageUri) && (
				imageUri.matches( CONTAINER_IMAGE_URI_PATTERN_PRIVATE )
				|| imageUri.matches( CONTAINER_IMAGE_URI_PATTERN_PUBLIC ) );
	}

	
}
