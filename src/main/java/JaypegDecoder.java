import java.io.DataInputStream;

// A very lightweight class to decode JPEG images.
// Only baseline 3-component YCbCr images are converted to pixels.
// Images can be decoded fully or downscaled by a power of two during decoding (useful to save memory).
public class JaypegDecoder {
	public static final int SCALE_FACTOR_NONE = 0;
	public static final int SCALE_FACTOR_8 = 3;
	public static final int SCALE_FACTOR_4 = 2;
	public static final int SCALE_FACTOR_2 = 1;
	private int scaleFactor;
	public int resultWidth;
	public int resultHeight;
	private int MCUPixels[]; // Pixel buffer for one MCU, used when scaling is enabled
	// Error codes
	public static final int JAYPEG_OK = 0;
	public static final int JAYPEG_NOT_ENOUGH_DATA = -2;
	private static final int JAYPEG_INVALID_DATA = -3;
	// Number of Huffman table ids of each class (DC or AC) and of quantization table ids
	private static final int JAYPEG_MAX_TABLES = 4;
	// Maximum number of components held in memory
	private static final int JAYPEG_MAX_COMPONENTS = 3;
	// Number of bits decoded at once using the Huffman look-ahead tables
	private static final int JAYPEG_HUFF_LOOK_AHEAD_BITS = 8;
	// Parser states
	private static final int JAYPEG_STATE_NONE = 0;
	private static final int JAYPEG_STATE_STARTED = 1;
	private static final int JAYPEG_STATE_FRAME = 2;
	private static final int JAYPEG_STATE_FRAMEHEADER = 3;
	private static final int JAYPEG_STATE_RESTART = 4;
	private static final int JAYPEG_STATE_FIND_MARKER = 5;
	private static final int JAYPEG_STATE_DONE = 6;
	// Marker codes following a 0xFF byte
	private static final int JAYPEG_MARKER_SOF0 = 192;
	private static final int JAYPEG_MARKER_SOF1 = 193; // Technically Extended Sequential, but very similar to baseline
	private static final int JAYPEG_MARKER_DHT = 196;
	private static final int JAYPEG_MARKER_DAC = 204; // Arithmetic conditioning, not used
	private static final int JAYPEG_MARKER_RST0 = 208;
	private static final int JAYPEG_MARKER_RST7 = 215;
	private static final int JAYPEG_MARKER_EOI = 217;
	private static final int JAYPEG_MARKER_SOS = 218;
	private static final int JAYPEG_MARKER_DQT = 219;
	private static final int JAYPEG_MARKER_DRI = 221;

	private static short jay_clamp_data[] = null; // Table used to clamp values to 0-255
	private static short jay_cr_to_r[] = null;
	private static short jay_cb_to_b[] = null;
	private static int jaypeg_zigzag[] = null;
	private static int jaypeg_idft_const[] = null;

	private byte[] buffer; // Input buffer
	private int bufferOffs; // Input buffer start offset
	private int bufferLen; // Input buffer length
	private int state; // One of the JAYPEG_STATE constants
	private int skipCount; // Number of bytes of the input buffer (i.e. from bufferOffs) to skip
	// Segment variables, only used temporarily while parsing
	private int headerLen; // Length of the segment
	// Frame variables
	private int numComponents; // Number of components in the image (e.g. 3 is YCC)
	private int componentNum[] = new int[JAYPEG_MAX_COMPONENTS]; // Ids of the components
	private int compVertRes[] = new int[JAYPEG_MAX_COMPONENTS]; // Sampling factors (low nibble)
	private int compHorizRes[] = new int[JAYPEG_MAX_COMPONENTS]; // Sampling factors (high nibble)
	private int maxVertRes; // Max. value of compVertRes
	private int maxHorizRes; // Max. value of compHorizRes
	private int samples_width, samples_height;
	private int compWidthInBlocks[] = new int[JAYPEG_MAX_COMPONENTS]; // Width of each component in 8x8 blocks
	// Scan variables
	private int numScanComponents;
	private int scanComponents[] = new int[JAYPEG_MAX_COMPONENTS];
	private int curComponent; // Index into scanComponents
	private int curComponentCount; // Number of data units decoded so far for the current component in this MCU
	private int restartCount;
	private int restartInterval; // If 0, restart markers are disabled
	private int compDataUnitCount[] = new int[JAYPEG_MAX_COMPONENTS]; // Number of data units decoded for each component in the current MCU row
	private int dataUnitsPerMCURow;
	private int dataUnitsPerMCU; // Number of data units in one MCU
	private byte mcuRow[][] = new byte[JAYPEG_MAX_COMPONENTS][]; // Decoded samples of each component for the current MCU row (or the current MCU when scaling)
	private int mcuRowNum;
	int imageData[];
	int width, height;
	// Huffman stuff
	private int compHTableNum[] = new int[JAYPEG_MAX_COMPONENTS * 2]; // DC and AC Huffman table ids of each component
	private int huffMaxCode[][] = new int[16][]; // Maximum code per length
	private int huffMinCode[][] = new int[16][]; // Minimum code per length
	private short huffValPtr[][] = new short[16][]; // Index into huffVal of the first symbol of each code length
	private byte huffVal[][] = new byte[16][]; // Huffman symbols
	private byte huffLook[][] = new byte[16][]; // Look-ahead table: code lengths, then symbols
	private short huffCompLastDC[] = new short[JAYPEG_MAX_COMPONENTS]; // Last DC coefficient of each component
	int huffBitBuffer; // Bit buffer, filled from the most significant bit
	int huffBitBufferLen; // Number of bits in the bit buffer
	// Quantization tables
	private int compQTableNum[] = new int[JAYPEG_MAX_COMPONENTS];
	private int quantTables[][] = new int[JAYPEG_MAX_TABLES][]; // Multiplied with jaypeg_idft_const

	// Output pixel offset of the current MCU when scaling, -1 if not yet set
	private int startingPixel = -1;
	// Width in pixels of the current MCU or row
	private int actualWidth;

	public JaypegDecoder() {
		init();
		state = JAYPEG_STATE_NONE;
		skipCount = 0;
		numComponents = 0;
		restartInterval = 0;
		for (int i = 0; i < JAYPEG_MAX_COMPONENTS; i++) {
			mcuRow[i] = null;
			huffMaxCode[i] = null;
			huffMinCode[i] = null;
			huffValPtr[i] = null;
			huffVal[i] = null;
			huffLook[i] = null;
		}
	}

