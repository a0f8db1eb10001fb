/*
 * Order id with its amount in yuan as a float, so values such as 0.59 are held only approximately.
 */
package com.telvato.vo;

/**
 * 订单: 订单号与金额(元)
 */
public class OrderVo {
	private String orderId;
	private float orderAmount;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public float getOrderAmount() {
		return orderAmount;
	}

	public void setOrderAmount(float orderAmount) {
		this.orderAmount = orderAmount;
	}
}
