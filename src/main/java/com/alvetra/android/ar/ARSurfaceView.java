package com.alvetra.android.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.util.Util;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL view that is also its own renderer: it draws one textured square over a translucent surface.
 * Touch rotates or moves it, and the BUTTON_* rectangles are laid out in screen pixels.
 */
public class ARSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer
{

	private GL10 MyGl;

	/**
	 * Not constants: the first frame replaces INITIAL_X and INITIAL_Y with the fitted position,
	 * and reset() returns to them.
	 */
	private float INITIAL_Z = -1f; //initial position of the image in the 3D space
	private float INITIAL_Y = 0f; //
	private float INITIAL_X = 0f; //

	private float z = INITIAL_Z;
	private float x = INITIAL_X;
	private float y = INITIAL_Y;

    private float xrot;                 //X Rotation
    private float yrot;                 //Y Rotation
    private float zrot;                 //Z Rotation

    private final float TOUCH_SCALE = 0.2f;
    private float oldX;
    private float oldY;

    private Square square;				//Square class
    private Context context;      		//Context

    private MatrixGrabber mg = new MatrixGrabber();

    /**
     * Percent of the screen width the square should span on the first frame; for example 60 on an
     * 800 px screen leaves 160 px each side.
     */
    private int imageWidth = -1;
    

    
    /**
     * 0 aligns left (or top for vertical), 2 aligns right (or bottom); any other value keeps the
     * square centered on that axis.
     */
    byte horizontal = -1;
    byte vertical = -1;

    private boolean movement_mode = false;

    private boolean firstTimeDone = false;

    private boolean dragmode = false;

	/**
	 * 0.01 is the smallest scale: the first-frame fit grows from it in 0.01 steps, and zoomOut
	 * never goes below it.
	 */
	private float xScale = 0.01f;
	private float yScale = 0.01f;

	private float initialScale = 0;
	int screenW;
	int screenH;

	long frameTime;
	
	/**
	 * Screen pixels per model unit along x, measured once on the first frame; touchMove divides
	 * drag offsets by it.
	 */
	float pixPerCoord = 0;

    /**
     * The constructor points these two at the grabber's own arrays, so they are not copies and
     * gluProject reads whatever the grabber last stored.
     */
    float[] modelMatrix = new float[16];
    float[] projMatrix = new float[16];
    float[] outputCoords = new float[4];
    int[] mView = new int[4];

	/**
	 * Set true to have the next frame read the screen back into savedBitmap; onDrawFrame clears
	 * the flag once the read is done.
	 */
	public boolean savingImage = false; 
	public Bitmap savedBitmap = null;
	


    
    /**
     * Indexed by the BUTTON_* constants, like bmpButtons; both hold 8 entries.
     */
    RectF[] buttons;		// is expressed in screen coordinates
    
    public final static byte BUTTON_MINUS = 0;
    public final static byte BUTTON_PLUS = 1;
    public final static byte BUTTON_ROTATE_LEFT = 2;
    public final static byte BUTTON_ROTATE_RIGHT = 3;
    public final static byte BUTTON_MOVE_INACTIVE = 4;	// the move button has one entry per state, each with its own image
    public final static byte BUTTON_MOVE_ACTIVE = 5;	//
    public final static byte BUTTON_PHOTO = 6;
    public final static byte BUTTON_RESET = 7;
    
    byte buttonVisibility = 0;
    
    Bitmap[] bmpButtons;

	
    
     
    public ARSurfaceView(Context context, Bitmap image, int model_width, byte horizontal, byte vertical)
    {
        super(context);

        this.context = context;	//store context
        // 8 bits each for red, green, blue and alpha, 16-bit depth, no stencil; the alpha channel
        // is what lets the translucent surface show through.
        this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        
        
        getHolder().setFormat(PixelFormat.TRANSLUCENT);	//translucent surface so what is behind stays visible
        setRenderer(this);		//set our class to be the renderer
        requestFocus();
        setFocusableInTouchMode(true);

        square = new Square(image); 	//create new square class and store the reference for later use

        imageWidth = model_width;
        this.horizontal = horizontal;
        this.vertical = vertical;
        
     

        // The projection viewport uses the display size, not this view's size.
        screenW = SectionManager.instance.getDisplayWidth();
        screenH = SectionManager.instance.getDisplayHeight();
        
        
        modelMatrix = mg.mModelView;
        projMatrix = mg.mProjection;
        mView[0] = 0;
        mView[1] = 0;
        mView[2] = screenW;
        mView[3] = screenH;
        
        buttonVisibility = 0x0;	// all buttons are initially invisible
        
    }



    
    

