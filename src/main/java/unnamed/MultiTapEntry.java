/*
 * Runs a non-game front-end scene as a state machine: update advances timed work, paint draws the
 * current state, handleKeys routes input, and setState does each state's entry setup such as soft
 * keys and messages. After init, state 1 loads images step by step and then switches to the
 * requested state, which defaults to 7, the main menu. Menu choices lead to a name prompt,
 * confirmation messages, popups or a resource screen, or to state 2, which asks the engine for the
 * scene held in nextScene and nextArg. State 6 plays a timed sprite animation through phase. State
 * 11 builds a name of up to eight characters by multi-tap, and handleKeys, update and paint all
 * share cursor, pending, lastKey, charIndex and idleTime.
 */
package unnamed;

final class MultiTapEntry extends Scene {
    /**
     * Current state number; every change goes through setState so that the entry setup for the new
     * state runs.
     */
    private int state;
    /**
     * Step of the loading sequence in state 1; init resets it to 0.
     */
    private int initStep;
    /**
     * Scene id passed to requestScene when state 2 is entered; startGame sets it to 2.
     */
    private int nextScene;
    /**
     * Argument for requestScene, -1 until startGame sets it to 4.
     */
    private int nextArg;
    /**
     * State entered once loading finishes; init turns -1 into 7.
     */
    private int returnState;
    /**
     * Engine list of menu item codes; handleKeys reads the selection from index 2 and the item
     * codes from index 5 onward.
     */
    private short[] menuList;
    /**
     * Sub-step of state 6: 0 waits, 1 animates, 2 waits for a key, 3 leaves to the menu.
     */
    private int phase;
    /**
     * Milliseconds spent in the current phase; setPhase resets it.
     */
    private int elapsed;
    private SpriteSlot animation;
    /**
     * Insertion point in the name, from 0 up to 8; commitPending never moves it past 8.
     */
    private int cursor;
    /**
     * Position in keyChars[lastKey] of the character shown at the cursor.
     */
    private int charIndex;
    /**
     * True while the character at the cursor can still be changed by pressing the same key again.
     */
    private boolean pending;
    /**
     * keyChars row of the pending character, or -1 so that the next press always starts a new
     * character.
     */
    private int lastKey;
    /**
     * Milliseconds since the last multi-tap press; at 1250 the pending character is committed.
     */
    private int idleTime;

    /**
     * Rows are indexed by the digit that handleKeys derives from the key bit: letters first and
     * the key's own digit last, so repeated presses cycle through them and wrap. For example, key
     * 2 gives A, B, C, 2, A.
     */
    private static final char[][] keyChars = {
        {'1'},                   // col 0: key 1
        {'A', 'B', 'C', '2'},    // col 1: key 2 (ABC)
        {'D', 'E', 'F', '3'},    // col 2: key 3 (DEF)
        {'G', 'H', 'I', '4'},    // col 3: key 4 (GHI)
        {'J', 'K', 'L', '5'},    // col 4: key 5 (JKL)
        {'M', 'N', 'O', '6'},    // col 5: key 6 (MNO)
        {'P', 'Q', 'R', 'S', '7'}, // col 6: key 7 (PQRS)
        {'T', 'U', 'V', '8'},    // col 7: key 8 (TUV)
        {'W', 'X', 'Y', 'Z', '9'}, // col 8: key 9 (WXYZ)
        {'0'},                   // col 9: key 0
    };

    public MultiTapEntry(GameEngine e) {
        super(e);
        nextScene = 0;
        nextArg = -1;
        state = 0;
    }

    public final boolean isGame() {
        return false;
    }

    /**
     * returnState -1 means the main menu. The animation slot is created only once and is kept
     * across later calls.
     */
    public final void init(int returnState) {
        setState(1);
        GameEngine.unloadImages(4, -1);
        if (returnState == -1) {
            returnState = 7;
        }
        this.returnState = returnState;
        initStep = 0;
        phase = 0;
        if (animation == null) {
            animation = new SpriteSlot();
        }
        resetScene();
    }

    public final void pause() {
    }

    /**
     * Frees the images and the ImageUtil caches held by this scene.
     */
    public final void destroy() {
        GameEngine.unloadImages(772, -1);
        ImageUtil.releaseAll();
    }

