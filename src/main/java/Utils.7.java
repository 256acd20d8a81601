import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Utils {

   static boolean useScaledFaviconCache = false;
   
   /**
    * If false, images that are not PNG are decoded with the built-in
    * JPEG decoder instead of the platform one.
    */
   static boolean supportsJPEG = false;
   
   /**
    * True if the bitmap fonts should be disabled.
    */
   static boolean disableBitmapFonts = false;
   
   /*
    * If false (or with the iDEN getRGB workaround), favicons are pre-blended
    * onto a solid background instead of keeping their alpha channel.
    */
   static boolean haveAlphaBlending = false;
   
   /** Broken implementation of getRGB on some devices */
   static boolean iDENgetRGBWorkaround = false;
   
   /** Disables scaled decoding of platform images on affected Sony Ericsson devices */
   static boolean sonyEricssonSymbian7Workarounds = false;
   
   /** Disables scaled decoding of platform images on affected Nokia devices */
   static boolean nokiaSymbian7RGBWorkaround = false;
   
   /**
    * Draw text with drawString() instead of drawChars().
    */
   static boolean drawCharsWorkaround = false;
   
   /**
    * Copy image data to a zero offset before decoding, for devices
    * that cannot decode from an offset inside the source array.
    */
   static boolean imageOffsetWorkaround = false;
   
   /**
    * Disables decoding of images at a reduced scale.
    */
   static boolean disableRefinedScale = false;

   static Random rnd = new Random(System.currentTimeMillis());

   static Font []fonts;
   
   final static byte[] fontTopOffset = new byte[8];
   
   static byte[] fontHeader;
   static int fontProgressMax;
   static int fontWidthProgress = -1;
   
   static DirectByteArrayOutputStream fontStream;
   
   static int bytePos;    // number of pending bits not yet written
   static int bits;       // the pending bits
   static int bitWidth;   // current width of an entry
   static int escapeCode; // only the highest bit of width 'bitWidth' set
   
	static int altCharsWidth(int font, char[] chars, int offset, int len){
      int width = 0;
      for(int i = offset; i < offset + len; i++)
         width += altCharWidth(font, chars[i]);
      return width;
	}
	
	static void drawChars(Graphics g, int font, char[] chars, int offset, int len, int x, int y, int anchor){
      font = adjustFontSize(font);
      // After adjustFontSize, ids 6 and up are bitmap fonts. Ids 0 to 5 index fonts and
      // fontTopOffset.
      if (font >= 6) {
         getBitmapFont(font).drawChars(g, chars, offset, len, x, y, anchor);
         return;
      }
      
      g.setFont(fonts[font]);
      if(Utils.drawCharsWorkaround){
         g.drawString(new String(chars, offset, len), x, y + fontTopOffset[font], anchor);
      }else{
         g.drawChars(chars, offset, len, x, y + fontTopOffset[font], anchor);
      }
	}
	
	static void drawString(Graphics g, int font, String str, int x, int y, int anchor){
      font = adjustFontSize(font);
      if (font >= 6) {
         getBitmapFont(font).drawString(g, str, x, y, anchor, 0);
         return;
      }
      
      g.setFont(fonts[font]);
		g.drawString(str, x, y + fontTopOffset[font], anchor);
	}
	

   static void updateFontHeader(boolean fullUpdate) throws IOException{

      log("fontinfo", "updateFontHeader, full=" + fullUpdate);

      // the header starts with a 32 byte hash of the font metrics;
      // a full update appends the encoded character widths of every font

      SHA256Digest d = new SHA256Digest();

      char[] wideChars = new char[] {
               ' ', 'm', 'i', '0', 'å', 'ا', 'ן', 'Ψ', 'ю', 'І', 'ぁ', '一', '㌏'
      };
      
      fontStream = new DirectByteArrayOutputStream(32);

      // count how many steps there will be, for progress display
      fontProgressMax = disableBitmapFonts ? 165743 : 220991;
      
      for(int i = 0; i < 6; ++i) {
         // Descent is clamped at 0 and ascent takes the rest of the height. Height 16, baseline 12
         // and top offset 0 give descent 4 and ascent 12.
         int descent = Math.max(0, getFontHeight(getAbsoluteFont(i)) - getFontBaseline(i) - fontTopOffset[i]);
         int ascent = getFontHeight(getAbsoluteFont(i)) - descent;
         
         fontStream.write(ascent);
         fontStream.write(getFontHeight(getAbsoluteFont(i)));
         
         // hash few wide characters
         for(int j = 0; j < wideChars.length; ++j) {
            fontStream.write(altCharWidth(i, wideChars[j]));
         }
         
         // The stream serves as a scratch buffer per font here, so only metrics and sample widths
         // enter the hash.
         d.update(fontStream.getBuf(), 0, fontStream.size());
         fontStream.reset();
      }
      
      perhapsLoadBitmapFonts();
      if (!disableBitmapFonts) {
          // mark in the hash that bitmap fonts are in use
          d.update(1);
       }
      
      // Reserves the first 32 bytes for the digest, so the per-font records of a full update
      // follow it.
      fontStream.setSize(32);
      d.doFinal(fontStream.getBuf(), 0);
      if(fullUpdate){
         for(int i = 0; i < 6; ++i) {
            int descent = Math.max(0, getFontHeight(getAbsoluteFont(i)) - getFontBaseline(i) - fontTopOffset[i]);
            int ascent = getFontHeight(getAbsoluteFont(i)) - descent;
            
            log("fontinfo", "a: " + ascent + ", d: " + descent + ", h: " + getFontHeight(getAbsoluteFont(i)) + " gh: " + fonts[i].getHeight() + ", gbl: " + fonts[i].getBaselinePosition()+ ", gbl: " + getFontBaseline(i));
            // Each record is the font id, ascent and descent, followed by the bit-packed width
            // table for chars 1..0xffff.
            fontStream.write(i);
            fontStream.write(ascent);
            fontStream.write(descent);
            
            calculateFontInfo(i, 1, (char)0xffff, false);
            
         }
         
         if (!disableBitmapFonts) {
             for(int i = 0; i < 2; ++i) {
                log("fontinfo", "(bitmap " + getBitmapFont(i) + "), ascent " +
                      (BitmapFont.getHeight() - 2) + " d: " + 2 + ", h: " + getFontHeight(getAbsoluteFont(6 + i)));
                
                // Bitmap fonts take ids 6 and 7, with a fixed descent of 2.
                fontStream.write(6 + i);
                fontStream.write(BitmapFont.getHeight() - 2);
                fontStream.write(2);
                
                calculateFontInfo(i, 1, (char)0xffff, true);
             }
         }
      }

      fontHeader = fontStream.toByteArray();
      fontStream = null;
      
      log("fontinfo", "'F' header length " + fontHeader.length + " max progress=" + fontWidthProgress);      
      fontWidthProgress = -1;
   }

   static void calculateFontInfo(int FONT, int start, char end, boolean bitma) {
      final int BITS = 4;
      
      BitmapFont bf = bitma ? getBitmapFont(FONT) : null;
      
      log("fontinfo", "calculating font... bitmap=" + bitma);
      
      // Encoder state lives in static fields, so only one table is encoded at a time, and
      // fontStream must already be open.
      bytePos = 0;
      bitWidth = BITS;
      escapeCode = (1 << (bitWidth - 1));
      
      int prevWidth = 0;
      int prevDelta = Integer.MAX_VALUE;

      int repeatCount = 0;
      
      // pairs of character ranges whose widths are not encoded
      int[] ranges = new int[] {
         1, 31, 2043, 2303, 7037, 7423, 12353, 12543, 13312, 19903, 19968, 40895, 42183, 42751, 55296, 64255, 65536
      };
      // ranges holds inclusive [first, last] pairs. The lone 65536 lies beyond any char, so it is
      // never matched and currRange stays in bounds once the pairs are used up.
      int currRange = 0;
      
      while(start <= end) {
         int n = prevWidth;
         prevWidth = bitma ? bf.charWidth((char) start++) : altCharWidth(FONT, (char) start++);
         
         fontWidthProgress++;
         
         int width = prevWidth - n;
         n = Math.abs(width);
         
         log("fontinfo_details", "" + (char)(start-1) + " (" + (start-1) + ") has width " + prevWidth + " and delta " + width + " (" + byteToBin(width, 8) + ")");
         
         // A range start is never folded into a repeat, because it must be written explicitly to
         // open the skipped run.
         if (width == prevDelta && start - 1 != ranges[currRange]) {
            ++repeatCount;
            continue;
         }
         
         if (repeatCount > 0) {
            // Runs of 1 to 3 are written as plain deltas, which leaves escape arguments 1, 2 and 3
            // free for widen, long count and end marker. A short count written after an escape is
            // therefore always at least 4.
            if (repeatCount < 4) {
               for(int j = 0; j < repeatCount; ++j)
                  writeBits(prevDelta, bitWidth);
            } else {
               writeBits(escapeCode, bitWidth);
               // At width 4 a count up to 1 << 7 = 128 fits the 8-bit argument. Longer runs use
               // argument 2 and a 16-bit count, which covers any run within 1..0xffff.
               if (repeatCount <= (1 << (2 * bitWidth - 1))) {
                  writeBits(repeatCount, 2 * bitWidth);
               } else {
                  writeBits(2, 2 * bitWidth);
                  writeBits(repeatCount, 16); 
               }
            }
            repeatCount = 0;
         }
         
         // while the delta doesn't fit the current bit width, write the
         // escape code followed by 1 and widen the entries by one bit
         while(n >>> (bitWidth - 1) != 0) {
            writeBits(escapeCode, bitWidth);
            writeBits(1, 2 * bitWidth);
            
            ++bitWidth;
            escapeCode = (1 << (bitWidth - 1));
         }
         
         // A delta is written only once its magnitude fits in bitWidth-1 bits (at width 4, -7..7),
         // so a data entry never equals the escape code, which reads as -2^(bitWidth-1) in two's
         // complement.
         writeBits(width, bitWidth);
         
         if (start - 1 == ranges[currRange]) {
           // at the start of a skipped range write a zero delta and count
           // the skipped characters as repeats of it
           width = 0;
           writeBits(width, bitWidth);
           // For range 1..31, char 1 keeps its real delta. One explicit zero plus a repeat count
           // of 29 then stand for chars 2..31, all with char 1's width, and start jumps past the
           // range.
           repeatCount = ranges[currRange + 1] - ranges[currRange] - 1;
           start = ranges[currRange + 1] + 1;
           currRange += 2;
         }
         prevDelta = width;
      }
      
      // A trailing run always uses the long form, whatever its length.
      if (repeatCount > 0) {
         writeBits(escapeCode, bitWidth);
         writeBits(2, 2 * bitWidth);
         writeBits(repeatCount, 16);
      }
      
      // end marker
      writeBits(escapeCode, bitWidth);
      writeBits(3, 2 * bitWidth);
      
      // write last if byte is incomplete
      if (bytePos != 0) {
         // Left-aligns the remaining bits and zero-pads them, e.g. 3 pending bits are shifted by
         // 5. Each font's table therefore ends on a byte boundary.
         fontStream.write(bits << (8 - bytePos));
      }
      
      byte[] ByteR = fontStream.toByteArray();
      log("fontinfo", "total fontinfo size is " + ByteR.length + " bytes");
   }

   static String byteToBin(int b, int length) {
      StringBuffer buf = new StringBuffer(length + 1 + length / 4);
      buf.append('%');
      for(int i = length - 1; i >= 0; --i) {
         buf.append(b >>> i & 1);
         // A space follows every fourth bit counted from the right, e.g. (5, 8) gives "%0000 0101
         // ".
         if (i % 4 == 0) buf.append(' ');
      }
      return buf.toString();
   }

   static void writeBit(int b) {
      bits <<= 1;
      bits |= b;
      bytePos++;
      if (bytePos >= 8) {
         fontStream.write(bits);
         bits = 0;
         bytePos = 0;
      }
   }
   
   static void writeBits(int val, int n) {  
      log("fontinfo_details", "write " + n + " bits, " + byteToBin(val, n) + ", bytepos " + bytePos);
      
      // Only the lowest bytePos + n bits are still pending. With bytePos below 8 they fit an int
      // while n stays at most 24.
      bits <<= n;
      // Masking keeps negative deltas as n-bit two's complement, e.g. -1 at width 4 becomes 1111.
      bits |= val & ((1 << n) - 1);
      bytePos += n;
      
      while (bytePos >= 8) {
         // write the current byte and update position 
         bytePos -= 8;
         fontStream.write(bits >> bytePos); // writes right-most bits
         log("fontinfo_details", "had to write " + byteToBin(bits >> bytePos, 8));
      }
   }
   
   static void clearScaledFaviconCache(String sourceURL) {
      if (!useScaledFaviconCache) {
         scaledFaviconCache = null;
         scaledFaviconKeys = null;
      } else if (sourceURL == null) {
         // A null URL empties the whole cache, and with caching off the cache is dropped entirely.
         scaledFaviconCache = new Hashtable(20);
         scaledFaviconKeys = new Object[20];
      } else {
         scaledFaviconCache.remove(sourceURL);
         for(int i = 0; i < 20; i++) {
            if (sourceURL == null || sourceURL.equals(scaledFaviconKeys[i])) {
               scaledFaviconKeys[i] = null;
            }
         }
      }
   }
   
   static Hashtable scaledFaviconCache = null;
   
   static Object[] scaledFaviconKeys = null;

   static Image scaleAndCacheFavicon(byte[] favicon, Object icon){
      log("iconcache", "Requested icon for icon at " + icon);
      
      int pos = -1;
      if(favicon == null || favicon.length == 0 || icon == null) {
         // The default icon then serves as both the cache key and the image data.
         icon = favicon = Application.defaultFavIcon;
         log("iconcache", "No icon, using default");
      }
      
      if (useScaledFaviconCache) {
         if (scaledFaviconCache == null) {
            scaledFaviconCache = new Hashtable(20);
            scaledFaviconKeys = new Object[20];
         }
         
         Image scaled = (Image) scaledFaviconCache.get(icon);
         
         if (scaled != null) {
            log("iconcache", "Icon found in cache");
            return scaled;
         } 
         
         for(int i = 0; i < 20; i++) {
            if (scaledFaviconKeys[i] == null) {
               pos = i;
               log("iconcache", "Not found in cache, puting into empty slot " + i);
               break;
            }
         }
         
         if(pos == -1){
            log("iconcache", "Not found in cache, replacing icon in slot " + pos);
            
            // Masking clears the sign bit so that % 20 yields a slot 0..19 to evict when all 20
            // slots are taken.
            pos = (rnd.nextInt() & 0x7fffffff) % 20;
            scaledFaviconCache.remove(scaledFaviconKeys[pos]);
         }
      }
      
      Object[] meta = new Object[3];
      // meta is passed only when alpha can't be kept. Raw 'R'/'C' data then comes back in meta
      // with a null image, while other formats still return an Image and leave meta[0] null.
      Image scaled = decodeImage(favicon, 0, favicon.length, 256, haveAlphaBlending && !iDENgetRGBWorkaround ? null : meta);

      if (meta[0] != null) {
         // raw pixel data was returned; rescale it if needed and
         // blend it onto the background, dropping the alpha channel
         log("iconcache", "Preblending favicon of type cimage");
         int height = ((Integer) meta[2]).intValue();
         if(height != Browser.app.faviconSize){
            meta[0] = scaleImageRaw((int[])meta[0], ((Integer) meta[1]).intValue(), ((Integer) meta[2]).intValue(), Browser.app.faviconSize, 1, true);
            meta[1] = new Integer(Browser.app.faviconSize);
            meta[2] = new Integer(Browser.app.faviconSize);
         }
         
         // A one-entry background blends every pixel onto white.
         scaled = preBlendImage(meta, new int[] { 0xffffff }, 0);
      } else {
         int height = scaled.getHeight(); 
         // With the iDEN workaround the image is not rescaled, since scaling reads it through
         // getRGB.
         if (height != Browser.app.faviconSize && !iDENgetRGBWorkaround) {
            log("iconcache", "Scaling favicon and preserving alpha");
            scaled = scaleImage(scaled, 0, Browser.app.faviconSize, 1, true);
         }
      }
      
      if (useScaledFaviconCache) {
         scaledFaviconCache.put(icon, scaled);

         // scaledFaviconKeys mirrors the hashtable so that a slot can be found for eviction. pos
         // is valid only when caching is on.
         scaledFaviconKeys[pos] = icon;
      }

      return scaled;
   }
   
   static Image decodeImage(byte[] data, int offset, int length, int scale, Object[] description) {
      Image out = null;
      
      // try twice, freeing video memory after a failed attempt
      for(int attempt = 0; true; attempt++) {
         try {
            if (imageOffsetWorkaround && offset != 0) {
               byte[] tmp = new byte[length];
               System.arraycopy(data, offset, tmp, 0, length);
               data = tmp;
               offset = 0;
            }
            
            if (data[offset] == 'R' || data[offset] == 'C') {
               int[] runValue = null;
               
               try {
                  // Width and height are one signed byte each, so each side must be 1..127 to
                  // decode.
                  int w = data[offset + 1];
                  int h = data[offset + 2];
                  runValue = new int[w * h];
                  
                  int n = offset + 3;
                  if (data[offset] == 'R') {
                     Utils.log("image", "decoding old icon format");
                     for(int i = 0; i < w * h; i++, n+=4)
                        runValue[i] = ((data[n]&0xff) << 24) + ((data[n+1]&0xff) << 16) + ((data[n+2]&0xff) << 8) + (data[n+3]&0xff);
                  } else {
                     Utils.log("image", "CIMAGE of size <" + w + "," + h + ">");
                     
                     byte[] buffer = new byte[w*h*2];
                     Zup inflater = new Zup(buffer);
                     inflater.setInput(data, offset + 3, length - 3);
                     inflater.read(null, 0, buffer.length);
                     
                     // two bytes per pixel, 4 bits per channel (ARGB)
                     for(int i = 0; i < w*h*2; i++) {
                        int a, r, g, b;
                        // Each 4-bit value is copied into both nibbles, e.g. byte 0xF3 gives a =
                        // 0xFF and r = 0x33.
                        a = (buffer[i] & 0xf0) >>> 4 | (buffer[i] & 0xf0);
                        r = (buffer[i] & 0x0f) << 4 | (buffer[i] & 0x0f);
                        i++;
                        g = (buffer[i] & 0xf0) >>> 4 | (buffer[i] & 0xf0);
                        b = (buffer[i] & 0x0f) << 4 | (buffer[i] & 0x0f);
                        // i has been stepped twice per pixel, so i >> 1 is the pixel index, e.g. i
                        // = 1 for pixel 0.
                        runValue[i >> 1] = (a << 24) + (r << 16) + (g << 8) + b;
                     }
                  }
                  
                  // With a 3-slot description the raw pixels go to the caller as {pixels, width,
                  // height}, and the returned image is null.
                  if (description != null && description.length == 3) {
                     description[0] = runValue;
                     description[1] = new Integer(w);
                     description[2] = new Integer(h);
                     return null;
                  }
                  
                  return Image.createRGBImage(runValue, w, h, true);
               }catch(Throwable e){
                  log(e, "Got exception when decoding RAW or deflated RAW");
                  return null;
               }
            } else if (supportsJPEG || data[offset] == (byte) 0x89) {
               // PNG, or any format left to the platform decoder
               out = Image.createImage(data, offset, length);
               // scale is 8.8 fixed point, with 256 meaning 1:1.
               if(scale != 256){
                  if(nokiaSymbian7RGBWorkaround || sonyEricssonSymbian7Workarounds || disableRefinedScale)
                     return null;
                  // The new height is height * scale / 256 rounded up, e.g. 41 rows at scale 128
                  // give 21. Transparency is kept only for PNG, whose signature starts with 0x89.
                  out = scaleImage(out, 0, (out.getHeight() * scale * 256 + 0xffff) >> 16, 1, data[offset] == (byte) 0x89);
               }
            } else {
               // Probably jpeg 
               JaypegDecoder img = new JaypegDecoder();
               
               if (scale == 256) {
                  if (img.decode(data, offset, length, 0, false) == 0) {
                     if (img.resultWidth != 0 && img.resultHeight != 0)
                        out = Image.createRGBImage(img.imageData, img.resultWidth, img.resultHeight, false);
                  }
               } else {
                  if (disableRefinedScale)
                     return null;
                  
                  // figure max scaling possible by the decoder
                  int shift = 3;
                  while((256 >> shift) <= scale) shift--;
                  
                  // the first pass only reports the size (height in the upper
                  // 16 bits, width in the lower 16 bits)
                  int scale2 = img.decode(data, offset, length, shift, true);
                  // For scale below 256, shift ends at the largest 1/2^shift reduction that is
                  // still at least scale/256: scale 100 gives shift 1 and scale 40 gives shift 2.
                  // If either size rounds to zero at that shift, the result is null.
                  if ((scale2 & 0xFFFF0000) >> (16 + shift) == 0 ||
                        (scale2 & 0x0000FFFF) >> shift == 0) {
                     // image will be scaled to zero, just skip it
                     log("image", "Skipping image that's too small to scale");
                     return null;
                  }
                  
                  // decode at the reduced scale, then scale the rest of the way
                  if (img.decode(data, offset, length, shift, false) == 0) {
                     // The target height comes from the full-size img.height, not from the reduced
                     // result.
                     out = scaleImage(img.imageData, img.resultWidth, img.resultHeight, (img.height * scale * 256 + 0xFFFF) >> 16, 1, false);
                  }
               }
            }
            
            if (out != null && out.getHeight() == 0)
               out = null;
         } catch(Throwable e){
            log(e, "Utils.decodeImage");
         }
         
         // The second pass returns whatever it got, even null, so the loop runs at most twice and
         // only the first failure frees video memory.
         if (out != null || attempt >= 1)  {
             return out; 
         }
         
         Browser.app.freeVideoMemory(attempt == 0 ? 0 : 3);
      }
   }
   
   public static Image preBlendImage(Object[] image, int[] background, int bgOffset) {
      int imgW, imgH;
      int[] imagePix;

      if(image == null || image.length != 3)
         return null;
      
      imgW = ((Integer) image[1]).intValue();
      imgH = ((Integer) image[2]).intValue();
      imagePix = (int[]) image[0];

      int[] outPix = new int[imgW * imgH];
      
      for (int y = 0; y < imgH; y++) {
         // background is a column indexed by row, aligned so the last image row uses
         // background[bgOffset + length - 1], clamped to its bounds. A single entry is used for
         // every row.
         final int bgY = clamp(y + bgOffset + background.length - imgH - 1, 0, background.length - 1);
         for (int x = 0; x < imgW; x++) {
            final int idx = y * imgW + x;
            
            int alpha = (imagePix[idx] >>> 24) + 1;
            
            int mask = 0xFF << 16;
            
            if (alpha > 4) {
                for (int j = 0; j < 3; j++) {
                   // Each channel is blended as (alpha*fg + (256-alpha)*bg) >>> 8 with alpha in
                   // 1..256. mask walks red, green and blue, and outPix starts at zero, so the
                   // channels OR in with no alpha.
                   outPix[idx] |= (((alpha * (imagePix[idx] & mask)) + ((256 - alpha) * (background[bgY] & mask))) >>> 8) & mask;
                   mask >>= 8;
                }
            }else if(alpha > 252){
            	outPix[idx] = imagePix[idx];
            }else{
            	outPix[idx] = background[bgY];
            }
         }
      }
      return Image.createRGBImage(outPix, imgW, imgH, false);
   }
   
   static Image scaleImage(Image i, int ofs, int newh, int horiz, boolean trns){
      // ofs rows are dropped from the bottom. The result width is derived from the scaled length,
      // so newh must be positive.
      int h = i.getHeight() - ofs;

      int w = i.getWidth();
      int[] pix = new int[w * h];

      i.getRGB(pix, 0, w, 0, 0, w, h);

      int[] scaledBlock = scaleImageRaw(pix, w, h, newh, horiz, trns);
      int newWidth = scaledBlock.length / newh;
      
      return Image.createRGBImage(scaledBlock, newWidth, newh, true);
   }
   
   static Image scaleImage(int[] pix,
         int w, int h, int newh, int horiz, boolean trns){
      int[] scaledBlock = scaleImageRaw(pix, w, h, newh, horiz, trns);
      int newWidth = scaledBlock.length / newh;
      
      return Image.createRGBImage(scaledBlock, newWidth, newh, true);
   }
}