	// Loads the lookup tables, stored as delta-encoded shorts, if they are not loaded yet.
	// The tables are static so that they are shared among several JaypegDecoder objects.
	private static synchronized void init() {

		// Only the first decoder loads the tables, and synchronized keeps concurrent constructors
		// from loading them twice.
		if (jay_clamp_data != null) {
			return;
		}

		DataInputStream stream = null;

		try {
			stream = Utils.getResourceStream(Utils.C_RES_JAY_TABLES);

			jay_clamp_data = new short[3 * 256];
			jay_cr_to_r = new short[256];
			jay_cb_to_b = new short[256];
			jaypeg_zigzag = new int[64];
			jaypeg_idft_const = new int[64];

			short stream_value = 0;

			// Each stored short is the difference from the previous entry, and the running sum
			// restarts at 0 for each table.
			for (int i = 0; i < (3 * 256); i++) {
				stream_value += stream.readShort();
				jay_clamp_data[i] = stream_value;
			}

			stream_value = 0;

			for (int i = 0; i < 256; i++) {
				stream_value += stream.readShort();
				jay_cr_to_r[i] = stream_value;
			}

			stream_value = 0;

			for (int i = 0; i < 256; i++) {
				stream_value += stream.readShort();
				jay_cb_to_b[i] = stream_value;
			}

			stream_value = 0;

			for (int i = 0; i < 64; i++) {
				stream_value += stream.readShort();
				jaypeg_zigzag[i] = stream_value;
			}

			stream_value = 0;

			for (int i = 0; i < 64; i++) {
				stream_value += stream.readShort();
				jaypeg_idft_const[i] = stream_value;
			}

		} catch (Throwable e) {
			// Loading errors are ignored
		} finally {
			Utils.closeGeneric(stream);
		}

	}


	// Copies the pixels of the current MCU into the output image, skipping pixels according to the scale factor
	private void scaleMCUPixels() {
		int x = startingPixel % width;
		int y = startingPixel / width;
		int destX = x >> scaleFactor;
		int destY = y >> scaleFactor;
		int d = destY * resultWidth + destX;
		int s = 0;
		// Every 2^scaleFactor-th pixel is kept in both directions, and the source row step skips
		// the rows scaled away. Example: with SCALE_FACTOR_2 a 16x16 MCU becomes 8x8.
		for (int my = 0; my < (maxVertRes * 8) >> scaleFactor; my++, d += resultWidth, s += (maxHorizRes * 8) << scaleFactor) {
			// The last MCU row may reach past the scaled image height.
			if (my + destY >= resultHeight) break;
			for (int mx = 0; mx < actualWidth >> scaleFactor; mx++) {
				imageData[d + mx] = MCUPixels[s + (mx << scaleFactor)];
			}
		}
	}

	// Converts the decoded YCbCr (or grey) samples of an MCU row (or of one MCU when scaled) to RGB
	// and stores them in the output image (or in MCUPixels when scaled).
	private void writeMCURow(boolean scaled) {
		int mcuHeight = maxVertRes * 8;
		// The last MCU row may extend past the image height
		int dy = mcuHeight * mcuRowNum;
		int compVertPos[] = new int[JAYPEG_MAX_COMPONENTS];
		int compVertInc[] = new int[JAYPEG_MAX_COMPONENTS];
		int compHorizM[] = new int[JAYPEG_MAX_COMPONENTS];
		int compHorizI[] = new int[JAYPEG_MAX_COMPONENTS];
		if (numComponents == 3) {
			compVertPos[0] = 0;
			// Vertical positions use 11 fractional bits. Example: chroma with vertical factor 1
			// and maxVertRes 2 gets an increment of 1024, half a row, so each chroma row serves
			// two output rows.
			compVertInc[0] = (compVertRes[0] << 11) / maxVertRes;
			compHorizM[0] = (compHorizRes[0] << 11) / maxHorizRes;
			compVertPos[1] = 0;
			compVertInc[1] = (compVertRes[1] << 11) / maxVertRes;
			compHorizM[1] = (compHorizRes[1] << 11) / maxHorizRes;
			compVertPos[2] = 0;
			compVertInc[2] = (compVertRes[2] << 11) / maxVertRes;
			compHorizM[2] = (compHorizRes[2] << 11) / maxHorizRes;
		}
		if (!scaled) {
			actualWidth = width;
		} else {
			// In scaled mode one MCU is written at a time. The last MCU of a row (counter already
			// at 0) may be narrower, and a width that is a multiple of the MCU width gives 0 here,
			// which means a full MCU.
			actualWidth = dataUnitsPerMCURow == 0 ? width % (maxHorizRes * 8) : maxHorizRes * 8;
			if (actualWidth == 0) {
				actualWidth = maxHorizRes * 8;
			}
		}
		int finalImageData[] = scaled ? MCUPixels : imageData;
		for (int my = 0, d = 0, s = 0; my < mcuHeight; my++) {
			if (dy + my >= height) break;
			if (numComponents == 3) {
				d = (dy + my) * width; // Destination
				if (scaled) {
					// This finds the x of this MCU in the output. It takes the luma width rounded
					// up to an even number of blocks, minus this MCU and the MCUs still to come in
					// the row. Example: width 100, maxHorizRes 2 gives 14 blocks = 112 pixels and
					// 7 MCUs. For the first MCU 6 remain, so 112 - 7 * 16 = 0.
					d += ((compWidthInBlocks[0] + 1) & ~1) * 8 - (dataUnitsPerMCURow / dataUnitsPerMCU + 1) * maxHorizRes * 8;
					// Only the first row of the MCU sets the start, because later rows would point
					// lower.
					if (startingPixel == -1) {
						startingPixel = d;
					}
					// Inside MCUPixels each row of the MCU starts at a fixed stride of maxHorizRes
					// * 8.
					d = my * maxHorizRes * 8;
				}
				s = (compVertPos[0] >> 11) * (scaled ? (compHorizRes[0] * 8) : (compWidthInBlocks[0] * 8)); // Source
				compVertPos[0] += compVertInc[0];
				compHorizI[0] = 0;
				int cbOffset = (compVertPos[1] >> 11) * (scaled ? (compHorizRes[1] * 8) : (compWidthInBlocks[1] * 8));
				compVertPos[1] += compVertInc[1];
				compHorizI[1] = 0;
				int crOffset = (compVertPos[2] >> 11) * (scaled ? (compHorizRes[2] * 8) : (compWidthInBlocks[2] * 8));
				compVertPos[2] += compVertInc[2];
				compHorizI[2] = 0;
				if (compHorizRes[0] == 2 && compHorizRes[1] == 1 && compHorizRes[2] == 1) { // Only 2:1 chroma subsampling is converted
					// Each pair of luma samples shares one Cb and one Cr sample.
					for (int mx = 0; mx < actualWidth >> 1; mx++) {
						int y = mcuRow[0][s + (mx << 1)] & 0xFF;
						int cb = mcuRow[1][cbOffset + mx] & 0xFF;
						int cr = mcuRow[2][crOffset + mx] & 0xFF;
						short cr_r = jay_cr_to_r[cr];
						short cb_b = jay_cb_to_b[cb];
						cb -= 128;
						cr -= 128;
						// This is the green chroma term in 11-bit fixed point, with 1024 added for
						// rounding.
						int cr_cb_g = (705 * cb + 1463 * cr + 1024) >> 11;
						short r = jay_clamp_data[256 + y + cr_r];
						short g = jay_clamp_data[256 + y - cr_cb_g];
						short b = jay_clamp_data[256 + y + cb_b];

						finalImageData[d++] = ((r << 16) | (g << 8) | b);

						y = mcuRow[0][s + (mx << 1) + 1] & 0xFF;
						r = jay_clamp_data[256 + y + cr_r];
						g = jay_clamp_data[256 + y - cr_cb_g];
						b = jay_clamp_data[256 + y + cb_b];

						finalImageData[d++] = ((r << 16) | (g << 8) | b);
					}
					// An odd width leaves one pixel after the pairs, and it is written only at the
					// end of a pixel row. cr is shifted by 128 for the green term, so 128 is added
					// back before the jay_cr_to_r lookup.
					if ((width & 1) != 0 && dataUnitsPerMCURow == 0) {
						int rowWidth = scaled ? (8 * maxHorizRes) : width;
						int y = mcuRow[0][s + rowWidth - 1] & 0xFF;
						int cb = mcuRow[1][cbOffset + ((rowWidth - 1) >> 1)] & 0xFF;
						int cr = mcuRow[2][crOffset + ((rowWidth - 1) >> 1)] & 0xFF;
						short b = jay_clamp_data[256 + y + jay_cb_to_b[cb]];
						cb -= 128;
						cr -= 128;
						short g = jay_clamp_data[256 + y - ((705 * cb + 1463 * cr + 1024) >> 11)];
						short r = jay_clamp_data[256 + y + jay_cr_to_r[cr + 128]];
						finalImageData[d++] = ((r << 16) | (g << 8) | b);
					}
				}
			} else if (numComponents == 1) { // Grey: the one component is the brightness
				d = (dy + my) * width;
				if (scaled) {
					// In grey images each MCU is a single 8x8 block.
					d += compWidthInBlocks[0] * 8 - (dataUnitsPerMCURow + 1) * 8;
					if (startingPixel == -1) {
						startingPixel = d;
					}
					d = my * 8;
				}
				s = my * (scaled ? 8 : (compWidthInBlocks[0] * 8));
				for (int mx = 0; mx < actualWidth; mx++) {
					finalImageData[d++] = (mcuRow[0][s + mx] & 0xFF) * 0x010101;
				}
			}
		}
	}

