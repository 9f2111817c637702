// Stand-in for the CLIQ SDK's PinCode (see com.assaabloy.cliq.sdk.CliqConnectSdk): a key PIN as digits.
package com.assaabloy.cliq.sdk.core.model;

public final class PinCode {

    private final int[] digits;

    private PinCode(int[] digits) {
        this.digits = digits;
    }

    public int[] getDigits() {
        return digits.clone();
    }

    public static class Builder {
        private int[] digits = new int[0];

        public Builder withDigits(int[] digits) {
            this.digits = digits.clone();
            return this;
        }

        public PinCode build() {
            return new PinCode(digits);
        }
    }
}
