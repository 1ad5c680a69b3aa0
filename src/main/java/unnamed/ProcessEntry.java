package unnamed;

import android.graphics.drawable.Drawable;

/**
 * A running process; memory is in kB, packages the packages it runs, one per line.
 */
public class ProcessEntry {
    public String name;
    public int pid;
    public int uid;
    public int memory;
    public Drawable icon;
    public String packages;
}
