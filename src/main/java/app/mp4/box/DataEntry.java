/*
 * Holds one decoded data value together with the box type from its header and the data type and
 * locale read by DataReader. getType reports that box type, and toString prints it through
 * BoxHeader.typeName.
 */
package app.mp4.box;

import com.lorsalor.iso.HasType;
import header.BoxHeader;

public final class DataEntry implements HasType {
    public final int dataType;
    public final int locale;
    public final int type;
    public final Object value;

    public DataEntry(Object value, int type, int dataType, int locale) {
        this.type = type;
        this.dataType = dataType;
        this.locale = locale;
        this.value = value;
    }

    @Override // com.lorsalor.iso.HasType
    public final int getType() {
        return this.type;
    }

    public final String toString() {
        return DataEntry.class.getSimpleName() + "{type=" + BoxHeader.typeName(this.type) + ", dataType=" + this.dataType + ", locale=" + this.locale + ", value=" + this.value;
    }
}
