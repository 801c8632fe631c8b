/*
 * Static checks and JSON parsers for Systems Manager task settings, plus select maps built from
 * SDK enums and a single automation lookup. Each isValid...Json method calls the matching parse
 * method and turns Gson or value exceptions into a ValidationResultWrapper through the AWS helper
 * methods. The parse methods throw JsonParseException when Gson yields null, so callers never
 * receive a null collection. Enum checks go through the SDK's fromValue and reject
 * UNKNOWN_TO_SDK_VERSION, and the select maps list the known values of those same enums. The class
 * declares no instance fields; the constructors only pass credentials and region up to
 * AWSServiceWrapper.
 */
package net.brataro.atlassian.bamboo.taws.aws.dry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brataro.atlassian.bamboo.taws.AWSTaskConfigurator;
import net.brataro.atlassian.bamboo.taws.aws.AWS;
import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;
import net.brataro.atlassian.bamboo.taws.dry.gson.systemsmanager.TargetLocationTypeAdapter;
import net.brataro.atlassian.bamboo.taws.dry.gson.systemsmanager.TargetTypeAdapter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ssm.SsmClient;
import software.amazon.awssdk.services.ssm.model.AutomationExecution;
import software.amazon.awssdk.services.ssm.model.ExecutionMode;
import software.amazon.awssdk.services.ssm.model.GetAutomationExecutionRequest;
import software.amazon.awssdk.services.ssm.model.GetAutomationExecutionResponse;
import software.amazon.awssdk.services.ssm.model.ParameterTier;
import software.amazon.awssdk.services.ssm.model.ParameterType;
import software.amazon.awssdk.services.ssm.model.SignalType;
import software.amazon.awssdk.services.ssm.model.StopType;
import software.amazon.awssdk.services.ssm.model.Target;
import software.amazon.awssdk.services.ssm.model.TargetLocation;

public class SystemsManagerWrapper extends AWSServiceWrapper 
{
	private static final Logger log = LoggerFactory.getLogger( SystemsManagerWrapper.class );
	
	/**
	 * Used with String.matches, so the whole name must consist of letters, digits, underscore,
	 * dot, slash or hyphen; the + makes an empty name fail.
	 */
	public static final String PARAMETER_NAME_PATTERN = "[a-zA-Z0-9_./\\-]+";
	/**
	 * Stricter cap applied by isValidParameterNamePut; plain isValidParameterName uses the 2,048
	 * limit below.
	 */
	public static final int PARAMETER_NAME_LENGHT_MAXIMUM_PUT = 1_011;
	public static final int PARAMETER_NAME_LENGHT_MAXIMUM = 2_048;
	
	/**
	 * Without DOTALL the dot matches no line terminator, so a multi-line pattern fails; an empty
	 * string passes because zero repetitions are allowed.
	 */
	private static final String PARAMETER_ALLOWED_PATTERN_PATTERN = ".{0,1024}";
	
	private static final String PARAMETER_DESCRIPTION_PATTERN = ".{0,1024}";
	
	/**
	 * The 256-character cap is checked separately in isValidParameterKeyId before this pattern
	 * runs.
	 */
	private static final String PARAMETER_KEY_ID_PATTERN = "^([a-zA-Z0-9:/_\\-]+)$";
	public static final int PARAMETER_KEY_ID_MAXIMUM = 256;
	
	/**
	 * First character is a letter, underscore, hyphen or dot (never a digit), then up to 99 more,
	 * so labels run 1 to 100 characters.
	 */
	private static final String PARAMETER_LABEL_PATTERN = "[a-zA-Z_\\-.]{1}[a-zA-Z0-9_\\-.]{0,99}";
	public static final int PARAMETER_LABELS_MAXIMUM = 10;
	
	/**
	 * (?s) lets the value span lines; 1 to 4096 characters, so an empty value is invalid.
	 */
	private static final String PARAMETER_VALUE_PATTERN = "(?s).{1,4096}";
	
