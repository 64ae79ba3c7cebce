/*
 * Supplies the kind number that ProcessorBase.createDecoder switches on.
 */
package app.media.metadata;

public final class ProcessorFactory extends ProcessorBase {
    public final int kind;

    public ProcessorFactory(int i) {
        this.kind = i;
    }
}
