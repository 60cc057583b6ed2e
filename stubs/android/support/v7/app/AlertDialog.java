/*
 * Stand-in for the support library's AlertDialog (see README, "Stand-ins"): its Builder is the
 * framework AlertDialog.Builder, with title, message, view, OK and Cancel buttons under the shrunk names
 * a() and b() that the app calls, and the setters it chains with them.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public Builder setTitle(int titleId) {
            super.setTitle(titleId);
            return this;
        }

        @Override
        public Builder setMessage(CharSequence message) {
            super.setMessage(message);
            return this;
        }

        @Override
        public Builder setView(View view) {
            super.setView(view);
            return this;
        }

        /** Sets the title. */
        public Builder a(int titleId) {
            setTitle(titleId);
            return this;
        }

        /** Sets the message. */
        public Builder b(CharSequence message) {
            setMessage(message);
            return this;
        }

        /** Sets the content view. */
        public Builder a(View view) {
            setView(view);
            return this;
        }

        /** Adds the OK button. */
        public Builder a(DialogInterface.OnClickListener listener) {
            setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Adds the Cancel button. */
        public Builder b(DialogInterface.OnClickListener listener) {
            setNegativeButton(android.R.string.cancel, listener);
            return this;
        }
    }
}