    /**
     * Keeps gl in MyGl for the align methods and lays out buttons from the view size. The texture
     * is loaded again each time the surface is created.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // this will be used to transform our 3D object
    	MyGl = gl;
    	
        gl.glDisable(GL10.GL_DITHER);		//Disable dithering for better performance
        gl.glEnable(GL10.GL_TEXTURE_2D);	//Enable texture-mapping
        gl.glShadeModel(GL10.GL_SMOOTH); 	//Enable smooth shading of color
        gl.glClearDepthf(1.0f); 			//Depth buffer setup
        gl.glEnable(GL10.GL_DEPTH_TEST); 	//Enables depth-buffering
        gl.glDepthFunc(GL10.GL_LEQUAL); 	//Type of depth testing

        // Alpha 0 clears to fully transparent, so only the square covers what lies behind.
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        

        //Really nice perspective calculations
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        
        
        square.loadGLTexture(gl, context); //load the texture for the square

        int w = this.getWidth();
        int h = this.getHeight();
        
        
        // init button position and bmpButtons
        
        // camera buttons
        int w_button = (int) (w*0.08f);
        
        // Image i is camera/cam_i.png, so the file numbers must match the BUTTON_* values.
        bmpButtons = new Bitmap[8];
        buttons = new RectF[8];
        
        for (int i=0; i < bmpButtons.length; i++) 
        	bmpButtons[i] = Util.loadScaledImage("camera/cam_"+i+".png", w_button);
        
 
        
        // With w=1000: button 80 px, margin 40 px, bottom row top edge at h-120.
        int margin = (int) (w*0.04);
        int topBottomRow = h-margin-w_button;
        
        // first row (top to bottom)
        buttons[BUTTON_PLUS] = new RectF(w-margin-w_button, topBottomRow, w-margin, topBottomRow+w_button);

        // Each button in the row sits one margin to the left of the previous one.
        buttons[BUTTON_MINUS] = new RectF(buttons[BUTTON_PLUS].left-margin-w_button, topBottomRow, buttons[BUTTON_PLUS].left-margin, topBottomRow+w_button);

        buttons[BUTTON_MOVE_ACTIVE] = new RectF(buttons[BUTTON_MINUS].left-margin-w_button, topBottomRow, buttons[BUTTON_MINUS].left-margin, topBottomRow+w_button);

        // A copy, so both move states occupy the same spot and only the image differs.
        buttons[BUTTON_MOVE_INACTIVE] = new RectF(buttons[BUTTON_MOVE_ACTIVE]);      
              
        // second row
        buttons[BUTTON_RESET] = new RectF(margin, topBottomRow, margin+w_button, topBottomRow+w_button);

        
        // third row
        buttons[BUTTON_ROTATE_LEFT] = new RectF(margin, margin, margin+w_button, margin+w_button);
        buttons[BUTTON_ROTATE_RIGHT] = new RectF(w-margin-w_button, margin, w-margin, margin+w_button);
        
        // camera (middle-right aligned)
        buttons[BUTTON_PHOTO] = new RectF(w-margin-w_button, (h-w_button)/2 , w-margin,(h+w_button)/2);
        
    }
       

     
    /**
     * Order matters: translate first, then rotate and scale, so rotation and scaling act around
     * the square's own center.
     */
    public void onDrawFrame(GL10 gl)
    {
   	
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
   	
   	
        gl.glLoadIdentity(); 						//Reset The Current Modelview Matrix
        gl.glTranslatef(x, y, z); 					//Keep square right in the middle. Use negative numbers to go into the screen. Positive numbers towards the viewer
        gl.glRotatef(xrot, 1.0f, 0.0f, 0.0f);		//Rotate around axis
        gl.glRotatef(yrot, 0.0f, 1.0f, 0.0f);
        gl.glRotatef(zrot, 0.0f, 0.0f, 1.0f);
        gl.glScalef(xScale, yScale, 1);

        
       
        
        square.draw(gl);			 				//Draw the square
        
       
        
        
	    // Keeps this frame's matrices for later projections, including those in touchMove.
	    mg.getCurrentProjection(gl);
	    mg.getCurrentModelView(gl);
         
   
		
	    
	    
		// First frame only: grow the scale until the square's left edge lands at the target x,
		// then align it, and remember the result.
		if (firstTimeDone != true) {
			// Example: imageWidth 60, screenW 1000 gives 0.6 and a target left edge at 200 px.
			double  widthObjectivePercent = imageWidth / (float) 100;
			double startingXObjective = (screenW - (screenW * widthObjectivePercent)) / 2;
			double xDifference = 999; //dummy value just to start the loop
			// Ends once the projected edge is within 0.2 px of the target or past it; if it is
			// already past at scale 0.01, one pass is enough.
			while(xDifference > 0.2) {
		        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		   	
		   	    gl.glLoadIdentity(); 						//Reset The Current Modelview Matrix
		   	    // Translation only, so the point (-xScale, -yScale) is projected at the current
		   	    // scale.
		   	    gl.glTranslatef(x, y, z); 					//Keep square right in the middle. Use negative numbers to go into the screen. Positive numbers towards the viewer
	   	   
			    mg.getCurrentProjection(gl);
			    mg.getCurrentModelView(gl);
			    
			    GLU.gluProject(-1.0f * xScale, -1.0f * yScale, 0, modelMatrix , 0, projMatrix , 0, mView, 0, outputCoords, 0);
			    xDifference  = outputCoords[0] - startingXObjective;
			    
			    if(xDifference > 0.2) { xScale += 0.01f; yScale = xScale; }
			}
			
					
			switch(horizontal) {
			case 0: // left
				horizontalAlign("left");
				break;
			case 2: // right
				horizontalAlign("right");
				break;
			}
	
			switch(vertical) {
			case 0: // top
				topAlign();
				break;
			case 2: // bottom
				bottomAlign();
				break;
			}
	
				
			// store the calculated values to be used for reseting position to initial
			INITIAL_X  = x;
			INITIAL_Y = y;
			//INITIAL_Z not chaging
			initialScale = xScale;
			firstTimeDone = true;// should be set to true to avoid re-entering this part
			
			
	    	mg.getCurrentProjection(gl);
	    	mg.getCurrentModelView(gl);
	       
	        // Projects model x=0 and x=1 at depth -1; for example 400 and 900 px give 500 px per
	        // unit.
	        GLU.gluProject(0, 0, -1f, modelMatrix,0, projMatrix,0, mView,0, outputCoords,0);
	        float x00 = outputCoords[0];
	        
	        GLU.gluProject(1, 0, -1f, modelMatrix,0, projMatrix,0, mView,0, outputCoords,0);
	        
	        float x10 = outputCoords[0];
	        
	        pixPerCoord = x10-x00;
			
		}
		
		// Read after drawing and before the buffer swap, so the capture holds this frame.
		if(savingImage) {
			savedBitmap = getBitmap(0,0, screenW, screenH, gl);
			savingImage = false;
		}
		
         
         
   		// Throttles to 40 ms per frame: a 15 ms frame sleeps 25 ms. frameTime is taken after the
   		// sleep, so the first frame never sleeps.
   		long endFrameTime = System.currentTimeMillis();
   		
   		if(endFrameTime-frameTime<40) {
   			// keep at least 40 ms per frame (max 25 fps)
   			try {
				// An interrupt only shortens this frame's pause.
				Thread.sleep(40-(endFrameTime-frameTime));
			} catch (InterruptedException e) {
				
			}
   		}

   		frameTime = System.currentTimeMillis();

    }

