/*
 * Supplies a fixed seven pages for a ViewPager. Each page is a new WizardFragment told its index
 * through a "position" argument.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.os.Bundle;

import tw.garbetia.reneeciou.bluetooth.remote.camera.fragment.WizardFragment;

public class WizardPagerAdapter extends android.support.v4.app.FragmentPagerAdapter
{
  public WizardPagerAdapter(android.support.v4.app.FragmentManager fragmentManager)
  {
    super(fragmentManager);
  }

  // Number of wizard pages
  @Override
  public int getCount()
  {
    return 7;
  }

  // Wizard page for the given position
  @Override
  public android.support.v4.app.Fragment getItem(int position)
  {
    // FragmentPagerAdapter calls this only when it holds no fragment for that position. Each call
    // builds a fresh fragment for positions 0 through 6.
    android.support.v4.app.Fragment fragment = new WizardFragment();
    Bundle arguments = new Bundle();
    arguments.putInt("position", position);
    fragment.setArguments(arguments);
    return fragment;
  }
}
