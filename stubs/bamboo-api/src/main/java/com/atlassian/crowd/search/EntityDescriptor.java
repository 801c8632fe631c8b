// Stand-in for Bamboo's API (Atlassian Crowd).
package com.atlassian.crowd.search;

public final class EntityDescriptor {
    private static final EntityDescriptor GROUP = new EntityDescriptor(Entity.GROUP);

    private final Entity entityType;

    private EntityDescriptor(Entity entityType) {
        this.entityType = entityType;
    }

    public static EntityDescriptor group() {
        return GROUP;
    }

    public Entity getEntityType() {
        return entityType;
    }
}
