/*
 * Describes a parameter file header as XML attributes handled by Simple: a required table name
 * plus optional version, creation time, checksum with its algorithm, and status. Only table name,
 * creation timestamp and checksum have public accessors; the other fields are reached only through
 * Simple's field mapping.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;

public class HeaderParameterFile {

    /**
     * This is the only required attribute; a document without it fails to deserialize.
     */
    @Attribute(required = true)
    private String tableName;

    @Attribute(required = false)
    private String tableVersion;

    /**
     * Timestamp and checksum are kept as raw text; nothing here parses or checks their format.
     */
    @Attribute(required = false)
    private String creationTimestamp;

    @Attribute(required = false)
    private String checksumAlgorithm;

    @Attribute(required = false)
    private String checksum;

    @Attribute(required = false)
    private String status;

    /**
     * Simple creates instances through this no-argument constructor when reading XML.
     */
    public HeaderParameterFile() {
    }

    private String getTableVersion() {
        return tableVersion;
    }

    private void setTableVersion(String tableVersion) {
        this.tableVersion = tableVersion;
    }

    private String getChecksumAlgorithm() {
        return checksumAlgorithm;
    }

    private void setChecksumAlgorithm(String checksumAlgorithm) {
        this.checksumAlgorithm = checksumAlgorithm;
    }

    private String getStatus() {
        return status;
    }

    private void setStatus(String status) {
        this.status = status;
    }

    public final String getTableName() {
        return this.tableName;
    }

    public final void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public final String getCreationTimestamp() {
        return this.creationTimestamp;
    }

    public final void setCreationTimestamp(String creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public final String getChecksum() {
        return this.checksum;
    }

    public final void setChecksum(String checksum) {
        this.checksum = checksum;
    }

}
