package com.bravaren.manycam;

//PENDING import app.notification.BaseNotificationManager;
import notification.NotificationHelper;

/**
 * Lets injection code outside the class write the package-private component fields of the
 * application.
 */
public final class ApplicationFieldSetters {

//PENDING     public static void setAppComponent(ManyCamApplication application, BaseNotificationManager appComponent
//PENDING     ) {
//PENDING         application.appComponent = appComponent;
//PENDING     }

    public static void setDebugComponent(ManyCamApplication application, NotificationHelper debugComponent
    ) {
        application.debugComponent = debugComponent;
    }

}