    /**
     * 45 degree vertical field of view with near 0.1 and far 100; the square's depth of -1 lies
     * inside that range.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        if(height == 0)
        { 						//Prevent A Divide By Zero By
            height = 1; 			//Making Height Equal One
        }

        gl.glViewport(0, 0, width, height); 	//Reset The Current Viewport
        gl.glMatrixMode(GL10.GL_PROJECTION); 	//Select The Projection Matrix
        gl.glLoadIdentity(); 					//Reset The Projection Matrix

        //Calculate The Aspect Ratio Of The Window
        GLU.gluPerspective(gl, 45.0f, (float)width / (float)height, 0.1f, 100.0f);

        gl.glMatrixMode(GL10.GL_MODELVIEW); 	//Select The Modelview Matrix
        gl.glLoadIdentity(); 					//Reset The Modelview Matrix
    }

    
    
    
    /**
     * dx and dy are in pixels. In move mode, 100 px with pixPerCoord 500 moves x by 0.1; y is
     * subtracted because screen y grows downward. Otherwise each pixel rotates by 0.2 degrees.
     */
    public void touchMove(float dx, float dy) {
		
    	
		
    	if (movement_mode) {
    		

    		
    		GLU.gluProject(x, y, -1f, modelMatrix,0, projMatrix,0, mView,0, outputCoords,0);
    		
    		// convert the pixel offset into model coordinates
    		float xToMove =  dx* 1 / pixPerCoord;
	        x += xToMove /2;
	        float yToMove = dy* 1 / pixPerCoord;
	        y -= yToMove /2;
	        

	        
    		
    	} else {
    	        xrot += dy * TOUCH_SCALE;
    	        yrot += dx * TOUCH_SCALE;
    	}
    }