	// To be called when a new MCU row starts.
	private void startMCURow() {
		if (numScanComponents == 1) {
			int comp = scanComponents[curComponent];
			// A single-component scan is not interleaved: each MCU is one block, and a row spans
			// the component's own width in blocks. Example: width 100, horizontal factor 1,
			// maxHorizRes 2 gives 50 samples, 7 blocks.
			dataUnitsPerMCURow = (compHorizRes[comp] * width + maxHorizRes - 1) / maxHorizRes;
			dataUnitsPerMCURow = (dataUnitsPerMCURow + 7) >> 3;
			dataUnitsPerMCU = 1; // a single-component MCU is one data unit
			compDataUnitCount[scanComponents[curComponent]] = 0;
		} else {
			dataUnitsPerMCURow = 0;
			for (int comp = 0; comp < numScanComponents; comp++) {
				dataUnitsPerMCURow += (compVertRes[scanComponents[comp]] * compHorizRes[scanComponents[comp]]);
				compDataUnitCount[scanComponents[comp]] = 0;
			}
			dataUnitsPerMCU = dataUnitsPerMCURow;
			// An interleaved row holds one MCU's blocks for each MCU across the padded width.
			// Example: factors 2x2, 1x1, 1x1 give 6 blocks per MCU. Width 100 pads to 112, which
			// is 7 MCUs and 42 blocks.
			dataUnitsPerMCURow = (dataUnitsPerMCURow * (samples_width / (8 * maxHorizRes)));
		}
	}

	// Decodes data units into mcuRow until the restart interval ends or the scan is complete.
	private int decodeMCU() {
		short coeff[] = new short[64];

		// The pixel buffer for scaled decoding is allocated lazily
		if (scaleFactor != SCALE_FACTOR_NONE) { // Not scale 1:1
			if (MCUPixels == null) {
				// The buffer holds one full MCU of pixels, maxHorizRes * 8 wide and maxVertRes * 8
				// high.
				MCUPixels = new int[maxVertRes * maxHorizRes * 64];
			}
		}

		do {
			int comp = scanComponents[curComponent],
			    i, s, x;
			for (i = 0; i < 64; i++) {
				coeff[i] = 0;
			}
			s = readHuffSamples(comp, coeff);
			if (s != 0) {
				return s;
			}

			// s is the MCU within the row and x is the block within that MCU, counted row by row.
			// Example: with factors 2x2, the sixth block (count 5) is MCU 1, block 1, blockX 3, in
			// the top block row.
			s = compDataUnitCount[comp] / (compVertRes[comp] * compHorizRes[comp]);
			x = compDataUnitCount[comp] % (compVertRes[comp] * compHorizRes[comp]);
			int blockX = (compHorizRes[comp] * s) + (x % compHorizRes[comp]);

			// Blocks past the right edge of the component are padding and are discarded
			if (blockX < compWidthInBlocks[comp]) {
				if (scaleFactor == SCALE_FACTOR_NONE) { // 1:1
					// Unscaled, mcuRow[comp] spans the whole row at compWidthInBlocks * 8 bytes
					// per line, and x / compHorizRes picks the block row inside the MCU.
					int d = (blockX + ((x / compHorizRes[comp]) * compWidthInBlocks[comp] * 8)) * 8;
					transform(comp, coeff, mcuRow[comp], d, compWidthInBlocks[comp] * 8);
				} else {
					// Scaled, mcuRow[comp] holds one MCU only, at compHorizRes * 8 bytes per line.
					int d = (x / compHorizRes[comp]) * (compHorizRes[comp] * 64) + (x % compHorizRes[comp]) * 8;
					transform(comp, coeff, mcuRow[comp], d, compHorizRes[comp] * 8);
				}
			}
			compDataUnitCount[comp]++;

			dataUnitsPerMCURow--;
			// The counter counts down, so a multiple of dataUnitsPerMCU means an MCU has just been
			// completed.
			if (dataUnitsPerMCURow % dataUnitsPerMCU == 0 && scaleFactor != SCALE_FACTOR_NONE) {
				writeMCURow(true);
				scaleMCUPixels();
				// Reset scaling
				startingPixel = -1;
			}
			if (dataUnitsPerMCURow == 0) {
				if (scaleFactor == SCALE_FACTOR_NONE) {
					writeMCURow(false);
				}
				mcuRowNum++;
				// Once all MCU rows are done, parsing returns to the marker search for the next
				// segment.
				if ((numScanComponents > 1 && mcuRowNum >= samples_height / (8 * maxVertRes))
				    || (numScanComponents == 1 && mcuRowNum >= (((compVertRes[comp] * height + maxVertRes - 1) / maxVertRes) + 7) / 8)) {
					state = JAYPEG_STATE_FRAME;
					return 0;
				}
				startMCURow();
			}
			curComponentCount++;
			// In a single-component scan every block is an MCU, so the component index moves on
			// after each one and restartCount counts blocks.
			if (curComponentCount >= compVertRes[comp] * compHorizRes[comp] || numScanComponents == 1) {
				curComponentCount = 0;
				curComponent++;
				if (curComponent >= numScanComponents) {
					curComponent = 0;
					restartCount++;
				}
			}
		} while (!(restartCount == restartInterval && restartInterval > 0));
		// At the end of a restart interval the DC predictors and the bit buffer are cleared, then
		// the RSTn marker is searched for.
		restartCount = 0;
		resetHuffman();
		state = JAYPEG_STATE_FIND_MARKER;
		return 0;
	}

