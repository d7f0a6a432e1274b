/*
 * Carries the title, message, action and action id read from a notification's Bundle extras under
 * the keys TITLE, MESSAGE, ACTION and ACTION_ID, along with a notification id. It can be passed
 * between components as a Parcelable. writeToParcel and the private Parcel constructor must read
 * and write the same five fields in the same order.
 */
package selvavo.com.massapp.modelo;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Random;

/**
 * Data class which contains the attributes of a notification
 */
public class Notification implements Parcelable {
    public static final String VER_SECCION = "SECCION";
    public static final String LEER_NOTA = "NOTA";

    public static final String DO_NOTHING = "NOTHING";

    /**
     * Each instance makes its own generator, used once for the id.
     */
    private Random randomGenerator = new Random();

    private String title;
    private String message;
    private String action;
    private String actionId;

    private int notificationId;

    /**
     * Reads the fields in writeToParcel's order; the Bundle is not restored, and a parceled copy
     * keeps the id it was given.
     */
    private Notification(Parcel in) {
        this.notificationId = in.readInt();
        this.title = in.readString();
        this.message = in.readString();
        this.action = in.readString();
        this.actionId = in.readString();
    }

    private Bundle _extra;

    public Notification(Bundle _extra) {
        this._extra = _extra;
        // The id is drawn from 0 to 99, so two notifications can share one.
        this.notificationId = randomGenerator.nextInt(100);

        parseMessage();
    }

    private void parseMessage() {
        title = this._extra.getString("TITLE");
        message = this._extra.getString("MESSAGE");
        action = this._extra.getString("ACTION");
        actionId = this._extra.getString("ACTION_ID");
    }

    public int getNotificationId() {
        return this.notificationId;
    }

    public String getMessage() {
        return this.message;
    }

    public String getAction() {
        return this.action;
    }

    public String getActionId() {
        return this.actionId;
    }

    public String getTitle() {return  this.title;}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.notificationId);
        dest.writeString(this.title);
        dest.writeString(this.message);
        dest.writeString(this.action);
        dest.writeString(this.actionId);
    }

    public static final Parcelable.Creator<Notification> CREATOR =
            new Parcelable.Creator<Notification>() {

                @Override
                public Notification createFromParcel(Parcel source) {
                    return new Notification(source);
                }

                @Override
                public Notification[] newArray(int size) {
                    return new Notification[size];
                }
            };
}
