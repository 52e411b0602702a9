/*
 * Shows the photos and videos under DCIM/ShotLight in two ways: as a thumbnail grid with four
 * items per row, and as a full-screen pager where each item can be shared or deleted. onCreate
 * sets up the shared ImageLoader, collects the .jpg and .mp4 files recursively, sorts them newest
 * first and fills the static mUrls list. The ImageAdapter rows, the ScreenSlidePagerAdapter and
 * each page fragment all read that list. Deleting from a page removes the file, its cache entries
 * and its mUrls entry, then notifies both adapters so the grid and the pager rebuild. Back hides
 * the pager if it is showing and otherwise returns to ShotLightActivity; analytics sessions open
 * in onStart and close in onStop.
 */
package com.allelix.shotlight.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.allelix.shotlight.R;
import com.allelix.shotlight.ShotlightApplication;
import com.allelix.shotlight.activities.adapters.DrawerAdapter;
import com.allelix.shotlight.activities.adapters.ViewHolder;
import com.allelix.shotlight.activities.customviews.TouchToZoomImageView;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the grid, pager, toolbars and selection lists; mUrls is static so the static pager adapter
 * and its fragments can read it without an activity reference.
 */
public class GalleryActivity extends ActionBarActivity {

	private ViewPager vp;
	private ImageAdapter adapter;
	private Toolbar toolbar;
	private Toolbar toolbarDeleteMode;
	private boolean deleteMode;
	private ActionBarDrawerToggle toggle;
	private ImageLoader imageLoader;

	/**
	 * Filled by ImageAdapter.getView with a row's checkboxes the first time that row is bound;
	 * recreated by the ImageAdapter constructor and by clearCheckBoxes.
	 */
	public ArrayList<CheckBox> checkBoxes;
	/**
	 * Also created by the ImageAdapter constructor and clearCheckBoxes, and exposed through
	 * getUriOfFileForDeleting.
	 */
	ArrayList<Uri> uriOfFileForDeleting;

	/**
	 * Set to the most recently created activity in onCreate and returned by getInstance.
	 */
	private static GalleryActivity instance;

	/**
	 * Recreated in every onCreate; ImageAdapter keeps this same list as its data, so removals made
	 * by a page fragment show up in the grid after notifyDataSetChanged.
	 */
	private static ArrayList<Uri> mUrls = null;

