/*
 * Wraps a PresetIcon so it can pass through an Android Parcel. writeToParcel writes the nested
 * replacement item as its own wrapped Parcelable, followed by four strings. The Parcel constructor
 * reads them back in the same order into a fresh PresetIcon. CREATOR builds wrappers from incoming
 * parcels, and getParcel hands back the held icon.
 */
package sg.zalridor.Unicon.theme;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class PresetIcon$$Parcelable
    implements Parcelable, ParcelWrapper<sg.zalridor.Unicon.theme.PresetIcon>
{

  private sg.zalridor.Unicon.theme.PresetIcon presetIcon;

  public PresetIcon$$Parcelable(sg.zalridor.Unicon.theme.PresetIcon wrappedIcon) {
    presetIcon = wrappedIcon;
  }

  /**
   * The write order here must match the read order in the Parcel constructor, or strings land in
   * the wrong fields; themePkgRes is not written.
   */
  public void writeToParcel(android.os.Parcel out, int flags) {
    out.writeParcelable(org.parceler.Parcels.wrap(presetIcon.iconReplacementItem), flags);
    out.writeString(presetIcon.pkgName);
    out.writeString(presetIcon.name);
    out.writeString(presetIcon.activityName);
    out.writeString(presetIcon.themePkgName);
  }

  public int describeContents() {
    return 0;
  }

  public sg.zalridor.Unicon.theme.PresetIcon getParcel() {
    return presetIcon;
  }

  /**
   * Android finds this static CREATOR field by name when unmarshalling the wrapper.
   */
  public static final android.os.Parcelable.Creator<PresetIcon$$Parcelable> CREATOR = new android.os.Parcelable.Creator<PresetIcon$$Parcelable>() {


    @Override
    public PresetIcon$$Parcelable[] newArray(int size) {
      return new PresetIcon$$Parcelable[size];
    }

    @Override
    public PresetIcon$$Parcelable createFromParcel(android.os.Parcel parcel) {
      return new PresetIcon$$Parcelable(parcel);
    }

  }
  ;

  public PresetIcon$$Parcelable(android.os.Parcel parcel) {
    // The no-argument constructor gives an empty icon whose fields are then filled in write order.
    sg.zalridor.Unicon.theme.PresetIcon readIcon = new sg.zalridor.Unicon.theme.PresetIcon();
    // The item was written as its own wrapper (or null), so Parcels.unwrap gives the item or null.
    readIcon.iconReplacementItem = org.parceler.Parcels.unwrap(parcel.readParcelable(PresetIcon$$Parcelable.class.getClassLoader()));
    readIcon.pkgName = parcel.readString();
    readIcon.name = parcel.readString();
    readIcon.activityName = parcel.readString();
    readIcon.themePkgName = parcel.readString();
    presetIcon = readIcon;
  }

}
