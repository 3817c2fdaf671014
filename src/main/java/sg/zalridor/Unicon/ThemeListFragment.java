/*
 * Lists installed theme packages in a ListView with a footer, drawing a null entry as "System
 * Default" and highlighting the row at mCurrentSetThemeIndex. The host must call setInitData
 * before the list first asks the adapter for its count, since the adapter reads mThemePackages
 * directly. Row clicks, the footer included, are passed as raw positions to the listener's
 * onThemeSelected. The remaining public methods let the host move the highlight, refresh the rows
 * and scroll.
 */
package sg.zalridor.Unicon;

import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_listview)
public class ThemeListFragment extends Fragment {

    public static String TAG = "ThemeListFragment";

    /**
     * A null element stands for the system default theme.
     */
    ArrayList<ApplicationInfo> mThemePackages;
    int mCurrentSetThemeIndex;
    Listener mListener;
    @ViewById(R.id.theme_pack_list) ListView mThemePackList;

    ThemeAdapter mThemeAdapter;

    public interface Listener {
        public void onThemeSelected(int position);
    }

    @AfterViews
    void calledAfterViewInjection() {
        // Add footer
        if (mThemePackList.getFooterViewsCount() == 0) {
            View footerView = getActivity().getLayoutInflater().inflate(R.layout.get_more_themes, null);
            // The footer is selectable, so a tap on it also reaches onItemClickListener, at the
            // position equal to mThemePackages.size().
            mThemePackList.addFooterView(footerView, null, true);
        }
        mThemeAdapter = new ThemeAdapter(R.layout.theme_list_item);
        mThemePackList.setAdapter(mThemeAdapter);
    }

    @ItemClick(R.id.theme_pack_list)
    void onItemClickListener(int position) {
        // The position is passed unchanged, so the listener must tell the footer apart by that
        // position.
        mListener.onThemeSelected(position);
    }

    public void setInitData(ArrayList<ApplicationInfo> themePackages, int currentSetThemeIndex, Listener listener) {
        mThemePackages = themePackages;
        mCurrentSetThemeIndex = currentSetThemeIndex;
        mListener = listener;
    }

    public void setCurrentSetThemeIndex(int index) {
        mCurrentSetThemeIndex = index;
    }

    public int getCurrentSetThemeIndex() {
        return mCurrentSetThemeIndex;
    }

    public int getCheckedItemPosition() {
        // Returns 0 before the list view is injected.
        return mThemePackList != null ? mThemePackList.getCheckedItemPosition() : 0;
    }

    public void notifyDataSetChanged() {
        if (mThemeAdapter != null)
            mThemeAdapter.notifyDataSetChanged();
    }

    public void setItemChecked(int position, boolean value) {
    }

    public void smoothScrollToPositionFromTop(int position, int offset) {
        if (mThemePackList != null) {
            mThemePackList.smoothScrollToPositionFromTop(position, offset);
        }
    }

    class ThemeAdapter extends BaseAdapter {
        int resId;

        public ThemeAdapter(int textViewResourceId) {
            super();
            resId = textViewResourceId;
        }

        @Override
        public int getCount() {
            return mThemePackages.size();
        }

        @Override
        public ApplicationInfo getItem(int position) {
            return mThemePackages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A null entry gets id -1; any other entry uses the ApplicationInfo's hashCode.
            return mThemePackages.get(position) == null ? -1 : mThemePackages.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                v = inflater.inflate(resId, null);
            }
            ApplicationInfo item = mThemePackages.get(position);
            if (item != null) {
                try {
                    ((ImageView) v.findViewById(R.id.icon)).setImageBitmap(Utils.getBitmap(getActivity().getPackageManager().getResourcesForApplication(item.packageName), item.icon));
                } catch (Exception e) {
                    ((ImageView) v.findViewById(R.id.icon)).setImageBitmap(Utils.getBitmap(getResources(), R.drawable.ic_launcher));
                    e.printStackTrace();
                }
                ((TextView) v.findViewById(R.id.title)).setText(item.loadLabel(getActivity().getPackageManager()));
            } else {
                ((ImageView) v.findViewById(R.id.icon)).setImageBitmap(Utils.getBitmap(getResources(), R.drawable.ic_launcher));
                ((TextView) v.findViewById(R.id.title)).setText("System Default");
            }
            // Both branches set the background and the status view, because a recycled row may
            // still carry the state of another row.
            if (mCurrentSetThemeIndex == position) {
                v.setBackgroundColor(0xFF99CC00);
                v.findViewById(R.id.status).setVisibility(View.VISIBLE);
            } else {
                v.setBackgroundResource(R.drawable.item_background_holo_light);
                v.findViewById(R.id.status).setVisibility(View.GONE);
            }
            return v;
        }

    }

}
