/*
 * Shows one rectangle of the browser canvas: a Document page, a menu, a dialog, an overlay, or an
 * input window with a text field and a completion list. open() reads an action URL or an internal
 * code and either acts on it, passes it to the parent window, or starts a Document load. The
 * Document then calls stateChanged(); at state 4 that call installs the page through setDocument()
 * and updates the window's navigation stack. Normal windows paint through a back buffer used as a
 * ring buffer, so a scroll only redraws the newly uncovered strip. Key and pointer events go
 * either to the document or to the input field's editing code, which reads static key maps loaded
 * by initInputMethod() and decoded by getChar().
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Windows form a chain through parentWindow. Menus, dialogs, overlays and input windows are placed
 * and act relative to their parent, and many of their actions close this window and pass the URL,
 * or its result, on to the parent.
 */
class Window {
  /**
   * Replaced only in setDocument(). performKeyAction(), the pointer handlers and many cases in
   * open() use it without a null check, so it must be set before they run on a non-input window.
   */
  Document document; // currently shown document
  /**
   * open() sets this when it starts a new download, and stateChanged() clears it at state 4 or
   * states 5 to 7. Until then, a state change from any Document that is neither this one nor
   * document is ignored.
   */
  Document loadingDocument; // document that is being loaded, or null

  /**
   * Window coordinates. The associated canvas can span multiple windows, but
   * each one only occupies a rectangle of the canvas. The rectangle's top left
   * corner is given by (x,y) in the canvas' coordinates.
   */
  private int x, y, width, height;

  /**
   * The width the document may use. The rest of the window width is taken by
   * the vertical scroll bar.
   */
  private int contentWidth; // contentWidth <= width
  /**
   * paint() adds this to y. The constructor starts it at -(inputFieldHeight + 9), so the input
   * field first appears above its place, and doAnimation() eases it back toward 0.
   */
  private int yBounce; // the offset applied to the input window's y-coordinate

  /**
   * Upper bound for contentWidth.
   */
  private int maxContentWidth;

  static final int MIN_SCROLL_BAR_THICKNESS = 6;
  /**
   * One value shared by all windows. reposition() takes it off the window width to get
   * contentWidth, so a change here affects every window the next time it is repositioned.
   */
  static int scrollBarThickness = MIN_SCROLL_BAR_THICKNESS;

  // A submenu's left edge (unless it would go off-screen), and top edge
  // (unless going off-screen at the bottom), are shifted over by the following
  // number of pixels from it's parent.
  static final int SUBMENU_XOFFSET = 6;
  /**
   * Used only by reposition() for menus whose parent is also a menu. The Y offset is taken off the
   * parent's cursor row, so the submenu's top starts 10 pixels above that row.
   */
  static final int SUBMENU_YOFFSET = 10;

  // drop shadow parameters:
  static final int MENU_SHADOW_SIZE = 6;
  /**
   * Used by the paintMenu* helpers when alpha blending is good: the shadow images are placed
   * MENU_SHADOW_SIZE pixels outside the window, and the straight runs stop MENU_CORNER_SIZE pixels
   * short of the corners.
   */
  static final int MENU_CORNER_SIZE = 4;

  /**
   * Input, menu, overlay and select-list code uses this without a null check, so those windows
   * must be opened with a parent.
   */
  Window parentWindow;

  /**
   * Window types, used as bit flags: normal windows cover the canvas below the
   * headline, menus are placed next to their parent window, dialogs, overlays
   * are centered on the canvas, and input windows show a text field with a
   * completion list below it.
   */
  static final int WINDOW_TYPE_NORMAL = 1, WINDOW_TYPE_MENU = 2,
                   WINDOW_TYPE_DIALOG = 4, WINDOW_TYPE_OVERLAY = 8,
                   WINDOW_TYPE_INPUT = 16;
  /**
   * The lower 16 bits of the constructor flags. paint() and doAnimation() compare it with ==,
   * while isType() tests bits, so a window is expected to carry exactly one type bit.
   */
  private int windowType;

  /**
   * Each element is a metadata Object[]: index 0 holds the URL, and setCommands() compares index 8
   * with the current document. updateHistoryAndNavigation() trims the front once the index passes
   * 30.
   */
  Vector navigationStack = new Vector(30);

  /**
   * -1 means the stack is empty. updateHistoryAndNavigation() moves this index forward for fresh
   * navigations and takes over newNavigationIndex after a back or forward move.
   */
  private int currentNavigationIndex = -1;
  /**
   * go() sets this to the target index before opening the stored entry. If it still equals
   * currentNavigationIndex when the page arrives, the page is treated as a new navigation and
   * pushed on the stack.
   */
  private int newNavigationIndex = -1;
  Document infoDoc;

  // The last external page we navigated to is a bit of navigation state
  // associated with the browser, and not the window, so we make it a
  // class-wide, or static, variable.
  static Object[] lastExternalPageEntry;

  /**
   * Passed as the reload flag by go(), so true makes back and forward moves download again instead
   * of using a cached Document.
   */
  boolean reloadOnBack = false;

  // this is a buffer that is being used to paint the document of the window to
  // save paint time during "dumb" modifications of the canvas, like scrolling
  // and animations during page transitions, by a simple copy operation
  private Image backBuffer;

  /**
   * The scaled scroll position as of the last paint, with the slide offset xAnim folded in by
   * doAnimation(). paint() takes the document's current scroll minus these values to know how far
   * the back buffer has to shift.
   */
  private int xb, yb; // top-left position of the scrolled document

  /**
   * xAnim is used for horizontal animation when switching pages. It specifies
   * the offset for painting the contents of Window onto the canvas.
   */
  private int xAnim;
  /**
   * When set, the next paint clears the whole back buffer, redraws the document into it and resets
   * the ring offsets. It is set when the buffer is created, after unDim(), for zoom changes, and
   * when a scroll cannot be handled as one strip.
   */
  private boolean fullRepaint; // force a repaint of the whole back buffer

  // the back buffer is used as a ring buffer; this is its current x offset
  private int xBackBuffer;

  // the same for the y offset
  private int yBackBuffer;

  /**
   * setDocument() reads and clears this: when it is set, the next page switch redraws fully
   * instead of playing the slide animation. Entry editing and moveEntry() set it so that a reload
   * in place does not slide.
   */
  boolean skipOneAnimation;

  /**
   * The starting slide offset and the start time (truncated milliseconds) given to
   * Application.getAnimationAmount(), which moves xAnim, or yBounce for input windows, from that
   * start toward 0.
   */
  private int startX, animationTime;

  /**
   * A colour table read by fixed index throughout the painting code. It must be filled before any
   * window paints.
   */
  static int[] skin = null;

  /**
   * The internal code of the most recent open(). paint() treats 117 as a zoom change that needs a
   * full repaint, KEY_NUM5 sets it to 117 when zooming, and pointerDragged() resets it to -1.
   */
  int lastAction; // the last action executed by open()

  boolean searchMode = false;
  String lastSearchTerm = "";

  boolean closed = false;

  /**
   * Cleared when code 113 is handled while code 60 is shown, just before that page is reopened.
   */
  static boolean showFileBrowserWarning = true;

  private static int PREV = 0, NEXT = 1;

  // remember which element was originally hit when the user put their finger
  // on the screen during dragging the screen:
  private int pointerCapture;
  /**
   * pointerCapture holds what the pointer hit on press: -1 nothing, 0 content or completion list,
   * 1 to 3 above, on or below the vertical thumb, 4 to 6 left of, on or right of the horizontal
   * thumb. This field holds the press position inside the thumb, so a drag keeps the same grip
   * point.
   */
  private int pointerCaptureScroll;

  // URL text field:
  StringBuffer inputBuffer; // what the user has currently written into the
                            // text field

  // the items shown below the URL text box:
  Vector inputUrls = new Vector(), inputUrlsShort = new Vector(),
                                  inputFavIcons = new Vector(); 
  /**
   * The last entry of inputUrls is always the insert-symbol item. When a URL-type buffer is not
   * empty, the entry before it is the search item. For that reason, the checks against size() - 2
   * (size() - 1 for search input) limit an action to real completions.
   */
  int inputCurrentSelection = -1; // -1 means: no list item selected
  int inputScrollPos = 0;
  /**
   * Together with inputLastKeyTime, this detects multitap cycling: the same key pressed again
   * within 1000 ms changes inputPendingChar instead of committing it.
   */
  int inputLastKeyPressed = Integer.MAX_VALUE;
  long inputLastKeyTime = 0;
  /**
   * A character shown at the caret but not yet in inputBuffer; -1 means none. processPendingChar()
   * inserts it and resets this to -1.
   */
  int inputPendingChar = -1;

  /**
   * paint() creates this lazily with a 100 ms period, and a fire key cancels it and clears the
   * field before the window closes.
   */
  Task inputBlinkTask = null; // this task makes the caret blink
  boolean inputBlankCaret = false; // whether the caret should be painted or not
  /**
   * Kept within 0..inputBuffer.length() by updateInputVariables(), which clamps it on every
   * update.
   */
  int inputCaretPos = 0; // the current position of the caret in inputBuffer.

  // horizontal offset of the text within the input field
  int inputPaintOffset = 0;
  /**
   * When set, the next typed character, or delete, replaces the whole buffer.
   * performInputKeyAction() clears it after every key it handles, and a tap in the field clears it
   * too.
   */
  boolean inputSelectAll = false;

  // the y coordinate when the user pressed the screen, relative to the window.
  // This is to support dragging of the completion list.
  int inputPointerY, inputPointerScrollPos;
  /**
   * Set once the finger has moved more than 6 pixels over the list. pointerReleased() then treats
   * the gesture as a scroll and does not select a row.
   */
  boolean inputPointerDragged; // did we drag on the input box yet?

  /**
   * This field and the ones after it, through inputCompletionY, are derived from inputBuffer by
   * updateInputVariables(). They are stale until that method runs after each change to the buffer,
   * caret or selection.
   */
  char[] inputUrlChars; // buffer as an array of chars
  String inputString; // buffer as a string.
  int inputUrlWidth; // width of the URL so far entered into the text field
  int inputPendingCharWidth, inputCaretPixelPos; // width of the next char that
                                                 // will get entered
  // and the distance of the caret to the beginning of the inputBuffer
  int inputMaxNumLines, inputNumLines, inputCompletionsHeight, inputFieldWidth;
  /**
   * inputCompletionY is the top of the completion list relative to the window: inputFieldHeight +
   * 4.
   */
  int inputFieldPadLeft, inputFieldPadRight, inputCompletionY;
  Image inputSelectedFavIcon;
  int inputFontHeight, inputRowHeight;
  Image inputDefaultFavIcon;
  boolean inputShowFavIcon;
  /**
   * Computed once in the constructor as max(font height, icon height) + 5. Painting, the slide-in
   * offset and the list position all depend on it.
   */
  int inputFieldHeight;

  /**
   * The upper 16 bits of the constructor flags, compared directly with the INPUT_TYPE_* values
   * below.
   */
  int inputType; // must be one of the following four:
  static final int INPUT_TYPE_URL_STARTPAGE = 0;
  /**
   * The values are shifted into the upper half so that a caller can OR them with a window type
   * into one flags int, which the constructor then splits with masks.
   */
  static final int INPUT_TYPE_URL = 1 << 16;
  static final int INPUT_TYPE_SEARCH = 2 << 16;
  static final int INPUT_TYPE_FORM = 4 << 16;

  /**
   * The cap on collected completions: entered searches are scanned only up to this index, and
   * updateCompletionListHelper() drops the last element whenever the list grows past this size.
   */
  static final int INPUT_MAX_COMPLETIONS = 50;
  // whether the back buffer is currently dimmed
  boolean dimmed;

  /**
   * Input method ids, returned by getInputMethod() and mapped to key map templates by
   * initInputMethod(). INPUT_NATIVE leaves currentKeyMap null.
   */
  static final int INPUT_NATIVE = 0, INPUT_NONE = 1,
                   INPUT_MULTITAP_GENERIC = 2, INPUT_MULTITAP_SONYERICSSON = 3,
                   INPUT_MULTITAP_NOKIA = 4, INPUT_MULTITAP_MOTOROLA = 5,
                   INPUT_MULTITAP_IDEN = 6, INPUT_MULTITAP_SIEMENS = 7,
                   INPUT_MULTITAP_SAMSUNG = 8, INPUT_MULTITAP_SPRINT = 9,
                   INPUT_QWERTY = 10, INPUT_QWERTY_HALF = 11,
                   INPUT_QWERTY_HALF_BB = 12,
                   INPUT_QWERTY_PALM = 13;

  /**
   * Bit flags stored in currentKeyMap[0][0] by loadKeyMap() and tested by getChar() to choose the
   * fallback for keys with no mapping.
   */
  static final char
      // flags for keymaps:
      INPUT_USE_LATIN_1_TEMPLATE = 1, INPUT_DISABLE_QWERTY_FALLBACK = 2;
  private static final String KEY_GOOD_SYMBOLS = "";
  /**
   * Key map templates in the format read by loadKeyMap(): char 0 picks the base map, char 1 gives
   * the number of extra mappings, then each mapping is a length char followed by the key code and
   * its characters.
   */
  private static final String KEY_MAPPING_MULTITAP = "", // MULTITAP NORMAL
      KEY_MAPPING_MULTITAP_MOTOROLA = "", // MULTITAP MOTOROLA
      KEY_MAPPING_MULTITAP_IDEN = "", // MULTITAP IDEN
      KEY_MAPPING_MULTITAP_SIEMENS = "", // MULTITAP SIEMENS
      KEY_MAPPING_MULTITAP_NOKIA = "", // MULTITAP NOKIA
      KEY_MAPPING_MULTITAP_SAMSUNG = "", // MULTITAP SAMSUNG
      KEY_MAPPING_MULTITAP_SPRINT = "", // MULTITAP SPRINT
      KEY_MAPPING_MULTITAP_GENERIC = "", // MULTITAP GENERIC
      KEY_MAPPING_NONE = "\0\0", // NO INPUT
      KEY_MAPPING_QWERTY = "", // QWERTY
      KEY_MAPPING_QWERTY_PALM = "", // QWERTY_PALM
      KEY_MAPPING_HALF_QWERTY = "", // HALF QWERTY
      KEY_MAPPING_BLACKBERRY = "", // BLACKBERRY
      KEY_MAPPING_MULTITAP_SWEDISH = ""; // USE_LATIN_1_TEMPLATE

  // array of [codepoint][multitap_index]
  static char[][] currentKeyMap = null;

  /**
   * Splits flags into input type (upper half) and window type (lower half). For example,
   * WINDOW_TYPE_INPUT | INPUT_TYPE_SEARCH = 0x20010 gives windowType 16 and inputType 0x20000.
   * Input windows also set up font metrics, the field icon, the initial text and the slide-in
   * here, and every window ends by computing its geometry in reposition().
   */
  Window(int flags, Window parent) {
    inputType = flags & (0xffff << 16);
    windowType = flags & 0xffff;
    parentWindow = parent;
    if (windowType == WINDOW_TYPE_INPUT) {
      // Each completion row is 5 pixels taller than the plain font.
      inputFontHeight = Utils.getFontHeight(0);
      inputRowHeight = inputFontHeight + 5;
      // The field icon is hidden on canvases 128 pixels wide or narrower, which leaves the text
      // more room.
      inputShowFavIcon = Application.canvasWidth > 128;
      // Search fields get the search icon and every other input type gets the URL icon. The same
      // image also serves as the default that updateInputVariables() falls back to when the
      // selected completion has no icon.
      if (inputType == INPUT_TYPE_SEARCH)
        inputSelectedFavIcon = inputDefaultFavIcon = Utils.decodeImage(
                                             Application.searchFieldIcon, 0,
                                             Application.searchFieldIcon.length,
                                             256, null);
      else
        inputSelectedFavIcon = inputDefaultFavIcon = Utils.decodeImage(
                                             Application.urlFieldIcon, 0,
                                             Application.urlFieldIcon.length,
                                             256, null);
      inputShowFavIcon = Application.canvasWidth > 128;
      // Example: a 14 px font and a 16 px icon give a field 21 px high.
      inputFieldHeight = Math.max(inputFontHeight,
                                  inputDefaultFavIcon.getHeight()) + 5;
      // True when the parent shows internal code 65. In that case the text already typed there is
      // taken over and the slide-in animation is skipped.
      boolean fromActionLine =  (parentWindow.document != null) &&
        // opened from the start page:
        (Utils.decodeInternalURL(parentWindow.document.url) == 65);

      // If the parent shows an external URL (no internal code and none of the listed prefixes),
      // that URL is offered for editing with everything selected, so the first key replaces it.
      // Otherwise the field starts with whatever the parent page stored in its form values.
      if (inputType == INPUT_TYPE_URL_STARTPAGE) {
        if ((parentWindow.document != null) && (parentWindow.document.url != null) &&
            (Utils.decodeInternalURL(parentWindow.document.url) == -1) &&
            !parentWindow.document.url.startsWith("myopera:") &&
            !parentWindow.document.url.startsWith("feed:") &&
            !parentWindow.document.url.startsWith("") &&
            !parentWindow.document.url.startsWith("share:")) {
          // an external page is shown: offer its URL for editing
          inputBuffer = new StringBuffer(parentWindow.document.url);
          inputSelectAll = true;
        } else {
          String inputStr = "";
          if (fromActionLine) {
            // take over the text already entered on the start page:
            parentWindow.document.scrollToTop(true);
            Object startPageInput = parentWindow.document.formValues.get("");
            if ((startPageInput != null) && (startPageInput instanceof String))
              inputStr = (String)startPageInput;
          }
          inputBuffer = new StringBuffer(inputStr);
          // The caret is placed after the taken-over text so that typing continues it.
          inputCaretPos = inputBuffer.length();
        }
      }
      else if(inputType == INPUT_TYPE_FORM) {
        inputBuffer = new StringBuffer();
        inputSelectAll = true;
      }
      else {
        inputBuffer = new StringBuffer();
        inputSelectAll = true;
      }

      // no slide-in animation when opened from the start page:
      if (!fromActionLine) {
        animationTime = (int) System.currentTimeMillis();
        Application.beginAnimation();
        yBounce = -inputFieldHeight - 9;
      }
    }
    reposition();
  }

  boolean isType(int windowTypes) {
    return (windowType & windowTypes) != 0;
  }

  Window getParent() {
    return parentWindow;
  }

