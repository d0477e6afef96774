/*
 * Callback type that receives a total count, a current count and a flag named forceUpdateUI.
 */
package com.baidu.lavasapp.opensource.afinal.http.entityhandler;

public interface EntityCallBack {

	public void callBack(long count, long current, boolean forceUpdateUI);

}