    public final void update(int dt) {
        GameEngine e = engine;
        switch (state) {
            case 1: // loading
                switch (initStep) {
                    // First loading step: builds the menu so that menuList exists before any state
                    // can draw or read it, then starts image loading.
                    case 0: {
                        menuList = new short[15];
                        buildMenu();
                        ImageUtil.setMode(2);
                        initStep++;
                        e.resetImageLoading();
                        break;
                    }
                    case 1: {
                        // Called once per update until loadImageStep reports that the group is
                        // done, which spreads loading over many frames.
                        if (e.loadImageStep(4)) {
                            initStep++;
                        }
                        break;
                    }
                    case 2: {
                        setState(returnState);
                        break;
                    }
                }
                break;

            case 6: {
                SpriteSlot p = animation;
                elapsed += dt;
                // Phase 0 shows a still sprite for 3000 ms, then points the animation at
                // targetSprite. If the sprite changes, frame starts at the last frame when reverse
                // flag 8 is set and at 0 otherwise. If it stays the same, an out-of-range frame is
                // brought back inside.
                if (phase == 0 && elapsed >= 3000) {
                    short sprite = targetSprite;
                    if (p.spriteId != sprite) {
                        p.spriteId = sprite;
                        if ((p.flags & 8) != 0) {
                            p.frame = SpriteData.getFrameCount(p.spriteId) - 1;
                        } else {
                            p.frame = 0;
                        }
                        p.frameTime = 0;
                    } else if (p.frame >= SpriteData.getFrameCount(p.spriteId)) {
                        p.frame = 0;
                    } else if (p.frame < 0) {
                        p.frame = SpriteData.getFrameCount(p.spriteId) - 1;
                    }
                    // Flags 3 set bits 1 and 2 and clear reverse (8) and loop (4), so playback
                    // runs forward once.
                    p.flags = 3;
                    setPhase(1);
                } else if (phase == 1) {
                    if ((p.flags & 2) != 0) {
                        p.frameTime += dt;
                        // The entry for a frame acts as its duration. For example, with frameTime
                        // 120 and entry 100, 20 ms carry over and frame moves on by one. At most
                        // one frame is advanced per update.
                        if (p.frameTime > SpriteData.getEntry(p.spriteId, p.frame)) {
                            if ((p.flags & 8) != 0) {
                                p.frameTime -= SpriteData.getEntry(p.spriteId, p.frame);
                                if (p.frameTime < 0) {
                                    p.frameTime = 0;
                                }
                                p.frame = p.frame - 1;
                                // Reverse play: at frame 0 it wraps to the last frame when
                                // looping; otherwise it stops at 0 and clears bit 2.
                                if (p.frame <= 0) {
                                    if ((p.flags & 4) != 0) {
                                        p.frame = SpriteData.getFrameCount(p.spriteId) - 1;
                                    } else {
                                        p.frame = 0;
                                        p.flags &= -3;
                                    }
                                }
                            } else {
                                p.frameTime -= SpriteData.getEntry(p.spriteId, p.frame);
                                if (p.frameTime < 0) {
                                    p.frameTime = 0;
                                }
                                p.frame = p.frame + 1;
                                // Forward play: past the last frame it wraps to 0 when looping;
                                // otherwise it holds the last frame and clears bit 2, which ends
                                // playback.
                                if (p.frame >= SpriteData.getFrameCount(p.spriteId)) {
                                    if ((p.flags & 4) != 0) {
                                        p.frame = 0;
                                    } else {
                                        p.frame = SpriteData.getFrameCount(p.spriteId) - 1;
                                        p.flags &= -3;
                                    }
                                }
                            }
                        }
                    }
                    // Once bit 2 is clear the animation is over, and phase 2 waits for a key.
                    if ((p.flags & 2) == 0) {
                        setPhase(2);
                    }
                }
                break;
            }

            case 9: { // resources loading
                Resources res = e.getResources();
                // Calls load while the resources report ready; the first update where they don't
                // turns buffering back off and returns to the menu.
                if (res.isReady()) {
                    res.load();
                } else {
                    e.setBuffered(false);
                    setState(7);
                }
                break;
            }

            case 11: { // multi-tap text entry
                idleTime += dt;
                // A pending character is committed after 1250 ms without a press, so the next
                // press of the same key starts a new character instead of cycling.
                if (pending && idleTime >= 1250) {
                    commitPending();
                }
                break;
            }
        }
    }

