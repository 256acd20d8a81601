import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;
import java.util.TimeZone;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

class Utils {
	
	// manufacturer id, -1 while unknown
	static int manufacturer = -1;
	
	// whether partially transparent pixels may be drawn
	static boolean haveAlphaBlending = false;
	
	// cut image regions with Image.createImage instead of getRGB
	static boolean iDENgetRGBWorkaround = false;
	
	// draw alpha fills with drawRGB instead of RGB images
	static boolean nokiaSymbian7RGBWorkaround = false;
	
	// create a dummy opaque RGB image before each alpha overlay image
	static boolean sonyEricssonRGBNoiseWorkaround = false;
	
	// fill rectangles only inside an explicitly set clip
	static boolean samsungFillRectWorkaround = false;
	
	// time correction applied by getTime
	static int hourAdjustment = 0;
	static int minuteAdjustment = 0;
	
	static Stack clipStack = new Stack();
	static boolean clipCached = false;
	static int lastClipX, lastClipY, lastClipWidth, lastClipHeight;
	
	static Image rectAlpha;
	static Image rectAlphaCorner;
	
	static int rectAlphaColor;
	static int rectAlphaAlpha;
	
	static int[] overlay = new int[8 * 8];
	static int[] sonyEricssonOverlay = null;
	
	// corner masks for rounded alpha rectangles drawn with drawRGB
	static int[] cornerBR ;
	static int[] cornerBL ;
	static int[] cornerTR ;
	static int[] cornerTL ;
	
	private static int getColorComponent(int rgb, int bit)
	{
		return (rgb >> bit) & 0xFF;
	}
	
	static int[] scaleImageRaw(int[] rgbData, int width, int height, int target_height, int scaleMethod, boolean alphaChannel)
	{
		// Keeps the aspect ratio, at least 1 pixel wide; e.g. 120 x 80 scaled to height 40 gives
		// width 60.
		int target_width = Math.max(1, width * target_height / height);
		// Source pixels per target pixel in 1/256 units; e.g. height 100 to target_height 50 gives
		// fp 512, logged as 200%.
		int fp = height * 256 / target_height;
		log("image", "bilinearScaleDown - target: " + target_width + " x " + target_height + " (" + (100 * fp / 256) + "%)");
		
		int[] result = new int[target_width * target_height];
		
		for (int ty = 0; ty < target_height; ty++)
		{
			// source pixel next to it
			int sy = Math.min(ty * fp / 256, height);

			// fraction in source pixels (which changes fp)
			int fy = ty * fp - sy * 256;

			for (int tx = 0; tx < target_width; tx++)
			{
				// source pixel next to it
				int sx = Math.min(tx * fp / 256, width);
				
				int target_array_index = (target_width * ty + tx);
				
				// 1: bilinear interpolation
				if (scaleMethod == 1)
				{
					// fraction in source pixels (which changes fp)
					int fx = tx * fp - sx * 256;
					
					// pixel to the right
					int sxp = Math.min(sx + 1, width - 1);
					
					// pixel below
					int syp = Math.min(sy + 1, height - 1);
					
					// the 4 pixels to blend
					int p1 = rgbData[width * sy  + sx  ];
					int p2 = rgbData[width * sy  + sxp ];
					int p3 = rgbData[width * syp + sx  ];
					int p4 = rgbData[width * syp + sxp ];
					
					result[target_array_index] = 0;
					
					// blend each color component separately
					for (int shift = alphaChannel ? (3 * 8) : (2 * 8); shift >= 0; shift -= 8)
					{
						// Both axis weights sum to 0xFF, so dividing by 0xFF * 0xFF brings each
						// blended component back into one byte before it is shifted into place.
						result[target_array_index] += (
								(( getColorComponent(p1, shift) * (0xFF -  fx) +  getColorComponent(p2, shift) * fx) * (0xFF - fy)
										+ ( getColorComponent(p3, shift) * (0xFF -  fx) +  getColorComponent(p4, shift) * fx) * fy
								) / (0xFF * 0xFF)) << shift;
					}
				}
				else
				{
					result[target_array_index] = rgbData[width * sy  + sx];
				}
				
				// without an alpha channel, every pixel is fully opaque
				if (!alphaChannel)
				{
					result[target_array_index] |= 0xFF000000;
				}
			}
		}
		
		return result;
	}
	
