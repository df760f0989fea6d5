/*
 * Maps a database name to a warehouse type by comparing it, ignoring case, with each constant's
 * name rather than its rdType string. A null, empty or unmatched name yields UNKNOWN, whose rdType
 * is null, and "Unknown" matches UNKNOWN by name.
 */
package com.wb.util;

import com.alibaba.druid.util.StringUtils;

/**
 * 
 * <p>Title			: RDTypeEnum.java</p>
 * <p>Description	: 数据仓库类型</p>
 */
public enum RDTypeEnum {
	/** ORACLE */
	ORACLE("oracle"), 
	
	/** MYSQL */
	MYSQL("mysql"), 
	
	/** POSTGRESQL */
    POSTGRESQL("postgresql"),
	
	/** NETEZZA */
	NETEZZA("netezza"), 
	
	/** 未知 */
	UNKNOWN(null);

	private final String rdType;

	private RDTypeEnum(String rdType) {
		this.rdType = rdType;
	}

	public String getRdType() {
		return this.rdType;
	}
	
	public static RDTypeEnum getRdTypeFromDbName(String dbName) {
		String rdName;
		if(!StringUtils.isEmpty(dbName)) {
			for(RDTypeEnum rdte : RDTypeEnum.values()) {
				rdName = rdte.name().toLowerCase();
				if(dbName.toLowerCase().equals(rdName)) {
					return rdte;
				}
			}
		} 
		return RDTypeEnum.UNKNOWN;
	}
}
