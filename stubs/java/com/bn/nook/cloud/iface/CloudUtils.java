/*
 * Stand-in for the device platform library's CloudUtils: formats cloud product data for display.
 */
package com.bn.nook.cloud.iface;

import com.bn.gpb.productinfo.ProductInfo.ContributorV1;

import java.util.List;

public class CloudUtils {

    /** Joins the contributors' names: "First Last, First Last". */
    public static String formatAuthor(List<ContributorV1> contributors) {
        StringBuilder sb = new StringBuilder();
        for (ContributorV1 c : contributors) {
            String name = (c.getFirstName() + " " + c.getLastName()).trim();
            if (!name.isEmpty()) {
                sb.append(sb.length() > 0 ? ", " : "").append(name);
            }
        }
        return sb.toString();
    }
}
