package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the Kingdee Cosmic platform: the flat query rows of an entity as an input of a data set.
 */
public class OrmInput implements Input {
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    @Override
    public DynamicObjectCollection query() {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }
}