  // recomputes the position and size of the window
  void reposition() {
    // Recomputes x, y, width, height and the content widths from the canvas size, headline and
    // soft key bar, then adjusts them per window type. A normal window covers the canvas below the
    // headline and above the bar; input, menu and overlay windows replace that with their own
    // placement. It also recreates the back buffer when the size changes, and it must run again
    // after any canvas or document size change.
    int documentWidth = 0, documentHeight = 0;
    // this is the top-left position in absolute screen coordinates
    x = 0;
    y = Browser.app.headlineVisible() ? Application.headlineHeight : 0;
    width = Application.canvasWidth;
    height = Application.canvasHeight
             - ((Browser.app.softKeyBarVisible()) ? Application.barHeight : 0)
             - y;
    // Example: a 240 px canvas and a 6 px scroll bar give a contentWidth of 234.
    maxContentWidth = contentWidth = width - scrollBarThickness;
    if (document != null) {
      documentWidth = document.getWidth();
      documentHeight = document.getHeight();
    }

    if (isType(WINDOW_TYPE_INPUT)) {
      // URL fields span the parent's content width. Form and search fields are attached to the
      // parent's focused form element instead.
      if ((inputType != INPUT_TYPE_FORM) && (inputType != INPUT_TYPE_SEARCH)) {
        width = parentWindow.getMaxContentWidth();
        maxContentWidth = contentWidth = width - scrollBarThickness;
        // only if there are items in the list, update the completion list....
        if (inputUrls.size() > 0)
          updateCompletionList(false);
      }
      else {
        // the input box is attached to the focused form element of the parent
        int[] lastFormFocus = parentWindow.document.getRelativeFocusRect();
        x = 0;
        // The field is moved 5 px above the focused element's top, relative to the window y
        // already computed.
        y += lastFormFocus[1] - 5;
        width = maxContentWidth;
        // If the field and its completion list would leave the parent's content area, the window
        // is placed again from the focus rectangle: 4 px left of it and 7 px above it, measured
        // below the headline.
        if ((x + maxContentWidth > parentWindow.getContentWidth()) ||
            (y + 7 + inputFieldHeight + inputCompletionsHeight > parentWindow.getContentHeight())) {
          lastFormFocus = parentWindow.document.getRelativeFocusRect();
          x = lastFormFocus[0] - 4;
          y = (Browser.app.headlineVisible() ? Application.headlineHeight : 0) + lastFormFocus[1] - 7;
        }
      }
      // Recomputes the field layout and the number of list rows from the new width and height.
      updateInputVariables();
    } else if (isType(WINDOW_TYPE_MENU)) {
      // height of the soft key bar, unless it is hidden on this phone
      int softKeyBarHeight = Utils.nativeBarCommandsWorkaround ?
        0 : Application.barHeight;
      // A menu takes its size from its document, with the height capped at the canvas height.
      // maxContentWidth keeps the full canvas width.
      maxContentWidth = width;
      contentWidth = documentWidth;
      width = documentWidth;
      height = Math.min(documentHeight, Application.canvasHeight);

      int xToParentRight, yMenu, yToParentTop;
      if (parentWindow.isType(WINDOW_TYPE_MENU)) {
        // a submenu is attached to its parent menu:
        xToParentRight = parentWindow.x + parentWindow.width - SUBMENU_XOFFSET;
        // A submenu goes to the right of its parent, overlapping it by 6 px, and flips to the left
        // only if it fits there. Example: parent x 100, width 120, submenu width 80, canvas 240:
        // 214 + 80 > 240 and 100 - 80 + 6 = 26 >= 0, so x becomes 26.
        if ((xToParentRight + width > Application.canvasWidth) &&
            (parentWindow.x - width + SUBMENU_XOFFSET >= 0))
          // if the window won't fit, move it to the left of the parent
          xToParentRight = parentWindow.x - width + SUBMENU_XOFFSET;
        // The submenu's top is placed 10 px above the parent's cursor row.
        yMenu = parentWindow.y + parentWindow.getCursorY() - SUBMENU_YOFFSET;
        // but don't go off-screen:
        if (yMenu + height > Application.canvasHeight - softKeyBarHeight)
          yMenu += 20 - height;
      } else {
        // A top-level menu opened for a document with code 123 is placed at the parent's cursor.
        // Other top-level menus are anchored to the soft keys.
        boolean isDialog = (document != null) &&
          Utils.decodeInternalURL(document.url) == 123;

        if (isDialog) {
          // opened at the cursor position of the parent window
          xToParentRight = parentWindow.x + parentWindow.getCursorX();
          yMenu = parentWindow.y + parentWindow.getCursorY();
        } else {
          // With side soft keys the menu is right-aligned just under the headline. Otherwise its y
          // starts 4 px below the canvas, and the clamp below pulls it up to sit on the soft key
          // bar.
          xToParentRight = Utils.landscapeSoftkeys ? Application.canvasWidth - width : 0;
          yMenu = Utils.landscapeSoftkeys ? Application.headlineHeight - 4 :
                                            Application.canvasHeight + 4;
        }
      }
      // make sure the window is on-screen:
      x = Utils.clamp(xToParentRight, 0, Application.canvasWidth - width);
      if (Utils.landscapeSoftkeys && isMainMenu())
        // if softkeys are placed on a side panel, the menu may cover the headline:
        yToParentTop = yMenu;
      else
        yToParentTop = Math.max(yMenu, y);
      // The +4 lets the menu overlap the soft key bar by 4 px. Example: canvas 320, bar 20, menu
      // 150 → y is at most 154.
      y = Utils.clamp(yToParentTop, 0, Application.canvasHeight -
                                    softKeyBarHeight - height + 4);
      log("window", "" + x + "" + y + "" + width + "" +
          height + "" + xToParentRight + "" + yMenu + "" +
          Application.canvasWidth + "" + Application.canvasHeight +
          "" + Application.barHeight + "" + Application.headlineHeight);
    }
    if (isType(WINDOW_TYPE_OVERLAY)) {
      // at most 90% of the screen width and 80% of the screen height, centered
      maxContentWidth = 9 * Application.canvasWidth / 10;
      this.contentWidth = Math.min(documentWidth, maxContentWidth);
      this.width = contentWidth;
      this.height = Math.min(documentHeight, 8 * Application.canvasHeight / 10);
      // The scroll bar is added outside the content width, so the content keeps its width when the
      // bar appears.
      if (documentHeight > height)
        // the vertical scroll bar is shown
        width += scrollBarThickness;
      x = (Application.canvasWidth - width) / 2;
      y = (Application.canvasHeight - height) / 2;
      // Clamps the vertical scroll to the new visible range.
      if (document != null)
        document.setVScroll(0, getContentHeight() - getVScrollHeight(false));
    }
    log("window", "" + documentWidth + "" + documentHeight
        + "" + contentWidth + "" + maxContentWidth + "" +
        width + "" + height + "" + x + "" + y);

    // Only normal windows get a back buffer. The other types paint straight to the canvas in
    // paint().
    if (isType(WINDOW_TYPE_NORMAL)) {
      // the back buffer is only recreated if its size has changed
      if (backBuffer == null ||
          getContentWidth() != backBuffer.getWidth() ||
          height != backBuffer.getHeight()) {
        backBuffer = null;

        // Catching Throwable also covers OutOfMemoryError. backBuffer then stays null, and paint()
        // draws the document directly on every frame.
        try {
          backBuffer = Image.createImage(getContentWidth(), height);
          fullRepaint = true;
          log("backbuffer", "Created back buffer, w=" + backBuffer.getWidth() +
              "" + backBuffer.getHeight());
        } catch (Throwable e) {
          // not enough space on the heap to allocate it - we continue without
          log("backbuffer", "Failed to create back buffer.");
          log(e, "Window.reposition()");
        }
      }
    }

    if (document != null)
      document.scroll(0, 0, false, false);
  }

  /**
   * Counts this window as covered only when both its top-left and bottom-right corners lie inside
   * the other window.
   */
  boolean isObscured(Window window) {
    return window.pointInsideWindow(x, y) &&
         window.pointInsideWindow(x + width, y + height);
  }

  /**
   * Input and overlay windows do not paint their whole rectangle opaquely, so the windows beneath
   * them still have to be drawn.
   */
  boolean isTransparent() {
    return isType(WINDOW_TYPE_INPUT | WINDOW_TYPE_OVERLAY);
  }

  /**
   * getContentHeight() differs from height only when it has taken off room for the horizontal bar.
   */
  boolean isHScrollBarVisible() {
    return getContentHeight() != height;
  }

  int getContentWidth() {
    return contentWidth;
  }

  int getContentHeight() {
    // A horizontal bar exists only together with a vertical one (width differs from contentWidth)
    // and when the scaled document is wider than the content. Example: height 280 with a 6 px bar
    // gives 274, or 275 for a normal or dialog window ending above the canvas bottom.
    if (width == getContentWidth() || document == null || document.getScaledWidth() <= getContentWidth())
      return height;
    if (isType(WINDOW_TYPE_NORMAL | WINDOW_TYPE_DIALOG) && (y + height < Application.canvasHeight))
      return height - scrollBarThickness + 1;
    return height - scrollBarThickness;

  }

  int getMaxContentWidth() {
    return maxContentWidth;
  }

  int getMaxContentHeight() {
    return height;
  }

  /**
   * These overloads fill in defaults (no files, form variables kept) and delegate to the
   * five-argument open().
   */
  synchronized void open(String url, String referrer, String formVariables) {
    open(url, referrer, formVariables, null);
  }

  synchronized void open(String url, String referrer, String formVariables,
                         boolean clearFormVariables) {
    open(url, referrer, formVariables, null, clearFormVariables);
  }
  synchronized void open(String url, String referrer, String formVariables,
                         Hashtable files) {
    open(url, referrer, formVariables, files, false);
  }

