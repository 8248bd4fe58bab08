/*
 * Tests AcUtil.scanApps over scan ranges and scan types: blacklist matches by package name, VSCAN
 * matches of tokens inside classes.dex, and SIMSCAN matches of resource names or the launcher
 * icon. Apps are registered with TestApps.install, and their APK files are zips written by
 * TestApps.apk. The icon test also builds a binary manifest and a resource table with the axml and
 * arsc writers, so the icon reference can be resolved to an image file. Each test checks both what
 * is reported and that harmless or broken apps are not.
 */
package com.misarel.acsdk.api;

import static com.misarel.acsdk.api.TestApps.apk;
import static com.misarel.acsdk.api.TestApps.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pxb.android.arsc.ArscWriter;
import pxb.android.arsc.Config;
import pxb.android.arsc.Pkg;
import pxb.android.arsc.ResEntry;
import pxb.android.arsc.Type;
import pxb.android.arsc.Value;
import pxb.android.axml.AxmlWriter;
import pxb.android.axml.NodeVisitor;

@RunWith(RobolectricTestRunner.class)
public class AcUtilScanTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Writes a jar manifest: the main header, then one section per name with a fixed SHA1-Digest
	 * line. Lines end in CRLF and each section ends with a blank line, as the manifest format
	 * requires; the scan only needs the entry names.
	 */
	private static String manifest(String... names)
	{
		StringBuilder mf = new StringBuilder("Manifest-Version: 1.0\r\n\r\n");
		for (String name : names) {
			mf.append("Name: ").append(name).append("\r\nSHA1-Digest: AAAA\r\n\r\n");
		}
		return mf.toString();
	}

	/**
	 * Compares the target of each /proc/self/fd link with the file's canonical path, so it only
	 * works where /proc exists. A descriptor that vanishes between listing and reading throws
	 * IOException and counts as no match.
	 */
	private static boolean isOpen(File file) throws IOException
	{
		Path path = file.getCanonicalFile().toPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(path);
				} catch (IOException e) {
					return false;
				}
			});
		}
	}

	@Test
	public void nameMatchReportsBlacklistedPackagesOfTheRange() throws Exception
	{
		install("com.memedit.core", "Editor", null, true);
		install("com.gearhack.speed", "Gear", null, false);
		install("com.example.notes", "Notes", null, false);
		// Replaces the static valueMap with an empty map before the first scan.
		AcUtil.valueMap = new HashMap();
		// A truncated pk2svd file makes the first scan report nothing and delete the file; the
		// second scan then reports normally.
		Files.write(new File(app.getFilesDir(), "pk2svd").toPath(), "{\"com.memedit.core\":[{\"apk_".getBytes());
		assertTrue(AcUtil.scanApps(app, ScanRange.ALL, ScanType.VSCAN).isEmpty());
		assertFalse(new File(app.getFilesDir(), "pk2svd").exists());

		// ALL includes the system editor app, so two hits; THIRD drops it and leaves only the gear
		// app. apkName comes from the blacklist entry, not from the label "Gear".
		List<CheatingItem> all = AcUtil.scanApps(app, ScanRange.ALL, ScanType.VSCAN);
		assertEquals(2, all.size());

		List<CheatingItem> third = AcUtil.scanApps(app, ScanRange.THIRD, ScanType.VSCAN);
		assertEquals(1, third.size());
		assertEquals("com.gearhack.speed", third.get(0).pkgName);
		assertEquals("变速齿轮", third.get(0).apkName);
	}

	@Test
	public void vScanFindsSignatureTokenInClassesDex() throws Exception
	{
		// A file that is not a zip and a clean dex must both scan without hits or errors.
		File broken = new File(app.getCacheDir(), "broken.apk");
		Files.write(broken.toPath(), "not a zip".getBytes());
		install("com.broken.apk", "Broken", broken, false);
		install("com.example.notes", "Notes", apk("notes.apk", "classes.dex", "dex\nLcom/example/notes/Main;"), false);
		assertTrue(AcUtil.scanApps(app, ScanRange.THIRD, ScanType.VSCAN).isEmpty());

		// The package name is harmless, but the class descriptor inside classes.dex triggers a
		// VSCAN hit: apkName comes from the label and details holds the detection name.
		install("com.renamed.tool", "Tool", apk("tool.apk", "classes.dex", "dex\nLcom/memedit/core/MemorySearcher;\0"), false);
		List<CheatingItem> found = AcUtil.scanApps(app, ScanRange.THIRD, ScanType.VSCAN);
		assertEquals(1, found.size());
		assertEquals("com.renamed.tool", found.get(0).pkgName);
		assertEquals("Tool", found.get(0).apkName);
		assertEquals("HackTool.MemoryEditor.B", found.get(0).details);
	}

	@Test
	public void similarityScanMatchesResourceNames() throws Exception
	{
		// The notes APK lists ordinary resource names, and the styled app has a non-String label
		// and no jar manifest; neither must match. isOpen then checks that the scan closed both
		// APK files.
		File notes = apk("notes.apk", "META-INF/MANIFEST.MF",
				manifest("AndroidManifest.xml", "classes.dex", "res/layout/note_list.xml", "res/drawable/ic_launcher.png"));
		install("com.example.notes", "Notes", notes, false);
		SpannableString styled = new SpannableString("Styled");
		styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		File unsigned = apk("unsigned.apk", "classes.dex", "dex\n");
		install("com.example.styled", styled, unsigned, false);
		assertTrue(AcUtil.scanApps(app, ScanRange.ALL, ScanType.SIMSCAN).isEmpty());
		assertFalse(isOpen(notes) || isOpen(unsigned));

		// This manifest's resource names lead to a SIMSCAN hit, and details carries the app label
		// "Repacked".
		install("com.repacked.gear", "Repacked", apk("gear.apk", "META-INF/MANIFEST.MF",
				manifest("AndroidManifest.xml", "classes.dex", "resources.arsc", "res/layout/speed_panel.xml",
						"res/drawable-hdpi/speed_icon.png", "res/drawable/float_window.9.png",
						"res/drawable/gear_slider.png", "res/drawable/ic_launcher.png")), false);
		List<CheatingItem> found = AcUtil.scanApps(app, ScanRange.ALL, ScanType.SIMSCAN);
		assertEquals(1, found.size());
		assertEquals("com.repacked.gear", found.get(0).pkgName);
		assertEquals("Repacked", found.get(0).details);
	}

	@Test
	public void similarityScanMatchesTheIcon() throws Exception
	{
		AxmlWriter axml = new AxmlWriter();
		NodeVisitor manifest = axml.child(null, "manifest");
		NodeVisitor application = manifest.child(null, "application");
		// The icon references 0x7f020000, read as package 0x7f, type 2, entry 0, which the table
		// below maps to the drawable named icon.
		application.attr("http://schemas.android.com/apk/res/android", "icon", 0x01010002, NodeVisitor.TYPE_REFERENCE, 0x7f020000);
		application.end();
		manifest.end();
		Pkg pkg = new Pkg(0x7f, "com.repacked.editor");
		// Declares type 1 first, so the drawable type takes id 2 as the reference expects.
		pkg.getType(1, "attr", 0);
		Type drawable = pkg.getType(2, "drawable", 1);
		drawable.getSpec(0).updateName("icon");
		// A 36-byte config whose first byte holds its own size; the other bytes stay zero.
		byte[] config = new byte[36];
		config[0] = 36;
		drawable.addConfig(new Config(config, 1));
		ResEntry entry = new ResEntry(0, drawable.getSpec(0));
		// Value type 3 is a string value: the entry resolves to the path of the PNG inside the
		// APK.
		entry.value = new Value(3, 0, "res/drawable/icon.png");
		drawable.configs.get(0).resources.put(0, entry);
		BufferedImage icon = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 48; x++) {
				// A 48×48 white image with a blue disc of radius about 14 px (x²+y² < 200 around
				// the centre).
				icon.setRGB(x, y, (x - 24) * (x - 24) + (y - 24) * (y - 24) < 200 ? 0x2060ff : 0xffffff);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(icon, "png", png);

		// The jar manifest names only the manifest and the icon, so the hit has to come from the
		// icon.
		install("com.repacked.editor", "Repacked", apk("editor.apk", "AndroidManifest.xml", axml.toByteArray(),
				"resources.arsc", new ArscWriter(List.of(pkg)).toByteArray(), "res/drawable/icon.png", png.toByteArray(),
				"META-INF/MANIFEST.MF", manifest("AndroidManifest.xml", "res/drawable/icon.png")), false);
		List<CheatingItem> found = AcUtil.scanApps(app, ScanRange.ALL, ScanType.SIMSCAN);
		assertEquals(1, found.size());
		assertEquals("com.repacked.editor", found.get(0).pkgName);
	}
}