    public final void paint(Graphics2 g) {
        // An open popup hides the state's own drawing, but soft keys are still drawn below unless
        // state is 9.
        if (isPopupOpen()) {
            fillScreen(g, 0x4d);
            drawPopup(g);
        } else {
            switch (state) {
                case 1:
                    drawLoadingScreen(g);
                    break;

                case 5:
                    fillScreen(g, 0x4d);
                    drawMessageBox(g, 512);
                    break;

                case 6: {
                    GameEngine e = engine;
                    switch (phase) {
                        case 0: {
                            fillScreen(g, 0);
                            SpriteData.drawSprite(g, 0x51, 0, 64, 0x50);
                            break;
                        }
                        case 1: {
                            fillScreen(g, 0x01);
                            animation.draw(g);
                            break;
                        }
                        case 2: {
                            SpriteData.getNthPoint(point, 0x52, 0, 0);
                            animation.draw(g);
                            // Text is placed vertically by the first point of sprite 0x52, read
                            // into the inherited point array.
                            e.drawString(8, 64 + point[0], 128, 3);
                            break;
                        }
                    }
                    break;
                }

                case 7:
                    fillScreen(g, 0x4d);
                    drawMenuList(g, menuList);
                    break;

                case 9:
                    engine.getResources().draw(g);
                    break;

                case 10:
                case 11: {
                    fillScreen(g, 0x4d);
                    GameEngine e = engine;
                    SpriteData.setColor(g, 0x4c);
                    g.fillRoundRect(25, 32, 76, 96);
                    SpriteData.setColor(g, 0x05);
                    g.drawRoundRect(26, 33, 75, 7);
                    SpriteData.setColor(g, 0x45);
                    g.drawRoundRect(26, 33, 75, 3);
                    SpriteData.drawSprite(g, e.getPlayerSprite((byte)0), 0, 64, 0x50);
                    e.drawString(0xcd, 64, 34, 0x11);
                    // State 11 shows the name being typed with an underline cursor; state 10 shows
                    // two sprites and a prompt instead.
                    if (state == 11) {
                        TextBuffer name = e.getNameText();
                        e.layoutMessage(206, 0, 76);
                        e.drawLayout(64, 86, 17);
                        SpriteData.setColor(g, 0x01);
                        g.drawRoundRect(46, 115, 35, 9);
                        e.drawText(name, 48, 0x75, 20);
                        int cur = cursor;
                        // Cursor 8 means the name is full, so no underline is drawn.
                        if (cur == 8) {
                            cur = -1;
                        }
                        if (cur != -1) {
                            int cursorX = 48;
                            int cursorW = 3;
                            // The underline starts after the first cur characters and spans the
                            // character under it, or 3 pixels at the end of the name. For example,
                            // with "AB" and cursor 2 it starts at 48 plus the width of "AB".
                            if (name != null) {
                                cursorX = 48 + ImageUtil.textWidth(name, 0, cur);
                                if (cur != e.getNameLength()) {
                                    cursorW = ImageUtil.textWidth(name, cur, 1);
                                }
                            }
                            SpriteData.setColor(g, 0x00);
                            g.drawRoundRect(cursorX, 0x7a, cursorW, 1);
                        }
                    } else {
                        SpriteData.drawSprite(g, 1, 0, 52, 68);
                        SpriteData.drawSprite(g, 2, 0, 76, 68);
                        e.layoutMessage(240, 0, 76);
                        e.drawLayout(64, 86, 17);
                    }
                    break;
                }

                case 13:
                    drawMessageBox(g, 512);
                    break;

                case 14:
                    fillScreen(g, 0x4d);
                    drawMessageBox(g, 512);
                    break;
            }
        }
        if (state != 9) {
            engine.drawSoftKeys(g);
        }
    }

