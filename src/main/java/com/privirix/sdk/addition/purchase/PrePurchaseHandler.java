package com.privirix.sdk.addition.purchase;

/**
 * Receives the pre-purchase result: a QCErrorCode ordinal or the server's error code.
 */
public interface PrePurchaseHandler {
    /**
     * 0 means success in both sources; transaction is the one handed to PrePurchase.
     */
    void handle(int code, PurchaseTransaction transaction);
}
