/*
 * Assigns the two injected fields of a ManyCamApplication from code in the same package. Each
 * setter overwrites its field with whatever value it is given, null included.
 */
package com.bravaren.manycam;

import app.notification.BaseNotificationManager;
import notification.NotificationHelper;

public final class ApplicationFieldSetters {

    public static void setAppComponent(ManyCamApplication application, BaseNotificationManager appComponent
    ) {
        application.appComponent = appComponent;
    }

    public static void setDebugComponent(ManyCamApplication application, NotificationHelper debugComponent
    ) {
        application.debugComponent = debugComponent;
    }

}
