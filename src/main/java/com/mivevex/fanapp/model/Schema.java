/*
 * Describes a database table schema as a version, a name, initial statements and further
 * statements, all stored as given. It also carries a suffix for temporary migration table names
 * and a nested unchecked migration-failure exception.
 */
package com.mivevex.fanapp.model;

import com.mivevex.shared.util.BCLog;

public class Schema {
    public final int version;
    public final String name;
    private final String[] initStatements;
    public final String[] statements;

    public Schema(final int version, final String name, final String[] initStatements, final String[] statements) {
        this.version = version;
        this.name = name;
        this.initStatements = initStatements;
        this.statements = statements;
    }

    private static final BCLog LOG = BCLog.DATA;

    public String tempTableSuffix = "__copy_migration";

    public class MigrationFailureException extends RuntimeException {

    }
}
