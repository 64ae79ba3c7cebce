package app.ui;

/** The activity that opens the screens the explorer navigates to. */
public interface NavigationListener {
}
