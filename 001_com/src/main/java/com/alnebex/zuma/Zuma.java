/*
 * Runs the game's main Cocos2d-x activity. onCreate sets up channel, analytics and push services,
 * broadcasts an app-started intent, requests an AcUtil update and starts a background thread that
 * scans running apps. The thread hands each result to mHandler with code 1 when at least one
 * CheatingItem is found, or code 0 otherwise. Code 1 shows a toast and posts code 2 three seconds
 * later, which calls AcUtil.handleApps on the running apps. The static context field holds the
 * last created instance, which getInstance and getContext return.
 */
package com.alnebex.zuma;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.egame.terminal.sdk.log.EgameAgent;

import com.misarel.acsdk.api.AcUpdateListener;
import com.misarel.acsdk.api.AcUtil;
import com.misarel.acsdk.api.CheatingItem;
import com.misarel.acsdk.api.ScanRange;
import com.misarel.acsdk.api.ScanType;
import com.alnebex.platform.api.CBGamePlatformApi;
import com.alnebex.platform.api.DefinedData;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.message.PushAgent;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Zuma extends Cocos2dxActivity 
{
	private static Context context;
	private Thread scanThread;
	
	public static Context getContext() 
	{
		return getInstance();
	}	
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Set right after super.onCreate; getContext and getInstance cast this field to Zuma and
		// return null until an instance has reached this line.
		Zuma.context = this;
		
		//渠道
		CBGamePlatformApi.initChannelHandle(this);
		
		//接入数据
		DefinedData.setData(this);
		
		// 打开Log
		UMGameAgent.setDebugMode(true);
		
		// 使用GPS获取地理位置
		UMGameAgent.init(this);
		UMGameAgent.setAutoLocation(true);
		
		// The static context is this same activity here, because it was assigned just above.
		PushAgent mPushAgent = PushAgent.getInstance(context);
        mPushAgent.enable();
        mPushAgent.onAppStart();
		
		Intent appStarted = new Intent("com.dalrotia.plugin.action.APP_STARTED");
		sendBroadcast(appStarted);
		
		// mListener only logs the status and info it receives, so the update result has no effect
		// on the scan loop that follows.
		AcUtil.update(this, mListener);		
		
		// This thread rescans running apps every 20 seconds until onDestroy interrupts it, and any
		// scan exception is printed and the loop continues.
		scanThread = new Thread()
		{
			public void run()
			{
				while (!isInterrupted())
				{
					try
					{
						//扫描正在运行 app列表
						List<CheatingItem> cheatingAll = AcUtil.scanApps(Zuma.this, ScanRange.RUNNING, ScanType.VSCAN);
						
						// An empty result sends code 0 with an empty string, which handleMessage
						// checks and then shows no toast for.
						if (cheatingAll.size() == 0)
						{
							Message m = mHandler.obtainMessage();
							m.what = 0;
							m.obj = "";
							mHandler.sendMessage(m);
							Log.d("MyTag","APK name null ..........");
						}
						else
						{
							//只处理第一个
							CheatingItem obj = cheatingAll.get(0);
							Log.d("MyTag", "=== APK name = " + obj.apkName);
							Log.d("MyTag", "=== APK pkg name = " + obj.pkgName);
							Log.d("MyTag", "=== APK path = " + obj.filePath);
							Log.d("MyTag", "=== APK virus name = " + obj.details);
							
							// The CheatingItem travels as m.obj so that case 1 can cast it back.
							Message m = mHandler.obtainMessage();
							m.what = 1;
							m.obj = obj;
							mHandler.sendMessage(m);							
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					try
					{
						// An interrupt during this sleep throws InterruptedException and ends the
						// thread. So does an interrupt flag still pending when the sleep starts.
						Thread.sleep(20*1000);
					}
					catch (InterruptedException ex)
					{
						return;
					} 
				}
			}
		};
		
		scanThread.start();
		
	}
	
	public Cocos2dxGLSurfaceView onCreateView() 
	{
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Zuma should create stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		
		return glSurfaceView;
	}
	
	private ProgressDialog mProgressDialog;
	/**
	 * The dialog is built only once, so the info passed on later calls does not change its
	 * message.
	 */
	public void showProgressDialog(String info)
	{
		if (mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage(info);
		}
		
		if (!mProgressDialog.isShowing())
			mProgressDialog.show();
	}
	
	public void dismissProgressDialog()
	{
		// Does nothing when no dialog has been created yet or it is already hidden.
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}
	
	public static Zuma getInstance() 
	{
		// Returns null until some instance's onCreate has assigned context.
		return (Zuma) context;
	}
	
    protected void onDestroy() 
    {
    	super.onDestroy();
    	// Interrupting stops the scan loop at its next loop check or sleep.
    	scanThread.interrupt();
    }
    
    
    @Override
    public void onResume() { 
      super.onResume();
      // Each analytics agent gets onResume here, paired with onPause below.
      UMGameAgent.onResume(this);
      EgameAgent.onResume(this);
    }
    @Override
    public void onPause() {
      super.onPause();
      UMGameAgent.onPause(this);
      EgameAgent.onPause(this);
    }
    
	public static String appId_YT="YOUR_APP_ID";	
		
	/***
	 * 状态回调接口
	 */
	AcUpdateListener mListener = new AcUpdateListener()
	{
		@Override
		public void updateComplete(int status, String info)
		{
			Log.d("MyTag", "=== updateComplete, status = " + status 
					+ " , info = " + info);
		}
	};
	
	public static final int SHOW_DIALOG = 1;
	/**
	 * Handler() binds to the looper of the thread that constructs the activity, so messages from
	 * scanThread are handled there, where toasts can be shown.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message m)
		{
			super.handleMessage(m);
			switch(m.what)
			{
			case 0:
					// The scan loop always sends "" with code 0, so this branch shows a toast only
					// when another sender supplies text.
					if (!m.obj.toString().equals("")) 
					{
						Toast.makeText(Zuma.this, m.obj.toString(), Toast.LENGTH_SHORT).show();
					}
					break;
			case 1:			
					 CheatingItem obj = (CheatingItem) m.obj;					 
					 Toast.makeText(Zuma.this, "发现数据修改器，游戏将在三秒后自动退出！", Toast.LENGTH_LONG).show();						 
					 Log.d("MyTag", "APK name null ..........11111111");
					 // obtainMessage(SHOW_DIALOG) sets what to 1, but the next line overwrites it
					 // with 2. The delayed message therefore reaches case 2 instead of re-entering
					 // case 1, and case 2 never reads its text.
					 Message mm = mHandler.obtainMessage(SHOW_DIALOG);
					 mm.what = 2;
					 mm.obj = "强制退出游戏";							
					 mHandler.sendMessageDelayed(mm, 3000);						 
					break;
			case 2:
				// Runs 3000 ms after a detection, with the same range and type as the scan, not
				// with the stored item.
				AcUtil.handleApps(Zuma.this, ScanRange.RUNNING, ScanType.VSCAN);
				break;				
			
			default:
				break;
			}
		}
	};
	
	
	static 
	{
		// Loaded once, when the class is initialised, before any instance's onCreate.
		System.loadLibrary("cocos2dcpp");
	}
}