    public final void handleKeys(int keys, int softKey) {
        // Keys are ignored while loading, so the menu cannot be used before menuList is built.
        if (state == 1) {
            return;
        }

        if (isPopupOpen()) {
            processPopupKeys(keys, softKey);
            // Closing a popup re-enters the current state so that its soft keys and setup are
            // restored.
            if (!isPopupOpen()) {
                setState(state);
            }
        } else {
            GameEngine e = engine;
            switch (state) {
                case 5:
                    // The first check runs with inputLocked set. Both branches end in state 6, and
                    // the first one toggles audio first.
                    inputLocked = true;
                    if (isKeyAction(keys, softKey, 0x1020, 0x20)) {
                        e.toggleAudio();
                        setState(6);
                    }
                    inputLocked = false;
                    if (isKeyAction(keys, softKey, 0, 0x40)) {
                        setState(6);
                    }
                    break;

                case 6:
                    // Only phase 2, after the animation has stopped, accepts the key that leaves
                    // to the menu.
                    if (phase == 2 && isKeyAction(keys, softKey, 0x1020, 0)) {
                        setPhase(3);
                    }
                    break;

                case 7: { // main menu
                    if (isKeyAction(keys, softKey, 0x1020, 0x10)) {
                        // Item codes start at index 5, so selection 0 reads menuList[5]. The codes
                        // match those added by buildMenu.
                        int idx = 5 + menuList[2];
                        switch (menuList[idx]) {
                            case 0x12:
                                setState(0x0a);
                                break;
                            case 0x13:
                                startGame();
                                break;
                            case 0x14: // reset save
                                setState(0x0d);
                                break;
                            case 0x15:
                                setPopup(0);
                                break;
                            case 0x16:
                                setPopup(1);
                                break;
                            case 0x17:
                                setPopup(2);
                                break;
                            case 0x18:
                                setState(9);
                                break;
                            case 0x0e:
                                setState(0x0e);
                                break;
                        }
                    } else if (isKeyAction(keys, softKey, 0, 4)) {
                        // The 4 action leaves the app through state 3; any other input moves the
                        // selection.
                        setState(3);
                    } else {
                        e.updateList(menuList, keys);
                    }
                    break;
                }

                case 13:
                case 14:
                    if (isKeyAction(keys, softKey, 0, 0x20)) {
                        // Confirming in state 13 deletes the saved game, saves settings and
                        // rebuilds the menu, since its items depend on isNameSaved. Confirming in
                        // state 14 quits.
                        if (state == 0x0d) {
                            setState(0x0a);
                            GameEngine.deleteGame();
                            e.saveSettings();
                            buildMenu();
                        } else if (state == 0x0e) {
                            setState(3);
                        }
                    } else if (isKeyAction(keys, softKey, 0, 0x40) &&
                               (state == 0x0d || state == 0x0e)) {
                        setState(7);
                    }
                    break;

                case 10: { // name prompt
                    if (isKeyAction(keys, softKey, 0x1020, 2)) {
                        setState(0x0b);
                    } else if (isKeyAction(keys, softKey, 0, 4)) {
                        setState(7);
                    } else if (isKeyAction(keys, softKey, 0x18050, 0)) {
                        e.toggleTheme();
                    }
                    break;
                }

                case 11: { // multi-tap text entry
                    int digit;
                    // Only a single key bit maps to a digit. Bit 0 gives row 9 (key 0) and bit n
                    // gives row n-1 (key n), so 4 (bit 2) picks the ABC row. Combined bits fall to
                    // -1 and are ignored.
                    if (isKeyAction(keys, softKey, 0x3ff, 0)) {
                        switch (keys) {
                            case 1:   digit = 9; break;
                            case 2:   digit = 0; break;
                            case 4:   digit = 1; break;
                            case 8:   digit = 2; break;
                            case 16:  digit = 3; break;
                            case 32:  digit = 4; break;
                            case 64:  digit = 5; break;
                            case 128: digit = 6; break;
                            case 256: digit = 7; break;
                            case 512: digit = 8; break;
                            default:  digit = -1; break;
                        }
                        if (digit != -1) {
                            // Clears the digit key bits once they are used, so a held key is not
                            // read again as a new press.
                            e.clearFlags(0x3ff);
                            char[] chars = keyChars[digit];
                            // The same key while pending cycles the character in place: for key 2
                            // pressed twice, 'A' is replaced by 'B' and the idle timer restarts.
                            if (pending && digit == lastKey) {
                                idleTime = 0;
                                charIndex = (charIndex + 1) % chars.length;
                                e.setNameChar(cursor, chars[charIndex]);
                            } else {
                                // A different key first commits the pending character, which moves
                                // the cursor past it, then inserts the new key's first character
                                // there. Nothing is inserted once the name holds 8 characters.
                                commitPending();
                                if (e.getNameLength() != 8) {
                                    e.insertNameChar(cursor, chars[0]);
                                    pending = true;
                                    idleTime = 0;
                                    lastKey = digit;
                                    charIndex = 0;
                                }
                            }
                            // The second soft key is offered only when the name is non-empty,
                            // matching the check that blocks startGame on an empty name.
                            e.setSoftKeys(4, e.getNameLength() != 0 ? 2 : 0);
                        }
                    } else if (isKeyAction(keys, softKey, 0x1000, 2)) {
                        if (e.getNameLength() != 0) {
                            startGame();
                        }
                    } else if (isKeyAction(keys, softKey, 0x88000, 0)) {
                        // Committing first puts the cursor after a pending character, so backspace
                        // removes the character just typed. At cursor 0 nothing is deleted.
                        commitPending();
                        if (cursor > 0) {
                            cursor--;
                            e.deleteNameChar(cursor);
                        }
                        e.setSoftKeys(4, e.getNameLength() != 0 ? 2 : 0);
                    } else if (isKeyAction(keys, softKey, 0, 4)) {
                        setState(10);
                    }
                    break;
                }
            }
        }
    }

