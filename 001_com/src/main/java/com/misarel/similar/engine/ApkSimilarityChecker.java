/*
 * Builds a fingerprint for installed apps and compares it with supplied hash sets. initialize must
 * run first: it creates the apkInfos list and the Jni helper, which loads the native hashing
 * library. refreshApkInfos clears apkInfos and refills it with one SimilarApkInfo for each listed
 * app except this one, holding an icon hash and a hash of the app's manifest resource names.
 * isSimilarApk reports a match when either hash is within a small bit distance of any supplied
 * hash string.
 */
package com.misarel.similar.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.misarel.anticheat.IconExtractor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

public final class ApkSimilarityChecker
{
  public static List apkInfos = null;
  private static String cacheDir = "";
  private static Pattern assetBinPattern = Pattern.compile("assets/bin/Data/[a-z0-9]{32}");
  private static Pattern libFilterPattern = Pattern.compile("abs__|skynet|wy_|nd_|nd3_|umeng_");
  private static Pattern extensionPattern = Pattern.compile("\\.[a-z0-9]{3}$");
  private static Pattern ninePatchPattern = Pattern.compile("\\.9$");
  private static Pattern dotPattern = Pattern.compile("\\.");
  private static Jni jni = null;

  /**
   * Counts the bits that differ between two hashes by XOR-ing them and counting set bits; for
   * example, 5 xor 3 is 6 (binary 110), giving 2. A null on either side returns 100, which is
   * above both match limits used below.
   */
  private static int hammingDistance(BigInteger xi, BigInteger yi)
  {
	if  (xi == null || yi == null)
		return 100;
    byte[] z = xi.xor(yi).toByteArray();

    // Each byte is unpacked high bit first into the BitSet; the order only decides which index
    // holds each bit, not the final count.
    BitSet bs = new BitSet(z.length << 3);
    int k = 0;
    for (int i = 0; i < z.length; i++)
      for (int j = 7; j >= 0; k++)
      {
        bs.set(k, ((z[i] & 1 << j) >> j == 1));
        j--;
      }
    return bs.cardinality();
  }