    /**
     * "left" selects the left edge; any other string selects the right. Uses MyGl, so it must run
     * on the GL thread after onSurfaceCreated.
     */
    public void horizontalAlign(String leftOrRight) {
		boolean left;
		if(leftOrRight.equals("left")) {
			left = true;
		} else {
			left = false;
		}
		
		double XObjective;
		
		if(left) {
			XObjective = 0;
		} else {
			XObjective = screenW;
		}
		
		double xDifference = 999; //dummy value just to start the loop
		
		// Steps x by 0.001 per pass until the chosen edge is within 0.2 px of the screen edge or
		// beyond it; x moves after the check, so it ends one step past.
		while(xDifference > 0.2) {
	        MyGl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	   	
	   	    MyGl.glLoadIdentity(); 						//Reset The Current Modelview Matrix
	   	    MyGl.glTranslatef(x, y, z); 				//Keep square right in the middle. Use negative numbers to go into the screen. Positive numbers towards the viewer
		    
		    mg.getCurrentProjection(MyGl);
		    mg.getCurrentModelView(MyGl);
		    
		    if(left) {
		    	GLU.gluProject(-1.0f * xScale, -1.0f * yScale, 0, modelMatrix , 0, projMatrix , 0, mView, 0, outputCoords, 0);
		    } else {
		    	GLU.gluProject(1.0f * xScale, -1.0f * yScale, 0, modelMatrix , 0, projMatrix , 0, mView, 0, outputCoords, 0);
		    }
		    
		    double XImage  = outputCoords[0];
		    
		    if(left) {
		    	xDifference =  XImage - XObjective;
		    } else {
			    xDifference = XObjective - XImage;	    	
		    }
		    if(left) {
		    	x -= 0.001f;
		    } else {
		    	x += 0.001f;	    	
		    }
		}
	}
    
    
    /**
     * Window y from gluProject starts at the bottom, so 0 is the bottom edge. The first pass picks
     * the direction: below it moves up, otherwise it moves down in 0.01 steps.
     */
    public void bottomAlign() {
    	
    	double yObjective = 0;
		boolean imageRising = false; //keeps if image is moving UP or down on each loop.
		boolean firstLoopDone = false;
		double yDifference = 999; //dummy value just to start the loop
		
		while(yDifference > 0.3) {
	        MyGl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	   	
	   	    MyGl.glLoadIdentity(); 						//Reset The Current Modelview Matrix
	   	    MyGl.glTranslatef(x, y, z); 				//Keep square right in the middle. Use negative numbers to go into the screen. Positive numbers towards the viewer
		    
		    mg.getCurrentProjection(MyGl);
		    mg.getCurrentModelView(MyGl);
	    	GLU.gluProject(-1.0f * xScale, -1.0f * yScale, 0, modelMatrix , 0, projMatrix , 0, mView, 0, outputCoords, 0);

		    
		    double yImage  = outputCoords[1];
		    
		    if(firstLoopDone == false) {
		    	if(yImage < yObjective) imageRising = true;
		    	firstLoopDone = true;
		    }
		    
		    if(imageRising) {
			    yDifference = yObjective - yImage;
		    	if(yImage < yObjective) y += 0.01f; else y -= 0.01f;
		    } else {
			    yDifference = yImage - yObjective;
		    	y -= 0.01f;
		    }

		}
		
    }
    
    
    
    
    /**
     * Mirror of bottomAlign: projects the top-left corner toward screenH, moving down when it
     * starts above the top.
     */
    public void topAlign() {
		double yObjective = screenH;
		boolean imageDescending = false;
		boolean firstLoopDone = false;
		double yDifference = 999;
		while(yDifference > 0.3) {
			
	        MyGl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	   	
	   	    MyGl.glLoadIdentity(); 						//Reset The Current Modelview Matrix
	   	    MyGl.glTranslatef(x, y, z); 				//Keep square right in the middle. Use negative numbers to go into the screen. Positive numbers towards the viewer
		    
		    mg.getCurrentProjection(MyGl);
		    mg.getCurrentModelView(MyGl);
	    	GLU.gluProject(-1.0f * xScale, 1.0f * yScale, 0, modelMatrix , 0, projMatrix , 0, mView, 0, outputCoords, 0);
		    
		    double yImage  = outputCoords[1];
		    if(firstLoopDone == false) {
		    	if(yImage > yObjective) imageDescending = true;
		    	firstLoopDone = true;
		    }
		    
		    if(imageDescending) {
		    	yDifference = yImage - yObjective;
		    	if(yImage > yObjective) y -= 0.01f; else y += 0.01f;
		    } else {
		    	yDifference = yObjective - yImage;
		    	y += 0.01f;		    	
		    }
		}
		
		
	}


