package com.seldezo.core;

/**
 * The product an update is offered for; its name titles the update dialog.
 */
public final class ProductInfo {
	private final String productName;

	public ProductInfo(String productName) {
		this.productName = productName;
	}

	public String getProductName() {
		return productName;
	}
}
