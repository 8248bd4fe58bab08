/*
 * Connects the game activity to the payment, analytics and device services. initChannelHandle
 * stores the Zuma activity and a TelephonyManager in static fields, starts the EgamePay SDK,
 * builds payList, and then creates the IAPHandler and IAPListener that carry payments. pay(index)
 * posts a message to that handler, which looks up payList and calls EgamePay.pay; the listener
 * reports the outcome through CBGameJniCallback. The static arrays payCodes, payPrices,
 * payGoodsNum and payDesc share one index per billing point, so they must keep the same order and
 * length. The other methods read device, package, display or network details, forward level events
 * to UMGameAgent, or are empty stubs; those that use activity or telephonyManager need
 * initChannelHandle to have run first.
 */
package com.alnebex.platform.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.egame.terminal.paysdk.EgamePay;
import cn.play.dserv.CheckTool;
import cn.play.dserv.ExitCallBack;

import com.alnebex.zuma.Zuma;
import com.umeng.analytics.game.UMGameAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * CBGamePlatform平台提供的API接口类
 */
public class CBGamePlatformApi {
	/**
	 * 日志TAG
	 */
	private static final String TAG = "CBGamePlatformApi";

	/**
	 * 移动
	 */
	private static final int SIM_TYPE_CMCC = 1;
	/**
	 * 电信
	 */
	private static final int SIM_TYPE_CTCC = 2;
	/**
	 * 联通
	 */
	private static final int SIM_TYPE_CUCC = 3;
	/**
	 * 未知
	 */
	private static final int SIM_TYPE_UNKNOW = 0;

	private static int SIM_TYPE = SIM_TYPE_UNKNOW;

	/**
	 * Null until initChannelHandle runs; getPhoneNum, getPhoneImei and getPhoneImsi read it
	 * without a null check.
	 */
	private static TelephonyManager telephonyManager = null;		//电话管理器
    /**
     * The shared activity used by every method that starts intents, reads package data or shows
     * SDK dialogs, and handed to both payment helpers.
     */
    static Zuma  activity;

	/**
	 * 初始化渠道处理的Activity
	 * 
	 */
	public static void initChannelHandle(Zuma activityTmp) {
		activity  = activityTmp;
		telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// initSDK reads the static activity field, so the assignment above must come first; it
		// also fills payList from payCodes.
		initSDK();
		// The listener is built with this handler, so the handler is created first; pay() needs
		// both fields to be set.
		iapHandler = new IAPHandler(activity);
		mListener = new IAPListener(activity, iapHandler);
	}

	/**
	 * 检测SIM卡类型，是移动、联通还是电信 注意：未插入SIM卡，是无法检测的，返回
	 * SIM_TYPE_UNKNOW
	 * 
	 * @param act
	 */
	public static int checkWhatsTheSIMType(Activity act) {
		int nSimType = SIM_TYPE_UNKNOW;

		TelephonyManager telManager = (TelephonyManager) act
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A null IMSI, such as when no SIM is present, leaves the result at SIM_TYPE_UNKNOW.
		String imsi = telManager.getSubscriberId();

		if (null != imsi) {

			// Only the start of the IMSI is compared; for example, an IMSI beginning "46001"
			// yields SIM_TYPE_CUCC, and a prefix in none of the three groups also returns
			// SIM_TYPE_UNKNOW.
			if (imsi.startsWith("46000") || imsi.startsWith("46002")
					|| imsi.startsWith("46007")) {
				nSimType = SIM_TYPE_CMCC;
			} else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
				nSimType = SIM_TYPE_CUCC;
			} else if (imsi.startsWith("46003") || imsi.startsWith("46005")) {
				nSimType = SIM_TYPE_CTCC;
			}
		}
		return nSimType;
	}

	/** init sdk */
	public static void initSDK() {		//初始化SDK
		
		System.out.println("oomic....................init begin");
		// 初始化EgamePay信息
		EgamePay.init(activity);
		System.out.println("oomic....................init end");
		
		// Runs after EgamePay.init so that payList is ready before any pay() call reaches
		// IAPHandler.
		setPayCode();
		
	}