	// This is the most important function of the JaypegDecoder class.
	// Decoding begins when it is run the first time. Parsing is resumed where it was left the next time it is called.
	public int decode(byte[] buffer, int bufferOffs, int bufferLen, int scaleFactor, boolean headerOnly) {
		int status = JAYPEG_OK;
		// Reset stuff
		this.buffer = buffer;
		this.bufferOffs = bufferOffs;
		this.bufferLen = bufferLen;
		this.scaleFactor = scaleFactor;
		while (status == JAYPEG_OK) {
			do {
				if (skipCount > 0) {
					// A skip can be longer than the buffer; the rest carries over to the next
					// call.
					if (skipCount >= this.bufferLen) {
						skipCount -= this.bufferLen;
						return 0;
					} else {
						this.bufferOffs += skipCount;
						this.bufferLen -= skipCount;
						skipCount = 0;
					}
				}
				switch (state) {
				case JAYPEG_STATE_NONE:
					if (this.bufferLen < 2) {
						return this.bufferLen; // We need more data
					}
					this.bufferOffs += 2; // Skip SOI marker (FF D8)
					this.bufferLen -= 2;
					state = JAYPEG_STATE_STARTED;
					break;
				case JAYPEG_STATE_STARTED:
				case JAYPEG_STATE_FRAME:
					if (this.bufferLen < 2) {
						return this.bufferLen;
					}
					// Discard any data until a marker is found
					while ((this.bufferLen >= 2) && (status == JAYPEG_OK) && (skipCount == 0) && (state == JAYPEG_STATE_STARTED || state == JAYPEG_STATE_FRAME)) {
						if ((this.buffer[this.bufferOffs] & 0xFF) == 0xff) {
							switch ((this.buffer[this.bufferOffs + 1] & 0xFF)) {
							case 0x00:
							// Fill bytes and 0xFF 0x00 pairs outside scan data are passed one byte
							// at a time.
							case 0xff:
								this.bufferOffs++;
								this.bufferLen--;
								break;
							case JAYPEG_MARKER_SOF0:
							case JAYPEG_MARKER_SOF1:
								if (this.bufferLen < 4) {
									return this.bufferLen;
								}
								headerLen = ((this.buffer[this.bufferOffs + 2] & 0xFF) << 8) | (this.buffer[this.bufferOffs + 3] & 0xFF);
								// Marker, length, precision, height, width and component count
								// take 10 bytes from the marker on.
								if (this.bufferLen < 10) {
									return this.bufferLen;
								}
								this.bufferOffs += 4;
								this.bufferLen -= 4;
								headerLen -= 2;
								width = ((this.buffer[this.bufferOffs + 3] & 0xFF) << 8) | (this.buffer[this.bufferOffs + 4] & 0xFF);
								height = ((this.buffer[this.bufferOffs + 1] & 0xFF) << 8) | (this.buffer[this.bufferOffs + 2] & 0xFF);
								if (headerOnly) {
									// The state goes back to NONE, so a following call expects the
									// SOI marker at the start of its buffer.
									state = JAYPEG_STATE_NONE;
									return (width << 16) | height;
								}
								resultWidth = width >> this.scaleFactor;
								resultHeight = height >> this.scaleFactor;
								imageData = new int[resultWidth * resultHeight];
								numComponents = this.buffer[this.bufferOffs + 5] & 0xFF;
								if (numComponents > JAYPEG_MAX_COMPONENTS) {
									return JAYPEG_INVALID_DATA;
								}
								initHuffman();
								this.bufferOffs += 6;
								this.bufferLen -= 6;
								headerLen -= 6;
								state = JAYPEG_STATE_FRAMEHEADER;
								break;
							case JAYPEG_MARKER_DHT:
								status = readDHT();
								break;
							case JAYPEG_MARKER_EOI:
								this.bufferOffs += 2;
								this.bufferLen -= 2;
								state = JAYPEG_STATE_DONE;
								break;
							case JAYPEG_MARKER_SOS:
								if (this.bufferLen < 4) {
									return this.bufferLen;
								}
								headerLen = ((this.buffer[this.bufferOffs + 2] & 0xFF) << 8) | (this.buffer[this.bufferOffs + 3] & 0xFF);
								// The whole SOS header must be present before anything is
								// consumed, so a retry finds the marker again.
								if (this.bufferLen < (headerLen + 2)) {
									return this.bufferLen;
								}
								numScanComponents = this.buffer[this.bufferOffs + 4] & 0xFF;
								if (numScanComponents > JAYPEG_MAX_COMPONENTS) {
									return JAYPEG_INVALID_DATA;
								}
								this.bufferOffs += 5;
								this.bufferLen -= 5;
								// headerLen included its own 2 bytes and the component count byte.
								// Whatever is left after the component loop (3 bytes in a 12-byte
								// header for 3 components) is skipped below.
								headerLen -= 3;
								for (int i = 0; i < numScanComponents; i++) {
									int c = this.buffer[this.bufferOffs] & 0xFF;
									// A selector that matches no frame component falls back to the
									// scan position.
									scanComponents[i] = i;
									for (int j = 0; j < numComponents; j++) {
										if (c == componentNum[j]) {
											scanComponents[i] = j;
											j = numComponents;
										}
									}
									int t = (this.buffer[this.bufferOffs + 1] & 0xFF);
									if ((t >> 4) >= JAYPEG_MAX_TABLES || (t & 15) >= JAYPEG_MAX_TABLES) {
										return JAYPEG_INVALID_DATA;
									}
									compHTableNum[scanComponents[i] * 2] = t >> 4;
									// AC tables are stored at ids 4-7, as readDHT files them.
									compHTableNum[scanComponents[i] * 2 + 1] = 4 + (t & 15);
									this.bufferOffs += 2;
									this.bufferLen -= 2;
									headerLen -= 2;
								}
								resetHuffman();
								curComponentCount = 0;
								curComponent = 0;
								restartCount = 0;
								mcuRowNum = 0;
								startMCURow();
								this.bufferOffs += headerLen;
								this.bufferLen -= headerLen;
								state = JAYPEG_STATE_RESTART;
								break;
							case JAYPEG_MARKER_DQT:
								status = readDQT();
								break;
							case JAYPEG_MARKER_DRI:
								if (this.bufferLen < 4) {
									return this.bufferLen;
								}
								if (this.bufferLen < 6) {
									return this.bufferLen;
								}
								// The segment length counts its own 2 bytes and the 2 interval
								// bytes, and any rest is skipped.
								this.skipCount = ((this.buffer[this.bufferOffs + 2] & 0xFF) << 8) | (this.buffer[this.bufferOffs + 3] & 0xFF);
								this.restartInterval = ((this.buffer[this.bufferOffs + 4] & 0xFF) << 8) | (this.buffer[this.bufferOffs + 5] & 0xFF);
								restartCount = 0;
								this.bufferOffs += 6;
								this.bufferLen -= 6;
								this.skipCount -= 4;
								break;
							default:
								if (this.bufferLen < 4) {
									return this.bufferLen;
								}
								// Unhandled segments are skipped by their length, minus the 2
								// length bytes already passed.
								this.skipCount = ((this.buffer[this.bufferOffs + 2] & 0xFF) << 8) | (this.buffer[this.bufferOffs + 3] & 0xFF);
								this.bufferOffs += 4;
								this.bufferLen -= 4;
								this.skipCount -= 2;
								break;
							}
						} else { // Resync
							this.bufferOffs++;
							this.bufferLen--;
						}
					}
					break;
				case JAYPEG_STATE_FRAMEHEADER:
					// Nothing is consumed until all component entries are present, so this state
					// can be retried.
					if (this.bufferLen < ((numComponents * 3))) {
						return this.bufferLen;
					}
					for (int i = 0; i < numComponents; i++) {
						componentNum[i] = this.buffer[this.bufferOffs] & 0xFF;
						int t = this.buffer[this.bufferOffs + 1] & 0xFF;
						int vr = t & 15;
						int hr = t >>> 4;
						if (hr > maxHorizRes) {
							maxHorizRes = hr;
						}
						if (vr > maxVertRes) {
							maxVertRes = vr;
						}
						compHorizRes[i] = hr;
						compVertRes[i] = vr;
						compQTableNum[i] = this.buffer[this.bufferOffs + 2] & 0xFF;
						if (compQTableNum[i] >= JAYPEG_MAX_TABLES) {
							return JAYPEG_INVALID_DATA;
						}
						this.bufferOffs += 3;
						this.bufferLen -= 3;
						headerLen -= 3;
					}
					if (headerLen > 0) { // Skip any remaining frame header bytes
						skipCount = headerLen;
					}
					for (int i = 0; i < numComponents; i++) {
						// This is the component width in samples, rounded up, then in blocks.
						// Example: width 100 with factor 1 of max 2 gives 50 samples, 7 blocks.
						compWidthInBlocks[i] = (width * compHorizRes[i] + maxHorizRes - 1) / maxHorizRes;
						compWidthInBlocks[i] = (compWidthInBlocks[i] + 7) / 8;
						if (this.scaleFactor == SCALE_FACTOR_NONE) { // 1:1
							mcuRow[i] = new byte[64 * compWidthInBlocks[i] * compVertRes[i]];
						} else {
							mcuRow[i] = new byte[64 * compVertRes[i] * compHorizRes[i]];
						}
					}
					mcuRowNum = 0;
					if (numComponents > 1) {
						// The size is padded to whole MCUs. Example: width 100 with maxHorizRes 2
						// gives 112.
						samples_width = 8 * maxHorizRes * (((width + 8 * maxHorizRes - 1)) / (8 * maxHorizRes));
						samples_height = 8 * maxVertRes * (((height + 8 * maxVertRes - 1)) / (8 * maxVertRes));
					}
					state = JAYPEG_STATE_FRAME;
					break;
				case JAYPEG_STATE_RESTART:
					status = decodeMCU();
					break;
				case JAYPEG_STATE_FIND_MARKER:
					while (state == JAYPEG_STATE_FIND_MARKER) {
						if (this.bufferLen < 2) {
							return this.bufferLen;
						} else if ((this.buffer[this.bufferOffs] & 0xFF) != 0xff || (this.buffer[this.bufferOffs + 1]) == 0) {
							this.bufferOffs++;
							this.bufferLen--;
						} else {
							if ((this.buffer[this.bufferOffs + 1] & 0xFF) >= JAYPEG_MARKER_RST0 && (this.buffer[this.bufferOffs + 1] & 0xFF) <= JAYPEG_MARKER_RST7) {
								state = JAYPEG_STATE_RESTART;
								this.bufferOffs += 2;
								this.bufferLen -= 2;
							} else {
								state = JAYPEG_STATE_FRAME;
							}
						}
					}
					break;
				case JAYPEG_STATE_DONE:
					return 0;
				}
			} while (status == JAYPEG_OK);
		}
		if (status == JAYPEG_NOT_ENOUGH_DATA) {
			return this.bufferLen;
		}
		return status;
	}

