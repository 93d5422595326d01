/*
 * Wraps a list of additional data items; that list is serialized only when the AdditionalDataMeta
 * JSON view is active.
 */
package rentavia.mei.model;

import com.fasterxml.jackson.annotation.JsonView;

import java.util.List;

public class AdditionalDataMeta {
    @JsonView(AdditionalDataMeta.class)
    private List<AdditionalData> additionalDataItems;

    public AdditionalDataMeta(List<AdditionalData> additionalDataItems) {
        this.additionalDataItems = additionalDataItems;
    }

    public List<AdditionalData> getAdditionalDataItems() {
        return additionalDataItems;
    }
}
