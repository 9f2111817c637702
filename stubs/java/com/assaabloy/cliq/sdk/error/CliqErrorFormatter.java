// Stand-in for the CLIQ SDK's CliqErrorFormatter (see com.assaabloy.cliq.sdk.CliqConnectSdk).
package com.assaabloy.cliq.sdk.error;

public class CliqErrorFormatter {

    /** A short English text naming the failed operation and the error type. */
    public String simpleFormat(CliqError<?> error) {
        return error == null ? null : error.operation() + " (" + error.getType() + ")";
    }
}