	public static final String DOCUMENT_NAME_PATTERN = "^[a-zA-Z0-9_\\-.:/]{3,128}$";
	/**
	 * Accepts $LATEST, $DEFAULT or a positive integer without leading zero: "12" passes, "0" and
	 * "012" fail.
	 */
	public static final String DOCUMENT_VERSION_PATTERN = "([$]LATEST|[$]DEFAULT|^[1-9][0-9]*$)";
	
	/**
	 * A positive count or a percentage from 1% to 100%; "0", "0%" and "101%" all fail.
	 */
	public static final String MAX_CONCURRENCY_PATTERN = "^([1-9][0-9]*|[1-9][0-9]%|[1-9]%|100%)$";
	
	/**
	 * Unlike concurrency, zero is allowed: "0" and "0%" through "9%" pass, as do counts and 10% to
	 * 100%.
	 */
	public static final String MAX_ERRORS_PATTERN = "^([1-9][0-9]*|[0]|[1-9][0-9]%|[0-9]%|100%)$";
	
	/**
	 * Only the length is checked: exactly 36 characters, none of them line terminators.
	 */
	public static final String AUTOMATION_EXECUTION_ID_PATTERN = ".{36}";
	
	public static final String TARGET_PARAMETER_NAME_PATTERN = ".{1,30}";
	
	
	/**
	 * Region given by name; AWSServiceWrapper handles it.
	 */
	public SystemsManagerWrapper( AwsCredentialsProvider awsCredentialsProvider, String regionName )
	{
		super( awsCredentialsProvider, regionName );
	}
	
	public SystemsManagerWrapper( AwsCredentialsProvider awsCredentialsProvider, Region region )
	{
		super( awsCredentialsProvider, region );
	}
	
	/**
	 * Static, so it can be read without building a client.
	 */
	public static String getServiceAbbreviation()
	{
		return "ssm";
	}
	
	
	public static boolean isValidParameterName( String parameterName )
	{
		return isValidParameterName( parameterName, PARAMETER_NAME_LENGHT_MAXIMUM );
	}
	
	public static boolean isValidParameterNamePut( String parameterName )
	{
		return isValidParameterName( parameterName, PARAMETER_NAME_LENGHT_MAXIMUM_PUT );
	}
	
	/**
	 * Checks run cheapest first: null, length, reserved prefix, then the regex. The prefix test is
	 * case-insensitive and only at position 0, so "SSM/x" and "awsKey" fail while "/ssm/x" passes.
	 */
	private static boolean isValidParameterName( String parameterName, int maxLength )
	{
		if( null == parameterName )
		{
			return false;
		}
		
		if( parameterName.length() > maxLength )
		{
			return false;
		}
		
		if( StringUtils.startsWithIgnoreCase( parameterName, "ssm" ) || 
				StringUtils.startsWithIgnoreCase( parameterName, "aws" ) )
		{
			return false;
		}
		
		return parameterName.matches( PARAMETER_NAME_PATTERN );
	}
	
	public static boolean isValidParameterAllowedPattern( String parameterAllowedPattern )
	{
		return null != parameterAllowedPattern && parameterAllowedPattern.matches( PARAMETER_ALLOWED_PATTERN_PATTERN );
	}
	
	public static boolean isValidParameterDescription( String parameterDescription )
	{
		return null != parameterDescription && parameterDescription.matches( PARAMETER_DESCRIPTION_PATTERN );
	}
	
	/**
	 * Length is tested before the regex so over-long input fails without running the match.
	 */
	public static boolean isValidParameterKeyId( String parameterKeyId )
	{
		if( null == parameterKeyId )
		{
			return false;
		}
		
		if( parameterKeyId.length() > PARAMETER_KEY_ID_MAXIMUM )
		{
			return false;
		}
		
		return parameterKeyId.matches( PARAMETER_KEY_ID_PATTERN );
	}
	
	/**
	 * Unrecognised strings map to UNKNOWN_TO_SDK_VERSION and are rejected; any exception thrown
	 * while parsing or comparing also yields false. The tier, execution mode, stop type and signal
	 * type checks below follow the same scheme.
	 */
	public static boolean isValidParameterType( String parameterType )
	{
		try
		{
			ParameterType parsedType = ParameterType.fromValue( parameterType );
			
			return !parsedType.equals( ParameterType.UNKNOWN_TO_SDK_VERSION );
		}
		catch( Exception e )
		{
			return false;
		}
	}
	
