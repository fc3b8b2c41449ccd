/*
 * Handles Firebase Cloud Messaging callbacks: new registration tokens go to
 * NotificationHelper.saveToken, and each incoming message is reduced to a title, body, image and
 * url that NotificationHelper.show displays. Fields from the notification payload win, and
 * data-map keys fill only what it left null.
 */
package com.cymelio.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class VaultMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        NotificationHelper.saveToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        RemoteMessage.Notification notification = message.getNotification();
        String title = notification != null ? notification.getTitle() : null;
        String body = notification != null ? notification.getBody() : null;
        String image = notification != null && notification.getImageUrl() != null
            ? notification.getImageUrl().toString()
            : null;
        // A data-only message with title "Hi" and no body still reaches show, with a null body.
        if (title == null) {
            title = data.get("title");
        }
        if (body == null) {
            body = data.get("body");
        }
        if (image == null) {
            image = data.get("image");
        }
        // Nothing is shown without a title or body, even when image or url is present.
        if (title == null && body == null) {
            return;
        }
        // The url comes only from the data map and may be null.
        NotificationHelper.show(this, title, body, data.get("url"), image);
    }
}
