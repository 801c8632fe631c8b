package net.brataro.atlassian.ifaws.rest.common;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Collection interface. 
 * The response entity is able to contain more than a simple Collection.
 *
 */
@XmlRootElement(name = "collection")
@XmlAccessorType(XmlAccessType.PROPERTY)
public interface DTOCollection<T> {
    /**
     * A value representing the size of {@link #getValues()}. 
     * 
     * In some cases, this size might be as one would expect - the count of items within {@link #getValues()}.
     * But in others, it might not - that likely depends on the specific type of DTOCollection. 
     * For example, if one is using paging, this size might instead represent the total items within a result set
     * when it is known, even though only a subset of those could be represented by any particular {@link #getValues()}
     * response.
     * 
     * @return A value representing the size of the collection
     */
    int getSize();
    
    /**
     * A collection of the DTO objects
     * @return A collection; may be empty if nothing to return
     */
    @Nonnull
    Iterable<T> getValues();
}
