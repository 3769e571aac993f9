/*
 * Reads resources from the jar root by putting a slash before the given name. loadImage and
 * loadBytes catch every failure, print it and return null. readAll is also used by
 * MathUtil.readTexts and lets IOException through. open supplies the stream that loadBytes passes
 * to readAll.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the resources from the root of the jar.
 */
public final class ResourceLoader {

	/**
	 * @param name The resource name.
	 * @return the image, or null when it can't be read.
	 */
	public Image loadImage(String name) {
		try {
			return Image.createImage("/" + name);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @param name The resource name.
	 * @return its bytes, or null when it can't be read.
	 */
	public byte[] loadBytes(String name) {
		try {
			// A missing resource gives a null stream, and readAll then throws, so the result is
			// null.
			return readAll(open(name));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @param name The resource name of an animation.
	 * @return its bytes.
	 */
	public byte[] loadAnimationBytes(String name) {
		return loadBytes(name);
	}

	/**
	 * Reads the stream to its end and closes it.
	 * 
	 * @param in The stream.
	 * @return its bytes.
	 * @throws IOException when it can't be read.
	 */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// read returns -1 only at the end of the stream; any other count, even 0, just loops
		// again.
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	/**
	 * @param name The resource name.
	 * @return a stream over it, or null where it is missing.
	 */
	public InputStream open(String name) {
		return getClass().getResourceAsStream("/" + name);
	}
}