  /**
   * Handles a URL in a fixed order. Empty URLs and action prefixes (menu:, dialog:, overlay:, file
   * actions and others) are handled and return first; menus and overlays then pass most codes to
   * their parent; a select list handles its own choice. Everything else goes through a switch on
   * the internal code, whose default case builds navigation metadata and loads the page. The
   * method is synchronized, so calls on the same window from background threads run one at a time.
   */
  synchronized void open(final String url0, final String referrer,
                         String formVariables, Hashtable files,
                         boolean clearFormVariables) {
    String url = url0;
    if (url.length() == 0)
      return;
    // The leaving page's state, scroll position included, is saved into its metadata, which is the
    // same array held on the navigation stack, so coming back restores it.
    if (document != null && currentNavigationIndex >= 0)
      // put the document's observed metadata into the navigation log. In
      // particular important so the scroll position will be known and can be
      // re-instated if the user comes back to this page.
      document.updateMetadata();

    boolean backNavigation = true;
    // the internal code of the target 'url'
    int internalUrl = Utils.decodeInternalURL(url);
    int currentInternal = -1;
    if (document != null)
      currentInternal = Utils.decodeInternalURL(document.url);

    // menu: opens a menu window with this window as parent and does nothing else.
    if (Utils.isAction(url, "menu:")) {
      Browser.app.openWindow(Utils.stripAction(url), formVariables,
                             WINDOW_TYPE_MENU, this);
      return;
    }

    // This window is expected to be a menu over an input window, which itself sits over a page.
    // The text goes to the page window two levels up, and both the menu and the input window
    // close.
    if (Utils.isAction(url, Utils.URL_ACTION_SET_INPUT)) {
      parentWindow.parentWindow.setInput(Utils.stripAction(url), false);
      Browser.app.closeWindow(this);
      Browser.app.closeWindow(parentWindow);
      return;
    }

    // Code 132 in an input window acts like the delete key.
    if (isType(WINDOW_TYPE_INPUT) && internalUrl == 132) {
      performInputKeyAction(Application.KEY_DELETE, /* key repeats */ 0);
      return;
    }

    // In a menu, code 115 fires the menu's own cursor item. Any other code closes the menu first:
    // 129 over an input window also closes that window, and 114 is passed to the parent only when
    // the parent is another menu.
    if (document != null && isType(WINDOW_TYPE_MENU)) {
      // the current window is a menu, so close it first, and then process it in
      // the parent window
      if (internalUrl == 115) {
        document.cursorFireEvent();
        return;
      } else {
        Browser.app.closeWindow(this);
        if (internalUrl == 129 && parentWindow.isType(WINDOW_TYPE_INPUT)) {
          // cancel in the input menu closes the input window, leaving its text unused
          Browser.app.closeWindow(parentWindow);
          return;
        }
        if (internalUrl != 114 || parentWindow.isType(WINDOW_TYPE_MENU))
          parentWindow.open(url, referrer, formVariables);
        return;
      }
    }

    // An overlay showing code 76 closes, and passes the URL on to its parent unless it is 114.
    if (document != null && isType(WINDOW_TYPE_OVERLAY) && currentInternal == 76) {
      Browser.app.closeWindow(this);
      if (internalUrl != 114) {
        parentWindow.open(url, referrer, formVariables);
      }
      return;
    }

    // nint: URLs are ignored on internal pages
    if (Utils.isAction(url, "nint:")) {
      // nint: is stripped and the code decoded again only when the current page is not internal;
      // on internal pages the URL is dropped.
      if (document == null || !document.isInternal()) {
        url = Utils.stripAction(url);
        internalUrl = Utils.decodeInternalURL(url);
      } else { return; }
    }

    if (Utils.isAction(url, "dialog:")) {
      Browser.app.openWindow(Utils.stripAction(url), formVariables, WINDOW_TYPE_DIALOG,
                             this);
      return;
    }

    if (Utils.isAction(url, "overlay:")) {
      Browser.app.openWindow(Utils.stripAction(url), formVariables, WINDOW_TYPE_OVERLAY,
                             this);
      return;
    }

    if (Utils.isAction(url, "openp:")) {
      Browser.app.closeWindow(this);
      Browser.app.openURL(Utils.stripAction(url));
      return;
    }

    if (Utils.isAction(url, "get:")) {
      // The copy runs on a new thread. The file's name is its path minus the working directory
      // prefix, and it is stored into the parent's document before this window closes.
      final String file = Utils.stripAction(url);
      Utils.runAsNewThread(new Runnable() { public void run() {
        String name = file.substring(FileSystem.workingDir.length());
        parentWindow.document.storeFile(name, Browser.app.filesys.getSize(file), file);
        Browser.app.closeWindow(Window.this);
      }});
      return;
    }

    if (Utils.isAction(url, Utils.URL_ACTION_CWD)) {
      Browser.app.filesys.cd(Utils.stripAction(url));
      // The reload and reposition run on another thread after the directory change, so the listing
      // is rebuilt outside this synchronized call.
      Utils.runAsNewThread(new Runnable() { public void run() { reload(); reposition(); }});
      return;
    }

    if (Utils.isAction(url, "put:")) {
      final String putPath = Utils.stripAction(url);
      final Window window = this;
      // Runs at minimum priority, and the window closes and the parent reloads only when the put
      // reports success.
      Thread thread = new Thread() { public void run() {
        if (Utils.hasFileConnection) {
          boolean didPut = Browser.app.filesys.put(putPath);
          if (didPut) {
            window.parentWindow.reload();
            Browser.app.closeWindow(window);
          }
        }
      }};
      thread.setPriority(Thread.MIN_PRIORITY);
      thread.start();
      return;
    }

    if (Utils.isAction(url, Utils.URL_ACTION_MKDIR)) {
      Application.openTextBox(Utils.getString(Utils.STR_ID_CREATE_FOLDER),
                              "New_Folder", 0, false);
      return;
    }

    // Local files open only when the referrer decodes to an internal code. The part after the
    // first ':' of the stripped action is the file system path.
    if (Utils.isAction(url, "open:") && Utils.decodeInternalURL(referrer) != -1) {
      // only allow opening of local files from internal pages
      loadingDocument = new Document(this);
      // strip the action part and remove the scheme name
      final String openPath = Utils.stripAction(url);
      loadingDocument.loadFromFS(openPath.substring(openPath.indexOf(':') + 1));
      return;
    }

    if (Utils.isAction(url, "sets:")) {
      // sets: marks the page folder, closes this window and opens code 134, which goes on to the
      // save-page dialog when the folder is valid.
      Browser.app.filesys.setPageFolder(true);
      Browser.app.closeWindow(this);
      Browser.app.openURL(Utils.encodeInternalURL(134), null, "");
      return;
    }

    if (Utils.isAction(url, "set:")) {
      // The folder refresh and the reload of the first normal window run in the background, while
      // this window closes at once.
      Utils.runAsNewThread(new Runnable() { public void run() {
        Browser.app.filesys.setPageFolder(true);
        Browser.app.filesys.refreshSavePages(Utils.pageDir);
        Window window = Browser.app.findWindow(WINDOW_TYPE_NORMAL);
        if (window != null) window.reload();
      }});
      Browser.app.closeWindow(this);
      return;
    }

    boolean overrideLoadImages = false;

    // These modifier prefixes are stripped and the code decoded again, so the rest of open()
    // handles the inner URL. A toggle prefix may wrap a timg: prefix, but not the other way round.
    if (Utils.isAction(url, Utils.URL_ACTION_TOGGLE_SSR)) {
      // toggle ForceSSR mode
      Utils.forceSSR = !Utils.forceSSR;
      url = Utils.stripAction(url);
      internalUrl = Utils.decodeInternalURL(url);
      backNavigation = true;
    }
    if (Utils.isAction(url, "timg:")) {
      overrideLoadImages = true;
      url = Utils.stripAction(url);
      internalUrl = Utils.decodeInternalURL(url);
      backNavigation = true;
    }

    /* Operations that only concern selectlists */
    if (document != null && document.isSelectList) {
      if(internalUrl == 115) {
        document.activate(false);
      } else if(currentInternal == 60 && internalUrl == 116) {
        document.activate(false);
      } else if(currentInternal == 60 && internalUrl == 110) {
        // Stop while a download is saved from the file browser
        stop(false);
      } else {
        if(currentInternal == 60 && internalUrl == 81 && FileSystem.workingDir != null) {
          open("", null, null);
          return;
        }
        // Code 113 commits a multi-select: the list's form values are combined into one value for
        // the parent's form element.
        if(internalUrl == 113) {
          // commit a multi-selectlist
          parentWindow.document.formValueChanged(parentWindow.document.buildMultiSelectValue(
              document.formValues), false);
        } else if (internalUrl != 114) {
          if (currentInternal == 54) {
            // On a code 54 list the URL itself is the entry number, parsed as an int, so a
            // non-numeric URL throws NumberFormatException.
            int entryId = Integer.parseInt(url);
            // When the edited list is neither the bookmarks nor the history, the chosen entry's
            // index within the speed dials, or null if it has none, goes into entryToEdit[10]. The
            // parent reloads with referrer "keep" so that its editor shows the choice.
            if (Document.entryList != Utils.bookmarks
                && Document.entryList != Application.pageHistory) {
              int index = -1;
              if (entryId > 0)
                index = Utils.getEntryIndex((Object[])Document.entryList.elementAt(entryId), -1);
              Document.entryToEdit[10] =
                (index == -1 ? null : new Integer(index));
              Document.selectedEntryIndex = entryId;
              // the editor shows the chosen speed dial
              parentWindow.document.referrer = "keep";
              parentWindow.reload();
            } else {
              Object[] entry = (Object[]) Document.entryList.elementAt(entryId);
              // From bookmarks or history, the first three fields of the chosen entry are copied
              // into the entry being edited.
              for (int i = 0; i < 3; i++) {
                Document.entryToEdit[i] = entry[i];
              }
              parentWindow.document.referrer = "keep";
              parentWindow.reload();
            }
          } else {
            // single select: the selected value goes into the parent's form
            parentWindow.document.formValueChanged(url, false);
          }
        }
        Browser.app.closeWindow(this);
      }
      return;
    }

    if (internalUrl == 115 && document != null) {
      document.cursorFireEvent();
      return;
    }

    log("Window.open: url=" + url + " referrer=" + referrer + " formVariables=" + formVariables);

    // Set before the switch and again after it, because nested open() calls made inside the cases
    // overwrite lastAction with their own codes.
    lastAction = internalUrl;

    switch (internalUrl) {

    case /* toggle landscape mode */ 39:
      // The landscape toggle is ignored while a server: page is shown. A null document or URL is
      // read as an empty URL, so the toggle then proceeds.
      if (!(document == null ? "" :
            document.url == null ? "" : document.url).startsWith("server:"))
        Browser.app.setLandscapeMode(!Utils.landscapeMode);
      break;

    case /* move up */ 41:
      moveEntry(Utils.searchEngines, -1);
      break;
    case /* move down */ 42:
      moveEntry(Utils.searchEngines, +1);
      break;

    case /* search scroll to next */ 51:
      if (document != null)
        document.scrollToMatch(1);
      break;

    case 53:
      // The form value, if present, replaces the URL of the entry being edited before the page
      // title is requested for it.
      if (Utils.getFormVarExistence(formVariables, "")) {
        Document.entryToEdit[0] = Utils.getFormVarValue(formVariables, "");
      }

      open("server:gettitle?u=" + (String) Document.entryToEdit[0], null, null);
      break;

    case 59:
      document.setZoom(false);
      break;

    case /* share the page */ 63:
      // The title and URL are escaped before they go into the share URL's query string.
      if (document.sharingAllowed) {
        log("share", "Creating share URL.\nTitle:" + document.title +
            "" + Utils.escape(document.title, true, true) +
            "\n  URL:" + document.url +
            "" + Utils.escape(document.url, true, true));
        Browser.app.openURL("share:list?url=" +
                            Utils.escape(document.url, true, true) + "&title=" +
                            Utils.escape(document.title, true, true));
      }
      break;

    case /* exit */ 79:
      Browser.exit();
      return;

    case 80:
      document.lastFormName = null;
      // With a non-native input method the page is dimmed and an input window opens over it.
      // Otherwise the platform text box is used.
      if (getInputMethod() != INPUT_NATIVE) {
        dim();
        Browser.app.openWindow("", null, WINDOW_TYPE_INPUT, this);
        break;
      }
      log("open URL Box");
      Browser.app.openURLBox("");
      break;

    case /* back */ 81:
      go(-1, 0);
      break;

    case /* forward */ 82:
      go(1, 0);
      break;

    case /* reload */ 83:
      // backNavigation is always true here, and overrideLoadImages comes from a stripped timg:
      // prefix.
      reload(backNavigation, overrideLoadImages);
      break;

    case 92:
    case 93:
    case 96:
      // Codes 92, 93 and 96 all resubmit the current page's form.
      submitForm();
      break;

    case /* move up */ 97:
      moveEntry(Utils.bookmarks, -1);
      break;
    case /* move down */ 98:
      moveEntry(Utils.bookmarks, +1);
      break;

    case /* stop */ 110:
      stop(false);
      break;

    case 113:
      if (isType(WINDOW_TYPE_INPUT)) {
        // In an input window code 113 acts as the fire key. On code 60 the file browser is
        // reopened with the same form variables, on a separate thread. Any other window just
        // closes.
        performKeyAction(Application.KEY_FIRE, 0);
      } else if (currentInternal == 60 && document != null) {
        showFileBrowserWarning = false;
        Utils.runAsNewThread(new Runnable() { public void run() {
          open(Utils.encodeInternalURL(60), null, document.formVariables);
          reposition();
        }});
      } else {
        Browser.app.closeWindow(this);
      }
      break;

    case /* back */ 114:
      // Non-normal windows close, also closing any open source file. A normal window steps back
      // and falls back to code 65 when there is no history.
      if (!isType(WINDOW_TYPE_NORMAL)) {
        if (Utils.hasFileConnection)
          Browser.app.filesys.closeSourcefile();
        Browser.app.closeWindow(this);
        break;
      }
      // Leaving code 73 with the document's font size set to 3 and more than one locale applies
      // that size and sets up fonts and skin again.
      if (currentInternal == 73 && document.realFontSize == 3 && Utils.locales.length > 1) {
        Utils.currentFontSize = document.realFontSize;
        Browser.app.setupFontsAndSkin();
      }
      go(-1, 65);
      break;

    case 116:
      {
      // Code 73 saves its settings and steps back. The codes listed next are entry editors, which
      // skip to the save logic below the if. Any other page submits its form, except 47 (saves a
      // search engine and selects it) and 135 (saves a page).
      if (currentInternal == 73) {
        if (document.realFontSize == 3 && Utils.locales.length > 1) {
          Utils.currentFontSize = document.realFontSize;
          Browser.app.setupFontsAndSkin();
        }
        document.saveSettings();
        go(-1, 0);
        break;
      }
      else if ( currentInternal != 101 &&
          currentInternal != 100 &&
          currentInternal != 45 &&
          currentInternal != 44 &&
          currentInternal != 52 &&
          currentInternal != 89 &&
          currentInternal != 141) {
        if(currentInternal == 47) {
          document.saveEntry(Utils.searchEngines);
          Utils.currentSearchEngine = Utils.searchEngines.size() - 1;
          Browser.app.openURL(Utils.encodeInternalURL(109));
          break;
        } else if(currentInternal == 135) {
          Browser.app.closeWindow(this);
          // Saving runs in the background after this dialog closes. save() returns 1 on failure
          // (error shown), 2 to open overlay 143, and anything else counts as success.
          Utils.runAsNewThread(new Runnable() { public void run() {

            Document entry = (Document) Document.entryToEdit[8];
            String path = (String) document.formValues.get("");
            String name = Utils.getFormVarValue(document.getFormVariables(), "");

            if (Window.this.document.formVariables != null && Window.this.document.formVariables.equals("")) {
              Browser.app.filesys.refreshSavePages(Utils.pageDir);
            }
            int valid = Browser.app.filesys.save(entry, Utils.pageDir, name == null ? -1
                                                                 : 0, path);

            if (valid == 1) {
              Browser.app.showError(Utils.getString(Utils.STR_ID_ERROR_OCCURRED) + " " + Utils.getString(Utils.STR_ID_COULD_NOT_SAVE_PAGE));
            } else if (valid == 2) {
              Window.this.open("overlay:" + Utils.encodeInternalURL(143), null, null);
            } else {
              Browser.app.openAlert(Utils.getString(Utils.STR_ID_SAVE_PAGE), Utils.getString(Utils.STR_ID_PAGE_SAVED));
            }
          }});
          break;
        } else {
          submitForm();
          break;
        }
      }

      // one of the entry editing overlays: save the entry
      Browser.app.closeWindow(this);
      // Before this point the dialog is closed. For codes 101, 45, 44, 52 and 141 the entry is
      // saved into the list picked below; for 100 and 89 it goes to the speed dials if the entry
      // has a speed dial index, and to the bookmarks if not.
      if (currentInternal != 100 &&
          currentInternal != 89) {
        // Example: 52 → speed dials, 141 → saved pages, 101 (greater than 47) → bookmarks, 45 or
        // 44 → search engines.
        Vector data = currentInternal == 52 ? Utils.speedDials :
                      currentInternal == 141 ? Utils.savedPages :
                      currentInternal > 47 ? Utils.bookmarks : Utils.searchEngines;
        // The speed dial index is read before saving. A bookmark that had one is then copied into
        // that speed dial slot and deleted from the bookmarks.
        int oldIndex = Utils.getEntryIndex(Document.entryToEdit, -1);
        document.saveEntry(data);
        // a bookmark that has a speed dial index is moved to the speed dials
        if (data == Utils.bookmarks && oldIndex != -1)
        {
          log("bookmarks", "Move bookmark to speed dial with index " + oldIndex + ".");
          Utils.replaceEntry(Utils.speedDials, Utils.copyEntry(Document.entryToEdit), oldIndex);
          Utils.deleteEntry(data, Document.entryToEditIndex);
        }
      } else {
        if (Utils.getEntryIndex(Document.entryToEdit, -1) != -1)
          document.saveEntry(Utils.speedDials);
        else
          document.saveEntry(Utils.bookmarks);
      }
      // The parent reloads in place without the slide animation, except after code 89.
      if (currentInternal != 89) {
        parentWindow.skipOneAnimation = true;
        parentWindow.reload(true, false);
      }
      break;
      }

    case 117:
      document.setZoom(true);
      break;

    case /* jump to next link */ 119:
      document.scrollToNextTag();
      break;

    case /* toggle full screen */ 120:
      Browser.app.toggleFullScreen();
      break;

    case 121:
      // Code 121 confirms an action, and its meaning depends on the page showing the confirmation.
      switch (currentInternal) {
      case 32:
        // Clears entered URLs, searches, page history and the document cache, rewrites settings,
        // and opens code 65.
        Application.enteredURLs.removeAllElements();
        Utils.readCustomizations();
        Application.pageHistory.removeAllElements();
        Application.enteredSearches.removeAllElements();
        Application.resetDocumentCache();
        Utils.deleteRMS(Utils.RMS_HISTORY);
        lastExternalPageEntry = null;
        Utils.writeSettings(false);
        Browser.app.closeWindow(this);
        Browser.app.openURL(Utils.encodeInternalURL(65));
        break;
      case 33:
        Browser.app.closeWindow(this);
        Browser.app.openURL("server:reset");
        break;
      case 43:
      case 50:
      case 99:
      case 139:
        {
        // The focused entry in the parent page decides what is deleted. For saved pages (139) the
        // stored file is also removed in the background.
        int focusedEntryIndex = parentWindow.getFocusedEntryIndex();
        if(currentInternal == 139) {
          final String savedPath = (String)Utils.getEntry(Utils.savedPages, focusedEntryIndex)[0];
          Utils.runAsNewThread(new Runnable() { public void run() {
            Browser.app.filesys.rm(savedPath);
          }});
        }
        int searchEngineCount = Utils.searchEngines.size();
        Utils.deleteEntry(currentInternal == 99 ? Utils.bookmarks :
                          currentInternal == 50 ?
                          Utils.speedDials : currentInternal == 139 ? Utils.savedPages : Utils.searchEngines, focusedEntryIndex);
        // Keeps the selected search engine pointing at the same entry. Example: 4 engines, current
        // 3, deleting index 1 → 3 - 4 + 3 = 2. Deleting the current engine selects index 0.
        if (currentInternal == 43 && Utils.currentSearchEngine >= focusedEntryIndex) {
          // the current search engine stays; where it is the one deleted, the first one is used
          Utils.currentSearchEngine = Utils.currentSearchEngine == focusedEntryIndex ? 0 :
                                      Utils.currentSearchEngine - searchEngineCount + Utils.searchEngines.size();
        }
        Browser.app.closeWindow(this);
        parentWindow.skipOneAnimation = true;
        parentWindow.reload(true, false); // keep scroll position
        break;
        }
      case 46:
        Browser.app.closeWindow(this);
        Browser.app.openURL(Utils.encodeInternalURL(127));
        break;
      case 126:
        Browser.app.closeWindow(this);
        parentWindow.reload();
        break;
      case 144:
        Browser.app.closeWindow(this);
        Application.showTextBox(false);
        break;
      default:
        submitForm();
      }
      break;

    case 122:
      // If the window cannot be closed it steps back, falling back to code 65. Confirming on code
      // 126 also turns off the reload prompt.
      if (!Browser.app.closeWindow(this))
        go(-1, 65);
      if (currentInternal == 126)
        Utils.askForReload = false;
      break;

    case /* open search text box */ 127:
      Application.openTextBox(Utils.getString(Utils.STR_ID_FIND_IN_PAGE), lastSearchTerm, 0, false);
      break;

    case /* edit URL */ 130:
        Browser.app.openURLBox(inputString);
      break;

    case /* clear URL */ 131:
        setInput("",false);
      break;

    case 134:
      // A valid page folder leads to the save dialog (code 135). Otherwise the file browser
      // overlay opens on a separate thread so that the user can pick a folder.
      if (Browser.app.filesys.setPageFolder(false)) {
        open("dialog:" + Utils.encodeInternalURL(135), null,
             formVariables);
      } else {
        // the page folder is not valid, let the user select one
        Utils.runAsNewThread(new Runnable() { public void run() {
          open("overlay:" + Utils.encodeInternalURL(60), "","");
        }});

      }
      break;

    case /* move up */ 137:
      moveEntry(Utils.savedPages, -1);
      break;
    case /* move down */ 138:
      moveEntry(Utils.savedPages, +1);
      break;

    case 140:
      Utils.runAsNewThread(new Runnable() { public void run() {
        open("overlay:" + Utils.encodeInternalURL(60), null,
           "");
      }});

      break;

    case /* server setup */ 142:
        // Resets the connection test state before the server setup page opens.
        SocketMaster.connectionType = 0;
        SocketMaster.connectionTest = true;
        SocketMaster.testingProxy = -1;
        Browser.app.openURL("server:setup");
      break;

    case /* move up */ 145:
      moveEntry(Utils.speedDials, -1);
      break;
    case /* move down */ 146:
      moveEntry(Utils.speedDials, +1);
      break;

    default:

      // bookmark:, search: and speeddial: carry an entry number that getEntryNumber() reads. An
      // empty speed dial opens its editor, and a filled one opens its URL unless the URL is empty.
      if (Utils.isAction(url, "bookmark:")) {
        Browser.app.openURL(Utils.URL_ACTION_EXTERNAL +
                            (String) Utils.getEntry(Utils.bookmarks, getEntryNumber(url))[0]);
      } else if (Utils.isAction(url, "search:")) {
        Utils.currentSearchEngine = getEntryNumber(url);
        Application.openTextBox((String) Utils.getEntry(Utils.searchEngines, Utils.currentSearchEngine)[1], "", 0, false);
      } else if (Utils.isAction(url, "speeddial:")) {
        if(Utils.speedDialEmpty(Utils.getEntry(Utils.speedDials, getEntryNumber(url)))) {
          // if entry is empty, then open up the speed dial editor
          Browser.app.openURL("dialog:" + Utils.encodeInternalURL(52));
        } else {
          String find = (String) Utils.getEntry(Utils.speedDials, getEntryNumber(url))[0];
          if(!find.equals("")) {
            Browser.app.openURL(Utils.URL_ACTION_EXTERNAL + find);
          }
        }
      } else if (Utils.decodeInternalURL(url) == 65 && !Utils.everAcceptedEULA) {
        Browser.app.openURL(url);
      } else {
        Object[] newMetadata;
        // history: reuses the stored metadata array of that entry. Any other URL gets fresh
        // metadata with the URL, form variables, files and a six-int scroll array.
        if (Utils.isAction(url, "history:")) {
          newMetadata = (Object[]) Application.pageHistory.elementAt(getEntryNumber(url));
        } else {
          if (Utils.isAction(url, Utils.URL_ACTION_EXTERNAL)) {
            url = Utils.stripAction(url);
            // A bare external prefix with nothing after it is ignored.
            if (url.length() == 0)
              return;
          }
          newMetadata = new Object[Document.NUM_METADATA_FIELDS];
          newMetadata[0] = url;
          newMetadata[3] = formVariables;
          newMetadata[7] = new int[6];
          newMetadata[10] = files;
        }

        open(newMetadata, referrer, false, overrideLoadImages, false, false, clearFormVariables);
      }
      break;

    }

    // Puts back this call's code after nested open() calls inside the switch changed it.
    lastAction = internalUrl;

  }

  /**
   * Adds a form value under the empty key set to "1", then posts the page's form variables and
   * files to its own URL, with that URL as referrer.
   */
  private void submitForm() {
    document.formValues.put("", "1");
    String referrer = document.url;
    open(document.url, referrer, document.getFormVariables(), document.files);
  }

  private void open(Object[] metadata, String referrer, boolean reload,
                    boolean overrideLoadImages, boolean backNavigation, boolean keepZoom) {
    open(metadata, referrer, reload, overrideLoadImages, backNavigation, keepZoom, false);
  }
  /**
   * Stops the current load and clears any search, then either starts a new download or switches at
   * once to a cached Document for this metadata. A cached document is used only when reload is
   * false.
   */
  private void open(Object[] metadata, String referrer, boolean reload,
                    boolean overrideLoadImages, boolean backNavigation, boolean keepZoom,
                    boolean clearFormVariables)
  {
    // Clearing form variables always counts as a back navigation.
    if (clearFormVariables)
      backNavigation = true;

    stop(false);
    if(document != null)
      document.clearSearch();
    // a cached document is reused unless a reload is requested
    Document cachedDocument = Document.getDocument(metadata);

    if (reload || cachedDocument == null) { // make a new download
      loadingDocument = new Document(this);
      loadingDocument.reload = reload;
      loadingDocument.setMetadata(metadata);
      loadingDocument.overrideLoadImages = overrideLoadImages;
      // Form variables are kept for the two refresh URLs even when clearing is requested.
      if (clearFormVariables && !"server:refresh".equals(loadingDocument.url) &&
                                !"server:metarefresh".equals(loadingDocument.url))
      {
        loadingDocument.formVariables = null;
      }
      loadingDocument.load(referrer, backNavigation);
    } else {
      cachedDocument.setMetadata(metadata);
      setDocument(cachedDocument, keepZoom);
      stateChanged(cachedDocument);
    }
  }

