/*
 * Plain holder of role details; every field but type is a string, null until set.
 */
package com.telvato.vo;

/**
 * 角色统计信息, type 为统计场景
 */
public class ChannelStatisticsVo {
	public int type;
	public String diamond;
	public String roleId;
	public String guildName;
	public String vip;
	public String zoneName;
	public String roleLevel;
	public String zoneId;
	public String roleName;
	public String roleCreateTime;
}