	public static boolean isValidParameterValue( String parameterValue )
	{
		return null != parameterValue && parameterValue.matches( PARAMETER_VALUE_PATTERN );
	}
	
	/**
	 * Key and value are both the enum's wire string, so a selected key can be passed straight to
	 * isValidParameterType; HashMap gives no fixed order.
	 */
	public static final Map< String, String > getParameterTypeSelectMap()
	{
		Map< String, String > parameterTypeSeletMap = new HashMap< String, String >( ParameterType.knownValues().size() );
		
		for( ParameterType parameterType : ParameterType.knownValues() )
		{
			parameterTypeSeletMap.put( parameterType.toString(), parameterType.toString() );
		}
		
		return parameterTypeSeletMap;
	}
	
	/**
	 * Built the same way as the type map, from ParameterTier's known values.
	 */
	public static final Map< String, String > getParameterTierSelectMap()
	{
		Map< String, String > parameterTierSeletMap = new HashMap< String, String >( ParameterTier.knownValues().size() );
		
		for( ParameterTier parameterTier : ParameterTier.knownValues() )
		{
			parameterTierSeletMap.put( parameterTier.toString(), parameterTier.toString() );
		}
		
		return parameterTierSeletMap;
	}
	
	public static boolean isValidParameterTier( String parameterTier )
	{
		try
		{
			ParameterTier parsedTier = ParameterTier.fromValue( parameterTier );
			
			return !parsedTier.equals( ParameterTier.UNKNOWN_TO_SDK_VERSION );
		}
		catch( Exception e )
		{
			return false;
		}
	}
	
	public static boolean isValidDocumentName( String documentName )
	{
		return null != documentName && documentName.matches( DOCUMENT_NAME_PATTERN );
	}
	
	public static boolean isValidDocumentVersion( String documentVersion )
	{
		return null != documentVersion && documentVersion.matches( DOCUMENT_VERSION_PATTERN );
	}
	
	public static boolean isValidMaxConcurrency( String maxConcurrency )
	{
		return null != maxConcurrency && maxConcurrency.matches( MAX_CONCURRENCY_PATTERN );
	}
	
	public static boolean isValidMaxErrors( String maxErrors )
	{
		return null != maxErrors && maxErrors.matches( MAX_ERRORS_PATTERN );
	}
	
	public static boolean isValidExecutionMode( String executionMode )
	{
		try
		{
			ExecutionMode parsedMode = ExecutionMode.fromValue( executionMode );
			
			return !parsedMode.equals( ExecutionMode.UNKNOWN_TO_SDK_VERSION );
		}
		catch( Exception e )
		{
			return false;
		}
	}
	
	public static boolean isValidAutomationExecutionId( String automationExecutionId )
	{
		return null != automationExecutionId && automationExecutionId.matches( AUTOMATION_EXECUTION_ID_PATTERN );
	}
	
	public static boolean isValidStopType( String stopType )
	{
		try
		{
			StopType parsedType = StopType.fromValue( stopType );
			
			return !parsedType.equals( StopType.UNKNOWN_TO_SDK_VERSION );
		}
		catch( Exception e )
		{
			return false;
		}
	}
	
	public static boolean isValidSignalType( String signalType )
	{
		try
		{
			SignalType parsedType = SignalType.fromValue( signalType );
			
			return !parsedType.equals( SignalType.UNKNOWN_TO_SDK_VERSION );
		}
		catch( Exception e )
		{
			return false;
		}
	}
	
