/*
 * Receives EgamePay results and reports them to native code through nativePayCallback. Failure and
 * cancel both send PAY_USER_EXIT, while success sends SUCCESS and then records the purchase with
 * UMGameAgent. The statistics step finds the billing index by matching the returned toolsAlias
 * against payCodes, then reports that index's price and goods count.
 */
package com.alnebex.platform.api;

import cn.egame.terminal.paysdk.EgamePayListener;

import com.alnebex.zuma.Zuma;
import com.umeng.analytics.game.UMGameAgent;

import java.util.Map;

/**
 * IAP支付监听器
 */
public class IAPListener implements EgamePayListener {
	private Zuma context;
	private  IAPHandler iapHandler;
	private final String TAG = "IAPListener";

	public IAPListener(Zuma context,IAPHandler iapHandler) {
		this.context = context;
		this.iapHandler = iapHandler;
	}

	@Override
	public void payFailed(Map<String, String> params, int errorInt) {
		CBGameJniCallback.nativePayCallback(CBGameStatusCode.PAY_USER_EXIT ,"电信爱游戏");
	}

	@Override
	public void payCancel(Map<String, String> params) {
		CBGameJniCallback.nativePayCallback(CBGameStatusCode.PAY_USER_EXIT ,"电信爱游戏");
	}

	@Override
	public void paySuccess(Map<String, String> params) {
		CBGameJniCallback.nativePayCallback(CBGameStatusCode.SUCCESS ,"电信爱游戏");
		setPayStatistics(params.get("toolsAlias"));
		
		
	}
	
	/**
	 * 设置付费统计
	 */
	public void setPayStatistics(String payCode){
		
		System.out.println("oomic.............."+payCode);
		 int i = 0;
		 
		 // The loop keeps the last matching index; if nothing matches, i stays 0 and the first
		 // entry's price and count are reported.
		 for(int j = 0; j < CBGamePlatformApi.payCodes.length; j++)
        {
        	if(payCode == CBGamePlatformApi.payCodes[j] || payCode.equals(CBGamePlatformApi.payCodes[j]))
        		i = j;
        }
		 
	        System.out.println("oomic.............."+"i" + i);
	        System.out.println("oomic.............."+"CBGamePlatformApi.payPrices[i]" + CBGamePlatformApi.payPrices[i]);
			UMGameAgent.pay(CBGamePlatformApi.payPrices[i], payCode, 1, CBGamePlatformApi.payGoodsNum[i],5);
		
	}
	
	
}
