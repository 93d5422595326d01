package rentavia.mei.model;

import com.fasterxml.jackson.annotation.JsonView;

import java.util.Arrays;
import java.util.Objects;

/**
 * One data item sent along with a MEI message. Only id and type are shown under the
 * AdditionalDataMeta view; the bytes are fetched one item at a time.
 */
public class AdditionalData {

    public enum DataType {
        Byte;

        /**
         * The Bundle extra key under which items of this type travel between apps.
         */
        public String getName() {
            return name();
        }
    }

    @JsonView(AdditionalDataMeta.class)
    private String id;

    private byte[] value;

    @JsonView(AdditionalDataMeta.class)
    private DataType type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdditionalData that = (AdditionalData) o;
        return Objects.equals(id, that.id) && Arrays.equals(value, that.value) && type == that.type;
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hash(id, type) + Arrays.hashCode(value);
    }
}
