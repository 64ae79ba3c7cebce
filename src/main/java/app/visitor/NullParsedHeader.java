/*
 * ParsedHeader subtype that HeaderParser builds for SOUN tracks; it adds no state.
 */
package app.visitor;

public final class NullParsedHeader extends ParsedHeader{

    protected NullParsedHeader(){ super(null); }

    protected NullParsedHeader(HeaderParser parser){ super(parser); }
}