	/**
	 * An empty map is rejected by throwing a RuntimeException that the last catch reports as a
	 * value error. The catches go from most specific to least, as Java requires:
	 * JsonSyntaxException extends JsonParseException, which extends RuntimeException.
	 */
	public static ValidationResultWrapper isValidSignalPayloadJson( String signalPayloadJson )
	{
		try
		{
			Map< String, List< String > > parsedJson = parseSignalPayloadJson( signalPayloadJson );
			
			if( parsedJson.isEmpty() )
			{
				throw new RuntimeException( "Signal payload JSON can not evaluate to an empty map" );
			}
		}
		catch( JsonSyntaxException e )
		{
			return AWS.createJsonSyntaxErrorMessage( e );
		}
		catch( JsonParseException e )
		{
			return AWS.createJsonParseErrorMessage( e );
		}
		catch( RuntimeException e )
		{
			return AWS.createValueErrorMessage( e );
		}
		
		return new ValidationResultWrapper( true );
	}
	
	/**
	 * Expects a JSON object of string arrays, for example {"Approve":["yes"]}.
	 */
	public static  Map< String, List< String > > parseSignalPayloadJson( String signalPayloadJson )
	{
		// Gson returns null for null or empty input; the check below turns that into a parse error
		// instead of handing null to the caller.
		Map< String, List< String > > parsedMap = new Gson()
			.fromJson( signalPayloadJson, new TypeToken< Map< String, List< String > > >(){}.getType() );
		
		if( null == parsedMap )
		{
			throw new JsonParseException(
				"Could not parse JSON as Map<String, List<String>>: " + signalPayloadJson );
		}
		
		return parsedMap;
	}
	
	/**
	 * Same flow as the signal payload check, with an empty object rejected as a value error.
	 */
	public static ValidationResultWrapper isValidParametersJson( String parametersJson )
	{
		try
		{
			Map< String, List< String > > parsedJson = parseParametersJson( parametersJson );
			
			if( parsedJson.isEmpty() )
			{
				throw new RuntimeException( "Parameters JSON can not evaluate to an empty map" );
			}
		}
		catch( JsonSyntaxException e )
		{
			return AWS.createJsonSyntaxErrorMessage( e );
		}
		catch( JsonParseException e )
		{
			return AWS.createJsonParseErrorMessage( e );
		}
		catch( RuntimeException e )
		{
			return AWS.createValueErrorMessage( e );
		}
		
		return new ValidationResultWrapper( true );
	}
	
	/**
	 * Same shape as the signal payload: an object whose values are string arrays, for example
	 * {"InstanceIds":["i-1"]}.
	 */
	public static  Map< String, List< String > > parseParametersJson( String parametersJson )
	{
		Map< String, List< String > > parsedMap = new Gson()
			.fromJson( parametersJson, new TypeToken< Map< String, List< String > > >(){}.getType() );
		
		if( null == parsedMap )
		{
			throw new JsonParseException( "Could not parse JSON as Map<String, List<String>>: " + parametersJson );
		}
		
		return parsedMap;
	}
	
	/**
	 * Same error mapping as above; "[]" parses but is reported as a value error because the
	 * collection is empty.
	 */
	public static ValidationResultWrapper isValidTargetMapsJson( String targetMapsJson )
	{
		try
		{
			Collection< Map< String, List< String > > > parsedJson = parseTargetMapsJson( targetMapsJson );
			
			if( parsedJson.isEmpty() )
			{
				throw new RuntimeException( "Target Maps JSON can not evaluate to an empty collection" );
			}
		}
		catch( JsonSyntaxException e )
		{
			return AWS.createJsonSyntaxErrorMessage( e );
		}
		catch( JsonParseException e )
		{
			return AWS.createJsonParseErrorMessage( e );
		}
		catch( RuntimeException e )
		{
			return AWS.createValueErrorMessage( e );
		}
		
		return new ValidationResultWrapper( true );
	}
	
	/**
	 * Expects a JSON array of objects, each mapping a name to a string array.
	 */
	public static Collection< Map< String, List< String > > > parseTargetMapsJson( String targetMapsJson )
	{
		Collection< Map< String, List< String > > > parsedCollection = new Gson()
			.fromJson( targetMapsJson, new TypeToken< Collection< Map< String, List< String > > > >(){}.getType() );
		
		if( null == parsedCollection )
		{
			throw new JsonParseException(
				"Could not parse JSON as Collection<Map<String, List<String>>>: " + targetMapsJson );
		}
		
		return parsedCollection;
	}
	