	ScreenSlidePagerAdapter vpAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		deleteMode = false;
		ShotlightApplication application = (ShotlightApplication) getApplication();
		mTracker = application.getDefaultTracker();
		// Default options cache to disk, decode at a power-of-two sample size in RGB_565, and fade
		// images in over 300 ms.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300)).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).memoryCacheExtraOptions(
						getResources().getDisplayMetrics().widthPixels, getResources()
								.getDisplayMetrics().heightPixels)
				.diskCacheExtraOptions(
						getResources().getDisplayMetrics().widthPixels, getResources()
								.getDisplayMetrics().heightPixels, null)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024)).memoryCacheSize(2*1024*1024).memoryCacheSizePercentage(13)
				.diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(100)
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.imageDownloader(new BaseImageDownloader(this))
				.imageDecoder(new BaseImageDecoder(true))
				.defaultDisplayImageOptions(defaultOptions)
				.writeDebugLogs().build();
		// The loader is a process-wide singleton and must be initialised before any displayImage
		// call made by the adapters below.
		ImageLoader.getInstance().init(config);
		imageLoader = ImageLoader.getInstance();
		setContentView(R.layout.gallery_activity);
		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbarDeleteMode = (Toolbar) findViewById(R.id.toolbarDeleteMode);

		ListView drawerList = (ListView) findViewById(R.id.drawer_list);

		new DrawerAdapter(this, drawer,
				drawerList, ActivitiesConstants.DRAWER_ACTIVITIES_CLASSES,
				ActivitiesConstants.getDrawerMenu(this),
				ActivitiesConstants.IMAGE_ID, false);

		// Both drawer callbacks rebuild the options menu and resync the drawer indicator with the
		// drawer's current state.
		toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
				R.string.feedback_header, R.string.feedback_header) {

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				invalidateOptionsMenu();
				syncState();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
				syncState();
			}

		};
		toggle.setDrawerIndicatorEnabled(true);
		drawer.setDrawerListener(toggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		toggle.syncState();

		mUrls = new ArrayList<Uri>();
		File[] files = null;
		// Media lives in DCIM/ShotLight on public external storage; the folder is created if
		// missing before it is listed.
		File externalStorage = new File(Environment
				.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DCIM).getPath()
				+ "/ShotLight");
		if (!externalStorage.exists())
			externalStorage.mkdirs();
		// listFiles returns null when the folder can't be listed; getFiles then returns null, both
		// loops are skipped and mUrls stays empty.
		files = getFiles(externalStorage.listFiles());
		if (null != files) {
			for (File f : files) {
				Log.d("files2", f.getAbsolutePath().toString());
			}
		}

		if (null != files) {
			// Sort newest first by last modified time
			Arrays.sort(files, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return compare((File) o1, (File) o2);
				}

				// Orders files by descending lastModified, with null entries last. Example: f1
				// modified at 1000 and f2 at 2000 give diff 1000 > 0, so 1 is returned and f2
				// sorts before f1; equal times give 0.
				private int compare(File f1, File f2) {
					if (null != f1 || null != f2) {
						if (f1 == null)
							return 1;
						if (f2 == null)
							return -1;
						long diff = f2.lastModified() - f1.lastModified();
						if (diff > 0)
							return 1;
						else if (diff < 0)
							return -1;
					}
					return 0;
				}
			});
			for (File f : files) {
				// Each file path is stored as a path-only Uri, so later getPath calls return the
				// file path again.
				mUrls.add(Uri.parse(f.getPath()));
			}
		}

		ListView list;
		// The adapter is created before the scroll listener is attached, and its constructor
		// creates the checkBoxes list that onScroll reads.
		adapter = new ImageAdapter(this, R.layout.image_row, mUrls);
		list = (ListView) findViewById(R.id.lvdata);
		
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int mLastFirstVisibleItem; 
			  
			  @Override
			  public void onScrollStateChanged(AbsListView view, int scrollState)  
			  {  
			  }  
			  @Override  
			  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)  
			  {  
			    // Compares the first visible row with the last one seen to log the scroll
			    // direction; nothing but mLastFirstVisibleItem changes.
			    if ( mLastFirstVisibleItem < firstVisibleItem) {
			          Log.d("SCROLLING", "Down = TRUE, size is = " + checkBoxes.size());
			    }  
			    if ( mLastFirstVisibleItem > firstVisibleItem) {
			          Log.d("SCROLLING", "UP = TRUE, size is = " + checkBoxes.size());
			    }          
			    mLastFirstVisibleItem = firstVisibleItem;  
			  } 
		});

		list.setAdapter(adapter);
		vp = (ViewPager) findViewById(R.id.image_view_pager);
		// Pops the top back-stack entry of the support fragment manager before the pager adapter
		// is attached.
		getSupportFragmentManager().popBackStack();
		vpAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		// Keeps five pages on each side of the current one alive, so neighbouring images and
		// videos stay built while swiping.
		vp.setOffscreenPageLimit(5);
		vp.setAdapter(vpAdapter);
	}
	
	private Tracker mTracker;
	
	@Override
	protected void onResume() {
		super.onResume();
		// mTracker is assigned in onCreate, which runs before onResume, so a screen view is sent
		// on every resume.
		mTracker.setScreenName("Gallery screen");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	};

	/**
	 * Recursively collects the .mp4 and .jpg files of the given files and folders
	 */
	private File[] getFiles(File[] list2) {
		// Only names whose last extension is exactly .mp4 or .jpg qualify, with case counting, so
		// "a.JPG" or a name without a dot is skipped; directories are descended into and their
		// matches appended in listing order.
		List<File> newList2 = new ArrayList<File>();
		File[] list = null;
		if (null != list2) {
			for (int i = 0; i < list2.length; i++) {
				String fileName = list2[i].getName();
				if (list2[i].isDirectory()) {
					File[] dir = getFiles(list2[i].listFiles());
					if (null != dir) {
						newList2.addAll(Arrays.asList(dir));
					}
				} else if (fileName.lastIndexOf(".") != -1
						&& ((fileName.substring(fileName.lastIndexOf(".")))
								.equals(".mp4") || (fileName
								.substring(fileName.lastIndexOf(".")))
								.equals(".jpg"))) {
					newList2.add(list2[i]);
				}
			}
			// Returns null only when the given array is null; otherwise it returns an array, which
			// may be empty.
			list = new File[newList2.size()];
			newList2.toArray(list);
		}

		return list;
	}

	public static GalleryActivity getInstance() {
		return instance;
	}

	@Override
	public void onBackPressed() {
		// The pager lies over the grid; back first hides it, and only when it is already gone
		// starts ShotLightActivity and finishes this screen.
		if (vp.getVisibility() == View.VISIBLE) {
			vp.setVisibility(View.GONE);
		} else {
			Intent intent = new Intent(GalleryActivity.this, ShotLightActivity.class);
			startActivity(intent);
			finish();
		}

	}

	/**
	 * Custom Pager adapter for viewpager in image gallery used to display full
	 * screen image
	 */
	private static class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Clamps an out-of-range position to the last item, e.g. position 7 with five items
			// becomes 4; with an empty list getCount is 0, so the pager asks for no items.
			if (position > mUrls.size() - 1) {
				position = mUrls.size() - 1;
			}
			return new ScreenSlidePageFragment(mUrls.get(position), position);
		}

		@Override
		public int getCount() {
			return mUrls.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager drop and recreate every page on
			// notifyDataSetChanged, so after a deletion each page is rebuilt with the Uri now at
			// its index.
			return POSITION_NONE;
		}

		// Static, so the framework can make it again from its saved state.
		@SuppressLint("ValidFragment")
		public static class ScreenSlidePageFragment extends Fragment {
			Uri uri;
			Boolean isVideo;
			int position;
			VideoView video;
			ImageView imgPlay;

			public ScreenSlidePageFragment() {

			}

			public ScreenSlidePageFragment(Uri uri, int position) {
				this.uri = uri;
				// The path must contain a dot, or substring at index -1 throws; getFiles only
				// yields names with a dot.
				isVideo = uri
						.getPath()
						.substring(uri.getPath().lastIndexOf("."))
						.equals(".mp4");
				this.position = position;
			}

			@Override
			public void onPause() {
				// Leaving the page stops a playing video and shows the play button again, so
				// playback needs a new tap to start.
				if (video != null && video.isPlaying()) {
					video.stopPlayback();
					imgPlay.setVisibility(View.VISIBLE);
				}
				super.onPause();
			}

			@Override
			public void onCreate(@Nullable Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				// uri and position come through the constructor, not fragment arguments.
				// Retaining the instance keeps them across configuration changes; after the
				// process was killed they come back from the saved state.
				setRetainInstance(true);
				if (uri == null && savedInstanceState != null) {
					uri = savedInstanceState.getParcelable("uri");
					position = savedInstanceState.getInt("position");
				}
			}

			@Override
			public void onSaveInstanceState(Bundle outState) {
				super.onSaveInstanceState(outState);
				outState.putParcelable("uri", uri);
				outState.putInt("position", position);
			}

			@Override
			public View onCreateView(LayoutInflater inflater,
					ViewGroup container, Bundle savedInstanceState) {

				final ViewGroup rootView = (ViewGroup) inflater.inflate(
						R.layout.fragment_layout, container, false);
				final GalleryActivity activity = (GalleryActivity) getActivity();

				final TouchToZoomImageView img = (TouchToZoomImageView) rootView
						.findViewById(R.id.image);
				final ImageView share = (ImageView) rootView.findViewById(R.id.share);
				final ImageView delete = (ImageView) rootView.findViewById(R.id.delete);
				imgPlay = (ImageView) rootView.findViewById(R.id.play_button);
				imgPlay.setVisibility(View.GONE);
				video = (VideoView) rootView.findViewById(R.id.video_view);
				// Returning true marks every playback error as handled, so VideoView shows no
				// error dialog of its own.
				video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						return true;
					}
				});

				// The dialog opens on ACTION_DOWN alone, after the button animation starts;
				// returning true consumes every touch event on the button.
				delete.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							delete.startAnimation(AnimationUtils.loadAnimation(
									activity, R.anim.deletebuttonanim));
							AlertDialog.Builder builder = new AlertDialog.Builder(
									activity);
							builder.setMessage(getResources().getString(R.string.gallerydoyouwant))
									.setTitle(getResources().getString(R.string.galleryDelete));
							builder.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											// position is the index captured when the page was
											// created; removal is skipped when that index no
											// longer lies inside mUrls.
											if (position < mUrls.size()
													&& position >= 0
													&& !mUrls.isEmpty()) {
												final File file = new File(uri
														.getPath());
												Log.d("getpath", Uri.fromFile(file)
														.toString());
												Log.d("getpath", uri
														.getPath().toString());
												Log.d("getpath", uri
														.getEncodedPath()
														.toString());
												Log.d("getpath", uri
														.toString());

												Log.d("getpath", uri
														.getPath());
												Log.d("getpath", file.getAbsolutePath()
														.toString());
												Log.d("getpath", file
														.getName());
												Log.d("getpath", file
														.getPath());

												try {
													Log.d("getpath", file
															.getCanonicalPath()
															.toString());
												} catch (IOException e) {
													e.printStackTrace();
												}

												// Disk and memory cache entries are removed under
												// the file's file: URI string before the file itself
												// is deleted.
												activity.imageLoader
														.getDiskCache()
														.remove(Uri.fromFile(
																file).toString());
												activity.imageLoader
														.getMemoryCache()
														.remove(Uri.fromFile(
																file).toString());
												file.delete();
												// Removing from mUrls also removes the item from the
												// grid adapter's data, since both share the list;
												// both adapters are then notified so grid rows and
												// pager pages rebuild.
												mUrls.remove(position);
												activity.vp.getAdapter()
														.notifyDataSetChanged();
												activity.adapter.notifyDataSetChanged();
											}
										}
									});
							builder.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											// User cancelled the dialog
										}
									});
							// Create the AlertDialog
							AlertDialog dialog = builder.create();
							dialog.show();
							break;
						default:
							break;
						}
						return true;
					}
				});

				share.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						share.startAnimation(AnimationUtils.loadAnimation(
								activity, R.anim.rotate));
						String type = uri.getPath().substring(
								uri.getPath().lastIndexOf("."));
						isVideo = type.equals(".mp4");
						String path = isVideo ? "video/*" : "image/*";
						Intent share = new Intent(Intent.ACTION_SEND);
						share.setType(path);
						File media = new File(uri.getPath());
						Uri uri = Uri.fromFile(media);
						share.putExtra(Intent.EXTRA_STREAM, uri);
						startActivity(Intent.createChooser(share, getResources().getString(
								R.string.galleryShareto)));
					}
				});

				// Videos get a VideoView with a media controller; the play button starts playback
				// and hides itself, and completion shows it again.
				if (uri.getPath()
						.substring(uri.getPath().lastIndexOf("."))
						.equals(".mp4")) {
					imgPlay.setVisibility(View.VISIBLE);
					video.setVisibility(View.VISIBLE);
					MediaController mediaController = new MediaController(
							getActivity());
					mediaController.setAnchorView(video);
					video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
						}
					});
					video.setMediaController(mediaController);
					video.setVideoURI(uri);
					video.requestFocus();
					video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							imgPlay.setVisibility(View.VISIBLE);
						}
					});

					imgPlay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							video.start();
							v.setVisibility(View.GONE);
						}
					});

				}

				else {

					// An image is first decoded in full from a byte array sized by available() and
					// set on the view; an OutOfMemoryError while doing so only shows a toast.
					FileInputStream in = null;
					BufferedInputStream buf = null;
					try {
						in = new FileInputStream(uri.getPath()
								.toString());
						buf = new BufferedInputStream(in);
						byte[] bMapArray = new byte[buf.available()];
						buf.read(bMapArray);
						Bitmap bMap = BitmapFactory.decodeByteArray(bMapArray,
								0, bMapArray.length);
						img.setImageBitmap(bMap);
					} catch (Exception e) {
						Log.e("Error reading file", e.toString());
					} catch (OutOfMemoryError ome) {
						Toast.makeText(getActivity(), "Can't display image",
								Toast.LENGTH_SHORT).show();
					} finally {
						// Both streams are closed in finally whether or not decoding succeeded; a
						// failure while closing is only logged.
						try {
							if (in != null) {
								in.close();
							}

							if (buf != null) {
								buf.close();
							}
						} catch (IOException e) {
							Log.e("Error reading file", e.toString());
						}
					}

					// The loader then displays the same file, with ic_load as the image for
					// loading, empty and failed cases and with EXIF orientation honoured.
					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.showImageOnLoading(R.drawable.ic_load)
							.showImageForEmptyUri(R.drawable.ic_load)
							.showImageOnFail(R.drawable.ic_load)
							.cacheInMemory(true).cacheOnDisk(true)
							.considerExifParams(true)
							.bitmapConfig(Bitmap.Config.RGB_565).build();
					activity.imageLoader.displayImage("file://" + uri.getPath(), img,
							options);
				}

				return rootView;
			}

			@Override
			public void onDetach() {
				super.onDetach();

				// After detaching, clears the support Fragment's private mChildFragmentManager
				// field by reflection; if the field is missing or can't be accessed, the exception
				// is only printed.
				try {
					Field childFragmentManager = Fragment.class
							.getDeclaredField("mChildFragmentManager");
					childFragmentManager.setAccessible(true);
					childFragmentManager.set(this, null);

				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}

		}

	}

	// adapter showing four media items per list row
	public class ImageAdapter extends ArrayAdapter {

		private Context context;
		private int layoutResourceId;
		/**
		 * Replaced by the constructor argument, which is the same mUrls list the pager uses.
		 */
		private ArrayList<Uri> data = new ArrayList<Uri>();
		private DisplayImageOptions options;
		
		/**
		 * Indices of rows already bound once; a row's checkboxes are added to checkBoxes only
		 * until its index is recorded here.
		 */
		ArrayList<Integer> numbersOfRowsWithCheckboxes;

		public ImageAdapter(Context context, int layoutResourceId,
				ArrayList<Uri> data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;

			// Thumbnails show black while loading, for empty URIs and on failure, and are cached
			// in memory and on disk.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.color.black)
					.showImageForEmptyUri(R.color.black)
					.showImageOnFail(R.color.black).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();

			this.data = data;
			// Creating the adapter also resets delete mode and the outer activity's selection
			// lists.
			GalleryActivity.this.setDeleteMode(false);
			checkBoxes = new ArrayList<CheckBox>();
			uriOfFileForDeleting = new ArrayList<Uri>();
			
			numbersOfRowsWithCheckboxes = new ArrayList<Integer>();
		}

		/**
		 * Resets the checkbox, selected-URI and bound-row lists together, so the next bind of each
		 * row registers its checkboxes again.
		 */
		public void clearCheckBoxes() {
			checkBoxes = new ArrayList<CheckBox>();
			uriOfFileForDeleting = new ArrayList<Uri>();
			
			numbersOfRowsWithCheckboxes = new ArrayList<Integer>();
		}

		@Override
		public int getCount() {
			// Rounds size/4 up to whole rows: 9 items give 9/4 = 2 < 2.25, so 3 rows; 8 items give
			// 2, equal to 2.0, so 2 rows; 0 items give 0.
			return data.size() / 4 < data.size() / 4.0 ? data.size() / 4 + 1
					: data.size() / 4;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			
			View row = convertView;
			ViewHolder holder = null;
			
			Log.d("getView()", "getView() " + position);
			for(Integer i : numbersOfRowsWithCheckboxes) {
				Log.d("getView", "We have view = " + i);
			}

			// A new row is inflated once and its four image, play and checkbox views are kept in a
			// ViewHolder tag; recycled rows reuse that holder.
			if(convertView == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);
				holder = new ViewHolder();
				
				holder.image1 = (ImageView)row.findViewById(R.id.iv1);
				holder.image2 = (ImageView)row.findViewById(R.id.iv2);
				holder.image3 = (ImageView)row.findViewById(R.id.iv3);
				holder.image4 = (ImageView)row.findViewById(R.id.iv4);
				
				holder.play1 = (ImageView)row.findViewById(R.id.play1);
				holder.play2 = (ImageView)row.findViewById(R.id.play2);
				holder.play3 = (ImageView)row.findViewById(R.id.play3);
				holder.play4 = (ImageView)row.findViewById(R.id.play4);
				
				holder.chb1 = (CheckBox)row.findViewById(R.id.chb1);
				holder.chb2 = (CheckBox)row.findViewById(R.id.chb2);
				holder.chb3 = (CheckBox)row.findViewById(R.id.chb3);
				holder.chb4 = (CheckBox)row.findViewById(R.id.chb4);
				
				row.setTag(holder);
			
			} else {
				holder = (ViewHolder) row.getTag();
			}

			// 1st picture always is present
			if(data.get(position * 4).getPath()
					.substring(data.get(position * 4).getPath().lastIndexOf("."))
					.equals(".mp4")) {
				holder.play1.setVisibility(View.VISIBLE);
			} else {
				holder.play1.setVisibility(View.GONE);
			}
			
			if( !numbersOfRowsWithCheckboxes.contains(new Integer(position))) {
				Log.d("Added", "Added checkbox 1 in " + position + " row");
				checkBoxes.add(holder.chb1);
			}
			
			imageLoader.displayImage(
					"file://" + data.get(position * 4).getPath(), holder.image1,
					options);
			// Slots 2 to 4 show only when their index exists; e.g. row 2 with 10 items shows
			// indices 8 and 9 and hides slots 3 and 4 along with their play icons.
			if (position * 4 + 1 < data.size()) {
				holder.image2.setVisibility(View.VISIBLE);
				imageLoader.displayImage("file://"
						+ data.get(position * 4 + 1).getPath(), holder.image2,
						options);
				if( !numbersOfRowsWithCheckboxes.contains(new Integer(position))) {
					Log.d("Added", "Added checkbox 2 in " + position + " row");
					checkBoxes.add(holder.chb2);
				}
				
				if (data.get(position * 4 + 1).getPath()
						.substring(data.get(position * 4 + 1).getPath().lastIndexOf("."))
						.equals(".mp4")) {
					holder.play2.setVisibility(View.VISIBLE);
				} else {
					holder.play2.setVisibility(View.GONE);
				}
			} else {
				holder.image2.setVisibility(View.GONE);
				holder.play2.setVisibility(View.GONE);
			}
			
			if (position * 4 + 2 < data.size()) {
				holder.image3.setVisibility(View.VISIBLE);
				imageLoader.displayImage("file://"
						+ data.get(position * 4 + 2).getPath(), holder.image3,
						options);
				if( !numbersOfRowsWithCheckboxes.contains(new Integer(position))) {
					Log.d("Added", "Added checkbox 3 in " + position + " row");
					checkBoxes.add(holder.chb3);
				}
				if (data.get(position * 4 + 2).getPath()
						.substring(data.get(position * 4 + 2).getPath().lastIndexOf("."))
						.equals(".mp4")) {
					holder.play3.setVisibility(View.VISIBLE);
				} else {
					holder.play3.setVisibility(View.GONE);
				}
			} else {
				holder.image3.setVisibility(View.GONE);
				holder.play3.setVisibility(View.GONE);
			}
			
			if (position * 4 + 3 < data.size()) {
				holder.image4.setVisibility(View.VISIBLE);
				imageLoader.displayImage("file://"
						+ data.get(position * 4 + 3).getPath(), holder.image4,
						options);
				if( !numbersOfRowsWithCheckboxes.contains(new Integer(position))) {
					Log.d("Added", "Added checkbox 4 in " + position + " row");
					checkBoxes.add(holder.chb4);
				}
				if (data.get(position * 4 + 3).getPath()
						.substring(data.get(position * 4 + 3).getPath().lastIndexOf("."))
						.equals(".mp4")) {
					holder.play4.setVisibility(View.VISIBLE);
				} else {
					holder.play4.setVisibility(View.GONE);
				}
			} else {
				holder.image4.setVisibility(View.GONE);
				holder.play4.setVisibility(View.GONE);
			}

			// Recorded after binding, so later getView calls for this row add no more checkboxes.
			numbersOfRowsWithCheckboxes.add(position);
			
			return row;
		}
	}
	
	public boolean getDeleteMode() {
		return deleteMode;
	}

	public void setDeleteMode(boolean isDeleteMode) {
		deleteMode = isDeleteMode;
	}
	
	public ArrayList<Uri> getUriOfFileForDeleting() {
		return uriOfFileForDeleting;
	}
	
	
	public ImageLoader getImageLoader() {
		return imageLoader;
	}
	
	/**
	 * Hiding uses INVISIBLE rather than GONE, so the hidden toolbar keeps its layout space.
	 */
	private void set1ToolbarViasbility(boolean vasibility) {
		if (toolbar != null) {
			if (vasibility) {
				toolbar.setVisibility(View.VISIBLE);
			}
			if (!vasibility) {
				toolbar.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void set2ToolbarViasbility(boolean vasibility) {
		if (toolbarDeleteMode != null) {
			if (vasibility) {
				toolbarDeleteMode.setVisibility(View.VISIBLE);
			}
			if (!vasibility) {
				toolbarDeleteMode.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	// vasibility = true sets first toolbar , false - second toolbar
	public void switchToolBars(boolean vasibility) {
		// In both branches the toolbar being shown is made visible before the other one is hidden.
		if (vasibility) {
			set1ToolbarViasbility(true);
			set2ToolbarViasbility(false);
		}
		if (!vasibility) {
			set2ToolbarViasbility(true);
			set1ToolbarViasbility(false);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Starts the Flurry and Google Analytics sessions and logs the open event; onStop ends
		// both sessions.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("Gallery opened");
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

}
