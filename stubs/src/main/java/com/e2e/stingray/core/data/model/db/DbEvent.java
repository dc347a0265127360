// Stand-in for the platform database event: which record (collection + id) of which service was inserted, updated or deleted.
package com.e2e.stingray.core.data.model.db;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

public class DbEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private String collection;
    private String id;
    private DbOperation operation;
    private String service;

    public DbEvent() {
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DbOperation getOperation() {
        return operation;
    }

    public void setOperation(DbOperation operation) {
        this.operation = operation;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("collection", collection).add("id", id).add("operation", operation)
                .add("service", service).toString();
    }
}
