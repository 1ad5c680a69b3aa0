/*
 * Carries a broadcast receiver's package, class, action, enabled flag and label across Android
 * parcels: writeToParcel flattens these fields, and CREATOR rebuilds an entry by reading them back
 * in the same order.
 */
package cn.wq.myandroidtoolspro.model;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.AppEntry;

/**
 * 系统中的广播接收者(有或多或少响应的Action)
 */
public class ReceiverWithActionEntry extends AppEntry implements Parcelable {
    public String action;
    public String label;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(packageName);
        out.writeString(className);
        out.writeString(action);
        // The boolean is written as 1 or 0, and the reader treats only 1 as enabled.
        out.writeInt(enabled ? 1 : 0);
        out.writeString(label);
    }

    public static final Parcelable.Creator<ReceiverWithActionEntry> CREATOR = new Creator() {

        public ReceiverWithActionEntry[] newEntryArray(int size)
        {
            return new ReceiverWithActionEntry[size];
        }

        // Reads must follow the exact order writeToParcel used (package, class, action, enabled,
        // label), or every later field is shifted.
        public ReceiverWithActionEntry readFromParcel(Parcel source)
        {
            ReceiverWithActionEntry re = new ReceiverWithActionEntry();
            re.packageName = source.readString();
            re.className = source.readString();
            re.action = source.readString();
            re.enabled = source.readInt() == 1;
            re.label = source.readString();
            return re;
        }

        // The untyped Creator methods hand off to the typed helpers above.
        @Override
        public Object createFromParcel(Parcel source)
        {
            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size)
        {
            return newEntryArray(size);
        }
    };

}
