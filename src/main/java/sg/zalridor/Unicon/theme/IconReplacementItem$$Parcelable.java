/*
 * Wraps an IconReplacementItem so it can travel in a Parcel. writeToParcel writes its eight
 * fields, CREATOR rebuilds a wrapper through the Parcel constructor, and getParcel returns the
 * wrapped item to the caller.
 */
package sg.zalridor.Unicon.theme;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class IconReplacementItem$$Parcelable
    implements Parcelable, ParcelWrapper<sg.zalridor.Unicon.theme.IconReplacementItem>
{

  /**
   * The wrapped item; writeToParcel dereferences it, so it must not be null when the wrapper is
   * written.
   */
  private sg.zalridor.Unicon.theme.IconReplacementItem iconReplacementItem;

  public IconReplacementItem$$Parcelable(sg.zalridor.Unicon.theme.IconReplacementItem wrappedItem) {
    iconReplacementItem = wrappedItem;
  }

  /**
   * Write order must match the read order in the Parcel constructor exactly; the type is written
   * as its enum name, or null.
   */
  public void writeToParcel(android.os.Parcel out, int flags) {
    out.writeString(iconReplacementItem.packageName);
    out.writeString(iconReplacementItem.activityName);
    out.writeString(iconReplacementItem.component);
    out.writeInt(iconReplacementItem.replacementRes);
    out.writeString(iconReplacementItem.replacementResName);
    out.writeInt(iconReplacementItem.origRes);
    out.writeString(iconReplacementItem.origResName);
    out.writeString(iconReplacementItem.type == null ? null : iconReplacementItem.type.name());
  }

  public int describeContents() {
    // Zero, because no file descriptors are written into the parcel.
    return 0;
  }

  public sg.zalridor.Unicon.theme.IconReplacementItem getParcel() {
    return iconReplacementItem;
  }

  public static final android.os.Parcelable.Creator<IconReplacementItem$$Parcelable> CREATOR = new android.os.Parcelable.Creator<IconReplacementItem$$Parcelable>() {


    @Override
    public IconReplacementItem$$Parcelable[] newArray(int size) {
      // Lets the platform build typed arrays of wrappers when unparcelling lists of them.
      return new IconReplacementItem$$Parcelable[size];
    }

    @Override
    public IconReplacementItem$$Parcelable createFromParcel(android.os.Parcel parcel) {
      return new IconReplacementItem$$Parcelable(parcel);
    }

  }
  ;

  /**
   * Fields are read in the same order writeToParcel wrote them.
   */
  public IconReplacementItem$$Parcelable(android.os.Parcel parcel) {
    // Starts from the no-argument constructor, whose default type APP is then overwritten by the
    // value read below, null included.
    sg.zalridor.Unicon.theme.IconReplacementItem readItem = new sg.zalridor.Unicon.theme.IconReplacementItem();
    readItem.packageName = parcel.readString();
    readItem.activityName = parcel.readString();
    readItem.component = parcel.readString();
    readItem.replacementRes = parcel.readInt();
    readItem.replacementResName = parcel.readString();
    readItem.origRes = parcel.readInt();
    readItem.origResName = parcel.readString();
    String type = parcel.readString();
    // valueOf throws IllegalArgumentException for a name that is neither APP nor APP_DRAWER.
    readItem.type = type == null ? null : sg.zalridor.Unicon.theme.IconReplacementItem.TYPE.valueOf(type);
    // The rebuilt item holds only what was written; objects are not shared with the writer's
    // instance.
    iconReplacementItem = readItem;
  }

}
