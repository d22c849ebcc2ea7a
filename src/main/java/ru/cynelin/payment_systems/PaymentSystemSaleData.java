/*
 * Extends the register's SaleData with what a QR payment system needs: the order number, the
 * creation time, the positions, and the client token the processing returns for the operation.
 */
package ru.cynelin.payment_systems;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.pos.check.PositionEntity;

/**
 * A sale paid through a payment system (QR/SBP): the order, its positions and the operation token
 * the processing gives back.
 */
public class PaymentSystemSaleData extends SaleData {
	private static final long serialVersionUID = 1L;

	private String clientToken;
	private String orderNumber;
	private LocalDateTime orderCreateTime;
	/**
	 * Starts as an empty list so callers can add positions without a null check. The setter
	 * replaces it with the given list, which may be null.
	 */
	private List<PositionEntity> orderPositions = new ArrayList<>();

	public String getClientToken() {
		return clientToken;
	}

	public void setClientToken(String clientToken) {
		this.clientToken = clientToken;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public LocalDateTime getOrderCreateTime() {
		return orderCreateTime;
	}

	public void setOrderCreateTime(LocalDateTime orderCreateTime) {
		this.orderCreateTime = orderCreateTime;
	}

	public List<PositionEntity> getOrderPositions() {
		return orderPositions;
	}

	public void setOrderPositions(List<PositionEntity> orderPositions) {
		this.orderPositions = orderPositions;
	}
}
