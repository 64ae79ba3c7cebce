/*
 * Renders one NTFS log record held in a ByteBuffer as a short text summary. toString reads the
 * redo and undo operation codes, with their data offsets and lengths, from fixed header positions.
 * It passes each non-zero code to describeOp and appends a file reference built from the table and
 * two header fields. describeOp looks codes up in opNames, which the static block fills once,
 * except for code 2, whose data it slices out.
 */
package ntfs.log;

import androidx.emoji2.text.w_2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public final class LogRecord2 {

    /**
     * Indexed by the short at byte 20. Entries of Integer.MIN_VALUE make the sum in toString
     * negative for small references, so the mft part is skipped. Indexes outside 0 to 6 throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final int MftIndex2BitsTable[] = {0,Integer.MIN_VALUE,1,2,Integer.MIN_VALUE,Integer.MIN_VALUE,3};

    
    public static final HashMap opNames = new HashMap();

    public LogRecord2(ByteBuffer buf) {
	this.buf = buf;
    }

    public final ByteBuffer buf;

    @Override
    public final String toString() {
	StringBuilder b = new StringBuilder("{");
	ByteBuffer buf = this.buf;

	short redoOp = buf.getShort(0);
	if (redoOp != 0) {
	    short redoOffset = buf.getShort(4);
	    short redoLength = buf.getShort(6);
	    b.append("redoOp=").append(describeOp(redoOp, redoOffset, redoLength));
	}
	short undoOp = buf.getShort(2);
	if (undoOp != 0) {
	    short undoOffset = buf.getShort(8);
	    short undoLength = buf.getShort(10);
	    b.append(", undoOp=").append(describeOp(undoOp, undoOffset, undoLength));
	}
	
	long mft2 = buf.getLong(24);
	// A zero long at byte 24 yields 0, and nothing is printed. Otherwise, for example, index 2 and
	// a long of 0x10 give 1 + 0x40 = 0x41.
	long mftRef = (mft2 == 0) ? 0 : MftIndex2BitsTable[buf.getShort(20)] + (mft2 * 4);
	if (mftRef > 0) {
	    b.append(", mft=").append(Long.toHexString(mftRef));
	}
	b.append('}');
	return b.toString();
    }
    
    public final Object describeOp(short op, short offset, short length) {
	switch (op) {
	default:
	    // The short is widened to int so the boxed key matches the Integer keys; unknown codes
	    // yield null.
	    return opNames.get((int)op);
	case 2:
	    // Slice out the operation data, then restore the buffer's bounds
	    int savedPosition = buf.position();
	    int savedLimit = buf.limit();
	    ((Buffer) buf).position(offset);
	    ((Buffer) buf).limit(offset + length);
	    ByteBuffer data = buf.slice();
	    data.order(ByteOrder.LITTLE_ENDIAN);
	    ((Buffer) buf).limit(savedLimit);
	    ((Buffer) buf).position(savedPosition);
	    return new w_2(data, 2);
	}
    }

    static {
	opNames.put(0, "Noop");
	opNames.put(1, "CompensationLogRecord");
	opNames.put(2, "InitializeFileRecordSegment");
	opNames.put(3, "DeallocateFileRecordSegment");
	opNames.put(4, "WriteEndOfFileRecordSegment");
	opNames.put(5, "CreateAttribute");
	opNames.put(6, "DeleteAttribute");
	opNames.put(7, "UpdateResidentAttributeValue");
	opNames.put(8, "UpdateNonResidentAttributeValue");
	opNames.put(9, "UpdateMappingPairs");
	opNames.put(10,"DeleteDirtyClusters");
	opNames.put(11,"SetNewAttributeSizes");
	opNames.put(12,"AddIndexEntryToRoot");
	opNames.put(13,"DeleteIndexEntryFromRoot");
	opNames.put(14,"AddIndexEntryToAllocationBuffer");
	opNames.put(15,"DeleteIndexEntryFromAllocationBuffer");
	opNames.put(16,"WriteEndOfIndexBuffer");
	opNames.put(17,"SetIndexEntryVcnInRoot");
	opNames.put(18,"SetIndexEntryVcnInAllocationBuffer");
	opNames. put(19,"UpdateFileNameInRoot");
	opNames.put(20,"UpdateFileNameInAllocationBuffer");
	opNames.put(21,"SetBitsInNonResidentBitMap");
	opNames.put(22,"ClearBitsInNonResidentBitMap");
	opNames.put(23,"HotFix");
	opNames.put(24,"EndTopLevelAction");
	opNames.put(25,"PrepareTransaction");
	opNames.put(26,"CommitTransaction");
	opNames.put(27,"ForgetTransaction");
	opNames.put(28,"OpenNonResidentAttribute");
	opNames.put(29,"OpenAttributeTableDump");
	opNames.put(30,"AttributeNamesDump");
	opNames.put(31,"DirtyPageTableDump");
	opNames.put(32,"TransactionTableDump");
	opNames.put(33,"UpdateRecordDataInRoot");
	opNames.put(34,"UpdateRecordDataInAllocationBuffer");
    }

}