    public void setMovementMode(boolean status) {
        movement_mode = status;
    }
    
    /**
     * Each call multiplies the scale by 1.04, for example 0.5 to 0.52; zoomOut multiplies by 0.96.
     */
    public void zoomIn () {
    	float zoomInScale = 0.02f;
    	xScale = xScale + (2 * xScale* zoomInScale);
    	yScale = xScale;
    }
    
    public void zoomOut () {
    	float zoomOutScale = -0.02f;
    	xScale = xScale + (2 * xScale * zoomOutScale);
    	yScale = xScale;
    	
    	if(xScale < 0.01f) {
    		xScale = yScale = 0.01f;
    	}
    	
    }
    
    /**
     * 3 degrees about z per call; positive angles turn counterclockwise.
     */
    public void rotateL() {
    	zrot = zrot + 3;
    }
    
    public void rotateR() {
    	zrot = zrot - 3;
    }
    
    /**
     * Returns to the first-frame fit; z is never changed elsewhere.
     */
    public void reset () {
    	this.xrot = 0f;
    	this.yrot = 0f;
    	this.zrot = 0f;
    	
    	this.z = INITIAL_Z;
    	this.x = INITIAL_X;
    	this.y = INITIAL_Y;
    	
    	this.xScale = initialScale;
    	this.yScale = initialScale;
    }
    

    /**
     * Returns null when gl is null. Reads y+h rows from row 0 but converts only the bottom h rows.
     */
    public static Bitmap getBitmap(int x,int y,int w,int h, GL10 gl) {
    	if (gl != null) {
    	int totalH = y+h;
    	int b[]=new int[w*totalH];
    	int bt[]=new int[w*h];
    	IntBuffer ib=IntBuffer.wrap(b);

	      ib.position(0);
	      gl.glReadPixels(x, 0, w, totalH, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,ib);
	 
	      for(int i=0, k=0; i<h; i++, k++)
	      {//remember, that OpenGL bitmap is incompatible with Android bitmap
               //and so, some correction need.        
	          for(int j=0; j<w; j++)
	          {
	              int pix=b[i*w+j];
	              // glReadPixels writes bytes R,G,B,A; read as a little-endian int that is
	              // 0xAABBGGRR, so swapping bits 0-7 and 16-23 gives Android's 0xAARRGGBB. For
	              // example 0xFF0000FF becomes 0xFFFF0000.
	              int pb=(pix>>16)&0xff;
	              int pr=(pix<<16)&0x00ff0000;
	              int pix1=(pix&0xff00ff00) | pr | pb;
	              // GL rows start at the bottom, so row i goes to row h-1-i.
	              bt[(h-k-1)*w+j]=pix1;
	          }
	      }
	      
	      return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);    
    	} else {
    		return null;
    	}
    }
    
    /**
     * Reads exactly the w by h rectangle at (x, y), with the same color swap and flip.
     */
    public static Bitmap getBitmap2(int x,int y,int w,int h, GL10 gl) {
       	
        	
          int b[]=new int[w*h];
          int bt[]=new int[w*h];
          IntBuffer ib=IntBuffer.wrap(b);

          ib.position(0);
          gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,ib);
 
          for(int i=0; i<h; i++)
          {//remember, that OpenGL bitmap is incompatible with Android bitmap
           //and so, some correction need.        
              for(int j=0; j<w; j++)
              {
                  int pix=b[i*w+j];
                  int pb=(pix>>16)&0xff;
                  int pr=(pix<<16)&0x00ff0000;
                  int pix1=(pix&0xff00ff00) | pr | pb;
                  bt[(h-i-1)*w+j]=pix1;
              }
          }
          
          return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
        
        }

}