	// Reads a Define Huffman Tables segment in the input stream
	private int readDHT() {
		if (bufferLen < 4) {
			return JAYPEG_NOT_ENOUGH_DATA;
		}
		int len = ((buffer[bufferOffs + 2] & 0xFF) << 8) | (buffer[bufferOffs + 3] & 0xFF);
		if (bufferLen < (len + 2)) {
			return JAYPEG_NOT_ENOUGH_DATA;
		}
		len -= 2;
		bufferOffs += 4;
		bufferLen -= 4;
		while (len > 0) {
			int tableId = (buffer[bufferOffs] & 15);
			if (tableId >= JAYPEG_MAX_TABLES) {
				return JAYPEG_INVALID_DATA;
			}
			// The class bit (0x10) becomes 4, so AC tables are stored at ids 4-7 and DC tables at
			// ids 0-3, the numbering compHTableNum uses.
			int offset = (buffer[bufferOffs] & 0x10) >> 2;
			tableId |= offset;
			bufferOffs++;
			bufferLen--;
			len--;

			// Read in the number of symbols for each code length (1 to 16 bits).
			// Codes longer than the look-ahead bits are decoded bit by bit.
			int totalCodeCount = 0;
			short symbolCount[] = new short[16];
			for (int i = 0; i < 16; i++) {
				symbolCount[i] = (short) (buffer[bufferOffs + i] & 0xFF);
				totalCodeCount += symbolCount[i];
			}

			// Expand the code length of each symbol and generate the codes
			int symbolLength[] = new int[totalCodeCount + 1];
			int code[] = new int[totalCodeCount];

			int si = 0;
			for (int i = 0; i < 16; i++) {
				for (int j = 1; j <= symbolCount[i]; j++, si++) {
					symbolLength[si] = i + 1;
				}
			}
			symbolLength[si] = 0;
			int lastP = si;

			// Canonical code assignment: codes of one length are consecutive, and moving to a
			// longer length doubles the next code. Example: counts of 0, 2 and 1 for lengths 1-3
			// give codes 00, 01 and 100.
			int ci = 0;
			int k = 0;
			si = symbolLength[0];
			while (symbolLength[ci] != 0) {
				while (symbolLength[ci] == si) {
					code[ci++] = k++;
				}
				if (symbolLength[ci] != 0) {
					while (symbolLength[ci] != si) {
						si++;
						k = k << 1;
					}
				}
			}

			huffMinCode[tableId] = new int[16];
			huffMaxCode[tableId] = new int[16];
			huffValPtr[tableId] = new short[16];
			int valPtr = 0;
			for (int i = 0; i < 16; i++) {
				if (symbolCount[i] == 0) {
					huffMaxCode[tableId][i] = -1;
				} else {
					huffValPtr[tableId][i] = (short) valPtr;
					huffMinCode[tableId][i] = code[valPtr];
					valPtr += (symbolCount[i] - 1);
					huffMaxCode[tableId][i] = code[valPtr];
					valPtr++;
				}
			}
			bufferOffs += 16;
			bufferLen -= 16;
			len -= 16;

			// Copy the symbols over
			huffVal[tableId] = new byte[lastP];
			for (int i = 0; i < lastP; i++) {
				huffVal[tableId][i] = buffer[bufferOffs + i];
			}
			bufferOffs += lastP;
			bufferLen -= lastP;
			len -= lastP;

			// Build the look-ahead table: code lengths in the first half, symbols in the second half.
			// (Assumes JAYPEG_HUFF_LOOK_AHEAD_BITS is 8.)
			huffLook[tableId] = new byte[512];
			// Every prefix that no short code covers keeps JAYPEG_HUFF_LOOK_AHEAD_BITS + 1, which
			// sends decodeHuffman to the slow path.
			for (int i = 0; i < 256; i++) {
				huffLook[tableId][i] = (JAYPEG_HUFF_LOOK_AHEAD_BITS + 1);
			}
			int v = 0;
			for (int i = 1; i <= JAYPEG_HUFF_LOOK_AHEAD_BITS; i++) {
				for (int j = 0; j < symbolCount[i - 1]; j++) {
					// A code of length i covers all 2^(8-i) 8-bit values that start with it.
					// Example: code 01 of length 2 fills entries 0x40-0x7F.
					k = code[v] << (JAYPEG_HUFF_LOOK_AHEAD_BITS - i);
					for (int l = 0; l < (1 << (JAYPEG_HUFF_LOOK_AHEAD_BITS - i)); l++) {
						huffLook[tableId][k | l] = (byte) i;
						huffLook[tableId][256 + (k | l)] = huffVal[tableId][v];
					}
					v++;
				}
			}
		}
		return 0;
	}

