/*
 * Turns a font file into a width for each character and that glyph's x offset in one shared strip
 * image, then measures, wraps and draws text from those tables. The constructor builds the offsets
 * as a running sum of the widths. drawText shows one glyph at a time by clipping to its cell and
 * shifting the strip left by its offset. wrapText splits text into lines. drawWrapped places those
 * lines vertically and hands each one to drawText, and drawBoxed is drawWrapped over every line.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font read from a .ssf file: the line height, the gap between lines, the widths of the
 * characters 32 to 255, one byte each, then a PNG strip that holds those glyphs side by side. Each
 * glyph is drawn through a clip of its own, so the clip is left on the last glyph drawn.
 */
public final class BitmapFont {

	/** Height of a line in pixels. */
	public int lineHeight;

	/** Pixels between two lines. */
	public int lineGap;

	private Image glyphs;
	private int[] widths = new int[256];
	private int[] offsets = new int[256];

	/**
	 * @param data The .ssf file.
	 */
	public BitmapFont(byte[] data) {
		// The two header bytes are read signed, unlike the widths, so values above 127 come out
		// negative.
		lineHeight = data[0];
		lineGap = data[1];
		int x = 0;
		for (int c = 32; c < 256; c++) {
			// The width of character c sits at byte c - 30, so character 32 reads byte 2, just
			// past the header, and character 255 reads byte 225.
			widths[c] = data[c - 30] & 0xff;
			// The offset is the sum of all earlier widths: if 32 and 33 are 3 and 4 wide, their
			// offsets are 0 and 3, and 34 starts at 7.
			offsets[c] = x;
			x += widths[c];
		}
		// The PNG begins at byte 226, right after the two header bytes and the 224 width bytes.
		glyphs = Image.createImage(data, 226, data.length - 226);
	}

	/**
	 * @param chars The text.
	 * @return its width in pixels.
	 */
	public int measure(char[] chars) {
		int width = 0;
		for (int i = 0; i < chars.length; i++) {
			// Characters must be below 256, the length of widths. Characters below 32 were never
			// given a width, so they count as 0.
			width += widths[chars[i]];
		}
		return width;
	}

	/**
	 * Draws one line of text.
	 * 
	 * @param g The Graphics object.
	 * @param chars The text.
	 * @param x X coordinate.
	 * @param y Y coordinate.
	 * @param anchor LEFT or HCENTER, with TOP or VCENTER.
	 */
	public void drawText(Graphics g, char[] chars, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			// Integer division moves the start left by half the width, so a width of 7 moves it 3
			// pixels.
			x -= measure(chars) / 2;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= lineHeight / 2;
		}
		for (int i = 0; i < chars.length; i++) {
			int c = chars[i];
			// The clip limits drawing to this glyph's cell. The strip is drawn shifted left by the
			// glyph's offset so that the glyph lands at x.
			g.setClip(x, y, widths[c], lineHeight);
			g.drawImage(glyphs, x - offsets[c], y, Graphics.TOP | Graphics.LEFT);
			x += widths[c];
		}
	}

	/**
	 * Breaks the text at spaces into lines no wider than width; a longer word stands alone.
	 * 
	 * @param chars The text.
	 * @param width Width in pixels.
	 * @return the lines.
	 */
	public char[][] wrapText(char[] chars, int width) {
		// Each pass of the outer loop consumes at least one character, so there are never more
		// lines than characters. The array is trimmed to count at the end.
		char[][] lines = new char[chars.length + 1][];
		int count = 0;
		int start = 0;
		while (start < chars.length) {
			int end = start;
			int lineEnd = -1;
			int lineWidth = 0;
			// Take whole words while they fit; lineEnd marks the end of the last one taken.
			while (end < chars.length) {
				int wordEnd = end;
				int wordWidth = 0;
				while (wordEnd < chars.length && chars[wordEnd] != ' ') {
					wordWidth += widths[chars[wordEnd++]];
				}
				// The first word of a line is always taken, even when it is wider than width. This
				// keeps every line moving forward, so the loop ends.
				if (lineEnd != -1 && lineWidth + wordWidth > width) {
					break;
				}
				// Each word taken adds the width of one space after it, so the fit test for the
				// next word includes the gap. With every glyph 1 pixel wide and width 4, "ab cd"
				// gives "ab" (3 with its space), then "cd" fails because 3 + 2 > 4.
				lineWidth += wordWidth + widths[' '];
				lineEnd = wordEnd;
				end = wordEnd + 1;
			}
			// The line stops at lineEnd and leaves out the space that follows, while end has
			// already moved past that space.
			char[] line = new char[lineEnd - start];
			System.arraycopy(chars, start, line, 0, line.length);
			lines[count++] = line;
			start = end;
		}
		char[][] result = new char[count][];
		System.arraycopy(lines, 0, result, 0, count);
		return result;
	}

	/**
	 * Draws lineCount lines of the wrapped text, from line firstLine on. At the top of the box the
	 * first line stands one line below y, the way the screens lay out their boxes.
	 * 
	 * @param g The Graphics object.
	 * @param chars The text.
	 * @param x X coordinate of the box.
	 * @param y Y coordinate of the box.
	 * @param w Width of the box, where the text wraps.
	 * @param h Height of the box.
	 * @param anchor LEFT or HCENTER in the box, with TOP or VCENTER in the box.
	 * @param firstLine The first line drawn.
	 * @param lineCount The number of lines drawn at most.
	 */
	public void drawWrapped(Graphics g, char[] chars, int x, int y, int w, int h, int anchor,
			int firstLine, int lineCount) {
		char[][] lines = wrapText(chars, w);
		// count never runs past the lines that are left after firstLine.
		int count = Math.min(lineCount, lines.length - firstLine);
		if ((anchor & Graphics.HCENTER) != 0) {
			x += w / 2;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			// The block of lines has gaps only between lines, so the total subtracted gap is added
			// back. With h 100, 3 lines, lineHeight 10 and lineGap 2: (100 - 36 + 2) / 2 = 33,
			// which centres a 34-pixel block.
			y += (h - count * (lineHeight + lineGap) + lineGap) / 2;
		} else {
			y += lineHeight + lineGap;
		}
		for (int i = 0; i < count; i++) {
			// VCENTER is stripped because y is already placed. HCENTER stays so that each line
			// centres on x.
			drawText(g, lines[firstLine + i], x, y + i * (lineHeight + lineGap),
					anchor & ~Graphics.VCENTER);
		}
	}

	/**
	 * Draws the whole wrapped text in the box.
	 */
	public void drawBoxed(Graphics g, char[] chars, int x, int y, int w, int h, int anchor) {
		// chars.length is always at least the number of wrapped lines, so every line is drawn.
		drawWrapped(g, chars, x, y, w, h, anchor, 0, chars.length);
	}
}
