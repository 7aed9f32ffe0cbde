/*
 * Carries the values of one tracked event as plain fields, each with a getter and a setter, so a
 * caller fills only what its event needs and the rest keep the Java defaults, null or 0. Its one
 * check asks java.util.Currency whether the currency code is known.
 */
package com.cylevik.pxl;

import java.util.Currency;

/**
 * Values of a register, deposit or custom event.
 */
public class DataObject {
	private String userId;
	private String freeText;
	private String itemId;
	private String currency;
	private float amount;
	private int units;
	private String eventName;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFreeText() {
		return freeText;
	}

	public void setFreeText(String freeText) {
		this.freeText = freeText;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public int getUnits() {
		return units;
	}

	public void setUnits(int units) {
		this.units = units;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	/**
	 * True when the currency is an ISO 4217 code.
	 */
	public boolean isCurrenySupported() {
		try {
			// Currency.getInstance throws for a code it does not know and for null, and the catch
			// turns both into false, so an unset currency also counts as unsupported.
			Currency.getInstance(currency);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