	private void initHuffman() {
		for (int i = 0; i < JAYPEG_MAX_COMPONENTS; i++) {
			// DC tables use ids 0-3, AC tables ids 4-7
			compHTableNum[i * 2 + 0] = 0;
			compHTableNum[i * 2 + 1] = 4;
		}
		resetHuffman();
	}

	private void resetHuffman() {
		for (int i = 0; i < JAYPEG_MAX_COMPONENTS; i++) {
			huffCompLastDC[i] = 0;
		}
		huffBitBuffer = huffBitBufferLen = 0;
	}

	// Reads the Huffman-coded coefficients of one data unit into coeff.
	// If there is not enough data, the input position and bit buffer are restored.
	private int readHuffSamples(int comp, short[] coeff) {
		// Saving these lets a data unit that runs out of input be undone as a whole. bufferOffs
		// moves back by the bytes consumed and the bit buffer is restored, so the next decode call
		// starts that same data unit again. huffCompLastDC is written only on success, so the DC
		// prediction stays consistent across the retry.
		int oldIn = bufferLen;
		int oldBuffer = huffBitBuffer;
		int oldLen = huffBitBufferLen;
		int t, s, acTable, k;
		t = decodeHuffman(compHTableNum[comp * 2]);
		if (t < 0) {
			bufferOffs -= (oldIn - bufferLen);
			bufferLen = oldIn;
			huffBitBuffer = oldBuffer;
			huffBitBufferLen = oldLen;
			return t;
		}
		s = readHuffBits(t);
		if (s < 0) {
			bufferOffs -= (oldIn - bufferLen);
			bufferLen = oldIn;
			huffBitBuffer = oldBuffer;
			huffBitBufferLen = oldLen;
			return s;
		}
		coeff[0] = (short) (extendHuffBits(t, s) + huffCompLastDC[comp]);
		acTable = compHTableNum[comp * 2 + 1];
		for (k = 1; k < 64; k++) {
			s = decodeHuffman(acTable);
			if (s < 0) {
				bufferOffs -= (oldIn - bufferLen);
				bufferLen = oldIn;
				huffBitBuffer = oldBuffer;
				huffBitBufferLen = oldLen;
				return s;
			}
			t = s & 15;
			s >>= 4;
			// The low nibble is the bit size and the high nibble is the run of zero coefficients
			// before it. Size 0 with run 15 skips 16 zeros (15 here plus the loop step). Any other
			// size-0 symbol ends the block.
			if (t == 0) {
				if (s != 15) {
					huffCompLastDC[comp] = coeff[0];
					return 0;
				}
				k += 15;
			} else {
				int bits = readHuffBits(t);
				if (bits < 0) {
					bufferOffs -= (oldIn - bufferLen);
					bufferLen = oldIn;
					huffBitBuffer = oldBuffer;
					huffBitBufferLen = oldLen;
					return bits;
				}
				k += s;
				// Clamping keeps a run that would pass the last coefficient inside the 64-entry
				// array.
				if (k >= 64) {
					k = 63;
				}
				coeff[k] = (short) extendHuffBits(t, bits);
			}
		}
		huffCompLastDC[comp] = coeff[0];
		return 0;
	}

	// Reads x bits from the bit buffer
	private int readHuffBits(int x) {
		int a;
		if (x == 0) {
			return 0;
		}
		if (huffBitBufferLen < x) {
			fillHuffBitBuffer();
			if (huffBitBufferLen < x) {
				return JAYPEG_NOT_ENOUGH_DATA;
			}
		}
		a = huffBitBuffer >>> (32 - x);
		huffBitBuffer <<= x;
		huffBitBufferLen -= x;
		return a;
	}

