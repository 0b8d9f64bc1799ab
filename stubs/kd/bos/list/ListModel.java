// Stand-in for the platform: the model behind a list (its entity type).
package kd.bos.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class ListModel {
    private final BillList list;

    public ListModel(BillList list) {
        this.list = list;
    }

    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(list.getEntityId());
    }
}