	public static byte[] streamToByte(String name)
	{
		try
		{
			InputStream resourceStream = getResourceStream(name);
			if (resourceStream == null)
			{
				return null;
			}
			
			DataInputStream stream = new DataInputStream(resourceStream);
			byte[] data = new byte[0];
			
			// Reads in chunks of whatever available() reports; if nothing is available, an empty
			// array is returned.
			while (stream.available() > 0)
			{
				byte[] chunk = new byte[stream.available()];
				stream.readFully(chunk, 0, chunk.length);
				
				if (data != null && chunk != null)
				{
					// append the chunk to the data read so far
					byte[] joined = new byte[data.length + chunk.length];
					System.arraycopy(data, 0, joined, 0, data.length);
					System.arraycopy(chunk, 0, joined, data.length, chunk.length);
					data = joined;
					continue;
				}
				
				data = chunk;
			}
			
			return data;
		}
		catch (Throwable e)
		{
			// Any failure while reading gives null, as a missing resource does.
			return null;
		}
	}
	
	static Image cutImageWithAlpha(Image source, int x, int y, int width, int height, int transform)
	{
		if (iDENgetRGBWorkaround)
		{
			// plain region copy, without alpha handling
			return Image.createImage(source, x, y, width, height, transform);
		}
		
		int[] rgb_data = new int[width * height];
		// Reads with the unswapped size; the swap below only affects the created image.
		source.getRGB(rgb_data, 0, width, x, y, width, height);
		
		if (transform == Sprite.TRANS_ROT270)
		{
			// the rotated image swaps its dimensions
			int t = width;
			width = height;
			height = t;
		}
		
		if (!haveAlphaBlending)
		{
			for (int t = 0; t < rgb_data.length; t++)
			{
				// pixels that are not fully opaque become fully transparent
				if (!(rgb_data[t] >>> 24 == 0xFF))
				{
					rgb_data[t] &= 0x00FFFFFF;
				}
			}
		}
		
		return Image.createRGBImage(rgb_data, width, height, true);
	}
	
	static int[] replaceColorRaw(int[] sourceData, int oldColor, int newColor)
	{
		int unified_oldColor = oldColor & 0x00FFFFFF;
		int unified_newColor = newColor & 0x00FFFFFF;
		
		for (int t = 0; t < sourceData.length; t++)
		{
			if ((sourceData[t] & 0x00FFFFFF) == unified_oldColor)
			{
				// keep the alpha, replace the color
				sourceData[t] = ((sourceData[t] & 0xFF000000) | unified_newColor);
			}
		}
		
		return sourceData;
	}
	
	static void pushClip(Graphics g, int x, int y, int width, int height)
	{
		// A one-entry cache: the newest saved clip lives in the lastClip fields, and only older
		// ones go onto the stack, so every pushClip must be matched by exactly one popClip.
		if (clipCached)
		{
			// only in particular cases we save the clip to the stack (we always have one additional clip in memory)
			int[] clip = new int[4];
			clip[0] = lastClipX;
			clip[1] = lastClipY;
			clip[2] = lastClipWidth;
			clip[3] = lastClipHeight;
			clipStack.push(clip);
		}
		
		clipCached = true;
		
		lastClipX = g.getClipX();
		lastClipY = g.getClipY();
		lastClipWidth = g.getClipWidth();
		lastClipHeight = g.getClipHeight();
		
		// set clip, respecting the clip before
		clipRect(g, x, y, width, height);
	}
	
