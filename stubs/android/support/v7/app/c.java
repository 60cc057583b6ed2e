/*
 * Stand-in for the support library's AlertDialog (see README, "Stand-ins"), under the shrunk names
 * the app calls: c.a is its builder, each member handed on to the framework AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    public static class a {

        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Sets the title. */
        public a a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Sets the content view. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** Adds the OK button. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Adds the Cancel button. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            return builder.create();
        }
    }
}
