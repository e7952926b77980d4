package com.bbpos.delegate.types;

/**
 * Transaction type handed to the delegate.
 */
public enum TransactionType {
    GOODS,
    SERVICES,
    CASHBACK
}
