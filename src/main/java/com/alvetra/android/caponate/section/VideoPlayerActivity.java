/*
 * Full-screen activity that plays a bundled raw video for the current video section, taking
 * orientation, alignment, width and the end action from that section. onCreate reuses the
 * section's body_view as its content view, adds a VideoView placed by the section's halign and
 * valign, and starts playback. On completion it restores portrait on the main activity, finishes
 * itself and runs the section's end command.
 */
package com.alvetra.android.caponate.section;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.alvetra.android.caponate.SectionManager;

public class VideoPlayerActivity extends Activity {

	Activity myActivity;
	VideoSection parent;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myActivity = this;
        
        // Window features have to be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
       
        // The cast assumes the current section is a VideoSection; any other section type throws
        // ClassCastException.
        parent = (VideoSection)SectionManager.instance.section;
        RelativeLayout rl = parent.body_view;
        rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        VideoView vv = new VideoView(this);
        rl.addView(vv);
        this.setContentView(rl);
        
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        
        // Orientation 0 and 1 both request portrait and 2 requests landscape; any other value
        // leaves the default.
        switch (parent.orientation)
        {
        case 0:
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	break;
        	
        case 1:
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	break;
        	
        case 2:
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	break;
        }
        
        // 0, 1 and 2 map to left, centre and right; other values add no horizontal rule.
        switch (parent.halign)
        {
        case 0:
        	lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        	break;
        	
        case 1:
        	lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        	break;
        	
        case 2:
        	lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        	break;
        }
        
        switch (parent.valign)
        {
        case 0:
        	lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        	break;
        	
        case 1:
        	lp.addRule(RelativeLayout.CENTER_VERTICAL);
        	break;
        	
        case 2:
        	lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	break;
        }
        
        // Width is a percentage of the display width: 50 on a 1080-pixel display gives 540. The F
        // suffix keeps the division in floating point.
        lp.width = (int)(SectionManager.instance.getDisplayWidth() * (parent.width / 100F));
        
        vv.setLayoutParams(lp);
        // The URI points at the package's raw resource named by the file name at video_index.
        vv.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/raw/" + SectionManager.instance.resources[parent.video_index].filename));
        vv.start();
        vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    public void onCompletion(MediaPlayer mp) {
		    	// Portrait is restored on the main activity before this one finishes, then the
		    	// section's end command runs.
		    	SectionManager.instance.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    	myActivity.finish();
			    SectionManager.instance.doCommand(parent.onEnd_action, parent.onEnd_parameter);
		    }
		});
    }

    @Override
    protected void onResume() {
          super.onResume();
    }
}