	static void popClip(Graphics g)
	{
		if (clipCached)
		{
			// the most recent clip is kept outside the stack
			clipCached = false;
			
			g.setClip(lastClipX, lastClipY, lastClipWidth, lastClipHeight);
		}
		else
		{
			// Reached when nothing is cached; an unmatched pop throws because the stack is empty.
			int[] clip = (int[])clipStack.pop();
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
		}
	}
	
	static void clipRect(Graphics g, int x, int y, int width, int height)
	{
		int combi_x = g.getClipX();
		int combi_y = g.getClipY();
		int combi_width = g.getClipWidth();
		int combi_height = g.getClipHeight();
		
		if (intersects(x, y, width, height, combi_x, combi_y, combi_width, combi_height))
		{
			// Math.max is enough because intersects is checked before
			int clip_x = Math.max(   x,   combi_x);
			int clip_y = Math.max(   y,   combi_y);
			// E.g. clip 0..100 and rect x = -10, width 50: clip_x 0, clip_width 40.
			int clip_width =
				(x < combi_x) ?
							// old clip starts on the right - cut width accordingly
							(((x + width > combi_x + combi_width) ? combi_width : x + width - combi_x))
						:
							// new rect starts on the right or both have the same position - cut width accordingly
							(((combi_x + combi_width > x + width) ? width : combi_x + combi_width - x));
			
			int clip_height =
				(y < combi_y) ?
							(((y + height > combi_y + combi_height) ? combi_height : y + height - combi_y))
						:
							(((combi_y + combi_height > y + height) ? height : combi_y + combi_height - y));
			
			g.setClip(clip_x, clip_y, clip_width, clip_height);
		}
		else
		{
			// No overlap gives an empty clip, so nothing is drawn until the clip is restored.
			g.setClip(0, 0, 0, 0);
		}
	}
	
	static boolean intersects(int x, int y, int width, int height, int x2, int y2, int width2, int height2)
	{
		// rectangles that only touch do not intersect
		return (x < x2 + width2) && (x + width > x2) && (y < y2 + height2) && (y + height > y2);
	}
	
	static void fillRectGradient(Graphics g, int x, int y, int width, int height, int colorTop, int colorBottom)
	{
		if (width <= 0 || height <= 0) return;
		
		// get RGB integers (scaled by 256) to alter them
		int r = (colorTop >> 8) & 0xFF00;
		int gr = (colorTop) & 0xFF00;
		int b = (colorTop << 8) & 0xFF00;
		
		// increase per line
		int r_inc = (((colorBottom >> 8) & 0xFF00) - r) / height;
		int gr_inc = (((colorBottom) & 0xFF00) - gr) / height;
		int b_inc = (((colorBottom << 8) & 0xFF00) - b) / height;
		
		int width_plus = (x + width - 1);
		int height_plus = y + height - 1;
		
		// Rows y to y + height - 2 are drawn; height 1 draws nothing.
		while (y < height_plus)
		{
			// Shifts each component back into its RGB byte, dropping the fraction.
			g.setColor(((r & 0xFF00) << 8) | (gr & 0xFF00) | (b >> 8));
			g.drawLine(x, y, width_plus, y);
			
			r += r_inc;
			gr += gr_inc;
			b += b_inc;
			y++;
		}
	}
	
	static void fillRect(Graphics g, int x, int y, int width, int height, int colorRGB)
	{
		g.setColor(colorRGB);
		
		if (samsungFillRectWorkaround)
		{
			// restrict paint to the given rect
			pushClip(g, x, y, width, height);

			// use clip pos/size instead
			x = g.getClipX();
			y = g.getClipY();
			width = g.getClipWidth();
			height = g.getClipHeight();
			
			if (width > 0 && height > 0)
			{
				g.fillRect(x, y, width, height);
				
				// additionally draw the bottom line of the area
				g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
			}
			
			popClip(g);
		}
		else
		{
			g.fillRect(x, y, width, height);
		}
	}
	