	/**
	 * Same flow as the target maps check, applied to TargetLocation elements.
	 */
	public static ValidationResultWrapper isValidTargetLocationsJson( String targetLocationsJson )
	{
		try
		{
			Collection< TargetLocation > parsedJson = parseTargetLocationsJson( targetLocationsJson );
			
			if( parsedJson.isEmpty() )
			{
				throw new RuntimeException( "Target Locations JSON can not evaluate to an empty collection" );
			}
		}
		catch( JsonSyntaxException e )
		{
			return AWS.createJsonSyntaxErrorMessage( e );
		}
		catch( JsonParseException e )
		{
			return AWS.createJsonParseErrorMessage( e );
		}
		catch( RuntimeException e )
		{
			return AWS.createValueErrorMessage( e );
		}
		
		return new ValidationResultWrapper( true );
	}
	
	public static Collection< TargetLocation > parseTargetLocationsJson( String targetLocationsJson )
	{
		GsonBuilder gsonBuilder = new GsonBuilder();
		// Each TargetLocation element is built by this adapter; Gson itself handles the
		// surrounding array.
		gsonBuilder.registerTypeAdapter( TargetLocation.class, new TargetLocationTypeAdapter() );
		Gson gson = gsonBuilder.create();
		
		Collection< TargetLocation > parsedTargetLocations = gson.fromJson( targetLocationsJson,
			new TypeToken< Collection< TargetLocation > >(){}.getType() );
		
		if( null == parsedTargetLocations )
		{
			throw new JsonParseException(
				"Could not parse JSON as Collection<TargetLocation>: " + targetLocationsJson );
		}
		
		return parsedTargetLocations;
	}
	
	/**
	 * Unlike the other collection checks there is no emptiness test, so "[]" is reported as valid.
	 */
	public static ValidationResultWrapper isValidTargetsJson( String targetsJson )
	{
		try
		{
			parseTargetsJson( targetsJson );
		}
		catch( JsonSyntaxException e )
		{
			return AWS.createJsonSyntaxErrorMessage( e );
		}
		catch( JsonParseException e )
		{
			return AWS.createJsonParseErrorMessage( e );
		}
		catch( RuntimeException e )
		{
			return AWS.createValueErrorMessage( e );
		}
		
		return new ValidationResultWrapper( true );
	}
	
	public static Collection< Target > parseTargetsJson( String targetsJson )
	{
		GsonBuilder gsonBuilder = new GsonBuilder();
		// Targets are converted by TargetTypeAdapter in the same way as target locations above.
		gsonBuilder.registerTypeAdapter( Target.class, new TargetTypeAdapter() );
		Gson gson = gsonBuilder.create();
		
		Collection< Target > parsedTargets = gson.fromJson( targetsJson,
			new TypeToken< Collection< Target > >(){}.getType() );
		
		if( null == parsedTargets )
		{
			throw new JsonParseException( "Could not parse JSON as Collection<Target>: " + targetsJson );
		}
		
		return parsedTargets;
	}
	
	/**
	 * 1 to 30 characters, none of them line terminators, with no other character restriction.
	 */
	public static boolean isValidTargetParameterName( String targetParameterName )
	{
		return null != targetParameterName && targetParameterName.matches( TARGET_PARAMETER_NAME_PATTERN );
	}
	
	/**
	 * Same construction as the parameter type map, listing the known execution modes.
	 */
	public static Map< String, String > getExecutionModeSelectMap()
	{
		Map< String, String > executionModeSelectMap = new HashMap< String, String >( ExecutionMode.knownValues().size() );
		
		for( ExecutionMode executionMode : ExecutionMode.knownValues() )
		{
			executionModeSelectMap.put( executionMode.toString(), executionMode.toString() );
		}
		
		return executionModeSelectMap;
	}
	
	/**
	 * Known stop types, with key and value both the enum string.
	 */
	public static Map< String, String > getStopTypeSelectMap()
	{
		Map< String, String > stopTypeSelectMap = new HashMap< String, String >( StopType.knownValues().size() );
		
		for( StopType stopType : StopType.knownValues() )
		{
			stopTypeSelectMap.put( stopType.toString(), stopType.toString() );
		}
		
		return stopTypeSelectMap;
	}
	
