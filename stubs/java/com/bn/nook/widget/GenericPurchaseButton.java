/*
 * Stand-in for the device platform library's purchase button: shows the price and, when
 * tapped, opens the product in the device's shop by intent (nothing is bought here) and logs
 * the usage event it was given.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.bn.nook.util.Usage;

public class GenericPurchaseButton extends Button implements View.OnClickListener {

    private String mEan;
    private int mProductType;
    private String mUsageEvent;
    private String mUsageDetail;

    public GenericPurchaseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void reinitialize(String ean, int productType, String priceText) {
        mEan = ean;
        mProductType = productType;
        setText(priceText);
    }

    public void setUsageConfirmEvent(String event, String detail) {
        mUsageEvent = event;
        mUsageDetail = detail;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent("com.encore.intent.action.shop.purchase");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("product_details_ean", mEan);
        intent.putExtra("product_type", mProductType);
        getContext().startActivity(intent);
        if (mUsageEvent != null) {
            Usage.log(getContext(), mUsageEvent, mUsageDetail);
        }
    }
}
