/*
 * Stand-in for the support library's AlertDialog under its shrunk names (see README,
 * "Stand-ins"): c.a is the AlertDialog.Builder, with the rest of its members shrunk too.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    public static class a extends AlertDialog.Builder {

        public a(Context context) {
            super(context);
        }

        /** Sets the title. */
        public a a(int titleId) {
            super.setTitle(titleId);
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            super.setMessage(message);
            return this;
        }

        /** Sets the content view. */
        public a a(View view) {
            super.setView(view);
            return this;
        }

        @Override
        public a a(DialogInterface.OnClickListener listener) {
            super.a(listener);
            return this;
        }

        @Override
        public a b(DialogInterface.OnClickListener listener) {
            super.b(listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public android.app.AlertDialog a() {
            return create();
        }
    }
}