  void reload() {
    reload(false, false);
  }

  void reload(boolean backNavigation, boolean overrideLoadImages) {
    // Does nothing without a document. Otherwise the same metadata and referrer are loaded again
    // with reload set, so the cache is bypassed.
    if (document == null)
      return;
    open(document.getMetadata(), document.referrer, true, overrideLoadImages, backNavigation, false);
  }

  void stop(boolean userActionStop) {
    // A running file system download is cancelled first. Only when none is running is the loading
    // Document cancelled, and then only if it is external and not in state 5.
    if (Utils.hasFileConnection && Browser.app.filesys.downloadProgress > -1) {
      Browser.app.filesys.cancelDownload = true;
    } else {
      // see if any downloads are in progress:
      boolean downloadInProgress = false;
      Document d = getLoadingDocument();
      if (d != null && d.state != 5 &&
                       !d.isInternal()) {
        d.cancel();
        log("stop, document=" + document + ", loadingDocument=" + null);
        downloadInProgress = true;
      }
      Browser.app.stopTimeoutTask();
      // The error text appears only for user-initiated stops that actually interrupted a download.
      if (userActionStop && downloadInProgress)
        Browser.app.showError(Utils.getString(Utils.STR_ID_ERR_CONNECTING) +
                              Utils.getString(Utils.STR_ID_TOOLS) + " > " +
                              Utils.getString(Utils.STR_ID_HELP));
    }
  }

  Document getLoadingDocument() {
    // A document at state 4 or lower is itself still loading. Past state 4, the one being fetched,
    // if any, is loadingDocument.
    if (document == null || document.state > 4) {
      return loadingDocument;
    } else {
      return document;
    }
  }

  // deal with anchor links within the document by adding the anchor onto the document URL and
  // modifying the scroll shift so that the new page is displayed from the appropriate
  // offset
  void followInternalAnchorLink(int fromX, int fromY, String anchor) {
    // Saving the metadata first keeps the old scroll position in its history entry, because the
    // new entry is a duplicate.
    document.updateMetadata(); // save current scroll position
    Object[] meta = document.duplicateMetadata();
    // Any existing fragment is replaced. Example: "page#a" with anchor "b" becomes "page#b".
    int hash = ((String)meta[0]).indexOf('#');
    if (hash >= 0) meta[0] = ((String) meta[0]).substring(0, hash);
    meta[0] = meta[0] + "#" + anchor;
    int[] shift = (int[]) meta[7];
    // The scroll array's first two ints record the link position, and the next two are moved by
    // the change in that position. Example: {10, 20, 0, 0} and a link at (30, 50) give {30, 50,
    // 20, 30}.
    shift[2] += fromX - shift[0];
    shift[3] += fromY - shift[1];
    shift[0] = fromX;
    shift[1] = fromY;
    open(meta, null, false, false, false, false);
  }

  synchronized void stateChanged(Document d) {
    // Called by Documents as they load. State 1 starts the progress bar and timeout, 2 repaints
    // progress, 3 stops the timeout, 4 shows the document, and 5 to 7 end loading. Being
    // synchronized, it cannot run in the middle of open().
    log("state", "New state=" + d.state + ", document=" + d);

    if (d != document && d != loadingDocument) {
      // the state change belongs to an outdated document
      log("state", "State change ignored.");
      return;
    }

    switch (d.state) {
    case 1:
      Browser.app.startProgressBarTask();
      Browser.app.startTimeoutTask();
      break;
    case 2:
      Browser.app.repaintProgress();
      break;
    case 3:
      log("state", "Finished transcoding of document " + d.url);
      Browser.app.stopTimeoutTask();
      break;
    case 4:
      setDocument(d, false);
      // At state 4 the document is shown but loading may go on. loadingDocument is released only
      // if this was it, since a reused cached document also passes through here.
      if (d == loadingDocument) loadingDocument = null;
      break;
    case 5:
    case 6:
    case 7:
      loadingDocument = null;
      if (!d.isInternal()) Browser.app.stopProgressBarTask();
      repaint();
      // On devices that need it, a task of kind 12 is scheduled 4 seconds after loading ends.
      if (Utils.setCurrentWorkaround) {
        Task timerTask = new Task(12);
        Browser.app.timer.schedule(timerTask, 4000);
      }
      break;
    }
  }

  /**
   * Lets the document free memory.
   *
   * @param x
   *          xScroll position that is needed to be kept
   * @param y
   *          yScroll position that is needed to be kept
   */
  void freeMemory(int x, int y) {
    if (document != null) {
      document.freeMemory(x, y);
    }
  }

  private void updateHistoryAndNavigation() {
    // Every page goes into the application history, but only pages that allow page navigation
    // touch the window's stack, and only external ones become lastExternalPageEntry.
    Object[] metadata = document.getMetadata();

    Application.updateHistory(metadata);

    if (!document.noPageNavigation) {

      // remember the last external document
      if (!document.isInternal()) {
        lastExternalPageEntry = Utils.createNewEntry();
        lastExternalPageEntry[1] = document.title;
        lastExternalPageEntry[0] = document.url;
        lastExternalPageEntry[2] = document.icon;
      }

      // Equal indices mean a fresh navigation rather than go(). An internal page whose URL equals
      // the current entry replaces that entry instead of pushing a new one, and so do reloads and
      // documents not loaded by request.
      if (newNavigationIndex == currentNavigationIndex) {
        boolean reloadingDocument = false;
        if (currentNavigationIndex > -1) {
          Object[] currentEntry = (Object[]) navigationStack.elementAt(currentNavigationIndex);
          // an internal page with the same URL as the current entry replaces it
          if (document.isInternal()) {
            reloadingDocument = currentEntry != null && metadata != null &&
                 currentEntry.length > 0 && metadata.length > 0 &&
                 metadata[0] != null &&
                 metadata[0].equals(currentEntry[0]);
          }
        }
        if (!document.reload && !reloadingDocument &&
             document.requestLoadedDocument) {
          // Pushing drops any forward entries. Example: 4 entries with index 1 → index 2, size 3,
          // and the new page is stored at 2.
          currentNavigationIndex++;
          // drop everything after the current entry
          navigationStack.setSize(currentNavigationIndex + 1);
        }
        // limit the size of the navigation stack
        if (currentNavigationIndex > 30) {
          navigationStack.removeElementAt(0);
          currentNavigationIndex--;
        }
        newNavigationIndex = currentNavigationIndex;
      }

      currentNavigationIndex = newNavigationIndex;
      navigationStack.setElementAt(metadata, currentNavigationIndex);
    }

    printNavigationStack();
  }

  boolean canGo(int navigationStep) {
    // On a page without page navigation, a back step becomes step 0, which reopens the current
    // stack entry.
    if (navigationStep == -1 && document != null && document.noPageNavigation)
      navigationStep = 0;
    return currentNavigationIndex + navigationStep >= 0 &&
           currentNavigationIndex + navigationStep < navigationStack.size();
  }

  void go(int navigationStep, int resetPage) {
    // backwards is taken before the step can become 0, so such a return still counts as a back
    // move for loading.
    boolean backwards = navigationStep < 0;
    if (navigationStep == -1 && document != null && document.noPageNavigation)
      navigationStep = 0;
    if (canGo(navigationStep)) {
      newNavigationIndex = currentNavigationIndex + navigationStep;
      // Sets newNavigationIndex first so that updateHistoryAndNavigation() sees a move instead of
      // a push, and passes reloadOnBack as the reload flag.
      open((Object[]) navigationStack.elementAt(newNavigationIndex), null, reloadOnBack, false, backwards, false);
    } else if (resetPage > 0) {
      // Only used when there is nowhere to go and a fallback code was given, as 114 and 122 do
      // with 65.
      Browser.app.openURL(Utils.encodeInternalURL(resetPage));
    }
  }

  void printNavigationStack() {
    log("nav", "-------------- navigation stack --------------");
    log("nav", "currentNavigationIndex: " + currentNavigationIndex);
    for (int i = 0; i < navigationStack.size(); i++) {
      Object[] entry = (Object[]) navigationStack.elementAt(i);
      log("nav", i + ": " + entry[0]);
    }
    log("nav", "-------------- history -----------------------");
    for (int i = 0; i < Application.pageHistory.size(); i++) {
      log("nav", i + ": " +
          ((Object[]) Application.pageHistory.elementAt(i))[0] + " cached: " +
          (Document.getDocument((Object[]) Application.pageHistory.elementAt(i)) != null));
    }
    log("nav", "----------------------------------------------");
  }

  // find the entry number of the currently-focused element. Useful for modifying bookmarks etc.
  int getFocusedEntryIndex() {
    // The focus target is tried with code 76 first and then 87. Only bookmark:, speeddial:,
    // search: and open: targets have an entry number; anything else gives -1.
    String href = document.getCurrentFocusTargetURL(76);
    if (href == null) href = document.getCurrentFocusTargetURL(87);
    log("bookmarks", "Focused URL: " + href);
    if(Utils.isAction(href, "bookmark:") ||
        Utils.isAction(href, "speeddial:") ||
        Utils.isAction(href, "search:") ||
        Utils.isAction(href, "open:")) {
      return getEntryNumber(href);
    } else {
      return -1;
    }
  }

  /**
   * Reads the number between the action prefix and an optional second ':'. Example: after the
   * prefix is stripped, "12:x" gives 12. Text that is not a number throws NumberFormatException.
   */
  static int getEntryNumber(String url) {
    // the URL is <scheme>:<number>[:...]
    String number = Utils.stripAction(url);
    int secondPart = number.indexOf(':');
    if (secondPart != -1)
      number = number.substring(0, secondPart);
    return Integer.parseInt(number);
  }

  void moveEntry(Vector entries, int direction) {
    // Checks the neighbour in the move direction before the move. If it is a category, the cursor
    // stays put, because the moved entry lands past the category and the cursor would otherwise
    // end up on the wrong item.
    int from = getFocusedEntryIndex();
    // the cursor doesn't follow the entry if the neighbour is a category
    boolean entryFlagSkip = Utils.entryFlagExists(Utils.getEntry(entries, from + (direction > 0 ? 1 : -1)),
                                                  Utils.ENTRY_FLAG_CATEGORY);

    Utils.moveEntry(entries, from, direction);

    if(!entryFlagSkip) {
      performKeyAction(direction > 0 ? Canvas.DOWN : Canvas.UP, 0);
    }

    skipOneAnimation = true;
    // Reloads in place with the slide animation suppressed, to show the new order.
    reload(true, false); // keep scroll position

  }

  /**
   * Helper to open(). Makes the given document the currently active document
   * and updates the navigation stack, so only call it once for navigation
   * events.
   */
  private void setDocument(Document newDoc, boolean keepZoom) {
    // A switch to another document first paints the old page into the back buffer and starts the
    // slide, then picks the zoom state and updates history. A document that is already current
    // only gets its history and scroll updated.
    boolean doUpdateHistory = true;

    // immediate abort
    if (newDoc == null)
      return;

    // nothing's changed:
    if (document == newDoc)
      ;
    else {
      if (document != null) {
        document.updateMetadata();
        // The old page's last frame is painted into the back buffer, with the ring offsets reset,
        // so that it can slide away while the new page slides in.
        if (backBuffer != null) {
          Graphics g = backBuffer.getGraphics();
          xBackBuffer = 0;
          yBackBuffer = 0;
          Utils.fillRect(g, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0xffffff);
          if (!Utils.repaintDeadlockWorkaround)
            document.paint(g, -document.getScaledScrollX(), -document.getScaledScrollY());
          if (skipOneAnimation) {
            fullRepaint = true;
            skipOneAnimation = false;
          } else {
            Task.disableImageDecoder = true;
            // Forward and new navigations slide with positive xAnim, and back moves with negative.
            // Example: buffer width 234 → 234 forward, -234 back.
            xAnim = (newNavigationIndex >= currentNavigationIndex &&
                     (currentNavigationIndex < 0 || !document.noPageNavigation)) ?
                       backBuffer.getWidth() : -backBuffer.getWidth();
            startX = xAnim;
            animationTime = (int) System.currentTimeMillis();
          }
        }
        if (!Utils.hasPointerEvents)
          Browser.app.setCursorHidden(false);
        freeMemory(0, 0);
        // Zoom choice: off if overview is disabled; zoomed out for freshly requested pages unless
        // keepZoom or a reload; on reload, taken from the stored scroll flag; otherwise the
        // document's current state.
        if (!Utils.showOverView)
          newDoc.setZoom(false);
        else if (newDoc.requestLoadedDocument && !keepZoom && Utils.showOverView && !newDoc.reload) {
          newDoc.setZoom(true);
        } else if (newDoc.reload) {
          // on reload keep the zoom state stored in the document
          newDoc.setZoom(newDoc.scroll != null && newDoc.scroll[4] == 1);
        } else
          newDoc.setZoom(newDoc.isZoomedOut());
        newDoc.finishAnimations();
        xb = newDoc.getScaledScrollX();
        yb = newDoc.getScaledScrollY();
      } else if (!keepZoom) {
        newDoc.setZoom(true);
      }
      newDoc.finishAnimations();
      // keepZoom while leaving code 73 replaces the document without touching history or the
      // navigation stack.
      if (keepZoom && document != null &&
          Utils.decodeInternalURL(document.url) == 73)
        doUpdateHistory = false;
      document = newDoc;
      Application.beginAnimation();
    }

    if (doUpdateHistory)
      updateHistoryAndNavigation();

    if (document != null)
      document.setScroll();

  }

  /**
   * Input windows get every key through performInputKeyAction(). For the others, arrows move the
   * document cursor (left closes a menu, right opens a submenu), and number keys page-scroll, hide
   * the cursor, open the context menu or toggle zoom.
   */
  void performKeyAction(int keyEvent, int keyRepeatCount) {

    final int pageHStride, pageVStride;
    log("key", "Window, keyCode=" + keyEvent + " keyRepeats=" + keyRepeatCount);

    if (isType(WINDOW_TYPE_INPUT)) {
      performInputKeyAction(keyEvent, keyRepeatCount);
      return;
    }

    pageHStride = document.getPageXScrollAmount();
    pageVStride = document.getPageYScrollAmount();

    switch (keyEvent) {
    case Application.KEY_PAGE_DN:
    case Canvas.KEY_NUM8:
      document.scroll(0, pageVStride, true, true);
      break;
    case Application.KEY_PAGE_UP:
    case Canvas.KEY_NUM2:
      document.scroll(0, -pageVStride, true, true);
      break;

    case Application.KEY_FIRE:
      document.cursorFireEvent();
      break;

    case Canvas.UP:
      document.cursorMoveEvent(0, -1, keyRepeatCount);
      break;

    case Canvas.LEFT:
      if (isType(WINDOW_TYPE_MENU)) {
        Browser.app.closeWindow(this);
        break;
      } else {
        document.cursorMoveEvent(-1, 0, keyRepeatCount);
      }
      break;

    case Canvas.RIGHT:
      if (isType(WINDOW_TYPE_MENU))
        document.openSubMenu();
      else
        document.cursorMoveEvent(1, 0, keyRepeatCount);
      break;

    case Canvas.DOWN:
      document.cursorMoveEvent(0, 1, keyRepeatCount);
      break;

    case Canvas.KEY_NUM0:
      Browser.app.setCursorHidden(true);
      break;

    case Canvas.KEY_NUM1:
      document.openContextMenu(/* mouse mode */ false);
      break;

    case Canvas.KEY_NUM4:
      document.scroll(-pageHStride, 0, true, true);
      break;

    case Canvas.KEY_NUM5:
      // lastAction 117 is set only when zooming in, so that paint() redraws the back buffer fully
      // for the new scale.
      if (!document.isZoomedOut())
        lastAction = 117;
      document.setZoom(!document.isZoomedOut());
      break;

    case Canvas.KEY_NUM6:
      document.scroll(pageHStride, 0, true, true);
      break;
    }
  }

  void pointerPressed(final int px, final int py) {

    int relX, relY;
    boolean inputWindow = isType(WINDOW_TYPE_INPUT);
    inputPointerDragged = false;
    if (document == null && !inputWindow) {
      pointerCapture = -1;
      return;
    }
    // coordinates relative to the window
    relX = px - x;
    relY = py - y;

    if (inputWindow) {
      // A tap first commits any pending multitap character. If one was committed, the tap does
      // nothing else.
      if (inputPendingChar != -1) {
        if (processPendingChar(true)) {
          updateCompletionList(true);
          updateInputVariables();
          pointerCapture = -1;
          return;
        }
      }

      // The completion list's scroll bar lies at contentWidth - 4 and is active only when there
      // are more entries than visible rows. A track tap scrolls by one row less than a page, so
      // one row stays in view.
      if (inputWindow && inputNumLines < inputUrls.size() &&
          relX >= contentWidth - 4 &&
          relX <= contentWidth - 4 + scrollBarThickness) {
        // pressed somewhere on the scrollbar
        if (relY < getVScrollTop(inputWindow))
          { pointerCapture = 1; inputScrollPos = Math.max(0, inputScrollPos - (
              inputMaxNumLines - 1)); }
        else if (relY < getVScrollTop(inputWindow) + getVScrollHeight(inputWindow))
          { pointerCapture = 2; pointerCaptureScroll = relY; inputPointerScrollPos = inputScrollPos; }
        else
          { pointerCapture = 3; inputScrollPos = Math.min(inputUrls.size() - inputNumLines, inputScrollPos + (inputMaxNumLines - 1)); }
      }
      else
      { pointerCapture = 0; inputPointerY = relY; inputPointerScrollPos = inputScrollPos; }
      // the dragging of the bars is handled by pointerDragged and pointerReleased

    } else if (relX >= getContentWidth()) {
      // Page scrolls happen right away on press. A press on the thumb only records the grip offset
      // for pointerDragged().
      if (relY < getVScrollTop(inputWindow))
        { pointerCapture = 1; document.scroll(0, -document.getPageYScrollAmount(), false, true); }
      else if (relY < getVScrollTop(inputWindow) + getVScrollHeight(inputWindow))
        { pointerCapture = 2; pointerCaptureScroll = (relY - getVScrollTop(inputWindow)); }
      else
        { pointerCapture = 3; document.scroll(0, document.getPageYScrollAmount(), false, true); }

    } else if (relY >= getContentHeight()) {
      // the same thing for the horizontal scroll bar:
      if (relX < getHScrollLeft())
        { pointerCapture = 4; document.scroll(-document.getPageXScrollAmount(), 0, true, true); }
      else if (relX < getHScrollLeft() + getHScrollWidth())
        { pointerCapture = 5; pointerCaptureScroll = (relX - getHScrollLeft()); }
      else
        { pointerCapture = 6; document.scroll(document.getPageXScrollAmount(), 0, true, true); }

    } else {
      // The pointer is inside the window except for an scroll bar area:
      pointerCapture = 0;
      document.pointerPressed(relX, relY);
    }
  }

