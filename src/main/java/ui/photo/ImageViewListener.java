/*
 * Callback type extending BaseCallback without adding methods.
 */
package ui.photo;

import callback.BaseCallback;

public interface ImageViewListener extends BaseCallback {
}
