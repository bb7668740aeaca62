/*
 * Serializable holder for one product's catalog and store data: public string fields defaulting to
 * empty plus a premium flag, with toString giving a labeled form for logs.
 */
package com.pelsavio.service;

import java.io.Serializable;

public class ProductInfoItem implements Serializable {

    /**
     * Fixed so previously serialized instances still load; changing it makes them fail to
     * deserialize.
     */
    private static final long serialVersionUID = 914504423707983062L;
    public String ProductID = "";
    public String ProductName = "";
    public String ServiceID = "";
    public String ServicePID = "";
    public String IAPProductType = "";
    public String LicensePeriod = "";
    public String IsSandbox = "";
    public String Store = "";
    public String Price = "";
    public String PriceDetail = "";
    public String SubscriptionPlanID = "";
    public boolean PremiumService = false;

    @Override
    public String toString() {
        // Labels differ from field names, for example hasPreminumService for PremiumService, so
        // log searches must use these labels.
        return "ProductInfoItem [productId=" + ProductID + ", productName=" + ProductName
                + ", serviceID=" + ServiceID + ", servicePID=" + ServicePID + ", iAPProductType="
                + IAPProductType + ", licensePeriod=" + LicensePeriod + ", isSandbox="
                + IsSandbox + ", store=" + Store + ", price=" + Price
                + ", priceDetail=" + PriceDetail + ", SubscriptionPlanID=" + SubscriptionPlanID + ", hasPreminumService="
                + PremiumService + "]";
    }
}
