/*
 * Implemented by objects that expose an ObservableListViewModel to others.
 */
package app.batch;

public interface ViewModelOwner {
    ObservableListViewModel getViewModel();
}