    private void setState(int newState) {
        GameEngine e = engine;
        state = newState;
        // Each state change starts by clearing keys and soft-key mode before the new state's own
        // setup.
        e.clearKeys();
        e.clearSoftKeyMode();
        switch (newState) {
            case 1:
                e.setSoftKeys(0, 0);
                break;

            case 2:
                // Hands control to another scene using the values set by startGame.
                e.requestScene(nextScene, nextArg);
                break;

            case 3: // exit
                GameEngine.quit();
                break;

            case 5:
                showMessage(0x22);
                e.setSoftKeys(0x40, 0x20);
                break;

            case 6:
                e.setSoftKeys(0, 0);
                break;

            case 7: // main menu
                GameEngine.unloadImages(2, 0);
                e.setSoftKeys(0, 0x10);
                break;

            case 9:
                e.setBuffered(true);
                e.getResources().loadResource("mnu");
                break;

            case 10: // name prompt
                e.clearNameSaved();
                e.setSoftKeys(4, 2);
                break;

            case 11: // multi-tap text entry
                // Entry into text entry clears the name and puts the cursor at the end of the
                // now-cleared text, with no character pending.
                e.clearName();
                e.setSoftKeys(4, 0);
                pending = false;
                cursor = e.getNameText().length();
                idleTime = 0;
                lastKey = -1;
                charIndex = 0;
                break;

            case 13: // reset save
                showMessage(0x25);
                e.setSoftKeys(0x40, 0x20);
                break;

            case 14:
                showMessage(0x1c);
                e.setSoftKeys(0x40, 0x20);
                break;
        }
    }

    private void startGame() {
        nextScene = 2;
        nextArg = 4;
        setState(2);
    }

    private void buildMenu() {
        // Rebuilds the list from scratch: with a saved name it offers items 0x14 and 0x13,
        // otherwise 0x12; 0x18 appears only when the resources report soft keys. The fixed items
        // follow, and the selection resets to the first entry.
        GameEngine.initList(menuList, -1);
        if (engine.isNameSaved()) {
            GameEngine.addListItem(menuList, 0x14);
            GameEngine.addListItem(menuList, 0x13);
        } else {
            GameEngine.addListItem(menuList, 0x12);
        }
        if (engine.getResources().hasSoftKeys()) {
            GameEngine.addListItem(menuList, 0x18);
        }
        GameEngine.addListItem(menuList, 0x15);
        GameEngine.addListItem(menuList, 0x16);
        GameEngine.addListItem(menuList, 0x17);
        GameEngine.addListItem(menuList, 0x0e);
        menuList[2] = 0;
    }

    private void setPhase(int p) {
        phase = p;
        elapsed = 0;
        // Phase 3 is not animated; it ends the sequence at once by switching to the menu.
        if (p == 3) {
            setState(7);
        }
    }

    /**
     * Fixes the pending character and advances the cursor past it, capped at 8 to match the
     * eight-character name limit; with nothing pending it does nothing.
     */
    private void commitPending() {
        if (pending) {
            pending = false;
            if (cursor < 8) {
                cursor++;
            }
            lastKey = -1;
        }
    }
}
