/*
 * Splits a mobile network operator string into its country and network codes and wraps them in a
 * NetworkCode, or returns null.
 */
package com.welnolin.mobidem.client.utils;

import android.text.TextUtils;

import io.swagger.client.model.NetworkCode;

public class NetworkUtils {
    public static final NetworkUtils INSTANCE = new NetworkUtils();

    private static final String[] VALID_MCC = {
            "208"
    };

    private static final String[] VALID_MNC = {
            "01",
            "02"
    };

    public NetworkCode getCurrentNetwork(String networkOperator) {
        if (!TextUtils.isEmpty(networkOperator)) {
            try {
                // The first three characters become mcc and the rest mnc, so "20801" gives "208"
                // and "01"; a string shorter than three characters throws here and ends in null.
                String mcc = networkOperator.substring(0, 3);
                String mnc = networkOperator.substring(3);

                return new NetworkCode().mcc(mcc).mnc(mnc);
            } catch (StringIndexOutOfBoundsException ignored) {
            }
        }
        return null;
    }
}
