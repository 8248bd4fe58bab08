/*
 * Holds one app's fingerprint for similarity checks: display name, package name, APK path, the
 * resource-name hash sHash and the icon hash pHash. ApkSimilarityChecker fills it. pHash stays
 * null when icon extraction fails, and hammingDistance then treats that side as far from every
 * supplied hash.
 */
package com.misarel.similar.engine;

import java.math.BigInteger;

public final class SimilarApkInfo
{
  private String name;
  private String packageName;
  private String sourceDir;
  private BigInteger sHash;
  private BigInteger pHash;

  public final String getName()
  {
    return this.name;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final void setSHash(BigInteger sHash) {
    this.sHash = sHash;
  }

  public final String getPackageName()
  {
    return this.packageName;
  }

  public final void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public final void setPHash(BigInteger pHash) {
    this.pHash = pHash;
  }

  public final String getSourceDir() {
    return this.sourceDir;
  }

  public final void setSourceDir(String sourceDir) {
    this.sourceDir = sourceDir;
  }

  public final BigInteger getSHash() {
    return this.sHash;
  }

  public final BigInteger getPHash() {
    return this.pHash;
  }
}
