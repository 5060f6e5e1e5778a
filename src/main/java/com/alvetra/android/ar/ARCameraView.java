/*
 * Builds a full-screen camera screen with a layer of image buttons on top. A second constructor
 * adds an OpenGL layer that draws a textured image the user can rotate, move and scale over the
 * camera. A touch listener on the button view hit-tests rectangles chosen by a visibility bitmask.
 * Holding zoom or rotate stores the button in buttonPressed, which the GL render thread reads on
 * every frame. Taking a photo decodes and scales the frame. In AR mode the next GL frame is read
 * back and composited over it on the handler's thread, giving the picture that can be shared or
 * cancelled. load must supply screen size and bitmaps before any button becomes visible.
 */
package com.alvetra.android.ar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.util.Util;

import java.io.File;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class ARCameraView extends RelativeLayout 
{
	/**
	 * Number of button slots, indices 0 to 9; the visibility mask uses one bit per slot, so all
	 * ten fit in the short fields below.
	 */
	public static final byte BUTTONS			= 10;
    
	public static final byte BUTTON_MINUS		= 0;
    public static final byte BUTTON_PLUS		= 1;
    public static final byte BUTTON_ROTATE_LEFT	= 2;
    public static final byte BUTTON_ROTATE_RIGHT= 3;
    public static final byte BUTTON_MOVE_INACTIVE	= 4;
    public static final byte BUTTON_MOVE_ACTIVE	= 5;
    public static final byte BUTTON_PHOTO		= 6;
    public static final byte BUTTON_RESET		= 7;
    public static final byte BUTTON_SHARE		= 8;
    public static final byte BUTTON_CANCEL		= 9;
    
    /**
     * Filled by load, one bitmap and one screen rectangle per button index; both are indexed only
     * for buttons whose visibility bit is set.
     */
    Bitmap[]	bmpButtons;
	RectF[]		buttons;
    
    /**
     * Decoded camera frame, held only until it becomes or is composited into picture, then
     * recycled and cleared.
     */
    Bitmap 		snapshot;
    
	int 		width;
	int			height;
    
    /**
     * Index of the button held down, or -1; the GL thread polls it every frame to apply continuous
     * zoom and rotation.
     */
    byte		buttonPressed 	= -1;
 
	CustomCameraView 	cv;
	ARSurfaceView		arSurfaceView;
 
	Handler 	handler_camera;
	/**
	 * Final image drawn full-screen by buttonsView and handed to sharing; null while the live
	 * camera is shown.
	 */
	Bitmap		picture;
	CameraButtonsView	buttonsView;
	
	/**
	 * Bit i set means button i is drawn and accepts touches, e.g. (1 << 8) + (1 << 9) = 768 shows
	 * only share and cancel.
	 */
	short buttonVisibility;
	/**
	 * Mask saved when a photo is taken, restored by cancel to return to the camera controls.
	 */
	short buttonVisibility_mode_cam;
	
	// IMAGEM REAL da camera
	public ARCameraView(Activity activity)
	{
		super(activity);
		
	    // Display size is only a first value; load overwrites width and height with the size it is
	    // given.
	    width = activity.getWindowManager().getDefaultDisplay().getWidth();
	    height = activity.getWindowManager().getDefaultDisplay().getHeight();
		
		// The camera view is added before the button view, so the buttons sit on top of it in this
		// layout.
		initCamera(activity);
		initButtons(activity);
		
	    activity.setContentView(this);
	}
	
	// AUGMENTED REALITY
	public ARCameraView(Activity activity, ResourceImage resIm, int im_width, byte horizontal, byte vertical)
	{
		super(activity);
		
	    width = activity.getWindowManager().getDefaultDisplay().getWidth();
	    height = activity.getWindowManager().getDefaultDisplay().getHeight();
		
	    // Loads the image at its target pixel width, a percentage of the screen, e.g. 720 * 50 /
	    // 100 = 360 pixels.
	    resIm.load(width * im_width / 100);
	    
		arSurfaceView = new ARSurfaceView(activity, resIm.image, im_width, horizontal, vertical);
		// Renderer callbacks receive the MatrixTrackingGL wrapper instead of the raw GL object.
		arSurfaceView.setGLWrapper(new GLSurfaceView.GLWrapper()
	      {
	    	  public GL wrap(GL gl)
	    	  {
	    		  return new MatrixTrackingGL(gl);
	    	  }
	      }
      );
	    activity.setContentView(arSurfaceView);
		
		initCamera(activity);
		initButtons(activity);
		
		// The GL view becomes the content view and this layout, holding camera and buttons, is
		// added over it at full size.
		activity.addContentView(this, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
	}
	
	public void initCamera(Context context)
	{
		cv = new CustomCameraView(context);
		
		// Created on the calling thread, so frames posted from the GL thread are composited here
		// rather than on the render thread.
		handler_camera = new Handler()
		{
	        public void handleMessage(Message msg)
	        {
	            super.handleMessage(msg);
	        	
	        	// The read-back GL frame has the surface's size; drawing it into dst stretches it
	        	// to the snapshot's size before snapshot is recycled.
	        	picture = Bitmap.createBitmap(snapshot.getWidth(), snapshot.getHeight(), Bitmap.Config.ARGB_8888);
	        	Rect src			= new Rect(0,0,((Bitmap)msg.obj).getWidth(), ((Bitmap)msg.obj).getHeight());
	        	Rect dst			= new Rect(0,0,picture.getWidth(),picture.getHeight());
	        	Canvas canvas = new Canvas(picture);
	        	canvas.drawBitmap(snapshot, 0, 0, null);
	        	canvas.drawBitmap((Bitmap)msg.obj, src, dst, null);
	        	
	        	snapshot.recycle();
	        	snapshot = null;
	        	
	        	buttonVisibility = (1 << BUTTON_SHARE) + (1 << BUTTON_CANCEL); 
	        	
	            buttonsView.invalidate();
	        }
	    };
			
		cv.setPictureCallback(new Camera.PictureCallback() 
		{
			public void onPictureTaken(byte[] data, Camera camera) 
			{
				if(data!=null)
				{
					// Saves the camera-mode buttons so cancel can restore them after the picture
					// is dismissed.
					buttonVisibility_mode_cam = buttonVisibility;
					
					snapshot = BitmapFactory.decodeByteArray(data, 0, data.length);
			    	  
    	    	// Scales to the button view's width so the picture matches the screen it is shown
    	    	// on.
    	    	snapshot = Util.scaleBitmap(snapshot, buttonsView.getWidth());

    		      if (arSurfaceView != null)
    		      {
      	  
    		    	  // save records this handler only when snapshot is non-null; onDrawFrame
    		    	  // treats it as a pending-capture flag and posts the frame to handler_camera.
    		    	  arSurfaceView.save( new Handler()
    		    	  {
    		    		  public void handleMessage(Message msg) 
    		    		  {
    		    			  super.handleMessage(msg);
    		    			  picture = Bitmap.createBitmap(snapshot.getWidth(), snapshot.getHeight(), Bitmap.Config.ARGB_8888);
    		    			  Canvas canvas = new Canvas(picture);
    		    			  canvas.drawBitmap(snapshot, 0, 0, null);
    		    			  canvas.drawBitmap((Bitmap)msg.obj, 0, 0, null);
    		    			  snapshot.recycle();
    		    			  snapshot = null;

    		    			  buttonVisibility = (1 << BUTTON_SHARE) + (1 << BUTTON_CANCEL); 
    		    			  buttonsView.invalidate();
    		    		  }
    		    	  });
    		      }
    		      else // camera only: the snapshot is the picture
    		      {
    		    	  picture = snapshot;
    		    	  buttonVisibility = (1 << BUTTON_SHARE) + (1 << BUTTON_CANCEL);
    		    	  buttonsView.invalidate();
    		      }

					cv.reset();
				}
			}
	    });
		
	    this.addView(cv);
	}
	
	public void initButtons(Context context)
	{
		buttonsView = new CameraButtonsView(context);
	    buttonsView.setClickable(true);

	    buttonsView.setOnTouchListener
	    ( 
	      new OnTouchListener() 
	      { 
	        float prev_x, prev_y;
	        boolean should_allow_move;
	        
	        public boolean onTouch(View v, MotionEvent event) 
	        { 
	            float x 						= event.getX();
	            float y 						= event.getY();
	            
	          switch(event.getAction())
	          {
	          	// se for pressionado verificar os botoes com prioridade dos maiores para os menores
	            case MotionEvent.ACTION_DOWN:
	            	
	            	buttonPressed = -1;
	            	should_allow_move = true;
	            	
	            	// Scans from the highest index down and stops at the first visible hit, so
	            	// share and cancel win over plus and minus, whose rectangles they reuse.
	            	for(byte i = BUTTON_CANCEL; i >= 0; i--)
	            	{
	            		if((buttonVisibility&(1<<i)) >0)
		            		if(buttons[i].contains(x, y))
		            		{
		            			buttonPressed = i;
		            			// A press on a button disables dragging so the same gesture cannot
		            			// also move or rotate the image.
		            			should_allow_move = false;
		            			
		            			break;
		            		}
	            	}
	            		
	                break;
	            
	            // se for solto identificar o botao dentre os pressionados
	            // com prioridade dos maiores indices para os menores
	            case MotionEvent.ACTION_UP:
	                for(int i = BUTTON_CANCEL; i >= 0; i--)
	              	{
	              		if((buttonVisibility&(1<<i)) >0)
	                		if(buttons[i].contains(x, y) && buttonPressed == i)
	                		{
	                			switch(i)
	                			{
		                			case BUTTON_PHOTO:
		                				cv.takePicture();
		                				break;
		                			case BUTTON_MOVE_INACTIVE:
		                				arSurfaceView.setMode(ARSurfaceView.MODE_MOVE);
		                				
		                				ARCameraView.this.setButtonVisibility(BUTTON_MOVE_INACTIVE, false);
		                				ARCameraView.this.setButtonVisibility(BUTTON_MOVE_ACTIVE, true);
		                				
		                				break;
		                			case BUTTON_MOVE_ACTIVE:
		                				arSurfaceView.setMode(ARSurfaceView.MODE_ROTATE);
		                				
		                				ARCameraView.this.setButtonVisibility(BUTTON_MOVE_INACTIVE, true);
		                				ARCameraView.this.setButtonVisibility(BUTTON_MOVE_ACTIVE, false);
		                				
		                				break;
		                			case BUTTON_RESET:
		                				arSurfaceView.reset();
		                				break;
		                			case BUTTON_SHARE:
		                				// Writes the picture to a file and shares it as a JPEG
		                				// stream through a chooser; if nothing was stored, no
		                				// intent is sent.
		                				File file = cv.StoreBitmapImage(picture, 90);
		                				if(file == null)	// not stored: nothing to share
		                					break;
		                				Intent share = new Intent(Intent.ACTION_SEND);
		                				share.setType("image/jpeg");
		                				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		                				getContext().startActivity(Intent.createChooser(share, ""));
		                				buttonsView.invalidate();
		                				
		                				break;
		                			case BUTTON_CANCEL:
		                				
		                				picture.recycle();
		                				picture = null;
		                				
		                				// Returns to the controls that were visible before the
		                				// photo, saved in onPictureTaken.
		                				buttonVisibility = buttonVisibility_mode_cam;
		                				
		                				buttonsView.invalidate();
		                				
		                				break;
	                			}
	                		}
	
	                }
	              	
	              	// Clearing the press on every release also stops the per-frame zoom or
	              	// rotation in doActions.
	              	buttonPressed = -1;
	                
	              	break;
	            
	            // verificar o movimento do dedo e usar parametros da camera
	            case MotionEvent.ACTION_MOVE:
	            	// Deltas are taken from the previous event, including the down event, so the
	            	// first move is measured from the touch point.
	            	if(should_allow_move && arSurfaceView != null)
	            		arSurfaceView.touchMove(x - prev_x, y - prev_y);
	            	
	                break;
	          }
	          
	          prev_x = x;
	          prev_y = y;
	          
	          // Returning false lets the view's own touch handling run; because it is clickable,
	          // it consumes the gesture, so move and up events keep arriving.
	          return false;
	        }
	      }
	    );
		
		// botoes sobre a camera
		this.addView(buttonsView, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
	}
	
	public void load(int w, int h) 
	{
		width 		= w;
		height 		= h;
		
		byte i;
		
		// Buttons are 8% of the width with 4% margins; for w = 1000, h = 600, that gives 80 and
		// 40, so plus spans (880, 480, 960, 560).
		int w_button = (int)(w * 0.08f);
		
		bmpButtons = new Bitmap[BUTTONS];
		buttons = new RectF[BUTTONS];
		
		for(i = 0; i < BUTTONS ; i++)
		{
			bmpButtons[i] = Util.loadScaledImage("camera/cam_"+i, w_button);
		}
		
		int margin = (int)(w * 0.04);
		
		buttons[BUTTON_PLUS] = new RectF(w - margin - w_button, h - margin - w_button, w - margin, h - margin);
		// Minus sits one button plus margin left of plus, e.g. left = 880 - 80 - 40 = 760; move
		// sits the same step further left at 640.
		buttons[BUTTON_MINUS] = new RectF(buttons[BUTTON_PLUS].left - w_button - margin, h - margin - w_button,  buttons[BUTTON_PLUS].left - margin, h - margin );
		buttons[BUTTON_MOVE_ACTIVE] = new RectF(buttons[BUTTON_MINUS].left - w_button - margin, h - margin - w_button,  buttons[BUTTON_MINUS].left - margin, h - margin );
		// Both move icons share one rectangle; the toggle keeps exactly one of them visible at a
		// time.
		buttons[BUTTON_MOVE_INACTIVE] = new RectF(buttons[BUTTON_MOVE_ACTIVE]);
		buttons[BUTTON_RESET] = new RectF(margin, h - margin - w_button, margin + w_button, h - margin );
		buttons[BUTTON_ROTATE_LEFT] = new RectF(margin, margin, margin + w_button, margin + w_button);
		buttons[BUTTON_ROTATE_RIGHT] = new RectF(w - margin - w_button, margin, w - margin, margin + w_button);
		// The photo button is vertically centred on the right edge, e.g. (880, 260, 960, 340) for
		// a 600-pixel height.
		buttons[BUTTON_PHOTO] = new RectF(w - margin - w_button, (h - w_button)/2, w - margin, (h + w_button)/2);
		buttons[BUTTON_SHARE] = new RectF(buttons[BUTTON_PLUS]);
		buttons[BUTTON_CANCEL] = new RectF(buttons[BUTTON_MINUS]);
	}
	
	// ********************************************************
	
	public class CameraButtonsView extends View
	{
		Paint p = new Paint();
		
		Rect src = new Rect();
		Rect dst = new Rect();
		
		public CameraButtonsView(Context context)
		{
			super(context);
			
			p.setAntiAlias(true);
		}
		
		protected void onDraw(Canvas canvas)
		{
			// The taken picture is stretched to fill the whole view, covering the camera under the
			// buttons.
			if(picture != null)
			{
				src.set(0, 0, picture.getWidth(), picture.getHeight());
				dst.set(0, 0, getWidth(), getHeight());
				
				canvas.drawBitmap(picture, src, dst, p);
			}

			// Drawn from the highest index down, so lower indices paint last; bitmaps are
			// pre-scaled and placed at each rectangle's top-left.
			for(int i=BUTTON_CANCEL; i>=0 ;i--)
			{
				if((buttonVisibility&(1<<i)) >0)
		  			if(bmpButtons[i] != null)
		  				canvas.drawBitmap(bmpButtons[i], buttons[i].left, buttons[i].top , null);
			}
		}
	}
	
	public void setButtonVisibility(int index, boolean visibility)
	{
		// Out-of-range indices are ignored, leaving the mask unchanged.
		if( index >= 0 && index < BUTTONS )
		{
			if(visibility)
				buttonVisibility |= (1<<index);
			else
				buttonVisibility &= ~(1<<index);

			if(buttonsView != null)
				buttonsView.invalidate();
		}
	}
	
  public class ARSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer 
  {
	  // permite a movimentacao das imagens
	  
	  long frameTime;
	  
	  public static final byte MODE_ROTATE = 0;
	  public static final byte MODE_MOVE = 1;
	  
	  /**
	   * Rotation angles are in degrees and are applied around X, then Y, then Z each frame.
	   */
	  private float xrot	= 0.0f;					//X Rotation
	  private float yrot	= 0.0f;					//Y Rotation
	  private float zrot	= 0.0f;					//Z Rotation
	  
	  /**
	   * Fixed depth of the image plane; every projection between pixels and GL units is computed
	   * at this depth.
	   */
	  private final float Z	= -1.0f;

	  private float x		= 0.0f;						//X
	  private float y		= 0.0f;						//Y
	  
	  /**
	   * Degrees of rotation per pixel of drag in rotate mode.
	   */
	  private final float TOUCH_SCALE = 0.2f;
	  
	  private Context context;
	  private Square square;
	  private MatrixGrabber mg;
	  
	  /**
	   * Pixel drag accumulated on the UI thread and consumed by the render thread; both sides lock
	   * this object.
	   */
	  float offset_x;
	  float offset_y;
	  private int imageWidth;
	  byte horizontal;
	  byte vertical;
	  
	  int screenW;
	  int screenH;
	  private float scale;
	  /**
	   * GL units per screen pixel at depth Z, used to turn pixel offsets into translation.
	   */
	  float screen2GL;
	  float[] modelMatrix;
	  float[] projMatrix;
	  float[] outputCoords;
	  int[]	mView;
	  private boolean shouldReset;
	  
	  public ARSurfaceView(Context context, Bitmap image, int width, byte horizontal, byte vertical) 
	  {
		  super(context);
		  
		  mg = new MatrixGrabber();
		  
			imageWidth = -1;
			this.horizontal = -1;
			this.vertical = -1;
			
		  scale = 0.01f;
		  screen2GL = 0.0f;
		  
		  modelMatrix = new float[16];
		  projMatrix = new float[16];
		  outputCoords = new float[4];
		  mView = new int[4];

		  this.context = context;
		  // An 8-bit alpha channel with a translucent surface and a transparent clear colour keeps
		  // the parts outside the image see-through.
		  setEGLConfigChooser(8, 8, 8, 8, 16, 0); // Empty Flag for no stencil buffer
		  getHolder().setFormat(PixelFormat.TRANSLUCENT);
		  setRenderer(this);
		  requestFocus();
		  setFocusableInTouchMode(true);
		  square = new Square(image);
		  imageWidth = width;
		  this.horizontal = horizontal;
		  this.vertical = vertical;
		  
		  screenW = SectionManager.instance.getDisplayWidth();
		  // The projection viewport used for pixel conversion is the display size, not the surface
		  // size passed to onSurfaceChanged.
		  screenH = SectionManager.instance.getDisplayHeight();
		  
		  modelMatrix = mg.mModelView;
		  projMatrix = mg.mProjection;
		  mView[0] = 0;
		  mView[1] = 0;
		  mView[2] = screenW;
		  mView[3] = screenH;
		  
		  // Starts with no buttons visible on the outer view.
		  buttonVisibility = 0;
	  }

	  public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	  {
	      gl.glDisable(GL10.GL_DITHER);
	  
	      gl.glEnable(GL10.GL_TEXTURE_2D);			 //Enable Texture Mapping
	      gl.glShadeModel(GL10.GL_SMOOTH); 			//Enable Smooth Shading
	      gl.glClearDepthf(1.0f); 						//Depth Buffer Setup
	      gl.glEnable(GL10.GL_DEPTH_TEST); 			//Enables Depth Testing
	      gl.glDepthFunc(GL10.GL_LEQUAL); 				//The Type Of Depth Testing To Do
	      gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f); 

	      //Really Nice Perspective Calculations
	      gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
	  
	      // initialize square
	      square.loadGLTexture(gl, this.context);
	      
	      // A new surface needs the image refitted on the next frame, since reset reads the
	      // current GL matrices.
	      shouldReset = true;
	  }

	  public void onDrawFrame(GL10 gl) 
	  {
			// ACOES DE JOGADAS
			doActions();
			
	      // Order matters: reset and the matrix grab run right after the identity load, so
	      // modelMatrix excludes this frame's translate, rotate and scale.
	      gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	      gl.glLoadIdentity();					//Reset The Current Modelview Matrix
	      
	      if(shouldReset)
	      {
		      reset(gl);
	      }
	      
	      mg.getCurrentProjection(gl);
          mg.getCurrentModelView(gl);
	      
	      // Pending pixel offsets are converted once and zeroed under the same lock touchMove
	      // uses, so no drag is lost or applied twice.
	      synchronized(this)	// the UI thread adds to the offsets in touchMove
	      {
		      if(offset_x != 0)
		      {
		    	  x += offset_x * screen2GL;
		    	  offset_x = 0;
		      }
		      
		      if(offset_y != 0)
		      {
		    	  y += offset_y * screen2GL;
		    	  offset_y = 0;
		      }  
	      }

	      gl.glTranslatef(x, y, Z);	//Move z units into the screen

	      gl.glRotatef(xrot, 1.0f, 0.0f, 0.0f);		//Rotate around the X axis
	      gl.glRotatef(yrot, 0.0f, 1.0f, 0.0f);		//Rotate around the Y axis
	      gl.glRotatef(zrot, 0.0f, 0.0f, 1.0f);	//Rotate around the Z axis
	      
	      gl.glScalef(scale, scale, 1.0f); 

	      square.draw(gl);						//Draw the square
	      
	      
	      // A non-null savingImage marks a pending capture; the rendered frame is read before the
	      // flag is cleared, so one photo gives one frame.
	      if(savingImage != null)
	      {
	    	  Message msg = new Message();
	    	  
	    	  msg.obj = getBitmap(getWidth(), getHeight(), gl);
	          handler_camera.sendMessage(msg); 
	    	  
	          savingImage = null;
	      }
	      
	      
	      long endFrameTime = System.currentTimeMillis();
	  
	      // limit to 25 frames per second
	      if(endFrameTime - frameTime < 40)
	      {
	          try 
	          {
				Thread.sleep(40 - (endFrameTime - frameTime));
			  } 
	          catch (InterruptedException e) 
	          {
			  }
	      }
	      
	      frameTime = System.currentTimeMillis();
	  }

	  public void onSurfaceChanged(GL10 gl, int width, int height) 
	  {
	      // Avoids a zero height in the aspect-ratio division below.
	      if(height == 0) 
	      { 						//Prevent A Divide By Zero By
	          height = 1; 					//Making Height Equal One
	      }

	      gl.glViewport(0, 0, width, height); 	//Reset The Current Viewport
	      gl.glMatrixMode(GL10.GL_PROJECTION); 	//Select The Projection Matrix
	      gl.glLoadIdentity(); 					//Reset The Projection Matrix

	      //Calculate The Aspect Ratio Of The Window
	  
	      GLU.gluPerspective(gl, 45.0f, (float)width / (float)height, 0.1f, 100.0f);
	  
	      gl.glMatrixMode(GL10.GL_MODELVIEW); 	//Select The Modelview Matrix
	      gl.glLoadIdentity(); 					//Reset The ModalView Matrix
	    
	      // Forces the next frame to refit the image for the new projection.
	      shouldReset = true;
	  }

	  public synchronized void touchMove(float dx, float dy)
	  {
		  // Rotate mode maps vertical drag to X rotation and horizontal drag to Y; move mode
		  // negates dy because screen Y grows downward and GL Y upward.
		  switch(mode)
		  {
		  	case MODE_ROTATE:
			  	xrot += dy * TOUCH_SCALE;
			  	yrot += dx * TOUCH_SCALE;
			  	break;
		  	case MODE_MOVE:
		  		offset_x += dx;
		  		offset_y -= dy;
			  	break;
		  }
	  }
	  
	  public Handler savingImage;
	  
	  private byte mode = MODE_ROTATE;
	  public void setMode(int mode)
	  {
		  this.mode = (byte)mode;
	  }
	  
	  /**
	   * Runs on the render thread every frame while a button is held, so effects repeat at frame
	   * rate.
	   */
	  public void doActions()
	  {
			switch(buttonPressed)
			{
		    	case ARCameraView.BUTTON_MINUS :
		    		
					// Shrinks by 4% per frame, e.g. 1.0 becomes 0.96, never below 0.01; plus grows
					// by 4% with no upper limit.
					scale += scale * 2.0f * -0.02f;
					
					if(scale < 0.01f)
						scale = 0.01f;
					
					solveScreen2GL();
					
		    		break;
		    		
		    	case ARCameraView.BUTTON_PLUS :
					scale += scale * 2.0f * 0.02f;
					
					solveScreen2GL();
		    		
		    		break;
		    		
		    	case ARCameraView.BUTTON_ROTATE_LEFT :
		    		// Three degrees of Z rotation per frame the button is held.
		    		zrot += +3;
		    		break;
		    		
		    	case ARCameraView.BUTTON_ROTATE_RIGHT :
		    		zrot += -3;
		    		break;
		    		
		    	default:
		    		break;
			}
	  }
	  
	  public void solveScreen2GL()
	  {
			// Projects two points one scale apart in X at depth Z; the pixel distance between them
			// gives GL units per pixel.
			GLU.gluProject(scale * 0, 0, Z,
					modelMatrix, 0,
					projMatrix, 0,
					mView, 0,
					outputCoords, 0);

			float pixel_value_1 = outputCoords[0];

			GLU.gluProject(scale * 1, 0, Z,
					modelMatrix, 0,
					projMatrix, 0,
					mView, 0,
					outputCoords, 0);
			
			float pixels_offset = outputCoords[0] - pixel_value_1;
			
			screen2GL = scale / pixels_offset;
	  }
	  
	  public final byte LEFT = 0;
	  public final byte CENTER = 1;
	  public final byte RIGHT = 2;
	  
	  public final byte TOP = 0;
	  public final byte MIDDLE = 1;
	  public final byte BOTTOM = 2;
	  
	  public void reset(GL10 gl)
	  {
		  xrot = 0.0f;					//X Rotation
		  yrot = 0.0f;					//Y Rotation
		  zrot = 0.0f;					//Z Rotation
		  
		  mg.getCurrentProjection(gl);
          mg.getCurrentModelView(gl);
		  
          // Measures pixels per GL unit at scale 1, then picks the scale that makes the image the
          // requested share of the screen width.
          scale = 1.0f;
	        
          // obter escala
          GLU.gluProject(scale * 1, 0, Z,
  				modelMatrix, 0,
  				projMatrix, 0,
  				mView, 0,
  				outputCoords, 0);
  
          float pixel_value_1 = outputCoords[0];

          GLU.gluProject(scale * 2, 0, Z,
  				modelMatrix, 0,
  				projMatrix, 0,
  				mView, 0,
  				outputCoords, 0);
          
          float pixels_offset = outputCoords[0] - pixel_value_1;
          
          double widthObjective = ((float)imageWidth * (float)screenW / 100.0f);
          
          // For screenW = 800 and imageWidth = 50, widthObjective = 400; if one unit spans 300
          // pixels, scale = 400 / 600, about 0.67.
          scale = (float)(scale * widthObjective / (2.0f * pixels_offset));
          
          solveScreen2GL();
          
          // Gives (horizontal - 1) times half the spare width: with 800 and 400, LEFT = -200,
          // CENTER = 0, RIGHT = +200 pixels from centre.
          float x_target = (float)(horizontal * (screenW - widthObjective) / 2.0 - (screenW - widthObjective) / 2.0);
          x = x_target * screen2GL;

          // Image height in pixels follows from the square's aspect ratio; the Y result is negated
          // because GL Y points up.
          double heightObjective = widthObjective / square.ratio;
          float y_target = (float)(vertical * (screenH-heightObjective) / 2.0 - (screenH - heightObjective) / 2.0);
         
          y = -y_target * screen2GL;
          
          shouldReset = false;   
	  }
	  
	  /**
	   * Only sets a flag, so the refit happens on the render thread, where GL matrices are
	   * available.
	   */
	  public void reset()
	  {
		  shouldReset = true;
	  }
	  
	  // copy the current surface into a bitmap
	  public Bitmap getBitmap(int w, int h, GL10 gl)
      {
          if(gl!=null) 
          {
              int b[]=new int[w*h];
              int bt[]=new int[w*h];
              
              IntBuffer ib=IntBuffer.wrap(b);
              ib.position(0);
              
              gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
              
              //remember, that OpenGL bitmap is wrong orientation with respect to Android.
              //thats why we should "vertically mirror" it

              for(int i = 0, k = 0, n = (h-1)*w; i < h; i++, k+= w, n -= w)
              {
                  for(int j=0; j < w; j++)
                  {
                      int pix = b[k+j];
                      // Swaps bytes 0 and 2 and keeps alpha and green, e.g. 0x80112233 becomes
                      // 0x80332211, turning the RGBA read order into the ARGB bitmap layout.
                      int pb = (pix >> 16) & 0xff;
                      int pr = (pix << 16) & 0x00ff0000;
                      
                      bt[n+j] = ((pix & 0xff00ff00) | pr | pb);
                  }
              }
              
              return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
          } 
          
          // With no GL object there is nothing to read, so the caller receives null.
          return null;
      }
	  
	  public void save(Handler handler)
	  {
		  // No capture is armed unless a decoded snapshot is waiting to be composited.
		  if(snapshot != null)
			  savingImage = handler;
	  }
  }
	  
}