	static void fillRoundRect(Graphics g, int x, int y, int width, int height, int colorRGB)
	{
		pushClip(g, x, y, width, height);
		// The middle part leaves 5 rows at the top and bottom for the rounded edges.
		fillRect(g, x, y + 5, width, height - 10, colorRGB);
		
		// line_len runs 11, 6, 4, 3, 2, so rows 0 to 4 are inset by 5, 3, 2, 1 and 1 pixels.
		int line_len = 5 * 4;

		for (int t = 0; t < 5; t++)
		{
			// line_len 1/2 increase
			line_len = ((line_len / 2) + 1);

			g.drawLine(x + (line_len >> 1)     , y + t            , x + width - (line_len >> 1) - 1, y + t            );
			g.drawLine(x + (line_len >> 1)     , y + height - t - 1, x + width - (line_len >> 1) - 1, y + height - t - 1);
		}
		
		popClip(g);
	}
	
	static void fillRectAlpha(Graphics g, int x, int y, int width, int height, int colorARGB, boolean round)
	{
		int alpha = (colorARGB >>> 24) & 0xFF;
		if (alpha == 0)
		{
			// fully transparent - nothing to draw
			return;
		}
		else if (alpha >= 0xFE)
		{
			// (nearly) opaque - draw a plain fill
			fillRect(g, x, y, width, height, colorARGB);
			return;
		}
		else if (!haveAlphaBlending)
		{
			// do not draw alpha fills, if no alpha support
			return;
		}
		else if (rectAlphaColor != colorARGB || rectAlphaAlpha != alpha)
		{
			for (int t = 0; t < overlay.length; t++)
			{
				overlay[t] = colorARGB;
			}
			
			sonyEricssonRGBNoiseFixer(8, 8);
			
			if (!nokiaSymbian7RGBWorkaround) {
				rectAlpha = Image.createRGBImage(overlay, 8, 8, true);
			}
			
			rectAlphaColor = colorARGB;
			rectAlphaAlpha = alpha;
			
			if (round)
			{
				// alpha mask of the bottom right corner, 5x5 pixels
				cornerBR = new int[] {
						alpha        , alpha       , alpha        , alpha        , alpha * 2 / 3,
						alpha        , alpha       , alpha        , alpha        , alpha / 3    ,
						alpha        , alpha       , alpha        , alpha * 2 / 3, 0x00         ,
						alpha        , alpha       , alpha * 2 / 3, 0x00         , 0x00         ,
						alpha * 2 / 3, alpha / 3   , 0x00         , 0x00         , 0x00
				};
				
				// combine the mask with the current color
				for (int t = 0; t < cornerBR.length; t++)
				{
					// Mask values never exceed alpha, so each fits in the top byte.
					cornerBR[t] = (cornerBR[t] << 24) | (colorARGB & 0x00FFFFFF);
				}
				
				if (nokiaSymbian7RGBWorkaround) {
					cornerTL = new int[5 * 5];
					cornerBL = new int[5 * 5];
					cornerTR = new int[5 * 5];
					
					// derive the other corners by flipping BR
					int index = 0;
					for (int row = 0; row < 5; row++) {
						for (int col = 0; col < 5; col++) {
							// TL is flipped horizontally and vertically
							cornerTL[index]   = cornerBR[(4 - row) * 5 + (4 - col)];
							cornerTR[index]   = cornerBR[(4 - row) * 5 + col];
							cornerBL[index++] = cornerBR[row * 5 + (4 - col)];
						}
					}
				} else {
					rectAlphaCorner = Image.createRGBImage(cornerBR, 5, 5, true);
				}
			}
		}
		
		if (round)
		{
			// leave out the round corners
			width -= 10;
			x += 5;
		}
		
		// fill inner part of the square
		pushClip(g, x, y, width, height);
		// 8x8 tiles cover the area; the clip trims the last row and column of tiles.
		for (int i = x; i < x + width; i += 8)
		{
			for (int j = y; j < y + height; j += 8)
			{
				if (nokiaSymbian7RGBWorkaround) {
					g.drawRGB(overlay,0,8,i,j,8,8,true);
				} else {
					g.drawImage(rectAlpha, i, j, Graphics.TOP | Graphics.LEFT);
				}
				
			}
		}
		popClip(g);
		
		if (round)
		{
			// undo change
			width += 10;
			x -= 5;
			
			// draw the left & right border
			height -= 10;
			y += 5;
			pushClip(g, x, y, width, height);
			for (int t = y; t < y + height; t += 8)
			{
				if (nokiaSymbian7RGBWorkaround) {
					// The tile at x - 3 is clipped to x..x + 4, and the one at x + width - 5 to
					// the last 5 columns, filling the 5-pixel strips beside the inner part between
					// the corners.
					g.drawRGB(overlay, 0, 8, x - 3, t, 8, 8, true);
					g.drawRGB(overlay, 0, 8, x + width-5, t, 8, 8, true);
				} else {
					g.drawImage(rectAlpha, x - 3, t, Graphics.TOP | Graphics.LEFT);
					g.drawImage(rectAlpha, x + width - 5, t, Graphics.TOP | Graphics.LEFT);
				}
			}
			popClip(g);
			
			// draw the corners
			height += 10;
			y -= 5;
			
			pushClip(g, x, y, width, height);
			if (nokiaSymbian7RGBWorkaround) {
				// top row
				g.drawRGB(cornerTR, 0, 5, x + width - 5, y, 5, 5, true);
				
				// bottom row
				g.drawRGB(cornerBR, 0, 5, x + width - 5, y + height - 5, 5, 5, true);
				g.drawRGB(cornerTL, 0, 5, x, y, 5, 5, true);
				g.drawRGB(cornerBL, 0, 5, x, y + height - 5, 5, 5, true);
			} else {
				// top left corner
				g.drawRegion(rectAlphaCorner, 0, 0, 5, 5, Sprite.TRANS_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
				
				// top right corner
				g.drawRegion(rectAlphaCorner, 0, 0, 5, 5, Sprite.TRANS_ROT270, x + width - 5, y, Graphics.TOP | Graphics.LEFT);
				
				// bottom left corner
				g.drawRegion(rectAlphaCorner, 0, 0, 5, 5, Sprite.TRANS_ROT90, x, y + height - 5, Graphics.TOP | Graphics.LEFT);
				
				// bottom right corner
				g.drawRegion(rectAlphaCorner, 0, 0, 5, 5, Sprite.TRANS_NONE, x + width - 5, y + height - 5, Graphics.TOP | Graphics.LEFT);
			}
			popClip(g);
		}
	}
	
	static void sonyEricssonRGBNoiseFixer(int width, int height)
	{
		if (sonyEricssonRGBNoiseWorkaround)
		{
			// The white buffer is reallocated only when the requested size changes.
			if (sonyEricssonOverlay == null || sonyEricssonOverlay.length != width * height)
			{
				// opaque white buffer of the requested size
				sonyEricssonOverlay = new int[width * height];
				for (int t = 0; t < sonyEricssonOverlay.length; t++)
				{
					sonyEricssonOverlay[t] = 0xFFFFFFFF;
				}
			}
			
			// the created image itself is discarded
			Image.createRGBImage(sonyEricssonOverlay, width, height, false);
		}
	}
	
	static void fixTextBoxValue(TextBox tb) {
		if (manufacturer == 6) {
			(new fixTextBoxValueThread(tb)).start();
		}
	}
	
	private static class fixTextBoxValueThread extends Thread {
		
		private TextBox tb;
		
		public fixTextBoxValueThread(TextBox tb) {
			super();
			this.tb = tb;
		}
		
		public void run() {
			// The string is cleared twice, about 200 ms and 700 ms after the thread starts.
			Utils.sleep(200);
			
			tb.setString("");
			
			Utils.sleep(500);
			
			tb.setString("");
		}
		
	}
	
	/**
	 * Skip exactly the given amount of bytes.
	 */
	static void performExactSkip(InputStream inputStream, long exactAmount) throws IOException {
		long skipped;
		long remaining = exactAmount;
		
		while (remaining > 0) {
			// skip may skip fewer bytes than requested, so it is repeated until the total is
			// reached.
			skipped = inputStream.skip(remaining);
			
			remaining -= skipped;
		}
	}
	
	/**
	 * Close a generic object, discarding all errors.
	 */
	static void closeGeneric(Object obj) {
		// Each type is checked separately, and an error from any close is swallowed.
		try {
			if (obj instanceof RecordStore) {
				((RecordStore)obj).closeRecordStore();
			}
			
			if (obj instanceof OutputStream) {
				((OutputStream)obj).close();
			}
			
			if (obj instanceof InputStream) {
				((InputStream)obj).close();
			}
			
			if (obj instanceof Connection) {
				((Connection)obj).close();
			}
		} catch (Throwable e) {
			// ignore silently
		}
	}
	
	/**
	 * Wait for a lock until it is released or for the given amount of time.
	 */
	static void mutexWait(Object lock, int interval) {
		synchronized (lock) {
			try {
				// Returns on notify, timeout or interrupt; an interval of 0 waits without timeout.
				lock.wait(interval);
			}
			catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Notify all listeners on a lock.
	 */
	static void mutexNotify(Object lock) {
		synchronized (lock) {
			lock.notifyAll();
		}
	}
	
	/**
	 * Put the current thread to sleep.
	 */
	static void sleep(int delay) {
		try {
			Thread.sleep(delay);
		}
		catch (InterruptedException e) {
		}
	}
	
	/**
	 * Runs a given runnable in a new thread.
	 */
	static void runAsNewThread(Runnable runnable) {
		new Thread(runnable).start();
	}
	
	/**
	 * Return the current time in milliseconds.
	 * @param forecast add 30 minutes
	 * @param applyAdjustment apply the configured hour and minute adjustment
	 */
	static long getTime(boolean forecast, boolean applyAdjustment) {
		long time = System.currentTimeMillis();
		if (applyAdjustment) {
			// int arithmetic: the hour part fits in an int only up to about 596 hours.
			time += (hourAdjustment * 60 * 60 * 1000) + (minuteAdjustment * 60 * 1000);
		}
		if (forecast) time += 30 * 60 * 1000;
		return time;
	}
	
	/**
	 * Creates a calendar out of the current time.
	 * @param forecast add 30 minutes
	 * @param applyAdjustment apply the configured hour and minute adjustment
	 */
	static Calendar getCalendar(boolean forecast, boolean applyAdjustment) {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTime(new Date(getTime(forecast, applyAdjustment)));
		return calendar;
	}
	
	/**
	 * Restricts a long number to 'B', or when larger than 1024, convert into 'kB' and return it as string.
	 */
	static String makeBytesString(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		else {
			// Integer division truncates: 1536 gives "1 kB".
			return (bytes / 1024) + " kB";
		}
	}
	
	static void appendHexchar(StringBuffer buffer, char hex) {
		buffer.append('%');
		// Pads to two lowercase hex digits; e.g. '\n' gives "%0a".
		if (hex < 16) buffer.append('0');
		buffer.append(Integer.toHexString(hex));
	}
	
	/**
	 * Percent-encode a string as UTF-8, or decode such a string.
	 *
	 * @param text original text
	 * @param userFriendly encode spaces as + and also encode the characters &amp;=?#:
	 * @param encode true to encode, false to decode
	 */
	static String escape(String text, boolean userFriendly, boolean encode) {
		if (text == null) return text;
		
		StringBuffer result = new StringBuffer(text.length());
		
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			
			if (encode) {
				// UTF-8 only
				if (c < 0x80) {
					if (userFriendly && c == ' ') {
						result.append('+');
					} else if (c == '%' || c <= ' ') {
						// always encode control characters, space and '%'
						appendHexchar(result, c);
					} else if (userFriendly && ("&=?#:".indexOf(c) >= 0)) {
						// HTTP control characters into %xx form
						appendHexchar(result, c);
					} else {
						result.append((char)c);
					}
				} else {
					// Up to 0x7FF two UTF-8 bytes, above that three; e.g. 'é' (0xE9) gives %c3%a9.
					// Surrogate halves are encoded separately.
					if ((int)c > 2047) {
						appendHexchar(result, (char) (0xE0 | ((int)c >> 12 & 0x0f)));
						appendHexchar(result, (char) (0x80 | ((int)c >>  6 & 0x3F)));
					} else {
						appendHexchar(result, (char) (0xc0 | ((int)c >>  6 & 0x1F)));
					}
					appendHexchar(result, (char) (0x80 | ((int)c >>  0 & 0x3f)));
				}
			} else {
				// '+' is not turned back into a space.
				if (c == '%') {
					// Expects two hex digits after '%' and each continuation byte as a further %xx
					// three characters on; otherwise parseInt or substring throws.
					int firstByte = Integer.parseInt(text.substring(i + 1, i+3), 16);
					int nextBytes;
					
					// Only the '%' is appended here, so the following hex digits are copied as
					// plain characters.
					if (firstByte < 0x20) {
						// control characters are kept encoded
						result.append(c);
					} else if (firstByte <= 0x7F) {
						result.append((char)firstByte);
						i += 2;
					} else if (firstByte <= 0xdf) {
						// two-byte UTF-8 sequence
						nextBytes = Integer.parseInt(text.substring(i + 4, i+6), 16) & 0x3f;
						result.append((char) ((firstByte & 0x1f)<<6 | nextBytes));
						i += 5;
					} else if (firstByte <= 0xef) {
						// three-byte UTF-8 sequence
						nextBytes = (Integer.parseInt(text.substring(i + 4, i + 6), 16) & 0x3f) << 6;
						nextBytes |= (Integer.parseInt(text.substring(i + 7, i + 9), 16) & 0x3f) << 0;
						result.append((char) ((firstByte & 0x0f)<<12 | nextBytes));
						i += 8;
					}
					
				} else {
					// return untouched
					result.append(c);
				}
			}
		}
		return result.toString();
	}
	
	/**
	 * Appends a string, escaping the characters NUL, % &amp; and =.
	 */
	static void appendEscaped(StringBuffer buffer, String str) {
		buffer.ensureCapacity(buffer.length() + str.length());
		
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			
			// NUL is handled apart because toString would give only "0"; '%', '&' and '=' are all
			// at least 0x10 and always give two digits.
			if (c == 0) {
				buffer.append("%00");
			} else if ("%&=".indexOf(c) >= 0) {
				buffer.append('%').append(Integer.toString((int)c, 16));
			} else {
				buffer.append(c);
			}
		}
	}
	
	/**
	 * Unescape a simple string, decoding every %xx sequence to a single character.
	 */
	static String unescape(String text) {
		StringBuffer result = new StringBuffer();
		
		result.ensureCapacity(text.length());
		
		int pos;
		while ((pos = text.indexOf('%')) >= 0)
		{
			// Each %xx becomes one char from one byte, without UTF-8 decoding, and '+' is left as
			// it is.
			result.append(text.substring(0, pos)).append((char)Integer.parseInt(text.substring(pos + 1, pos + 3), 16));
			text = text.substring(pos + 3, text.length());
		}
		result.append(text);
		
		return result.toString();
	}
	
}
