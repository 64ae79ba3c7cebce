package app.thumbnail;

/** The started activity, kept in AppUtils.activity while it is started. */
public interface ActivityHolder {
}
