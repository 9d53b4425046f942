/*
 * Backs the info list with NotifyType rows and fills each row from string and drawable resources,
 * or from the current NotifyMessage for TeamMessage. setItemVisible keeps each type at most once,
 * with warnings inserted at the top and pause rows added at the end. updateAll syncs five types
 * from a NotifyFlags mask. TeamMessage is only added or removed through setItemVisible and
 * clearMessage.
 */
package com.torlatra.atorrent;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brute.torrentolite.R;

import java.util.ArrayList;

/**
 * This class used to adapt notification items into the info list.
 * Also it able to toggle state of single items
 */
public class NotifyItemAdapter extends ArrayAdapter {

    final Context context;

    public NotifyItemAdapter(Context context, int textViewResourceId, ArrayList items) {
        super(context, textViewResourceId, items);
        this.context = context;
    }

    /**
     * Requires message to be non-null.
     */
    public String getMessageText() {
        return message.getMessageText();
    }

    /**
     * Title and text are parsed as HTML before display; background is a color resource id,
     * resolved through the row's resources.
     */
    void bindItem(View row, int icon, String title, String text, int actionIcon, int background) {
        row.setBackgroundColor(row.getContext().getResources().getColor(background));

        ImageView imageView = (ImageView) row.findViewById(R.id.icon);
        imageView.setImageResource(icon);

        TextView textView = (TextView) row.findViewById(R.id.title);
        textView.setText(Html.fromHtml(title));

        TextView description = (TextView) row.findViewById(R.id.description);
        description.setText(Html.fromHtml(text));

        imageView = (ImageView) row.findViewById(R.id.action_icon);
        imageView.setImageResource(actionIcon);
    }

    /**
     * Resolves both string resources through the adapter's context, then binds them as ordinary
     * text.
     */
    void bindResourceItem(View row, int icon, int titleRes, int textRes, int actionIcon, int background) {
        bindItem(row, icon, context.getString(titleRes), context.getString(textRes), actionIcon, background);
    }

    NotifyMessage getMessage() {
        return message;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // assign the view we are converting to a local variable
        View v = convertView;

        // Items are always NotifyType values, because setItemVisible only inserts or adds
        // NotifyType.
        NotifyType item = (NotifyType) getItem(position);

        // first check to see if the view is null. if so, we have to inflate it.
        // to inflate it basically means to render, or show, the view.
        if (v == null) {
            LayoutInflater i = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each case below sets the background, both icons and both texts, so a recycled row
            // keeps nothing from the type it showed before.
            v = i.inflate(R.layout.notify_item, null);
        }

        switch (item) {
            case NoWifiConnection:
                bindResourceItem(v, R.drawable.status_warning,
                        R.string.notify_no_wifi_title,
                        R.string.notify_no_wifi_description,
                        R.drawable.ic_menu_wizard,
                        R.color.error_notify_background_color);
                break;

            case NoExternalPower:
                bindResourceItem(v, R.drawable.status_paused,
                        R.string.notify_no_power_title,
                        R.string.notify_no_power_description,
                        R.drawable.ic_menu_preferences,
                        R.color.warning_notify_background_color);
                break;

            case NoInternetConnection:
                bindResourceItem(v, R.drawable.status_warning,
                        R.string.notify_no_internet_title,
                        R.string.notify_no_internet_description,
                        R.drawable.ic_menu_wireless,
                        R.color.error_notify_background_color);
                break;

            case PausedByUser:
                bindResourceItem(v, R.drawable.status_paused,
                        R.string.notify_paused_title,
                        R.string.notify_paused_description,
                        R.drawable.ic_menu_play,
                        R.color.team_message_background_color);
                break;

            // This branch reads message, so message must be set while a TeamMessage row is
            // present.
            case TeamMessage:
                bindItem(v, R.drawable.status_empty,
                        getMessage().getTitle(),
                        getMessage().getDescription(),
                        R.drawable.ic_menu_view,
                        R.color.team_message_background_color);
                break;

            case WiFiOnDuringSleep:
                bindResourceItem(v, R.drawable.status_warning,
                        R.string.notify_wifi_on_during_sleep_title,
                        R.string.notify_wifi_on_during_sleep_description,
                        R.drawable.ic_menu_preferences,
                        R.color.warning_notify_background_color);
        }
        return v;
    }

    NotifyMessage message;
    boolean hasMessage = false;

    /**
     * Enum values are singletons, so an identity comparison finds the row; the scan is linear and
     * stops at the first match.
     */
    boolean containsItem(NotifyType item) {
        boolean contains = false;
        int count = getCount();
        for (int i = 0; i < count; ++i) {
            if (getItem(i) == item) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    public void setItemVisible(NotifyType item, boolean visible) {
        boolean contains = containsItem(item);
        // Nothing changes when the requested state already holds, which keeps each type from
        // appearing twice.
        if (visible != contains) {
            if (visible) {
                // These four types go to position 0, so the type inserted last appears topmost;
                // PausedByUser and NoExternalPower go to the end.
                if (item == NotifyType.NoWifiConnection
                        || item == NotifyType.NoInternetConnection
                        || item == NotifyType.TeamMessage
                        || item == NotifyType.WiFiOnDuringSleep) {
                    insert(item, 0);
                } else {
                    add(item);
                }
            } else {
                remove(item);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Shows the row when the mask contains the type's bit; for example, mask 2 shows
     * NoExternalPower and hides PausedByUser.
     */
    public void updateItem(NotifyType item, NotifyFlags flags) {
        setItemVisible(item, flags.hasFlag(item));
    }

    /**
     * The calls go in this order, so when both appear in the same pass, PausedByUser comes before
     * NoExternalPower, and WiFiOnDuringSleep, inserted last, lands above NoInternetConnection and
     * NoWifiConnection.
     */
    public void updateAll(NotifyFlags flags) {
        updateItem(NotifyType.PausedByUser, flags);
        updateItem(NotifyType.NoExternalPower, flags);
        updateItem(NotifyType.NoWifiConnection, flags);
        updateItem(NotifyType.NoInternetConnection, flags);
        updateItem(NotifyType.WiFiOnDuringSleep, flags);
    }

    /**
     * Hands the current message to MainView.saveDisposedMessage, hides the TeamMessage row and
     * only then drops the reference, so the row is already gone when message becomes null.
     */
    public void clearMessage() {
        MainView.instance.saveDisposedMessage(message);
        setItemVisible(NotifyType.TeamMessage, false);
        message = null;
    }

    private static NotifyMessage defaultNotification = null;
}
