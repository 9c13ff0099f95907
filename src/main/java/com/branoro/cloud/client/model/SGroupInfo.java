/*
 * Plain public-field holder for one group's fsid, id, name and access value.
 */
package com.branoro.cloud.client.model;

/**
 * 描述群组信息
 */
public class SGroupInfo {
	public String fsid;
	public long gid;
	public String name;
	public int right;
}
