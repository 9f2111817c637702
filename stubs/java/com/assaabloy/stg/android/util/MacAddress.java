// Stand-in for the CLIQ SDK's MacAddress (see com.assaabloy.cliq.sdk.CliqConnectSdk): a Bluetooth
// address, equal to another whatever the letter case it was written in.
package com.assaabloy.stg.android.util;

import java.util.Locale;

public final class MacAddress {

    private final String address;

    public MacAddress(String address) {
        this.address = address.trim().toUpperCase(Locale.ROOT);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MacAddress && ((MacAddress) other).address.equals(address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        return address;
    }
}
