/*
 * Hosts a ViewPager of wizard pages built on the child fragment manager, plus seven indicator
 * dots. Each page selection calls updateIndicators, which sizes the dot for that page at 13 dp and
 * the other six at 8 dp. initViews shows page 0 and sizes the dots for it when the view is
 * created. getCurrentPage and setCurrentPage work only between onCreateView and onDestroyView,
 * since releasePager nulls the pager.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CommonUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.WizardPagerAdapter;

/**
 * Fragment that shows the wizard pages with their page indicators.
 *
 */
public class WizardContainerFragment extends BaseFragment {

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next wizard steps.
     */
    private ViewPager pager;

    /**
     * The page indicators.
     */
    private View indicator1;
    /**
     * indicator2 to indicator7 match pages 1 to 6; indicatorN is enlarged for page N-1.
     */
    private View indicator2;
    private View indicator3;
    private View indicator4;
    private View indicator5;
    private View indicator6;
    private View indicator7;

    /**
     * Runs once per created view, making a new adapter and page listener each time; releasePager
     * removes both.
     */
    private void initViews(View view) {

        // All seven dots must be found here; updateIndicators dereferences each one without null
        // checks.
        this.indicator1 = view.findViewById(R.id.indicator1);
        this.indicator2 = view.findViewById(R.id.indicator2);
        this.indicator3 = view.findViewById(R.id.indicator3);
        this.indicator4 = view.findViewById(R.id.indicator4);
        this.indicator5 = view.findViewById(R.id.indicator5);
        this.indicator6 = view.findViewById(R.id.indicator6);
        this.indicator7 = view.findViewById(R.id.indicator7);

        this.pager = view.findViewById(R.id.pager);
        // The child fragment manager nests the page fragments inside this fragment, so their
        // lifecycle follows it.
        pager.setAdapter(new WizardPagerAdapter(getChildFragmentManager()));
        // The listener is added after this call, so page 0's dots are sized by the explicit call
        // at the end.
        pager.setCurrentItem(0);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Selection, not scrolling, drives the dots; the scroll callbacks are left empty.
                updateIndicators(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Sizes the dots for the starting page, since no onPageSelected reached the listener for
        // it.
        updateIndicators(0);
    }

    /**
     * Enlarges the indicator of the given page and shrinks the others.
     */
    private void updateIndicators(int position) {
        // change the size of the view
        DisplayMetrics metrics = BtCamApp.getAppResources().getDisplayMetrics();
        // Converts dp to pixels and truncates: at density 2.0, 13 dp is 26 px and 8 dp is 16 px;
        // at 1.5, 19.5 becomes 19 and 12 stays 12.
        int width_big = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, metrics);
        int width_small = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
        // Positions 0 to 6 each enlarge one dot and shrink the other six; the first six dots
        // request layout inside each case, and indicator7 does so after the switch.
        switch (position) {
            case 0:
                // getLayoutParams() returns the params the view uses, so writing their width and
                // height and then calling requestLayout resizes the dot.
                this.indicator1.getLayoutParams().height = width_big;
                this.indicator1.getLayoutParams().width = width_big;
                this.indicator1.requestLayout();
                this.indicator2.getLayoutParams().height = width_small;
                this.indicator2.getLayoutParams().width = width_small;
                this.indicator2.requestLayout();
                this.indicator3.getLayoutParams().height = width_small;
                this.indicator3.getLayoutParams().width = width_small;
                this.indicator3.requestLayout();
                this.indicator4.getLayoutParams().height = width_small;
                this.indicator4.getLayoutParams().width = width_small;
                this.indicator4.requestLayout();
                this.indicator5.getLayoutParams().height = width_small;
                this.indicator5.getLayoutParams().width = width_small;
                this.indicator5.requestLayout();
                this.indicator6.getLayoutParams().height = width_small;
                this.indicator6.getLayoutParams().width = width_small;
                this.indicator6.requestLayout();
                // indicator7 is sized here with no requestLayout call; the shared call after the
                // switch applies it.
                this.indicator7.getLayoutParams().height = width_small;
                this.indicator7.getLayoutParams().width = width_small;
                break;
            // Page 1: indicator2 large, the rest small.
            case 1:
                this.indicator1.getLayoutParams().height = width_small;
                this.indicator1.getLayoutParams().width = width_small;
                this.indicator1.requestLayout();
                this.indicator2.getLayoutParams().height = width_big;
                this.indicator2.getLayoutParams().width = width_big;
                this.indicator2.requestLayout();
                this.indicator3.getLayoutParams().height = width_small;
                this.indicator3.getLayoutParams().width = width_small;
                this.indicator3.requestLayout();
                this.indicator4.getLayoutParams().height = width_small;
                this.indicator4.getLayoutParams().width = width_small;
                this.indicator4.requestLayout();
                this.indicator5.getLayoutParams().height = width_small;
                this.indicator5.getLayoutParams().width = width_small;
                this.indicator5.requestLayout();
                this.indicator6.getLayoutParams().height = width_small;
                this.indicator6.getLayoutParams().width = width_small;
                this.indicator6.requestLayout();
                this.indicator7.getLayoutParams().height = width_small;
                this.indicator7.getLayoutParams().width = width_small;
                break;
            // Page 2: indicator3 large.
            case 2:
                this.indicator1.getLayoutParams().height = width_small;
                this.indicator1.getLayoutParams().width = width_small;
                this.indicator1.requestLayout();
                this.indicator2.getLayoutParams().height = width_small;
                this.indicator2.getLayoutParams().width = width_small;
                this.indicator2.requestLayout();
                this.indicator3.getLayoutParams().height = width_big;
                this.indicator3.getLayoutParams().width = width_big;
                this.indicator3.requestLayout();
                this.indicator4.getLayoutParams().height = width_small;
                this.indicator4.getLayoutParams().width = width_small;
                this.indicator4.requestLayout();
                this.indicator5.getLayoutParams().height = width_small;
                this.indicator5.getLayoutParams().width = width_small;
                this.indicator5.requestLayout();
                this.indicator6.getLayoutParams().height = width_small;
                this.indicator6.getLayoutParams().width = width_small;
                this.indicator6.requestLayout();
                this.indicator7.getLayoutParams().height = width_small;
                this.indicator7.getLayoutParams().width = width_small;
                break;
            // Page 3: indicator4 large.
            case 3:
                this.indicator1.getLayoutParams().height = width_small;
                this.indicator1.getLayoutParams().width = width_small;
                this.indicator1.requestLayout();
                this.indicator2.getLayoutParams().height = width_small;
                this.indicator2.getLayoutParams().width = width_small;
                this.indicator2.requestLayout();
                this.indicator3.getLayoutParams().height = width_small;
                this.indicator3.getLayoutParams().width = width_small;
                this.indicator3.requestLayout();
                this.indicator4.getLayoutParams().height = width_big;
                this.indicator4.getLayoutParams().width = width_big;
                this.indicator4.requestLayout();
                this.indicator5.getLayoutParams().height = width_small;
                this.indicator5.getLayoutParams().width = width_small;
                this.indicator5.requestLayout();
                this.indicator6.getLayoutParams().height = width_small;
                this.indicator6.getLayoutParams().width = width_small;
                this.indicator6.requestLayout();
                this.indicator7.getLayoutParams().height = width_small;
                this.indicator7.getLayoutParams().width = width_small;
                break;
            // Page 4: indicator5 large.
            case 4:
                this.indicator1.getLayoutParams().height = width_small;
                this.indicator1.getLayoutParams().width = width_small;
                this.indicator1.requestLayout();
                this.indicator2.getLayoutParams().height = width_small;
                this.indicator2.getLayoutParams().width = width_small;
                this.indicator2.requestLayout();
                this.indicator3.getLayoutParams().height = width_small;
                this.indicator3.getLayoutParams().width = width_small;
                this.indicator3.requestLayout();
                this.indicator4.getLayoutParams().height = width_small;
                this.indicator4.getLayoutParams().width = width_small;
                this.indicator4.requestLayout();
                this.indicator5.getLayoutParams().height = width_big;
                this.indicator5.getLayoutParams().width = width_big;
                this.indicator5.requestLayout();
                this.indicator6.getLayoutParams().height = width_small;
                this.indicator6.getLayoutParams().width = width_small;
                this.indicator6.requestLayout();
                this.indicator7.getLayoutParams().height = width_small;
                this.indicator7.getLayoutParams().width = width_small;
                break;
            // Page 5: indicator6 large.
            case 5:
                this.indicator1.getLayoutParams().height = width_small;
                this.indicator1.getLayoutParams().width = width_small;
                this.indicator1.requestLayout();
                this.indicator2.getLayoutParams().height = width_small;
                this.indicator2.getLayoutParams().width = width_small;
                this.indicator2.requestLayout();
                this.indicator3.getLayoutParams().height = width_small;
                this.indicator3.getLayoutParams().width = width_small;
                this.indicator3.requestLayout();
                this.indicator4.getLayoutParams().height = width_small;
                this.indicator4.getLayoutParams().width = width_small;
                this.indicator4.requestLayout();
                this.indicator5.getLayoutParams().height = width_small;
                this.indicator5.getLayoutParams().width = width_small;
                this.indicator5.requestLayout();
                this.indicator6.getLayoutParams().height = width_big;
                this.indicator6.getLayoutParams().width = width_big;
                this.indicator6.requestLayout();
                this.indicator7.getLayoutParams().height = width_small;
                this.indicator7.getLayoutParams().width = width_small;
                break;
            // Page 6, the last: indicator7 large, all six others small.
            case 6:
                this.indicator1.getLayoutParams().height = width_small;
                this.indicator1.getLayoutParams().width = width_small;
                this.indicator1.requestLayout();
                this.indicator2.getLayoutParams().height = width_small;
                this.indicator2.getLayoutParams().width = width_small;
                this.indicator2.requestLayout();
                this.indicator3.getLayoutParams().height = width_small;
                this.indicator3.getLayoutParams().width = width_small;
                this.indicator3.requestLayout();
                this.indicator4.getLayoutParams().height = width_small;
                this.indicator4.getLayoutParams().width = width_small;
                this.indicator4.requestLayout();
                this.indicator5.getLayoutParams().height = width_small;
                this.indicator5.getLayoutParams().width = width_small;
                this.indicator5.requestLayout();
                this.indicator6.getLayoutParams().height = width_small;
                this.indicator6.getLayoutParams().width = width_small;
                this.indicator6.requestLayout();
                this.indicator7.getLayoutParams().height = width_big;
                this.indicator7.getLayoutParams().width = width_big;
                break;
            default:
                // Any other position, negative or above 6, changes nothing and skips the shared
                // layout request.
                return;
        }
        // Reached only for positions 0 to 6; lays out indicator7, whose size every case sets
        // without its own request.
        this.indicator7.requestLayout();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = 	inflater.inflate(R.layout.fragment_wizard_container, container, false);
        // The pager and dots are wired before the view is returned.
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Get the current page.
     *
     */
    public int getCurrentPage(){
        // Reads the pager directly, so it throws NullPointerException before onCreateView or after
        // onDestroyView.
        return this.pager.getCurrentItem();
    }

    /**
     * Set the current page.
     *
     */
    public void setCurrentPage(int page) {
        // ViewPager clamps the page to the adapter's range; a change of page fires onPageSelected,
        // which resizes the dots.
        this.pager.setCurrentItem(page);
    }

    /**
     * Drops the adapter and page listeners so the pager holds no references into this fragment,
     * then nulls it; a second call skips the block.
     */
    private void releasePager() {
        if (this.pager != null) {
            this.pager.setAdapter(null);
            this.pager.clearOnPageChangeListeners();
            this.pager = null;
        }
        CommonUtils.fixInputMethodManagerLeak(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // releasePager runs after super.onDestroyView().
        releasePager();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
