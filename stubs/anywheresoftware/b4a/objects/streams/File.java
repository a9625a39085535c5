/* Stand-in for the B4A runtime's File keyword: files and folders, and the app's assets. */
package anywheresoftware.b4a.objects.streams;

import android.os.Environment;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class File {
    private static final String ASSETS = "AssetsDir";

    public String getDirAssets() { return ASSETS; }

    public String getDirRootExternal() { return Environment.getExternalStorageDirectory().getPath(); }

    public String Combine(String dir, String fileName) { return new java.io.File(dir, fileName).toString(); }

    public void MakeDir(String parent, String dir) { new java.io.File(parent, dir).mkdirs(); }

    /**
     * Takes DirAssets as an ordinary relative folder named AssetsDir, while B4A's File.Exists
     * looks in the app's assets for that folder.
     */
    public boolean Exists(String dir, String fileName) { return new java.io.File(dir, fileName).exists(); }

    public boolean IsDirectory(String dir, String fileName) { return new java.io.File(dir, fileName).isDirectory(); }

    public boolean Delete(String dir, String fileName) { return new java.io.File(dir, fileName).delete(); }

    public String ReadString(String dir, String fileName) throws IOException {
        if (dir.equals(ASSETS)) {
            try (InputStream in = BA.applicationContext.getAssets().open(fileName)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return new String(Files.readAllBytes(new java.io.File(dir, fileName).toPath()), StandardCharsets.UTF_8);
    }

    public void WriteString(String dir, String fileName, String text) throws IOException {
        Files.write(new java.io.File(dir, fileName).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The names in dir; an uninitialized list when dir can't be listed. */
    public List ListFiles(String dir) {
        List list = new List();
        String[] names = new java.io.File(dir).list();
        if (names != null) {
            list.Initialize();
            for (String name : names)
                list.Add(name);
        }
        return list;
    }
}
