/*
 * Runs the browser's main screen: a Canvas that starts the application, holds the stack of Window
 * objects, turns raw key and pointer events into application key codes and commands, and paints
 * the windows under a headline and a softkey or progress bar. The constructor reads settings and
 * fonts, then starts run() on its own thread, which benchmarks the device, builds commands and
 * skin images, creates the first normal window and opens the first page while paint shows a
 * splash. Most input ends in openURL or in the focused, topmost window. Each paintSoftKeyBar call
 * rewrites the static bar command slots, so handlers refresh them before dispatching.
 */
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the canvas, as the command listener for itself and for every TextBox and List it
 * opens, and as the Runnable whose run() performs the slow part of startup away from the
 * constructor.
 */
class Application extends Canvas implements CommandListener, Runnable
{
    /**
     * Startup phase counter, raised three times in run(); paintSplash counts 256 * (1 +
     * loadingStage) out of 1024, so phase 0 draws a quarter of the bar and phase 3 the whole bar
     * when no first-start test is added.
     */
    private int loadingStage = 0;  // for splash screen

    /**
     * Set at the end of run(), or early when the resources could not be fetched; until then paint
     * draws only the splash and performKeyAction drops every key.
     */
    private boolean isLoaded;

	// image var for benchmark
	private Image testImg;

    static String VERSION_TEXT;
    static String VERSION_SHORT;

    // Commands

    static final int COMMAND_MENU = 0;
    static final int COMMAND_SELECT = 1;
    static final int COMMAND_MANAGE = 2;
    static final int COMMAND_STOP = 3;
    static final int COMMAND_BACK = 4;
    static final int COMMAND_YES = 5;
    static final int COMMAND_NO = 6;
    static final int COMMAND_SAVE = 7;
    static final int COMMAND_SUBMIT = 8;
    static final int COMMAND_OK = 9;
    static final int COMMAND_CANCEL = 10;
    static final int COMMAND_CLEAR = 11;
    static final int COMMAND_ZOOM_OUT = 12;
    static final int COMMAND_ACCEPT = 13;
    static final int COMMAND_EXIT = 14;
    static final int COMMAND_TYPED_URLS = 15;
    static final int COMMAND_MORE = 16;
    static final int COMMAND_RELOAD = 17;
    static final int COMMAND_CURRENT_URL = 18;
    static final int COMMAND_CREATE_SEARCH = 19;
    static final int COMMAND_LOGIN = 20;
    static final int COMMAND_COPY = 21;
    static final int COMMAND_SIGNUP = 22;
    static final int COMMAND_NULL = 23;
    static final int COMMAND_NEXT_MATCH = 24;
    static final int COMMAND_INPUT_MENU = 25;
    static final int COMMAND_DELETE = 26;
    static final int COMMAND_ZOOM_IN = 27;
    static final int COMMAND_SAME_AS_LEFT = 28;
    static final int COMMAND_EDIT = 29;
    static final int COMMAND_HISTORY_MENU = 30;
    static final int COMMAND_FIRE = 31;
    static final int COMMAND_USE_ENGLISH = 32;
    static final int COMMAND_USE_HEBREW = 33;
    static final int COMMAND_USE_T9 = 34;
    static final int COMMAND_USE_MULTITAP = 35;
    static final int COMMAND_GO_TO = 36;
    static final int COMMAND_SIGNED_HELP = 37;
    static final int COMMAND_ZOOM_OUT_LOADING = 38; // dual to COMMAND_ZOOM_OUT, used when loading docs

    /**
     * Indexed by the COMMAND_* constants, 0 to 38. Entries are compared by identity, so
     * commandToURL and the pressed-softkey checks only recognise the exact objects stored here by
     * initCommands.
     */
    static final Command[] commands = new Command[39]; // commands[COMMAND_NULL] is an empty placeholder

    /**
     * The bar slots hold indices into commands, not Command objects. paintSoftKeyBar resets all
     * three to COMMAND_NULL on each call and then fills them from the progress state or the
     * focused window, so they are current only right after such a call.
     */
    static int leftBarCommand;
    static int rightBarCommand;
    static int middleBarCommand;
    /**
     * When true, commandAction returns without acting on the next command and clears the flag, so
     * exactly one command is dropped.
     */
    boolean eatNextCommand = false; // see Utils.eatFirstCommandWorkaround
    /**
     * The slot values last pushed to the native command set; paintSoftKeyBar calls setCommands
     * only when the current slots differ from these.
     */
    static int oldLeftBarCommand;
    static int oldRightBarCommand;
    static int oldMiddleBarCommand;
    /**
     * Last wish passed to setSelectCommand, so setCommands can reapply it after removing and
     * re-adding the native commands.
     */
    static boolean selectCommandPresent;

    /**
     * Milliseconds between synthetic repeats and the period of the repeat timer task, so a held
     * key repeats about 25 times a second after the initial delay.
     */
    private static final int KEY_REPEAT_DELAY = 40;  // arrow key repeat rate

    // idle time after which the key repeat task is destroyed
    private static final int KEY_REPEAT_DESTROY_DELAY = 20000; // 20 sec
	
    /**
     * Keys that auto-repeat outside inline edit, compared after translation and rotation: the four
     * game-action arrows and the digits 2, 4, 6 and 8.
     */
    private static final int[] repeatableKeys = { 
         Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, 
         Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM8 
    };

    // key constants
    public static final int KEY_FIRE = -5;
    /**
     * Application key codes produced by translateKeyCode; being negative, they cannot collide with
     * the positive character codes that digit, star and pound keys keep.
     */
    public static final int KEY_SOFT1 = -6;
    public static final int KEY_SOFT2 = -7;
    public static final int KEY_DELETE = -8;
    public static final int KEY_PAGE_UP = -9;
    public static final int KEY_PAGE_DN = -10;
    public static final int KEY_SYMBOLS = -11;

    /**
     * Raw code of the key last pressed; keyReleased ignores a release of any other key and then
     * sets this to Integer.MAX_VALUE, so a duplicate release is ignored as well.
     */
    private int lastKeyPressed;
    /**
     * Translated key that performKeyAction receives for each synthetic repeat.
     */
    private int lastKeyPressedForRepeat;
    /**
     * Time in milliseconds when the next repeat is due; startKeyRepeat sets the first, keyRepeat
     * the later ones.
     */
    private long nextKeyRepeatTime;
    /**
     * Repeats performed so far for the held key; -1 means nothing repeats, 0 means pressed but not
     * yet repeated.
     */
    private int keyRepeats = -1;
    /**
     * Timer task created lazily by startKeyRepeat and cancelled by keyRepeat after a long idle
     * spell, so the timer does not tick while keys are unused.
     */
    private Task keyRepeatTask;
    /**
     * Set when a repeat is due and consumed by the next paint, which performs the repeat there, so
     * repeats run at most once per painted frame.
     */
    private boolean keyRepeated;

    // typing this sequence toggles debug mode
    private static final int[] SYS_INFO_KEY_SEQUENCE = {
         KEY_NUM6, KEY_NUM6, KEY_NUM7, KEY_NUM7, KEY_NUM4, KEY_NUM7,
         KEY_NUM2, KEY_NUM7, KEY_NUM2, KEY_NUM4, KEY_NUM3 };
    /**
     * Rolling window of the most recent translated keys, as long as the sequence it is matched
     * against in updateKeySequence.
     */
    private int[] keySequence = new int[SYS_INFO_KEY_SEQUENCE.length];

    /**
     * Zero when no shortcut is pending; otherwise the pound or star key code that started a
     * two-key shortcut.
     */
    private int shortcutPrefix = 0;
    /**
     * Non-null while the delayed shortcut help is pending; transformKeycodeToScreen stops rotating
     * the digit keys while it is set.
     */
    private Task shortcutHelpTask;
    /**
     * Time of the last left-softkey release, or -1; under the softkey timing flag a left-softkey
     * press within 100 ms of it is dropped together with its release.
     */
    private static long noE65WorkaroundLSKTime = -1;
    private static boolean noE65WorkaroundLSKIgnored = false;

    /**
     * The Window or Command that receives the current press, drags and release; while it is
     * non-null every key event is ignored.
     */
    private Object pointerCapture;
    int pointerSeq; // increases each time the pointer is pressed, used to detect a held pointer
                    
    /**
     * Window stack in z-order: it starts with the normal window created in run(), and the last
     * element is focused and painted on top.
     */
    private static Vector windows = new Vector();
    /**
     * Bar visibility seen by the previous paint; a change triggers repositionWindows before
     * painting, since the space left for windows changes.
     */
    private boolean softKeyBarWasVisible;
    
    /**
     * Softkey bar and headline heights in pixels, computed in setupFontsAndSkin from the font
     * heights.
     */
    static int barHeight = 0;
    static int headlineHeight = 0;
    
    
    /**
     * Edge of the square favicon in the headline: min(16, headlineHeight - 4).
     */
    static int faviconSize = 0;
    /**
     * Touch devices start with the cursor hidden; a pointer press hides it and any key in
     * performKeyAction shows it again.
     */
    private boolean hideCursor;

    /**
     * Dimensions of the drawing area in the current orientation.
     */
    public static int canvasWidth, canvasHeight;
    /**
     * canvasWidth and canvasHeight are these values swapped in landscape mode; drawing code uses
     * the canvas values, code facing the platform uses these.
     */
    static int systemWidth, systemHeight;     // dimensions as reported by the system
    FileSystem filesys;

    /**
     * Suffix modes for paintProgress: nothing, animated dots, or a percentage.
     */
    private static final int MSG_APPEND_NONE = 0;
    private static final int MSG_APPEND_DOTS = 1;
    private static final int MSG_APPEND_PERCENT = 2;

    /**
     * Splash resources, loaded lazily by paintSplash and dropped by the first full paint.
     */
    private Image splashImage;
    private Image cobrandSplash;
    private Image[] splashProgressImages;
    private int[] splashProgressGradient1;
    private int[] splashProgressGradient2;
    /**
     * While true the splash stays up, setCommands does nothing, and run() waits on this object
     * until it is cleared.
     */
    static boolean delaySplash = true;
    private int extraSplashDots = 0;

    /**
     * Proxy index and start time of the connection test that paintSplash last saw, used to advance
     * the bar within one proxy's share over 30 seconds.
     */
    private static int lastTestProxy = -1;
    private static long lastTestStart = 0L;

    // skin colors, read from one pixel row of the skin image
    static int[] skin;

    /**
     * Headline skin image scaled to headlineHeight and drawn right-aligned by paintHeadline; null
     * when no skin image could be loaded.
     */
    Image skinImage;
    Image buttonImage;
    Image padlockImage;
    Image zoomOutImage, zoomOutImageBlended;
    int zoomOutImageOffset;

    /**
     * Encoded icon bytes kept raw; only the heights of the two field icons are decoded up front.
     */
    static byte[] defaultFavIcon, urlFieldIcon, searchFieldIcon, searchExtraIcon;
    static int urlFieldIconHeight, searchFieldIconHeight;

    // cached, calculated
    int[] headerGradientColors, softKeyBarGradientColors, splashGradientColors;

    /**
     * Three-row shadow below the headline, as wide as the canvas; paint rebuilds it lazily because
     * sizeChanged discards it.
     */
    Image headlineShadow;

    /**
     * Pieces of a nine-part menu shadow cut from the skin once, and only when the device blends
     * alpha well; they stay null otherwise.
     */
    static Image menuShadowUpperLeft;
    static Image menuShadowUpper;
    static Image menuShadowUpperRight;
    static Image menuShadowLeft;
    static Image menuShadowRight;
    static Image menuShadowLowerRight;
    static Image menuShadowBelow;
    static Image menuShadowLowerLeft;
    static Image inputBoxShadowUpperRight;
    static Image inputBoxShadowRight;
    static Image inputBoxShadowLowerRight;
    static Image inputBoxShadowBelow;
    static Image inputBoxShadowLowerLeft;
    static Image inputBoxShadowLeft;
    static Image inputBoxShadowUpperLeft;

    /**
     * Progress timer task; startProgressBarTask keeps at most one.
     */
    private TimerTask progressTask;
    private static long progressFetchStarted; // set in startProgressBarTask()

    /**
     * animating is true while a frame sequence runs; continueAnimation is cleared at the start of
     * each paint and set again by any animation still moving, which makes paint request another
     * frame.
     */
    private static boolean animating;
    private static boolean continueAnimation;
    /**
     * Paint start time in milliseconds truncated to int, shared by every getAnimationAmount call
     * of one frame so all windows animate in step.
     */
    private static int paintBegin;
    private static final int ANIMATION_TIME = 160;

    // for backbuffer
    public static Image backBuffer;
    /**
     * The backbuffer is created lazily in paint for manual double buffering or landscape mode, and
     * its byte estimate is added to Utils.reservedMemory.
     */
    private static Graphics backBufferG;

    private static Graphics tempG;              // screen graphics while painting into the backbuffer
    private static Sprite backBufferSprite;     // rotating image

    /**
     * Cleared when the menu page opens; while it is false, menu shortcut hints are not drawn and
     * hintTask is scheduled instead.
     */
    static boolean hintTimePassed = false;
    static Task hintTask;

    // native text input
    private TextBox urlBox = null;
    /**
     * Typed URLs with the newest last; openUserEnteredURL moves a repeated URL to the end and
     * keeps at most 31.
     */
    static Vector enteredURLs = new Vector();
    /**
     * Kept sorted ignoring case by updateEnteredSearches, with at most 31 entries.
     */
    static Vector enteredSearches = new Vector();
    /**
     * TextBox prepared by openTextBox, kept so showTextBox can display it again later.
     */
    private static TextBox nextTextBox;
    private static int nextTextBoxOrgLen;      // length of the original value before it was cut

    // History
    static Vector pageHistory;

    // clock
    private TimerTask clockTask;
    /**
     * Time text drawn in the bar's middle slot; empty when the clock is off.
     */
    private String clockString = "";

    /**
     * Single timer thread for the timed tasks scheduled here: key repeat, shortcut help, progress,
     * clock, hints and held-pointer checks.
     */
    Timer timer = new Timer();
    /**
     * Pending page refresh, if any; openURL stops it when an external page opens and routes
     * refresh loads to its window.
     */
    public static Document.RefreshThread refreshThread;

    /**
     * Runs on the platform's thread, so only quick setup happens here: settings, stored data,
     * fonts and full-screen mode. The canvas is made current before startup finishes so the splash
     * can paint, and the rest is handed to run() on a new thread.
     */
    Application()
    {
        Browser.app = this; // Assigned here so that log() works;
        if (Utils.debug("default")) {
            Calendar c = Calendar.getInstance();
            log("Starting browser at " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND));
        }

        // Read saved settings
        Utils.readCustomizations();
        Utils.detectManufacturerAndWorkarounds();
        Utils.readSettings();
        ZeroRating.init();

        if(!Utils.everConnected) { 
            // never connected successfully, so the stored data is not trusted
            Utils.deleteRMS("eurls");
            Utils.deleteRMS("b");
            Utils.deleteRMS("se");
        }

        Utils.loadTRes();
        Utils.perhapsLoadBitmapFonts();

        // FileSystem creation can fail where the optional file API is missing; clearing the flag
        // keeps paintSoftKeyBar from reading a null filesys.
        if (Utils.hasFileConnection) {
            try {
                filesys = new FileSystem();
            } catch (Throwable t) {
                Utils.hasFileConnection = false; // on fail mark it as unavailable
            }
        }

        // determine initial state of hide cursor here
        hideCursor = Utils.hasPointerEvents;