	/**
	 * Known signal types, with key and value both the enum string.
	 */
	public static Map< String, String > getSignalTypeSelectMap()
	{
		Map< String, String > signalTypeSelectMap = new HashMap< String, String >( SignalType.knownValues().size() );
		
		for( SignalType signalType : SignalType.knownValues() )
		{
			signalTypeSelectMap.put( signalType.toString(), signalType.toString() );
		}
		
		return signalTypeSelectMap;
	}
	
	/**
	 * Sends one GetAutomationExecution request through the caller's client and returns only the
	 * execution part of the response; SDK exceptions reach the caller unchanged.
	 */
	public static AutomationExecution getAutomationExecution( SsmClient awsSimpleSystemsManagement,
		String automationExecutionId )
	{
		GetAutomationExecutionRequest getAutomationExecutionRequest = GetAutomationExecutionRequest.builder()
			.automationExecutionId( automationExecutionId ).build();
		
		GetAutomationExecutionResponse getAutomationExecutionResult = awsSimpleSystemsManagement
			.getAutomationExecution( getAutomationExecutionRequest );
		
		return getAutomationExecutionResult.automationExecution();
	}
	
	/**
	 * Valid exactly when AWSTaskConfigurator.tryParseLong returns a non-null value; a
	 * NumberFormatException from it counts as invalid.
	 */
	public static boolean isValidParameterVersion( String parameterVersion )
	{
		try
		{
			Long parsedLong = AWSTaskConfigurator.tryParseLong( parameterVersion );
			
			return null != parsedLong;
		}
		catch( NumberFormatException nfe )
		{
			return false;
		}
	}
	
	/**
	 * Only the two Gson exception types are caught here, so any other runtime exception from
	 * parsing reaches the caller. The count limits are reported as JSON parse errors.
	 */
	public static ValidationResultWrapper isValidParameterLabelsJson( String parameterLabelsJson )
	{
		try
		{
			parseParameterLabelsJson( parameterLabelsJson );
		}
		catch( JsonSyntaxException e )
		{
			return AWS.createJsonSyntaxErrorMessage( e );
		}
		catch( JsonParseException e )
		{
			return AWS.createJsonParseErrorMessage( e );
		}
		
		return new ValidationResultWrapper( true );
	}
	
	/**
	 * The array must hold 1 to 10 entries: "[]" and an 11-element array both throw. Individual
	 * labels are not checked here; that is left to isValidParameterLabel.
	 */
	public static List< String > parseParameterLabelsJson( String json )
	{
		List< String > parsedParameterLabels = new Gson()
			.fromJson( json, new TypeToken< List< String > >(){}.getType() );
		
		if( null == parsedParameterLabels )
		{
			throw new JsonParseException( "Parsed JSON is null" );
		}
		
		if( parsedParameterLabels.size() < 1 )
		{
			throw new JsonParseException( "Parsed JSON array is empty" );
		}
		
		if( parsedParameterLabels.size() > PARAMETER_LABELS_MAXIMUM )
		{
			String message = String.format(
				"Parsed JSON array contains more than the allowed %d entries",
				PARAMETER_LABELS_MAXIMUM );
			
			throw new JsonParseException( message );
		}
		
		return parsedParameterLabels;
	}
	
	/**
	 * A blank label (null, empty or whitespace) fails first, then the pattern, then the reserved
	 * prefixes: "1abc" fails the pattern, "AwsTag" fails the prefix test, and "-x" passes.
	 */
	public static boolean isValidParameterLabel( String parameterLabel )
	{
		if( StringUtils.isBlank( parameterLabel ) )
		{
			return false;
		}
		
		if( !parameterLabel.matches( PARAMETER_LABEL_PATTERN ) )
		{
			return false;
		}
		
		if( StringUtils.startsWithIgnoreCase( parameterLabel, "aws" ) ||
			StringUtils.startsWithIgnoreCase( parameterLabel, "ssm" ) )
		{
			return false;
		}
		
		return true;
	}
}
