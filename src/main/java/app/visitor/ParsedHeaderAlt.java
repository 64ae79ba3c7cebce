package app.visitor;

/**
 * ParsedHeader subtype that HeaderParser builds for VIDE tracks; it adds no state.
 */
public final class ParsedHeaderAlt extends ParsedHeader{

    protected ParsedHeaderAlt(){
        super(null);
    }

    protected ParsedHeaderAlt(HeaderParser parser){
        super(parser);
    }
}
