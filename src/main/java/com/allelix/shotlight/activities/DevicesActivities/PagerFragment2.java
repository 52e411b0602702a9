/*
 * A fragment that shows one fixed device image. newInstance stores the page number and type string
 * in the arguments Bundle, so they survive the framework recreating the fragment. onCreate reads
 * that Bundle without a null check, so instances must come from newInstance and not from the bare
 * constructor.
 */
package com.allelix.shotlight.activities.DevicesActivities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allelix.shotlight.R;

public class PagerFragment2 extends Fragment {
   static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
   static final String ARGUMENT_TYPE = "arg_type";
   int pageNumber;
   String type;

   public static PagerFragment2 newInstance(int page, String type) {
      PagerFragment2 pageFragment = new PagerFragment2();
      Bundle arguments = new Bundle();
      arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
      arguments.putString(ARGUMENT_TYPE, type);
      pageFragment.setArguments(arguments);
      Log.d("newInstance", "new Instance");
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
      View v = inflater.inflate(R.layout.fragment_for_devices2, null);
      Log.d("oncreateView", "FRAGMENT2");
      ImageView iblazrImage2 = (ImageView) v.findViewById(R.id.iblazr_image_devices2);
      // The image is set in code and is the same for every instance, whatever page number or type
      // it was created with.
      iblazrImage2.setImageResource(R.drawable.iblazr2img);
      Log.d("oncreateView", "onCreate view2");
      return v;
   }

}
