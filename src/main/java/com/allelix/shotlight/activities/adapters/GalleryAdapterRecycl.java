package com.allelix.shotlight.activities.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.allelix.shotlight.R;
import com.allelix.shotlight.activities.listeners.GalleryImageListener;
import com.allelix.shotlight.activities.listeners.ImageLoadedListener;
import com.allelix.shotlight.activities.utils.DiskLruImageCache;
import com.allelix.shotlight.activities.utils.ParseUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter that shows a thumbnail per media URI. Thumbnails are looked up in a RAM LruCache keyed
 * by file path, then in a disk cache keyed by "photo"/"video" plus the file number. Only on a miss
 * in both is the thumbnail built from the file.
 */
public class GalleryAdapterRecycl extends RecyclerView.Adapter<GalleryAdapterRecycl.PhotoViewHolder> {
    ImageLoadedListener imageLoadedListener;    //listener for executing loaded image
    ImageLoader imageLoader;    //object that responsible for loading of media into ImageView
    private Context mContext;
    private LruCache<String, Bitmap> mMemoryCache;  //LruCache for observing RAM cache for loaded images
    DiskLruImageCache discCache;    //LruCache for observing for observing disc cache, where will be saved loaded images
    private ArrayList<Uri> uriOfImages; //array with uris of paths of media
    private Map<Integer, ImageLoadedListener> mapWithListeners = new HashMap<>(); //here saving link of loadedlistener for media at selected position
    List<LoadImage> loaders; //List with AsyncTasks that are loading and decoding images
    private DisplayImageOptions options;
    private ArrayList<PhotoViewHolder> photoViewHolders = new ArrayList<>(); //List with viewholders, that are already binded
    private int currentId = 0;
    private ViewPager vp;   //Link to viewPager, for communicating with it
    public GalleryAdapterRecycl(Context context, ArrayList<Uri> uriOfImages, ViewPager vp) {
        this.uriOfImages = uriOfImages;
        mContext = context;
        loaders = new ArrayList<>();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.black)
                .showImageForEmptyUri(R.color.black)
                .showImageOnFail(R.color.black)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use half of the available memory for this memory cache.
        final int cacheSize = maxMemory / 2;
        // The limit and sizeOf are both in kilobytes, so the units match. With a 256 MB heap,
        // maxMemory is 262144 and cacheSize is 131072. A 216x216 bitmap at 4 bytes per pixel
        // counts as 182.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize){

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
        discCache = new DiskLruImageCache(context,"thumbnails", 52428800);
        this.vp = vp;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.photo_element_holder, null);
        PhotoViewHolder viewHolder = new PhotoViewHolder(view);
        return viewHolder;
    }
    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position ) {
        //this cycle cancels loading tasks started for this holder at its earlier position, because PhotoViewHolders are being reused:
        //such a task would draw that item here
        for (int i = 0; i < loaders.size(); i++){
            if (loaders.get(i).pvh == holder){
                loaders.get(i).cancel(true);
            }
        }

        Uri uriOfPhoto = null;
        uriOfPhoto = uriOfImages.get(position);
        // Position-to-checkbox map, shared with every GalleryImageListener made below. The same
        // map instance is passed each time.
        listWithCheckBoxes.put(position, holder.checkBox);
        CheckBox cb = holder.checkBox;

        // The checked state is read from GalleryImageListener by position, not from the holder,
        // because holders are reused across positions.
        cb.setChecked(GalleryImageListener.getCheckBoxesValuesByPosition(position));    //get checkbox status, if is it checked or not
        cb.setEnabled(false);   //checkboxes are disabled, because you can control them by clicking on image, not checkbox itself

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            cb.setButtonDrawable(R.drawable.custom_checkbox);   //set custom checkbox for focused checkboxes
        }

        // A new listener is made on every bind so that it carries this bind's position and holder.
        GalleryImageListener listener = new GalleryImageListener(vp, position,listWithCheckBoxes, uriOfImages, this,holder);
        holder.imageView.setOnClickListener(listener);
        holder.imageView.setOnLongClickListener(listener);

        // The extension is taken from the last "." in the path. A path with no dot makes
        // substring(-1) throw. The match is case-sensitive, so only ".mp4" shows the play icon.
        if (uriOfPhoto.getPath().substring(uriOfPhoto.getPath().lastIndexOf(".")).equals(".mp4")) {
            holder.imagePlay.setVisibility(View.VISIBLE);
        }else{
            holder.imagePlay.setVisibility(View.GONE);
        }
        // if thumbnail is in RAM cache -> just take and show it, if not - load image from disc
        if (mMemoryCache.get(uriOfPhoto.getPath()) != null){
            holder.imageView.setImageBitmap(mMemoryCache.get(uriOfPhoto.getPath()));
        }else{
            loadImageInCachAndShow(holder, position, uriOfPhoto);
        }
    }

    private void loadImageInCachAndShow(final PhotoViewHolder holder, final int position, final Uri uriOfPhoto) {
        // The placeholder is set first so a reused holder never shows the previous item's image
        // while loading.
        holder.imageView.setImageResource(R.drawable.ic_load);  //showing progress bar while image's loading
        // Each load gets its own listener, keyed in RAM by the uriOfPhoto it loads (positions shift
        // when files are deleted). It draws into the holder the finished task passes in; a rebind
        // of that holder cancels the task first (see onBindViewHolder).
        imageLoadedListener = new ImageLoadedListener() {
            @Override
            public void onImageLoaded(Bitmap thumbnail, int Position, RecyclerView.ViewHolder vh) {
                mMemoryCache.put(uriOfPhoto.getPath(), thumbnail);
                ((PhotoViewHolder)vh).imageView.setImageBitmap(thumbnail);
            }

            @Override
            public void onLoadFailed(AsyncTask task) {
            }
        };
        mapWithListeners.put(position,imageLoadedListener);


        LoadImage triedTask = new LoadImage(mapWithListeners.get(position), uriOfPhoto, position, holder);
        loaders.add(triedTask);

        // Tasks are tracked in loaders so stopAllLoaders can cancel them. execute() with no
        // arguments uses AsyncTask's default serial executor, so loads run one at a time in bind
        // order; the String parameters are never read.
        triedTask.execute();
    }


    @Override
    public int getItemCount() {
        return uriOfImages.size();
    }
    private HashMap<Integer, CheckBox> listWithCheckBoxes = new HashMap<>();

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        protected ImageView imageView;
        protected CheckBox checkBox;
        protected ImageView imagePlay;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageView) itemView.findViewById(R.id.imageInGallery);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.checkBoxBeforeImage);
            this.imagePlay = (ImageView) itemView.findViewById(R.id.play_icon);
        }
    }

    public class LoadImage extends AsyncTask<String, Void, Bitmap> {
        ImageLoadedListener loadedListener;
        Uri uriOfMedia;
        int position;
        PhotoViewHolder pvh;
        String keyOfImage;
        public LoadImage(ImageLoadedListener loadedListener, Uri uriOfMedia, Integer position, PhotoViewHolder pvh) {
            this.loadedListener = loadedListener;
            this.uriOfMedia = uriOfMedia;
            this.position = position;
            this.pvh = pvh;
            // The prefix keeps a photo and a video with the same file number from sharing a disk
            // key. Exactly one of the two branches runs.
            if (ParseUtils.isItPhoto(uriOfMedia)){
                keyOfImage = "photo"+ParseUtils.getNumberOfFileMedia(uriOfMedia.getPath());
            }
            if (!ParseUtils.isItPhoto(uriOfMedia)){
                keyOfImage = "video"+ParseUtils.getNumberOfFileMedia(uriOfMedia.getPath());
            }
        }
        @Override
        protected Bitmap doInBackground(String... strings) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            Bitmap bm = null; //initial bitmap for loading thumbnqils
            try {
                if (discCache.containsKey(keyOfImage)){    //if this thumbnail in disc -> just decode it
                    bm = discCache.getBitmap(keyOfImage);
                }else{  //if not - load if from path and save in disc cache
                    bm = getThumbnailBitmap(uriOfMedia);
                    // Stored on disk so the next miss in RAM is served by decoding from disk
                    // instead of rebuilding from the source file.
                    discCache.put(keyOfImage,bm);
                }
            } catch (OutOfMemoryError error){
                cleadDiskCache();
            }catch (Exception e) {
                this.cancel(true);
                e.printStackTrace();
                loadedListener.onLoadFailed(this);
            }

            return bm;
        }
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null result leaves the placeholder in place.
            if (bitmap != null) {
                loadedListener.onImageLoaded(bitmap, position, pvh);
            }
        }
        /**
         * Method for compressing media to small thumbnails
         * @param uriOfMedia uri of media that should be compressed
         * @return bitmap of thumbnail
         */
        public Bitmap getThumbnailBitmap(Uri uriOfMedia){
            Bitmap thumbImage = null;
            if (ParseUtils.isItPhoto(uriOfMedia)){
                Bitmap bm = BitmapFactory.decodeFile(uriOfMedia.getPath());
                thumbImage = ThumbnailUtils.extractThumbnail(bm, 216,216);
            }else{
                Bitmap bm = ThumbnailUtils.createVideoThumbnail(uriOfMedia.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                thumbImage = ThumbnailUtils.extractThumbnail(bm, 216,216);
            }
            return thumbImage;
        }

    }
    /*************************************************************************
     *
     * public methods for operating with loaders
     *
     *****************************************************************************
     */
    public void stopAllLoaders(){
        // loaders is null afterwards. Any later bind that misses the RAM cache would then fail at
        // loaders.add, so call this only once binding has stopped.
        for (LoadImage li: loaders){
            li.cancel(true);
        }
        loaders = null;
    }
    /**
     * Removes every disk entry, not just one key.
     */
    public void cleadDiskCache(){
        discCache.clearCache();
    }
    public void removeFromDiscCache(String key){
        discCache.removeFromDiscCache(key);
    }
}
