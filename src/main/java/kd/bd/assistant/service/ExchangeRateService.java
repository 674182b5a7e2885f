/*
 * Looks up one exchange rate in the bd_exrate_tree entity by filtering on rate table, source
 * currency, target currency and an optional effective-date ceiling, then takes the newest match
 * and rescales it to that row's stored precision.
 */
package kd.bd.assistant.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ExchangeRateService {

	/*定义实体ID*/		
	public static final String entityID_exchangeRate = "bd_exrate_tree";//汇率表标识	
	
	/**
	 *  获取汇率
	 * @param exchangeTableID 参考汇率表
	 * @param sourceCurrencyID 源币别
	 * @param targetCurrencyID 标准币别
	 * @param date 日期
	 * @return 汇率，未找到时为null
	 */
	public BigDecimal getExchangeRate(Long exchangeTableID,Long sourceCurrencyID,Long targetCurrencyID,Date date) {
		BigDecimal exchangeRate = null;
		ORM orm = ORM.create();
		List<QFilter> filterList = new ArrayList<QFilter>();
		//汇率表
		QFilter exchangeTableFilter = new QFilter("exctable", "=", exchangeTableID);
		filterList.add(exchangeTableFilter);
		//源币别
		QFilter sourceCurrencyFilter = new QFilter("orgcur", "=", sourceCurrencyID);
		filterList.add(sourceCurrencyFilter);
		//目标币
		QFilter targetCurrencyFilter = new QFilter("cur", "=", targetCurrencyID);
		filterList.add(targetCurrencyFilter);
		//生效日期
		if(date != null){
			QFilter dateFilter = new QFilter("effectdate", "<=", date);
			filterList.add(dateFilter);  
		}
		String selectFields = "*";
		// Descending date with top 1 picks the newest rate effective on or before date: rows on
		// day 1 and day 15, queried for day 10, yield day 1.
		String orderBys = "effectdate desc";
		int top = 1;
		QFilter[] filters = new QFilter[filterList.size()];
		for(int i = 0;i < filterList.size();i++){
			filters[i] = filterList.get(i);
		}
		List<DynamicObject> list = orm.query(entityID_exchangeRate, selectFields, filters, orderBys, top);
		if (list != null && list.size() > 0){
			DynamicObject exchangeRateInfo = list.get(0);	
			exchangeRate = (BigDecimal) exchangeRateInfo.get("excval");
			int excprecision = (Integer) exchangeRateInfo.get("excprecision");
			// setScale without a rounding mode throws ArithmeticException if excval has more
			// nonzero decimals than excprecision allows.
			exchangeRate = exchangeRate.setScale(excprecision);
		}
		return exchangeRate;
	}

}
