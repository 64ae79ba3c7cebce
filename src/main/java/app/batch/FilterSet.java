/*
 * Holds an array of PlayerFactory filters; DEFAULT_FILTERS lists two built-in ones.
 */
package app.batch;

public final class FilterSet {
  public static final PlayerFactory[] DEFAULT_FILTERS = {
    DateRangeFilter.NO_SORT,
    SuffixFilter.caseMatcher,
  };
  public final PlayerFactory[] filters;

  public FilterSet(PlayerFactory... filters) {
    this.filters = filters;
  }
}
