/*
 * Collects one track's boxes from the parse stream. When the TRAK box closes, it forwards one
 * ParsedHeader for that track to the next listener under id 0. onValue stores the track header,
 * the HDLR integer that picks the header class, the sample entry with its id, the LongTable sent
 * under CO64 or STCO, and the IntArray sent under STSZ or STZ2. A header is built only when both
 * the HDLR value and the track header were seen; otherwise null is forwarded. After that, every
 * transient field is reset by reflection so the next track starts empty.
 */
package app.visitor;

import com.lorsalor.iso.BoxListener;
import com.lorsalor.iso.HasType;

import app.mp4.box.DecoderConfigDescriptor;
import app.mp4.box.AspectRatioBox;
import app.mp4.box.IntArray;
import app.mp4.box.LongTable;
import app.mp4.box.SampleEntry;
import app.mp4.box.TrackHeaderBox;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class HeaderParser
        extends DelegatingVisitor
        implements HasType{

    public transient Integer typeTag;

    public transient SampleEntry nameTableRef;

    public transient Integer tagId;

    public transient LongTable               dataRecord;
    public transient IntArray               valueTableRef;

    public transient TrackHeaderBox    rootRecord;

    public HeaderParser(){
        // Events go to BoxListener.NONE until setTarget supplies a real listener.
        super(BoxListener.NONE);
    }

    @Override
    public void onEnter(int propertiesByIndex){}

    @Override
    public void onExit(int propertiesByIndex){
        if(propertiesByIndex==HeaderParser.TRAK){
            ParsedHeader header = null;

            if(typeTag !=
                    null&&rootRecord!=null){
                // SOUN gives NullParsedHeader, VIDE gives ParsedHeaderAlt, and any other handler
                // value gives a plain ParsedHeader.
                header = switch(typeTag){

                    case HeaderParser.SOUN ->
                            new NullParsedHeader(this);

                    case HeaderParser.VIDE ->
                            new ParsedHeaderAlt(this);

                    default ->
                            new ParsedHeader(this);
                };
            }
            // Null is forwarded whenever the HDLR value or the track header is missing, so the
            // next listener must accept a null value.
            super.next.onValue(0, header);
            // Clear the per-track state before the next track.
            Field[] fields = HeaderParser.class
                    .
                    getDeclaredFields();
            for(var f : fields){
                // Only transient fields are cleared, which leaves the static constants alone; the
                // ParsedHeader above has already copied the references it needs.
                if(Modifier.isTransient(f.getModifiers())){
                    try{
                        f.set(this, null);
                    }catch(IllegalAccessException e){
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    @Override
    public boolean isCancelled(){
        // Always false, whatever the next listener reports.
        return false;
    }

    @Override
    public int getType(){
        return HeaderParser.TRAK;
    }

    @Override
    public void onValue(int propertiesByIndex, Object jsonSymbolName){
        // Type checks run before the id switch, so a value's class decides first; an Integer
        // counts as the handler value only under HDLR.
        if(jsonSymbolName
                instanceof
                TrackHeaderBox){
            this.rootRecord = (TrackHeaderBox)jsonSymbolName;
        }else if(jsonSymbolName
                instanceof
                Integer&&
                         propertiesByIndex==
                         HeaderParser.HDLR){
            this.typeTag = (Integer)jsonSymbolName;
        }else if(jsonSymbolName instanceof
                DecoderConfigDescriptor){
            DecoderConfigDescriptor
                    descriptor = (DecoderConfigDescriptor)jsonSymbolName;
        }else if(jsonSymbolName instanceof
                AspectRatioBox){
            AspectRatioBox emptyBox =
                    (AspectRatioBox)jsonSymbolName;
        }else if(jsonSymbolName instanceof
                SampleEntry){
            // The id under which the sample entry arrived is kept with it.
            this.tagId = propertiesByIndex;
            this.nameTableRef =
                    (SampleEntry)jsonSymbolName;
        }else{
            // Ids other than the four table ids are ignored here.
            switch(propertiesByIndex){
            case HeaderParser.CO64:
            case HeaderParser.STCO:
                this.dataRecord =
                        (LongTable)jsonSymbolName;
                break;
            case HeaderParser.STSZ:
            case HeaderParser.STZ2:
                this.valueTableRef =
                        (IntArray)jsonSymbolName;
                break;
            }
        }
    }

    /**
     * Each constant packs four ASCII characters big-endian into an int; for example,
     * 't','r','a','k' is 0x7472616B, which is 1953653099.
     */
    private static final int CO64 =
            1668232756;
    private static final int STCO =
            1937007471;
    private static final int STSZ =
            1937011578;
    private static final int STZ2 =
            1937013298;
    private static final int SOUN =
            1936684398;
    private static final int VIDE =
            1986618469;
    private static final int TRAK =
            1953653099;
    private static final int HDLR =
            1751411826;
}
