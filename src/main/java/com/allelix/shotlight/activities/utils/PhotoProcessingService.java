/*
 * Started service that takes a batch of saved photo paths, plus latitude and longitude arrays,
 * from the intent. It asks the media scanner to index each photo and writes the coordinates at the
 * same index into it through GeoUtils. Each start handles its own batch and then stops by its
 * start id.
 */
package com.allelix.shotlight.activities.utils;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class PhotoProcessingService extends Service {

    File currentPhoto;
    ArrayList<String> oldPhotosPaths = new ArrayList<>();
    double[] latitudeArray;
    double[] longitudeArray;

    public PhotoProcessingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int size = 0;
        try {
            // A null intent or a missing "oldPhotos" list throws here and is caught silently,
            // leaving size at 0 so nothing is processed.
            oldPhotosPaths = intent.getStringArrayListExtra("oldPhotos");
            size = oldPhotosPaths.size();
            latitudeArray = intent.getDoubleArrayExtra("newPhotosLatitude");
            longitudeArray = intent.getDoubleArrayExtra("newPhotosLongitude");
        } catch (NullPointerException ignored) {
        }
        if (size != 0) {
            for (int i = 0; i < oldPhotosPaths.size(); i++) {
                File photo = new File(oldPhotosPaths.get(i));
                ParseUtils.updateOneNewPhotoInGallery(photo, getApplicationContext());

                Location location = new Location("dummyprovider");
                // A missing coordinate array throws NullPointerException here; it is printed, and
                // that photo gets no geotags while its gallery scan still runs.
                try {
                    location.setLatitude(latitudeArray[i]);
                    location.setLongitude(longitudeArray[i]);
                    GeoUtils.addGeoTagsToPhoto(photo, location);
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
            }

        }
        // The batch is handed on, so the service stops unless a later start is still pending.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);

    }
}
