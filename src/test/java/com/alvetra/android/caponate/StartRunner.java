package com.alvetra.android.caponate;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Not a test: starts the app (the shipped sample, or the app folder given by -Dapp=DIR), prints what
 * the screen shows and writes target/start.png. -Dgo=a,b,... then opens those sections (index or
 * title) one after the other from the start section and does the same for each (target/start-a.png...).
 * Run: mvn -q test -Dtest=StartRunner [-Dapp=DIR] [-Dgo=2,places]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner extends AppTestBase {

	@Test
	public void run() throws Exception {
		String dir = System.getProperty("app");
		// Copied before start() so that the app reads the given files and not the sample's.
		if (dir != null) copy(new File(dir));
		start();
		show("start");
		String go = System.getProperty("go");
		if (go == null) return;
		for (String s : go.split(",")) {
			command(1, s);
			settle();
			show("start-" + s);
			// Back to the start section, so each -Dgo entry opens from there and not from the one
			// before.
			SectionManager.instance.setSection(SectionManager.instance.startSection);
			settle();
		}
	}

	// app files into the shadowing assets folder, databases where SQLiteManager keeps them
	static void copy(File dir) throws Exception {
		for (File f : dir.listFiles()) {
			// Subfolders are skipped; only the folder's own files are copied.
			if (f.isDirectory()) continue;
			File to = f.getName().endsWith(".db") ? RuntimeEnvironment.getApplication().getDatabasePath(f.getName())
					: new File(ASSETS, f.getName());
			to.getParentFile().mkdirs();
			// Files.copy throws if the target already exists.
			Files.copy(f.toPath(), to.toPath());
		}
	}

	void show(String name) throws Exception {
		System.out.println("== " + name + ": " + section().getClass().getSimpleName() + " (section " + section().id + ")");
		System.out.println("texts:   " + texts());
		System.out.println("buttons: " + buttons());
		System.out.println("menu:    " + menuLabels());
		// Robolectric removes the intent it returns here, so each start is printed once.
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) System.out.println("started: " + started);
		View v = root();
		// createBitmap throws on a zero width or height, as a view that was never laid out has.
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File f = new File("target/" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen:  " + f);
	}
}
