package com.allelix.shotlight.activities.DevicesActivities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allelix.shotlight.R;

/**
 * Pager page showing the headset light (original iblazr); its arguments carry a page number and a
 * type, as PagerFragment2's do.
 */
public class PageFragment extends Fragment {
   static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
   static final String ARGUMENT_TYPE = "arg_type";
   int pageNumber;
   String type;

   public static PageFragment newInstance(int page, String type) {
      PageFragment pageFragment = new PageFragment();
      Bundle arguments = new Bundle();
      arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
      arguments.putString(ARGUMENT_TYPE, type);
      pageFragment.setArguments(arguments);
      return pageFragment;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
      type = getArguments().getString(ARGUMENT_TYPE);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.fragment_for_devices, null);
      ImageView iblazrImage = (ImageView) v.findViewById(R.id.iblazr_image_devices);
      iblazrImage.setImageResource(R.drawable.iblazrimg);
      return v;
   }

}
