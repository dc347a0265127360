// Stand-in for the platform database operation carried by a DbEvent.
package com.e2e.stingray.core.data.model.db;

public enum DbOperation {
    INSERT, UPDATE, DELETE
}