  public static SimilarApkInfo buildApkInfo(Context context, ApplicationInfo applicationInfo, PackageManager packageManager) {
    SimilarApkInfo apkInfo = new SimilarApkInfo();

    apkInfo.setName(applicationInfo.loadLabel(packageManager).toString());
    apkInfo.setPackageName(applicationInfo.packageName);

    apkInfo.setSourceDir(applicationInfo.sourceDir);
    try
    {
      // The icon is written to a fixed imagetmp file, hashed natively and then deleted. Any
      // failure here only leaves pHash null, and the build continues.
      String cacheDir = context.getFilesDir().getAbsolutePath();
      String tmpPath = cacheDir + "/imagetmp";

      boolean extractIcon = IconExtractor.extractIcon(applicationInfo.sourceDir, tmpPath);
      if (extractIcon){
    	  String phash = jni.Getphash(tmpPath);
	      // The native result is read as a hexadecimal number.
	      apkInfo.setPHash(new BigInteger(phash, 16));

	      File tmpFile = new File(tmpPath);

	      if (tmpFile.isFile() && tmpFile.exists())
	        tmpFile.delete();  
      }  
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    JarFile jarFile = null;
    try
    {
      jarFile = new JarFile(applicationInfo.sourceDir);
      ZipEntry zipEntry = jarFile.getJarEntry("META-INF/MANIFEST.MF");
      InputStream inputStream = jarFile.getInputStream(zipEntry);
      BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream));
      String line = null;
      StringBuffer stringBuffer = new StringBuffer();
      while ((line = bufReader.readLine()) != null) {
        // Only "Name: " lines of the manifest are used; names containing any libFilterPattern
        // fragment are skipped.
        if ((line.startsWith("Name: ")) && (!libFilterPattern.matcher(line).find())) {
          line = line.replaceFirst("Name: ", "");
          String sha;
          // Every asset under assets/bin/Data with a 32-character lowercase alphanumeric name is
          // replaced by the package name without dots; for example, com.example.app becomes
          // comexampleapp.
          if (assetBinPattern.matcher(line).find())
            sha = dotPattern.matcher(apkInfo.getPackageName()).replaceAll("");
          else {
            // Other names are reduced to a bare base name. For example,
            // "res/drawable/Btn_Ok.9.png" becomes "btn_ok.9.png", then "btn_ok.9", then "btn_ok",
            // and has no dots left to remove.
            sha = line.toLowerCase();
            sha = sha.split("/")[(sha.split("/").length - 1)];
            sha = extensionPattern.matcher(sha).replaceAll("");
            sha = ninePatchPattern.matcher(sha).replaceAll("");


            sha = dotPattern.matcher(sha).replaceAll("");
          }
          stringBuffer.append(sha + "\n");
        }

      }

      inputStream.close();

      cacheDir = context.getFilesDir().getAbsolutePath();
      // A timestamped .resname file holds one name per line for the native Getshash call and is
      // deleted afterwards.
      String listFilePath = cacheDir + "/" + System.currentTimeMillis() + ".resname";
      FileOutputStream fos = new FileOutputStream(listFilePath);
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));

      bw.write(stringBuffer.toString());
      bw.flush();
      fos.close();

      String shash = jni.Getshash(listFilePath);
      // Only the text before the first space of the native result is parsed, as hex, into sHash.
      String listFilePathShas =  shash.split(" ")[0].trim();
      apkInfo.setSHash(new BigInteger(listFilePathShas, 16));
      File listFileObj = new File(listFilePath);


      if (listFileObj.isFile() && listFileObj.exists())
        listFileObj.delete();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      // Any failure in the manifest step returns null, and refreshApkInfos then leaves that app
      // out.
      return null;
    }
    finally {
      try {
        // The jar is closed on every path, and a failure to close is ignored.
        if (jarFile != null)
          jarFile.close();
      } catch (Exception ex) {
      }
    }

    return apkInfo;
  }

  public static void initialize(Context context) {
    apkInfos = new ArrayList();

    cacheDir = context.getFilesDir().getAbsolutePath();

    // The Jni helper is created once and reused, while apkInfos is replaced with a new empty list
    // on every call.
    if (jni == null)
      jni = new Jni();
  }

  public static void refreshApkInfos(Context context, List appList) {
    PackageManager packageManager = context.getPackageManager();

    // Without a prior initialize, apkInfos is null and the refresh returns without doing anything.
    if (apkInfos != null)
      apkInfos.clear();
    else {
      return;
    }

    for (ApplicationInfo appInfo : (List<ApplicationInfo>) appList) {
      // This app's own package is never fingerprinted.
      if (appInfo.packageName.equals(context.getPackageName()))
    	  continue;
      SimilarApkInfo apkInfo = buildApkInfo(context, appInfo, packageManager);

      if (apkInfo == null)
        continue;
      apkInfos.add(apkInfo);
    }
  }

  public static boolean isSimilarApk(SimilarApkInfo apkInfo,Set resHashes,Set iconHashes)
  {
	   // Resource hashes are checked first. Each string is parsed as a decimal BigInteger, and a
	   // distance of 3 or less returns true at once; strings that fail to parse are logged and
	   // skipped.
	   for (Iterator iterator = resHashes.iterator(); iterator.hasNext();) {
		   try {
			        String cheatSimHashRes = (String)iterator.next();
			        BigInteger compareBigInteger = new BigInteger(cheatSimHashRes);
			        int tmpDistance = hammingDistance(apkInfo.getSHash(), compareBigInteger);

			        if (tmpDistance <= 3)
			        {
			          return true;
			        }
			} catch (Exception ex) {
			      ex.printStackTrace();
			}
	   }
	  
	  // Icon hashes are checked only if no resource hash matched, and they allow up to 6 differing
	  // bits.
	  for (Iterator iterator = iconHashes.iterator(); iterator.hasNext();) {
	        try {
	        	String cheatSimHashRes = (String)iterator.next();
	        	BigInteger compareBigInteger = new BigInteger(cheatSimHashRes);
	        	int tmpDistance = hammingDistance(apkInfo.getPHash(), compareBigInteger);

	        	if (tmpDistance <= 6)
	        	{
	        		return true;
	        	}
		    } catch (Exception ex) {
		        ex.printStackTrace();
		    }
    }

    return false;  
  }
}
