package nl.raltalin.plus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric as its host, from LoadActivity to the screen its load
 * chain opens, prints that screen and saves a screenshot under target/. Not a test; run it with
 * the README's start command. -Dplatform=tablet gives a large landscape screen.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		boolean tablet = "tablet".equals(System.getProperty("platform"));
		RuntimeEnvironment.setQualifiers(tablet ? "w1280dp-h800dp-xlarge-land" : "w360dp-h640dp-normal-port");
		Activity activity = AppDriver.start();
		AppDriver.settle(3000);

		View screen = activity.getWindow().getDecorView();
		System.out.println("Showing: " + activity.getClass().getName());
		System.out.println("Texts: " + AppDriver.texts(screen));

		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/start-" + (tablet ? "tablet" : "phone") + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
