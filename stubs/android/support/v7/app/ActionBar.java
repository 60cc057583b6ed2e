/*
 * Stand-in for the support library's ActionBar, under the shrunk member names the app calls (see
 * README, "Stand-ins"). Each member hands on to the framework android.app.ActionBar.
 */
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the bar. */
    public void a() {
        bar.show();
    }

    /** Drops a custom view from the bar. */
    public void b() {
        bar.setDisplayShowCustomEnabled(false);
    }

    /** Shows the Up arrow. */
    public void a(boolean homeAsUp) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /** Shows the title. */
    public void b(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    /** Shows the app icon. */
    public void c(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    public void a(CharSequence title) {
        bar.setTitle(title);
    }
}