        // Six fonts in pairs of small, medium and large: even indices plain, odd indices bold
        // unless bold is disabled.
        int styleBold = Utils.disableBoldFont ? Font.STYLE_PLAIN : Font.STYLE_BOLD;
        Utils.fonts = new Font[6];
        Utils.fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Utils.fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, styleBold, Font.SIZE_SMALL);
        Utils.fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Utils.fonts[3] = Font.getFont(Font.FACE_PROPORTIONAL, styleBold, Font.SIZE_MEDIUM);
        Utils.fonts[4] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        Utils.fonts[5] = Font.getFont(Font.FACE_PROPORTIONAL, styleBold, Font.SIZE_LARGE);

        // Full-screen mode is skipped when either flag says the platform keeps its own bars.
        if (!Utils.fullScreenP910Workaround && !Utils.nativeBarCommandsWorkaround) {
            setFullScreenMode(true);
        }
        // Shown before run() starts so splash frames can paint during startup.
        Browser.display.setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Background startup: measure the screen, benchmark, build commands, skin and the first
     * window, read state and open the first page. Each repaint and serviceRepaints pair forces the
     * splash to show the new phase at once, since this thread stays busy.
     */
    public void run()
    {
        setCommandListener(this);
        Utils.churnRandomTime();
        // System sizes come from the canvas; in landscape the drawing area uses them swapped.
        canvasWidth = systemWidth = getWidth();
        canvasHeight = systemHeight = getHeight();
        if (Utils.landscapeMode) {
            canvasWidth = systemHeight;
            canvasHeight = systemWidth;
        }
        // Called with the current value, so only its finally block runs and landscapeSoftkeys is
        // computed for the measured screen.
        setLandscapeMode(Utils.landscapeMode);
        showClock(Utils.showClock);
        
        loadingStage++;

        // A negative score means none was measured. The loop scales an image bilinearly until one
        // second passes or the score reaches 10; the target size shrinks by 2 per pass, so from a
        // score of -1 the passes use 82, 80, 78 and so on, and five passes in a second end at 4.
        if (Utils.benchmarkScoreScale < 0) {
            // var for calculating time
            long t;

            testImg = Image.createImage(80, 80);

            if (!Utils.disableImageBenchmark) {

                t = System.currentTimeMillis() + 1000;

                do {
                    testImg = Utils.scaleImage(testImg, 0, 80 - Utils.benchmarkScoreScale * 2, Utils.SCALE_IMAGE_BILINEAR, true);
                    Utils.benchmarkScoreScale++;
                } while (t > System.currentTimeMillis() && Utils.benchmarkScoreScale < 10);
            } else {
                // With the image benchmark disabled a fixed score of 3 is used.
                Utils.benchmarkScoreScale = 3;
            }

            log("detect", "benchmarkScoreScale: " + Utils.benchmarkScoreScale);
            // Slow scaling turns off refined scaling and animations together.
            if (Utils.benchmarkScoreScale < Utils.ScaleScoreThreshold) {
                Utils.disableRefinedScale = true;
                log("detect", "disable scale image!");

                // disable other animation too!
                Utils.useAnimations = false;
                log("detect", "disable use animation.");
            }
        }

	// check how many images can be drawn, so animations can be disabled on slow devices
        if (Utils.benchmarkScoreImages < 0) {
            // Counts full-screen image draws in 500 ms, starting from the stored negative value;
            // animations are turned off below 10 draws, or below 87 for the manufacturer value
            // tested below.
            testImg = Image.createImage(systemWidth, systemHeight);
            Graphics testG = Image.createImage(systemWidth, systemHeight).getGraphics();

            long t = System.currentTimeMillis() + 500;

            do {
                Utils.benchmarkScoreImages++;
                testG.drawImage(testImg, 0, 0, Graphics.TOP | Graphics.LEFT);
            } while (t > System.currentTimeMillis());

            log("detect", "BenchmarkScoreImages score: " + Utils.benchmarkScoreImages);
            int determinePoint = 10;

            if (Utils.manufacturer == Utils.MANUFACTURER_NOKIA) {
                determinePoint = 87;
            }

            if (Utils.benchmarkScoreImages < determinePoint) {
                Utils.useAnimations = false;
                log("detect", "disable use animation.");
            }
        }

        // Forces the first splash phase onto the screen while this thread keeps working.
        repaint();
        serviceRepaints();

        // Commands use strings loaded in the constructor; initCommands also creates urlBox, which
        // commandAction relies on.
        initCommands();
        setupFontsAndSkin();
        Window.initInputMethod();
        // Touch screens get a scroll bar thickness of a 26th of the shorter side, at least 6: a
        // 240x320 screen gives 240 / 26 = 9.
        if (Utils.hasPointerEvents) {
            Window.scrollBarThickness = Math.max(6, Math.min(systemWidth, systemHeight) / 26);
        }

        // The first window, a normal one, must exist before readState() and before the first page
        // opens.
        windows.addElement(new Window(Window.WINDOW_TYPE_NORMAL, null));
        // Runs after the first window exists, as the comment above requires.
        readState();
        Utils.findAvailableMemory();
        
        // With over 200000 bytes free, scaled favicons are cached.
        if (Utils.availableMemory > 200000) {
            Utils.useScaledFaviconCache = true;
        }

        // not enough memory for a rotated backbuffer
        if (Utils.availableMemory < getWidth() * getHeight() * 4 + 50000) {
            // A rotated backbuffer needs about 4 bytes per pixel plus 50000 spare; a 240x320
            // screen needs 357200 bytes, otherwise rotation is disabled.
            Utils.disableRotation = true;
        }
 
        loadingStage++;
        repaint();
        serviceRepaints();
        
        boolean firstPageOpenedEarly = false;   // indicate that openFirstPage() must not be called another time
        // Without stored resources the first page opens now, with everAcceptedEULA reset so
        // openFirstPage takes the first-start path; this thread then waits on this object until
        // delaySplash is cleared.
        if (!Utils.isResourcesDownloaded) {     // resources are not stored yet, they have to be fetched
            firstPageOpenedEarly = true;
            Utils.everAcceptedEULA = false;     // fetching the resources means accepting the EULA as well
            openFirstPage();
            // wait until the resources are fetched
            while(delaySplash) {
                Utils.mutexWait(this,0);
            }

            // by now we've got the resources or failed
            if (!Utils.isResourcesDownloaded){
                // The fetch failed: loading is marked done and run() stops, skipping JPEG
                // detection, global images and the second first-page open.
                isLoaded = true;
                repaint();
                return;
            }
        } 

        Utils.detectJPEGDecoder();
        
        // Global images need the resources, so they are set up only after the wait above.
        setupGlobalImages();
        loadingStage++;
        repaint();
        serviceRepaints();

        // Makes sure openFirstPage runs once per startup.
        if(!firstPageOpenedEarly) {
            openFirstPage();
        }
        
        isLoaded = true;
        repaint();
        serviceRepaints();
        // Saves settings once startup has completed.
        Utils.writeSettings(false);
    } 

    /**
     * Restores page history from store "h1", falling back to an empty vector sized for the
     * 30-entry cap that updateHistory keeps, then loads bookmarks and search engines.
     */
    private void readState()
    {
		// read page history
        pageHistory = Utils.readVector(true, "h1", 0);
        if (pageHistory == null) {
            pageHistory = new Vector(30);
        }

        Utils.readBookmarksAndSearchEngines();
    }

    /**
     * True when the EULA has not been accepted and a non-empty first-start URL is configured.
     */
    private boolean shouldLoadEULA() {
        return !Utils.everAcceptedEULA && Config.FIRST_TIME_START_URL != null && Config.FIRST_TIME_START_URL.length() > 0;
    }

    /**
     * First start opens the configured start URL with a connection test, reset to proxy -1 unless
     * a test already runs; later starts open internal page 65.
     */
    void openFirstPage() {
        if (shouldLoadEULA()) {      // show the EULA the first time
            if (!SocketMaster.connectionTest) {
                SocketMaster.connectionTest = true;
                SocketMaster.testingProxy = -1;
            }
            openURL(Config.FIRST_TIME_START_URL);
        } else {
            openURL(Utils.encodeInternalURL(65));
        }
    }

    /**
     * Changes orientation only when enable differs from the current mode: fonts and skin are
     * rebuilt, sizeChanged runs with (-1, -1), which never matches a real size, and the page may
     * reload. The finally block always recomputes landscapeSoftkeys, even when nothing changed or
     * a step threw.
     */
    void setLandscapeMode(boolean enable) {
        try {
            if (enable != Utils.landscapeMode) {
                Utils.landscapeMode = enable;
                Browser.app.setupFontsAndSkin();
                Browser.app.sizeChanged(-1, -1);
                reloadOnSizeChanged();
            }
        } finally {
            // Softkeys move when landscape is on and the device has no touch screen or allows it
            // on touch screens; the XOR flips that on screens wider than 300 under the
            // communicator flag, and the auto-rotation flag forces it on wider-than-tall screens.
            // Example: landscape, no touch, communicator flag, width 640 gives true XOR true, so
            // the softkeys stay.
            boolean moveSoftkeys = enable && (!Utils.hasPointerEvents || Utils.landscapeSoftkeysOnTouchscreen);
            boolean wideScreen = (systemWidth > 300);
            Utils.landscapeSoftkeys = (moveSoftkeys ^ (Utils.nokiaCommuicatorSoftkeysWorkaround && wideScreen)) || (Utils.nokiaE66AutoRotation && (systemWidth > systemHeight));
        }
    }

    /**
     * Reacts to a new canvas width in the content window: local documents reload silently when
     * laid out for another width; remote ones only prompt, through an overlay, when laid out wider
     * than the canvas and prompting is enabled.
     */
    private void reloadOnSizeChanged() {
        Window w = findWindow(Window.WINDOW_TYPE_NORMAL);
        if (w != null && w.document != null) {
            if (w.document.isLocal) {
                // Check if we need to reload the page
                if (w.document.getRequestedWidth() != canvasWidth) {
                    w.skipOneAnimation = true;
                    w.reload();
                }
            } else {
                if (w.document.getRequestedWidth() > canvasWidth && Utils.askForReload) {
                    openURL("overlay:" + Utils.encodeInternalURL(126));
                }
            }            
        }
    }

    // recalculates the bar heights and skin images
    void setupFontsAndSkin()
    {
        // Heights come from the fonts first, then the skin is decoded and cut into images sized to
        // them, which is why orientation changes rerun this whole method.
        Utils.calculateFontHeights();

        // The bar is the taller bar font plus 3, plus 4 more on touch screens except for one
        // manufacturer value, then a floor applies. Examples: 10 + 3 = 13 rises to 14, 12 + 3 = 15
        // stays, 13 + 3 = 16 jumps to 18, so 16 and 17 never occur.
        barHeight = Math.max(Utils.getBarFontHeight(0), Utils.getBarFontHeight(1)) + 3;
        headlineHeight = Math.max(10, Utils.getFontHeight(1)) + 3;
        if (Utils.hasPointerEvents && Utils.manufacturer != Utils.MANUFACTURER_PALM) {
            barHeight += 4;
        }

        barHeight = Math.max(barHeight, barHeight < 16 ? 14 : 18);

        // 72 skin colours read from pixel row 21 of the skin image; other code reads them by fixed
        // positions, such as skin[1] for bar text.
        skin = new int[72];
        headerGradientColors = new int[headlineHeight];
        softKeyBarGradientColors = new int[barHeight];

        // DECODE SKIN
        Image image = null;
        // A custom skin is used only if its blob decodes and is at least 135 pixels wide, the
        // right edge of the last region cut below; otherwise the built-in skin is selected for
        // later calls too.
        if (!Utils.useBuiltInSkin) {
            byte[] buffer = Utils.getDataFromBlob(Utils.currentSkinId, "b");
            if (buffer != null) {
                image = Image.createImage(buffer, 0, buffer.length);
            }
            if (image == null || image.getWidth() < 135) {
                image = null;
                Utils.useBuiltInSkin = true;
            }
        }

        if (image == null) {
            image = Utils.getResourceImage(68);
        }

        // If even the built-in image is missing, the colour and gradient arrays stay zero-filled
        // and skinImage becomes null.
        if (image != null) {
            image.getRGB(skin, 0, skin.length, 0, 21, skin.length, 1);
            // The static images and menu shadows are cut only once, so later calls after an
            // orientation change keep the pieces from the first skin.
            if (Document.staticImages == null) {
                Document.staticImages = new Image[2];
                Document.staticImages[0] = Utils.cutImageWithAlpha(image, 124, 0, 11, 10, 0);
                Document.staticImages[1] = Utils.cutImageWithAlpha(image, 124, 10, 11, 10, 0);
                if (Utils.haveGoodAlphaBlending) {
                    menuShadowUpperLeft = Utils.cutImageWithAlpha(image, 103, 0, 10, 10, 0);
                    menuShadowUpper = Utils.cutImageWithAlpha(image, 113, 0, 1, 10, 0);
                    menuShadowUpperRight = Utils.cutImageWithAlpha(image, 114, 0, 10, 10, 0);
                    menuShadowLeft = Utils.cutImageWithAlpha(image, 103, 10, 6, 1, 0);
                    menuShadowRight = Utils.cutImageWithAlpha(image, 118, 10, 6, 1, 0);
                    menuShadowLowerLeft = Utils.cutImageWithAlpha(image, 103, 11, 10, 10, 0);
                    menuShadowBelow = Utils.cutImageWithAlpha(image, 113, 11, 1, 10, 0);
                    menuShadowLowerRight = Utils.cutImageWithAlpha(image, 114, 11, 10, 10, 0);
                }
            }

            // padlock icon
            padlockImage = Utils.scaleImage(Image.createImage(image, 62, 0, 20, 22, 0), 1, headlineHeight, Utils.SCALE_IMAGE_BILINEAR, false);

            // button image
            buttonImage = Utils.scaleImage(Image.createImage(image, 42, 0, 20, 20, 0), 0, barHeight - 1, Utils.SCALE_IMAGE_BILINEAR, false);

            // softkey bar skin
            Image softKeyBarImage = Utils.scaleImage(Image.createImage(image, 102, 0, 1, 22, 0), 1, barHeight, Utils.SCALE_IMAGE_BILINEAR, false);

            // headline skin
            image = Utils.scaleImage(Image.createImage(image, 0, 0, 42, 22, 0), 1, headlineHeight, Utils.SCALE_IMAGE_BILINEAR, false);
            // One column of each scaled strip gives a colour per pixel row for the header and bar
            // gradients, which are drawn line by line.
            Image.createImage(image, 0, 0, 1, headlineHeight, 0).getRGB(headerGradientColors, 0, 1, 0, 0, 1, headlineHeight);
            Image.createImage(softKeyBarImage, 0, 0, 1, barHeight, 0).getRGB(softKeyBarGradientColors, 0, 1, 0, 0, 1, barHeight);
        }

        skinImage = image;
        Window.skin = skin;
        // Example: headlineHeight 14 gives 10-pixel favicons; the scaled favicon cache is cleared
        // because the size may have changed.
        faviconSize = Math.min(16, headlineHeight - 4);
        Utils.clearScaledFaviconCache(null);

        // Windows depend on barHeight and headlineHeight, so they are laid out again last.
        repositionWindows();
    }

    // Setup images used all over the browser
    void setupGlobalImages() {
        // Resource 8 decodes into raw form, read by the casts below as data[0] ARGB pixels,
        // data[1] width and data[2] height; white pixels then take skin colour 71.
        byte[] buffer = Utils.getResourceData(8);
        Object[] data = new Object[3];
        Utils.decodeImage(buffer, 0, buffer.length, 256, data);
        data[0] = Utils.replaceColorRaw((int[]) data[0], 0xFFFFFFFF, skin[71]);
        // On bars under 18 pixels the icon is scaled to 12 pixels high and its width recomputed
        // from the pixel count, e.g. 240 pixels give a width of 20.
        if (barHeight < 18) {
            // scale down on small bars
            data[0] = Utils.scaleImageRaw((int[]) data[0], ((Integer) data[1]).intValue(), ((Integer) data[2]).intValue(), 12, 1, true);
            data[1] = new Integer(((int[]) data[0]).length / 12);
            data[2] = new Integer(12);
        }
        zoomOutImage = Image.createRGBImage((int[]) data[0], ((Integer) data[1]).intValue(), ((Integer) data[2]).intValue(), true);
        // Centres the icon in the bar, one pixel up: bar 14 and icon 12 give 0.
        zoomOutImageOffset = (barHeight - zoomOutImage.getHeight()) / 2 - 1;
        // Copy blended in advance over the bar gradient, drawn when the right softkey is not
        // pressed.
        zoomOutImageBlended = Utils.preBlendImage(data, softKeyBarGradientColors, -zoomOutImageOffset);

        // Input box shadow pieces are cut once from resource 2, only on good alpha blending.
        if (inputBoxShadowUpperRight == null && Utils.haveGoodAlphaBlending) {
            Image menuShadow = Utils.getResourceImage(2);
            if (menuShadow != null) {
                inputBoxShadowUpperRight = Utils.cutImageWithAlpha(menuShadow, 4, 0, 4, 4, 0);
                inputBoxShadowRight = Utils.cutImageWithAlpha(menuShadow, 4, 4, 4, 1, 0);
                inputBoxShadowLowerRight = Utils.cutImageWithAlpha(menuShadow, 4, 5, 4, 4, 0);
                inputBoxShadowBelow = Utils.cutImageWithAlpha(menuShadow, 4, 4, 4, 1, 6);
                inputBoxShadowLowerLeft = Utils.cutImageWithAlpha(menuShadow, 0, 5, 4, 4, 0);
                inputBoxShadowLeft = Utils.cutImageWithAlpha(menuShadow, 0, 4, 4, 1, 0);
                inputBoxShadowUpperLeft = Utils.cutImageWithAlpha(menuShadow, 0, 0, 4, 4, 0);
            }
        }

        // initial cursor images
        if (Document.cursors == null) {
            // Cursor images are loaded once: 8-bit cursors use resources 71 to 76, or 71 to 75
            // under the two flags tested, the others 77 to 81.
            Document.cursors = new Image[6];
            if (Utils.use8BitCursors) {
                for (int i = 0; i < ((Utils.nokiaSymbian7RGBWorkaround || Utils.sonyEricssonSymbian7Workarounds)?5:6); i++) {
                    Document.cursors[i] = Utils.getResourceImage(71 + i);
                }
            } else {
                for (int i = 0; i < 5; i++) {
                    Document.cursors[i] = Utils.getResourceImage(77 + i);
                }
            }
        }
        
        // load default favIcon, we only need to do this once
        if (defaultFavIcon == null) {
            // Loaded on the first call and kept.
            defaultFavIcon = Utils.getResourceData(3);
        }

        urlFieldIcon = Utils.getResourceData(89);
        searchFieldIcon = Utils.getResourceData(90);
        searchExtraIcon = Utils.getResourceData(88);
        // The icons are decoded here only to record their heights.
        urlFieldIconHeight = Utils.decodeImage(urlFieldIcon, 0, urlFieldIcon.length, 256, null).getHeight();
        searchFieldIconHeight = Utils.decodeImage(searchFieldIcon, 0, searchFieldIcon.length, 256, null).getHeight();
    }

    /**
     * Builds a canvas-wide, 3-row shadow whose alpha falls row by row (0xB3, 0x73, 0x33), darkest
     * next to the headline.
     */
    private void createShadows() { 
        int width = canvasWidth;
		
        if (Utils.sonyEricssonRGBNoiseWorkaround) {
            int[] rgb = new int[width * 10];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = 0xFFFFFFFF;
            }
            Image.createRGBImage(rgb, width, 10, false);
        }
        
        int rgb[] = new int[width * 3];
        for (int x = 0; x < width; x++) {
            rgb[x] = 0xB3000000;
            rgb[x + width] = 0x73000000;
            rgb[x + 2 * width] = 0x33000000;
        }

        headlineShadow = Image.createRGBImage(rgb, width, 3, true);
    }

    /**
     * Reload goes through the same URL path as the Reload command.
     */
    public void reload()
    {
        openURL(commandToURL(commands[COMMAND_RELOAD]));
    }

    /**
     * Builds every localised command. It can run again, so under the flag tested the old Cancel
     * and Save objects still attached to the canvas are removed first, since their replacements
     * would not compare equal.
     */
    void initCommands()
    {
        if (Utils.blackBerryWorkarounds) {
            if (commands[COMMAND_CANCEL] != null) {
                removeCommand(commands[COMMAND_CANCEL]);
            }
            if (commands[COMMAND_SAVE] != null) {
                removeCommand(commands[COMMAND_SAVE]);
            }
        }

        // Command types decide where the platform places native commands; later checks override
        // earlier ones, so the cancel-type flag wins over the manufacturer and the other flags.
        int okType = Command.OK;
        int cancelType = Command.CANCEL;
        int backType = Command.BACK;
        int stopType = Command.STOP;
        int screenType = Command.SCREEN;
        int selectType = Command.SCREEN;
        int clearType = Command.ITEM;

        switch (Utils.manufacturer) {
            case Utils.MANUFACTURER_SIEMENS:
                cancelType = Command.ITEM;
                break;
            case Utils.MANUFACTURER_SONYERICSSON:
                cancelType = Command.BACK;
                break;
            default:
                break;
        }

        if (Utils.nativeBarCommandsWorkaround) {
            clearType = backType = stopType = cancelType = screenType = Command.SCREEN;
            okType = Command.ITEM;
        }

        if (Utils.blackBerryWorkarounds) {
            stopType = backType = cancelType = Command.CANCEL;
        }

        if (Utils.commandTypeCancelWorkaround) {
            cancelType = Command.ITEM;
        }
        // Priorities 1, 10 and 20 order commands of one type when the platform lists them.
        commands[COMMAND_MENU] = new Command(Utils.getString(Utils.STR_ID_MENU), screenType, 1);
        commands[COMMAND_SELECT] = new Command(Utils.getString(Utils.STR_ID_SELECT), selectType, 1);
        commands[COMMAND_MANAGE] = new Command(Utils.getString(Utils.STR_ID_MANAGE), screenType, 1);
        commands[COMMAND_CANCEL] = new Command(Utils.getString(Utils.STR_ID_CANCEL), cancelType, 10);
        commands[COMMAND_STOP] = new Command(Utils.getString(Utils.STR_ID_STOP), stopType, 20);
        commands[COMMAND_TYPED_URLS] = new Command(Utils.getString(Utils.STR_ID_TYPED_URLS), Command.ITEM, 20);
        commands[COMMAND_CURRENT_URL] = new Command(Utils.getString(Utils.STR_ID_CURRENT_ADDRESS), Command.ITEM, 20);
        commands[COMMAND_CLEAR] = new Command(Utils.getString(Utils.STR_ID_CLEAR), clearType, 20);
        commands[COMMAND_RELOAD] = new Command(Utils.getString(Utils.STR_ID_RELOAD), Command.SCREEN, 20);
        commands[COMMAND_ZOOM_OUT] = new Command(Utils.getString(Utils.STR_ID_BACK), backType, 10);
        commands[COMMAND_EXIT] = new Command(Utils.getString(Utils.STR_ID_EXIT), Command.EXIT, 10);
        commands[COMMAND_BACK] = new Command(Utils.getString(Utils.STR_ID_BACK), backType, 10);
        commands[COMMAND_YES] = new Command(Utils.getString(Utils.STR_ID_YES), okType, 1);
        commands[COMMAND_OK] = new Command(Utils.getString(Utils.STR_ID_OK), okType, 1);
        commands[COMMAND_NO] = new Command(Utils.getString(Utils.STR_ID_NO), cancelType, 10);
        
        commands[COMMAND_SAVE] = new Command(Utils.getString(Utils.STR_ID_SAVE), Command.SCREEN, 1);
        commands[COMMAND_ACCEPT] = new Command(Utils.getString(Utils.STR_ID_ACCEPT_CMD), Command.SCREEN, 1);
        commands[COMMAND_SUBMIT] = new Command(Utils.getString(Utils.STR_ID_SUBMIT), Command.SCREEN, 1);
        commands[COMMAND_MORE] = new Command(Utils.getString(Utils.STR_ID_MORE), Command.SCREEN, 10);
        commands[COMMAND_CREATE_SEARCH] = new Command(Utils.getString(Utils.STR_ID_CREATE_SEARCH), Command.ITEM, 20);
        commands[COMMAND_LOGIN] = new Command(Utils.getString(Utils.STR_ID_LOGIN), Command.SCREEN, 1);
        commands[COMMAND_COPY] = new Command(Utils.getString(Utils.STR_ID_COPY), Command.SCREEN, 1);
        commands[COMMAND_SIGNUP] = new Command(Utils.getString(Utils.STR_ID_SIGNUP), Command.SCREEN, 1);
        commands[COMMAND_SIGNED_HELP] = new Command(Utils.getString(Utils.STR_ID_HELP), Command.SCREEN, 1);
        commands[COMMAND_ZOOM_OUT_LOADING] = new Command(Utils.getString(Utils.STR_ID_STOP), backType, 1);
        commands[COMMAND_ZOOM_IN] = new Command(Utils.getString(Utils.STR_ID_ZOOM), Command.SCREEN, 1);
        // Empty label: performKeyAction treats this middle command as a redirect to the left
        // command.
        commands[COMMAND_SAME_AS_LEFT] = new Command("", Command.SCREEN, 1);
        commands[COMMAND_EDIT] = new Command(Utils.getString(Utils.STR_ID_EDIT), okType, 1);
        commands[COMMAND_NEXT_MATCH] = new Command(Utils.getString(Utils.STR_ID_NEXT), Command.SCREEN, 1);
        commands[COMMAND_INPUT_MENU] = new Command(Utils.getString(Utils.STR_ID_MENU), screenType, 1);
        commands[COMMAND_DELETE] = new Command(Utils.getString(Utils.STR_ID_DELETE), cancelType, 10);
        commands[COMMAND_GO_TO] = new Command(Utils.getString(Utils.STR_ID_GO_TO), okType, 1);
        // The null command is created once and kept across calls, so identity checks against
        // commands[COMMAND_NULL] stay valid.
        if (commands[COMMAND_NULL] == null) {
            commands[COMMAND_NULL] = new Command("", Command.BACK, 1);
        }

        // set default values for command status
        leftBarCommand = COMMAND_NULL;
        // middleBarCommand keeps its value here; the next paintSoftKeyBar call resets it.
        rightBarCommand = COMMAND_NULL;

        // Creating urlBox here means commandAction and openURLBox always find one.
        urlBox = getNewURLBox();
    }

    /**
     * Recomputes the bar slots without drawing, through the compute-only form of paintSoftKeyBar.
     */
    private void updateCommands()
    {
        paintSoftKeyBar(null);
    }

    /**
     * Maps a command, by identity, to the action URL openURL understands; a menu:, dialog: or
     * openp: prefix selects how the target opens. COMMAND_NULL and other unmapped commands are
     * logged and give null.
     */
    String commandToURL(Command command)
    {
        if (command == commands[COMMAND_MENU]) {
            return "menu:" + Utils.encodeInternalURL(66);
        } else if (command == commands[COMMAND_CLEAR]) {
            return "dialog:" + Utils.encodeInternalURL(32);
        } else if (command == commands[COMMAND_MANAGE]) {
            return "menu:" + Utils.encodeInternalURL(68);
        } else if (command == commands[COMMAND_BACK]) {
            return Utils.encodeInternalURL(81);
        } else if (command == commands[COMMAND_STOP]) {
            return Utils.encodeInternalURL(110);
        } else if (command == commands[COMMAND_OK] || command == commands[COMMAND_GO_TO]) {
            return Utils.encodeInternalURL(113);
        } else if (command == commands[COMMAND_CANCEL]) {
            return Utils.encodeInternalURL(114);
        } else if (command == commands[COMMAND_SELECT] || command == commands[COMMAND_EDIT]) {
            return Utils.encodeInternalURL(115);
        } else if (command == commands[COMMAND_SAVE]) {
            return Utils.encodeInternalURL(116);
        } else if (command == commands[COMMAND_YES]) {
            return Utils.encodeInternalURL(121);
        } else if (command == commands[COMMAND_NO]) {
            return Utils.encodeInternalURL(122);
        } else if (command == commands[COMMAND_ZOOM_OUT] || command == commands[COMMAND_ZOOM_OUT_LOADING]) {
            return Utils.encodeInternalURL(117);
        } else if (command == commands[COMMAND_ACCEPT]) {
            return Config.START_URL;
        } else if (command == commands[COMMAND_LOGIN]) {
            return Utils.encodeInternalURL(92);
        } else if (command == commands[COMMAND_SIGNUP]) {
            return Utils.encodeInternalURL(96);
        } else if (command == commands[COMMAND_SUBMIT]) {
            return Utils.encodeInternalURL(93);
        } else if (command == commands[COMMAND_COPY]) {
            return Utils.encodeInternalURL(94);
        } else if (command == commands[COMMAND_RELOAD]) {
            return Utils.encodeInternalURL(83);
        } else if (command == commands[COMMAND_SIGNED_HELP]) {
            return "openp:" + Config.signedHelpURL;
        } else if (command == commands[COMMAND_ZOOM_IN]) {
            return Utils.encodeInternalURL(59);
        } else if (command == commands[COMMAND_NEXT_MATCH]) {
            // move to the next match
            return Utils.encodeInternalURL(51);
        } else if (command == commands[COMMAND_INPUT_MENU]) {
            return "menu:" + Utils.encodeInternalURL(128);
        } else if (command == commands[COMMAND_DELETE]) {
            return Utils.encodeInternalURL(132);
        } else {
            log("command", "Cannot convert unknown command: " + command.getLabel());
        }
        return null;
    }

    /**
     * Handles commands from softkeys, the pointer and native screens, synchronized with the key
     * and pointer handlers. Checks run in a fixed order: dropped command, Stop during search,
     * Exit, pending shortcut, then dispatch by source.
     */
    public synchronized void commandAction(Command command, Displayable d)
    {
        log("command", "Application.commandAction, commandType: " + command.getCommandType() + ", label:" + command.getLabel());
        if(eatNextCommand) { // see Utils.eatFirstCommandWorkaround
            eatNextCommand = false;
            return;
        }
        // when searching, stop leaves search mode
        if (command == commands[COMMAND_STOP] && getFocusedWindow().searchMode) {
            // Stop while searching ends search mode instead of reaching the page.
            getFocusedDocument().clearSearch();
            return;
        }

        // After a Back triggered by the symbols key, the next command is dropped.
        if (Utils.uiq3IgnoreExtraBackWorkaround && command == commands[COMMAND_BACK] && lastKeyPressed == KEY_SYMBOLS) {
            eatNextCommand = true;
        }

        if (command == commands[COMMAND_EXIT]) {
            Browser.exit();
            return;
        }
        
        // Any command ends a pending shortcut; if that closed the shortcut help overlay, the
        // command is used up.
        if (cancelShortcutMode()) {
            return;
        }

        // Commands from the canvas itself become action URLs.
        if (d == this) {
            openURL(commandToURL(command));
        } else {
            // From a native screen the canvas is shown next unless a branch changes next; null
            // keeps the current screen.
            Displayable next = this;        // default place to go

            // Back or Cancel in the typed-URL list returns to the URL box; from a TextBox they
            // return to the canvas.
            if (command == commands[COMMAND_BACK] || command == commands[COMMAND_CANCEL]) {
                if (d instanceof List) {
                    next = urlBox;
                }
            } else if (command == commands[COMMAND_OK] || command == List.SELECT_COMMAND || command == commands[COMMAND_CREATE_SEARCH]) { 
                // Selecting a typed URL copies it into the URL box, shown next for editing; an
                // empty list gives index -1 and leaves the box text alone.
                if (d instanceof List) {
                    List list = (List) d;
                    int index = list.getSelectedIndex();
                    if (index >= 0) {
                        urlBox.setString(list.getString(index));
                    }
                    next = urlBox;
                } else if (d instanceof TextBox) {
                    // retrieve the text we previously entered
                    String value = ((TextBox) d).getString();
                    
                    // Unicode line and paragraph separators become \n; unless the focused
                    // document's last form type is 97, newlines then become a space, or '\0' in
                    // the URL box.
                    if (getFocusedDocument() != null && getFocusedDocument().lastFormType != 97 && value.indexOf('\n') != -1 || value.indexOf('\u2028') != -1 || value.indexOf('\u2029') != -1) {
                        log("default", "Filtering user input");
                        StringBuffer sb = new StringBuffer(value);
                        Utils.replaceChar(sb, '\u2029', '\n');
                        Utils.replaceChar(sb, '\u2028', '\n');
                        if (getFocusedDocument().lastFormType != 97) {
                            log("default", "Stripping newline characters from user input");
                            Utils.replaceChar(sb, '\n', d == urlBox ? '\0' : ' ');
                        }
                        value = sb.toString();
                    }
                    // The entered value is routed by context, first match wins: search creation,
                    // inline input window, search page 109, find in page (last action 127),
                    // new-folder page 60, a form field, otherwise a URL.
                    if (command == commands[COMMAND_CREATE_SEARCH]) {
                        openURL(Utils.encodeInternalURL(47));
                    } else if (getFocusedWindow().isType(Window.WINDOW_TYPE_INPUT)) {
                        getFocusedWindow().setInput(value, false);
                    } else if (Utils.decodeInternalURL(getFocusedDocument().url) == 109) {
                        // search with the current search engine
                        openSearch((String) Utils.getEntry(Utils.searchEngines, Utils.currentSearchEngine)[0], value);
                    } else if (getFocusedWindow().lastAction == 127) {
                        // find in page
                        try {
                            Document doc = getFocusedDocument();
                            Window win = getFocusedWindow();
                            // No match opens an overlay; otherwise the first match is shown,
                            // search mode starts and the bar shows Next and Stop, with the
                            // previous slots saved in the document.
                            if (doc.searchInPage(value) == 0) {
                                win.open("overlay:" + Utils.encodeInternalURL(46), null, null);
                            } else {
                                doc.scrollToMatch(1);
                                win.searchMode = true;
                                doc.prevLeftBarCommand = doc.leftBarCommand;
                                doc.prevRightBarCommand = doc.rightBarCommand;
                                doc.leftBarCommand = COMMAND_NEXT_MATCH;
                                doc.rightBarCommand = COMMAND_STOP;
                            }
                        } catch (Throwable t) {
                            log("exception", "Exception for search: " + t);
                        }
                    } else if (Utils.decodeInternalURL(getFocusedDocument().url) == 60) {
                        // creating folder
                        final String folderName = value;
                        Utils.runAsNewThread(new Runnable() {
                            public void run() {
                                filesys.mkdir(folderName);
                                getFocusedWindow().reload();
                                getFocusedWindow().reposition();
                            }
                        });
                    } else if (!getFocusedDocument().formValueChanged(value, false)) {
                        // Open user-entered text in URL box
                        openUserEnteredURL(value);
                    }

                    // Under this flag a 50 ms alert is shown and then the canvas; next becomes
                    // null so setCurrent is not called a second time.
                    if (Utils.textBoxCounterWorkaround) {
                        Alert alert = new Alert(Config.PRODUCT_NAME, Utils.getString(Utils.STR_ID_PROCESSING), null, AlertType.INFO);
                        alert.setTimeout(50);
                        Browser.display.setCurrent(alert, this);
                        next = null;
                    }
                }
            } else {
                // Other commands keep the current screen: the typed-URL list, inserting the
                // current address, or clearing.
                next = null;
                if (command == commands[COMMAND_TYPED_URLS]) {
                    openEnteredURLList();
                } else if (command == commands[COMMAND_CURRENT_URL]) {
                    try {
                        Window w = findWindow(Window.WINDOW_TYPE_NORMAL);
                        if (Utils.decodeInternalURL(w.document.url) == -1) {
                            urlBox.setString(w.document.url);
                        }
                    } catch (Throwable t) {
                        urlBox.setString("www.");
                    }
                } else if (command == commands[COMMAND_CLEAR] && urlBox != null && Browser.display.getCurrent() == urlBox) {
                    // Clear acts only while the URL box is on screen.
                    urlBox.setString("www.");
                }
            }
            // Returning from a native screen restores full-screen mode under this flag.
            if (Utils.fullScreenFormWorkaround && next == this) {
                setFullScreenMode(true);
            }
            if (next != null) {
                Browser.display.setCurrent(next);
            }
        }
    }

    // see Utils.sonyEricssonSymbian7Workarounds
    static void fixP900SystemExit(Screen s) {
        // Under this flag every native screen also gets the Exit command.
        if (s != null && Utils.sonyEricssonSymbian7Workarounds) {
            s.addCommand(commands[COMMAND_EXIT]);
        }
    }

    /**
     * Mirrors the bar slots as native commands when the platform owns the softkeys, and does
     * nothing while the splash is up. Each real command is removed and only those in a slot are
     * added back; the middle one is added only under the flag tested below.
     */
    void setCommands()
    {
        if(delaySplash) {
            return;
        }
        if (Utils.nativeBarCommandsWorkaround) {
            for (int i = 0; i < commands.length; i++) {
                if (commands[i] != null && i != COMMAND_NULL && i != COMMAND_SAME_AS_LEFT) {
                    removeCommand(commands[i]);
                    if (leftBarCommand == i || rightBarCommand == i || middleBarCommand == i) {
                        switch (i) {
                            case Application.COMMAND_SELECT:
                                // Under this flag Select is not added here; it is recorded and
                                // handled by setSelectCommand at the end.
                                if(Utils.blackBerryWorkarounds) {
                                    // handled by setSelectCommand()
                                    selectCommandPresent = true;
                                    break;
                                }
                                if (i != middleBarCommand) {
                                    addCommand(commands[i]);
                                }
                                break;
                            default:
                                if (Utils.blackBerryWorkarounds || i != middleBarCommand) {
                                    addCommand(commands[i]);
                                }
                        }
                    }
                }
            }
            // Remembered so paintSoftKeyBar can detect the next change.
            oldLeftBarCommand = leftBarCommand;
            oldRightBarCommand = rightBarCommand;
            oldMiddleBarCommand  = middleBarCommand;
        }
        // Under this flag Exit is always present and Select is re-evaluated after the rebuild.
        if(Utils.blackBerryWorkarounds) {
            addCommand(commands[COMMAND_EXIT]);
            setSelectCommand(selectCommandPresent);
        }
    }
    
    void setSelectCommand(boolean select) {
        // Select is removed only if it is not wanted and is not the left bar command. It is added
        // only when the middle bar is empty, go-to is not on the left, and an overlay does
        // not show save on the left. The wish is recorded either way.
        if((!select && leftBarCommand != COMMAND_SELECT)) {
            removeCommand(commands[COMMAND_SELECT]);
        } else if((leftBarCommand != COMMAND_GO_TO) && middleBarCommand == COMMAND_NULL &&
                (!getFocusedWindow().isType(Window.WINDOW_TYPE_OVERLAY) || leftBarCommand != COMMAND_SAVE)) {
            addCommand(commands[COMMAND_SELECT]);
        }
        selectCommandPresent = select;
    }

    /**
     * Check if the current focused window is in inline edit
     */
    boolean directInputModeActive() {
        // Inline edit means the focused window is an input window; false when no window exists.
        Window win = getFocusedWindow();
        return (win != null) && win.isType(Window.WINDOW_TYPE_INPUT);
    }

    /**
     * Translate a platform keycode to an Application keycode.
     */
    private int translateKeyCode(int keyCode) {
        // In inline edit any key that types a character passes through untouched, before softkey
        // or back mapping.
        boolean noAmbiguity = directInputModeActive();
        if (noAmbiguity && Window.getChar(keyCode, -1, false) != -1) {
            return keyCode;
        }

        // back/clear keys act as the right softkey, or the left one in landscape mode
        int backKeyCode = KEY_SOFT2;
        // Back keys act as the right softkey, or the left one in landscape; when the left slot is
        // Manage or in inline edit they become KEY_DELETE, while softBack keeps the softkey value.
        if (Utils.landscapeMode) {
            backKeyCode = KEY_SOFT1;
        }
        int softBack = backKeyCode;
        if (leftBarCommand == COMMAND_MANAGE || noAmbiguity) {
            backKeyCode = KEY_DELETE;
        }
        
        String name = null;
        try {
            // getKeyName can throw for codes the platform does not know; name then stays null and
            // only the numeric checks apply.
            name = getKeyName(keyCode);
        } catch (Throwable tr) {
            // intentionally empty
        }

        // Translate phone specific key codes before
        if (Utils.qwertyKeyIn != null) {
            // Device QWERTY map: a code found at position n of qwertyKeyIn is replaced by
            // character n of qwertyKeyOut.
            int n = Utils.qwertyKeyIn.indexOf((char) keyCode);
            if (n >= 0) {
                return Utils.qwertyKeyOut.charAt(n);
            }
        }


        // Raw codes for one manufacturer value: -14 and -13 are the softkeys, -20 and -22 are
        // dropped as 0, and the symbols key acts as back except on internal page 60, where it
        // passes through.
        if (Utils.manufacturer == Utils.MANUFACTURER_SONYERICSSON) {
            if (keyCode == -14) {
                return KEY_SOFT1;
            }
            if (keyCode == -13) {
                return KEY_SOFT2;
            }
            if (keyCode == -20 || keyCode == -22) {
                return 0;
            }
            if (keyCode == KEY_SYMBOLS) {
                if (getFocusedDocument() != null && getFocusedDocument().url.equals(Utils.encodeInternalURL(60))) {
                    return keyCode;
                }
                return softBack;
            }
        }

        // NON-STANDARD AND/OR BUGGY DEVICES
        if (name != null) {
            // Name checks compare lower-case names: exact names first, then patterns.
            String textName = name.toLowerCase();

            if (textName.equals("sk2(left)")) {
                return KEY_SOFT1;
            }

            if (textName.equals("sk1(right)")) {
                return KEY_SOFT2;
            }

            // The swap flag exchanges the two softkeys.
            if (Utils.sagemSoftKeySwapWorkaround && keyCode == KEY_SOFT2) {
                return KEY_SOFT1;
            }
            if (Utils.sagemSoftKeySwapWorkaround && keyCode == KEY_SOFT1) {
                return KEY_SOFT2;
            }

            // Raw 105 counts as the left softkey whenever the key has a name.
            if (keyCode == 105) {
                return KEY_SOFT1;
            }

            // Star keeps its meaning under this flag even though its name is "start", which the
            // fire check below would catch.
            if (Utils.amoiStarWorkaround && keyCode == KEY_STAR && textName.equals("start")) {
                return KEY_STAR;
            }

            if (keyCode == -20 && textName.equals("symbol")) {
                return KEY_SYMBOLS;
            }

            // Any name containing "soft": ending in 1 or starting with "left" is the left softkey,
            // ending in 2 or 4 or starting with "right" the right one. Example: "soft4" gives
            // KEY_SOFT2.
            if (textName.indexOf("soft") >= 0) {
                if (textName.charAt(textName.length() - 1) == '1' || textName.startsWith("left")) {
                    return KEY_SOFT1;
                }
                if (textName.charAt(textName.length() - 1) == '2' || textName.charAt(textName.length() - 1) == '4' || textName.startsWith("right")) {
                    return KEY_SOFT2;
                }
            }

            // Named back keys follow the backKeyCode chosen above.
            if (textName.equals("clear") || textName.equals("backspace") || textName.equals("back")) {
                return backKeyCode;
            }

            // All names of a centre or enter key mean fire.
            if (textName.equals("select") || textName.equals("ok")
                    || textName.equals("send")|| textName.equals("fire")
                    || textName.equals("navi-center") || textName.equals("start")
                    || textName.equals("enter")) {
                return KEY_FIRE;
            }

            if (textName.equals("up") || textName.equals("navi-up") || textName.equals("up arrow")) {
                return Canvas.UP;
            }

            if (textName.equals("down") || textName.equals("navi-down") || textName.equals("down arrow")) {
                return Canvas.DOWN;
            }

            if (textName.equals("left") || textName.equals("navi-left") || textName.equals("left arrow")) {
                return Canvas.LEFT;
            }

            if (textName.equals("right") || textName.equals("navi-right") || textName.equals("right arrow")) {
                return Canvas.RIGHT;
            }

            // volume keys
            if (textName.equals("sidedown") || textName.equals("vol. down")) {
                // Side or volume keys page down and up.
                return KEY_PAGE_DN;
            }

            if (textName.equals("sideup") || textName.equals("vol. up")) {
                return KEY_PAGE_UP;
            }

            // Under this flag: "0" or space scrolls down as KEY_NUM8 only when no shortcut is
            // pending, so it can finish a shortcut; -8 and 10 select; 27 passes through; 8 is
            // back.
            if (Utils.blackBerryWorkarounds) {
                if (getShortcutPrefix() == 0 && (textName.equals("0") || keyCode == 32)) {
                    return KEY_NUM8;
                }
                
                if (keyCode == -8 || keyCode == 10) { // enter selects items
                    return KEY_FIRE;
                }

                if (keyCode == 27) {
                    return keyCode;
                }

                if (keyCode == 8) {
                    return backKeyCode;
                }
            }

            // Keys named q, w, o and p act as softkeys on any device that names its keys so.
            if (textName.equals("q") || textName.equals("w")) {
                return KEY_SOFT1;
            } 

            if (textName.equals("o") || textName.equals("p")) {
                return KEY_SOFT2;
            }
        }

		// 0 matches none of the application keys, so these raw codes are dropped for the
		// manufacturers tested.
		if (keyCode == -11 && Utils.manufacturer == Utils.MANUFACTURER_NOKIA) {
            return 0;
        }
        if (keyCode == -22 && Utils.manufacturer == Utils.MANUFACTURER_SIEMENS) {
            return 0;
        }

        // Raw codes used as softkeys, fire or back across devices; the first matching case wins.
        switch (keyCode) {
            case -6:
            case -21:
            case 21:
            case 65:
            case 66:
            case -202:
            case 113:
            case 57345:
                return KEY_SOFT1;
            case -7:
            case -22:
            case 22:
            case 67:
            case 68:
            case 106:
            case -203:
            case 112:
            case 57346:
                return KEY_SOFT2;
            case -5:
            case -10:
            case -20:
            case 20:
            case 23:
            case -14:
            case -26:
            case -200:
            case 13:
                return KEY_FIRE;
            case -8:
            case -11:
            case -16:
            case -19:
            case -204:
                return backKeyCode;
            default:
                break;
        }

        // numeric keys act as the d-pad on devices without one
        if (Utils.noDpadWorkaround) {
            // Without a d-pad the keys 2, 4, 6 and 8 move and 5 fires; other digits pass through
            // below.
            switch (keyCode) {
                case Canvas.KEY_NUM2:
                    return Canvas.UP;
                case Canvas.KEY_NUM4:
                    return Canvas.LEFT;
                case Canvas.KEY_NUM5:
                    return KEY_FIRE;
                case Canvas.KEY_NUM6:
                    return Canvas.RIGHT;
                case Canvas.KEY_NUM8:
                    return Canvas.DOWN;
                default:
                    break;
            }
        }

        // Digits, star and pound keep their codes; other keys fall back to the game action, where
        // FIRE becomes KEY_FIRE, other actions are returned as they are, and 0 means unknown,
        // logged and passed through raw.
        switch (keyCode) {
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                return keyCode;

            default:
                try {
                    int act = getGameAction(keyCode);
                    switch (act) {
                        case 0:
                            // Continue execution
                            break;
                        case Canvas.FIRE:
                            return KEY_FIRE;
                        default:
                            return act;
                    }
                } catch (Throwable t) {
                    // intentionally empty
                }

                log("key", "Unrecognized key code keyCode=" + keyCode + " keyName=" + name);
                return keyCode;
        }
    }

    /**
     * Translate keycode from Application coordinates to screen orientation.
     */
    int transformKeycodeToScreen(int keyCode) {
        // Typing keys in inline edit are never rotated.
        if (directInputModeActive() && Window.getChar(keyCode, -1, false) != -1) {
             return keyCode;
        }

        // Under the auto-rotation flag on a wider-than-tall screen the softkeys swap and the
        // digits turn: 2 becomes 4, 4 becomes 8, 6 becomes 2 and 8 becomes 6. Digits stay put
        // while shortcut help is pending so shortcuts keep their keys.
        if (Utils.nokiaE66AutoRotation && systemWidth > systemHeight) {
            if (keyCode == KEY_SOFT1) {
                return KEY_SOFT2;
            }
            if (keyCode == KEY_SOFT2) {
                return KEY_SOFT1;
            }
            if (shortcutHelpTask == null) {
                switch (keyCode) {
                    case Canvas.KEY_NUM2:
                        return Canvas.KEY_NUM4;
                    case Canvas.KEY_NUM4:
                        return Canvas.KEY_NUM8;
                    case Canvas.KEY_NUM6:
                        return Canvas.KEY_NUM2;
                    case Canvas.KEY_NUM8:
                        return Canvas.KEY_NUM6;
                }
            }
        } else if (Utils.landscapeMode) {
            // In landscape the arrows turn the same way as the digits, up becoming left and right
            // becoming up; softkeys swap too, except on screens wider than 300 under the
            // communicator flag.
            switch (keyCode) {
                // rotate the navigation keys with the screen
                case Canvas.UP:
                    return Canvas.LEFT;
                case Canvas.DOWN:
                    return Canvas.RIGHT;
                case Canvas.LEFT:
                    return Canvas.DOWN;
                case Canvas.RIGHT:
                    return Canvas.UP;
                default:
                    if (shortcutHelpTask == null) {
                        switch (keyCode) {
                            case Canvas.KEY_NUM2:
                                return Canvas.KEY_NUM4;
                            case Canvas.KEY_NUM4:
                                return Canvas.KEY_NUM8;
                            case Canvas.KEY_NUM6:
                                return Canvas.KEY_NUM2;
                            case Canvas.KEY_NUM8:
                                return Canvas.KEY_NUM6;
                        }
                    }
                    if (Utils.nokiaCommuicatorSoftkeysWorkaround && systemWidth > 300) {
                        return keyCode;
                    }
                    if (keyCode == KEY_SOFT1) {
                        return KEY_SOFT2;
                    }
                    if (keyCode == KEY_SOFT2) {
                        return KEY_SOFT1;
                    }
            }
        }

        return keyCode;
    }

    void startShortcutHelpTask() {
        // Task(4) fires once after 1500 ms; while it is set, digit rotation is suspended.
        shortcutHelpTask = new Task(4);
        timer.schedule(shortcutHelpTask, 1500);
    }

    boolean cancelShortcutMode() {
        // Clears the pending shortcut and its help task before the overlay check; the bar is
        // repainted because its middle slot showed the prefix.
        boolean result = false;
        shortcutPrefix = 0;
        if (shortcutHelpTask != null) {
            shortcutHelpTask.cancel();
            shortcutHelpTask = null;
        }
        // If the focused overlay shows internal page 76, it is closed and true is returned,
        // so the caller treats the event as consumed.
        if (getFocusedWindow().isType(Window.WINDOW_TYPE_OVERLAY) &&
                getFocusedDocument().url.equals(Utils.encodeInternalURL(76))) {
            closeWindow(getFocusedWindow());
            result = true;
        }
        repaintProgress();
        return result;
    }

    int getShortcutPrefix() {
        return shortcutPrefix;
    }

    /**
     * Central handler for translated keys, called by key events and, with a rising count, by the
     * repeat path in paint; it ignores keys until startup ends. Refreshing the slots first makes
     * the softkey dispatch below match the current state.
     */
    void performKeyAction(int keyCode, int keyRepeats) {
        if (!isLoaded || delaySplash) {
            return;
        }
        log("key", "Application.performKeyAction, keyCode=" + keyCode + " keyRepeats=" + keyRepeats);
        updateCommands();
        // Any key shows the cursor again after a pointer hid it.
        hideCursor = false;

        // A key cancels the pending menu shortcut hint.
        if (hintTask != null) {
            hintTask.cancel();
            hintTask = null;
        }

        // For this manufacturer value the symbols key acts as Back.
        if (Utils.manufacturer == Utils.MANUFACTURER_SONYERICSSON && keyCode == KEY_SYMBOLS) {
            commandAction(commands[COMMAND_BACK], this);
            return;
        }

        Window win = getFocusedWindow();
        if (win == null) {
            return;
        }
        win.lastAction = -1;            // Reset action

        // Shortcuts work on normal windows, and on overlays for every key except the arrows.
        if (win.isType(Window.WINDOW_TYPE_NORMAL) || (win.isType(Window.WINDOW_TYPE_OVERLAY) && !isArrowKey(keyCode))) {
            // A pending prefix makes this the second key of a shortcut: the target is looked up
            // from both keys and opened, only after the EULA; the key is consumed either way.
            int prefix = getShortcutPrefix();
            if (prefix != 0) {
                // second key of a shortcut
                if (Utils.everAcceptedEULA && !delaySplash) {
                    String shortcut = Utils.getShortcut(prefix, keyCode, false);
                    cancelShortcutMode();
                    openURL(shortcut);
                }
                return;
            } else if (!Utils.noDpadWorkaround && (keyCode == KEY_POUND || keyCode == KEY_STAR)) {
                // prefix key of a shortcut
                if (Utils.everAcceptedEULA && !delaySplash && !progressVisible()
                        && win.isType(Window.WINDOW_TYPE_NORMAL)
                        && Utils.decodeInternalURL(getCurrentURL()) != 73
                        && !getCurrentURL().startsWith("sk:")) {
                    // Pound or star starts a shortcut only on a normal window that is not loading
                    // and not on internal page 73 or an sk: page, and never without a d-pad;
                    // otherwise the key is still consumed.
                    shortcutPrefix = keyCode;
                    repaintProgress();
                    startShortcutHelpTask();
                }
                return;
            }
        }

        // Softkeys run the slot commands through commandAction with the canvas as source; when the
        // platform owns the softkeys they arrive as native commands, so the keys are ignored here.
        if (keyCode == KEY_SOFT1) {
            if (Utils.nativeBarCommandsWorkaround) {
                return;
            } else {
                commandAction(commands[leftBarCommand], this);
            }
        } else if (keyCode == KEY_SOFT2) {
            if (Utils.nativeBarCommandsWorkaround) {
                return;
            } else {
                commandAction(commands[rightBarCommand], this);
            }
        } else if (keyCode == KEY_DELETE && win.document != null && win.getFocusedEntryIndex() != -1) {
            // Delete on a focused entry of pages 90, 91, 109 and 136 opens a confirmation dialog,
            // except on the first entry of 109; the key still goes to the window afterwards.
            int id = Utils.decodeInternalURL(win.document.url);
            int deleteDialog = -1;
            switch (id) {
                case 90:
                    deleteDialog = 99;
                    break;
                case 91:
                    deleteDialog = 50;
                    break;
                case 109:
                    deleteDialog = win.getFocusedEntryIndex() > 0 ? 43 : -1;
                    break;
                case 136:
                    deleteDialog = 139;
                    break;
            }
            if (deleteDialog != -1) {
                openURL("dialog:" + Utils.encodeInternalURL(deleteDialog));
            }
        } else if (keyCode == KEY_FIRE && middleBarCommand > 0 && middleBarCommand != COMMAND_NULL && middleBarCommand != COMMAND_EDIT) {
            // Fire runs the middle command unless the slot is empty, Edit, or COMMAND_MENU at
            // index 0; COMMAND_SAME_AS_LEFT runs the left command instead. The window does not see
            // this fire.
            if (middleBarCommand == COMMAND_SAME_AS_LEFT && leftBarCommand > -1) {
                commandAction(commands[leftBarCommand], this);
            } else {
                commandAction(commands[middleBarCommand], this);
            }
            return;
        }

        // Every other key goes to the focused window; the flag routes the repaint through Task
        // instead of calling repaint directly.
        win.performKeyAction(keyCode, keyRepeats);
        
        if (Utils.repaintDeadlockWorkaround) {
            Task.repaintCanvas();
        } else {
            repaint();
        }
    }

    /**
     * Compares with the game-action constants that translateKeyCode and transformKeycodeToScreen
     * return for arrows.
     */
    private boolean isArrowKey(int keyCode) {
        return (keyCode == UP || keyCode == DOWN || keyCode == LEFT || keyCode == RIGHT);
    }

    private boolean isNumPadKey(int keyCode) {
        return (keyCode > KEY_NUM0 && keyCode < KEY_NUM9) || keyCode == KEY_POUND || keyCode == KEY_STAR;
    }

    private boolean isRepeatableKey(int keyCode) {
        // In inline edit most keys repeat, such as characters and arrows; fire and the left
        // softkey never do, and the right softkey only when it is Delete, so holding it erases
        // repeatedly.
        if (directInputModeActive()) {
            return keyCode != KEY_FIRE && keyCode != KEY_SOFT1 && (keyCode != KEY_SOFT2 || rightBarCommand == COMMAND_DELETE);
        }
        // Outside inline edit only the listed keys repeat.
        return Utils.contains(repeatableKeys, keyCode);
    }

    /**
     * Arms the repeat: the first is due after Utils.initialKeyRepeatDelay, later ones every
     * KEY_REPEAT_DELAY. A timer task is created only for software repeats and only if none is
     * running.
     */
    private void startKeyRepeat(int key) {
        lastKeyPressedForRepeat = key;
        keyRepeats = 0;
        nextKeyRepeatTime = System.currentTimeMillis() + Utils.initialKeyRepeatDelay;
        if (!Utils.useNativeKeyRepeats && keyRepeatTask == null) {
            log("key", "Key repeat task started.");
            keyRepeatTask = new Task(0);
            timer.schedule(keyRepeatTask, KEY_REPEAT_DELAY, KEY_REPEAT_DELAY);
        }
    }

    private void stopKeyRepeat() {
        // The repeat task keeps ticking until keyRepeat sees the idle timeout.
        keyRepeats = -1;
    }
    
    /**
     * When a repeat is due it moves the due time on, flags the repeat and asks for a frame,
     * leaving the action to paint. Otherwise, once 20 seconds pass beyond the last due time, the
     * task is cancelled; startKeyRepeat creates a new one.
     */
    synchronized void keyRepeat() {
        long now = System.currentTimeMillis();        

        if (keyRepeats >= 0 && now >= nextKeyRepeatTime) {
            nextKeyRepeatTime = now + KEY_REPEAT_DELAY;
            keyRepeated = true;
            beginAnimation();
        } else if ((now >= nextKeyRepeatTime + KEY_REPEAT_DESTROY_DELAY) && (keyRepeatTask != null)) {
            // destroy unused task
            log("key", "Key repeat task stopped.");
            keyRepeatTask.cancel();
            keyRepeatTask = null;
        }
    }

    /**
     * Order matters: entropy first, then filters that may drop the key, then translation, rotation
     * and action. A new press stops any earlier repeat, and any throwable frees memory and is
     * logged so it does not reach the platform.
     */
    protected synchronized void keyPressed(int keyCode)
    {
        try {
            log("key", "Down: " + keyCode + " " + translateKeyCode(keyCode));
            Utils.churnRandomTime();
            Utils.churnRandom(keyCode);
                
            // While entropy is collected only repeatable keys get through.
            if (Utils.collectingEntropy) {
                if (!isRepeatableKey(translateKeyCode(keyCode))) {
                    return;
                }
            }

            // Keys are ignored while the pointer holds a capture.
            if (pointerCapture != null) {
                return;
            }
            if (Utils.nokiaS60SoftkeySMSWorkaround) {
                // A left-softkey press within 100 ms of its previous release is dropped, and
                // keyReleased then swallows its release.
                if (keyCode == KEY_SOFT1 && (noE65WorkaroundLSKTime + 100 > System.currentTimeMillis())) {
                    noE65WorkaroundLSKIgnored = true;
                    log("key", "Ignoring 'too fast' LSK press (down)");
                    return;
                }
            }

            if (Utils.manufacturer == Utils.MANUFACTURER_UNKNOWN && keyCode == (lastKeyPressed + 100)) {
                getKeyName(keyCode);
            }

            if (Utils.intentJTEWorkarounds && keyCode == 59440) {
                return;
            }

            lastKeyPressed = keyCode;

            // From the symbols key on, for this manufacturer value, non-repeatable keys act on
            // release instead of press.
            if (keyCode == KEY_SYMBOLS && Utils.manufacturer == Utils.MANUFACTURER_SONYERICSSON) {
                // See workaround in translateKeyCode()
                Utils.keyUpDownEventsSwapWorkaround = true;
            }
            int key = translateKeyCode(keyCode);
            key = transformKeycodeToScreen(key);
            stopKeyRepeat();
            // In that swapped mode only repeatable keys act on press; keyReleased handles the
            // rest.
            if (!Utils.keyUpDownEventsSwapWorkaround || isRepeatableKey(key)) {
                updateKeySequence(key);
                performKeyAction(key, 0);
                if (isRepeatableKey(key)) {
                    startKeyRepeat(key);
                }
            }
        } catch( Throwable t ) {
            freeMemory(2);
            log(t, "Application.keyPressed");    
        }
    }

    protected synchronized void keyReleased(int keyCode)
    {
        log("key", "Up: " + keyCode + " " + translateKeyCode(keyCode));
        Utils.churnRandomTime();
        Utils.churnRandom(keyCode);
        Utils.updateEntropy(8);

        if (Utils.collectingEntropy) {
            if (!isRepeatableKey(translateKeyCode(keyCode))) {
                return;
            }
        }

        if (pointerCapture != null) {
            return;
        }

        // Any release clears the stamp; releasing the left softkey sets it again, unless this
        // release belongs to a dropped press, which is swallowed once.
        if (Utils.nokiaS60SoftkeySMSWorkaround) {
            noE65WorkaroundLSKTime = -1;
            if (keyCode == KEY_SOFT1) {
                if (noE65WorkaroundLSKIgnored) {
                    noE65WorkaroundLSKIgnored = false;
                    log("key", "Ignoring 'too fast' LSK press (up)");
                    return;
                }
                noE65WorkaroundLSKTime = System.currentTimeMillis();
            }
            noE65WorkaroundLSKIgnored = false;
        }

        if (keyCode != lastKeyPressed) {
            return;
        }

        lastKeyPressed = Integer.MAX_VALUE;

        stopKeyRepeat();
        int key = translateKeyCode(keyCode);
        key = transformKeycodeToScreen(key);
        // In swapped mode non-repeatable keys act here on release; releasing the symbols key ends
        // the mode.
        if (Utils.keyUpDownEventsSwapWorkaround && !isRepeatableKey(key)) {
            updateKeySequence(key);
            performKeyAction(key, 0);
            if (key == KEY_SYMBOLS && Utils.manufacturer == Utils.MANUFACTURER_SONYERICSSON) {
                Utils.keyUpDownEventsSwapWorkaround = false;
            }
        }
    }

    /**
     * Platform repeats are used only under useNativeKeyRepeats; they only flag the repeat, and the
     * next paint performs the action.
     */
    protected synchronized void keyRepeated(int keyCode)
    {
        log("key", "Repeat: " + keyCode + " " + translateKeyCode(keyCode));
        if (Utils.collectingEntropy) {
            return;
        }

        if (pointerCapture != null) {
            return;
        }

        if (Utils.useNativeKeyRepeats) {
            int key = translateKeyCode(keyCode);
            key = transformKeycodeToScreen(key);
            if (isRepeatableKey(key)) {
                keyRepeated = true;
                beginAnimation();
            }
        }
    }

    /**
     * Shifts the window left by one and appends key, then compares from the start; a full match
     * toggles debug mode, deletes record store "g", vibrates for 500 ms and shows the log memory
     * view. The loop stops at the first mismatch, so partial matches do nothing.
     */
    private void updateKeySequence(int key)
    {
        for (int i = 1; i < keySequence.length; i++) {
            keySequence[i - 1] = keySequence[i];
        }
        keySequence[keySequence.length - 1] = key;

        int i = 0;
        while (keySequence[i] == SYS_INFO_KEY_SEQUENCE[i]) {
            if (i == keySequence.length - 1) {
                Utils.debugMode = !Utils.debugMode;
                try {
                    RecordStore.deleteRecordStore("g");
                } catch (Throwable t) {
                    // intentionally empty
                }
                Browser.display.vibrate(500);
                Utils.viewLogMem();
                break;
            }
            i++;
        }
    }

    /**
     * Tests windows from the top down, so the highest one wins; outside every window it tests the
     * softkey bar and returns the Command of the slot under the point, or null.
     */
    Object pointerHitTest(int x, int y)
    {
        // Must search backwards so the highest z-windows get events first
        for (int i = windows.size(); i-- > 0;) {
            Window w = (Window) windows.elementAt(i);
            if (w.pointInsideWindow(x, y)) {
                return w;
            }
        }

        // Slots are refreshed before their labels are measured.
        updateCommands();

        if (!softKeyBarVisible()) {
            return null;
        }

        // The bar area is the bottom barHeight rows, and also the top rows when softkeys sit in
        // landscape positions.
        if (y > canvasHeight - barHeight || (Utils.landscapeSoftkeys && y < barHeight)) {
            int leftEnd = Utils.getStringWidth(1, commands[leftBarCommand].getLabel()) + 4;
            int rightStart;
            if (rightBarCommand == COMMAND_ZOOM_OUT) {
                rightStart = canvasWidth - Utils.getStringWidth(1, commands[rightBarCommand].getLabel()) - zoomOutImage.getWidth() - 8;
            } else {
                rightStart = canvasWidth - Utils.getStringWidth(1, commands[rightBarCommand].getLabel()) - 4;
            }
            // The left zone is at least a third of the width and the right zone starts no later
            // than two thirds. Example: width 240, left label 30 gives leftEnd 80; right label 40
            // gives rightStart 196, capped to 160; so x below 80 is left, 80 to 160 middle, above
            // 160 right.
            leftEnd = (leftEnd < canvasWidth / 3) ? canvasWidth / 3 : leftEnd;
            rightStart = (rightStart > canvasWidth / 3 * 2) ? canvasWidth / 3 * 2 : rightStart;
            // With landscape softkeys the left command sits at the top right, where paintHeadline
            // draws its label, and there is no middle zone.
            if (Utils.landscapeSoftkeys) {
                if (x > rightStart && y > canvasHeight - barHeight) {
                    return commands[rightBarCommand];
                }
                if (x > (canvasWidth - leftEnd) && y < barHeight) {
                    return commands[leftBarCommand];
                }
            } else if (y > canvasHeight - barHeight) {
                if (x > rightStart) {
                    return commands[rightBarCommand];
                }
                if (x >= leftEnd && x <= rightStart) {
                    return commands[middleBarCommand];
                }
                if (x < leftEnd) {
                    return commands[leftBarCommand];
                }
            }
            return null;        // Softkey-area | No hit
        }
        return null;
    }

    /**
     * Close all windows above the given window.
     */
    boolean pointerCloseWindows(Window w) {
        // Nothing closes while font widths are being measured; otherwise windows above w close
        // from the top until w is on top, so w must be in the stack. Returns whether any window
        // closed.
        if (Utils.fontWidthProgress >= 0) {
            return false;
        } else {
            boolean handledByInternal = false;
            while (true) {
                Window topMost = (Window)windows.elementAt(windows.size() - 1);
                if (topMost == w) {
                       return handledByInternal;
                }
                closeWindow(topMost);
                handledByInternal = true; 
            }
        }
    }
    
    // convert x coords for current orientation
    int transformCoordX(int x, int y) {
        // Landscape maps system to canvas coordinates: canvas x is system y and canvas y is
        // systemWidth - x. Example: systemWidth 240, a press at (200, 50) becomes (50, 40).
        return Utils.landscapeMode ? y : x;
    }

    // convert y coords for current orientation
    int transformCoordY(int x, int y) {
        return Utils.landscapeMode ? systemWidth - x : y;
    }

    protected synchronized void pointerPressed(int x, int y)
    {
        log("pointer", "Application.pointerPressed(" + x + ", " + y + ")");

        // A touch cancels any running key repeat.
        stopKeyRepeat();

        hideCursor = true;

        // Each press gets a new number so a held check scheduled for an earlier press can tell it
        // is stale.
        pointerSeq++;

        Utils.churnRandomTime();
        Utils.churnRandom(x);
        Utils.churnRandom(y);
        Utils.updateEntropy(1);
        
        // During entropy collection the pointer only feeds randomness.
        if (Utils.collectingEntropy) {
            return;
        }

        // Remember original coordinates
        int oX = x;
        int oY = y;

        x = transformCoordX(oX, oY);
        y = transformCoordY(oX, oY);

        log("landscape", "Transformed <" + oX + ", " + oY + "> -> <" + x + ", " + y + ">");

        pointerCapture = pointerHitTest(x, y);
        log("pointer", "New pointer capture: " + pointerCapture);
        if (pointerCapture instanceof Command) {
            // Menu commands act on press: pointerReleased runs the command and clears the capture,
            // then the capture moves to the focused window so the following drag and release go
            // there.
            if (Utils.isAction(commandToURL((Command) pointerCapture), "menu:")) {
                // menu commands open on press; the menu window then takes the pointer
                pointerReleased(oX, oY);
                pointerCapture = getFocusedWindow();
                log("pointer", "New pointer capture: " + pointerCapture);
            }
            // Repaints the bar so the pressed softkey is drawn highlighted.
            repaintProgress();
            return;
        } else if (pointerCapture instanceof Window) {
            // Touching a lower window first closes the windows above it; if any closed and the
            // target is not a menu, the press is used up. Otherwise a held check is scheduled for
            // one second and the press is forwarded.
            if (pointerCloseWindows((Window)pointerCapture) && !((Window)pointerCapture).isType(Window.WINDOW_TYPE_MENU)) {
                pointerCapture = null;
            } else {
                final int seq = pointerSeq;
                timer.schedule(new TimerTask() {
                    public void run() {
                        pointerHeld(seq);
                    }
                }, 1000);
                ((Window) pointerCapture).pointerPressed(x, y);
            }
        }
    }

    final synchronized void pointerHeld(int seq) {
        // Acts only if no newer press happened and the capture is still held, i.e. the pointer was
        // not released; the capture is then a Window.
        if (seq == pointerSeq && pointerCapture != null) {
            ((Window) pointerCapture).pointerHeld();
        }
    }

    protected synchronized void pointerReleased(int x, int y)
    {
        log("pointer", "Application.pointerReleased(" + x + ", " + y + "): " + pointerCapture);
        Utils.churnRandomTime();
        Utils.churnRandom(x);
        Utils.churnRandom(y);
        Utils.updateEntropy(1);
        
        if (Utils.collectingEntropy) {
            return;
        }

        // Remember original coordinates
        int oX = x;
        int oY = y;

        x = transformCoordX(oX, oY);
        y = transformCoordY(oX, oY);

        log("landscape", "Transformed <" + oX + ", " + oY + "> -> <" + x + ", " + y + ">");

        // The release point is first delivered as a drag, so capture changes on the last move
        // apply.
        pointerDragged(oX, oY);

        if (pointerCapture instanceof Window) {
            ((Window) pointerCapture).pointerReleased(x, y);
        } else if (pointerHitTest(x, y) == pointerCapture && pointerCapture instanceof Command) {
            // A softkey fires only when the release is still over the command that was pressed.
            commandAction((Command) pointerCapture, this);
            repaintProgress();
        }

        // The capture always ends with the release.
        pointerCapture = null;
    }

    protected synchronized void pointerDragged(int x, int y)
    {
        log("pointer", "Application.pointerDragged(" + x + ", " + y + "): " + pointerCapture);

        Utils.churnRandomTime();
        Utils.churnRandom(x);
        Utils.churnRandom(y);
        Utils.updateEntropy(1);

        if (Utils.collectingEntropy) {
            return;
        }

        // Remember original coordinates
        int oX = x;
        int oY = y;

        x = transformCoordX(oX, oY);
        y = transformCoordY(oX, oY);

        log("landscape", "Transformed <" + oX + ", " + oY + "> -> <" + x + ", " + y + ">");

        // A captured window keeps receiving drags, except that dragging onto a menu moves the
        // capture there.
        if (pointerCapture instanceof Window) {
            Object newPointerCapture = pointerHitTest(x, y);
            // Dragging over a menu moves the capture to that window.
            if (newPointerCapture instanceof Window && ((Window) newPointerCapture).isType(Window.WINDOW_TYPE_MENU)) {
                pointerCapture = newPointerCapture;
                log("pointer", "New pointer capture: " + pointerCapture);
            }
            ((Window) pointerCapture).pointerDragged(x, y);
        } else if (pointerHitTest(x, y) != pointerCapture) {
            // A captured softkey is dropped once the point leaves it, so the release will not fire
            // it.
            log("pointer", "Released pointer capture.");
            pointerCapture = null;

            // repaint so the pressed softkey is drawn released
            repaintProgress();
        }
    }

    Window findWindow(int type) {
        // Searches top down, so the highest window of the type wins; callers may pass several type
        // flags OR-ed together, as paintHeadline does.
        for (int i = windows.size(); i-- > 0;) {
            Window w = (Window) windows.elementAt(i);
            if (w.isType(type)) {
                return w;
            }
        }
        return null;
    }

    Window findWindow(String url) {
        // Same top-down search, by exact document URL.
        for (int i = windows.size(); i-- > 0;) {
            Window w = (Window) windows.elementAt(i);
            if (w.document != null && url.equals(w.document.url)) {
                return w;
            }
        }
        return null;
    }

    /**
     * Reloads the window showing internal page pageId without animation; a window that is still
     * loading is left alone unless instantly is set. Returns whether a reload started.
     */
    boolean refreshInternalPage(int pageId, boolean instantly) {
        Window w = findWindow(Utils.encodeInternalURL(pageId));
        if (w != null && (instantly || w.loadingDocument == null)) {
            w.skipOneAnimation = true;
            w.reload();
            return true;
        }
        return false;
    }

    Window getFocusedWindow() {
        // null only while the stack is empty, before run() adds the first window;
        // getFocusedDocument and many callers assume a window exists.
        return windows.isEmpty() ? null : (Window)windows.lastElement();
    }

    Document getFocusedDocument() {
        return getFocusedWindow().document;
    }

    String getCurrentURL() {
        Document d = getFocusedDocument();
        return d != null ? d.url : null;
    }

    boolean hasFocus(Document d)
    {
        return (getFocusedDocument() == d);
    }

    /**
     * The new window goes on top of the stack and so becomes focused before its page opens.
     */
    void openWindow(String url, String method, int type, Window parent) {
        Window window = new Window(type, parent);
        windows.addElement(window);
        window.open(url, null, method);
        window.reposition();
        if (Utils.repaintDeadlockWorkaround) {
            Task.repaintCanvas();
        }
        else {
            repaint();
        }
    }

    /**
     * The last remaining window is never removed: with one window nothing is removed and false is
     * returned. An input window undims its parent in either case.
     */
    boolean closeWindow(Window window) {
        boolean handled = false;
        // An input window, used for inline edit, undims its parent before it is closed.
        if (window.isType(Window.WINDOW_TYPE_INPUT)) {
            window.parentWindow.unDim();
        }
        if (windows.size() > 1) {
            window.closed = true;
            windows.removeElement(window);
            cancelShortcutMode();
            handled = true;
        }
        repaint();      // softkeybar commands change on close
        return handled;
    }

    /**
     * Lays out every window bottom to top; called after any change to bar or canvas size.
     */
    void repositionWindows() {
        for(int i = 0; i < windows.size(); i++) {
            ((Window)windows.elementAt(i)).reposition();
        }
    }

    /**
     * Passes message and optional description to internal overlay page 70 as the escaped form
     * value "a=...&b=...", opened in the focused window.
     */
    void openAlert(String message, String description) {
        StringBuffer value = new StringBuffer();
        Utils.appendEscaped(value.append("a").append("="), message);
        if (description != null) {
            Utils.appendEscaped(value.append("&").append("b").append("="), description);
        }
        getFocusedWindow().open("overlay:" + Utils.encodeInternalURL(70), null, value.toString());
    }

    void showError(String aMessage) {
        openAlert(Utils.getString(Utils.STR_ID_ERROR), aMessage);
    }    

    /**
     * A focused window without a document also hides the cursor.
     */
    boolean isCursorHidden() {
        return hideCursor || getFocusedWindow().document == null;
    }

    void setCursorHidden(boolean hidden) {
        hideCursor = hidden;
    }

    /**
     * The headline shows outside full-screen mode, or in full screen when landscape softkeys need
     * it for the left label.
     */
    boolean headlineVisible() {
        return !Utils.fullScreenMode || (Utils.landscapeSoftkeys && softKeyBarVisible());
    }

    /**
     * The copy label is hidden unless the focused link of the content
     * window points to "myopera:///b/g/".
     */
    private boolean hideCopyLabel() {
        // Returns true, hiding the label, when the content window's focused link is missing or
        // lacks the prefix tested below, and false when there is no content window or document.
        Window contentWindow = findWindow(Window.WINDOW_TYPE_NORMAL);
        if (contentWindow != null && contentWindow.document != null) {
            String action = contentWindow.document.getFocusTargetURL();
            if (action == null || !action.startsWith("myopera:///b/g/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Visible outside full-screen mode, in inline edit, or when the focused document wants bar
     * commands, unless the platform owns the softkeys; running progress shows it in every case.
     * The paintSoftKeyBar call also refreshes the slots.
     */
    boolean softKeyBarVisible() {
        return ((!Utils.fullScreenMode || directInputModeActive()
                || (windows.size() > 0 && getFocusedDocument() != null && (getFocusedDocument().leftBarCommand > 0 || getFocusedDocument().rightBarCommand > 0))
                )
                && !Utils.nativeBarCommandsWorkaround)
                || paintSoftKeyBar(null);
    }

    /**
     * Same compute-only call: true while entropy, font, transfer or document progress is shown.
     */
    boolean progressVisible() {
        return paintSoftKeyBar(null);
    }

    /**
     * Windows are laid out again because the space around the bars changes.
     */
    void toggleFullScreen() {
        Utils.fullScreenMode = !Utils.fullScreenMode;
        repositionWindows();
        repaint();
    }

    protected synchronized void showNotify()
    {
        log("notify", "Application.showNotify() at " + getTime(-1, false, true, null));
        // Stops repeats so a key held while another screen showed does not keep repeating.
        stopKeyRepeat();
        repaint();
    }

    protected synchronized void hideNotify()
    {
        log("notify", "Application.hideNotify() at " + getTime(-1, false, true, null));
        stopKeyRepeat();
    }

    protected synchronized void sizeChanged(int width, int height)
    {
        log("screen", "sizeChanged(" + width + ", " + height + "), systemWidth=" + systemWidth + " systemHeight=" + systemHeight + ", shown? " + (Browser.display.getCurrent() == this));

        // Ignored before run() has measured the screen or when the size is unchanged;
        // setLandscapeMode passes (-1, -1), which never equals a real size, to force a pass.
        if(systemWidth == 0 || systemHeight == 0 ||
                (width == systemWidth && height == systemHeight)) {     // spurious call
            return;
        }

        // New system sizes are read from the canvas, not from the arguments.
        int w = getWidth();
        int h = getHeight();

        // Swap in landscape mode
        canvasWidth = Utils.landscapeMode ? h : w;
        canvasHeight = Utils.landscapeMode ? w : h;
        systemWidth = w;
        systemHeight = h;

        headlineShadow = null;              // the shadow width depends on the canvas width

        // Recomputes landscapeSoftkeys for the new dimensions; the orientation itself is
        // unchanged.
        setLandscapeMode(Utils.landscapeMode);
        // Documents re-check their scale before windows are laid out.
        for (int i = 0; i < windows.size(); i++) {
            Window window = (Window) windows.elementAt(i);
            if (window.document != null) {
                window.document.checkScale();
            }
        }
        repositionWindows();

        if (Utils.reloadOnSizeChanged) {
            reloadOnSizeChanged();
        }

        // A backbuffer of the wrong size is dropped and paint makes a new one. Its estimate, 2
        // bytes per pixel or 4 above 65536 colours, is taken back from reservedMemory as paint
        // added it: 240x320 gives 153600 or 307200 bytes.
        if (backBuffer != null &&
                (backBuffer.getWidth() != canvasWidth
                || backBuffer.getHeight() != canvasHeight)) {
            int mem = backBuffer.getWidth() * backBuffer.getHeight() * 2;
            if (Browser.display.numColors() > 65536) {
                mem *= 2;
            }
            Utils.reservedMemory -= mem;
            backBufferSprite = null;
            backBuffer = null;
        }
        repaint();
    }

    // repaint the softkey bar area only
    void repaintProgress() {
        // Repaints only the bar strip; during startup the whole screen. Example: canvasHeight 320,
        // bar 18: portrait repaints (0, 302, width, 18). In landscape the strip lies at the system
        // screen's left edge, barHeight wide and canvasWidth high, because the canvas bottom maps
        // to system x near 0.
        if (Utils.fullRepaintWorkaround) {
            repaint();
        } else {
            int lx = 0;
            int ly = canvasHeight - Application.barHeight;
            int lw = Application.canvasWidth;
            int lh = Application.barHeight;

            if (Utils.repaintDeadlockWorkaround) {
                Task.repaintCanvas();
            } else {
                if (isLoaded && !delaySplash) {
                    if (Utils.landscapeMode) {
                        repaint(Math.max(lx, 0), 0, ly + lh - Math.max(ly, 0), lx + lw - Math.max(lx, 0));
                    } else {
                        repaint(Math.max(lx, 0), Math.max(ly, 0), lx + lw - Math.max(lx, 0), ly + lh - Math.max(ly, 0));
                    }
                } else {
                    repaint();
                }
            }
        }
    }

    /**
     * At most one progress task, ticking every 500 ms; its start time drives the animated dots in
     * paintProgress.
     */
    void startProgressBarTask() {
        if(progressTask == null) {
            progressFetchStarted = System.currentTimeMillis();
            progressTask = new Task(1);
            timer.schedule(progressTask, 0, 500);
        }
    }

    void stopProgressBarTask() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    /**
     * The first call of a sequence triggers a repaint, serviced at once for one manufacturer
     * value; every call keeps the sequence alive for another frame.
     */
    static void beginAnimation() {
        if (!Application.animating) {
            Application.animating = true;
            Browser.app.repaint();

            if(Utils.manufacturer == Utils.MANUFACTURER_PALM) {
                Browser.app.serviceRepaints();
            }
        }
        Application.continueAnimation = true;
    }
    
    static boolean isAnimating() {
        return animating;
    }
    
    /**
     * Returns the animated value between original and target for the time
     * elapsed since starttime.
     */ 
    static int getAnimationAmount(int current, int target, int original, int starttime) {
        // With animations off the target is returned at once, so every move ends in one frame.
        if (!Utils.useAnimations) {
            return target;
        }

        // elapsed is the time since this animation started, measured from paintBegin so every
        // window in a frame uses the same instant. The result is original + (target - original) * f,
        // where f = elapsed * (T*(T + elapsed) - elapsed*elapsed) / T^3, T = ANIMATION_TIME = 160
        // and T^3 = 4096000. So f is 0 at elapsed = 0, 0.625 at elapsed = 80 and exactly 1 at
        // elapsed = 160. The product is taken in long because distance * 4096000 passes the int
        // range once the distance exceeds about 520.
        int elapsed = Math.max(0, paintBegin - starttime);
        
        // Require repaint if animation has not finished
        if (current != target && elapsed < ANIMATION_TIME) {
            // Keeps paint requesting frames until every animation reaches its target.
            animating = true;
            continueAnimation = true;
            // ease out, normalized by ANIMATION_TIME^3
            return original + (int) ((long) (target - original) * elapsed * (ANIMATION_TIME * (ANIMATION_TIME + elapsed) - elapsed * elapsed) / 4096000L);
        }
        
        // Also reached when the value already equals target, even inside the time window.
        return target;
    }
    
    private static void drawBarString(Graphics g, int font, String s, int x, int anchor)
    {
        // Centres text vertically in the bar using the font height plus its top offset. Example:
        // canvasHeight 320, barHeight 18, font height 12, offset 0: 320 - 9 - 1 - 6 = 304.
        Utils.drawString(g, font, s, x, canvasHeight - barHeight / 2 - 1 - (Utils.getFontHeight(font) + Utils.fontTopOffset[font + 6]) / 2, anchor);
    }
    
    /**
     * Paints the startup screen: white over the clip, an optional co-brand image, the splash image
     * bottom-aligned over a gradient from its own first column, a progress bar and a status label.
     */
    private void paintSplash(Graphics g) {
        Utils.fillRect(g, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 0xFFFFFF);

        final int LOADING_HEIGHT = 8;

        if (splashImage == null && cobrandSplash == null) {
            cobrandSplash = Utils.getResourceImage(84);
        }

        if (splashImage == null) {
            splashImage = Utils.getResourceImage(69);

            // A splash wider than the screen is scaled down with the target systemWidth * height /
            // width, keeping its aspect ratio.
            if (splashImage != null && systemWidth < splashImage.getWidth()) {
                // rescale splash image
                splashImage = Utils.scaleImage(splashImage, 0, (systemWidth * splashImage.getHeight()) / splashImage.getWidth(), Utils.SCALE_IMAGE_BILINEAR, false);
            }
            
            if (splashImage != null) {
                splashGradientColors = new int[splashImage.getHeight()];
                splashImage.getRGB(splashGradientColors, 0, 1, 0, 0, 1, splashImage.getHeight());
            }
        }

        if (splashProgressImages == null) {
            // The bar resource is cut into four caps: 0 and 1 border the done part, 2 and 3 the
            // remaining part; columns 4 and 14 give the fill gradient of each.
            Image splashProgressBar = Utils.getResourceImage(83);
            splashProgressImages = new Image[4];
            splashProgressImages[0] = Image.createImage(splashProgressBar, 0, 0, 4, LOADING_HEIGHT, 0);
            splashProgressImages[1] = Image.createImage(splashProgressBar, 5, 0, 4, LOADING_HEIGHT, 0);
            splashProgressImages[2] = Image.createImage(splashProgressBar, 9, 0, 5, LOADING_HEIGHT, 0);
            splashProgressImages[3] = Image.createImage(splashProgressBar, 15, 0, 5, LOADING_HEIGHT, 0);

            splashProgressGradient1 = new int[LOADING_HEIGHT];
            splashProgressGradient2 = new int[LOADING_HEIGHT];
            splashProgressBar.getRGB(splashProgressGradient1, 0, 1, 4, 0, 1, LOADING_HEIGHT);
            splashProgressBar.getRGB(splashProgressGradient2, 0, 1, 14, 0, 1, LOADING_HEIGHT);
            splashProgressBar = null;
         }

        // On screens over 225 pixels the reference row is 80% of the height, else 45 pixels above
        // the bottom; the bar itself is drawn at textPos and the label at textStartY.
        int progressVPos = systemHeight > 225 ? systemHeight * 80 / 100 : systemHeight - 45;
        int progressWidth = Math.min(systemWidth - 10, 180);
        int textPos = Utils.fonts[0].getHeight() + 15;
        int iconPos = progressVPos - LOADING_HEIGHT / 2 - 15;
        int textHeight = Utils.fonts[0].getHeight();
        int textStartY = textPos + Math.min(15, (systemHeight - textPos - textHeight) / 2);

        // Nothing beyond the background is drawn until the splash and bar images exist.
        if (splashImage != null && splashProgressImages != null && progressVPos > 0) {
            int iconSpace = iconPos - splashImage.getHeight();
            // The co-brand image is drawn only if it fits above the splash image, centred near 40%
            // of the height and clamped to leave 15 pixels below it.
            if (cobrandSplash != null && cobrandSplash.getHeight() <= iconSpace) {
                int cobrandY = Utils.clamp((systemHeight * 40 / 100) - cobrandSplash.getHeight() / 2, 0, iconSpace - 15 - cobrandSplash.getHeight());
                g.drawImage(cobrandSplash, systemWidth / 2, cobrandY, Graphics.TOP | Graphics.HCENTER);
                int gap = iconSpace - cobrandY - cobrandSplash.getHeight();
                if (gap < 15) {
                    int centered = iconSpace + (15 - gap) / 2;
                }
            }

            int gradientTop = systemHeight - splashImage.getHeight();

            for (int i = 0; i < splashImage.getHeight(); i++) {
                g.setColor(splashGradientColors[i]);
                g.drawLine(0, i + gradientTop, systemWidth, i + gradientTop);
            }

            g.drawImage(splashImage, systemWidth / 2, systemHeight, Graphics.BOTTOM | Graphics.HCENTER);

            // progress: x is the total, y the part done
            int x = 1024;
            // Progress is y out of x: four phases of 256. A first start adds 512 per proxy to the
            // total; a connected session counts them all done, otherwise tested proxies count
            // fully and the current one adds up to 512 over 30 seconds. Example: 2 proxies, phase
            // 1, second proxy 15 s in: x = 2048, y = 512 + 512 + 256 = 1280.
            int y = 256 * (1 + loadingStage);
            StringBuffer sb;
            if (shouldLoadEULA()) {      // connection test is part of the first start
                sb = new StringBuffer(Utils.getString(Utils.STR_ID_INSTALLING));
                x += 512 * Config.PROXY_URLS.length;
                if (Utils.everConnectedSession) {
                    y += 512 * Config.PROXY_URLS.length;
                } else {
                    y += 512 * Math.max(0, SocketMaster.testingProxy);
                    if (SocketMaster.testingProxy == lastTestProxy && SocketMaster.testingProxy != -1) {
                        y += 512 * Utils.clamp((int)(System.currentTimeMillis() - lastTestStart), 0, 30000) / 30000;
                    } else {
                        // A new proxy restarts the 30-second clock.
                        lastTestStart  = System.currentTimeMillis();
                        lastTestProxy = SocketMaster.testingProxy;
                    }
                }
            } else {
                sb = new StringBuffer(Utils.getString(Utils.STR_ID_LOADING_APP));
            }

            int pos = (systemWidth - progressWidth) / 2;
            // Pixels done: 1280 of 2048 on a 180-pixel bar gives 112.
            int progress = progressWidth * y / x;

            // Unless complete, the unfilled part is drawn from the done edge to the right cap; the
            // empty left cap only while progress is narrower than it.
            if (y != x) {
                if (progress - splashProgressImages[2].getWidth() < 0) {
                    g.drawImage(splashProgressImages[2], pos, textPos, 0);
                }

                int restStart = pos + Math.max(progress, splashProgressImages[2].getWidth());
                int restEnd = pos + progressWidth - splashProgressImages[3].getWidth();
                for (int i = 0; i < splashProgressGradient2.length; i++) {
                    g.setColor(splashProgressGradient2[i]);
                    g.drawLine(restStart, textPos + i, restEnd, textPos + i);
                }

                g.drawImage(splashProgressImages[3], pos + progressWidth - splashProgressImages[3].getWidth() + 1, textPos, 0);
            }

            // The done part appears once wider than its left cap; its right cap is drawn only near
            // the end.
            if (progress >= splashProgressImages[0].getWidth()) {
                g.drawImage(splashProgressImages[0], pos, textPos, 0);

                int doneStart = pos + splashProgressImages[0].getWidth();
                int doneEnd = pos + progress;
                for (int i = 0; i < splashProgressGradient1.length; i++) {
                    g.setColor(splashProgressGradient1[i]);
                    g.drawLine(doneStart, textPos + i, doneEnd, textPos + i);
                }

                if (progress > progressWidth - splashProgressImages[1].getWidth()) {
                    g.drawImage(splashProgressImages[1], pos + progressWidth - splashProgressImages[1].getWidth() + 1, textPos, 0);
                }
            }

            g.setColor(0x000000);
            g.setFont(Utils.fonts[0]);
            g.drawString(sb.append("...").toString(), systemWidth / 2, textStartY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Paints the headline: gradient, the left softkey label in landscape, skin image and padlock
     * at the right, title and favicon at the left. The right edge shrinks as each piece is placed,
     * and the title is shortened to what remains.
     */
    private void paintHeadline(Graphics g)
    {
        Image favicon = null;
        String title = null;
        int skinWidth = 0;
        // The title starts 2 pixels in, moved right by the favicon and a 4-pixel gap.
        int shellsLeft = 2;
        int certColor = 0;

        // Assumes a normal or dialog window exists; the headline shows that window's document.
        Document doc = findWindow(Window.WINDOW_TYPE_NORMAL | Window.WINDOW_TYPE_DIALOG).document;
        int right = canvasWidth;

        for (int i = 0; i < headlineHeight; i++) {
            g.setColor(headerGradientColors[i]);
            g.drawLine(0, i, right, i);
        }

        if (Utils.landscapeSoftkeys && !Utils.nativeBarCommandsWorkaround) {
            String s = commands[leftBarCommand].getLabel();
            if (leftBarCommand == COMMAND_COPY && hideCopyLabel()) {
                s = "";
            }
            g.setColor(skin[1]);
            Utils.drawString(g, 1, s, right - 2, 1, Graphics.TOP | Graphics.RIGHT);
            right -= Utils.getStringWidth(1, s) + 4;
        }

        // favicon and title
        if (doc != null) {
            title = doc.title;
            favicon = doc.getFavicon();

            certColor = doc.securityLevel;

            if (favicon != null) {
                shellsLeft += 4 + faviconSize;
            }
        }

        // Portrait title offset for one manufacturer value, chosen by canvas height: 13, 17, 22 or
        // 28 pixels.
        if (!Utils.landscapeMode && Utils.manufacturer == Utils.MANUFACTURER_NOKIA) {
            switch (getHeight()) {
                case 160:
                    skinWidth = 13;
                    break;
                case 208:
                    skinWidth = 17;
                    break;
                case 320:
                    skinWidth = 22;
                    break;
                case 416:
                    skinWidth = 28;
                    break;
            }
        }

        int xpos = shellsLeft + skinWidth;

        if (skinImage != null) {
            // The right-side images are clipped to the headline height.
            Utils.pushClip(g, g.getClipX(), g.getClipY(), g.getClipWidth(), headlineHeight);

            if (!Utils.landscapeSoftkeys) {
                g.drawImage(skinImage, right, 0, Graphics.TOP | Graphics.RIGHT);
                right -= skinImage.getWidth();
            }

            // Padlock only when the document's securityLevel is 3.
            if (certColor == 3) {
                g.drawImage(padlockImage, right, (headlineHeight - padlockImage.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
                right -= padlockImage.getWidth();
            }

            Utils.popClip(g);
        }

        if (title != null) {
            title = Utils.shortenString(1, title, right - xpos, null);
            g.setColor(skin[0]);
            Utils.drawString(g, 1, title, xpos, 1, Graphics.TOP | Graphics.LEFT);

            // draw the first word of the product name in its own color
            if (Utils.decodeInternalURL(doc.url) != -1 && title.equals(Config.PRODUCT_NAME)) {
                // On internal pages titled with the product name, the first word is drawn again
                // over itself in skin colour 39.
                int firstSpace = title.indexOf(' ');
                if (firstSpace != -1) {
                    g.setColor(skin[39]);
                    Utils.drawString(g, 1, title.substring(0, firstSpace), xpos, 1, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        if (favicon != null) {
            // The favicon is centred vertically in the headline.
            g.drawImage(favicon, skinWidth + 2, (headlineHeight - faviconSize - 1) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * With g null it only computes the slots and returns whether progress is shown; with a
     * Graphics it also draws the bar. softKeyBarVisible, progressVisible and updateCommands rely
     * on the compute-only form.
     */
    private boolean paintSoftKeyBar(Graphics g)
    {
        boolean haveProgress = true;
        int maxValue = 0;
        int progressValue = 0;
        StringBuffer sb = new StringBuffer();
        int flags = MSG_APPEND_NONE;

        // The bar commands are emptied on every call, and each branch below sets only the ones it
        // needs. The branch without progress calls the focused window's setCommands() instead.
        leftBarCommand = COMMAND_NULL;
        rightBarCommand = COMMAND_NULL;
        middleBarCommand = COMMAND_NULL;

        // ORDER: entropy, font progress, file transfer, and at last document progress
        if (Utils.collectingEntropy) {
            // Entropy collection shows how much randomness has been gathered against the amount
            // wanted.
            maxValue = Utils.WANTED_ENTROPY;
            progressValue = Utils.entropy;
        } else if (Utils.fontWidthProgress >= 0) {
            maxValue = Utils.fontProgressMax;
            progressValue = Utils.fontWidthProgress;
            flags = MSG_APPEND_PERCENT;
        } else if (Utils.hasFileConnection && (filesys.downloadProgress >= 0 || SocketMaster.uploadProgress >= 0)) {
            // Upload wins when its progress exceeds the download's; sizes show in whole kB by
            // dividing by 1000, e.g. 15360 of 40960 bytes reads "15/40 kB".
            boolean upload = (SocketMaster.uploadProgress > filesys.downloadProgress);

            maxValue = upload ? SocketMaster.lastPayloadSize : filesys.downloadSize;
            progressValue = (upload ? SocketMaster.uploadProgress : filesys.downloadProgress);

            rightBarCommand = COMMAND_STOP;

            sb.append((upload ? Utils.getString(Utils.STR_ID_UPLOADING) : Utils.getString(Utils.STR_ID_DOWNLOADING))).append(" ").append(progressValue / 1000).append('/').append(maxValue / 1000).append(" kB");
        } else {
            // Without a normal window there are no bar commands and no progress.
            if (findWindow(Window.WINDOW_TYPE_NORMAL) == null) {
                return false;
            }

            Document doc = findWindow(Window.WINDOW_TYPE_NORMAL).getLoadingDocument();

            // Falls back to the loading document of the dialog when the normal window has
            // none.
            if (doc == null && findWindow(Window.WINDOW_TYPE_DIALOG) != null) {
                doc = findWindow(Window.WINDOW_TYPE_DIALOG).getLoadingDocument();
            }

            // Only documents loading over the network show progress; a loading overlay's own
            // softkeys take precedence, otherwise the right slot offers zoom out while loading or
            // Stop.
            if (doc != null && !doc.loadedFromFS) {
                Window w = findWindow(Window.WINDOW_TYPE_OVERLAY);

                // a dialog keeps its own softkeys while a document is loading
                if (w != null && w.document != null) {
                    leftBarCommand = w.document.leftBarCommand;
                    rightBarCommand = w.document.rightBarCommand;
                } else if (doc.canZoomOut() && Utils.showOverView) {
                    rightBarCommand = COMMAND_ZOOM_OUT_LOADING;
                } else {
                    rightBarCommand = COMMAND_STOP;
                }

                maxValue = doc.getProgressMax();
                progressValue = doc.getProgressValue();
                log("progress", progressValue + "/" + maxValue);

                // Connecting and transcoding show animated dots; states 3 and 4 show bytes loaded
                // out of the maximum in kB.
                switch(doc.state) {
                    case 1:
                        sb.append(Utils.getString(Utils.STR_ID_CONNECTING));
                        flags = MSG_APPEND_DOTS;
                        break;
                    case 2:
                        sb.append(Utils.getString(Utils.STR_ID_TRANSCODING));
                        flags = MSG_APPEND_DOTS;
                        break;
                    case 3:
                    case 4:
                        sb.append(Utils.getString(Utils.STR_ID_LOADING));
                        log("progress", (doc.getBytesLoaded() / 1000) + "/" + (maxValue / 1000));
                        sb.append(' ').append(doc.getBytesLoaded() / 1000).append('/').append(maxValue / 1000).append(" kB");
                        break;
                    default:
                        break;
                }
            } else {
                haveProgress = false;
                // Without progress the focused window fills the slots.
                getFocusedWindow().setCommands();
            }
        }

        if (Utils.nativeBarCommandsWorkaround) {
            // The native command set is rebuilt only when a slot changed.
            if (leftBarCommand != oldLeftBarCommand || rightBarCommand != oldRightBarCommand || middleBarCommand != oldMiddleBarCommand) {
                setCommands();
            }
            if (!haveProgress) {
                return false;
            }
        }

        // only computing values
        if (g == null) {
            return haveProgress;
        }

        int leftWidth = 0;
        int rightWidth = 0;
        int progressX = 0;
        int progressY = canvasHeight - barHeight;
        int progressWidth = canvasWidth;
        int progressHeight = barHeight;

        if (!Utils.nativeBarCommandsWorkaround) {
            // A top line in skin colour 27, then the gradient one row below it.
            g.setColor(skin[27]);
            g.drawLine(0, progressY, progressWidth - 1, progressY);

            for (int i = 0; i < barHeight; i++) {
                g.setColor(softKeyBarGradientColors[i]);
                // skip one line placed above
                g.drawLine(0, progressY + i + 1, progressWidth - 1, progressY + i + 1);
            }

            String left = commands[leftBarCommand].getLabel();
            if (leftBarCommand == COMMAND_COPY && hideCopyLabel()) {
                left = "";
            }

            String right = commands[rightBarCommand].getLabel();
            String middle = commands[middleBarCommand].getLabel();
            int leftFont = 0;
            int rightFont = 0;

            // With landscape softkeys the left label appears in the headline instead.
            if (Utils.landscapeSoftkeys) {
                left = "";
            }

            // Labels of filled slots get 4 pixels of padding.
            leftWidth = Utils.getStringWidth(leftFont, left) + ((leftBarCommand != COMMAND_NULL && !Utils.landscapeSoftkeys) ? 4 : 0);
            rightWidth = Utils.getStringWidth(rightFont, right) + (rightBarCommand == COMMAND_NULL ? 0 : 4);
            int middleWidth = Utils.getStringWidth(1, middle) + (middleBarCommand == COMMAND_NULL ? 0 : 4);

            // If either side label reaches half the space left beside the middle label, both are
            // shortened to that half minus 1 with "." at the end. Example: width 240, middle 50:
            // each side gets at most 94 pixels.
            if (leftWidth >= (progressWidth - middleWidth) / 2 || rightWidth >= (progressWidth - middleWidth) / 2) {
                // shorten the labels to fit
                left = Utils.shortenString(leftFont, left, (progressWidth - middleWidth) / 2 - 1, ".");
                leftWidth = Utils.getStringWidth(leftFont, left);
                right = Utils.shortenString(rightFont, right, (progressWidth - middleWidth) / 2 - 1, ".");
                rightWidth = Utils.getStringWidth(rightFont, right);
            }

            // zoom icon next to the right label
            boolean zoom = rightBarCommand == COMMAND_ZOOM_OUT
                    || rightBarCommand == COMMAND_ZOOM_OUT_LOADING
                    || (rightBarCommand == COMMAND_STOP
                    && getFocusedWindow().getLoadingDocument() != null
                    && getFocusedWindow().getLoadingDocument().canZoomOut() && Utils.showOverView);

            // The zoom icon beside the right label is kept only if both fit in that half.
            if (zoomOutImage != null) {
                zoom &= zoomOutImage.getWidth() + 3 + rightWidth < (progressWidth - middleWidth) / 2 - 1;
            }

            if (zoom) {
                rightWidth += zoomOutImage.getWidth() + 2;
            }

            g.setColor(skin[1]);

            // A softkey held by the pointer gets a highlight gradient and text colour skin[2]; the
            // empty command is never highlighted.
            if (pointerCapture == commands[leftBarCommand] && commands[leftBarCommand] != commands[COMMAND_NULL]) {
                Utils.fillRectGradient(g, progressX, progressY + 2, leftWidth, progressHeight - 1, skin[8], skin[9]);
                g.setColor(skin[2]);
            }

            drawBarString(g, leftFont, left, progressX + 2, Graphics.TOP | Graphics.LEFT);
            g.setColor(skin[1]);

            if (pointerCapture == commands[rightBarCommand] && commands[rightBarCommand] != commands[COMMAND_NULL]) {
                Utils.fillRectGradient(g, progressX + progressWidth - rightWidth, progressY + 2, rightWidth, progressHeight - 1, skin[8], skin[9]);
                g.setColor(skin[2]);
                if (zoom) {
                    g.drawImage(zoomOutImage, progressX + progressWidth - rightWidth + 3, canvasHeight - zoomOutImage.getHeight() - zoomOutImageOffset, Graphics.LEFT | Graphics.TOP);
                }
            } else if (zoom) {
                // Unpressed, the icon is drawn pre-blended with the bar gradient.
                g.drawImage(zoomOutImageBlended, progressX + progressWidth - rightWidth + 3, canvasHeight - zoomOutImage.getHeight() - zoomOutImageOffset, Graphics.LEFT | Graphics.TOP);
            }

            drawBarString(g, rightFont, right, progressX + progressWidth - 2, Graphics.TOP | Graphics.RIGHT);

            if (pointerCapture == commands[middleBarCommand] && commands[middleBarCommand] != commands[COMMAND_NULL]) {
                Utils.fillRectGradient(g, progressWidth / 2 - middleWidth / 2, progressY + 2, middleWidth, progressHeight - 1, skin[8], skin[9]);
            }

            g.setColor(skin[1]);

            if (!Utils.landscapeSoftkeys) {
                drawBarString(g, 1, middle, progressX + progressWidth / 2, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // Progress fills the space between the labels; otherwise a free middle slot shows a
        // shortcut or the clock.
        if (haveProgress) {
            paintProgress(g, leftWidth, canvasHeight - barHeight, canvasWidth - rightWidth - leftWidth, barHeight, progressValue, maxValue, sb, flags);
        } else if (middleBarCommand == COMMAND_NULL) {
            // clock or shortcut keys in the middle
            int clockWidth = Utils.getStringWidth(0, clockString);
            // Drawn only if half the clock width plus one fits beside each label.
            if (leftWidth + clockWidth / 2 + 1 < progressWidth / 2 && rightWidth + clockWidth / 2 + 1 < progressWidth / 2) {
                int prefix = getShortcutPrefix();
                char postfix = ' ';
                if (prefix == 0) {
                    Document doc = getFocusedWindow().document;
                    if (doc != null && doc.isInternal()) {
                        // On internal pages the shortcut of the focused link is looked up; in
                        // menus it is held back until the hint time passes, and a Task(24) is
                        // scheduled once meanwhile.
                        String target = getFocusedWindow().document.getCurrentFocusTargetURL(76);
                        if (target != null) {
                            char[] shortcut = Utils.findShortcut(target);
                            // On a menu, while hintTimePassed is false, only a Task(24)
                            // is scheduled after 1500 ms and no shortcut is drawn.
                            if (getFocusedWindow().isType(Window.WINDOW_TYPE_MENU) && !hintTimePassed) {
                                if (shortcut[0] != '\0' && hintTask == null) {
                                    hintTask = new Task(24);
                                    timer.schedule(hintTask, 1500);
                                }
                            } else {
                                prefix = shortcut[0];
                                postfix = shortcut[1];
                            }
                        }
                    }
                }
                // Two buttons meet at the centre, the prefix on the left and the second key on the
                // right; a lookup whose first char is '\0' leaves prefix 0, so the clock shows.
                if (prefix != 0) {
                    g.drawImage(buttonImage, progressWidth / 2 - 1, progressY + 1, Graphics.TOP | Graphics.RIGHT);
                    g.drawImage(buttonImage, progressWidth / 2, progressY + 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(skin[32]);
                    drawBarString(g, 1, String.valueOf((char) prefix), (progressWidth - buttonImage.getWidth()) / 2 - 1, Graphics.TOP | Graphics.HCENTER);
                    drawBarString(g, 1, String.valueOf(postfix), (progressWidth + buttonImage.getWidth()) / 2, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.setColor(skin[1]);
                    drawBarString(g, 0, clockString, progressWidth / 2, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        return haveProgress;
    }

    /**
     * Draws a progress gauge and its label in the given rectangle, one row lower than y.
     */
    private static void paintProgress(Graphics g, int x, int y, int width, int height, int value, int maxValue, StringBuffer sb, int flags)
    {
        int clamped = Utils.clamp(value, 0, maxValue);
        y++;
        // Done width uses long arithmetic: width 100, value 30, max 120 gives 25; a max of 0 gives
        // 0.
        int doneWidth = maxValue != 0 ? (int) ((long) width * clamped / maxValue) : 0;
        Utils.fillRectGradient(g, x, y, doneWidth, height, skin[40], skin[41]);
        int restWidth = width - doneWidth;
        log("progress", "value=" + clamped + " max=" + maxValue + " dw=" + doneWidth + " rw=" + restWidth + " width=" + width);

        g.setColor(skin[51]);
        g.drawLine(x + doneWidth, y, x + width - 1, y);

        // The remaining fill needs at least 2 pixels, the edge line at least 1.
        if (restWidth >= 2) {
            Utils.fillRectGradient(g, x + doneWidth, y + 1, restWidth, height - 1, skin[30], skin[31]);
        }

        if (doneWidth > 0) {
            Utils.fillRectGradient(g, x + doneWidth - 1, y + 1, 1, height - 1, skin[48], skin[49]);
            g.setColor(skin[47]);
            g.drawLine(x, y, x + doneWidth - 2, y);
            g.setColor(skin[50]);
            g.drawLine(x + doneWidth - 1, y, x + doneWidth - 1, y);

            if (restWidth >= 1) {
                g.setColor(skin[51]);
                g.drawLine(x + doneWidth, y + 1, x + doneWidth, y + height - 2);
            }
        }

        g.setColor(skin[29]);

        if (flags == MSG_APPEND_PERCENT) {
            // Percent with the divisor at least 1: 30 of 120 gives 25%.
            sb.append(' ').append(clamped * 100 / Math.max(maxValue, 1)).append('%');
        }

        // len marks the message end; textWidth is measured before the dots so the label does not
        // shift as they animate.
        int len = sb.length();
        int textWidth = Utils.getStringWidth(0, sb.toString());

        if (flags == MSG_APPEND_DOTS) {
            // animated dots
            sb.append("...".substring(0, (int)(System.currentTimeMillis() - progressFetchStarted >> 9) & 3));
        }

        // Dots cycle 0 to 3 every 512 ms from the progress start: after 1300 ms, 1300 >> 9 = 2
        // gives two dots.
        String text = sb.toString();

        // If the text does not fit, keep only the part after the message
        if ((width - textWidth >> 1) + Utils.getStringWidth(0, text) > width) {
            // If the centred text would overflow, the message is cut: the tail after it, numbers
            // or dots, is kept as the ending passed to shortenString, with "..." before it unless
            // dots are shown.
            sb.delete(0, len);
            if (flags != MSG_APPEND_DOTS) {
                sb.insert(0, "...");
            }
            text = Utils.shortenString(0, text, width, sb.toString());
            textWidth = Utils.getStringWidth(0, text);
        }

        drawBarString(g, 0, text, x + width / 2 - textWidth / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints the splash during startup; afterwards windows bottom-up with headline, bar and
     * cursor, through the backbuffer when double buffering or landscape needs it, and requests the
     * next frame while animations run. Errors free memory and are logged.
     */
    protected synchronized void paint(Graphics invisGraphics)
    {
        try {
            log("paint", "clipX=" + invisGraphics.getClipX() + " clipY=" + invisGraphics.getClipY()
                    + " clipWidth=" + invisGraphics.getClipWidth() + " clipHeight=" + invisGraphics.getClipHeight());

            if (!isLoaded || delaySplash) {
                paintSplash(invisGraphics);
                if (Utils.useExternalStartPage && loadingStage > 2) {
                    extraSplashDots++;
                }
                return;
            }

            // clear resources
            splashImage = null;
            // Splash resources are released at the first full paint.
            cobrandSplash = null;
            splashProgressImages = null;
            splashProgressGradient1 = null;
            splashProgressGradient2 = null;

            // create backbuffer?
            if (Utils.manualDoubleBuffering || Utils.landscapeMode) {
                if (Application.backBuffer == null) {
                    // Byte estimate: 2 per pixel, 4 above 65536 colours; sizeChanged subtracts the
                    // same amount.
                    int mem = systemWidth * systemHeight * 2;
                    if (Browser.display.numColors() > 65536) {
                        mem *= 2;
                    }
                    if (Utils.landscapeMode) {
                        // In landscape the buffer has canvas orientation, systemHeight by
                        // systemWidth, or is square under the sprite flag; a Sprite rotated by 90
                        // degrees puts it on the screen.
                        Application.backBuffer = Image.createImage(Utils.squareSpriteWorkaround ? Math.min(systemHeight, systemWidth) : systemHeight, systemWidth);
                        Application.backBufferSprite = new Sprite(Application.backBuffer);
                        Application.backBufferSprite.setTransform(Sprite.TRANS_ROT90);
                        Application.backBufferSprite.setPosition(0, 0);
                    } else {
                        Application.backBuffer = Image.createImage(systemWidth, systemHeight);
                    }
                    Application.backBufferG = Application.backBuffer.getGraphics();
                    Utils.reservedMemory += mem;
                }
                // The real screen graphics are saved; everything below draws into the buffer.
                Application.tempG = invisGraphics;
                invisGraphics = Application.backBufferG;
                invisGraphics.setClip(0, 0, Application.backBuffer.getWidth(), Application.backBuffer.getHeight());
                log("screen", "Clip: <" + invisGraphics.getClipX() + ", " + invisGraphics.getClipY() + ", " + invisGraphics.getClipWidth() + ", " + invisGraphics.getClipHeight() + ">");

            }

            continueAnimation = false;

            // A due key repeat runs here with the next count, so repeats never outpace frames.
            if (keyRepeated && keyRepeats >= 0) {
                performKeyAction(lastKeyPressedForRepeat, ++keyRepeats);
            }
            keyRepeated = false;

            paintBegin = (int)System.currentTimeMillis();

            // in landscape mode the canvas is painted in slices of the backbuffer width
            for (int i = 0, w = 0; i < canvasWidth; i += w)
            {
                if (Utils.landscapeMode) {
                    // Landscape paints the canvas in slices as wide as the buffer, the remainder
                    // first. Example: canvasWidth 320, buffer 240: slices 0 to 80 and 80 to 320.
                    // The translation puts each slice at buffer x 0.
                    w = (i == 0 && canvasWidth != Application.backBuffer.getWidth()) ? canvasWidth % Application.backBuffer.getWidth() : Application.backBuffer.getWidth();
                    invisGraphics.translate(-i - invisGraphics.getTranslateX(), -invisGraphics.getTranslateY());
                    invisGraphics.setClip(-invisGraphics.getTranslateX(), 0, w, Application.backBuffer.getHeight());
                } else {
                    w = canvasWidth;
                }

                // softKeyBarVisible also refreshes the slots for the bar painted below.
                if (softKeyBarWasVisible != softKeyBarVisible()) {
                    softKeyBarWasVisible = !softKeyBarWasVisible;
                    repositionWindows();
                }

                // PHASE 1: ANIMATION, find the lowest window that has to be painted
                int obscuring = -1;
                // Phase 1 walks the stack top-down, animates every window and finds the lowest one
                // still visible: a window counts while it is not obscured by the last visible one
                // or that one is transparent.
                int drawItem = 0;

                Window topVisible = null;
                for (int j = windows.size() - 1; j >= 0; j--) {
                    Window window = (Window) windows.elementAt(j);
                    // obscuring is the topmost normal, dialog or input window. The softkey bar and
                    // headline are painted right after it, so windows above it cover them.
                    if (obscuring < 0 && window.isType(Window.WINDOW_TYPE_NORMAL | Window.WINDOW_TYPE_DIALOG | Window.WINDOW_TYPE_INPUT)) {
                        obscuring = j;
                    }
                    window.doAnimation(keyRepeats >= 0);
                    if (topVisible == null || !window.isObscured(topVisible) || topVisible.isTransparent()) {
                        drawItem = j;
                        topVisible = window;
                    }
                }

                // PHASE 2: DRAW WINDOWS
                for (int j = drawItem; j < windows.size(); j++) {
                    // Phase 2 paints upwards from that window.
                    log("paint", "Painting window at z=" + j);
                    ((Window)windows.elementAt(j)).paint(invisGraphics);
                    if (obscuring == j) {
                        // Bar and headline are painted only when the clip reaches their area.
                        if (softKeyBarWasVisible && invisGraphics.getClipY() + invisGraphics.getClipHeight() > canvasHeight - barHeight) {
                            paintSoftKeyBar(invisGraphics);
                        }
                        if (headlineVisible()) {
                            if (invisGraphics.getClipY() < headlineHeight) {
                                paintHeadline(invisGraphics);
                            }
                            if (invisGraphics.getClipY() < headlineHeight + 3 && Utils.haveAlphaBlending) {
                                if (headlineShadow == null) {
                                    createShadows();
                                }

                                // With an input window over a page other than internal 65, the
                                // shadow starts at the scroll bar's x position.
                                Window inputWindow = findWindow(Window.WINDOW_TYPE_INPUT);
                                Window inputParent = (inputWindow != null) ? inputWindow.getParent() : null;
                                if ((inputWindow != null) && inputParent != null && inputParent.document != null && Utils.decodeInternalURL(inputParent.document.url) != 65) {
                                    invisGraphics.drawImage(headlineShadow, canvasWidth - Window.scrollBarThickness, headlineHeight, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    invisGraphics.drawImage(headlineShadow, 0, headlineHeight, Graphics.TOP | Graphics.LEFT);
                                }

                            }
                        }
                    }
                }

                // PHASE 3: DRAW CURSOR
                if (!isCursorHidden()) {
                    // The cursor is drawn last, over every window.
                    getFocusedWindow().paintCursor(invisGraphics);
                }

                // copy the backbuffer to the screen
                if (Utils.manualDoubleBuffering || Utils.landscapeMode) {
                    if (Utils.landscapeMode) {
                        Application.tempG.setClip(0, 0, systemWidth, systemHeight);
                        // After rotation each slice lands at system y = i.
                        Application.backBufferSprite.setPosition(0, i);
                        Application.backBufferSprite.paint(Application.tempG);
                    } else {
                        Application.tempG.drawImage(Application.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            // Another frame when an animation still moves; once all have ended, image decoding is
            // re-enabled and started for the focused document.
            if (continueAnimation) {
                if (Utils.repaintDeadlockWorkaround) {
                    Task.repaintCanvas();
                } else {
                    repaint();
                }
            } else if (animating) {
                animating = false;
                Task.disableImageDecoder = false;
                Task.decodeImage(getFocusedDocument());
            }
        } catch( Throwable anyerror ) {
            freeMemory(2);
            log(anyerror, "Application.paint");
        }
    }

    /**
     * Opens a native TextBox for a form value. Capacity starts at the larger of 5524 and the
     * value's length, or at the fixed limit; the value is cut to fit, and its original length lets
     * showTextBox warn about the cut.
     */
    static void openTextBox(String title, String value, int constraints, boolean enableSearch)
    {
        int orgLen = value.length();

        log("input", "openTextBox value=" + value);

        Document d = Browser.app.getFocusedDocument();
        if (d != null) {
            d.clearSearch();
        }

        int maxButSafeLen = Math.max(5524, value.length());
        if (Utils.textBoxSizeLimit > 0) {
            maxButSafeLen = Utils.textBoxSizeLimit;
        }

        // Each failed construction drops the capacity by a tenth; at 255 or below no box is
        // opened.
        while (maxButSafeLen > 0xFF) {
            if (value.length() > maxButSafeLen) {
                value = value.substring(0, maxButSafeLen);
            }
            TextBox textBox;
            try {
                textBox = new TextBox("", value, maxButSafeLen, constraints);
            } catch (Throwable t) {
                // try with a smaller maximum size
                maxButSafeLen -= maxButSafeLen / 10;
                // Example: 5524, 4972, 4475 and so on.
                continue;
            }
            if (title == null) {
                title = Utils.getString(Utils.STR_ID_ENTER_FORM_VALUE);
            }
            // The title shows the size the platform accepted in brackets.
            textBox.setTitle(title + " (" + textBox.getMaxSize() + ")");

            textBox.addCommand(commands[COMMAND_OK]);
            textBox.addCommand(commands[COMMAND_CANCEL]);

            // Add "search" command if this textbox should have it
            if (enableSearch) {
                textBox.addCommand(commands[COMMAND_CREATE_SEARCH]);
            }

            fixP900SystemExit(textBox);

            // Arms the one-command drop as the flag decides.
            Browser.app.eatNextCommand = Utils.eatFirstCommandWorkaround;
            textBox.setCommandListener(Browser.app);
            nextTextBox = textBox;
            nextTextBoxOrgLen = orgLen;
            showTextBox(true);
            break;
        }
    }

    /**
     * With setValue and a cut value, overlay 144 opens instead of the box, which stays in
     * nextTextBox for a later call. The first edit ever is recorded in settings.
     */
    static void showTextBox(boolean setValue) {
        if (nextTextBox == null) {
            return;
        }
        if (setValue && nextTextBoxOrgLen > nextTextBox.getMaxSize()) {
            Browser.app.openURL("overlay:" + Utils.encodeInternalURL(144));
        } else {
            Browser.display.setCurrent(nextTextBox);
            Utils.fixTextBoxValue(nextTextBox);
            if (!Utils.hasEditedText) {
                Utils.hasEditedText = true;
                Utils.writeSettings(false);
            }
        }
    }

    void openURL(String url, boolean refresh) {
        openURL(url, null, null, refresh);
    }

    void openURL(String url) {
        openURL(url, null, null, false);
    }

    synchronized void openURL(String url, String method, String value) {
        openURL(url, method, value, false);
    }

    /**
     * Every overload ends here. An external target stops a pending refresh; rtsp links go to the
     * platform on another thread; page 65 or the start URL marks the EULA accepted; refresh loads
     * go to the refresh thread's window and are dropped without one; everything else opens in the
     * focused window.
     */
    synchronized void openURL(String url, String method, String value, boolean refresh)
    {
        Document.RefreshThread rt = Application.refreshThread;

        // opening an external page stops a pending refresh
        if (rt != null && Utils.decodeInternalURL(Utils.stripAction(url)) == -1) {
            rt.stopRunning();
            Application.refreshThread = null;
        }

        if (url != null) {
            String page = Utils.stripAction(url);

            // Opening the menu page resets the hint state.
            if (page.equals(Utils.encodeInternalURL(66))) {
                hintTimePassed = false;
            } else if (page.startsWith("rtsp://") || url.startsWith("rtsp://")) {
                // streaming is handed to the platform
                Task t = new Task(6);
                // The rtsp address may sit behind an action prefix, so both forms are checked.
                t.platformRequestURL = (url.startsWith("rtsp://") ? url : page);
                Utils.runAsNewThread(t);
                return;
            }

            if (!Utils.everAcceptedEULA && (url.equals(Utils.encodeInternalURL(65)) || url.equals(Config.START_URL))) {
                Utils.everAcceptedEULA = true;
                Utils.writeSettings(false);
            }

            if (refresh) {
                if (rt != null) {
                    rt.getWindow().open(url, method, value, true);
                }
            } else {
                getFocusedWindow().open(url, method, value);
            }
        }
    }

  
    void openUserEnteredURL(String url)
    {
        url = url.trim();
        if (url.length() == 0 || url.equals("www.")) {
            return;
        }

        if (enteredURLs.contains(url)) {
            enteredURLs.removeElement(url);
        }
        if (enteredURLs.size() > 30) {
            enteredURLs.removeElement(enteredURLs.firstElement());
        }
        enteredURLs.addElement(url);
        Utils.hasEnteredURLs = true;
        openURL("ext:" + url);
    }

    void openURLBox(String url)
    {
        if (Utils.fullScreenFormWorkaround) {
            setFullScreenMode(false);
        }

        if (Utils.openURLBoxWorkaround) {
            urlBox = getNewURLBox();
        } else {
            // clear commands
            urlBox.removeCommand(commands[COMMAND_OK]);
            urlBox.removeCommand(commands[COMMAND_CANCEL]);
            urlBox.removeCommand(commands[COMMAND_TYPED_URLS]);
            urlBox.removeCommand(commands[COMMAND_CURRENT_URL]);
            urlBox.removeCommand(commands[COMMAND_EXIT]);
            urlBox.removeCommand(commands[COMMAND_CLEAR]);
            urlBox.setTitle(Utils.getString(Utils.STR_ID_ENTER_ADDRESS));
        }

        // add commands
        urlBox.addCommand(commands[COMMAND_OK]);
        urlBox.addCommand(commands[COMMAND_CANCEL]);

        if (!Utils.simplifyNativeInput) {
            urlBox.addCommand(commands[COMMAND_CLEAR]);
        }
        if (enteredURLs.size() > 0 && !Utils.simplifyNativeInput) {
            urlBox.addCommand(commands[COMMAND_TYPED_URLS]);
        }

        // The current-address command only for external pages.
        if (Utils.decodeInternalURL(findWindow(Window.WINDOW_TYPE_NORMAL).document.url) == -1 && !Utils.simplifyNativeInput) {
            urlBox.addCommand(commands[COMMAND_CURRENT_URL]);
        }

        fixP900SystemExit(urlBox);
        urlBox.setCommandListener(this);

        if (url == null) {
            urlBox.setString("www.");
        } else {
            urlBox.setString(url);
        }

        Browser.display.setCurrent(urlBox);
        Utils.fixTextBoxValue(urlBox);
    }

    /**
     * Same box set up for free text: empty, form-value title, no typed-URL or current-address
     * commands.
     */
    void openSearchBox()
    {
        if (Utils.fullScreenFormWorkaround) {
            setFullScreenMode(false);
        }

        if (Utils.openURLBoxWorkaround) {
            urlBox = getNewURLBox();
        } else {
            // clear commands
            urlBox.removeCommand(commands[COMMAND_OK]);
            urlBox.removeCommand(commands[COMMAND_CANCEL]);
            urlBox.removeCommand(commands[COMMAND_TYPED_URLS]);
            urlBox.removeCommand(commands[COMMAND_CURRENT_URL]);
            urlBox.removeCommand(commands[COMMAND_EXIT]);
            urlBox.removeCommand(commands[COMMAND_CLEAR]);
        }

        urlBox.addCommand(commands[COMMAND_OK]);
        urlBox.addCommand(commands[COMMAND_CANCEL]);
        urlBox.addCommand(commands[COMMAND_CLEAR]);

        fixP900SystemExit(urlBox);
        urlBox.setCommandListener(this);
        urlBox.setString("");
        urlBox.setTitle(Utils.getString(Utils.STR_ID_ENTER_FORM_VALUE));

        Browser.display.setCurrent(urlBox);
        Utils.fixTextBoxValue(urlBox);
    }

    /**
     * Tries a 400-character URL box; if the platform rejects it, falls back to 200 characters
     * without constraints.
     */
    private static TextBox getNewURLBox() {
        try {
            return new TextBox(Utils.getString(Utils.STR_ID_ENTER_ADDRESS), "www.", 400, TextField.URL | TextField.NON_PREDICTIVE);
        } catch (IllegalArgumentException iae) {
            log("URLBox creation failed, trying 'fail safe' version...");
            return new TextBox(Utils.getString(Utils.STR_ID_ENTER_ADDRESS), "www.", 200, 0);
        }
    }

    /**
     * Shows the list of URLs the user has typed.
     */
    private void openEnteredURLList()
    {
        // Shows typed URLs newest first; OK copies the choice into the URL box through
        // commandAction.
        if (Utils.fullScreenFormWorkaround) {
            setFullScreenMode(false);
        }

        List list = new List(Utils.getString(Utils.STR_ID_TYPED_URLS), List.IMPLICIT);
        for (int i = enteredURLs.size() - 1; i >= 0; i--) {
            list.append((String) enteredURLs.elementAt(i), null);
        }
        list.setSelectCommand(commands[COMMAND_OK]);
        list.addCommand(commands[COMMAND_BACK]);

        fixP900SystemExit(list);
        list.setCommandListener(this);
        Browser.display.setCurrent(list);
    }

    void openSearch(String search, String query)
    {
        updateEnteredSearches(query);
        if (search.startsWith("http://")) {
            query = Utils.escape(query, true, true);
        }
        openURL("ext:" + Utils.replaceString(search, "%s", query));
    }

    /**
     * Keeps queries sorted ignoring case, without duplicates; above 30 entries the first is
     * removed, which is the alphabetically first. Example: [apple, Cherry] plus "banana" gives
     * [apple, banana, Cherry].
     */
    static void updateEnteredSearches(String query) {
        if (enteredSearches.contains(query)) {
            enteredSearches.removeElement(query);
        }
        if (enteredSearches.size() > 30) {
            enteredSearches.removeElement(enteredSearches.firstElement());
        }

        // keep the list sorted, ignoring case
        String lowerQuery = query.toLowerCase();
        int pos = enteredSearches.size() - 1;

        // Appends when the list is empty or the query sorts last; otherwise scans backward for its
        // place.
        if (pos < 0 || lowerQuery.compareTo(((String) enteredSearches.lastElement()).toLowerCase()) >= 0) {
            enteredSearches.addElement(query);
            return;
        }
        while (pos > 0 && lowerQuery.compareTo(((String) enteredSearches.elementAt(pos - 1)).toLowerCase()) < 0) {
            pos--;
        }
        enteredSearches.insertElementAt(query, pos);
    }

    void freeMemory(int maxStrategy) {
        // Same level for memory and one lower for video; freeVideoMemory swaps the two.
        freeMemory(maxStrategy, maxStrategy - 1);
    }
    
    void freeVideoMemory(int maxStrategy) {
        freeMemory(maxStrategy - 1, maxStrategy);
    }

    /**
     * Collects the cached document of one history or stack entry, skipping entries already seen
     * and documents their window shows. A negative strategy keeps the 5 least recently accessed,
     * sorted oldest first; otherwise every candidate is collected.
     */
    private void freeMemoryHelper(int maxStrategy, Vector keepDocuments, Vector seenItems, Object[] item) {
        Document d = (Document) item[8];
        if (d != null && !seenItems.contains(item) && d.window.document != d) {
            seenItems.addElement(item);
            if (!keepDocuments.contains(d)) {
                if (maxStrategy < 0) {
                    // sorted by last access, at most 5 entries
                    int index = 0;
                    while (index < keepDocuments.size() && ((Document) keepDocuments.elementAt(index)).lastAccess <= d.lastAccess) {
                        index++;
                    }
                    keepDocuments.insertElementAt(d, index);
                    if (keepDocuments.size() > 5) {
                        keepDocuments.removeElementAt(keepDocuments.size() - 1);
                    }
                } else {
                    keepDocuments.addElement(d);
                }
            }
        }
    }

    /**
     * Strategies 2 and up, or negative, evict cached documents: every candidate from level 2, the
     * five least recently used at a negative level; other seen ones are freed one level deeper.
     * Then every window frees memory, and favicons clear when videoStrategy is at least 1. On
     * OutOfMemoryError every cached document not on screen is dropped; GC runs at the end either
     * way.
     */
    private void freeMemory(int maxStrategy, int videoStrategy)
    {
        try {
            if (Utils.debug("cache")) {
                System.gc();
            }
            log("cache", "Free memory before: " + Runtime.getRuntime().freeMemory()
                    + " strategy = " + maxStrategy
                    + " videoStrategy = " + videoStrategy);
            // Strategies 0 and 1 skip the cache pass.
            if (maxStrategy >= 2 || maxStrategy < 0) {
                // cached documents in the history and navigation stacks;
                // those collected in keepDocuments are removed from the cache
                Vector keepDocuments = new Vector();
                Vector seenItems = new Vector();
                for (int i = pageHistory.size() - 1; i >= 0; i--) {
                    Object[] item = (Object[]) pageHistory.elementAt(i);
                    freeMemoryHelper(maxStrategy, keepDocuments, seenItems, item);
                }

                for (int i = 0; i < windows.size(); i++) {
                    Window w = (Window) windows.elementAt(i);
                    for (int j = w.navigationStack.size() - 1; j >= 0; j--) {
                        Object[] item = (Object[]) w.navigationStack.elementAt(j);
                        freeMemoryHelper(maxStrategy, keepDocuments, seenItems, item);
                    }
                }

                for (int i = seenItems.size() - 1; i >= 0; i--) {
                    Object[] item = (Object[])seenItems.elementAt(i);
                    Document doc = (Document) item[8];
                    if (keepDocuments.contains(doc)) {
                        log("cache", "Removing cache: " + doc.url);
                        // Evicted documents free everything and leave their entry empty.
                        doc.freeMemory(2, 2);
                        item[8] = null;
                    } else {
                        // Documents not evicted free one level deeper than requested.
                        doc.freeMemory(maxStrategy + 1, videoStrategy + 1);
                    }
                }
            }

            for (int i = windows.size(); i-- > 0;) {
                ((Window) windows.elementAt(i)).freeMemory(maxStrategy, videoStrategy);
            }
            
            if (videoStrategy >= 1) {
                Utils.clearScaledFaviconCache(null);
                log("cache", "Scaled favIcon cache cleared.");
            }
            
        } catch (OutOfMemoryError oom) {
            log("cache", "PANIC! Clearing document caches.");
            for (int i = 0; i < pageHistory.size(); i++) {
                Object[] item = (Object[]) pageHistory.elementAt(i);
                Document doc = (Document)item[8];
                if (doc != null && doc.window.document != doc) {
                    item[8] = null;
                }
            }

            for (int i = 0; i < windows.size(); i++) {
                Window w = (Window) windows.elementAt(i);
                for (int j = 0; j < w.navigationStack.size(); j++) {
                    Object[] item = (Object[]) w.navigationStack.elementAt(j);
                    Document doc = (Document) item[8];
                    if (doc != null && doc.window.document != doc) {
                        item[8] = null;
                    }
                }
            }
        }
        System.gc();
        log("cache", "Free memory after: " + Runtime.getRuntime().freeMemory());
    }

    /**
     * Adds an entry, moving one with an equal key in item[0] to the end; at 30 entries the oldest
     * is removed first, so the history never exceeds 30. Entries without a document or marked
     * noPageHistory are not stored.
     */
    static void updateHistory(Object[] item) {
        Document doc = (Document) item[8];
        // Don't store anything that should not be in the history
        if (doc == null || doc.noPageHistory) {
            return;
        }

        // Remove old entry if it exists
        for (int i = 0; i < pageHistory.size(); i++) {
            if (item[0].equals( ((Object[])pageHistory.elementAt(i))[0] )) {
                pageHistory.removeElementAt(i);
                break;
            }
        }
        // Remove oldest entry if history is full
        if (pageHistory.size() >= 30) {
            log("cache", "Removing history: " + ((Object[])pageHistory.elementAt(0))[0]);
            pageHistory.removeElementAt(0);
        }
        // Add the new entry
        log("cache", "Adding history: " + item[0]);
        pageHistory.addElement(item);
    }

    /**
     * Empties the document slot of every history entry and of the bottom window's navigation
     * stack; other windows keep theirs.
     */
    static void resetDocumentCache() {
        log("cache", "Removing all documents from cache");
        for (int i = 0; i < pageHistory.size(); i ++) {
            Object[] item = (Object[])pageHistory.elementAt(i);
            item[8] = null;
        }
        Window w = (Window)windows.firstElement();
        for (int i = 0; i < w.navigationStack.size(); i++) {
            Object[] item = (Object[])w.navigationStack.elementAt(i);
            item[8] = null;
        }
    }

    // clear the decoded favicons of documents in the history and in the navigation stack
    static void resetIcons() {
        // Errors are swallowed, including a stack without windows.
        try {
            for (int i = 0; i < pageHistory.size(); i++) {
                Document doc = (Document)((Object[])pageHistory.elementAt(i))[8];
                if (doc != null) {
                    doc.decodedIcon = null;
                }
            }

            Window w = (Window)windows.firstElement();
            if (w != null && w.navigationStack != null) {
                for (int i = 0; i < w.navigationStack.size(); i++) {
                    Document doc = (Document)((Object[])w.navigationStack.elementAt(i))[8];
                    if (doc != null) {
                        doc.decodedIcon = null;
                    }
                }
            }
        } catch (Throwable e) {
            // intentionally empty
        }
    }

    /**
     * The first tick comes (61 - second) seconds later, one second after the next minute starts,
     * then every 60 s at a fixed rate; at second 45 the first tick is in 16 s. The string is also
     * set at once.
     */
    void showClock(boolean show) {
        if (show) {
            if (clockTask == null) {
                clockTask = new Task(2);
                Calendar calendar = Calendar.getInstance();
                // schedule at next minute and recur each minute after that
                int second = calendar.get(Calendar.SECOND);
                timer.scheduleAtFixedRate(clockTask, (61 - second) * 1000, 60000);
                updateClock();
            }
        } else {
            // the bar paints clockString whenever the middle slot is free
            clockString = "";
            if (clockTask != null) {
                clockTask.cancel();
                clockTask = null;
                repaintProgress();
            }
        }
    }

    void updateClock() {
        clockString = getTime(-1, false, true, null);
    }

    /**
     * Formats hour and minute from the given calendar or Utils.getCalendar(utc, useTarget); an
     * hourOverride from 0 to 23 replaces the hour. The 24-hour form pads both, "09:05"; the
     * 12-hour form pads only minutes: hour 0 gives "12:05 AM", 13 gives "1:05 PM", 12 gives "12:05
     * PM".
     */
    static String getTime(int hourOverride, boolean utc, boolean useTarget, Calendar calendar) {
        Calendar cal = calendar != null ? calendar : Utils.getCalendar(utc, useTarget);
        int hour = (hourOverride >= 0 && hourOverride <= 23) ? hourOverride : cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        if (Utils.use24HourClock) {
            return (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
        }
        boolean am = true;
        if (hour >= 12) {
            am = false;
            hour -= 12;
        }
        return (hour == 0 ? 12 : hour) + ":" + (minute < 10 ? "0" : "") + minute + (am ? " AM" : " PM");
    }

    void stopTimeoutTask() {
    }
    
    void startTimeoutTask() {
    }

    /**
     * Debug dump of the stack bottom to top, with document and loading document URLs.
     */
    void printWindows() {
        if (Utils.debug("debug_windows")) {
            System.out.println("---<Window list (" + windows.size() + ")>---");
            for (int i = 0; i < windows.size(); i++) {
                Window w = (Window)windows.elementAt(i);
                System.out.print(i + ". <" + ((w.document == null) ? "null" : w.document.url));
                System.out.print("> <" + ((w.loadingDocument == null) ? "null" : w.loadingDocument.url));
                System.out.println(">");
            }
            System.out.println("------------------------");
        }
    }
    /**
     * The log helpers forward to Utils.log.
     */
    static void log(String tag, String message) {
        Utils.log(tag, message);
    }
    
    static void log(String message) {
        Utils.log(message);
    }
    
    static void log(Throwable t, String message) {
        Utils.log(t, message);
    }
    
}
