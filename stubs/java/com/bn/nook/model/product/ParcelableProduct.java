/*
 * Stand-in for the device platform library's ParcelableProduct: a product made from loose
 * fields (cloud data) through its ManualBuilder.
 */
package com.bn.nook.model.product;

public class ParcelableProduct extends Product {

    public static class ManualBuilder {

        private final ParcelableProduct mProduct = new ParcelableProduct();

        public ManualBuilder setEan(String ean) {
            mProduct.mEan = ean;
            return this;
        }

        public ManualBuilder setThumbImageUri(String uri) {
            mProduct.mThumbImageUri = uri;
            return this;
        }

        public ManualBuilder setTitle(String title) {
            mProduct.mTitle = title;
            return this;
        }

        public ManualBuilder setAuthor(String author) {
            mProduct.mAuthor = author;
            return this;
        }

        public ManualBuilder setProductType(int productType) {
            mProduct.mProductType = productType;
            return this;
        }

        public Product create() {
            return mProduct;
        }
    }
}
