package home.country;

import android.view.View;

import model.ServerEntry;

/** Clicks from the service lists: a service's connect button, and one of its country codes. */
public interface AppClickListener {
    void onConnectClick(View view, int position, ServerEntry entry);

    void onCodeClick(View view, ServerEntry entry, String code, int position);
}
