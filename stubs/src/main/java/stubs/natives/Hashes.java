// Stand-in for the phash native library's work, which can't be had here (see README).
package stubs.natives;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

/**
 * Stand-in for the work of the phash native library (libphash.so forwards Jni's natives here):
 * 64-bit perceptual hash of an image and 64-bit simhash of a file's lines, both as hex.
 */
public final class Hashes
{
	private static final int SIZE = 32;
	private static final int LOW = 8;

	/** DCT hash: the 8x8 lowest frequencies of a 32x32 grey copy, each bit set when above their median; "" when unreadable. */
	public static String phash(String imagePath)
	{
		BufferedImage image;
		try {
			image = ImageIO.read(new File(imagePath));
		} catch (IOException e) {
			image = null;
		}
		if (image == null)
			return "";
		double[][] grey = new double[SIZE][SIZE];
		int w = image.getWidth(), h = image.getHeight();
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				int x0 = x * w / SIZE, x1 = Math.max(x0 + 1, (x + 1) * w / SIZE);
				int y0 = y * h / SIZE, y1 = Math.max(y0 + 1, (y + 1) * h / SIZE);
				double sum = 0;
				for (int sy = y0; sy < y1; sy++) {
					for (int sx = x0; sx < x1; sx++) {
						int rgb = image.getRGB(sx, sy);
						sum += 0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff);
					}
				}
				grey[y][x] = sum / ((x1 - x0) * (y1 - y0));
			}
		}
		double[] low = new double[LOW * LOW];
		for (int v = 0; v < LOW; v++) {
			for (int u = 0; u < LOW; u++) {
				double sum = 0;
				for (int y = 0; y < SIZE; y++) {
					for (int x = 0; x < SIZE; x++) {
						sum += grey[y][x] * Math.cos((2 * x + 1) * u * Math.PI / (2 * SIZE))
								* Math.cos((2 * y + 1) * v * Math.PI / (2 * SIZE));
					}
				}
				low[v * LOW + u] = sum;
			}
		}
		double[] sorted = low.clone();
		java.util.Arrays.sort(sorted);
		double median = (sorted[31] + sorted[32]) / 2;
		long bits = 0;
		for (int i = 0; i < low.length; i++) {
			if (low[i] > median)
				bits |= 1L << i;
		}
		return String.format("%016x", bits);
	}

	/** Simhash of the file's non-empty lines, each line weighted once by its 64-bit FNV-1a hash. */
	public static String simhash(String listFile)
	{
		int[] weights = new int[64];
		try {
			for (String line : Files.readAllLines(Paths.get(listFile), StandardCharsets.UTF_8)) {
				if (line.isEmpty())
					continue;
				long hash = 0xcbf29ce484222325L;
				for (byte b : line.getBytes(StandardCharsets.UTF_8)) {
					hash = (hash ^ (b & 0xff)) * 0x100000001b3L;
				}
				for (int i = 0; i < 64; i++) {
					weights[i] += ((hash >>> i) & 1) != 0 ? 1 : -1;
				}
			}
		} catch (IOException e) {
			return "";
		}
		long bits = 0;
		for (int i = 0; i < 64; i++) {
			if (weights[i] > 0)
				bits |= 1L << i;
		}
		return String.format("%016x", bits);
	}
}
