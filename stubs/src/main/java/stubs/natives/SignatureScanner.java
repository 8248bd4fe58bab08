// Stand-in for the scan-jni native library's work, which can't be had here (see README).
package stubs.natives;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the work of the scan-jni native library (libscan-jni.so forwards DexScanner's
 * natives here). A signature library is a text file, one signature a line as name=token; blank
 * lines and lines starting with # are skipped. An APK matches a signature when its classes.dex
 * holds the token's bytes.
 */
public final class SignatureScanner
{
	private static final List<Map<String, byte[]>> libraries = new ArrayList<Map<String, byte[]>>();

	/** Loads a signature library; returns its handle, or -1 when the file can't be read. */
	public static synchronized int initMpse(String path)
	{
		Map<String, byte[]> signatures = new LinkedHashMap<String, byte[]>();
		try (BufferedReader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
			for (String line; (line = reader.readLine()) != null;) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.startsWith("#") || eq <= 0 || eq == line.length() - 1)
					continue;
				signatures.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim().getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException | RuntimeException e) {
			return -1;
		}
		libraries.add(signatures);
		return libraries.size() - 1;
	}

	/** Returns the first matching signature's name, "" for none, "unzip erro" for an unreadable zip. */
	public static String tokenMatch(int handle, String apkPath)
	{
		Map<String, byte[]> signatures;
		synchronized (SignatureScanner.class) {
			if (handle < 0 || handle >= libraries.size())
				return "";
			signatures = libraries.get(handle);
		}
		byte[] dex;
		try (ZipFile zip = new ZipFile(apkPath)) {
			ZipEntry entry = zip.getEntry("classes.dex");
			if (entry == null)
				return "";
			try (InputStream in = zip.getInputStream(entry)) {
				dex = in.readAllBytes();
			}
		} catch (IOException | RuntimeException e) {
			return "unzip erro";
		}
		for (Map.Entry<String, byte[]> signature : signatures.entrySet()) {
			if (indexOf(dex, signature.getValue()) >= 0)
				return signature.getKey();
		}
		return "";
	}

	private static int indexOf(byte[] data, byte[] token)
	{
		outer:
		for (int i = 0; i + token.length <= data.length; i++) {
			for (int j = 0; j < token.length; j++) {
				if (data[i + j] != token[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}
}