//分别为 不同的计费点设置计费代码
	public static void setPayCode() {		//设置支付代码 
		
		
		// The loop runs over payDesc's length but reads payCodes, so the two arrays must be the
		// same length (13 each here). Each map stores the code under "toolsAlias", the key
		// IAPListener.paySuccess reads back. Each call appends to payList.
		for (int i = 0; i < payDesc.length; i++) {
			HashMap<String, String> payParams = new HashMap<String, String>();
			payParams.put("toolsAlias", payCodes[i]);
			payList.add(payParams);
		}
	}
	

	/**
	 * IAP支付监听器
	 */
	public static IAPListener mListener;

	/**
	 * IAP支付Handler
	 */
	public static IAPHandler iapHandler;

    
     /**
		 * 切换账号
		 */
		public static void login(final boolean resetLogout) {}

		/**
		 * 注销
		 */
		public static void logout() {}
		
		/**
		 * 支付
		 */
		public static void doPay(final float onlineAmount, final String onlineItemId, final String onlineReserve, final String billName, final String payId, final String onlineGid, final String aId) {}
		
		/**
		 * 获取session
		 * 
		 * @return
		 */
		public static String getSessionId() {
			return "";
		}
		
		/**
		 * 创建悬浮窗
		 */
		public static void createFloatButton() {}
		
		/**
		 * 显示悬浮窗
		 */
		public static void showFloatButton(final boolean show) {}
		
		/**
		 * 销毁悬浮窗 
		 */
		public static void destroyFloatButton() {}
		
		/**
		 * 通知区服角色等信息
		 */
		public static void notifyZone(String zoneId, String zoneName, String roleName) {
			
		}
		
		/**
		 * 退出
		 */
		public static void quit() {}
		
		/**
		 * 销毁
		 */
		public static void destroy() {}

		/**
		 * 获取SDK内部数据
		 * @param key
		 * @return
		 */
		public static String getDefinedInfo(String key)
		{
			return "";
		}		
		
		/**
		 * 设置SDK内部数据
		 * @param key
		 * @param value
		 */
		public static void setDefinedInfo(String key, String value)
		{
		}
		
		/**
		 * 强制更新
		 * @param version
		 * @param url
		 */
		public static void enforceUpadte(String version, String url) {
		}

		/**
		 * 浏览器打开网页
		 * @param url
		 */
		public static void openWeb(String url) {

			// Passes the URL to whichever app handles ACTION_VIEW; startActivity throws
			// ActivityNotFoundException if no app can open it.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			activity.startActivity(intent);
			
		}
		

		/**
		 * 得到指定目录下的文件列表
		 * @param path 路径
		 */
		public static void getFileList(String path) {
		}
		
		
		   public static void shareToApp(String content, String picPath) {
		  
		        Intent intent = new Intent(Intent.ACTION_SEND);
		          // An image is attached only when picPath names an existing file; otherwise the
		          // text is shared as text/plain.
		          if (picPath != null && !picPath.equals("")) {
		        	
		  			File f = new File(picPath);
		  			if (f != null && f.exists() && f.isFile()) {
		  				intent.setType("image/*");
		  				Uri u = Uri.fromFile(f);
		  				intent.putExtra(Intent.EXTRA_STREAM, u);
		  			} else {
		  				intent.setType("text/plain");
		  			}
		  		} else {  		
		            intent.setType("text/plain"); 
		  		}
		         // The subject is fixed text, and the caller's content becomes the shared body.
		         intent.putExtra(Intent.EXTRA_SUBJECT, "小伙伴的分享");  
		         intent.putExtra(Intent.EXTRA_TEXT, content);         
		         // NEW_TASK lets the receiving app open in its own task.
		         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		         // The same content is also put under the "Kdescription" key, for receivers that
		         // read that extra.
		         intent.putExtra("Kdescription",content);  
		         // The chooser is titled with the activity's title, so the user picks the target
		         // app.
		         activity.startActivity(Intent.createChooser(intent, activity.getTitle()));  
		     }
		
		/**
		 * 读取返回手机号码
		 * @return
		 */
		public static String getPhoneNum() {
			// getLine1Number may return null or an empty string, depending on the SIM and the
			// device.
			String tel = telephonyManager.getLine1Number();
			
			Log.e("oomic............", "------------------------------phoneNumber"+ tel);
			// 去掉号码前面的国家码 +86
			if (tel != "" && tel != null)
				tel = tel.replaceFirst("^\\+?86", "").replace("+", "");
			// Logs the number after the regex has removed a leading "86" or "+86" and any
			// remaining '+' signs; a null number is logged and returned as null.
			Log.e("oomic............", "------------------------------phoneNumber"+ tel);
				return tel;
		}
		
		
		/**
		 * 读取手机的IMEI
		 * @return
		 */
		public static String getPhoneImei() {
			String tel = telephonyManager.getDeviceId();
			Log.d("zuma", "------------------------------imei"+tel);
			return tel;
		}
		
		
		/**
		 * 读取手机的IMSI
		 * @return
		 */
		public static String getPhoneImsi() {
			// Returns the same subscriber ID that checkWhatsTheSIMType inspects.
			String tel = telephonyManager.getSubscriberId();
			Log.d("zuma", "------------------------------imsi"+tel);
			return tel;
		}
		
		
		/**
		 * 获取AppID
		 * @return
		 */
		public static String getAppId() {
			return ""; 
		}
		
		/**
		 * 获取版本号
		 * @return
		 */
		public static String getVersionCode() {
            PackageManager pm = activity.getPackageManager();
            String packageName = activity.getPackageName();
            PackageInfo packageInfo = null;
            try {
                    packageInfo = pm.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
            }
			
			// Returns the integer versionCode as a decimal string; for example, 12 becomes "12".
			return ""+packageInfo.versionCode;
		}

       /**
        * Entry i here matches entry i in payPrices, payGoodsNum and payDesc. pay(n) bills entry
        * n-1.
        */
       public static String[]  payCodes =  new String[] {
        	 "5108809"              ,    //1元首充大礼包
        	 "5100567"              ,    //爱心无限畅玩卡  
        	 "5054778"             ,    //永久积分加成卡
        	 "5100569"              ,    //暴风之翼
        	 "5100570"              ,    //钱袋
        	 "5054782"             ,    //超值大礼包
        	 "5100572"              ,    //补满爱心
        	 "5054787"             ,    //皇室贵族VIP     
        	 "5100573"              ,    //解锁技能槽
        	 "5100574"              ,    //一键满级
        	 "5100575"              ,    //技能解锁
        	 "5100576"              ,    //浴火重生  
        	 "5054786"            ,   //充满活力    		
         };
										
   /**
    * The price for each billing point, reported to UMGameAgent.pay by IAPListener for the matching
    * code.
    */
   public static double[]  payPrices = new double[] { //价格 
 		                                1           ,
 		                                10             ,
 		                                2                ,
 		                                10           ,
 		                                6           ,   
 		                                10              ,  
 		                                4             ,
 		                                6           ,   
 		                                6           ,
 		                                10          , 
 		                                4            ,
 		                                2            , 
 		                                1          , 
 		                                };

   
   
   /**
    * The goods count for each billing point, passed as the item amount in UMGameAgent.pay.
    */
   public static double[]  payGoodsNum = new double[] { //商品数量
          20      ,
  		  1        ,
  		  1         ,
  		  1        ,
  		  60         ,
  		  150         ,
  		  5        ,
  		  1        ,
  		  1        ,
  		  1        ,
  		  1        ,
  		  1        ,
  		  5         
        };


				
	//用List保存支付代码
	public static List<HashMap<String, String>> payList = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Its length drives the loop in setPayCode.
	 */
	public static String[] payDesc = new String[] {   //对各个计费点进行描述
		                                         "1元首充大礼包"          ,
		                                          "爱心无限畅玩卡"            ,
		                                          "永久积分加成卡"            ,
		                                          "暴风之翼"              ,
		                                          "钱袋"                  ,
		                                          "超值大礼包"             ,
		                                          "补满爱心"               ,
		                                      	  "皇室贵族VIP"            ,
		                                          "解锁技能槽"            ,
		                                          "一键满级"              ,
		                                          "技能解锁"              ,
		                                          "浴火重生"              ,
		                                          "充满活力",
	};  
				

	/**
	 * 渠道支付接口
	 * 
	 * @param payCodeIndex
	 *            支付计费点索引 
	 */
	public static void pay(int payCodeIndex) {
		// payCodeIndex is 1-based because IAPHandler reads payList at index - 1. pay(1) bills the
		// first code and pay(13) the last; 0 or any value above 13 makes ArrayList.get throw
		// inside the handler.
		System.out.println("oomic...................." + payCodeIndex);
		// Posting through the handler runs EgamePay.pay on the looper thread that called
		// initChannelHandle, not on the caller's thread. The boxed Integer is unboxed in
		// handleMessage.
		Message message = iapHandler.obtainMessage(IAPHandler.PAY_MSG_TLECOM);
		message.obj = payCodeIndex;
		message.sendToTarget();
	}

	/**
	 * Always reports music as on ("1").
	 */
	public static String isMusicEnabled() {
		return "1";
	}
	  
	public static void startLevel(String level){
		// Passes the level name to the analytics agent unchanged; failLevel and finishLevel below
		// report the same name on failure or completion.
		UMGameAgent.startLevel(level);
	}
	
	public static void failLevel(String level){
		UMGameAgent.failLevel(level);
	}
	
	public static void finishLevel(String level){
		UMGameAgent.finishLevel(level);
	}
	
	public static void viewMoreGames() {
		System.out.println("oomic..................................1111");
		CheckTool.more(activity);
		System.out.println("oomic..................................22222");
	}
	/**
	 * 显示退出提示框
	 */
	public static void exitGame() {
		 // CheckTool.exit shows its prompt on the UI thread. exit() finishes the activity and then
		 // ends the process with System.exit(0); cancel() does nothing, so the game carries on.
		 activity.runOnUiThread(new Runnable() {
	    	 public void run() {
	    		 CheckTool.exit(activity, new ExitCallBack(){
    	    		 public void exit() {
    	    			 activity.finish(); 
    	    			 System.exit(0);  
    	    		 }
    	    		 public void cancel() {
    	    		 }
    	    	 });
	    	 }
	     });
	}

	/**
	 * 获取显示信息
	 */
	public static String getDisplayMetrics() {
		// Builds "width*height" in pixels from the default display; for example, a 1280 by 720
		// display yields "1280*720".
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		return screenWidth + "*" + screenHeight;
	}
	
	

	/**
	 * 获取网络信息
	 * 网络打开的值为"open",网络关闭的值为"close";
	 */
	public static String getNetworkState(){
		// Stays false, and the method returns "close", when activity is null, when there is no
		// active network, or when that network reports it is not available.
		boolean isNetWorkAvailable = false;
		if(activity != null)
		{
			ConnectivityManager mConnectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);  
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();  
			if(mNetworkInfo != null)
			{
				isNetWorkAvailable = mNetworkInfo.isAvailable();
			}
		}
		
		String networkInfo = "close";
		
		if(isNetWorkAvailable){
			networkInfo = "open";
		}
		
		Log.e("oomic.........",networkInfo);
		return networkInfo;		
	}
	
	
	
	
	/**
	 * Ignores the inserted SIM and always returns "2"; checkWhatsTheSIMType is not consulted.
	 */
	public static String getOperatorChannel() {
		// 这里的2代表的是电信
		return String.valueOf(SIM_TYPE_CTCC);
	}

}
