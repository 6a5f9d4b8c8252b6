/*
 * Holds an integer result code and a list of ResourceBean items, with plain accessors. toString
 * prints both, the list through its own toString, so a null list shows as "null".
 */
package com.dorlavio.szjc.simple.bean;

import com.dorlavio.szjc.sdk.bean.ResourceBean;

import java.util.List;

public class ResTotalBean{
	private int _APP_RESULT_OPT_CODE;
	private List<ResourceBean> resList;

	public int get_APP_RESULT_OPT_CODE() {
		return _APP_RESULT_OPT_CODE;
	}

	public void set_APP_RESULT_OPT_CODE(int _APP_RESULT_OPT_CODE) {
		this._APP_RESULT_OPT_CODE = _APP_RESULT_OPT_CODE;
	}

	public List<ResourceBean> getResList() {
		return resList;
	}

	public void setResList(List<ResourceBean> resList) {
		this.resList = resList;
	}

	@Override
	public String toString() {
		return "ResTotalBean{" +
				"_APP_RESULT_OPT_CODE=" + _APP_RESULT_OPT_CODE +
				", resList=" + resList +
				'}';
	}
}
