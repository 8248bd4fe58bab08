/*
 * Detects flagged APKs with a native signature matcher. The constructor copies main.svd from
 * assets into the files directory when it is absent. scan loads that file on first use, matches
 * each APK's source file against it and stores any match as the item's signature.
 */
package com.dalrotia.secdroid.engine.impl.apkscan;

import android.content.Context;

import com.misarel.anticheat.SyncHelper;
import com.misarel.appinfo.ApkInfo;
import com.misarel.appinfo.ApkScanner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DexScanner implements ApkScanner 
{
	private Context context=null;
	private String svdPath=null;
	private int handle=-1;
	
	public DexScanner(Context context)
	{
		this.context = context;
		this.svdPath = context.getFilesDir() + "/main.svd";
		if (new File(this.svdPath).exists()) 
		{			
			return;
		}
		
		// 首次运行时从assets拷贝特征库
		InputStream stream;
		try 
		{
			stream = this.context.getAssets().open("main.svd");
			SyncHelper.saveStream(this.context, stream, "main.svd");		
		} 
		catch (IOException e) 
		{
			return;
		}
	}
	
	public final int scan(ApkInfo item) 
	{
		this.handle = (this.handle == -1 ? initMpse(this.svdPath) : this.handle);		
		try 
		{	
			String result = tokenMatch(this.handle, item.getSourceDir());
			
			// scan returns 1 only when the match is non-empty and is not the unzip error text; an
			// exception also gives 0.
			if ((result.equals("")) || (result.equals("unzip erro")))
			{
				return 0;
			}
			
			item.setSignature(result);
		} 
		catch (Exception e) 
		{
			return 0;
		}
		
		return 1;
	}
	
	public native int     initMpse(String path);
	  
	public native String tokenMatch(int handle, String filePath);
	
	static 
	{
		System.loadLibrary("scan-jni");
	}
}
