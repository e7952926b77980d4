package com.bbpos.controller;

import com.bbpos.delegate.types.CheckCardMode;
import com.bbpos.delegate.types.EmvOption;
import com.bbpos.delegate.types.TransactionType;

/**
 * Converts the controller's enums to the delegate's by constant name. Null, or a constant with no
 * counterpart, gives null.
 */
final class TypeConverter {

    static EmvOption toEmvOption(DeviceController.EmvOption option) {
        return byName(EmvOption.class, option);
    }

    static CheckCardMode toCheckCardMode(DeviceController.CheckCardMode mode) {
        return byName(CheckCardMode.class, mode);
    }

    static TransactionType toTransactionType(DeviceController.TransactionType type) {
        return byName(TransactionType.class, type);
    }

    private static <T extends Enum<T>> T byName(Class<T> target, Enum<?> value) {
        if (value == null) {
            return null;
        }
        try {
            return Enum.valueOf(target, value.name());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
