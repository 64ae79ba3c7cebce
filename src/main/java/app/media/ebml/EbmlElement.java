package app.media.ebml;

import java.util.List;

/**
 * A kept element with the kept elements inside it.
 */
public final class EbmlElement {
    public final EbmlTag tag;
    public final List<EbmlElement> children;

    public EbmlElement(EbmlTag tag, List<EbmlElement> children) {
        this.tag = tag;
        this.children = children;
    }

    public static EbmlElement find(int id, List<EbmlElement> elements) {
        for (EbmlElement element : elements) {
            if (element.tag.id == id) {
                return element;
            }
        }
        return null;
    }

    /**
     * @return The tag of the first child with the given id, or null.
     */
    public EbmlTag child(int id) {
        final EbmlElement element = find(id, children);
        return element == null ? null : element.tag;
    }

    public EbmlElement[] elements() {
        return children.toArray(new EbmlElement[0]);
    }
}
