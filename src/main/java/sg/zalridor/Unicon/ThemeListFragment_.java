/*
 * Subclasses the theme list fragment to keep its root view, bind the list once that view exists
 * and route item clicks. onCreate swaps in this fragment's notifier while init_ registers the
 * listener, then restores the previous one. onCreateView stores the root, inflating
 * fragment_listview when the superclass returns none; onViewCreated then notifies, so
 * onViewChanged finds the list through findViewById, which searches the stored root. onDestroyView
 * clears the root, and builder() creates instances that carry the builder's arguments.
 */
package sg.zalridor.Unicon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that does the view injection and item click wiring for ThemeListFragment.
 * Create it with builder().
 */
public final class ThemeListFragment_
    extends ThemeListFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view from onCreateView; it is null before that call and after onDestroyView.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // With no root, a lookup returns null instead of failing, so onViewChanged's null check
        // skips the wiring.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass takes precedence; the layout is inflated only when it returns
        // null, with attachToRoot false because the fragment manager adds the view to the
        // container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_listview, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the superclass call so lookups no longer reach the old view hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // By now contentView_ is set, so the lookups in onViewChanged go through findViewById
        // above.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ThemeListFragment_.FragmentBuilder_ builder() {
        return new ThemeListFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mThemePackList = ((ListView) hasViews.findViewById(R.id.theme_pack_list));
        if (mThemePackList!= null) {
            mThemePackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only the position is passed on; the parent, the clicked view and the row id
                    // are dropped.
                    ThemeListFragment_.this.onItemClickListener(position);
                }

            }
            );
        }
        // Called after the list is bound and its listener set, so it can use mThemePackList.
        calledAfterViewInjection();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ThemeListFragment_.FragmentBuilder_, ThemeListFragment>
    {


        @Override
        public ThemeListFragment build() {
            // Builds the subclass, so the injection above applies, while callers see it as a
            // ThemeListFragment; args is the bundle the builder has gathered.
            ThemeListFragment_ fragment_ = new ThemeListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
