package app.support;

import android.content.Context;

import app.batch.PlayerFactory;
import app.batch.SuffixFilter;
import app.log.Filter;
import com.lanmebex.nexususb.importer.R;

/**
 * Search filter factories of the browse screens; kind selects the factory. Kind 7 matches names
 * containing the query, ignoring case.
 */
public final class SwitchFactory implements PlayerFactory {
    public final int kind;

    public SwitchFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Filter createSource(String id) {
        return new SuffixFilter(id);
    }

    @Override
    public String getName3(Context ctx) {
        return ctx.getString(R.string.name);
    }
}
