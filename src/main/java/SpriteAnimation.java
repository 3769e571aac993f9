/*
 * Reads a header of frame counts and frame times, then draws the frame that matches an elapsed
 * time from one sprite sheet. Animation i is row i of the sheet and frame f is column f, each
 * width by height pixels. draw works out f from the time and shifts the sheet so that this cell
 * falls inside a clip centred on x, y.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame animations read from a .lqa file: the number of animations, the frame width and height,
 * then for each animation its frame count and the milliseconds a frame shows (two bytes), one
 * byte each otherwise, and last a PNG that holds one animation a row, its frames side by side.
 */
public final class SpriteAnimation {

	private int width;
	private int height;
	private int[] frameCounts;
	private int[] frameMillis;
	private Image frames;

	/**
	 * @param data The .lqa file.
	 */
	public SpriteAnimation(byte[] data) {
		// The animation count and the frame counts are read signed; the width and height are read
		// unsigned.
		int count = data[0];
		width = data[1] & 0xff;
		height = data[2] & 0xff;
		frameCounts = new int[count];
		frameMillis = new int[count];
		for (int i = 0; i < count; i++) {
			frameCounts[i] = data[3 + i * 3];
			// The frame time is two bytes, high byte first: bytes 1 and 44 give 300 ms.
			frameMillis[i] = (data[4 + i * 3] & 0xff) << 8 | data[5 + i * 3] & 0xff;
		}
		// The image starts after the 3-byte header and 3 bytes per animation.
		frames = Image.createImage(data, 3 + count * 3, data.length - 3 - count * 3);
	}

	/**
	 * Draws the frame shown at that time, centred at x, y.
	 * 
	 * @param g The Graphics object.
	 * @param animation The animation.
	 * @param elapsedMillis Time since the animation started; before it, the first frame shows.
	 * @param x X coordinate.
	 * @param y Y coordinate.
	 * @param loop <code>true</code> to repeat the animation, else its last frame stays.
	 */
	public void draw(Graphics g, int animation, long elapsedMillis, int x, int y, boolean loop) {
		// This counts whole frames elapsed: 650 ms at 200 ms a frame gives frame 3. Negative times
		// come out as 0 here.
		long frame = Math.max(0, elapsedMillis / frameMillis[animation]);
		if (loop) {
			// With 4 frames, frame 5 wraps to frame 1.
			frame %= frameCounts[animation];
		} else {
			frame = Math.min(frame, frameCounts[animation] - 1);
		}
		x -= width / 2;
		y -= height / 2;
		g.setClip(x, y, width, height);
		// The sheet moves left by whole frames and up by whole rows, so the requested cell lands
		// in the clip, which is left set on it.
		g.drawImage(frames, x - (int) frame * width, y - animation * height,
				Graphics.TOP | Graphics.LEFT);
	}
}
