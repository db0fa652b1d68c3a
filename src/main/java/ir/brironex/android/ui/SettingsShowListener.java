/*
 * Defers the work of a settings dialog until it appears: the constructor keeps the activity, the
 * dialog and its input widgets, and onShow hands all of them, with the interface the framework
 * reports, to MainActivity.onSettingsShown.
 */
package ir.brironex.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Dialog show listener that captures the dialog, three spinners and six text fields. On every
 * show it forwards them to a static MainActivity method.
 */
public final class SettingsShowListener implements DialogInterface.OnShowListener {
    private final MainActivity activity;
    private final AlertDialog dialog;
    private final Spinner theme;
    private final EditText dns;
    private final EditText bypass;
    private final EditText socks;
    private final EditText http;
    private final Spinner mode;
    private final Spinner strategy;
    private final EditText accent;
    private final EditText apps;

    /**
     * Only references are kept, so the widgets hold whatever contents they have when the dialog
     * shows, not what they had at construction.
     */
    public SettingsShowListener(MainActivity activity, AlertDialog dialog, Spinner theme, EditText dns, EditText bypass, EditText socks, EditText http, Spinner mode, Spinner strategy, EditText accent, EditText apps) {
        this.activity = activity;
        this.dialog = dialog;
        this.theme = theme;
        this.dns = dns;
        this.bypass = bypass;
        this.socks = socks;
        this.http = http;
        this.mode = mode;
        this.strategy = strategy;
        this.accent = accent;
        this.apps = apps;
    }

    public final void onShow(DialogInterface shown) {
        // The arguments are positional, so this order must follow the parameters of
        // onSettingsShown; swapping two EditText or two Spinner arguments would still compile.
        MainActivity.onSettingsShown(this.activity, this.dialog, this.theme, this.dns, this.bypass, this.socks, this.http, this.mode, this.strategy, this.accent, this.apps, shown);
    }
}