  void pointerHeld() {
    // Long presses reach the document only when the press started in the content area.
    if (pointerCapture == 0 && !isType(WINDOW_TYPE_INPUT)) document.pointerHeld();
  }

  void pointerReleased(int px, int py) {

    if (pointerCapture == 0) {
      if (isType(WINDOW_TYPE_INPUT)) {
        // A release inside the text field, for a press that also started there, places the caret.
        // A selected completion is taken into the buffer first, and select-all is cancelled.
        if (py - y < inputCompletionY && inputPointerY < inputCompletionY) {
          // a click in the text field: move the caret to the clicked location
          if (!inputSelectAll && inputUrls.size() != 0) {
            if (inputCurrentSelection >= 0 &&
                inputCurrentSelection < inputUrls.size() -
                (inputType == INPUT_TYPE_SEARCH ? 1 : 2)) {
              inputBuffer = new StringBuffer ((String) inputUrls.elementAt(inputCurrentSelection));
              updateCompletionList(true);
              updateInputVariables();
            }
          } else {
            inputSelectAll = false;
            updateCompletionList(true);
            updateInputVariables();
          }
          // Moves the caret to the first character whose midpoint lies at or beyond the tap.
          // Example: 6 px characters, ix 30, tap at 40: midpoints 33 and 39 are passed, 45 is not,
          // so the caret goes to 2.
          int i = 0, ix = x + 4 + inputFieldPadLeft + inputPaintOffset;
          while ((i < inputUrlChars.length) &&
                 (Utils.getCharsWidth(/* Font.PLAIN */ 0, inputUrlChars, 0, i) +
                  Utils.getCharWidth(/* Font.PLAIN */ 0, inputUrlChars[i]) / 2)
                  + ix < px)
            i++;
          inputCaretPos = i;
          inputCurrentSelection = -1;
          updateInputVariables();
          repaint();
        } else if (!inputPointerDragged) {
          // the pointer was pressed and released on the same row of the
          // completion list
          int pressedRow = (inputPointerY - inputCompletionY) / inputRowHeight;
          int row = (py - y - inputCompletionY) / inputRowHeight;

          if (row == pressedRow && row >= 0 && row < inputNumLines) {
            if (inputCurrentSelection == row + inputScrollPos)
              performInputKeyAction(Application.KEY_FIRE, 0);
            else {
              inputCurrentSelection = row + inputScrollPos;
              updateInputVariables();
            }
          }
          repaint();
        }
      } else {
        document.pointerReleased(px - x, py - y);
      }
    }
  }

  /**
   * Input windows scroll the completion list by thumb or by finger. Other windows move the
   * document's scroll by thumb, or pass the drag to the document when the press was in the content
   * area.
   */
  void pointerDragged(final int px, final int py) {

    lastAction = -1;

    boolean inputWindow = isType(WINDOW_TYPE_INPUT);

    int relX = px - x;
    int relY = py - y;

    if (inputWindow) {
      if (pointerCapture == 2)
        // dragging the scroll bar
        inputScrollPos = Utils.clamp(inputPointerScrollPos + (inputUrls.size() - inputNumLines) *
                       (relY - pointerCaptureScroll) /
                       (inputCompletionsHeight - getVScrollHeight(true)),
                  0, inputUrls.size() - inputNumLines);
      else if (pointerCapture == 0 && relY > inputCompletionY
          && Math.abs(relY - inputPointerY) > 6) {
        // dragging the completion list
        inputPointerDragged = true;
        // Finger drags start after 6 px and move two entries per row height, opposite to the
        // finger.
        inputScrollPos = Utils.clamp(inputPointerScrollPos - 2 * (relY - inputPointerY)
                                     / inputRowHeight, 0, inputUrls.size() - inputNumLines);
      }
      repaint();
    } else {
      if (pointerCapture == 2)
        document.setVScroll(relY - pointerCaptureScroll, getContentHeight() - getVScrollHeight(inputWindow));
      else if (pointerCapture == 5)
        document.setHScroll(relX - pointerCaptureScroll, getContentWidth() - getHScrollWidth());
      else if (pointerCapture == 0)
        document.pointerDragged(relX, relY);
    }
  }

  /**
   * Check whether a point (in canvas coordinates) falls inside the window, including
   * any currently visible text input completions.
   */
  boolean pointInsideWindow(int tx, int ty) {
    // For input windows, the height is the field plus the visible completion list, not the whole
    // window.
    if (isType(WINDOW_TYPE_INPUT))
      return (tx >= x && tx <= x + width &&
              ty >= y && ty <= y + inputCompletionY + inputCompletionsHeight);
    else
      return (tx >= x && tx <= x + width &&
          ty >= y && ty <= y + height);
  }

  // cursor coordinates relative to the window, clamped to the content area
  int getCursorX() {
    // Clamped so that menus opened at the cursor stay inside the content area even when the cursor
    // is scrolled off.
    return Utils.clamp(document.getScaledCursorX(), 0, getContentWidth() - 1);
  }

  int getCursorY() {
    return Utils.clamp(document.getScaledCursorY(), 0, getContentHeight() - 1);
  }

  void setCommands() {
    // Input windows get go or cancel when the device has a delete key. Otherwise they get the
    // input menu, plus delete while there is text before the caret.
    if (isType(WINDOW_TYPE_INPUT)) {
      if (Utils.inputHasDelete) {
        Application.leftBarCommand = Application.COMMAND_GO_TO;
        Application.rightBarCommand = Application.COMMAND_CANCEL;
      } else {
        Application.leftBarCommand = Application.COMMAND_INPUT_MENU;
        if (inputCaretPos > 0 && inputUrlWidth > 0) {
          Application.rightBarCommand = Application.COMMAND_DELETE;
        }
      }
      Application.middleBarCommand = Application.COMMAND_NULL;
    } else {
      Application.leftBarCommand = Application.COMMAND_MENU;
      // Back is shown only when canGo(-1) allows it. Zoom and document commands then override the
      // defaults, and a document's own non-negative command ids override everything.
      Application.rightBarCommand = canGo(-1) ? Application.COMMAND_BACK : Application.COMMAND_NULL;
      Application.middleBarCommand = Application.COMMAND_NULL;

      if (document != null) {
        if (document.showZoomCursor()) {
          Application.middleBarCommand = Application.COMMAND_ZOOM_IN;
        }
        else if (document.isTextboxFocused()) {
          Application.middleBarCommand = Application.COMMAND_EDIT;
        }
        if (document.canZoomOut()) {
          if (Utils.showOverView) {
            Application.rightBarCommand = Application.COMMAND_ZOOM_OUT;
          } else {
            // Without overview, a zoomed-in page whose previous stack entry holds this same
            // document shows back instead of zoom out.
            if (currentNavigationIndex > 0 &&
                ((Object[])navigationStack.elementAt(
                   currentNavigationIndex - 1))[8] == document) {
              Application.rightBarCommand = Application.COMMAND_BACK;
            }
          }
        }
        // In the file browser (code 60) the left command follows the focused link: select for
        // directories and files to get, save for put targets.
        if (Utils.encodeInternalURL(60).equals(document.url)) {
          String href = document.getFocusTargetURL();
          if (Utils.isAction(href, Utils.URL_ACTION_CWD) || Utils.isAction(href, "get:")) {
            document.leftBarCommand = Application.COMMAND_SELECT;
          } else if (Utils.isAction(href, "put:")) {
            document.leftBarCommand = Application.COMMAND_SAVE;
          }
        }
        if(document.leftBarCommand >= 0)
          Application.leftBarCommand = document.leftBarCommand;
        if(document.rightBarCommand >= 0)
          Application.rightBarCommand = document.rightBarCommand;
        if(document.middleBarCommand >= 0)
          Application.middleBarCommand = document.middleBarCommand;
      }
    }
  }

  void doAnimation(boolean immediate) {
    if (windowType == WINDOW_TYPE_INPUT) {
        yBounce = Application.getAnimationAmount(yBounce, 0, -inputFieldHeight, animationTime);
    } else {
      if (document != null)
        document.doAnimation(immediate);

      // xb always includes the slide offset. The old offset is taken out and the new one added, so
      // paint() sees the slide as an ordinary horizontal scroll.
      xb -= xAnim;
      xAnim = Application.getAnimationAmount(xAnim, 0, startX, animationTime);
      xb += xAnim;
    }
  }

  void repaint() {
    // On Palm devices, internal pages are repainted synchronously. Other devices either use a
    // task-based repaint as a workaround or a plain asynchronous repaint.
    if (Utils.manufacturer == Utils.MANUFACTURER_PALM &&  
       document != null && document.isInternal() ) {
      Canvas canvas = Browser.app;
      canvas.repaint();
      canvas.serviceRepaints();
    }
    else if (Utils.repaintDeadlockWorkaround)
      Task.repaintCanvas();
    else
      Browser.app.repaint();
  }

  // Subroutine of Window.paint for windows of menu type.
  private void paintShadowedWindow(Graphics g) {
    int drawH, drawY;
    boolean isMainMenu;
    if (document == null)
      return;

    isMainMenu = isMainMenu();

    // The background skips MENU_CORNER_SIZE px at top and bottom, where the corner helpers draw,
    // and follows the document's vertical scroll.
    drawY = (y + MENU_CORNER_SIZE - document.getScaledScrollY());
    drawH = (document.getScaledHeight() - 2 * MENU_CORNER_SIZE);

    Utils.fillRect(g, x, drawY, width, drawH, skin[3]);

    // main menu has no top and right drop shadow with softkeys on the side
    if (!isMainMenu || !Utils.landscapeSoftkeys) {
      if (drawY > 0)
        paintMenuTop(g, isMainMenu, drawY);

      paintMenuRight(g, drawY, drawH);
    }

    // main menu has no bottom and left drop shadow with softkeys at the bottom
    if (!isMainMenu || Utils.landscapeSoftkeys) {
      paintMenuBottom(g, isMainMenu, drawY + drawH);

      paintMenuLeft(g, drawY, drawH);
    }
  }

  /**
   * This method paints the top edge of the drop-shadowed menu window.
   */
  private void paintMenuTop(Graphics g, boolean isMainMenu, int drawY) {
    // Good alpha blending draws the shadow from tiled images. Otherwise rounded outline corners
    // are drawn, and main menus get a square top-left corner.
    int shadowX, shadowUp, shadowRight;

    if (Utils.haveGoodAlphaBlending) {
      shadowX = x;
      shadowUp = drawY - MENU_CORNER_SIZE - MENU_SHADOW_SIZE;
      shadowRight = x + width - MENU_CORNER_SIZE;
      // main menu has no top-left window corner, only a top-right one
      if (!isMainMenu) {
        shadowX += MENU_CORNER_SIZE;
        // upper-left corner
        g.drawImage(Application.menuShadowUpperLeft, x - MENU_SHADOW_SIZE,
                    shadowUp, 0);
      }
      // top shadow
      while (shadowX < shadowRight)
        g.drawImage(Application.menuShadowUpper, shadowX++, shadowUp, 0);
      // upper-right corner:
      g.drawImage(Application.menuShadowUpperRight, shadowRight, shadowUp, 0);
    } else {
      // menu top corners
      paintMenuOutlinedCorners(g, x, x + width - 1, y + 3, -1);
      if (isMainMenu) {
        Utils.fillRect(g, x, y, 4, 4, skin[3]);
        g.setColor(skin[20]);
        g.drawLine(x, y - 1, x + 3, y - 1);
      }
    }
  }

  /**
   * This method paints the right edge of the drop-shadowed menu window.
   */
  private void paintMenuRight(Graphics g, int shadowUp, int shadowH) {
    // The shadow image is tiled one row at a time along the edge, or drawn as a single outline
    // line without alpha.
    if (Utils.haveGoodAlphaBlending) {
      for (int drawY = shadowUp; drawY < shadowUp + shadowH; drawY++)
        g.drawImage(Application.menuShadowRight, x + width, drawY, 0);
    } else {
      g.setColor(skin[20]);
      g.drawLine(x + width, shadowUp, x + width, shadowUp
                 + shadowH - 1);
    }
  }

  /**
   * This method paints the bottom edge of the drop-shadowed menu window.
   */
  private void paintMenuBottom(Graphics g, boolean isMainMenu, int shadowDown) {
    // Mirror of paintMenuTop(): a main menu keeps a square bottom-right corner, because it touches
    // the soft keys.
    int shadowRight, shadowLeft;

    if (Utils.haveGoodAlphaBlending) {
      shadowRight = x + width;
      shadowLeft = x + MENU_CORNER_SIZE;
      // main menu has no bottom-right corner
      if (!isMainMenu) {
        shadowRight -= MENU_CORNER_SIZE;
        // draw lower-right corner
        g.drawImage(Application.menuShadowLowerRight, shadowRight, shadowDown, 0);
      }
      // bottom shadow
      for (int drawX = shadowLeft; drawX < shadowRight; drawX++)
        g.drawImage(Application.menuShadowBelow, drawX, shadowDown, 0);
      // lower-left corner
      g.drawImage(Application.menuShadowLowerLeft, x - MENU_SHADOW_SIZE, shadowDown, 0);
    } else {
      // menu lower corners
      paintMenuOutlinedCorners(g, x, x + width - 1, shadowDown, 1);
      if (isMainMenu) {
        Utils.fillRect(g, x + width - 4, shadowDown, 4, 4,
                     skin[3]);
        g.setColor(skin[20]);
        g.drawLine(x + width - 4, shadowDown + 4, x + width + 1,
                   shadowDown + 4);
      }
    }
  }

  /**
   * This method paints the left edge of the drop-shadowed menu window.
   */
  private void paintMenuLeft(Graphics g, int shadowUp, int shadowH) {
    // The left shadow sits MENU_SHADOW_SIZE px outside the window; without alpha, a one-pixel
    // outline is drawn just left of x.
    if (Utils.haveGoodAlphaBlending) {
      // left shadow
      for (int drawY = shadowUp; drawY < shadowUp + shadowH; drawY++)
        g.drawImage(Application.menuShadowLeft, x - MENU_SHADOW_SIZE, drawY, 0);
    } else {
      g.setColor(skin[20]);
      g.drawLine(x - 1, shadowUp, x - 1, shadowUp
                 + shadowH - 1);
    }
  }

  /*
   * Draws rounded corners: an outline from (x1, y) to (x2, y), with lines
   * that get shorter towards the corners, each one 'stepY' further away,
   * and the same shape filled with the menu background.
   */
  private void paintMenuOutlinedCorners(Graphics g, int x1, int x2, int y,
                                        int stepY) {
    // stepY of -1 draws upward and +1 downward. The outline insets are 0, 0, 1, 2, 4 px per row,
    // and the fill rows are inset 1, 1, 2, 4, so the fill stays inside the outline.
    int y0 = y;
    g.setColor(skin[20]);
    g.drawLine(x1, y, x2, y);
    y += stepY;
    g.drawLine(x1, y, x2, y);
    y += stepY;
    g.drawLine(x1 + 1, y, x2 - 1, y);
    y += stepY;
    g.drawLine(x1 + 2, y, x2 - 2, y);
    y += stepY;
    g.drawLine(x1 + 4, y, x2 - 4, y);
    y = y0;
    g.setColor(skin[3]);
    g.drawLine(x1 + 1, y, x2 - 1, y);
    y += stepY;
    g.drawLine(x1 + 1, y, x2 - 1, y);
    y += stepY;
    g.drawLine(x1 + 2, y, x2 - 2, y);
    y += stepY;
    g.drawLine(x1 + 4, y, x2 - 4, y);
  }

  // A main menu is a top-level menu that is not opened at the cursor:
  private boolean isMainMenu() {
    // A menu whose parent is not a menu and whose document is not code 123, the cursor-placed
    // kind.
    return !parentWindow.isType(WINDOW_TYPE_MENU) && document != null
           && Utils.decodeInternalURL(document.url) != 123;
  }

  private int getVScrollTop(boolean isInput) {
    if (isInput) {
      // The thumb top is proportional to scroll progress. Example: doc 1000, view 200, thumb 40,
      // yb 400 → 400 * 160 / 800 = 80. The Math.max guards against division by zero when the
      // document fits.
      return inputCompletionY + 1 + ((inputScrollPos < 0) ? 0 :
        (inputCompletionsHeight - getVScrollHeight(true)) * inputScrollPos /
        (inputUrls.size() - inputNumLines));
    }
    else
      return yb * (getContentHeight() - getVScrollHeight(isInput)) /
             Math.max(
            Math.max(document.getScaledHeight(), getContentHeight()) -
            getContentHeight(), 1);
  }

  private int getVScrollHeight(boolean isInput) {
    // Thumb length is view squared over document height, at least 5 px, or an eighth of the track
    // on touch devices so that it can be grabbed. Example: 200 * 200 / 1000 = 40.
    if (isInput)
      // touch devices get a bigger minimum size so the bar can be dragged
      return Math.max(inputCompletionsHeight *
               inputNumLines / inputUrls.size(), Utils.hasPointerEvents ? Math.max(inputCompletionsHeight >> 3, 5) : 5);
    else
      return Math.max(getContentHeight() * getContentHeight() /
               Math.max(document.getScaledHeight(), getContentHeight()), Utils.hasPointerEvents ? Math.max(getContentHeight() >> 3, 5) : 5);
  }

  // like getVScrollTop/Height, but for horizontal scrollbar
  private int getHScrollLeft() {
    // Horizontal version of getVScrollTop() using xb and the scaled width. The thumb minimum here
    // is a fixed 5 px, even on touch devices.
    return xb * (getContentWidth() - getHScrollWidth()) /
           Math.max(Math.max(document.getScaledWidth(), getContentWidth()) -
                    getContentWidth(), 1);
  }

  private int getHScrollWidth() {
    return Math.max(getContentWidth() * getContentWidth() /
                    Math.max(document.getScaledWidth(), getContentWidth()), 5);
  }

