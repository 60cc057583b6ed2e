/*
 * Stand-in for the support library's AlertDialog under its shrunk names (see README,
 * "Stand-ins"): c.a is the AlertDialog.Builder, each call returning c.a for the next, with the
 * cancel listener and create() shrunk too.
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

        @Override
        public a a(int titleId) {
            super.a(titleId);
            return this;
        }

        @Override
        public a b(CharSequence message) {
            super.b(message);
            return this;
        }

        @Override
        public a a(View view) {
            super.a(view);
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
