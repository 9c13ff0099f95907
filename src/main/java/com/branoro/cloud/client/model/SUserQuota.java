/*
 * Plain public-field holder for a quota record: an id plus total and used amounts.
 */
package com.branoro.cloud.client.model;

/**
 * 描述用户空间和存储
 */
public class SUserQuota {
    public long id;
    public long total;
    public long used;
}
