/*
 * Orders guest connections for display: the local device's entry comes first, then unchecked
 * entries before checked ones. Any other pair compares equal (0), so it keeps its incoming place
 * in a stable sort such as Collections.sort.
 */
package com.soldetra.soldetra.ui.usewifi.guestwifi;

import java.util.Comparator;

public class ConnectionComparator implements Comparator<GuestConnection> {


    @Override
    public int compare(GuestConnection o1, GuestConnection o2) {
        return compareConnections(o1, o2);
    }

    public int compareConnections(final GuestConnection c1, final GuestConnection c2) {
        //本机排在最前，未选中的账号排在已选中的账号之前
        int res = 0;
        if (c1.isCurrent()) {
            res = -1;
        } else {
            if (c2.isCurrent()) {
                res = 1;
            } else if (c1.isChecked() && !c2.isChecked()) {
                res = 1;
            } else if (!c1.isChecked() && c2.isChecked()) {
                res = -1;
            }
        }

        return res;
    }

}
