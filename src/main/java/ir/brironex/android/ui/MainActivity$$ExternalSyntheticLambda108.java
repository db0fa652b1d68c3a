package ir.brironex.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Dialog show listener that captures the dialog, three spinners and seven text fields. On every
 * show it forwards them to a static MainActivity method.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda108 implements DialogInterface.OnShowListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ Spinner f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ Spinner f$7;
    public final /* synthetic */ Spinner f$8;
    public final /* synthetic */ EditText f$9;
    public final /* synthetic */ EditText f$10;

    /**
     * The argument order fixes the field order, which must match the parameter order of the target
     * method.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda108(MainActivity mainActivity, AlertDialog alertDialog, Spinner spinner, EditText editText, EditText editText2, EditText editText3, EditText editText4, Spinner spinner2, Spinner spinner3, EditText editText5, EditText editText6) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = spinner;
        this.f$3 = editText;
        this.f$4 = editText2;
        this.f$5 = editText3;
        this.f$6 = editText4;
        this.f$7 = spinner2;
        this.f$8 = spinner3;
        this.f$9 = editText5;
        this.f$10 = editText6;
    }

    public final void onShow(DialogInterface dialogInterface) {
        // Passes every captured value in field order, with the shown DialogInterface appended
        // last.
        MainActivity.$r8$lambda$UyOBwbIDhraotJkQKFtN1PZnLEg(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, dialogInterface);
    }
}
