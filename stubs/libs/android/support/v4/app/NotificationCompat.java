// Stand-in for the support library's NotificationCompat, on the framework Notification.Builder and
// its styles and wearable extender.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {
    public static final int DEFAULT_SOUND = Notification.DEFAULT_SOUND;
    public static final int DEFAULT_VIBRATE = Notification.DEFAULT_VIBRATE;
    public static final int DEFAULT_LIGHTS = Notification.DEFAULT_LIGHTS;

    public static class Builder {
        final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setDefaults(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setCategory(String category) {
            builder.setCategory(category);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setStyle(Style style) {
            builder.setStyle(style.style);
            return this;
        }

        public Builder extend(Extender extender) {
            extender.extend(this);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }

    public interface Extender {
        Builder extend(Builder builder);
    }

    public abstract static class Style {
        final Notification.Style style;

        Style(Notification.Style style) {
            this.style = style;
        }
    }

    public static class InboxStyle extends Style {

        public InboxStyle() {
            super(new Notification.InboxStyle());
        }

        public InboxStyle setBigContentTitle(CharSequence title) {
            ((Notification.InboxStyle) style).setBigContentTitle(title);
            return this;
        }

        public InboxStyle addLine(CharSequence line) {
            ((Notification.InboxStyle) style).addLine(line);
            return this;
        }
    }

    public static class BigTextStyle extends Style {

        /**
         * This BigTextStyle takes no text and no title, unlike the support library's, whose
         * bigText and setBigContentTitle fill the expanded view.
         */
        public BigTextStyle() {
            super(new Notification.BigTextStyle());
        }
    }

    public static class WearableExtender implements Extender {
        private final Notification.WearableExtender extender = new Notification.WearableExtender();

        public WearableExtender setBackground(Bitmap background) {
            extender.setBackground(background);
            return this;
        }

        public WearableExtender setHintHideIcon(boolean hintHideIcon) {
            extender.setHintHideIcon(hintHideIcon);
            return this;
        }

        public WearableExtender setContentIcon(int icon) {
            extender.setContentIcon(icon);
            return this;
        }

        public Builder extend(Builder builder) {
            builder.builder.extend(extender);
            return builder;
        }
    }
}
