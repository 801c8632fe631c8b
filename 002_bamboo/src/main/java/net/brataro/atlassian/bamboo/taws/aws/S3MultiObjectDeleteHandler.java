/*
 * Deletes a list of keys from one bucket through multi-object delete requests and keeps every
 * response for later inspection. deleteAll copies the keys and sends them in batches.
 * getDeletedObjects, getDeleteErrors and hasErrors then flatten the stored responses. Responses
 * accumulate across deleteAll calls. An exception from a request stops the loop, but responses
 * from earlier batches stay recorded.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Delete;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsResponse;
import software.amazon.awssdk.services.s3.model.DeletedObject;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.S3Error;

public class S3MultiObjectDeleteHandler
{
    private final S3Client s3;
    private final String bucketName;
    private final List<String> keys;
    /**
     * One response per batch sent, in sending order.
     */
    private final List<DeleteObjectsResponse> deleteObjectsResultList;

    public S3MultiObjectDeleteHandler( S3Client s3, String bucketName, List<String> keys)
    {
        this.s3 = s3;
        this.bucketName = bucketName;
        this.keys = keys;
        deleteObjectsResultList = new ArrayList<>();
    }

    public void deleteAll()
    {
        List<String> workingList = new ArrayList<>();
        // Working on a copy leaves the caller's key list untouched by the clearing below.
        workingList.addAll( keys);

        List<String> deleteBatch = new ArrayList<>();

        // Example: 2500 keys are sent as batches of 1000, 1000 and 500, three requests in all; an
        // empty list sends none.
        while( workingList.size()>0)
        {
            // delete in batches of at most 1000 keys
            if (workingList.size() > 1000)
            {
                deleteBatch = workingList.subList(0,1000);
            }
            else
            {
                deleteBatch = workingList.subList( 0, workingList.size());
            }

            executeDeleteBatch( deleteBatch);

            // clearing the sub list removes the batch from the working list
            deleteBatch.clear();
        }
    }

    public List<DeletedObject> getDeletedObjects()
    {
        List<DeletedObject> deletedObjects = new ArrayList<>();

        for( DeleteObjectsResponse deleteObjectsResult : deleteObjectsResultList)
        {
            deletedObjects.addAll( deleteObjectsResult.deleted());
        }

        return deletedObjects;
    }

    public List<S3Error> getDeleteErrors()
    {
        List<S3Error> deleteErrors = new ArrayList<>();

        for( DeleteObjectsResponse deleteObjectsResult : deleteObjectsResultList)
        {
            deleteErrors.addAll( deleteObjectsResult.errors());
        }

        return deleteErrors;
    }

    public boolean hasErrors()
    {
        // Recomputed from all stored responses on each call; errors are reported per key, so a
        // batch can partly succeed.
        return !getDeleteErrors().isEmpty();
    }

    private void executeDeleteBatch(List<String> deleteBatch)
    {
        // Only keys are set, so the request names no object versions.
        List<ObjectIdentifier> objectIdentifiers = deleteBatch.stream()
                .map( key -> ObjectIdentifier.builder().key( key).build())
                .collect( Collectors.toList());

        Delete delete = Delete.builder()
                .objects( objectIdentifiers)
                .build();

        DeleteObjectsRequest multiObjectDeleteRequest = DeleteObjectsRequest.builder()
                .bucket(bucketName)
                .delete( delete)
                .build();

        DeleteObjectsResponse deleteObjectsResult = s3.deleteObjects( multiObjectDeleteRequest);

        deleteObjectsResultList.add( deleteObjectsResult);
    }
}
