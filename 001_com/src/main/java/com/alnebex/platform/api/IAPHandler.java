/*
 * Runs payment requests posted by CBGamePlatformApi.pay. A PAY_MSG_TLECOM message carries a
 * 1-based billing index, which selects a parameter map from payList and starts EgamePay.pay with
 * the shared IAPListener. Other message codes are ignored.
 */
package com.alnebex.platform.api;

import android.os.Handler;
import android.os.Message;

import cn.egame.terminal.paysdk.EgamePay;

import com.alnebex.zuma.Zuma;

import java.util.HashMap;

/**
 * 支付Handler
 */
public class IAPHandler extends Handler {

	/**
	 * 电信爱游戏支付
	 */
	public final static int PAY_MSG_TLECOM = 1;
	
	
	private Zuma context;

	public IAPHandler(Zuma context) {
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case PAY_MSG_TLECOM:
			int index = (Integer) msg.obj;    //代表的是第几个计费点
			
			System.out.println("oomic....................begin"+index);
			HashMap<String, String> params = CBGamePlatformApi.payList.get(index - 1);   //对应的计费点号
			EgamePay.pay(context, params, CBGamePlatformApi.mListener);
			System.out.println("oomic....................end"+index);
			
			break;
		}
	}
	
	
	
	
	
}
