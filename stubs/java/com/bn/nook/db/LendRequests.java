/*
 * Stand-in for the device platform library's LendRequests: the device's lend-request store
 * (served by com.bn.nook.device.LendRequestsProvider, filled by the lend-request sync).
 */
package com.bn.nook.db;

import android.net.Uri;

public class LendRequests {

    /** One row per product: its newest request of each party type and status. */
    public static final Uri DISTINCT_LENDREQUESTS_CONTENT_URI =
            Uri.parse("content://com.bn.nook.lendrequests/distinct_lendrequests");

    /** lend_party_type: the user is the one asked to lend. */
    public static final int LENDER = 1;

    /** lend_request_status: not answered yet. */
    public static final int REQUESTED = 1;
}