	// Converts the t-bit value x to its signed value.
	private static int extendHuffBits(int t, int x) {
		// Example with t = 3: raw values 0-3 map to -7 to -4 (2 becomes 2 - 7 = -5), and 4-7 stay
		// positive. For t = 0, Java takes the shift count of 1 << -1 mod 32, which gives a
		// negative bound, so x (0) is returned unchanged.
		if (x < (1 << (t - 1))) {
			x += ((-1) << t) + 1;
		}
		return x;
	}

	// Decodes the next symbol using the given Huffman table
	private int decodeHuffman(int table) {
		int a;
		if (huffBitBufferLen < JAYPEG_HUFF_LOOK_AHEAD_BITS) {
			fillHuffBitBuffer();
			if (huffBitBufferLen < JAYPEG_HUFF_LOOK_AHEAD_BITS) {
				// Near the end of the scan data fewer than 8 bits may be left, so the code is
				// built from length 1 up.
				return decodeHuffmanSlow(table, 1);
			}
		}
		// We can do look-ahead in this case
		a = huffBitBuffer >>> (32 - JAYPEG_HUFF_LOOK_AHEAD_BITS);
		// Entries of JAYPEG_HUFF_LOOK_AHEAD_BITS + 1 mark prefixes of longer codes, which are
		// decoded bit by bit starting at length 9.
		if (huffLook[table][a] <= JAYPEG_HUFF_LOOK_AHEAD_BITS) {
			huffBitBuffer <<= huffLook[table][a];
			huffBitBufferLen -= huffLook[table][a];
			return (huffLook[table][256 + a] & 0xFF);
		}
		// Use the slow route
		return decodeHuffmanSlow(table, JAYPEG_HUFF_LOOK_AHEAD_BITS + 1);
	}

	// Finds the value corresponding to a Huffman code, reading it bit by bit
	private int decodeHuffmanSlow(int table, int codeLength) {
		int l = codeLength - 1, a;
		a = readHuffBits(codeLength);
		if (a < 0) {
			return a;
		}
		// l is the code length minus one. Lengths without codes have huffMaxCode -1, so every code
		// value passes them and the search keeps extending.
		while ((l < 16) && (a > huffMaxCode[table][l])) {
			l++;
			int bit = readHuffBits(1);
			if (bit < 0) {
				return bit;
			} else {
				a = (a << 1) | bit;
			}
		}
		a = huffValPtr[table][l] + (a - huffMinCode[table][l]);
		return (huffVal[table][a] & 0xFF);
	}

	// Fill the bitwise buffer with data, taking into account spacers (0xFF 0x00) and stopping at markers.
	private void fillHuffBitBuffer() {
		// The loop stops at 24 bits so the next byte always fits, since the shift below is then 0
		// or more. Example: with 20 bits held, the byte lands in bits 4-11 counted from the low
		// end.
		while (huffBitBufferLen <= (32 - 8) && bufferLen > 0) {
			int c = buffer[bufferOffs] & 0xFF;
			// A 0xFF followed by 0x00 is a stuffed data byte, and the 0x00 is dropped. Any other
			// byte after 0xFF is a marker, which stays unread for the marker search. With only one
			// byte left it cannot tell which case it is, so it waits for more data.
			if (c == 0xFF) {
				if (bufferLen < 2 || buffer[bufferOffs + 1] != 0) {
					break;
				}
				bufferOffs++;
				bufferLen--;
			}
			bufferOffs++;
			bufferLen--;
			huffBitBuffer |= c << ((32 - 8) - huffBitBufferLen);
			huffBitBufferLen += 8;
		}
	}

	// Reads a Define Quantization Tables segment in the input stream
	private int readDQT() {
		int len, precision, index, i;
		if (bufferLen < 4) {
			return JAYPEG_NOT_ENOUGH_DATA;
		}
		len = ((buffer[bufferOffs + 2] & 0xFF) << 8) | (buffer[bufferOffs + 3] & 0xFF);
		if (bufferLen < (len + 2)) {
			return JAYPEG_NOT_ENOUGH_DATA;
		}
		bufferOffs += 4;
		bufferLen -= 4;
		len -= 2;
		while (len > 0) {
			precision = 0;
			if ((buffer[bufferOffs] & 0xF0) != 0) {
				precision = 1;
			}
			index = buffer[bufferOffs] & 0x0F;
			if (index >= JAYPEG_MAX_TABLES) {
				return JAYPEG_INVALID_DATA;
			}
			bufferOffs++;
			bufferLen--;
			len--;
			quantTables[index] = new int[64];
			// A nonzero high nibble means 16-bit entries, which take 128 bytes instead of 64.
			if (precision != 0) {
				for (i = 0; i < 64; i++) {
					// Entry i is read from file position jaypeg_zigzag[i], the same mapping
					// transform uses for coeff. It is premultiplied by jaypeg_idft_const so
					// dequantization and constant scaling take one multiply.
					int t = jaypeg_zigzag[i];
					quantTables[index][i] = ((buffer[bufferOffs + t * 2] & 0xFF) << 8) | (buffer[bufferOffs + t * 2 + 1] & 0xFF);
					quantTables[index][i] *= jaypeg_idft_const[i];
				}
				bufferOffs += 128;
				bufferLen -= 128;
				len -= 128;
			} else {
				for (i = 0; i < 64; i++) {
					int t = jaypeg_zigzag[i];
					quantTables[index][i] = (buffer[bufferOffs + t] & 0xFF);
					quantTables[index][i] *= jaypeg_idft_const[i];
				}
				bufferOffs += 64;
				bufferLen -= 64;
				len -= 64;
			}
		}
		return JAYPEG_OK;
	}

	// Fixed-point multiplication of n by the constant c, scaled by 256
	private static int jayConstMul(int n, int c) {
		// Shifting before multiplying keeps the product within int, at the cost of the low 8 bits
		// of n. Example: jayConstMul(1024, 362) = 4 * 362 = 1448.
		return ((n >> 8) * c);
	}

	// Offsets of the rows in an 8x8 block
	private static final int JROW0 = 8 * 0, JROW1 = 8 * 1, JROW2 = 8 * 2, JROW3 = 8 * 3, JROW4 = 8 * 4, JROW5 = 8 * 5, JROW6 = 8 * 6, JROW7 = 8 * 7;
	// Fixed-point constants of the inverse DCT
	private static final int C2 = 473, C4 = 362, C6 = 196, C4C2 = 669, C4C6 = 277;
	private static final int Q = 277, R = 669, C4Q = 392, C4R = 946;

