/*
 * Supplies image decode parameters for the info header: the loader's application context, a width
 * taken from the given point, and a height from the infoHeaderHeight dimension.
 */
package app.batch;

import android.content.Context;
import android.graphics.Point;

import com.lanmebex.nexususb.importer.R;

import app.media.image.DecodeParams;

public final class InfoHeaderParams implements DecodeParams {

    public final FileInfoLoader owner;
    public final Point point;

    public InfoHeaderParams(FileInfoLoader owner, Point point) {
        this.owner = owner;
        this.point = point;
    }

    @Override
    public final Context getContext2() {
        return owner.context.getApplication();
    }

    @Override
    public final int getWidth2() {
        return point.x;
    }

    @Override
    public final int getHeight2() {
        // The height is read from resources on every call.
        return owner.context.getResources().getDimensionPixelSize(R.dimen.infoHeaderHeight);
    }

    @Override
    public final byte getFormat() {
        return 3;
    }

}
