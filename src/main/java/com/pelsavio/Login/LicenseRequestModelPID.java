package com.pelsavio.Login;

import com.google.gson.annotations.SerializedName;
import com.pelsavio.mavenserver.clientsdk.model.LicenseRequestModel;

/**
 * License registration body that also names the product id of this app.
 */
public class LicenseRequestModelPID extends LicenseRequestModel {

	@SerializedName("product_id")
	private String productId = null;

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

}
