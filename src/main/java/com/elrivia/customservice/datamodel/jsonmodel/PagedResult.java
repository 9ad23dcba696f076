/*
 * Wraps one page of results of any type T in a rows list, which stays null until set.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

import java.util.ArrayList;

/**
 * 分页查询结果
 */
public class PagedResult<T> {
	private ArrayList<T> rows;//当前页数据

	public ArrayList<T> getRows() {
		return rows;
	}
	public void setRows(ArrayList<T> rows) {
		this.rows = rows;
	}
}
