/*
 * Orders `EmergencyRecipient`s by timestamp, oldest first. A missing timestamp counts as 0, so
 * with timestamps null and 5 the result is negative and the null one sorts first.
 */
package com.seldezo.ui;

import java.util.Comparator;

import emergency.EmergencyRecipient;

public final class ContactSortComparator
implements Comparator<EmergencyRecipient>
{
    public static final ContactSortComparator INSTANCE = new ContactSortComparator();

    @Override
    public final int compare(EmergencyRecipient left, EmergencyRecipient right) {
        Long leftTimestamp = Long.valueOf(left.getTimestamp() != null ? left.getTimestamp().longValue() : 0L);
        Long rightTimestamp = Long.valueOf(right.getTimestamp() != null ? right.getTimestamp().longValue() : 0L);
        return leftTimestamp.compareTo(rightTimestamp);
    }

    private ContactSortComparator() {}
}
