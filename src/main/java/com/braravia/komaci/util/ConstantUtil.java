package com.braravia.komaci.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConstantUtil {

    /**
     * Notification types that DashboardActivity.handleNotificationRedirection opens a screen for.
     * Any other type falls back to the notification tab. The check is case-sensitive.
     */
    public static final List<String> PUSHER_NOTIFICATION_TYPE_LIST = Collections.unmodifiableList(Arrays.asList(
            "sponsorship",
            "premium-sponsorship",
            "proposal-sponsorship",
            "submission",
            "proposal-submission",
            "chat"));
}
