package app.visitor;

import app.mp4.box.IntArray;
import app.mp4.box.LongTable;
import app.mp4.box.SampleEntry;

/**
 * Table references taken from a HeaderParser for one track. They are copied here before the parser
 * clears its fields.
 */
public class ParsedHeader{

    public final SampleEntry  nameTable;

    public final LongTable   dataTable;

    public final IntArray   valueTable;

    public ParsedHeader(HeaderParser parser){
        Integer tagId = parser.tagId;
        this.nameTable = parser.nameTableRef;
        this.dataTable   = parser.dataRecord;
        this.valueTable = parser.valueTableRef;
    }
}