  private void paintScrollBars(Graphics g) {
    // vertical scroll bar on the right:
    Utils.pushClip(g, x, y, width, height);
    int cWidth = getContentWidth(), cHeight = getContentHeight();

    if (cWidth != width) {
      g.setColor(skin[17]);
      g.drawLine(x + cWidth, y, x + cWidth, y + cHeight - 1);
      g.setColor(skin[22]);
      g.drawLine(x + cWidth + 1, y, x + cWidth + 1, y + cHeight);
      g.setColor(skin[23]);
      g.drawLine(x + cWidth + 2, y, x + cWidth + 2, y + cHeight + 1);
      g.setColor(skin[24]);
      g.drawLine(x + cWidth + 3, y, x + cWidth + 3, y + cHeight + 2);
      Utils.fillRect(g, x + cWidth + 4, y, scrollBarThickness - 4, cHeight + 4,
                     skin[25]);
      paintScrollBarActive(g, x + cWidth, y + getVScrollTop(false),
                           scrollBarThickness - 1, getVScrollHeight(false), false);
    }

    // and horizontal: bottom:
    if (cHeight != height) {
      g.setColor(skin[17]);
      g.drawLine(x, y + cHeight, x + cWidth, y + cHeight);
      g.drawLine(x, y + height - 1, x + width, y + height - 1);
      g.setColor(skin[22]);
      g.drawLine(x, y + cHeight + 1, x + cWidth + 1, y + cHeight + 1);
      g.setColor(skin[23]);
      g.drawLine(x, y + cHeight + 2, x + cWidth + 2, y + cHeight + 2);
      g.setColor(skin[24]);
      g.drawLine(x, y + cHeight + 3, x + cWidth + 3, y + cHeight + 3);
      Utils.fillRect(g, x, y + cHeight + 4, width - 1, scrollBarThickness - 5,
                     skin[25]);
      paintScrollBarActive(g, x + getHScrollLeft(), y + cHeight,
                           getHScrollWidth(), scrollBarThickness - 1, true);
    }
    Utils.popClip(g);
  }

  /**
   * Paints the movable part of a scroll bar into the given bounding box.
   */
  private void paintScrollBarActive(Graphics g, int left, int top, int width,
                                    int height, boolean horizontal) {
    // Draws a light highlight on the top and left, fills the body, then edges it with the outline
    // colour across the bar's direction.
    g.setColor(skin[18]);
    g.drawLine(left + 2, top + 1, left + width, top + 1);
    g.drawLine(left + 1, top + 1, left + 1, top + height - 1);
    Utils.fillRect(g, left + 2, top + 2, width - 1, height - 2,
                   skin[19]);
    g.setColor(skin[17]);
    if (horizontal) {
      g.setColor(skin[17]);
      g.drawLine(left, top, left, top + height);
      g.drawLine(left + width, top, left + width, top + height);
    } else {
      g.drawLine(left + 1, top, left + width, top);
      g.drawLine(left + 1, top + height, left + width, top +
                 height);
    }
  }

  // darkens the back buffer
  void dim() {
    // don't do this when the back buffer hasn't been initialized yet
    if (backBuffer == null || dimmed) return;
    // Draws a translucent black layer over the buffer once. The dimmed flag stops a second call
    // from darkening it again.
    Utils.fillRectAlpha(backBuffer.getGraphics(), 0, 0, backBuffer.getWidth(),
                        backBuffer.getHeight(), 0x21000000, false);
    dimmed = true;
  }

  void unDim() {
    // Dimming cannot be removed from the pixels, so the buffer is fully repainted instead.
    if (!dimmed) return;
    // triggers a repaint of the back buffer
    fullRepaint = true;
    dimmed = false;
  }

  void reDim() {
    // The flag is cleared first because dim() returns early while it is set.
    if (dimmed) {
      // dim again after the back buffer has been repainted
      dimmed = false;
      dim();
    }
  }

