package com.quanotra.EML;

/**
 * Enumeration of different types of emergency facility for searching. 
 */
public enum EmergencyType {
	/*
	 * 未知类型
	 */
	EmergencyType_UNKNOWN,
	/*
	 * 警察
	 */
	EmergencyType_POLICE,
	/*
	 * 医院
	 */
    EmergencyType_HOSPITAL,
    /*
     *  汽车维修
     */
    EmergencyType_CAR_REPAIR,
    /*
     * 枚举数量
     */
    EmergencyType_Count
}
