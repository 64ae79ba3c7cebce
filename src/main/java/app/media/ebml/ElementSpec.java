package app.media.ebml;

/**
 * An EBML element to keep while reading, with the specs of the children to keep inside it. An
 * element whose spec has children is read as a master element; one without, as a value.
 */
public final class ElementSpec {
    public static final ElementSpec[] NONE = new ElementSpec[0];

    public final int id;
    public final int kind;
    public final ElementSpec[] children;

    public ElementSpec(int id, int kind, ElementSpec... children) {
        this.id = id;
        this.kind = kind;
        this.children = children;
    }

    /**
     * @return Value specs for the given ids.
     */
    public static ElementSpec[] ofIds(int... ids) {
        final ElementSpec[] specs = new ElementSpec[ids.length];
        for (int i = 0; i < ids.length; i++) {
            specs[i] = new ElementSpec(ids[i], 0);
        }
        return specs;
    }
}