	// Dequantizes the coefficients and performs a fixed-point inverse DCT,
	// writing clamped 8-bit samples to mcuRow with the given row stride.
	private void transform(int compNum, short[] coeff, byte[] mcuRow, int offset, int stride) {
		int work[] = new int[64];
		int i;
		for (i = 0; i < 8; i++) {
			// When all AC coefficients of a column are zero, every output of that column equals
			// the dequantized DC value, so the butterfly is skipped.
			if (coeff[jaypeg_zigzag[i + JROW1]] == 0 && coeff[jaypeg_zigzag[i + JROW2]] == 0 && coeff[jaypeg_zigzag[i + JROW3]] == 0 && coeff[jaypeg_zigzag[i + JROW4]] == 0 && coeff[jaypeg_zigzag[i + JROW5]] == 0 && coeff[jaypeg_zigzag[i + JROW6]] == 0 && coeff[jaypeg_zigzag[i + JROW7]] == 0) {
				int v = coeff[jaypeg_zigzag[i]] * quantTables[compQTableNum[compNum]][i];
				work[i] = v;
				work[i + JROW1] = v;
				work[i + JROW2] = v;
				work[i + JROW3] = v;
				work[i + JROW4] = v;
				work[i + JROW5] = v;
				work[i + JROW6] = v;
				work[i + JROW7] = v;
				continue;
			}
			work[i] = coeff[jaypeg_zigzag[i]] * quantTables[compQTableNum[compNum]][i];
			work[i + JROW1] = coeff[jaypeg_zigzag[i + JROW1]] * quantTables[compQTableNum[compNum]][i + JROW1];
			work[i + JROW2] = coeff[jaypeg_zigzag[i + JROW2]] * quantTables[compQTableNum[compNum]][i + JROW2];
			work[i + JROW3] = coeff[jaypeg_zigzag[i + JROW3]] * quantTables[compQTableNum[compNum]][i + JROW3];
			work[i + JROW4] = coeff[jaypeg_zigzag[i + JROW4]] * quantTables[compQTableNum[compNum]][i + JROW4];
			work[i + JROW5] = coeff[jaypeg_zigzag[i + JROW5]] * quantTables[compQTableNum[compNum]][i + JROW5];
			work[i + JROW6] = coeff[jaypeg_zigzag[i + JROW6]] * quantTables[compQTableNum[compNum]][i + JROW6];
			work[i + JROW7] = coeff[jaypeg_zigzag[i + JROW7]] * quantTables[compQTableNum[compNum]][i + JROW7];

			// Even part
			int x0 = work[i];
			int x4 = work[i + JROW4];
			int d26 = work[i + JROW2] - work[i + JROW6];
			int s26 = work[i + JROW2] + work[i + JROW6];
			int d04 = x0 - x4;
			int e26 = jayConstMul(d26, C4) - s26;
			int even2 = d04 - e26;
			int even1 = d04 + e26;
			int s04 = x0 + x4;
			int even3 = s04 - s26;
			int even0 = s04 + s26;

			// Odd part
			int d53 = work[i + JROW5] - work[i + JROW3];
			int s17 = work[i + JROW1] + work[i + JROW7];
			int s35 = work[i + JROW3] + work[i + JROW5];
			int odd0 = s17 + s35;
			int m17 = jayConstMul(s17 - s35, C4);
			int d17 = work[i + JROW1] - work[i + JROW7];
			int z5 = jayConstMul(d53 + d17, C6);
			int t4 = jayConstMul(-d53, Q) - z5;
			int odd1 = jayConstMul(d17, R) - z5 - odd0;
			int odd2 = odd1 - m17;
			int odd3 = t4 - odd2;

			work[i] = even0 + odd0;
			work[i + JROW1] = even1 + odd1;
			work[i + JROW2] = even2 - odd2;
			work[i + JROW3] = even3 - odd3;
			work[i + JROW4] = even3 + odd3;
			work[i + JROW5] = even2 + odd2;
			work[i + JROW6] = even1 - odd1;
			work[i + JROW7] = even0 - odd0;
		}
		for (i = 0; i < 64; i += 8) {
			// This is the same shortcut for rows. Outputs carry 11 fractional bits: adding 1024
			// rounds, >> 11 drops them, 128 restores the level shift, and 256 offsets into the
			// 768-entry clamp table. So a rounded value from -384 to 383 stays a valid index.
			if (work[i + 1] == 0 && work[i + 2] == 0 && work[i + 3] == 0 && work[i + 4] == 0 && work[i + 5] == 0 && work[i + 6] == 0 && work[i + 7] == 0) {
				byte newvalue = (byte) jay_clamp_data[256 + 128 + ((work[i] + 1024) >> 11)];
				mcuRow[offset] = newvalue;
				mcuRow[offset + 1] = newvalue;
				mcuRow[offset + 2] = newvalue;
				mcuRow[offset + 3] = newvalue;
				mcuRow[offset + 4] = newvalue;
				mcuRow[offset + 5] = newvalue;
				mcuRow[offset + 6] = newvalue;
				mcuRow[offset + 7] = newvalue;
				offset += stride;
				continue;
			}
			// Even part
			int x0 = work[i];
			int x4 = work[i + 4];
			int d26 = work[i + 2] - work[i + 6];
			int s26 = work[i + 2] + work[i + 6];
			int d04 = x0 - x4;
			int e26 = jayConstMul(d26, C4) - s26;
			int even2 = d04 - e26;
			int even1 = d04 + e26;
			int s04 = x0 + x4;
			int even3 = s04 - s26;
			int even0 = s04 + s26;

			// Odd part
			int d53 = work[i + 5] - work[i + 3];
			int s17 = work[i + 1] + work[i + 7];
			int s35 = work[i + 3] + work[i + 5];
			int odd0 = s17 + s35;
			int m17 = jayConstMul(s17 - s35, C4);
			int d17 = work[i + 1] - work[i + 7];
			int z5 = jayConstMul(d53 + d17, C6);
			int t4 = jayConstMul(-d53, Q) - z5;
			int odd1 = jayConstMul(d17, R) - z5 - odd0;
			int odd2 = odd1 - m17;
			int odd3 = t4 - odd2;

			mcuRow[offset] = (byte) jay_clamp_data[256 + 128 + ((even0 + odd0 + 1024) >> 11)];
			mcuRow[offset + 1] = (byte) jay_clamp_data[256 + 128 + ((even1 + odd1 + 1024) >> 11)];
			mcuRow[offset + 2] = (byte) jay_clamp_data[256 + 128 + ((even2 - odd2 + 1024) >> 11)];
			mcuRow[offset + 3] = (byte) jay_clamp_data[256 + 128 + ((even3 - odd3 + 1024) >> 11)];
			mcuRow[offset + 4] = (byte) jay_clamp_data[256 + 128 + ((even3 + odd3 + 1024) >> 11)];
			mcuRow[offset + 5] = (byte) jay_clamp_data[256 + 128 + ((even2 + odd2 + 1024) >> 11)];
			mcuRow[offset + 6] = (byte) jay_clamp_data[256 + 128 + ((even1 - odd1 + 1024) >> 11)];
			mcuRow[offset + 7] = (byte) jay_clamp_data[256 + 128 + ((even0 - odd0 + 1024) >> 11)];

			offset += stride;
		}
	}
}
