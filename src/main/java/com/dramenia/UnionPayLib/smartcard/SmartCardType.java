/*
 * Names the three kinds of card device the library can reach: SD, TSM and VIPOS.
 */
package com.dramenia.UnionPayLib.smartcard;

/** 智能卡设备类型 */
public enum SmartCardType {
	SD, TSM, VIPOS
}