  void paint(Graphics g) {
    log("paint", "Window.paint()");
    // Menus draw their background and shadow first. Input windows draw their whole field and list
    // here. Other windows show white until the document reaches state 4, then paint it through the
    // back buffer or directly.
    switch (windowType) {
    case WINDOW_TYPE_MENU:
      paintShadowedWindow(g);
      break;
    default:
      break;
    }
    if (windowType == WINDOW_TYPE_INPUT) {
      int yCurrent = y + yBounce;

      // The caret blink task is started at the first paint, not in the constructor.
      if (inputBlinkTask == null) {
        // this task will make the caret blink
        inputBlinkTask = new Task(33);
        inputBlinkTask.inputWindow = this;
        Browser.app.timer.schedule(inputBlinkTask, 100L, 100L);
      }
      // Fields not over code 65 get a gradient toolbar with the headline shadow below it. Over
      // code 65 the background is flat.
      if (parentWindow.document != null &&
          Utils.decodeInternalURL(parentWindow.document.url) != 65) {
        // vertical gradient for toolbar
        Utils.fillRectGradient(g, x, yCurrent, width, inputFieldHeight + 10, skin[59], skin[60]);

        if (Browser.app.headlineShadow != null) {
          Utils.pushClip(g, x, yCurrent, width, height);
          g.drawImage(Browser.app.headlineShadow, x, yCurrent + inputFieldHeight + 9, 0);
          Utils.popClip(g);
        }
      } else {
        // no gradient on the start page
        Utils.fillRect(g, x, yCurrent, width, inputFieldHeight + 9, skin[61]);
      }

      // the rect in which to type the URL in:
      Utils.fillRect(g, x + 3, yCurrent + 5, inputFieldWidth + 4,
                     inputFieldHeight, skin[16]);
      g.setColor(skin[7]);
      g.drawLine(x + 4, yCurrent + 5, x + 5 + inputFieldWidth, yCurrent + 5);
      g.drawLine(x + 4, yCurrent + 4 + inputFieldHeight, x + 5 +
                 inputFieldWidth, yCurrent + 4 + inputFieldHeight);
      g.drawLine(x + 3, yCurrent + 5, x + 3, yCurrent + 4 +
                 inputFieldHeight);
      g.drawLine(x + 6 + inputFieldWidth, yCurrent + 5, x + 6 +
                 inputFieldWidth, yCurrent + 4 + inputFieldHeight);
      // draw relief
      g.setColor(skin[4]);
      g.drawLine(x + 4, yCurrent + 6, x + 3 + inputFieldWidth + 2, yCurrent + 6);
      g.setColor(skin[5]);
      g.drawLine(x + 4, yCurrent + 7, x + 3 + inputFieldWidth + 2, yCurrent + 7);
      g.setColor(skin[6]);
      g.drawLine(x + 4, yCurrent + 8, x + 3 + inputFieldWidth + 2, yCurrent + 8);

      // The icon is centred vertically. A completion's icon is also centred horizontally on the
      // default icon's width, so the text start does not move.
      int shiftYIcon = Math.max(0,
                                (inputFieldHeight - inputSelectedFavIcon.getHeight()) /
                                2 + 1);
      int shiftXIcon = (inputDefaultFavIcon.getWidth() -
                        inputSelectedFavIcon.getWidth()) / 2;
      if (inputShowFavIcon) {
        if (inputSelectedFavIcon == inputDefaultFavIcon) {
          g.drawImage(inputSelectedFavIcon, x + 6, yCurrent + 5 +
                      shiftYIcon, 20);
        } else {
          g.drawImage(inputSelectedFavIcon, x + 6 + shiftXIcon,
                      yCurrent + 5 + shiftYIcon, 20);
        }
      }

      // A pending multitap char is shown highlighted at the caret in place of the caret line.
      if (inputPendingChar != -1) {
        g.setColor(skin[62]);
        g.fillRect(x + 3 + inputFieldPadLeft + inputPaintOffset +
                   inputCaretPixelPos,
                   yCurrent + 8, inputPendingCharWidth + 2, inputFontHeight);

        char[] oneCharBuffer = new char[1];
        oneCharBuffer[0] = (char) inputPendingChar;
        g.setColor(0xff000000);
        Utils.drawChars(g, /* Font.PLAIN */ 0, oneCharBuffer, 0, 1, x + 4
                        + inputFieldPadLeft + inputPaintOffset + inputCaretPixelPos, yCurrent + 8,
                        20);
      } else if (!inputBlankCaret && !inputSelectAll && inputCurrentSelection == -1) {

        // the caret
        g.setColor(skin[63]);
        g.drawLine(x + 4 + inputFieldPadLeft + inputPaintOffset +
                   inputCaretPixelPos, yCurrent + 8, x + 4 + inputFieldPadLeft
                   + inputPaintOffset + inputCaretPixelPos, yCurrent + 7
                   + inputFontHeight);
      }

      // the text:
      Utils.pushClip(g, x + 4 + inputFieldPadLeft, yCurrent + 6, inputFieldWidth -
                     inputFieldPadLeft + 2, inputRowHeight + 2);
      g.setColor(0xff000000);
      // While a char is pending, the text is split at the caret and the tail is shifted right by
      // the pending char's width.
      if (inputPendingCharWidth > 0 && inputCaretPos < inputUrlChars.length) {
        Utils.drawChars(g, /* Font.PLAIN */ 0, inputUrlChars, 0, inputCaretPos, x +
                        4 + inputFieldPadLeft + inputPaintOffset, yCurrent + 8,
                        20);
        Utils.drawChars(g, /* Font.PLAIN */ 0, inputUrlChars, inputCaretPos,
                        inputUrlChars.length - inputCaretPos, x + 4 +
                        inputFieldPadLeft + inputPaintOffset + inputCaretPixelPos +
                        inputPendingCharWidth, yCurrent + 8, 20);
      } else {
        if (inputSelectAll) {
          Utils.fillRect(g, x + 4 + inputFieldPadLeft + inputPaintOffset,
                         yCurrent + 8, inputUrlWidth, inputFontHeight + 1,
                         skin[64]);
          g.setColor(0xff000000);
        }
        Utils.drawChars(g, /* Font.PLAIN */ 0, inputUrlChars, 0,
                        inputUrlChars.length, x + 4 + inputFieldPadLeft
                        + inputPaintOffset, yCurrent + 8, 20);
      }

      // possible auto-completion:
      if (inputPendingChar == -1 && inputCurrentSelection >= 0 &&
          inputCurrentSelection < inputUrls.size() -
                         (inputType == INPUT_TYPE_SEARCH ? 1 : 2)) {
        String completion = ((String) inputUrls.elementAt(inputCurrentSelection));
        int start = Utils.indexOfIgnoreCase(completion, inputString, 0);
        if (start != -1) {
          int completeWidth = Utils.getStringWidth(/* Font.PLAIN */ 0,
                                                   completion.substring(start + inputBuffer.length()));
          Utils.fillRect(g, x + 4 + inputFieldPadLeft + inputPaintOffset +
                       inputUrlWidth, yCurrent + 8, completeWidth,
                       inputFontHeight + 1, skin[64]);
          g.setColor(0xff000000);
          Utils.drawString(g, /* Font.PLAIN */ 0,
                           completion.substring(start + inputBuffer.length()),
                           x + 4 + inputFieldPadLeft +
                           inputPaintOffset + inputUrlWidth, yCurrent + 8,
                           20);
        }
      }
      Utils.popClip(g);

      // ======= the list below the URL box: =========

      if (inputUrls.size() > 0) {

        // the panel:
        Utils.fillRect(g, x + 3, yCurrent + inputCompletionY + 1, width - 7,
                     inputCompletionsHeight - 1, skin[16]);
        g.setColor(skin[7]);
        g.drawRect(x + 3, yCurrent + inputCompletionY, width - 7,
                     inputCompletionsHeight);

        // the drop shadow:
        if (Utils.haveGoodAlphaBlending) {
          int shadowX = x + 3, shadowY = yCurrent + inputCompletionY;
          int shadowXRight = x + width - 3;
          int shadowYBottom = shadowY + inputCompletionsHeight + 1;
          g.drawImage(Application.inputBoxShadowUpperRight, shadowXRight, shadowY, 0);
          for (int i = shadowY + 4; i < shadowYBottom; i++)
            g.drawImage(Application.inputBoxShadowRight, shadowXRight, i, 0);
          g.drawImage(Application.inputBoxShadowLowerRight, shadowXRight, shadowYBottom, 0);
          for (int i = shadowX; i < shadowXRight; i++)
            g.drawImage(Application.inputBoxShadowBelow, i, shadowYBottom, 0);
          g.drawImage(Application.inputBoxShadowLowerLeft, shadowX - 4, shadowYBottom, 0);
          for (int i = shadowY + 4; i < shadowYBottom; i++)
            g.drawImage(Application.inputBoxShadowLeft, shadowX - 4, i, 0);
          g.drawImage(Application.inputBoxShadowUpperLeft, shadowX - 4, shadowY, 0);
        }

        int scrollX = 0, scrollYTop = 0, scrollYBottom = 0, completionsWidth = width - 8;
        // The scroll bar takes room from the rows only when the entries exceed the visible lines.
        if (inputNumLines < inputUrls.size()) {
          completionsWidth -= scrollBarThickness;
          // the (vertical) scroll bar:
          scrollYTop = yCurrent + inputCompletionY + 1;
          scrollYBottom = scrollYTop + inputCompletionsHeight - 2;
          scrollX = x + contentWidth - 4;

          g.setColor(skin[17]);
          g.drawLine(scrollX, scrollYTop, scrollX, scrollYBottom);
          g.setColor(skin[22]);
          g.drawLine(scrollX + 1, scrollYTop, scrollX + 1, scrollYBottom);
          g.setColor(skin[23]);
          g.drawLine(scrollX + 2, scrollYTop, scrollX + 2, scrollYBottom);
          g.setColor(skin[24]);
          g.drawLine(scrollX + 3, scrollYTop, scrollX + 3, scrollYBottom);
          Utils.fillRect(g, scrollX + 4, scrollYTop, scrollBarThickness - 4,
                         inputCompletionsHeight - 1, skin[25]);
          paintScrollBarActive(g, scrollX, yCurrent + getVScrollTop(true),
                               scrollBarThickness - 1, getVScrollHeight(true) - 2, false);
        }

        int numLines = Math.min(inputNumLines, inputUrls.size());
        for (int i = 0; i < numLines; i++) {
          int yTop = yCurrent + inputCompletionY + 1 + i * inputRowHeight;
          int yBottom = yTop + inputRowHeight;
          int xLeft = x + 4;
          int xRight = xLeft + completionsWidth - 1;

          if (inputCurrentSelection == i + inputScrollPos) {
            // highlighted row
            g.setColor(skin[10]);
            g.drawLine(xLeft, yTop, xRight, yTop);
            Utils.fillRectGradient(g, xLeft, yTop + 1, completionsWidth, inputRowHeight - 1, skin[11],
                                   skin[12]);
            g.setColor(skin[13]);
            g.drawLine(xLeft, yBottom - 1, xRight, yBottom - 1);
            g.setColor(skin[14]);
            g.drawLine(xLeft, yBottom, xRight, yBottom);

            // invert the text colour on bright highlights
            int highlightColour = skin[34];
            if ((Application.skin[36] & 0xff) > 0x7f) {
              highlightColour = 0x00ffffff - (highlightColour & 0x00ffffff);
            }
            g.setColor(highlightColour);
          }
          else {
            // separator line below the row, except for the last one
            if (i + 1 < numLines) {
              g.setColor(skin[15]);
              g.drawLine(xLeft, yBottom, xRight, yBottom);
            }
            g.setColor(0xff000000);
          }

          String s;
          // shorten each URL only once, then store it
          if (inputUrlsShort.elementAt(i + inputScrollPos) == null) {
            s = Utils.shortenString(/* Font.PLAIN */ 0,
                                    (String) inputUrls.elementAt(i + inputScrollPos),
                                    completionsWidth - 1, "...");
            inputUrlsShort.setElementAt(s, i + inputScrollPos);
          } else
            s = (String) inputUrlsShort.elementAt(i + inputScrollPos);

          Utils.drawString(g, /* Font.PLAIN */ 0, s, x + 6,
                           yTop + (inputRowHeight - inputFontHeight) / 2, 20);
        }

      }
    }
    else if (document == null || document.state < 4){
        // Nothing is painted until state 4, and the window is white meanwhile.
        Utils.fillRect(g, x, y, width, height, 0xffffff);
    }
    else {
      log("sync", "Window.paint syncing on document");
      // Holding the document's monitor keeps other code that synchronizes on this Document from
      // running while it is painted.
      synchronized (document) {
        log("sync", "Window.paint got sync on document");
        // paint the document
        int dxb = document.getScaledScrollX() - xb;
        int dyb = document.getScaledScrollY() - yb;
        xb += dxb;
        yb += dyb;
        paintScrollBars(g);
        Utils.pushClip(g, x, y, getContentWidth(), getContentHeight());
        // An empty clip, such as a repaint of the soft key bar alone, skips the document entirely.
        if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
          if (backBuffer != null) {
            Graphics bufferGraphics = backBuffer.getGraphics();

            // The ring offsets are wrapped into range. Example: width 234, offset 10, dxb -30 →
            // -20 % 234 = -20, then +234 = 214.
            xBackBuffer = (xBackBuffer + dxb) % backBuffer.getWidth();
            if (xBackBuffer < 0)
              xBackBuffer += backBuffer.getWidth();
            yBackBuffer = (yBackBuffer + dyb) % backBuffer.getHeight();
            if (yBackBuffer < 0)
              yBackBuffer += backBuffer.getHeight();

            int cX1 = 0, cY1 = 0, cX = 0, cY = 0;
            // changing zoom requires a full repaint
            if (lastAction == 117) fullRepaint = true;
            // Strip repainting works only for a scroll along one axis whose other ring offset is
            // 0. Any other case falls back to a full repaint.
            if (!fullRepaint &&
                (dxb == 0 || dyb == 0) &&
                (dyb == 0 || xBackBuffer == 0) &&
                (dxb == 0 || yBackBuffer == 0)) {
              // scrolling in one direction only: repaint just the newly
              // uncovered strip plus the invalidated area of the document
              document.prepareInvalidatedArea(xAnim - xb, -yb);

              // The uncovered strip is at the far edge for a forward scroll and at the near edge
              // for a backward one. Example: height 300, dyb 20 → rows 280 to 299, full width.
              cX1 = dxb > 0 ? backBuffer.getWidth() - dxb: 0;
              cY1 = dyb > 0 ? backBuffer.getHeight() - dyb: 0;
              cX = dyb == 0 ? Math.abs(dxb) : backBuffer.getWidth();
              cY = dxb == 0 ? Math.abs(dyb) : backBuffer.getHeight();

              // cX is 0 only when nothing scrolled, so only the area the document invalidated is
              // redrawn.
              if (cX == 0) {
                // no scrolling: only paint the invalidated area
                cX1 = document.nx;
                cY1 = document.ny;
                cX = document.nw;
                cY = document.nh;
              } else if (document.nw > 0 && document.nh > 0 &&
                  Utils.intersects(document.nx, document.ny, document.nw, document.nh,
                                   0, 0, backBuffer.getWidth(), backBuffer.getHeight())) {
                if (document.nx < cX1) {
                  cX += cX1 - document.nx;
                  cX1 = document.nx;
                }
                cX = Math.max(cX1 + cX, document.nx + document.nw) - cX1;

                if (document.ny < cY1) {
                  cY += cY1 - document.ny;
                  cY1 = document.ny;
                }
                cY = Math.max(cY1 + cY,document.ny + document.nh) - cY1;
              }

              // nx and ny are where the ring buffer wraps in window coordinates. An area crossing
              // one of them is painted in two parts; one crossing both needs a full repaint.
              int nx = backBuffer.getWidth() - xBackBuffer;
              int ny = backBuffer.getHeight() - yBackBuffer;
              if (cX1 < nx && cX1 + cX > nx) {
                // the area wraps around horizontally in the ring buffer
                if (cY1 < ny && cY1 + cY > ny) {
                  // both, vertical and horizontal, wrap around
                  fullRepaint = true;
                } else {
                  paintDocument(bufferGraphics, cX1, cY1, nx - cX1, cY);
                  paintDocument(bufferGraphics, nx, cY1, cX - nx + cX1, cY);
                }
              } else if (cY1 < ny && cY1 + cY > ny) {
                // the area wraps around vertically
                paintDocument(bufferGraphics, cX1, cY1, cX, ny - cY1);
                paintDocument(bufferGraphics, cX1, ny, cX, cY - ny + cY1);
              } else
                paintDocument(bufferGraphics, cX1, cY1, cX, cY);
            } else
              fullRepaint = true;

            if (fullRepaint) {
              fullRepaint = false;
              // After a full repaint the ring offset is set from the slide offset, and the clip
              // leaves out the area uncovered by the slide.
              if (xAnim > 0)
                xBackBuffer = backBuffer.getWidth() - xAnim;
              else
                xBackBuffer = -xAnim;
              yBackBuffer = 0;
              bufferGraphics.setClip(Math.max(0, -xAnim), 0, Math.min(backBuffer.getWidth(),
                  backBuffer.getWidth() - xAnim), backBuffer.getHeight());
              log("backbuffer", "" + bufferGraphics.getClipX() + ""
                  + bufferGraphics.getClipY() + "" + bufferGraphics.getClipWidth()
                  + "" + bufferGraphics.getClipHeight() + "" + dxb
                  + "" + dyb + "" + xBackBuffer
                  + "" + yBackBuffer + "" + xAnim
                  + "" + cX1 + "" + cY1 + ""
                  + cX + "" + cY + "" + document.nx
                  + "" + document.ny + "" + document.nw
                  + "" + document.nh);
              Utils.fillRect(bufferGraphics, 0, 0, backBuffer.getWidth(), backBuffer
                  .getHeight(), 0xffffff);
              document.paint(bufferGraphics, -xb,-yb);
              // re-instate dimming after the repaint
              reDim();
            }
            // draw the back buffer; care for one wrap-around
            if (xBackBuffer != 0) {
              g.drawImage(backBuffer, x - xBackBuffer, y, 20);
              Utils.pushClip(g, x + backBuffer.getWidth() -
                           xBackBuffer, y, xBackBuffer, getContentHeight());
              g.drawImage(backBuffer, x + backBuffer.getWidth() -
                          xBackBuffer, y, 20);
              Utils.popClip(g);
              if (Utils.debug("backbuffer")) {
                g.setColor(0xff0000);
                g.drawLine(x + backBuffer.getWidth() - xBackBuffer,
                           y, x + backBuffer.getWidth() -
                           xBackBuffer, y + height);
              }
            } else {
              g.drawImage(backBuffer, x, y - yBackBuffer, 20);
              Utils.pushClip(g, x, y + backBuffer.getHeight() -
                           yBackBuffer, getContentWidth(), yBackBuffer);
              g.drawImage(backBuffer, x, y + backBuffer.getHeight() -
                          yBackBuffer, 20);
              Utils.popClip(g);
              if (Utils.debug("backbuffer")) {
                g.setColor(0xff0000);
                g.drawLine(x, y + backBuffer.getHeight() -
                           yBackBuffer, x + width, y + backBuffer.getHeight() -
                           yBackBuffer);
              }
            }
          } else {
            // Without a back buffer there is no slide. The document is painted straight onto a
            // white background, or onto a translucent (or rounded when blending is absent) panel
            // for overlays.
            xAnim = 0;
            if (isType(WINDOW_TYPE_NORMAL) || isType(WINDOW_TYPE_DIALOG))
              Utils.fillRect(g, g.getClipX(), g.getClipY(), g.getClipWidth(),
                             g.getClipHeight(), 0xffffff);
            if (isType(WINDOW_TYPE_OVERLAY)) {
              if (Utils.haveAlphaBlending)
                Utils.fillRectAlpha(g, x, y, getContentWidth(),
                                    height, 0xd9ffffff & skin[42], true);
              else
                Utils.fillRoundRect(g, x, y, getContentWidth(), height, skin[43]);
            }
            document.paint(g, x - xb, y - yb);
            reDim();
          }
          // Post-paint drawing uses the slid and scrolled origin, so it moves with the page.
          document.postPaint(g, x + xAnim - xb, y - yb);
        } else {
          // a paint that misses the page (the soft key bar alone) leaves its scroll and slide to
          // the next one, which moves the back buffer
          xb -= dxb;
          yb -= dyb;
        }
        Utils.popClip(g);
      }
      log("sync", "Window.paint releases document sync");
    }

  }

  void paintDocument(Graphics g, int cX1, int cY1, int cX, int cY) {
    // Maps a window-relative area into ring buffer coordinates. Parts starting past the buffer
    // edge are wrapped and cut to the space before the ring offset, so only pixels belonging to
    // this frame are overwritten.
    if (cX1 < 0) {
      cX += cX1; cX1 = 0;
    }
    if (cY1 < 0) {
      cY += cY1; cY1 = 0;
    }
    // map the area into the ring buffer
    int x1 = cX1 + xBackBuffer, y1 = cY1 + yBackBuffer;
    int xBackBuffer1 = xBackBuffer, yBackBuffer1 = yBackBuffer;
    if (x1 >= backBuffer.getWidth()) {
      x1 -= backBuffer.getWidth(); xBackBuffer1 -= backBuffer.getWidth();
      // if the following is negative, we don't paint anything
      cX = Math.min(x1 + cX, xBackBuffer) - x1;
    }
    if (y1 >= backBuffer.getHeight()) {
      y1 -= backBuffer.getHeight(); yBackBuffer1 -= backBuffer.getHeight();
      // if the following is negative, we don't paint anything
      cY = Math.min(y1 + cY, yBackBuffer) - y1;
    }

    // The clip starts no further left than -xAnim, which keeps the strip from drawing into the
    // area still uncovered by the slide.
    int clipX = Math.max(x1, -xAnim);
    g.setClip(clipX, y1, cX, cY);

    if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
      log("backbuffer",
          "" +
          g.getClipX() + "" +
          g.getClipY() + "" +
          g.getClipWidth() + "" +
          g.getClipHeight() + "" +
          xBackBuffer + "" +
          yBackBuffer + "" +
          xAnim + "" +
          clipX + "" +
          y1 + "" +
          cX + "" +
          cY + "" +
          document.nx + "" +
          document.ny + "" +
          document.nw + "" +
          document.nh + "" +
          xb + "" +
          yb);
      Utils.fillRect(g, 0, 0, backBuffer.getWidth(),
                   backBuffer.getHeight(), 0xffffff);
      // The document is painted with the ring offset, slide and scroll added, so its pixels land
      // where the wrapped blit in paint() expects them.
      document.paint(g, xAnim + xBackBuffer1 - xb, yBackBuffer1 - yb);
      if (Utils.debug("backbuffer")) {
        g.setColor(0x00ff00);
        g.drawRect(g.getClipX(), g.getClipY(), g.getClipWidth() - 1, g
                   .getClipHeight() - 1);
      }
      // The dimming is added to freshly painted strips so that they match the rest of a dimmed
      // buffer.
      if (dimmed)
        Utils.fillRectAlpha(g, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(),
                          0x21000000, false);

    }
  }

  void paintCursor(Graphics g) {
    // The cursor is clipped to the content area, so it does not draw over the scroll bars.
    Utils.pushClip(g, x, y, getContentWidth(), getContentHeight());
    document.paintCursor(g, x, y);
  }

  static int getInputMethod() {
    // Automatic key maps apply only while the user's selection is native and native input is not
    // forced by landscape orientation. Any other user selection gives native input.
    boolean nativeInputInLandscapeOrientation =
        Utils.useNativeInputInLandscape && Application.systemWidth > Application.systemHeight;
    if (Utils.inputMethodUserSelection == INPUT_NATIVE)
      return nativeInputInLandscapeOrientation ? INPUT_NATIVE : Utils.inputMethodAuto;
    else
      return INPUT_NATIVE;

  }

  // sets the current key maps according to the given input method
  static void initInputMethod() {
    // Synchronized on the application, so key handling on that lock never sees a half-replaced
    // currentKeyMap.
    synchronized (Browser.app) {
      log("input", "initInputMethod(): Using method " + getInputMethod());

      switch (getInputMethod()) {
        case INPUT_NONE:
          currentKeyMap = loadKeyMap(KEY_MAPPING_NONE);
          break;

        case INPUT_MULTITAP_GENERIC:
          currentKeyMap = loadKeyMap(KEY_MAPPING_MULTITAP_GENERIC);
          break;

        case INPUT_MULTITAP_SONYERICSSON:
          currentKeyMap = loadKeyMap(KEY_MAPPING_MULTITAP);
          break;

        case INPUT_MULTITAP_NOKIA:
          currentKeyMap = loadKeyMap(KEY_MAPPING_MULTITAP_NOKIA);
          break;

        case INPUT_MULTITAP_MOTOROLA:
          currentKeyMap = loadKeyMap(KEY_MAPPING_MULTITAP_MOTOROLA);
          break;

        case INPUT_MULTITAP_IDEN:
          currentKeyMap = loadKeyMap(KEY_MAPPING_MULTITAP_IDEN);
          break;

        case INPUT_MULTITAP_SIEMENS:
          currentKeyMap = loadKeyMap(KEY_MAPPING_MULTITAP_SIEMENS);
          break;

        case INPUT_MULTITAP_SAMSUNG:
          currentKeyMap = loadKeyMap(KEY_MAPPING_MULTITAP_SAMSUNG);
          break;

        case INPUT_MULTITAP_SPRINT:
          currentKeyMap = loadKeyMap(KEY_MAPPING_MULTITAP_SPRINT);
          break;

        case INPUT_QWERTY:
          currentKeyMap = loadKeyMap(KEY_MAPPING_QWERTY);
          break;

        case INPUT_QWERTY_HALF:
          currentKeyMap = loadKeyMap(KEY_MAPPING_HALF_QWERTY);
          break;

        case INPUT_QWERTY_HALF_BB:
          currentKeyMap = loadKeyMap(KEY_MAPPING_BLACKBERRY);
          break;

        case INPUT_QWERTY_PALM:
          currentKeyMap = loadKeyMap(KEY_MAPPING_QWERTY_PALM);
          break;

        default:
          // native input: no key map
          currentKeyMap = null;
      }
    }
  }

  static char[][] loadKeyMap(String keyMapTemplate)
  {
    // Builds a key map as char[][]: row 0 holds the flag char, and every later row holds a key
    // code followed by the characters it cycles through.
    return loadKeyMap(keyMapTemplate, null);
  }
  private static char[][] loadKeyMap(String keyMapTemplate, char[][] base)
  {
    char[][] keyMap;
    if(base == null)
    {
      // the first char of the template selects the base mapping
      char type = keyMapTemplate.charAt(0);
      switch(type)
      {
      case INPUT_USE_LATIN_1_TEMPLATE:
        base = loadKeyMap(KEY_MAPPING_MULTITAP_SWEDISH);
        break;
      case INPUT_DISABLE_QWERTY_FALLBACK:
      {
        base = new char[1][1];
        base[0][0] = INPUT_USE_LATIN_1_TEMPLATE; 
        break;
      }
      case 3:
      {
        base = new char[25][];
        base[0] = new char[1];
        base[0][0] = INPUT_USE_LATIN_1_TEMPLATE;

        String arrayAsString ="";
        arrayAsString = arrayAsString + arrayAsString.toLowerCase();
        for(int k = 1; k <= 24; ++k)
        {
          base[k] = new char[3];
          base[k][0]=  base[k][1] = arrayAsString.charAt((k - 1) * 2);
          base[k][2] = arrayAsString.charAt((k - 1) * 2 + 1);
        }
        break;
      }
      default:
      {
        base = new char[1][1];
        break;
      }
      }
      log("input", "" + (int)type + " with " +
          (base.length - 1) + " mappings");
    }

    // the second char is the number of additional mappings
    char extraMappings = keyMapTemplate.charAt(1);
    // The extra mappings come after the base rows, so in getChar(), which searches from the end,
    // they win over base rows for the same key.
    keyMap = new char[extraMappings + base.length][];
    for(int k = 0; k < base.length; ++k)
      keyMap[k] = base[k];
    log("input", "" + (int)extraMappings +" additional mappings"); 
    // each mapping is stored as its length followed by the key and its characters
    int j = 2;
    for(int i = 0; i < extraMappings; ++i)
    {
      // Each stored length is one less than the row length. Example: length char 2 followed by key
      // K and 'a', 'b' gives the row {K, 'a', 'b'}.
      int mappingLength = ((int)(keyMapTemplate.charAt(j++))) + 1;
      keyMap[base.length + i] = new char[mappingLength];
      keyMapTemplate.getChars(j, j + mappingLength, keyMap[base.length + i], 0);
      j +=mappingLength;
    }

    return keyMap;
  }



  // pretty print a keyMap
  static void printKeyMap(
      char[][] keyMap)
  {
    // A debugging aid: prints each row's key code and its characters, and marks missing rows.
    for (int i = 0; i < keyMap.length; ++i)
    {
      if(keyMap[i] != null)
      {
        System.out.print("[" + (int) (keyMap[i][0]) + "]: ");
        for (int j = 1; j < keyMap[i].length; ++j)
          System.out.print(keyMap[i][j]);
        System.out.println();
      }
      else
      {
        System.out.println("BROKEN MAPPING");
      }
    }
  }




  // return the correct character from currentKeyMap for a multi-tap/input
  // event. Handles multi-tap characters correctly relative to inputPendingChar
  static int getChar(int gameKeyCode, int inputPendingChar, boolean longEvent) {
    // Finds the last row for the key. A long press returns the row's last char; a press while one
    // of the row's chars is pending returns the next char, wrapping to the first. Example: {K, a,
    // b, c}: pending b → c, pending c → a.
    if (currentKeyMap != null) {
      // we go backwards, so that the mappings added last win:
      for (int i = currentKeyMap.length - 1; i > 0; --i) {
        if (currentKeyMap[i][0] == (char) gameKeyCode) {
          int lastIndex = currentKeyMap[i].length - 1;
          // long-tap events just trigger the last character
          if(longEvent && lastIndex > 1)
            return currentKeyMap[i][lastIndex];
          for (int j = 1; j < lastIndex && inputPendingChar != -1; ++j)
            if (currentKeyMap[i][j] == (char) inputPendingChar)
              return currentKeyMap[i][j + 1];
          if (lastIndex > 0)
            return currentKeyMap[i][1];
          else
            return -1;
        }
      }

      // nothing found in mappings: (a) pass through latin-1 characters if the
      // key map allows it, (b) otherwise accept the key if its name is the
      // character itself or "space"
      if (((currentKeyMap[0][0] & INPUT_USE_LATIN_1_TEMPLATE) != 0) &&
          (gameKeyCode == 8 || gameKeyCode >= 32 && gameKeyCode <= 255)) {
        return gameKeyCode;
      } else if (((currentKeyMap[0][0] & INPUT_DISABLE_QWERTY_FALLBACK) == 0) &&
                 gameKeyCode >= 32) {
        try {
          String name = Browser.app.getKeyName(gameKeyCode);
          if ((name.length() == 1 && Character.toLowerCase(name.charAt(0)) == Character
                .toLowerCase((char) gameKeyCode))
              || (gameKeyCode == 32 && name.toLowerCase().equals("space")))
            return gameKeyCode;
        } catch (Throwable e) {
          return -1;
        }
      }

      return -1;
    }
    return -1;
  }

  // checks if the given key has multiple possible characters
  boolean isMultitap(int gameKeyCode) {
    // Throws if no key map is loaded. Multitap means the row has more than one character after the
    // key code.
    for (int i = currentKeyMap.length - 1; i > 0; --i) {
      if (currentKeyMap[i][0] == (char) gameKeyCode)
        return currentKeyMap[i].length > 2;
    }
    return false;
  }

  // key handling of the input window: text editing, multitap input and
  // navigation in the completion list
  void performInputKeyAction(int keyCode, int keyRepeatCount) {
    // Multitap timing comes first: a pending char is committed unless the same key came within
    // 1000 ms. Then the key edits the buffer, moves the caret or selection, or submits. Last, the
    // completion list and the derived fields are rebuilt and the timing is recorded. Without a key
    // map nothing happens, and soft keys are left to the commands.
    log("input", "keycode: " + keyCode);


    if (currentKeyMap == null) {
      log("input",
          "performInputKeyAction called without a loaded keymap!");
    } else if (keyCode != Application.KEY_SOFT1 && keyCode != Application.KEY_SOFT2) {
      // On generic multitap, the symbols key acts as key 1.
      if (keyCode == Application.KEY_SYMBOLS && Utils.inputMethodAuto == INPUT_MULTITAP_GENERIC) {
        keyCode = Canvas.KEY_NUM1;
      }
      
      boolean pendingCharAvailable = (inputPendingChar != -1) &&
                                     (inputLastKeyPressed == keyCode) &&
                                     ((System.currentTimeMillis() - inputLastKeyTime) < 1000) ;
      // whether to update the completion list after the keypress has been
      // processed
      boolean updateList = true;
      // has a pending char been appended to the buffer?
      boolean doTimeout = false;
      // A different key, or a pause, commits the pending char before this key is handled.
      // doTimeout then makes arrow and fire keys only commit, and do nothing else.
      if (inputPendingChar != -1 && !pendingCharAvailable)
        doTimeout = processPendingChar(true);

      switch (keyCode) {
      case Application.KEY_DELETE:
        // With everything selected, delete clears the whole buffer. Otherwise it removes the char
        // before the caret, but only while no completion is selected or a char was just committed.
        if (inputSelectAll) {
          inputBuffer = new StringBuffer ();
        } else if ((doTimeout || inputCurrentSelection == -1) &&
                   inputBuffer.length() > 0 && inputCaretPos > 0)
          inputBuffer.deleteCharAt(--inputCaretPos);

        inputCurrentSelection = -1;
        break;

      case Application.KEY_FIRE:
        if (inputBlinkTask != null)
          inputBlinkTask.cancel();
        inputBlinkTask = null;

        if (doTimeout)
          break;
        // The last item opens the platform text box for search and form fields, and the URL box
        // for others, each with the current text.
        if (inputCurrentSelection != -1 && inputCurrentSelection == inputUrls.size() - 1) {
          if (inputType == INPUT_TYPE_SEARCH || inputType == INPUT_TYPE_FORM) {
            // the last item in the list opens the native text box
            Application.openTextBox(null, inputString, 0,
                                    parentWindow.document.lastFormFocusText != null &&
                                    parentWindow.document.lastFormFocusText.length() > 0);
          } 
          else {
            Browser.app.openURLBox(inputString);
          }
        } else {
          Browser.app.closeWindow(this);
          // Search uses the selected earlier search, or the typed text, which is then remembered.
          // Form fields post the text. Both return without the URL handling below.
          if (inputType == INPUT_TYPE_SEARCH) {
            String searchString;
            if (inputCurrentSelection != -1)
              searchString = ((String) inputUrls.elementAt(inputCurrentSelection));
            else {
              searchString = inputString;
              Application.updateEnteredSearches(searchString);
            }
            parentWindow.document.formValueChanged(searchString, false);
            break;
          } else if (inputType == INPUT_TYPE_FORM) {
            parentWindow.document.formValueChanged(inputString, false);
            break;
          } else if(inputType == INPUT_TYPE_URL) {
            parentWindow.document.formValues.put(parentWindow.document.lastFormName, inputString);
          }

          String target;
          if (inputCurrentSelection !=  -1 && inputUrls.size() != 0) {
            // The second-to-last item is the search item: in a URL field it posts the text to the
            // parent's form, and elsewhere it opens the first search engine.
            if (inputCurrentSelection == inputUrls.size() - 2) {
              // search item selected
              log("input", "searching for '" + inputString + "'");
              if (inputType == INPUT_TYPE_URL) {
                 parentWindow.document.formValueChanged(inputString, false);
              } else {
                String searchEngine = (String)Utils.getEntry(Utils.searchEngines, 0)[0];
                Browser.app.openSearch(searchEngine, inputString);
              }
              target = inputString;
            } else {
              // a site from the input url list selected
              String enteredUrl = (String) inputUrls.elementAt(inputCurrentSelection);
              Browser.app.openUserEnteredURL(enteredUrl);
               
              target = enteredUrl;
            }
          } else {
            // "go" selected
            Browser.app.openUserEnteredURL(inputString);
            target = inputString;
          }
          Document d = parentWindow.document;

          // remember the input on the start page
          if(target != null && Utils.decodeInternalURL(d.url) == 65) d.formValues.put("", target);
        }
        updateList = false;
        break;

      case Canvas.UP:
        if (doTimeout)
          break;
        // Up from no selection wraps to the last item. The list is rebuilt only when it is empty,
        // which keeps the selection.
        if (inputCurrentSelection < 0)
          inputCurrentSelection = inputUrls.size() - 1;
        else
          inputCurrentSelection--;
        updateList = inputUrls.size() == 0;
        break;

      case Canvas.LEFT:
        // Left takes over a selected completion before moving the caret one char back.
        if (inputCurrentSelection != -1 &&
           inputCurrentSelection < inputUrls.size() - (inputType == INPUT_TYPE_SEARCH ? 1 : 2)) {
          // take over the selected completion
          inputBuffer = new StringBuffer ((String) inputUrls.elementAt(inputCurrentSelection));
          inputCurrentSelection = -1;
        }
        inputCaretPos = Math.max(0, inputCaretPos - 1);
        break;

      case Canvas.RIGHT:
        // With everything selected, right and down only move the caret to the end, since
        // inputSelectAll is cleared afterwards.
        if (inputSelectAll)
          inputCaretPos = inputBuffer.length();
        else {
          if (doTimeout)
            break;
          // take over the selected completion
          if (inputCurrentSelection != -1 &&
              inputCurrentSelection < inputUrls.size() -
              (inputType == INPUT_TYPE_SEARCH ? 1 : 2)) {
            inputBuffer = new StringBuffer ((String) inputUrls.elementAt(inputCurrentSelection));
            inputCurrentSelection = -1;
            inputCaretPos = inputBuffer.length();
          } else
            inputCaretPos = Math.min(inputBuffer.length(), inputCaretPos + 1);
        }
        break;

      case Canvas.DOWN:
        if (doTimeout)
          break;
        if (inputSelectAll)
          inputCaretPos = inputBuffer.length();
        else if (inputCurrentSelection >= inputUrls.size() - 1)
          inputCurrentSelection = -1;
        else
          inputCurrentSelection++;
        updateList = inputUrls.size() == 0;
        break;

      default:
        int ch = getChar(keyCode, inputPendingChar, keyRepeatCount > 0);

        if (ch != -1) {
          if (inputSelectAll) {
            inputBuffer = new StringBuffer ();
          }
          // Backspace and delete chars edit the buffer under the same rules as the delete key.
          if (ch == 8 || ch == 127) {
            // backspace or delete
            if ((doTimeout || inputCurrentSelection == -1) &&
                inputBuffer.length() > 0 && inputCaretPos > 0) {
              inputBuffer.deleteCharAt(--inputCaretPos);
            }
            inputCurrentSelection = -1;
          } else {
            // A single-char key is committed at once. A multitap key stays pending, and the list
            // keeps its old state until the char is committed.
            inputPendingChar = (char) ch;
            if (!isMultitap(keyCode))
              doTimeout = processPendingChar(true);
            else
              updateList = false;
          
          }
        }
      }

      if (updateList) {
        updateCompletionList(doTimeout);
      }

      updateInputVariables();

      // Any handled key ends select-all, so it only affects the first key after the field opens.
      inputSelectAll = false;
      inputLastKeyTime = System.currentTimeMillis();
      inputLastKeyPressed = keyCode;
    }
  }

  /**
   * If there is a pending input character, insert it into the inputBuffer at
   * the caret position if forced or if sufficient time has passed since the
   * input. Call this before calling updateInputVariables().
   * 
   * @param force
   *          insert the character regardless of the elapsed time
   * @return whether a pending char was inserted
   */
  boolean processPendingChar(boolean force) {
    // Inserts at the caret and moves the caret past the char. Unforced calls wait until 1000 ms
    // have passed since the last key.
    if (inputPendingChar != -1 && (force ||
                                   System.currentTimeMillis() - inputLastKeyTime >= 1000)) {
      log("input", "Appending char: " + inputPendingChar + " "
          + ((char) inputPendingChar));

      inputBuffer.insert(inputCaretPos, (char)inputPendingChar);
      inputCaretPos++;
      inputPendingChar = -1;
      return true;
    }
    return false;
  }

  /**
   * Set the input buffer of the window with the given text.
   * 
   * @param newInput
   *          the new text
   * @param navigationAction
   *          if true, the buffer is cleared instead
   */
  void setInput(String newInput, boolean navigationAction) {
      // Used for menu actions and clearing. A normal call rebuilds the completion list and puts
      // the caret at the end; a navigation call empties the buffer and, because it is empty,
      // leaves select-all off.
      if (navigationAction) {
        newInput = "";
      }
      inputBuffer = new StringBuffer (newInput);
      if (!navigationAction) {
        updateCompletionList(true);
        inputCaretPos = inputBuffer.length();
      } else {
        inputSelectAll = inputBuffer.length() > 0;
      }
      updateInputVariables();
  }

  /**
   * updateInputVariables() takes the inputBuffer from the key press etc. and
   * updates all the rest of the input variables as necessary
   */
  void updateInputVariables() {
    // The caret is clamped before the widths are measured, because the caret pixel position
    // depends on it, and the scroll offsets depend on the widths.
    inputString = inputBuffer.toString();
    inputUrlChars = new char[inputBuffer.length()];
    inputBuffer.getChars(0, inputBuffer.length(), inputUrlChars, 0);

    // the order of modifications in this method is important!

    inputCaretPos = Math.min(inputCaretPos, inputBuffer.length());
    inputUrlWidth = Utils.getStringWidth(/* Font.PLAIN */0, inputString);
    inputPendingCharWidth = (inputPendingChar == -1) ? 0 :
                            Utils.getCharWidth(/* Font.PLAIN */0, (char) inputPendingChar);
    inputCaretPixelPos = Utils.getCharsWidth(/* Font.PLAIN */0, inputUrlChars, 0,
                                             inputCaretPos);

    inputCompletionY = inputFieldHeight + 4;
    // Rows that fit below the field: example height 280, field 22 → list at 26, (280 - 26 - 7) /
    // 17 = 14 rows.
    inputMaxNumLines = (height - inputCompletionY - 7) / inputRowHeight;
    inputNumLines = Math.min(inputMaxNumLines, inputUrls.size());
    inputCompletionsHeight = 2 + inputNumLines * (inputRowHeight);

    // the icon of the selected completion, or the default icon
    byte[] favIconStored = (inputCurrentSelection >= 0 &&
                     inputCurrentSelection < inputUrls.size() - 1) ?
                     (byte[])inputFavIcons.elementAt(inputCurrentSelection) : null;
    if (favIconStored == null) {
      inputSelectedFavIcon = inputDefaultFavIcon;
    } else {
      log("input", "Decoding icon for: " + ((String) inputUrls.elementAt(inputCurrentSelection)));
      inputSelectedFavIcon = Utils.scaleAndCacheFavicon(favIconStored,favIconStored);
    }

    // recompute the layout of the input field:
    inputFieldWidth = width - 10;
    inputFieldPadLeft = (inputShowFavIcon ? inputDefaultFavIcon.getWidth() +
          5 : 2);
    inputFieldPadRight = Math.max(Utils.getCharWidth(/* Font.PLAIN */0, 'M'),
                                  inputFieldWidth / 10) + 2;
    // Keeps the caret and the pending char inside the field, then stops the text end from leaving
    // empty room. Example: field 200, pads 20 + 12, text 300, caret 300: offset goes to -132.
    inputPaintOffset = Utils.clamp(inputPaintOffset, -inputCaretPixelPos,
                inputFieldWidth - inputFieldPadLeft - inputFieldPadRight -
                inputCaretPixelPos - inputPendingCharWidth);
    inputPaintOffset = Math.max(inputPaintOffset, Math.min(0,
                inputFieldWidth - inputFieldPadLeft - inputFieldPadRight - inputUrlWidth));
    // make sure that the selection is visible:

    inputScrollPos = Utils.clamp(inputScrollPos,
             inputCurrentSelection - inputNumLines + 1,
             Utils.clamp(inputCurrentSelection, 0, inputUrls.size() - inputNumLines));
  }

  /**
   * @param resetSelection
   *          whether the selection and the scroll position of the list are
   *          reset
   */
  void updateCompletionList(boolean resetSelection) {
    // Rebuilds the lists from scratch on every call. Search fields get matching earlier searches.
    // URL fields without spaces get matches from entered URLs, history, speed dials and bookmarks,
    // plus a search item. Every field ends with the insert-symbol item.
    inputUrls = new Vector();
    inputFavIcons = new Vector();

    String currentInput = new String (inputBuffer);
    if (inputBuffer.length() > 0) {
      if (inputType != INPUT_TYPE_URL_STARTPAGE && inputType != INPUT_TYPE_URL) {
        if (inputType == INPUT_TYPE_SEARCH) {
          // previously entered searches
          for (int i = 0 ; i < Application.enteredSearches.size() && i < INPUT_MAX_COMPLETIONS ; ++i) {
            if (Utils.startsWithIgnoreCase((String) Application.enteredSearches.elementAt(i), currentInput, 0)) {
              inputUrls.addElement(Application.enteredSearches.elementAt(i));
              inputFavIcons.addElement(null);
            }
          }
        }
      } else {
        if (currentInput.indexOf(' ') < 0) {
          // include entered URLs, the history, speed dials and bookmarks:
          updateCompletionListHelper(currentInput, Application.enteredURLs);
          updateCompletionListHelper(currentInput, Application.pageHistory);
          updateCompletionListHelper(currentInput, Utils.speedDials);
          updateCompletionListHelper(currentInput, Utils.bookmarks);

          if ((inputBuffer.length() == 1 && inputBuffer.charAt(0) == 'w')) {
            inputUrls.insertElementAt("", 0);
            inputFavIcons.insertElementAt(null, 0);
          }

          // offer the known TLDs after a trailing dot
          int dot = currentInput.indexOf('.'), www = currentInput.indexOf("");
          // After a trailing dot, the TLDs from the comma-separated list are put in front as input
          // plus TLD. Only TLDs followed by a comma are offered.
          if (Utils.tlds.length() > 0 && inputBuffer.charAt(inputBuffer.length() - 1) == '.' &&
              (dot != inputBuffer.length() - 1 || dot < 3 || (www == -1) || (www == dot - 4)) &&
              (currentInput.indexOf('/', dot) == -1) && (currentInput.indexOf(' ') == -1)) {
            int tldStart = 0, nextComma;
            while ((nextComma = Utils.tlds.indexOf(',', tldStart)) != -1) {
              inputUrls.insertElementAt(currentInput + Utils.tlds.substring(tldStart, nextComma), 0);
              inputFavIcons.insertElementAt(null, 0);
              tldStart = nextComma + 1;
            }
          }
        }

        inputUrls.addElement(Utils.getString(Utils.STR_ID_SEARCH_FOR, inputBuffer.toString()));
        inputFavIcons.addElement(Utils.getEntry(Utils.searchEngines, 0)[2]);
      }
    }
    inputUrls.addElement(Utils.getString(Utils.STR_ID_INSERT_SYMBOL));
    inputFavIcons.addElement(null);

    if (inputUrls.size() == 0) {
      inputCurrentSelection = -1;
      inputScrollPos = 0;
    } else if (resetSelection) {
      // The first item is preselected only with more than two items, or exactly two when the input
      // has a space. Otherwise the caret stays in the field.
      inputCurrentSelection = (inputUrls.size() > 2 || (inputUrls.size() == 2
                                && currentInput.indexOf(' ') >= 0)) ? 0 : -1;
      inputScrollPos = 0;
    }
    inputUrlsShort = new Vector();
    // Resets the shortened-string cache to one null per entry, to match the new list.
    inputUrlsShort.setSize(inputUrls.size());
  }

  private void updateCompletionListHelper(String currentInput, Vector matchIn) {
    String currentURL;
    Object icon = null;
    // Entered URLs are plain strings. Other lists hold entries whose field 0 is the URL and field
    // 2 the icon. Empty input matches every non-empty URL.
    for (int i = 0; i < matchIn.size(); i++) {
      if (matchIn == Application.enteredURLs) {
        currentURL = (String) matchIn.elementAt(i);
      } else {
        currentURL = (String) Utils.getEntry(matchIn, i)[0];
        icon = Utils.getEntry(matchIn, i)[2];
      }
      if ((Utils.matchURL(currentURL, currentInput) != -1 || currentInput
          .length() == 0)
          && !currentURL.equals("")) {

        // strip a leading http://
        int firstChar = 0, lastCharOffset = 0;
        if (Utils.startsWithIgnoreCase(currentURL,"http://", firstChar)) {
          firstChar += "http://".length();
        }

        // remove a slash from the end of the URL if there is nothing more than
        // the domain
        if (currentURL.charAt(currentURL.length() - 1) == '/') {
          int hOfs = currentURL.indexOf("://"), nextSlash;
          nextSlash = currentURL.indexOf('/', (hOfs ==
                                               -1) ? firstChar : (hOfs + 3));
          if (nextSlash == currentURL.length() - 1)
            lastCharOffset++;
        }

        lexicalInsert(currentURL.substring(firstChar, currentURL.length() -
                                           lastCharOffset), inputUrls, icon, inputFavIcons);

      }
      // Only one element is dropped per scanned entry, which keeps the list at
      // INPUT_MAX_COMPLETIONS + 1 at most.
      if(inputUrls.size() > INPUT_MAX_COMPLETIONS) {
        // drop the last element if the list got too long
        inputUrls.removeElementAt(inputUrls.size() - 1);
        inputFavIcons.removeElementAt(inputFavIcons.size() - 1);
      }
    }
  }

  // inserts the URL in sorted order, ignoring the protocol; duplicates are skipped
  private void lexicalInsert(String newURL, Vector urls, Object newfavicon, Vector favicons) {
    int protocolEnd = newURL.indexOf("://");
    String newHost = (protocolEnd == -1) ? newURL : newURL.substring(protocolEnd + 3);

    for (int i = 0; i < urls.size(); i++) {
      String currentURL = (String) urls.elementAt(i);
      int protocol = currentURL.indexOf("://");
      String currentHost = (protocol == -1) ? currentURL : currentURL.substring(protocol + 3);

      int comparison = newURL.compareTo(currentURL);
      int hostComparison = newHost.compareTo(currentHost);

      if (comparison == 0)
        return;
      else if (hostComparison < 0 || hostComparison == 0 && ((
          comparison < 0 && (protocol != -1)) || protocolEnd == -1)) {
        urls.insertElementAt(newURL, i);
        favicons.insertElementAt(newfavicon, i);
        return;
      }
    }
    urls.addElement(newURL);
    favicons.addElement(newfavicon);
  }

  static void log(String topic, String message) {
    // These three helpers only forward to Utils.log.
    Utils.log(topic, message);
  }

  static void log(String message) {
    Utils.log(message);
  }

  static void log(Throwable t, String message) {
    Utils.log(t, message);
  }
}
