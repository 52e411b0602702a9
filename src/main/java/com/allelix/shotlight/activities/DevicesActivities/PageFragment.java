/*
 * Builds a pager page for the headset light: newInstance reuses PagerFragment2's argument bundle,
 * and onCreateView inflates the devices layout and sets the light's picture on it.
 */
package com.allelix.shotlight.activities.DevicesActivities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allelix.shotlight.R;

/**
 * Pager page showing the headset light (original iblazr): PagerFragment2's page with its picture.
 */
public class PageFragment extends PagerFragment2 {

   /**
    * A throwaway PagerFragment2 is made only for its bundle, so page and type are packed exactly
    * as PagerFragment2.newInstance packs them.
    */
   public static PageFragment newInstance(int page, String type) {
      PageFragment pageFragment = new PageFragment();
      pageFragment.setArguments(PagerFragment2.newInstance(page, type).getArguments());
      return pageFragment;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      // Inflated with a null parent, so layout_ parameters on the layout's root are not applied
      // against the container.
      View v = inflater.inflate(R.layout.fragment_for_devices2, null);
      ((ImageView) v.findViewById(R.id.iblazr_image_devices2)).setImageResource(R.drawable.iblazrimg);
      return v;
   }
}
