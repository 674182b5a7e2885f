/*
 * Holds a database route key and an association table name, both final, for AutoPushOperation to
 * insert into and AutoPushUtil to delete from.
 */
package kd.bd.assistant.plugin.util;

/**
 * 关联表：源单与其下推生成的数据的关联关系表，及其所在的数据库路由
 */
public class AssociatedTableModel {

	private final String routeKey;
	private final String tableName;

	public AssociatedTableModel(String routeKey, String tableName) {
		this.routeKey = routeKey;
		this.tableName = tableName;
	}

	public String getRouteKey() {
		return routeKey;
	}

	public String getTableName() {
		return tableName;
	}
}
