package com.alvetra.android.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Camera preview surface using android.hardware.Camera: it opens the camera when the surface is
 * created and releases it when the surface is destroyed. It saves JPG files to external storage.
 */
public class CustomCameraView extends SurfaceView{

      //a variable to control the camera
      Camera camera;
      //the view where the camera preview will be displayed
      SurfaceHolder previewHolder;//to render camera stream
      //context of the application, will be a reference to the activity using this camera
      Context myContext;
      //a boolean flag to know if the camera preview is running or not
      boolean mPreviewRunning = false;
      //the interface to make a call back for the activity.
      Camera.PictureCallback mPictureCallback;
      /**
       * Overlay drawn over the photo; StoreByteImage replaces it with a scaled copy and recycles
       * the old one.
       */
      Bitmap ARimage;
      
      static final int FOTO_MODE = 0;

      //constructor
      public CustomCameraView(Context context){
          super(context);
          myContext=context;
          //initialize the SurfaceView
          previewHolder = getHolder();
          // Push buffers are required for a camera preview on older Android versions; newer ones
          // ignore this setting.
          previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
          //this class (camera view) will implement the callback methods. The camera will be attached to the holder
          previewHolder.addCallback(surfaceHolderListener);
          requestFocus();
          setFocusableInTouchMode(true);
      }

      /*
       * method called by the activity to specify the method that the activity needs to execute on the picture callback.
       */
      public void setPictureCallback(Camera.PictureCallback mPictureCallback)
      {
          this.mPictureCallback = mPictureCallback;
      }

      /*
       * Decodes the picture bytes into a Bitmap, draws ARimage scaled over it and
       * saves the result as a JPG file in the external storage directory.
       */
      public boolean StoreByteImage(Context mContext, byte[] imageData, int quality, String expName)
      {

          File sdImageMainDirectory = Environment.getExternalStorageDirectory();
          try{
              BitmapFactory.Options options = new BitmapFactory.Options();
              Camera.Parameters parameters = camera.getParameters();
              Camera.Size size = parameters.getPictureSize();
              float width = size.width;
              // The decoder treats values below 1 as 1 and rounds others down to a power of two: a
              // 2592 px width gives 3, decoded at half size.
              int factor = Math.round(width / 1024);
              options.inSampleSize = factor;
              Log.d("XXXXXXXXXXXXXXXXXXXXXXXXXXXX", factor+ " " + width);

              Bitmap myImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

              // Decoded bitmaps are immutable and Canvas needs a mutable one, hence the copy.
              Bitmap combinedBitmap = myImage.copy(myImage.getConfig(),true);
              myImage.recycle();
              Canvas comboImage = new Canvas(combinedBitmap);

              // Stretched to the photo's size, ignoring aspect ratio. The old overlay is recycled
              // only when a new bitmap was returned, since an unchanged size returns the same one.
              Bitmap scaledARimage = Bitmap.createScaledBitmap(ARimage,combinedBitmap.getWidth(),combinedBitmap.getHeight(),false);
              if (scaledARimage != ARimage)
                  ARimage.recycle();
              ARimage = scaledARimage;
              comboImage.drawBitmap(ARimage, 0f, 0f, null);
              comboImage.save();


              // Millisecond timestamps keep successive shots from overwriting each other.
              SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyyMMdd-HHmmssSSS");
              String formattedDate = FORMATTER.format(new Date());

              FileOutputStream fileOutputStream = new FileOutputStream(sdImageMainDirectory.toString() +
                      "/image" + formattedDate + ".jpg");
              BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
              combinedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
              bos.flush();
              bos.close();
              combinedBitmap.recycle();

          } catch (FileNotFoundException e) {
              e.printStackTrace();
              return false;
          } catch (IOException e) {
              e.printStackTrace();
              return false;
          }

          return true;
      }

      /*
       * Saves an already merged picture the same way, returns the JPG file, null if it could not be written.
       */
      public File StoreBitmapImage(Bitmap image, int quality)
      {
          File file = new File(Environment.getExternalStorageDirectory(), "image" + new SimpleDateFormat("yyyyMMdd-HHmmssSSS").format(new Date()) + ".jpg");
          try{
              BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
              image.compress(Bitmap.CompressFormat.JPEG, quality, bos);
              bos.close();
          } catch (IOException e) {
              e.printStackTrace();
              return null;
          }
          return file;
      }

      //callback method of SurfaceHolder.Callback
      SurfaceHolder.Callback surfaceHolderListener;

      //SurfaceHolder.Callback for camera
  {
        // Instance initializer: it runs after super(context) and before the constructor body, so
        // the listener exists when the constructor registers it.
        surfaceHolderListener = new SurfaceHolder.Callback() {
          public void surfaceCreated(SurfaceHolder holder) {
              // The Surface has been created, acquire the camera and tell it where to draw.
              camera = Camera.open();
              // A failure here is retried, because surfaceChanged sets the preview display again
              // before starting.
              try {
                  camera.setPreviewDisplay(previewHolder); //the camera will be drawn on the SurfaceHolder previewHolder
              } catch (Exception e) {
              }
          }

          public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
              // The preview must be stopped before the display is reset.
              if (mPreviewRunning){
                  camera.stopPreview();
              }
              Camera.Parameters p = camera.getParameters();
              camera.setParameters(p);
              try {
                  camera.setPreviewDisplay(holder);
              } catch (IOException e) {
                  e.printStackTrace();
              }
              camera.startPreview();
              mPreviewRunning = true;
          }

          // Releasing frees the camera for other apps; nulling it keeps the released object out of
          // later calls.
          public void surfaceDestroyed(SurfaceHolder holder) {
              camera.stopPreview();
              mPreviewRunning = false;
              camera.setPreviewCallback(null);
              camera.release();
              camera = null;
          }
      };
  }

      public void takePicture() {
     //Take a Picture from the Camera, reducing the picture size if it is wider than 1024 pixels
          Camera.Parameters params = camera.getParameters();
          Camera.Size camSize = params.getPictureSize();
          if (camSize.width > 1024) {
              // Multiplies before dividing to keep precision: 2592x1944 becomes 1024x768.
              camSize.height = (camSize.height * 1024)/camSize.width;
              camSize.width = 1024;
              Camera.Size fit = null; // the camera takes only a size it lists: the largest one within that
              for (Camera.Size s : params.getSupportedPictureSizes())
                  if (s.width <= camSize.width && s.height <= camSize.height && (fit == null || s.width > fit.width))
                      fit = s;
              if (fit != null)
                  params.setPictureSize(fit.width, fit.height);
          }
          camera.setParameters(params);
          // The preview stops after a picture is taken; reset() starts it again.
          camera.takePicture(null, null, mPictureCallback);
      }

      public void reset(){
          camera.startPreview();
      }

  }
