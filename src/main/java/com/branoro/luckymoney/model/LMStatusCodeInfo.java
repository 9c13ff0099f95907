package com.branoro.luckymoney.model;

/**
 * statuscode reply.
 */
public class LMStatusCodeInfo extends LMBase {
}
