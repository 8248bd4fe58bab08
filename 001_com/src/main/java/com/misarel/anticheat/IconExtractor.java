/*
 * Pulls an app's launcher icon PNG out of an APK file and writes it to a given path. extractIcon
 * opens the APK as a jar and reads the icon attribute from the binary manifest with readAxml.
 * readArsc then turns that resource number into an entry name through resources.arsc, and
 * copyIconFile searches the drawable folders for that name and writes the bytes. Each helper
 * signals a missing piece with null or false, which ends the chain with false; I/O errors on the
 * APK itself escape unchecked through sneakyThrow.
 */
package com.misarel.anticheat;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import pxb.android.arsc.ArscParser;
import pxb.android.arsc.Pkg;
import pxb.android.arsc.Type;
import pxb.android.axml.Axml;
import pxb.android.axml.AxmlParser;
import pxb.android.axml.AxmlReader;

public final class IconExtractor {

    /**
     * Returns true only when an icon was found and written to savePath. A missing manifest,
     * resource table, icon attribute or icon name returns false. An IOException from the APK is
     * rethrown without being declared, and the jar is closed in the finally block either way.
     */
    public static boolean extractIcon(String apkPath, String savePath) {
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(apkPath);
            JarEntry manifestFile = jarFile.getJarEntry("AndroidManifest.xml");
            if (manifestFile != null) {
                InputStream manifestContentStream = jarFile.getInputStream(manifestFile);
                if (manifestContentStream != null) {
                    byte[] manifestContent = readAllBytes(manifestContentStream);
                    // Keeps the low 16 bits of the resource ID, which is the entry index within
                    // its type; for example 0x7f020003 gives 3, and a manifest with no icon
                    // attribute gives 0.
                    int iconIndex = 65535 & readAxml(manifestContent);
                    manifestContentStream.close();

                    JarEntry arscFile = jarFile.getJarEntry("resources.arsc");
                    if (arscFile != null) {
                        // A resource table whose reported size is over 2,000,000 bytes is not
                        // read, and the method ends with false.
                        if (arscFile.getSize() <= 2000000) {
                            InputStream arscContentStream = jarFile.getInputStream(arscFile);
                            if (arscContentStream != null) {
                                byte[] arscContent = readAllBytes(arscContentStream);
                                String iconName = readArsc(arscContent, iconIndex);
                                arscContentStream.close();
                                if (iconName != null) {
                                    if (copyIconFile(jarFile, iconName, savePath)) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            try {
                if (jarFile != null)
                    jarFile.close();
            } catch (IOException e) {
            }
        }
        return false;
    }

    /**
     * Tries res/drawable-mdpi, -hdpi, -ldpi, plain drawable and -xhdpi in that order, and stops at
     * the first entry that opens. Any exception while opening moves the search to the next folder.
     * Returns true once the PNG bytes are written, and false if no folder yielded a stream or
     * copying failed.
     */
    private static boolean copyIconFile(JarFile jarFile, String iconName, String savePath) {

        InputStream iconInputStream = null;

        // try the density folders one after another until the icon is found
        String filePath = "res/drawable-mdpi/" + iconName + ".png";
        JarEntry iconFile = jarFile.getJarEntry(filePath);
        try {
            iconInputStream = jarFile.getInputStream(iconFile);
        } catch (Exception e) {

            filePath = "res/drawable-hdpi/" + iconName + ".png";
            iconFile = jarFile.getJarEntry(filePath);
            try {
                iconInputStream = jarFile.getInputStream(iconFile);
            } catch (Exception e1) {

                filePath = "res/drawable-ldpi/" + iconName + ".png";
                iconFile = jarFile.getJarEntry(filePath);
                try {
                    iconInputStream = jarFile.getInputStream(iconFile);
                } catch (Exception e2) {

                    filePath = "res/drawable/" + iconName + ".png";
                    iconFile = jarFile.getJarEntry(filePath);

                    try {
                        iconInputStream = jarFile.getInputStream(iconFile);
                    } catch (Exception e3) {
                        filePath = "res/drawable-xhdpi/" + iconName + ".png";
                        iconFile = jarFile.getJarEntry(filePath);

                        try {
                            iconInputStream = jarFile.getInputStream(iconFile);
                        } catch (Exception e5) {
                            // icon not found in any folder
                        }
                    }
                }
            }
        }

        if (iconInputStream != null) {

            try {

                byte[] iconBytes = readAllBytes(iconInputStream);
                iconInputStream.close();
                FileOutputStream fos = new FileOutputStream(savePath);
                fos.write(iconBytes);
                fos.close();

                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Collects the stream in 4096-byte chunks until read returns -1; the caller still closes the
     * input stream.
     */
    private static byte[] readAllBytes(InputStream inputStream) throws IOException {

        ByteArrayOutputStream outs = new ByteArrayOutputStream();

        byte[] buffer = new byte[4096];
        while (true) {
            int length = inputStream.read(buffer, 0, buffer.length);
            if (length == -1) {
                break;
            }
            outs.write(buffer, 0, length);
        }

        byte[] result = outs.toByteArray();

        outs.close();

        return result;
    }

    /**
     * Scans the binary XML events and returns the value of the first attribute named icon on any
     * start tag, cast to Integer; if the file ends first it returns 0.
     */
    private static int readAxml(byte[] manifestContent) throws IOException {

        int iconIndex = 0;

        AxmlReader reader = new AxmlReader(manifestContent);

        reader.accept(new Axml());

        AxmlParser parser = new AxmlParser(manifestContent);

        while (true) {

            int eventType = parser.next();
            switch (eventType) {
                case AxmlParser.END_FILE:
                    return iconIndex;
                case AxmlParser.START_TAG:
                    for (int i = 0; i < parser.getAttrCount(); i = i + 1) {
                        String attrName = parser.getAttrName(i);
                        if (attrName.equals("icon")) {
                            iconIndex = (Integer) parser.getAttrValue(i);
                            return iconIndex;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Takes the first package of the parsed table, the type at list position 2 within it, and the
     * spec at iconIndex, and returns that spec's name. Any parse error or out-of-range index
     * returns null instead.
     */
    private static String readArsc(byte[] arscContent, int iconIndex) {

        String iconName = null;
        try {
            List<Pkg> pkgs = new ArscParser(arscContent).parse();
            Pkg firstPkg = pkgs.get(0);
            Type t = firstPkg.types.get(2);
            iconName = t.specs[iconIndex].name;
        } catch (Exception e) {

        }
        return iconName;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so this cast checks nothing at run time and the original exception is
        // thrown unchanged; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

}
