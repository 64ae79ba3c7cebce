/*
 * Holds the sample entry, LongTable and IntArray that a HeaderParser gathered for one track. The
 * references are copied at construction, so the parser's later reset does not affect them.
 */
package app.visitor;

import app.mp4.box.IntArray;
import app.mp4.box.LongTable;
import app.mp4.box.SampleEntry;

public class ParsedHeader{

    public final SampleEntry  nameTable;

    public final LongTable   dataTable;

    public final IntArray   valueTable;

    public ParsedHeader(HeaderParser parser){
        // Without a parser (the subclasses' no-argument constructors) the tables stay null.
        Integer tagId = parser == null ? null : parser.tagId;
        this.nameTable = parser == null ? null : parser.nameTableRef;
        this.dataTable   = parser == null ? null : parser.dataRecord;
        this.valueTable = parser == null ? null : parser.valueTableRef;
    }
}
