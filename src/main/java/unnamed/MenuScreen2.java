/*
 * Runs the in-game menu on a 240 by 320 screen: eight tabs across the top open panels for intro
 * entries, the party, equipment, inventory, skill upgrades, achievements, system options and a
 * continue prompt, with settings, quit-confirm and sub-screen states beyond them. loadScreen must
 * run before the other methods, loading layouts, images, per-member card animations and intro
 * entries; unload frees them. Each frame, update rebuilds the shared item list when the tab
 * changes, and paintScreen draws every panel at points stored in frames of one shared layout
 * animation. handleKey sends actions to the tab bar or to the current state's handler, which
 * change equipment, items, skills, gold and sound.
 */
package unnamed;

import Engine.Midlet;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All panels share one cursor model. scrollOffset and cursorIndex address list rows, equipSlot and
 * selectedSlot pick a sub-tab or party member, and atTopLevel plus actionMode decide which of
 * these the keys move. These fields carry over between paintScreen, update and handleKey, so a
 * change made in one is seen by the others on the next frame.
 */
public final class MenuScreen2 extends BaseScreen {
    /**
     * Parsed intro rows, each a four-string array that loadScreen fills and the state-0 panel
     * lists; unload clears it again.
     */
    public Vector introEntries = new Vector();
    /**
     * Number of intro properties read by loadScreen; paintScreen compares it with the visible row
     * count to decide whether to show the lower scroll arrow.
     */
    public byte introCount = 0;
    // Screen state: 0=intro entries, 1=party, 2=equipment, 3=inventory, 4=upgrade, 5=achievements, 6=system menu,
    // 7=continue prompt, 12=sound settings, 13=quit confirmation, 14-17=sub screen
    public byte screenState = 0;
    /**
     * Centre of the 240 by 320 screen; every layout point taken from the shared animation frames
     * is an offset from here.
     */
    private int originX = 120; private int originY = 160;
    
    /**
     * selectedIndex is the highlighted tab, 0 to 7, and handleKey wraps it. selectedSlot is the
     * party member shown on the card. equipSlot means something different in each state: in
     * equipment it is the chosen slot row, or -1 while the cursor is still in the slot column; in
     * the inventory it is the sub-tab, 0 to 2; in achievements it is the category, 0 to 4.
     */
    public int selectedIndex = 1; private int selectedSlot = 0; private int equipSlot = 0;
    /**
     * scrollOffset is the first list row shown and cursorIndex is the cursor row inside the
     * visible window, so the highlighted entry is scrollOffset + cursorIndex. In the system menu,
     * scrollOffset alone holds the chosen row, 0 to 4. savedTrackId and savedLoopCount keep the
     * track that was playing when the menu opened, so the settings panel can restart it after
     * unmuting.
     */
    public int scrollOffset = 0; public int cursorIndex = 0; private int savedTrackId = 0; private int savedLoopCount = -1;
    /**
     * Holds a different item in each state. It is the highlighted equipment whose stats update
     * compares, the inventory item being used, or the skill picked for upgrade; in that last case
     * a non-null value switches state 4 from its list to the detail view.
     */
    private Item selectedEquipment = null;
    
    /**
     * mainAnimation is the shared layout: its frames supply the points and rectangles that every
     * panel is drawn at, and paintScreen and paintCard switch its frame as they go.
     * selectAnimation marks the chosen tab while atTopLevel is set; cursorAnimation marks the list
     * row otherwise.
     */
    private SpriteAnim mainAnimation = null; private SpriteAnim selectAnimation = null;
    /**
     * Card animations indexed by party position. loadScreen fills one slot per member, and
     * paintCard draws the slot for the member it is given.
     */
    private SpriteAnim cursorAnimation = null; private SpriteAnim[] itemAnimations = new SpriteAnim[3];
    private Image hpBarImage = null; private Image mpBarImage = null;
    private Image iconImage = null; private Image statIcon = null;
    private Image digitSheet = null; private Image rankSheet = null;
    private Image expBarImage = null; private Image moreImage = null;
    private Image arrowImage = null; private Image slotSheet = null;
    /**
     * itemList is rebuilt for whichever tab or sub-tab is open, and both paintScreen and handleKey
     * read it. textScroll and descScroll are vertical pixel offsets for the wrapped description
     * panels. They are kept separate so the achievement description and reward panels scroll on
     * their own.
     */
    private Vector itemList = null; private int textScroll = 0; private int descScroll = 0;
    private Image subBarImage = null; private Image subBoardImage = null;
    /**
     * Drawn in this order on the system menu. handleKey maps the same index, held in scrollOffset,
     * to save, load, settings, help and quit-confirm.
     */
    private final String[] mainMenuLabels = {"Lưu trữ", "Đọc dữ liệu", "Cài đặt", "Trợ giúp", "Thoát"};
    /**
     * True while keys move the tab bar; false once a tab has been entered and keys go to the
     * screenState handler.
     */
    public boolean atTopLevel = true;
    // Dirty flag — set when selectedIndex changes
    private boolean needsRefresh = true;
    /**
     * cursorMarks holds one comparison mark per card stat; update fills it while state 2 has an
     * item highlighted. actionMode tells the inventory panel whether the item list (true) or the
     * sub-tab row (false) has focus. States 2 and 4 set it true, so paintCard shows the
     * member-switch arrows there.
     */
    private String[] cursorMarks; private boolean actionMode = false;
    /**
     * Cell sizes set once the images load: the arrow sheet is split into four cells across and the
     * tab sheet into eight.
     */
    private int cellWidth = 0; private int cellHeight = 0; private int slotWidth = 0; private int slotHeight = 0;
    /**
     * Static, so the arrow pulse phase is shared by every card drawn in a frame and advances once
     * per card drawn.
     */
    private static boolean pulseUp = false; private static int pulseOffset = 0;

    public MenuScreen2() {
    }

    /**
     * Resets the menu to the party tab with the tab bar focused and records the current track so
     * later volume changes can resume it. Everything is loaded inside one try, so a failure at any
     * step silently ends loading and leaves the fields after that step unset.
     */
    public final void loadScreen() {
		try {        	
                    // screenState and selectedIndex both point at the party tab here, so the first
                    // paint matches what the first refresh in update produces.
                    savedTrackId = context.sound.trackId; savedLoopCount = context.sound.loopCount; screenState = 1;
                    selectedSlot = 0; selectedIndex = 1; actionMode = false; atTopLevel = true;
                    // The tab content is rebuilt for whichever tab is selected once loading ends.
                    needsRefresh = true;
                    mainAnimation = new SpriteAnim("/system/ani/4.sp2", "/system/ani/4");
                    selectAnimation = new SpriteAnim("/system/ani/1.sp2", "/system/ani/1");
                    cursorAnimation = new SpriteAnim("/system/ani/2.sp2", "/system/ani/2");
                    // Frame 0 is set before any paint so that the header offsets read in
                    // paintScreen come from the header frame.
                    mainAnimation.setFrame(0); hpBarImage = Image.createImage("/system/100.png");
                    mpBarImage = Image.createImage("/system/101.png"); digitSheet = Image.createImage("/system/102.png");
                    rankSheet = Image.createImage("/system/105.png"); statIcon = Image.createImage("/system/10.png");
                    iconImage = Image.createImage("/system/99.png"); Image.createImage("/system/106.png");
                    expBarImage = Image.createImage("/system/108.png"); moreImage = Image.createImage("/system/107.png");
                    arrowImage = Image.createImage("/system/13.png"); slotSheet = Image.createImage("/system/seico.png");
                    subBarImage = Image.createImage("/system/subar.png"); subBoardImage = Image.createImage("/system/suboard.png");
                    // Example: a 64 px wide arrow sheet gives 16 px cells, and a 240 px wide tab
                    // sheet gives 30 px cells.
                    cellWidth = arrowImage.getWidth() / 4; cellHeight = arrowImage.getHeight();
                    slotWidth = slotSheet.getWidth() / 8; slotHeight = slotSheet.getHeight();
                    // One card animation is loaded per party member into a three-element array, so
                    // the party must not exceed three. The file names are built from each member's
                    // sprite name.
                    for(int loopIdx = 0; loopIdx < context.game.party.size(); loopIdx++) {
                        // Example: a sprite name of k loads /system/ani/3_k.sp2, with
                        // /system/ani/3_k as the second argument.
                        String sampleName = ((Combatant)context.game.party.elementAt(loopIdx)).spriteName;
			itemAnimations[loopIdx] = new SpriteAnim((new StringBuffer("/system/ani/3_")).append(sampleName).append(".sp2").toString(),
                            (new StringBuffer("/system/ani/3_")).append(sampleName).toString());
			itemAnimations[loopIdx].setFrame(2);
                    }

                    // cursorMarks has six slots to match the six stats update compares. The intro
                    // list is cleared before parsing so that loading the screen again does not
                    // duplicate entries.
                    itemList = new Vector(); cursorMarks = new String[6]; String introText;
		    introCount = 0; introEntries.removeAllElements();

		    // Each entry: "<icon> <field> <caption> <value>;"
		    for(int introKey = 31; introKey < 51 && (introText = Midlet.getProperty((new StringBuffer("SMS-Intro")).append(introKey).toString())) != null; introKey++) {
                        // Reads properties SMS-Intro31 upward and stops at the first missing one
                        // or after SMS-Intro50, so at most 20 entries load.
                        introCount++; int spaceIdx1, spaceIdx2, spaceIdx3, spaceIdx4;
			// The first three spaces split off the icon index, the second field and the caption,
			// so the caption cannot contain a space. The value runs from the third space up to the
			// semicolon and may contain spaces. Example: "2 a Sword 10 pts;" gives {"2", "a",
			// "Sword", "10 pts"}. A missing space or semicolon makes substring throw, and the
			// catch below turns that into the end of loading.
			spaceIdx1 = introText.indexOf(32);
			spaceIdx2 = introText.indexOf(32, spaceIdx1 + 1);
			spaceIdx3 = introText.indexOf(32, spaceIdx2 + 1);
			spaceIdx4 = introText.indexOf(59);
			String field1 = introText.substring(0, spaceIdx1);
			String field2 = introText.substring(spaceIdx1 + 1, spaceIdx2);
			String field3 = introText.substring(spaceIdx2 + 1, spaceIdx3);
			String field4 = introText.substring(spaceIdx3 + 1, spaceIdx4);
			introEntries.addElement(new String[]{field1, field2, field3, field4});
                    }
                } catch(Exception exc) {}
	}

    /**
     * Releases what loadScreen created. The animations are released without null checks, so
     * loadScreen must have completed. The loop walks the current party size, so the party must not
     * have grown since loading.
     */
    public final void unload() {
		mainAnimation.release(); mainAnimation = null;
		selectAnimation.release(); selectAnimation = null;
		cursorAnimation.release(); cursorAnimation = null; arrowImage = null;
		hpBarImage = null; mpBarImage = null; digitSheet = null; rankSheet = null;
		statIcon = null; iconImage = null; expBarImage = null;
                moreImage = null; slotSheet = null; subBarImage = null; subBoardImage = null;
                itemList = null; cursorMarks = null;
                for(int loopIdx = 0; loopIdx < context.game.party.size(); loopIdx++) {
                    // Only the slots for current members are released, matching the count
                    // loadScreen filled.
                    itemAnimations[loopIdx].release(); itemAnimations[loopIdx] = null;
                }
		introEntries.removeAllElements();
	}

	/**
	 * Draws the common header first: black background, gold and battlesWon counters, the eight
	 * tabs and the tab marker. It then draws the panel for screenState. Layout comes from numbered
	 * points (offsetX, offsetY) and rectangles (anchorX, anchorY, width, height) in mainAnimation
	 * frames. Because paintCard switches the frame, each branch sets its own frame again after
	 * calling it.
	 */
	public final void paintScreen(Graphics renderGfx) {

        // Anchor values used below are Graphics constants: 20 is TOP|LEFT, 24 is TOP|RIGHT, 17 is
        // TOP|HCENTER, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
        renderGfx.setClip(0, 0, 240, 320); renderGfx.setColor(0); renderGfx.fillRect(0, 0, 240, 320);
        mainAnimation.setFrame(0); mainAnimation.draw(renderGfx, originX, originY);
        // The rank sheet holds ten digit cells side by side; points 8 and 10 of frame 0 place the
        // two counters.
        GameUtils.drawAlignedDigits(renderGfx, rankSheet, context.game.gold,originX + mainAnimation.offsetX(mainAnimation.frame(), 8),originY + mainAnimation.offsetY(mainAnimation.frame(), 8), rankSheet.getWidth() / 10, rankSheet.getHeight(),20);
        GameUtils.drawAlignedDigits(renderGfx, rankSheet, context.game.battlesWon, originX + mainAnimation.offsetX(mainAnimation.frame(), 10), originY + mainAnimation.offsetY(mainAnimation.frame(), 10), rankSheet.getWidth() / 10, rankSheet.getHeight(),20);
        renderGfx.setColor(1509376); renderGfx.fillRect(originX + mainAnimation.anchorX(mainAnimation.frame(), 0), originY + mainAnimation.anchorY(mainAnimation.frame(), 0), mainAnimation.width(mainAnimation.frame(), 0), mainAnimation.height(mainAnimation.frame(), 0));
        for(int slotIdx = 0; slotIdx < 8; slotIdx++) {
            // Each tab shows its own cell of the eight-cell sheet: the sheet is drawn shifted left
            // by slotWidth times the tab index and clipped to one cell. Example: with slotWidth
            // 30, tab 3 draws the sheet at slotX - 90, so the sheet's pixels 90 to 119 fall in the
            // clip. The selected tab is lifted 7 px.
            int slotX = originX + mainAnimation.offsetX(mainAnimation.frame(), slotIdx), slotY = originY + mainAnimation.offsetY(mainAnimation.frame(), slotIdx) - (slotIdx == selectedIndex ? 7 : 0);
            renderGfx.setClip(slotX, slotY, slotWidth, slotHeight); renderGfx.drawImage(slotSheet, slotX - (slotWidth * slotIdx), slotY,20);
        }
        // The clip is reset because the tab loop leaves it on the last cell.
        renderGfx.setClip(0, 0, 240, 320);
        // The tab marker is drawn only while the tab bar has focus; inside a panel,
        // cursorAnimation marks the row instead.
        if(atTopLevel) selectAnimation.draw(renderGfx, originX + mainAnimation.offsetX(mainAnimation.frame(), selectedIndex), originY + mainAnimation.offsetY(mainAnimation.frame(), selectedIndex));
        // cursorLabel collects the description text for whichever panel below needs one; null
        // means there is nothing to draw.
        String cursorLabel = null;
        switch(screenState) {
			case 0: // Intro entries
				// State 0 uses frame 8: rectangle 1 is filled as a backdrop and rectangle 0 holds
				// the list.
				mainAnimation.setFrame(8); mainAnimation.draw(renderGfx, originX, originY);
                                renderGfx.setColor(1379845); renderGfx.fillRect(originX + mainAnimation.anchorX(mainAnimation.frame(), 1), originY + mainAnimation.anchorY(mainAnimation.frame(), 1), mainAnimation.width(mainAnimation.frame(), 1), mainAnimation.height(mainAnimation.frame(), 1));
                                int entryY = originX + mainAnimation.anchorX(mainAnimation.frame(), 0), rowY = originY + mainAnimation.anchorY(mainAnimation.frame(), 0), displayRows = mainAnimation.width(mainAnimation.frame(), 0), listWidth = mainAnimation.height(mainAnimation.frame(), 0);
                                renderGfx.setColor(16777215); renderGfx.setClip(entryY, rowY, displayRows, listWidth);
                                // Rows are 20 px tall, so dividing the rectangle height gives the
                                // visible row count. Example: a 100 px tall list shows 5 rows, and
                                // with scrollOffset 3 the loop draws entries 3 to 7, or fewer if
                                // the list ends sooner.
                                listWidth /= 20;
                                for(int rowIdx = scrollOffset; rowIdx < listWidth + scrollOffset && rowIdx < introEntries.size(); rowIdx++) {
                                    // Field 0 of the entry selects the icon cell; field 2 is drawn
                                    // as the caption and field 3 as the value.
                                    int valueIdx = Integer.parseInt(((String[])introEntries.elementAt(rowIdx))[0]); String captionText = ((String[])introEntries.elementAt(rowIdx))[2], valueText = ((String[])introEntries.elementAt(rowIdx))[3];
                                    // The icon sheet holds 15 cells. It is clipped to one cell
                                    // just left of the row and centred vertically in the 20 px
                                    // row. Example: with 16 px cells, icon 2 draws the sheet at
                                    // entryY - 48, which puts the sheet's pixels 32 to 47 at
                                    // entryY - 16 to entryY - 1.
                                    renderGfx.setClip(entryY -  statIcon.getWidth() / 15, rowY + (20 -  statIcon.getHeight()) / 2, statIcon.getWidth() / 15,  statIcon.getHeight());
                                    renderGfx.drawImage(statIcon, entryY -  statIcon.getWidth() / 15 -  statIcon.getWidth() / 15 * valueIdx, rowY + (20 -  statIcon.getHeight()) / 2,20); renderGfx.setClip(0, 0, 240, 320);
                                    // The caption is left-aligned at the list's left edge, and the
                                    // value is right-aligned to its right edge with anchor 24.
                                    renderGfx.drawString(captionText, entryY, rowY, 20); renderGfx.drawString(valueText, entryY + displayRows, rowY,24); rowY += 20;
                                }
                                rowY = originY + mainAnimation.anchorY(mainAnimation.frame(), 0);
                                // rowY is reset to the list top so the cursor lands on its visible
                                // row.
                                if(!atTopLevel) cursorAnimation.draw(renderGfx, entryY, rowY + (cursorIndex * 20));
                                // The upper arrow appears only when rows are scrolled off the top.
                                // The arrow sheet is drawn bottom-anchored at point 0, inside a
                                // square clip one sheet-height tall above that point, so the
                                // sheet's first square shows.
                                if(scrollOffset > 0) {
                                    renderGfx.setClip(originX + mainAnimation.offsetX(mainAnimation.frame(), 0) - (arrowImage.getHeight() / 2), originY + mainAnimation.offsetY(mainAnimation.frame(), 0) - arrowImage.getHeight(), arrowImage.getHeight(), arrowImage.getHeight());
                                    renderGfx.drawImage(arrowImage, originX + mainAnimation.offsetX(mainAnimation.frame(), 0) - (arrowImage.getHeight() / 2), originY + mainAnimation.offsetY(mainAnimation.frame(), 0),36);
                                }
                                // The lower arrow needs both a highlighted row that is not the
                                // last entry and more entries than fit. The sheet is drawn twice
                                // half its height to the left of the clip, so its second square
                                // shows.
                                if(scrollOffset + cursorIndex < introCount - 1 && introCount > mainAnimation.height(mainAnimation.frame(), 0) / 20) {
                                    renderGfx.setClip(originX + mainAnimation.offsetX(mainAnimation.frame(), 1) - (arrowImage.getHeight() / 2), originY + mainAnimation.offsetY(mainAnimation.frame(), 1), arrowImage.getHeight(), arrowImage.getHeight());
                                    renderGfx.drawImage(arrowImage, (originX + mainAnimation.offsetX(mainAnimation.frame(), 1) - (arrowImage.getHeight() / 2) * 3), originY + mainAnimation.offsetY(mainAnimation.frame(), 1),20);
                                }
				// The title is centred on point 2 and raised by half a line height.
				renderGfx.setColor(16777215); renderGfx.setClip(0, 0, 240, 320); renderGfx.drawString("Lựa chọn Bí kíp siêu cấp",originX + mainAnimation.offsetX(mainAnimation.frame(), 2),originY + mainAnimation.offsetY(mainAnimation.frame(), 2) - (TextMetrics.lineHeight / 2), 17);
				break;
			case 1: // Party overview
                            // State 1 draws one card per member at points 0, 1 and 2 of frame 2.
                            // The frame is set again inside the loop because paintCard leaves the
                            // shared animation on frame 1, whose points would misplace the next
                            // card.
                            mainAnimation.setFrame(2); mainAnimation.draw(renderGfx, originX, originY);
                            for(int evtIdx = 0; evtIdx < context.game.party.size(); evtIdx ++)
                            {
                                    mainAnimation.setFrame(2);
                                    paintCard(renderGfx, (Combatant)context.game.party.elementAt(evtIdx), evtIdx, originX + mainAnimation.offsetX(mainAnimation.frame(), evtIdx), originY + mainAnimation.offsetY(mainAnimation.frame(), evtIdx));
                            }
                        break;
			case 2: // Equipment slots
				// State 2 uses frame 3: the chosen member's card at point 0, the slot column in
				// rectangle 0, the candidate list in rectangle 1 and a description in rectangle 2.
				mainAnimation.setFrame(3); mainAnimation.draw(renderGfx, originX, originY);
				// The card, the slot list and the stat marks all follow selectedSlot, which
				// actions 2 and 5 change from the slot column.
				Combatant equippedChar = (Combatant)context.game.party.elementAt(selectedSlot);
				paintCard(renderGfx, equippedChar, selectedSlot, originX + mainAnimation.offsetX(mainAnimation.frame(), 0), originY + mainAnimation.offsetY(mainAnimation.frame(), 0));
				mainAnimation.setFrame(3);
                                entryY = originX + mainAnimation.anchorX(mainAnimation.frame(), 0); rowY = originY + mainAnimation.anchorY(mainAnimation.frame(), 0); displayRows = mainAnimation.width(mainAnimation.frame(), 0); listWidth = mainAnimation.height(mainAnimation.frame(), 0);
                                renderGfx.setColor(16777215); renderGfx.setClip(entryY, rowY, displayRows, listWidth);
                                // One row per equipment slot: an empty slot (id 0) shows the fixed
                                // text, and any other id shows that item's name.
                                for(int slotIdx = 0; slotIdx < GameUtils.equipSlotCount; slotIdx++) {
                                    if(equippedChar.equipment[slotIdx] == 0) {
                                        renderGfx.setClip(0, 0, 240, 320); renderGfx.setColor(16777215); renderGfx.drawString("Không trang bị", entryY, rowY, 20);
                                        rowY += 20;
                                    } else {
			    	 	 renderGfx.setClip(0, 0, 240, 320); renderGfx.setColor(16777215); GameUtils.drawText(renderGfx, ItemRegistry.getItem(equippedChar.equipment[slotIdx]).name,entryY, rowY); rowY += 20;
                                    }
                                }
                                // equipSlot -1 means the cursor is in the slot column, so the
                                // description shown belongs to the item equipped in the
                                // highlighted slot. An empty slot leaves cursorLabel null, and no
                                // text is drawn.
                                if(equipSlot == -1) {
                                    rowY = originY + mainAnimation.anchorY(mainAnimation.frame(), 0);
                                    if(!atTopLevel) {
                                        cursorAnimation.draw(renderGfx, entryY, rowY + (cursorIndex * 20));
                                        entryY = originX + mainAnimation.anchorX(mainAnimation.frame(), 2); rowY = originY + mainAnimation.anchorY(mainAnimation.frame(), 2); displayRows = mainAnimation.width(mainAnimation.frame(), 2); listWidth = mainAnimation.height(mainAnimation.frame(), 2);
                                        // Descriptions wrap by character, not by word; descPerLine
                                        // characters fit across the rectangle. lineCount is the
                                        // line count rounded up. Example: 45 characters at 20 per
                                        // line make 3 lines.
                                        int descPerLine = displayRows / TextMetrics.charWidth;
                                        if(equippedChar.equipment[cursorIndex] != 0) cursorLabel = ItemRegistry.getItem(equippedChar.equipment[cursorIndex]).description;
                                        if(cursorLabel != null) {
                                            int lineCount;
                                            if(cursorLabel.length() % descPerLine == 0) lineCount = cursorLabel.length() / descPerLine;
				    	    else lineCount = cursorLabel.length() / descPerLine + 1;
                                            // When the text is taller than the rectangle,
                                            // textScroll rises each frame and resets to -20 once
                                            // it passes lineCount * 20 - height + 20. Example: 5
                                            // lines in a 60 px box wrap once textScroll passes 60.
                                            // The -20 start puts the text one row below the box
                                            // top before it rolls up. Text that fits stays at
                                            // offset 0.
                                            if(lineCount > listWidth / 20) {
                                                textScroll++;
                                                if(textScroll++ > lineCount * 20 - listWidth + 20) textScroll = -20;
                                            } else textScroll = 0;
                                            renderGfx.setColor(16777215); renderGfx.setClip(entryY, rowY, displayRows, listWidth);
                                            // Character charIdx goes to column charIdx %
                                            // descPerLine and line charIdx / descPerLine, is
                                            // shifted up by textScroll and is clipped to the box.
                                            for(int charIdx = 0; charIdx < cursorLabel.length(); charIdx++) renderGfx.drawChar(cursorLabel.charAt(charIdx),entryY + charIdx % descPerLine * TextMetrics.charWidth, rowY + charIdx / descPerLine * TextMetrics.lineHeight - textScroll,20);
                                        }
                                    }
                                }
				// Row 0 of itemList is the String[] unequip entry that update and handleKey
				// insert; every later row is an Item, so each branch casts according to position.
				if(itemList.size() != 0)
				{
					entryY = originX + mainAnimation.anchorX(mainAnimation.frame(), 1);
					rowY = originY + mainAnimation.anchorY(mainAnimation.frame(), 1);
					displayRows = mainAnimation.width(mainAnimation.frame(), 1);
					listWidth = mainAnimation.height(mainAnimation.frame(), 1);
					renderGfx.setColor(16777215);
					renderGfx.setClip(entryY, rowY, displayRows, listWidth);
					listWidth /= 20;
					// The loop starts at scrollOffset, so row 0, the unequip entry, is drawn only
					// while the list is scrolled to the top.
					for(int rowIdx = scrollOffset; rowIdx < listWidth + scrollOffset && rowIdx < itemList.size(); rowIdx++)
					{
						if(rowIdx == 0)	{
							renderGfx.setColor(16777215); renderGfx.setClip(0, 0, 240, 320);
							renderGfx.drawString(((String[])itemList.elementAt(rowIdx))[0],entryY,rowY, 20);
						} else {
							renderGfx.setColor(16777215); renderGfx.setClip(0, 0, 240, 320); GameUtils.drawText(renderGfx, ((Item)itemList.elementAt(rowIdx)).name,entryY, rowY);
						}
						rowY += 20;
					}
					// With a slot chosen, the cursor is in this list. Row 0 gets the fixed unequip
					// explanation instead of an item description.
					if(equipSlot != -1) {
                                            rowY = originY + mainAnimation.anchorY(mainAnimation.frame(), 1);
                                            if(!atTopLevel) cursorAnimation.draw(renderGfx, entryY, rowY + (cursorIndex * 20));
                                            renderGfx.setClip(0, 0, 240, 320);
                                            entryY = originX + mainAnimation.anchorX(mainAnimation.frame(), 2); rowY = originY + mainAnimation.anchorY(mainAnimation.frame(), 2); displayRows = mainAnimation.width(mainAnimation.frame(), 2); listWidth = mainAnimation.height(mainAnimation.frame(), 2);
                                            int descPerLine = displayRows / TextMetrics.charWidth;
                                            if(scrollOffset + cursorIndex == 0) cursorLabel = "Chức năng này dùng để bỏ trang bị hiện tại xuống";
                                            else cursorLabel = ((Item)itemList.elementAt(scrollOffset + cursorIndex)).description;
                                            if(cursorLabel != null) {
                                                int lineCount;
                                                if(cursorLabel.length() % descPerLine == 0) lineCount = cursorLabel.length() / descPerLine;
                                                else lineCount = cursorLabel.length() / descPerLine + 1;
                                                if(lineCount > listWidth / 20) {
                                                    textScroll++;
                                                    if(textScroll++ > lineCount * 20 - listWidth + 20) textScroll = -20;
                                                } else textScroll = 0;
                                                renderGfx.setColor(16777215); renderGfx.setClip(entryY, rowY, displayRows, listWidth);
                                                for(int charIdx = 0; charIdx < cursorLabel.length(); charIdx++)  renderGfx.drawChar(cursorLabel.charAt(charIdx), entryY + charIdx % descPerLine * TextMetrics.charWidth, rowY + charIdx / descPerLine * TextMetrics.lineHeight - textScroll,20);
                                            }
                                        }
                                        // Scroll arrows for the candidate list use points 1 and 2
                                        // of frame 3, with the same square-selection offsets as
                                        // the intro list.
                                        if(scrollOffset > 0) {
                                            renderGfx.setClip((originX + mainAnimation.offsetX(mainAnimation.frame(), 1)) - (arrowImage.getHeight() / 2), originY + mainAnimation.offsetY(mainAnimation.frame(), 1) - arrowImage.getHeight(), arrowImage.getHeight(), arrowImage.getHeight());
                                            renderGfx.drawImage(arrowImage, (originX + mainAnimation.offsetX(mainAnimation.frame(), 1)) - (arrowImage.getHeight() / 2), originY + mainAnimation.offsetY(mainAnimation.frame(), 1),36);
                                        }
                                        if(scrollOffset + cursorIndex < itemList.size() - 1 && itemList.size() > mainAnimation.height(mainAnimation.frame(), 1) / 20) {
                                            renderGfx.setClip((originX + mainAnimation.offsetX(mainAnimation.frame(), 2)) - (arrowImage.getHeight() / 2), originY + mainAnimation.offsetY(mainAnimation.frame(), 2), arrowImage.getHeight(), arrowImage.getHeight());
                                            renderGfx.drawImage(arrowImage, (originX + mainAnimation.offsetX(mainAnimation.frame(), 2)) - (arrowImage.getHeight() / 2) * 3, originY + mainAnimation.offsetY(mainAnimation.frame(), 2),20);
					}
				}
				break;
			case 3: // Inventory
                            // State 3 uses frame 4. While the sub-tab row has focus, the cursor
                            // sits on the point numbered by equipSlot; the card uses point 3.
                            mainAnimation.setFrame(4); mainAnimation.draw(renderGfx, originX, originY);
                            if(!atTopLevel && !actionMode) cursorAnimation.draw(renderGfx,originX + mainAnimation.offsetX(mainAnimation.frame(), equipSlot), originY + mainAnimation.offsetY(mainAnimation.frame(), equipSlot));
                            paintCard(renderGfx, (Combatant)context.game.party.elementAt(selectedSlot), selectedSlot, originX + mainAnimation.offsetX(mainAnimation.frame(), 3), originY + mainAnimation.offsetY(mainAnimation.frame(), 3));
                            mainAnimation.setFrame(4);
                            // An empty list returns from paintScreen at once, so no rows, cursor,
                            // description or arrows are drawn for that sub-tab.
                            if(itemList.size() == 0) return;
                            entryY = originX + mainAnimation.anchorX(mainAnimation.frame(), 0); rowY = originY + mainAnimation.anchorY(mainAnimation.frame(), 0); displayRows = mainAnimation.width(mainAnimation.frame(), 0); listWidth = mainAnimation.height(mainAnimation.frame(), 0);
                            renderGfx.setColor(16777215); renderGfx.setClip(entryY, rowY, displayRows, listWidth);
                            listWidth /= 20;
                            for(int rowIdx = scrollOffset; rowIdx < scrollOffset + listWidth  && rowIdx < itemList.size(); rowIdx++) {
                                renderGfx.setClip(0, 0, 240, 320);renderGfx.setColor(16777215); GameUtils.drawText(renderGfx, ((Item)itemList.elementAt(rowIdx)).name,entryY, rowY);
                                // The item count is right-aligned at the list's right edge.
                                renderGfx.drawString(String.valueOf(((Item)itemList.elementAt(rowIdx)).count),entryY + displayRows, rowY, 24); rowY += 20;
                            }
                            rowY = originY + mainAnimation.anchorY(mainAnimation.frame(), 0);
                            // The cursor and the highlighted item's description in rectangle 1
                            // appear only while the list has focus.
                            if(!atTopLevel && actionMode) {
                                cursorAnimation.draw(renderGfx, entryY, rowY + (cursorIndex * 20));
                                renderGfx.setClip(0, 0, 240, 320);
                                entryY = originX + mainAnimation.anchorX(mainAnimation.frame(), 1); rowY = originY + mainAnimation.anchorY(mainAnimation.frame(), 1); displayRows = mainAnimation.width(mainAnimation.frame(), 1); listWidth = mainAnimation.height(mainAnimation.frame(), 1);
                                // The description belongs to the highlighted absolute row,
                                // scrollOffset + cursorIndex.
                                int descPerLine = displayRows / TextMetrics.charWidth; cursorLabel = ((Item)itemList.elementAt(scrollOffset + cursorIndex)).description;
                            if(cursorLabel != null) {
                                int lineCount;
                                if(cursorLabel.length() % descPerLine == 0)
                                        lineCount = cursorLabel.length() / descPerLine;
                                else
                                        lineCount = (cursorLabel.length() / descPerLine) + 1;
                                if(lineCount > listWidth / 20) {
                                    textScroll++;
                                    if(textScroll++ > lineCount * 20 - listWidth + 20) textScroll = -20;
                                } else textScroll = 0;
                                renderGfx.setColor(16777215); renderGfx.setClip(entryY, rowY, displayRows, listWidth);
                                for(int charIdx = 0; charIdx < cursorLabel.length(); charIdx++)
                                    renderGfx.drawChar(cursorLabel.charAt(charIdx),entryY + (charIdx % descPerLine * TextMetrics.charWidth), rowY + (charIdx / descPerLine * TextMetrics.lineHeight) - textScroll, 20);
                            }
                        }
                        // The inventory scroll arrows sit at points 4 and 5 of frame 4.
                        if(scrollOffset > 0) {
                            renderGfx.setClip((originX + mainAnimation.offsetX(mainAnimation.frame(), 4)) - (arrowImage.getHeight() / 2), originY + mainAnimation.offsetY(mainAnimation.frame(), 4) - arrowImage.getHeight(), arrowImage.getHeight(), arrowImage.getHeight());
                            renderGfx.drawImage(arrowImage, (originX + mainAnimation.offsetX(mainAnimation.frame(), 4)) - (arrowImage.getHeight() / 2), originY + mainAnimation.offsetY(mainAnimation.frame(), 4),36);
                        }
                        if(scrollOffset + cursorIndex < itemList.size() - 1 && itemList.size() > mainAnimation.height(mainAnimation.frame(), 0) / 20) {
			    renderGfx.setClip((originX + mainAnimation.offsetX(mainAnimation.frame(), 5)) - (arrowImage.getHeight() / 2), originY + mainAnimation.offsetY(mainAnimation.frame(), 5), arrowImage.getHeight(), arrowImage.getHeight());
			    renderGfx.drawImage(arrowImage, (originX + mainAnimation.offsetX(mainAnimation.frame(), 5)) - (arrowImage.getHeight() / 2) * 3, originY + mainAnimation.offsetY(mainAnimation.frame(), 5),20);
			}
			break;
			case 4: // Upgrade
                            // State 4 uses frame 5. It lists the member's skills with two
                            // attribute values each or, once a skill is chosen, shows a
                            // full-screen detail view.
                            mainAnimation.setFrame(5); mainAnimation.draw(renderGfx, originX, originY);
                            paintCard(renderGfx, (Combatant)context.game.party.elementAt(selectedSlot), selectedSlot, originX + mainAnimation.offsetX(mainAnimation.frame(), 0), originY + mainAnimation.offsetY(mainAnimation.frame(), 0));
                            mainAnimation.setFrame(5);
                            if(selectedEquipment == null) {
                                if(itemList.size() == 0) break;
                                entryY = originX + mainAnimation.anchorX(mainAnimation.frame(), 0); rowY = originY + mainAnimation.anchorY(mainAnimation.frame(), 0); displayRows = mainAnimation.width(mainAnimation.frame(), 0); listWidth = mainAnimation.height(mainAnimation.frame(), 0);
                                renderGfx.setColor(16777215); renderGfx.setClip(entryY, rowY, displayRows, listWidth);
                                listWidth /= 20;
                                for(int rowIdx = scrollOffset; rowIdx < listWidth + scrollOffset && rowIdx < itemList.size(); rowIdx++) {
                                    renderGfx.setClip(0, 0, 240, 320);GameUtils.drawText(renderGfx, ((Item)itemList.elementAt(rowIdx)).name, entryY, rowY);
                                    // The right-hand text is attributes 5 and 6 joined by a slash
                                    // and followed by a fixed word, right-aligned at the list
                                    // edge.
                                    renderGfx.drawString(((new StringBuffer()).append(String.valueOf(((Item)itemList.elementAt(rowIdx)).attributes[5]))).append("/").append(String.valueOf(((Item)itemList.elementAt(rowIdx)).attributes[6])).append(" cấp ").toString(), entryY + displayRows, rowY, 24);
                                    rowY += 20;
                                }
                                rowY = originY + mainAnimation.anchorY(mainAnimation.frame(), 0);
                                if(!atTopLevel) {
                                    cursorAnimation.draw(renderGfx, entryY, rowY + (cursorIndex * 20));
                                    entryY = originX + mainAnimation.anchorX(mainAnimation.frame(), 1);
                                    rowY = originY + mainAnimation.anchorY(mainAnimation.frame(), 1);
                                    displayRows = mainAnimation.width(mainAnimation.frame(), 1);
                                    listWidth = mainAnimation.height(mainAnimation.frame(), 1);
                                    // The highlighted skill's description fills rectangle 1 and
                                    // wraps and scrolls like the other description panels.
                                    int descPerLine = displayRows / TextMetrics.charWidth; cursorLabel = ((Item)itemList.elementAt(scrollOffset + cursorIndex)).description;
                                    if(cursorLabel != null) {
                                        int lineCount;
                                        if(cursorLabel.length() % descPerLine == 0) lineCount = cursorLabel.length() / descPerLine;
                                        else lineCount = (cursorLabel.length() / descPerLine) + 1;
                                        if(lineCount > listWidth / 20) {
                                            textScroll++;
                                            if(textScroll++ > lineCount * 20 - listWidth + 20) textScroll = -20;
                                        } else textScroll = 0;
                                            renderGfx.setColor(16777215); renderGfx.setClip(entryY, rowY, displayRows, listWidth);
                                        for(int charIdx = 0; charIdx < cursorLabel.length(); charIdx++)
                                            renderGfx.drawChar(cursorLabel.charAt(charIdx),entryY + (charIdx % descPerLine * TextMetrics.charWidth),rowY + (charIdx / descPerLine * TextMetrics.lineHeight) - textScroll, 20);
                                    }
                                    if(scrollOffset > 0) {
                                        renderGfx.setClip((originX + mainAnimation.offsetX(mainAnimation.frame(), 1)) - (arrowImage.getHeight() / 2),originY + mainAnimation.offsetY(mainAnimation.frame(), 1) - arrowImage.getHeight(),arrowImage.getHeight(), arrowImage.getHeight());
                                        renderGfx.drawImage(arrowImage, (originX + mainAnimation.offsetX(mainAnimation.frame(), 1)) - (arrowImage.getHeight() / 2),originY + mainAnimation.offsetY(mainAnimation.frame(), 1),36);
                                    }
                                    if(scrollOffset + cursorIndex < itemList.size() - 1 && itemList.size() > mainAnimation.height(mainAnimation.frame(), 0) / 20) {
                                        renderGfx.setClip((originX + mainAnimation.offsetX(mainAnimation.frame(), 2)) - (arrowImage.getHeight() / 2),originY + mainAnimation.offsetY(mainAnimation.frame(), 2), arrowImage.getHeight(),  arrowImage.getHeight());
                                        renderGfx.drawImage(arrowImage, (originX + mainAnimation.offsetX(mainAnimation.frame(), 2)) - (arrowImage.getHeight() / 2) * 3,originY + mainAnimation.offsetY(mainAnimation.frame(), 2),20);
                                    }
                                }
                            } else {
                                // Detail view: the skill's own description comes first, then the
                                // description of the item whose id is second from last in the
                                // skill's attributes, then the cost held in the last attribute.
                                // Text wraps at 240 / charWidth - 1 characters; for example,
                                // charWidth 12 gives 19 per line.
                                int equipData = selectedEquipment.id;
				int equipLevel = selectedEquipment.attributes[selectedEquipment.attributes.length - 2];
                                GameUtils.drawFrame(renderGfx, 0, 0, 240, 320, GameUtils.gradientColors);
                                renderGfx.setColor(16777215); renderGfx.drawString("Đẳng cấp hiện tại: ",5,10,20);
                                cursorLabel = ItemRegistry.getItem(equipData).description; char localChar;
				for(int charIdx = 0; charIdx < cursorLabel.length(); charIdx++) {
					localChar = cursorLabel.charAt(charIdx);
					renderGfx.drawChar(localChar, 5 + (charIdx % ((240 / TextMetrics.charWidth) - 1)) * TextMetrics.charWidth, 30 + (charIdx / ((240 / TextMetrics.charWidth) - 1)) * TextMetrics.lineHeight,20);
				}
				// mrY is the y position below the first text block plus a 20 px gap. Example: 40
				// characters at 19 per line end on line (40 - 1) / 19 = 2, so mrY = 30 + 2 *
				// lineHeight + 20.
				int mrY = 30 + ((cursorLabel.length() - 1) / ((240 / TextMetrics.charWidth) - 1) * TextMetrics.lineHeight) + 20; renderGfx.drawString("Đẳng cấp tiếp theo: ", 5, mrY,20);
				mrY += 20; cursorLabel = ItemRegistry.getItem(equipLevel).description;
				for(int charIdx = 0; charIdx < cursorLabel.length(); charIdx++) {
					localChar = cursorLabel.charAt(charIdx);
					renderGfx.drawChar(localChar, 5 + (charIdx % ((240 / TextMetrics.charWidth) - 1)) * TextMetrics.charWidth, mrY + (charIdx / ((240 / TextMetrics.charWidth) - 1)) * TextMetrics.lineHeight, 20);
				}
				mrY += ((cursorLabel.length() - 1) / ((240 / TextMetrics.charWidth) - 1) * TextMetrics.lineHeight) + 20;
                                renderGfx.drawString((new StringBuffer("Thăng cấp cần tiền: ")).append(selectedEquipment.attributes[selectedEquipment.attributes.length - 1]).toString(), 5, mrY,20);
                                // The softkey labels sit in the bottom corners, anchored
                                // BOTTOM|LEFT and BOTTOM|RIGHT.
                                renderGfx.drawString("Thăng cấp", 5, 315,36); renderGfx.drawString("Hủy bỏ", 235, 315,40);
                            }
                            break;
			case 5: // Achievements
                            // State 5 uses frame 6: the sub-tab cursor at the point numbered by
                            // equipSlot, the total bar at point 5, the name list in rectangle 0,
                            // progress and description in rectangle 1, and the reward in rectangle
                            // 2.
                            mainAnimation.setFrame(6); mainAnimation.draw(renderGfx,originX, originY);
                            if(!atTopLevel) cursorAnimation.draw(renderGfx, originX + mainAnimation.offsetX(mainAnimation.frame(), equipSlot), originY + mainAnimation.offsetY(mainAnimation.frame(), equipSlot));
                            renderGfx.setColor(16777215); renderGfx.drawString("Tổng", originX + mainAnimation.offsetX(mainAnimation.frame(), 5) - TextMetrics.charWidth,originY + mainAnimation.offsetY(mainAnimation.frame(), 5), 20);
                            renderGfx.drawImage(subBoardImage, originX + mainAnimation.offsetX(mainAnimation.frame(), 5),originY + mainAnimation.offsetY(mainAnimation.frame(), 5) + digitSheet.getHeight() + 2,20);
                            // The bar is clipped in proportion to achievementPoints out of 999.
                            // Example: 500 points on a 120 px bar shows 60 px.
                            renderGfx.setClip(originX + mainAnimation.offsetX(mainAnimation.frame(), 5),originY + mainAnimation.offsetY(mainAnimation.frame(), 5) + digitSheet.getHeight() + 2,subBarImage.getWidth() * context.game.achievementPoints / 999, subBarImage.getHeight());
                            renderGfx.drawImage(subBarImage, originX + mainAnimation.offsetX(mainAnimation.frame(), 5),originY + mainAnimation.offsetY(mainAnimation.frame(), 5) + digitSheet.getHeight() + 2,20);
                            // The digit sheet holds 13 cells; the total is drawn four cells right
                            // of point 5, as achievementPoints over 999.
                            GameUtils.drawDigits(renderGfx, digitSheet, context.game.achievementPoints, 999,originX + (digitSheet.getWidth() / 13 << 2) + mainAnimation.offsetX(mainAnimation.frame(), 5),originY + mainAnimation.offsetY(mainAnimation.frame(), 5), digitSheet.getWidth() / 13,digitSheet.getHeight());
                            entryY = originX + mainAnimation.anchorX(mainAnimation.frame(), 0); rowY = originY + mainAnimation.anchorY(mainAnimation.frame(), 0); displayRows = mainAnimation.width(mainAnimation.frame(), 0); listWidth = mainAnimation.height(mainAnimation.frame(), 0);
                            if(!atTopLevel) cursorAnimation.draw(renderGfx, entryY, rowY + (20 * cursorIndex));
                            renderGfx.setColor(16777215); renderGfx.setClip(entryY, rowY, displayRows, listWidth);
                            listWidth /= 20;
                            // Names come from the category's list of achievement indexes.
                            // Completed entries are drawn green (0x00FF00) and the rest white.
                            for(int rowIdx = scrollOffset; rowIdx < scrollOffset + listWidth && rowIdx < context.achievements.categories[equipSlot].length; rowIdx++) {
                                renderGfx.setColor(16777215);
				if(context.achievements.completed[context.achievements.categories[equipSlot][rowIdx]] != 0) renderGfx.setColor(65280);
				renderGfx.setClip(0, 0, 240, 320); renderGfx.drawString(context.achievements.names[context.achievements.categories[equipSlot][rowIdx]],entryY + 10, rowY, 20); rowY += 20;
                            }
                            entryY = originX + mainAnimation.anchorX(mainAnimation.frame(), 1); rowY = originY + mainAnimation.anchorY(mainAnimation.frame(), 1); displayRows = mainAnimation.width(mainAnimation.frame(), 1); listWidth = mainAnimation.height(mainAnimation.frame(), 1);
                            int descPerLine = displayRows / TextMetrics.charWidth; renderGfx.setColor(16777215);
                            renderGfx.drawString("Mục tiêu", entryY, rowY - 2,20);
                            // The target bar is clipped to the highlighted achievement's progress
                            // over its target. Example: progress 3 of 4 on a 120 px bar shows 90
                            // px. The digits beside it show the same pair.
                            renderGfx.drawImage(subBoardImage, entryY + (TextMetrics.charWidth << 1) + (digitSheet.getWidth() / 13 << 1), rowY + digitSheet.getHeight() - 6,20); renderGfx.setClip(entryY + (TextMetrics.charWidth << 1) + (digitSheet.getWidth() / 13 << 1), rowY + digitSheet.getHeight() - 6, subBarImage.getWidth() * context.achievements.progress[context.achievements.categories[equipSlot][scrollOffset + cursorIndex]] / context.achievements.targets[context.achievements.categories[equipSlot][scrollOffset + cursorIndex]], subBarImage.getHeight());
                            renderGfx.drawImage(subBarImage, entryY + (TextMetrics.charWidth << 1) + (digitSheet.getWidth() / 13 << 1), rowY + digitSheet.getHeight() - 6,20);
                            GameUtils.drawDigits(renderGfx, digitSheet, context.achievements.progress[context.achievements.categories[equipSlot][scrollOffset + cursorIndex]], context.achievements.targets[context.achievements.categories[equipSlot][scrollOffset + cursorIndex]],entryY + (TextMetrics.charWidth << 1) + ((digitSheet.getWidth() / 13) * 5), rowY - 4,digitSheet.getWidth() / 13, digitSheet.getHeight());
                            // The description box starts one line below the progress line and is
                            // one line shorter. So lineCount here is one less than the wrapped
                            // line count and is compared with the row count minus one. This box
                            // scrolls with descScroll, separate from the textScroll used by the
                            // reward box below.
                            renderGfx.setClip(entryY, rowY + TextMetrics.lineHeight, displayRows, listWidth - TextMetrics.lineHeight); cursorLabel = context.achievements.descriptions[context.achievements.categories[equipSlot][scrollOffset + cursorIndex]];
                            if(cursorLabel != null && !atTopLevel) {
                                int lineCount;
                                if(cursorLabel.length() % descPerLine == 0) lineCount = cursorLabel.length() / descPerLine - 1;
                                else lineCount = cursorLabel.length() / descPerLine;
                                if(lineCount > (listWidth / 20) - 1) {
                                    if(descScroll++ > lineCount * 20 - listWidth + 20) descScroll = -20;
                                } else descScroll = 0;
                                renderGfx.setColor(16777215);
                                renderGfx.setClip(entryY, rowY + TextMetrics.lineHeight, displayRows, listWidth - TextMetrics.lineHeight);
                                for(int charIdx = 0; charIdx < cursorLabel.length(); charIdx++)
                                    renderGfx.drawChar(cursorLabel.charAt(charIdx),entryY + (charIdx % descPerLine * TextMetrics.charWidth), (rowY + TextMetrics.lineHeight) + (charIdx / descPerLine * TextMetrics.lineHeight) - descScroll,20);
                            }
                            entryY = originX + mainAnimation.anchorX(mainAnimation.frame(), 2); rowY = originY + mainAnimation.anchorY(mainAnimation.frame(), 2); displayRows = mainAnimation.width(mainAnimation.frame(), 2); listWidth = mainAnimation.height(mainAnimation.frame(), 2);
                            // The reward text for the highlighted achievement is wrapped and
                            // scrolled with textScroll, like the other description panels.
                            descPerLine = displayRows / TextMetrics.charWidth; cursorLabel = context.achievements.rewards[context.achievements.categories[equipSlot][scrollOffset + cursorIndex]];
                            if(cursorLabel != null && !atTopLevel) {
                                int lineCount;
                                if(cursorLabel.length() % descPerLine == 0)
                                        lineCount = cursorLabel.length() / descPerLine;
                                else
                                        lineCount = (cursorLabel.length() / descPerLine) + 1;
                                if(lineCount > listWidth / 20) {
                                    textScroll++;
                                    if(textScroll++ > lineCount * 20 - listWidth + 20) textScroll = -20;
                                } else textScroll = 0;
                                renderGfx.setColor(16777215); renderGfx.setClip(entryY, rowY, displayRows, listWidth);
                                for(int charIdx = 0; charIdx < cursorLabel.length(); charIdx++)
                                    renderGfx.drawChar(cursorLabel.charAt(charIdx),entryY + charIdx % descPerLine * TextMetrics.charWidth,rowY + (charIdx / descPerLine * TextMetrics.lineHeight) - textScroll, 20);
                            }
                            // The achievement scroll arrows use points 6 and 7 of frame 6.
                            if(scrollOffset > 0) {
				renderGfx.setClip((originX + mainAnimation.offsetX(mainAnimation.frame(), 6)) - (arrowImage.getHeight() / 2), originY + mainAnimation.offsetY(mainAnimation.frame(), 6) - arrowImage.getHeight(), arrowImage.getHeight(), arrowImage.getHeight());
				renderGfx.drawImage(arrowImage, (originX + mainAnimation.offsetX(mainAnimation.frame(), 6)) - (arrowImage.getHeight() / 2),originY + mainAnimation.offsetY(mainAnimation.frame(), 6),36);
                            }
                            if(scrollOffset + cursorIndex < context.achievements.categories[equipSlot].length - 1 && context.achievements.categories[equipSlot].length > mainAnimation.height(mainAnimation.frame(), 0) / 20) {
				renderGfx.setClip((originX + mainAnimation.offsetX(mainAnimation.frame(), 7)) - (arrowImage.getHeight() / 2), originY + mainAnimation.offsetY(mainAnimation.frame(), 7), arrowImage.getHeight(), arrowImage.getHeight());
				renderGfx.drawImage(arrowImage, (originX + mainAnimation.offsetX(mainAnimation.frame(), 7)) - (arrowImage.getHeight() / 2) * 3, originY + mainAnimation.offsetY(mainAnimation.frame(), 7),20);
                            }
                            break;
			case 6: // System menu
				// State 6 draws the five labels at points 1 to 5 of frame 7. The cursor uses
				// scrollOffset + 1 because point 0 holds the title.
				mainAnimation.setFrame(7); mainAnimation.draw(renderGfx, originX, originY);
				renderGfx.setColor(1379845); renderGfx.fillRect(originX + mainAnimation.anchorX(mainAnimation.frame(), 0), originY + mainAnimation.anchorY(mainAnimation.frame(), 0), mainAnimation.width(mainAnimation.frame(), 0), mainAnimation.height(mainAnimation.frame(), 0));
				renderGfx.setColor(16777215); renderGfx.drawString("Hãy chọn chức năng", originX + mainAnimation.offsetX(mainAnimation.frame(), 0), (originY - (TextMetrics.lineHeight / 2)) + mainAnimation.offsetY(mainAnimation.frame(), 0), 17);
				entryY = originX + mainAnimation.anchorX(mainAnimation.frame(), 0); rowY = originY + mainAnimation.anchorY(mainAnimation.frame(), 0); displayRows = mainAnimation.width(mainAnimation.frame(), 0); listWidth = mainAnimation.height(mainAnimation.frame(), 0);
				renderGfx.setColor(16777215);
				for(byte sysIdx = 0; sysIdx < 5; sysIdx++)
                                    renderGfx.drawString(mainMenuLabels[sysIdx],originX + mainAnimation.offsetX(mainAnimation.frame(), sysIdx + 1), originY + mainAnimation.offsetY(mainAnimation.frame(), sysIdx + 1),20);
				if(!atTopLevel) cursorAnimation.draw(renderGfx, originX + mainAnimation.offsetX(mainAnimation.frame(), scrollOffset + 1), originY + mainAnimation.offsetY(mainAnimation.frame(), scrollOffset + 1));
				break;
			case 7:
				// State 7 shows only this prompt; tab 7 leads here, and a confirm on that tab runs
				// the stage command.
				renderGfx.setColor(16777215); renderGfx.drawString("Nhấn nút Xác nhận để chơi tiếp", originX, originY,17);
				break;
		case 10: break;
		case 11: break;
		// State 12 reuses frame 7 for the settings backdrop and title, then draws the volume bar.
		case 12: mainAnimation.setFrame(7); mainAnimation.draw(renderGfx,
						originX, originY);
			renderGfx.setColor(139010); renderGfx.fillRect(originX +
						mainAnimation.anchorX(mainAnimation.frame(), 0), originY +
						mainAnimation.anchorY(mainAnimation.frame(), 0), mainAnimation.width(mainAnimation.frame(), 0),
						mainAnimation.height(mainAnimation.frame(), 0));
                        renderGfx.setColor(16777215); renderGfx.drawString("Cài đặt", originX +
					mainAnimation.offsetX(mainAnimation.frame(), 0), (originY -
					(TextMetrics.lineHeight / 2)) + mainAnimation.offsetY(mainAnimation.frame(), 0), 17);
                        GameUtils.drawVolumeBar(renderGfx); break;
		case 13:
			// The quit confirmation covers the whole screen, with softkey labels in the bottom
			// corners.
			renderGfx.setClip(0, 0, 240, 320); renderGfx.setColor(0); renderGfx.fillRect(0, 0, 240, 320);
			renderGfx.setColor(16777215); renderGfx.drawString("Xác nhận thoát?", 120, 160, 17);
			renderGfx.drawString("Xác nhận", 3, 317, 36); renderGfx.drawString("Hủy bỏ", 237, 317, 40);
			break;
		case 14: case 15: case 16:
		// States 14 to 17 hand drawing to the sub-screen.
		case 17: context.subScreen.paintScreen(renderGfx);
			break;
		default: break;
        }
    }

	/**
	 * Runs once per frame. It advances whichever marker is visible. Then, only when a tab change
	 * has set needsRefresh, it resets the cursor and rebuilds the state and list for the tab in
	 * selectedIndex. The flag is cleared first, so each tab change triggers one rebuild.
	 */
	public final void update() throws UnsupportedEncodingException { if(atTopLevel)
		selectAnimation.advance(); else cursorAnimation.advance();
                if(needsRefresh)
		{
                    needsRefresh = false;
                    // Tab index maps one to one onto screenState for tabs 0 to 7; tabs 2, 3 and 4
                    // also reload itemList.
                    switch(selectedIndex) {
                        case 0: scrollOffset = 0; cursorIndex = 0; screenState = 0; actionMode = false; break;
                        case 1: scrollOffset = 0; cursorIndex = 0; screenState = 1; actionMode = false; break;
                        // The equipment tab starts in the slot column (-1) with the slot-0
                        // candidates (kind 10) and the unequip row prepended, so item rows begin
                        // at index 1.
                        case 2: screenState = 2; selectedEquipment = null; equipSlot = -1; scrollOffset = 0; cursorIndex = 0;
                                ItemRegistry.listEquipment(new short[]{10}, itemList);
                                itemList.insertElementAt(new String[]{"Loại bỏ trang bị"},0); actionMode = true; break;
                        // The inventory starts on sub-tab 0 with kinds 0 to 7 and the sub-tab row
                        // focused.
                        case 3: screenState = 3; selectedEquipment = null; equipSlot = 0; scrollOffset = 0; cursorIndex = 0;
                                ItemRegistry.listItems(new short[]{0, 1, 2, 3, 4, 5, 6, 7}, itemList, 0); actionMode = false; break;
                        // The upgrade tab lists the selected member's skills. actionMode is set so
                        // the card shows its member-switch arrows.
                        case 4: ItemRegistry.listByIds(((Combatant)context.game.party.elementAt(selectedSlot)).skills, itemList); selectedEquipment = null; equipSlot = -1; scrollOffset = 0; cursorIndex = 0; screenState = 4; actionMode = true; break;
                        case 5: equipSlot = 0; scrollOffset = 0; cursorIndex = 0; screenState = 5; break;
                        case 6: scrollOffset = 0; cursorIndex = 0; screenState = 6; break;
                        // Copies the current volume into defaultVolume, the same snapshot taken
                        // before the settings panel opens.
                        case 7: GameUtils.defaultVolume = GameUtils.volume; screenState = 7; break;
                        default: break;
                    }
                }
                // This second switch runs every frame for the current state. Only state 2 and the
                // sub-screen states do any work.
                switch(screenState) {
                    case 0: break;
                    case 1: break;
                    // The comparison runs only while an item row, not the unequip row, is
                    // highlighted in the candidate list; otherwise every mark is cleared.
                    case 2: if(equipSlot != -1 && scrollOffset + cursorIndex != 0) {
                        // Stats of the highlighted item (0-5) against the currently equipped one (6-11)
                        int[] equipStats = new int[12];
                        // The highlighted absolute row is at least 1 here, so the row is an Item.
                        selectedEquipment = (Item)itemList.elementAt(scrollOffset + cursorIndex);
                        // Attributes are read in groups of three starting at index 2 (a stat code,
                        // then its value) and stop five entries before the end. Example: length 14
                        // reads codes at 2, 5 and 8. Codes 2, 4, 6, 7, 8 and 9 fill stats 0 to 5;
                        // other codes are skipped, and a null array leaves all stats at 0.
                        for(int i = 2; selectedEquipment.attributes != null && i < selectedEquipment.attributes.length - 5; i+=3)
                            switch(selectedEquipment.attributes[i])
                            {
                                case 2: equipStats[0] = selectedEquipment.attributes[i+1]; break;
                                case 4: equipStats[1] = selectedEquipment.attributes[i+1]; break;
                                case 6: equipStats[2] = selectedEquipment.attributes[i+1]; break;
                                case 7: equipStats[3] = selectedEquipment.attributes[i+1]; break;
                                case 8: equipStats[4] = selectedEquipment.attributes[i+1]; break;
                                case 9: equipStats[5] = selectedEquipment.attributes[i+1]; break;
                                default: break;
                            } Combatant brawler = (Combatant)context.game.party.elementAt(selectedSlot);
                            // The item kind minus 10 gives the member's slot, so kinds 10 to 14
                            // address slots 0 to 4. An occupied slot (id above 0) fills stats 6 to
                            // 11 from the equipped item, read the same way.
                            if(brawler.equipment[selectedEquipment.kind - 10] > 0)
                            {
                                short[] itemStats = ItemRegistry.getItem(brawler.equipment[selectedEquipment.kind - 10]).attributes;
                                for(int i = 2; itemStats != null && i < itemStats.length - 5; i+=3)
                                    switch(itemStats[i])
                                    {
                                        case 2: equipStats[6] = itemStats[i+1]; break;
                                        case 4: equipStats[7] = itemStats[i+1]; break;
                                        case 6: equipStats[8] = itemStats[i+1]; break;
                                        case 7: equipStats[9] = itemStats[i+1]; break;
                                        case 8: equipStats[10] = itemStats[i+1]; break;
                                        case 9: equipStats[11] = itemStats[i+1]; break;
                                        default: break;
                                    }
                            }
                        // Mark i is ';' when the highlighted item's stat beats the equipped one,
                        // '<' when it is lower, and empty when they are equal. paintCard appends
                        // marks 0 and 1 after maxHp and maxMp, and marks 2 to 5 after the four
                        // stat totals. Example: code 4 worth 10 against 6 on the equipped item
                        // sets mark 1 to ';'.
                        for(int i = 0; i < 6; i++) {
                            cursorMarks[i] = "";
                            if(equipStats[i] != equipStats[i + 6]) {
                                if(equipStats[i] > equipStats[i + 6])
                                    cursorMarks[i] = ";";
                                else
                                    cursorMarks[i] = "<";
                            }
                        }
                    } else
                        for(int i = 0; i < 6; i++)
                            cursorMarks[i] = ""; break;
                    case 3: break;
                    case 4: break;
                    case 5: break;
                    case 6: break;
                    case 7: break;
                    case 10: break;
                    case 11: break;
                    case 12: break;
                    case 13: break;
                    case 14: case 15: case 16:
                    // The sub-screen states also hand their per-frame update to the sub-screen.
                    case 17: context.subScreen.update(); break;
                    default: break;
                }
	}

	/**
	 * Keys are ignored while a script runs or the dialog has pending entries. translateKey turns
	 * the key code into an action. The tab bar handles it and returns while atTopLevel is set;
	 * otherwise the handler for screenState runs. In the lists, action 1 moves the cursor back and
	 * 6 moves it forward, 2 and 5 cycle members or sub-tabs, 8 and -6 confirm, and -7 backs out.
	 */
	public final void handleKey(int keyCode) {
		if(context.game.scriptRunning || context.game.dialog.box.pendingCount > 0) return;
                int actionType = translateKey(keyCode);
                if(atTopLevel)
                {
                    switch(actionType) {
                        // On the tab bar, -7 runs the stage command with 4 and 0 through the
                        // game's command runner; a confirm on tab 7 does the same.
                        case -7: context.game.runCommand(new String[]{"stage", String.valueOf(4), "0"}, false); break;
                        case -6: case 8: if(selectedIndex == 7) { context.game.runCommand(new String[]{"stage", String.valueOf(4), "0"}, false); return; }
                                         else { if(selectedIndex == 1) break; atTopLevel = false; }
                                         break;
                        // Moving between tabs wraps across 0 to 7 and raises needsRefresh so the
                        // next update rebuilds the panel.
                        case 2: selectedIndex--;
                                if(selectedIndex < 0) selectedIndex = 7; needsRefresh = true;
                                break;
                        case 5: selectedIndex++;
                                if(selectedIndex > 7) selectedIndex = 0; needsRefresh = true;
                                break;
                        // Action 6 enters the tab as a confirm does, except on tabs 1 and 7.
                        case 6: if(selectedIndex == 1) break; else if(selectedIndex == 7) break; atTopLevel = false; break;
                        default: break;
                    } return;
                }
		switch(screenState)
		{
			case 0: switch(actionType) {
                                        // Backing out returns to the tab bar with tab 0 still
                                        // selected and asks update to rebuild the tab, which
                                        // resets the cursor.
                                        case -7: selectedIndex = 0; scrollOffset = 0; cursorIndex = 0;
                                                 needsRefresh = true; atTopLevel = true; return;
					case -6: case 8:
                                                 // The absolute row chooses the trigger, numbered
                                                 // from 200. Example: cursor row 1 with scrollOffset
                                                 // 2 stores introIndex 3 and fires trigger 203.
                                                 context.game.introIndex = cursorIndex + scrollOffset;
                                                 context.game.runCommand(new String[]{"trigger", (new StringBuffer()).append(200 + context.game.introIndex).toString()}, false);
						 break;
                                        // On the top visible row with rows hidden above, the list
                                        // scrolls instead of the cursor moving. Moving above the
                                        // first row gives focus back to the tab bar.
                                        case 1: if(cursorIndex == 0 && scrollOffset > 0)
                                                {
                                                    scrollOffset--;
                                                    return;
                                                }
                                                else cursorIndex--;
						if(cursorIndex < 0) { selectedIndex = 0; scrollOffset = 0;
                                                          cursorIndex = 0; needsRefresh = true; atTopLevel = true;
                                                          return; }
						break;
                                        // maxRows is the index of the last visible row. Example: a
                                        // 100 px tall list gives 5 rows and maxRows 4. On that row
                                        // the list scrolls while entries remain below; otherwise
                                        // the cursor moves down, clamped to the last visible row
                                        // or, for short lists, to the last entry.
                                        case 6: int maxRows = mainAnimation.height(mainAnimation.frame(), 0) / 20 - 1;
                                                if(cursorIndex == maxRows && scrollOffset + cursorIndex < introEntries.size() - 1)
                                                { scrollOffset++; return; }
                                                if(introEntries.size() > maxRows) { cursorIndex++;
                                                    if(cursorIndex > maxRows) cursorIndex = maxRows; }
                                                else { cursorIndex++;
                                                    if(cursorIndex > introEntries.size() - 1) cursorIndex = introEntries.size() - 1; }
						break;
                                        default: break;
				}
				return;
				case 1: return;
				// Candidate kinds for each equipment slot, indexed by slot row: kind 10 + slot.
				case 2: short[][] equipSlots = {{ 10 },{ 11 },{ 12 },{ 13 },{ 14 }};
					// Slot column: a confirm moves into the candidate list for the highlighted
					// slot and resets the list cursor, keeping the list already loaded for that
					// slot.
					if(equipSlot == -1) {
                                                switch(actionType) {
					    	case -7: selectedEquipment = null; atTopLevel = true; return;
					    	case -6: case 8:
                                                         equipSlot = cursorIndex;
                                                         cursorIndex = 0;
					    		break;
					    	// Switching members wraps around the party size; the slot list stays
					    	// as loaded.
					    	case 2: selectedSlot--;
					    		if(selectedSlot < 0)
					    			selectedSlot = context.game.party.size() - 1;
					    		return;
					    	case 5: selectedSlot++;
					    		if(selectedSlot > context.game.party.size() - 1)
					    			selectedSlot = 0;
					    		return;
					    	// Moving between slots reloads the candidates for the new slot and
					    	// prepends the unequip row. Moving above slot 0 gives focus back to
					    	// the tab bar.
					    	case 1: cursorIndex--;
					    		if(cursorIndex < 0) { cursorIndex = 0; selectedEquipment = null;
					    	                              atTopLevel = true; return; }
                                                    	ItemRegistry.listEquipment(equipSlots[cursorIndex], itemList);
                                                        itemList.insertElementAt(new String[]{"Loại bỏ trang bị"},0); return;
					    	// The cursor is clamped to the last slot, and the list is reloaded
					    	// even when the cursor did not move.
					    	case 6: cursorIndex++;
					    		if(cursorIndex > GameUtils.equipSlotCount - 1)
					    			cursorIndex = GameUtils.equipSlotCount - 1;
                                                	ItemRegistry.listEquipment(equipSlots[cursorIndex], itemList);
                                                        itemList.insertElementAt(new String[]{"Loại bỏ trang bị"},0); return;
                                                default: break;
					    }
					    return; }
                                        else switch(actionType) {
                                                // Returns to the slot column on slot 0 and reloads
                                                // the list to match that slot.
                                                case -7: equipSlot = -1; scrollOffset = 0;
                                                         cursorIndex = 0; selectedEquipment = null;
                                                         ItemRegistry.listEquipment(equipSlots[cursorIndex], itemList);
                                                         itemList.insertElementAt(new String[]{"Loại bỏ trang bị"},0); return;
						// On the unequip row, an occupied slot has its item passed to equip with
						// false, and then the slot id is cleared; an empty slot ignores the key.
						// Both the unequip path and a successful equip return to slot 0 of the
						// slot column.
						case -6: case 8: Combatant brawler = (Combatant)context.game.party.elementAt(selectedSlot);
							 // The first row unequips the current item
							 if(scrollOffset + cursorIndex == 0)
								 if(brawler.equipment[equipSlot] != 0) {
									selectedEquipment = ItemRegistry.getItem(brawler.equipment[equipSlot]);
								 	brawler.equip(selectedEquipment,false); brawler.equipment[equipSlot] = 0;
								 	equipSlot = -1; scrollOffset = 0;
                                                                        cursorIndex = 0;
                                                                        ItemRegistry.listEquipment(equipSlots[cursorIndex], itemList);
                                                                        itemList.insertElementAt(new String[]{"Loại bỏ trang bị"},0); return; }
								 else return;
							 // attributes[1] holds the required job, where 0 accepts any job. The
							 // attribute five from the end holds the minimum level, which is
							 // compared with getStat(0, 0). A failed check shows a message and
							 // keeps focus in the list.
							 selectedEquipment = (Item)itemList.elementAt(scrollOffset + cursorIndex);
							 if(selectedEquipment.attributes[1] != brawler.job && selectedEquipment.attributes[1] != 0)
							 { context.game.runCommand(new String[]{"info", "Chức nghiệp không đúng, không thể trang bị"},false); return; }
							 if(selectedEquipment.attributes[selectedEquipment.attributes.length - 5] > brawler.getStat(0,0))
							 { context.game.runCommand(new String[]{"info", "Cấp bậc chưa đủ, không thể trang bị"},false); return; }
							 brawler.equip(selectedEquipment,true); equipSlot = -1; scrollOffset = 0;
                                                         cursorIndex = 0; ItemRegistry.listEquipment(equipSlots[cursorIndex], itemList);
                                                         itemList.insertElementAt(new String[]{"Loại bỏ trang bị"},0);
							 break;
					    	// Moving resets textScroll to -20 so the next description starts again
					    	// from just below its box.
					    	case 1: if(cursorIndex == 0 && scrollOffset > 0) scrollOffset--;
                                                        else if(--cursorIndex < 0)
					    	                cursorIndex = 0; textScroll = -20; return;
					    	// Same scroll-or-move rule as the intro list, measured on rectangle 1
					    	// of frame 3, the frame the last paint of this state leaves set.
					    	case 6: int maxRows = mainAnimation.height(mainAnimation.frame(), 1) / 20 - 1;
					    	        if(cursorIndex == maxRows && scrollOffset + cursorIndex < itemList.size() - 1) scrollOffset++;
					    	        else if(itemList.size() > maxRows) { cursorIndex++;
					    	            if(cursorIndex > maxRows) cursorIndex = maxRows; }
					    	        else { cursorIndex++;
			                                    if(cursorIndex > itemList.size() - 1)
                                    	                cursorIndex = itemList.size() - 1; }
					    	        textScroll = -20; return;
                                                default: break;
					    }
					    return;
				case 3:
                                        // Item kinds for the three inventory sub-tabs, indexed by
                                        // equipSlot.
                                        short[][] itemTypes = {{ 0, 1, 2, 3, 4, 5, 6, 7 },{ 10, 11, 12, 13, 14 },{ 30, 31 }};
					// With the sub-tab row focused, a confirm or action 6 moves into the list, 2
					// and 5 cycle sub-tabs 0 to 2 and reload the list, and -7 or 1 go back to the
					// tab bar.
					if(!actionMode) switch(actionType)
					{
					    	// selectedIndex is set back to 3 without raising needsRefresh, so the
					    	// inventory panel stays as it is.
					    	case -7: case 1: atTopLevel = true; selectedIndex = 3; break;
					    	case -6: case 6: case 8: actionMode = true; return;
                                                case 2: equipSlot--;
					    		if(equipSlot < 0) equipSlot = 2;
                                                        scrollOffset = 0; cursorIndex = 0; textScroll = -20;
                                                        ItemRegistry.listItems(itemTypes[equipSlot], itemList, 0); return;
					    	case 5: equipSlot++;
					    		if(equipSlot > 2) equipSlot = 0;
					    		scrollOffset = 0; cursorIndex = 0; textScroll = -20;
                                                        ItemRegistry.listItems(itemTypes[equipSlot], itemList, 0); return;
                                                default: break;
					    		}
					    else switch(actionType)
					    {
					    	// -7 moves focus from the list back to the sub-tab row.
					    	case -7: actionMode = false; break;
					    	case -6: case 8:
					    		// Sub-tab 0: kinds 0 and 2 act on the selected member, and kinds
					    		// 1, 3 and 6 act on every member.
					    		if(equipSlot == 0)
					    		{
					    			if(itemList.size() > 0) {
					    				selectedEquipment = (Item)itemList.elementAt(scrollOffset + cursorIndex);
				    					switch(selectedEquipment.kind)
					    				{
				    						case 0: case 2:
					    							Combatant charc = (Combatant)context.game.party.elementAt(selectedSlot);
					    							// Kind 2 works only on a member flagged dead, and
					    							// every other kind only on a living member.
					    							if(selectedEquipment.kind == 2 && !charc.dead)
					    							{
					    								context.game.runCommand(new String[]{"info", "Không thể sử dụng!"}, false);
					    								return;
					    							}
					    							if(charc.dead && selectedEquipment.kind != 2)
					    							{
					    								context.game.runCommand(new String[]{"info", "Không thể sử dụng!"}, false);
					    								return;
					    							}
					    							// Kind 0 is refused when what it restores is already
					    							// full. With only attribute 2 set, getStat(3, 0)
					    							// must be below getStat(2, 3). With only attribute 3
					    							// set, getStat(5, 0) must be below getStat(4, 3).
					    							// With both set, it is refused only when both are
					    							// full. paintCard reads these same pairs as hp/maxHp
					    							// and mp/maxMp.
					    							if((charc.getStat(3,0) >= charc.getStat(2,3) &&
					    								selectedEquipment.attributes[2] != 0 &&
					    								selectedEquipment.attributes[3] == 0) &&
				    									selectedEquipment.kind == 0)
					    							{
					    								context.game.runCommand(new String[]{"info", "Không thể sử dụng!"}, false);
					    								return;
					    							}
					    							if((charc.getStat(5,0) >= charc.getStat(4,3) &&
					    								selectedEquipment.attributes[2] == 0 &&
					    								selectedEquipment.attributes[3] != 0) &&
				    									selectedEquipment.kind == 0)
					    							{
					    								context.game.runCommand(new String[]{"info", "Không thể sử dụng!"}, false);
					    								return;
					    							}
					    							if((charc.getStat(5,0) >= charc.getStat(4,3) &&
					    								charc.getStat(3,0) >= charc.getStat(2,3) &&
					    								selectedEquipment.attributes[2] != 0 &&
					    								selectedEquipment.attributes[3] != 0) &&
				    									selectedEquipment.kind == 0)
					    							{
					    								context.game.runCommand(new String[]{"info", "Không thể sử dụng!"},false);
					    								return;
					    							}

				    								// After use, addItem is called with -1 for the
				    								// item's id and the list is rebuilt. If the used row
				    								// no longer exists, the view scrolls back one row
				    								// or, when unscrolled, the cursor steps up.
				    								charc.useItem(selectedEquipment);
					    							ItemRegistry.addItem(selectedEquipment.id, -1);
				    								selectedEquipment = null;
					    							ItemRegistry.listItems(new short[]{0, 1, 2, 3, 4, 5, 6, 7}, itemList, 0);
					    							if(itemList.size() <= cursorIndex + scrollOffset)
				    								{
					    								if(scrollOffset != 0)
					    								{
					    									scrollOffset--;
					    									return;
					    								}
					    								cursorIndex--;
					    							}
					    							break;
						    			    case 1: case 3: case 6:
					    							// Party-wide items reset the cursor to the top after
					    							// the list is rebuilt.
					    							for(int i = 0; i < context.game.party.size(); i++) {
				    									((Combatant)context.game.party.elementAt(i)).useItem(selectedEquipment);
					    							}
					    							ItemRegistry.addItem(selectedEquipment.id, -1);
				    								selectedEquipment = null;
				    								ItemRegistry.listItems(new short[]{0, 1, 2, 3, 4, 5, 6, 7}, itemList, 0);
					    							scrollOffset = 0;
					    							cursorIndex = 0;
						    			    return;
						    			    default: break;
					    					}
					    			} return;
					    		} else if(equipSlot == 2) { if(itemList.size() > 0) { selectedEquipment =
					    		                                                    (Item)itemList.elementAt(scrollOffset + cursorIndex);
					    		    // Sub-tab 2: a kind-31 item with units left whose first effect
					    		    // value is 64 fires the trigger named by its second effect
					    		    // value, passing true to runCommand. Any other item in that
					    		    // sub-tab, and any confirm on sub-tab 1, does nothing.
					    		    if(selectedEquipment.kind == 31 && selectedEquipment.count > 0 &&
					    		            selectedEquipment.effect[0] == 64) { context.game.runCommand(new String[]{"trigger", (new StringBuffer()).append(selectedEquipment.effect[1]).toString()}, true); return; }
					    		    } }
					    		break;
					    	// Moves back a row, scrolling when on the top visible row; above the
					    	// first row, focus returns to the sub-tab row.
					    	case 1:
                                                     if(cursorIndex == 0 && scrollOffset > 0)
					    	        scrollOffset--;
					    	     else if(--cursorIndex < 0)
					    	     {
					    	        actionMode = false;
					    	        cursorIndex = 0;
					    	     } textScroll = -20; return;
					    	// While the list has focus, 2 and 5 switch the target member, who is
					    	// the one kind 0 and 2 items act on.
					    	case 2: selectedSlot--;
					    		if(selectedSlot < 0) selectedSlot = context.game.party.size() - 1;
					    		return;
					    	case 5: selectedSlot++;
					    		if(selectedSlot > context.game.party.size() - 1) selectedSlot = 0;
					    		return;
					    	// Scroll rule measured on rectangle 0 of frame 4, the frame the
					    	// inventory paint leaves set.
					    	case 6: int maxRows = mainAnimation.height(mainAnimation.frame(), 0) / 20 - 1;
					    	        if(cursorIndex == maxRows && scrollOffset + cursorIndex < itemList.size() - 1) scrollOffset++;
					    	        else if(itemList.size() > maxRows){ cursorIndex++;
					    	            if(cursorIndex > maxRows) cursorIndex = maxRows; }
					    	        else { cursorIndex++;
			                                    if(cursorIndex > itemList.size() - 1) cursorIndex = itemList.size() - 1; }
					    	        textScroll = -20; return;
                                                default: break;
					    }
					    return;
				// In the upgrade list, a confirm stores the highlighted skill and the next paint
				// shows it in the detail view; an empty list ignores the confirm.
				case 4:
					if(selectedEquipment == null) { switch(actionType)
					{		    	case -7: atTopLevel = true; return;
					    	case -6: case 8: if(itemList.size() == 0) return;
					    		selectedEquipment = (Item)itemList.elementAt(scrollOffset + cursorIndex); break;
						case 1: if(cursorIndex == 0 && scrollOffset > 0) scrollOffset--;
						        else { cursorIndex--; if(cursorIndex < 0) { atTopLevel = true; cursorIndex = 0; } }
						        textScroll = -20; return;
						// Switching members reloads that member's skills and resets the cursor and
						// the description scroll.
						case 2: selectedSlot--;
							if(selectedSlot < 0) selectedSlot = context.game.party.size() - 1;
							ItemRegistry.listByIds(((Combatant)context.game.party.elementAt(selectedSlot)).skills, itemList);
							cursorIndex = 0; scrollOffset = 0; textScroll = -20; return;
						case 5: selectedSlot++;
				    		        if(selectedSlot > context.game.party.size() - 1) selectedSlot = 0;
				    			ItemRegistry.listByIds(((Combatant)context.game.party.elementAt(selectedSlot)).skills, itemList);
				    			cursorIndex = 0; scrollOffset = 0; textScroll = -20; return;
						// Scroll rule measured on rectangle 0 of frame 5, the frame the upgrade
						// paint leaves set.
						case 6: int maxRows = mainAnimation.height(mainAnimation.frame(), 0) / 20 - 1;
							if(cursorIndex == maxRows && scrollOffset + cursorIndex < itemList.size() - 1) scrollOffset++;
							else if(itemList.size() > maxRows) { cursorIndex++;
							    if(cursorIndex > maxRows) cursorIndex = maxRows; }
							else { cursorIndex++;
							    if(cursorIndex > itemList.size() - 1) cursorIndex = itemList.size() - 1; }
							textScroll = -20; return;
						default: break;
					}
					return; }
					switch(actionType)
					{
					    	// In the detail view, -7 returns to the list.
					    	case -7: selectedEquipment = null; return;
					    	case -6: case 8:
			    				// The level needed comes from the next-level item, five entries
			    				// from the end of its attributes, the same position the equip
			    				// check reads.
			    				short requiredLevel = ItemRegistry.getItem(selectedEquipment.attributes[selectedEquipment.attributes.length - 2]).attributes[
                                                                                  ItemRegistry.getItem(selectedEquipment.attributes[selectedEquipment.attributes.length - 2]).attributes.length -5];
			    				// The last four attributes are the current level, highest level,
			    				// next-level id and cost, in that order.
			    				short currentLevel = selectedEquipment.attributes[selectedEquipment.attributes.length - 4];
					    		short highestLevel = selectedEquipment.attributes[selectedEquipment.attributes.length - 3];
					    		short nextLevelId = selectedEquipment.attributes[selectedEquipment.attributes.length - 2];
				    			short moneyNeed = selectedEquipment.attributes[selectedEquipment.attributes.length - 1];
					    		Combatant charc = (Combatant)context.game.party.elementAt(selectedSlot);

				    			// The checks run in order: already at the highest level, member
				    			// level too low, then not enough gold. Each failure shows a
				    			// message and leaves gold and skills untouched.
				    			if(currentLevel == highestLevel)
				    			{
				    				context.game.runCommand(new String[]{"info", "Đã đạt tới đẳng cấp cao nhất!"},false);
				    				return;
				    			}
				    			if(requiredLevel > charc.getStat(0,0))
				    			{
				    				context.game.runCommand(new String[]{"info", (new StringBuffer("Cấp bậc chưa đủ!\\nCần")).append(requiredLevel).append(" cấp ").toString()},false);
				    				return;
				    			}

				    			if(moneyNeed > context.game.gold)
				    			{
				    				context.game.runCommand(new String[]{"info", "Không đủ tiền, hãy đổi thêm!"},false);

				    				// After the message, the following commands are queued as a
				    				// script whose if and end entries branch on a result value;
				    				// only the result=1 branch adds money.
				    				context.game.runCommand(new String[]{"ptext", "1", "41"}, false);
				    				context.game.runCommand(new String[]{"if", "result=1"},false);
				    				context.game.runCommand(new String[]{"sendmsg", "21", "1", "0"}, false);
				    				context.game.runCommand(new String[]{"if", "result=1"},false);
				    				context.game.runCommand(new String[]{"info", "Gửi đi thành công!\\nNhận được 50000 lượng"},false);
				    				context.game.runCommand(new String[]{"info", "Hãy lưu dữ liệu kịp thời."},false);
				    				context.game.runCommand(new String[]{"money", "50000"},false);
				    				context.game.runCommand(new String[]{"end"},false);
				    				context.game.runCommand(new String[]{"if", "result=0"},false);
				    				context.game.runCommand(new String[]{"info", "Tin nhắn chưa được gửi đi\\nMua sắm thất bại!"},false);
				    				context.game.runCommand(new String[]{"end"},false);
				    				context.game.runCommand(new String[]{"end"},false);

					    			return;
				    			}
					    		// Gold is paid first. The skill is then replaced by its next-level
					    		// id in the member's skills array, searching only up to the first
					    		// 0 entry, and the list is rebuilt. Example: skills {12, 15, 0},
					    		// upgrading 15 with next id 16, become {12, 16, 0}. The view then
					    		// returns to the list.
					    		context.game.gold -= moneyNeed;
					    		for(int holding = 0; holding < charc.skills.length; holding++)
					    		{
					    			if(charc.skills[holding] == 0) break;
				    				if(charc.skills[holding] == selectedEquipment.id) {
				    					charc.skills[holding] = nextLevelId;
				    					ItemRegistry.listByIds(charc.skills, itemList);
				    					break;
					    			}
					    		} selectedEquipment = null; break;
					    	default: break;
					}
					return;
				// Achievements: 2 and 5 cycle categories 0 to 4 and reset the cursor; 1 and 6 move
				// within the category's list.
				case 5:switch(actionType)
					{
					    	case -7: atTopLevel = true; return;
					    	case 1: if(cursorIndex == 0 && scrollOffset > 0) scrollOffset--;
					    	        else { --cursorIndex; if(cursorIndex < 0) { atTopLevel = true; cursorIndex = 0; } }
					    	            textScroll = -20; return;
					    	// Scroll rule measured on rectangle 0 of frame 6, the frame the
					    	// achievement paint leaves set.
					    	case 6: int maxRows = mainAnimation.height(mainAnimation.frame(), 0) / 20 - 1;
					    	        if(cursorIndex == maxRows && scrollOffset + cursorIndex < context.achievements.categories[equipSlot].length - 1) scrollOffset++;
					    	        else if(context.achievements.categories[equipSlot].length > maxRows) { cursorIndex++;
					    	            if(cursorIndex > maxRows) cursorIndex = maxRows; }
					    	        else { cursorIndex++;
			                                       if(cursorIndex > context.achievements.categories[equipSlot].length - 1)
                                    	                       cursorIndex = context.achievements.categories[equipSlot].length - 1; }
					    	        textScroll = -20; return;
					    	case 2: equipSlot--; if(equipSlot < 0) equipSlot = 4; scrollOffset = 0;
					    		cursorIndex = 0; return;
					    	case 5: equipSlot++; if(equipSlot >= 5) equipSlot = 0; scrollOffset = 0; cursorIndex = 0; return;
					    	default: break;
					    }
					    return;
				case 6: switch(actionType)
					{
					    	case -7: atTopLevel = true; return;
					    	// A confirm acts on the menu row held in scrollOffset.
					    	case -6: case 8: switch(scrollOffset) {
					    		// Row 0 saves to slot 1 and reports success or failure.
					    		case 0: if(context.game.saveGame(1, context.player.saveData))
                                                                    {
                                                                          context.game.runCommand(new String[]{"info", "Lưu trữ thành công"},false);
                                                                          return;
                                                                    }
					    			     context.game.runCommand(new String[]{"info", "Không thể lưu trữ"},false);
					    			     return;
						        // Row 1 fires trigger 362 and then loads slot 1.
						        case 1: context.game.runCommand(new String[]{"trigger", "362"},false);
						                context.game.loadGame(1); return;
						        // Row 2 takes a snapshot of the volume so that -7 in settings can
						        // restore it.
						        case 2: GameUtils.defaultVolume = GameUtils.volume;
								        screenState = 12; return;
						        case 3: context.showHelp(true); return;
						        case 4: screenState = 13; return;
						        default: break; }
                                                return;
                                                // The row moves between 0 and 4; moving above row 0
                                                // gives focus back to the tab bar.
                                                case 1: scrollOffset--; if(scrollOffset < 0) { atTopLevel = true;
                                                            scrollOffset = 0; return; }
						        break;
					    	case 6: scrollOffset++; if(scrollOffset >= 5) { scrollOffset = 4; return; }
						        break;
					    	default: break;
					}
					return;
				case 10: return;
				case 11: return;
				case 12: switch(actionType)
					{
					    	// Cancel restores the snapshot and sends ten times that step to the
					    	// player. A muted player with a restored volume above 0 is unmuted and
					    	// restarts the track saved in loadScreen; a restored volume of 0 mutes
					    	// and stops. In every case the system menu comes back.
					    	case -7: GameUtils.volume = GameUtils.defaultVolume;
								 context.sound.setVolume(GameUtils.defaultVolume * 10);
                                                                 if(context.sound.isMuted() && GameUtils.defaultVolume > 0) {
                                                                     context.sound.setMuted(false);
				    					     context.sound.play(savedTrackId,savedLoopCount);
                                                                 } else if(GameUtils.volume <= 0) {
						        	     context.sound.setMuted(true); context.sound.stop();
                                                                 } screenState = 6; return;
                                            // A confirm stores the settings with 0 for a zero
                                            // volume and 1 otherwise, then returns to the system
                                            // menu.
                                            case -6: case 8: if(GameUtils.volume == 0) GameUtils.saveSettings(true, context, 0);
                                                            else GameUtils.saveSettings(true, context, 1);
                                                             screenState = 6; break;
						// Volume steps run from 0 to 9 and reach the player as 0 to 90. Stepping
						// down to 0 mutes and pauses; a step up from mute unmutes and restarts the
						// saved track with its loop count.
						case 2: if(GameUtils.volume > 0) { GameUtils.volume--; context.sound.setVolume(GameUtils.volume * 10); }
						        if(GameUtils.volume <= 0 && !context.sound.isMuted()) { context.sound.setMuted(true); context.sound.pause();}
						        return;
						case 5: if(GameUtils.volume < 9) { GameUtils.volume++; context.sound.setVolume(GameUtils.volume * 10); }
							if(context.sound.isMuted()) {
								context.sound.setMuted(false);
								context.sound.play(savedTrackId,savedLoopCount);
							}
							return;
						default: break;
					}
					return;
				// Only -6 confirms the quit; -7 goes back to the system menu, and every other
				// action is ignored.
				case 13: switch(actionType)
					{		    	case -7: screenState = 6; return;
					    	case -6: context.exitGame(); return;
					    	default: return;
					}
				default: break;
        		}
	}

	public final void keyReleased(int keyCode) {}

	/**
	 * Draws one member card from frame 1 of the shared animation at (drawX, drawY): portrait
	 * animation, level digits, the hp, mp and experience bars with their numbers, and the four
	 * stat totals. It leaves mainAnimation on frame 1, so callers set their own frame again before
	 * reading the layout.
	 */
	private void paintCard(Graphics renderGfx, Combatant targetCharc, int charIndex, int drawX, int drawY)
	{
		mainAnimation.setFrame(1); mainAnimation.draw(renderGfx, drawX, drawY);
                int maxHp = targetCharc.getStat(2, 3), hp = targetCharc.getStat(3, 0);
		int maxMp = targetCharc.getStat(4, 3), mp = targetCharc.getStat(5, 0);
                // The experience goal comes from expTable, indexed by the member's level,
                // getStat(0, 0).
                int nextLevelExp = LevelTable.expTable[targetCharc.getStat(0, 0)], exp = targetCharc.getStat(1, 0);
		// The percentage is truncated to a whole number before it is scaled to the bar width.
		// Example: HP 37 of max 120 gives 30%, so an 80 px bar is clipped to 24 px.
		int hpBarWidth = (hp * 100 / maxHp) * hpBarImage.getWidth() / 100;
		int mpBarWidth = (mp * 100 / maxMp) * mpBarImage.getWidth() / 100;
		int expBarWidth = (exp * 100 / nextLevelExp) * expBarImage.getWidth() / 100;

		// The portrait animation is chosen by charIndex, the member's party position, so charIndex
		// must be a slot that loadScreen filled.
		itemAnimations[charIndex].draw(renderGfx,drawX + mainAnimation.offsetX(mainAnimation.frame(), 0), drawY + mainAnimation.offsetY(mainAnimation.frame(), 0));
                GameUtils.drawAlignedDigits(renderGfx, digitSheet, targetCharc.getStat(0, 0),drawX + mainAnimation.offsetX(mainAnimation.frame(), 1), drawY + mainAnimation.offsetY(mainAnimation.frame(), 1),digitSheet.getWidth() / 13, digitSheet.getHeight(),20);

		// Both bar frames use the same icon image, at points 2 and 3, and the experience frame
		// sits at point 6. Each bar image is then drawn over its frame, clipped to its computed
		// width.
		renderGfx.drawImage(iconImage,drawX + mainAnimation.offsetX(mainAnimation.frame(), 2), drawY + mainAnimation.offsetY(mainAnimation.frame(), 2),20);
		renderGfx.drawImage(iconImage,drawX + mainAnimation.offsetX(mainAnimation.frame(), 3), drawY + mainAnimation.offsetY(mainAnimation.frame(), 3),20);
		renderGfx.drawImage(moreImage,drawX + mainAnimation.offsetX(mainAnimation.frame(), 6), drawY + mainAnimation.offsetY(mainAnimation.frame(), 6),20);

		renderGfx.setClip(drawX + mainAnimation.offsetX(mainAnimation.frame(), 2), drawY + mainAnimation.offsetY(mainAnimation.frame(), 2),hpBarWidth, hpBarImage.getHeight());
		renderGfx.drawImage(hpBarImage,drawX + mainAnimation.offsetX(mainAnimation.frame(), 2), drawY + mainAnimation.offsetY(mainAnimation.frame(), 2),20);
		renderGfx.setClip(drawX + mainAnimation.offsetX(mainAnimation.frame(), 3), drawY + mainAnimation.offsetY(mainAnimation.frame(), 3),mpBarWidth, mpBarImage.getHeight());
		renderGfx.drawImage(mpBarImage,drawX + mainAnimation.offsetX(mainAnimation.frame(), 3), drawY + mainAnimation.offsetY(mainAnimation.frame(), 3),20);
		renderGfx.setClip(drawX + mainAnimation.offsetX(mainAnimation.frame(), 6), drawY + mainAnimation.offsetY(mainAnimation.frame(), 6),expBarWidth, expBarImage.getHeight());
		renderGfx.drawImage(expBarImage,drawX + mainAnimation.offsetX(mainAnimation.frame(), 6), drawY + mainAnimation.offsetY(mainAnimation.frame(), 6),20);

		// In state 2, the comparison marks from update are appended after the max values and the
		// stat totals; other states append nothing.
		GameUtils.drawDigitPair(renderGfx, digitSheet, Integer.toString(hp),(new StringBuffer()).append(Integer.toString(maxHp)).append(screenState == 2 ? cursorMarks[0] : "").toString(),
                                        drawX + mainAnimation.offsetX(mainAnimation.frame(), 4), drawY + mainAnimation.offsetY(mainAnimation.frame(), 4),digitSheet.getWidth() / 13, digitSheet.getHeight());
		GameUtils.drawDigitPair(renderGfx, digitSheet, Integer.toString(mp),(new StringBuffer()).append(Integer.toString(maxMp)).append(screenState == 2 ? cursorMarks[1] : "").toString(),
                                        drawX + mainAnimation.offsetX(mainAnimation.frame(), 5), drawY + mainAnimation.offsetY(mainAnimation.frame(), 5),digitSheet.getWidth() / 13, digitSheet.getHeight());
		GameUtils.drawDigits(renderGfx, digitSheet, exp, nextLevelExp,
					drawX + mainAnimation.offsetX(mainAnimation.frame(), 7), drawY + mainAnimation.offsetY(mainAnimation.frame(), 7),digitSheet.getWidth() / 13, digitSheet.getHeight());

		// Each stat total is getStat(n, 0) plus getStat(n, 3) for n from 6 to 9, drawn 2 px below
		// its point.
		GameUtils.drawDigitText(renderGfx, digitSheet, (new StringBuffer()).append(targetCharc.getStat(6, 0) + targetCharc.getStat(6, 3)).append(screenState == 2 ? cursorMarks[2] : "").toString(),
                                        drawX + mainAnimation.offsetX(mainAnimation.frame(), 8), 2 + (drawY + mainAnimation.offsetY(mainAnimation.frame(), 8)),digitSheet.getWidth() / 13, digitSheet.getHeight());
		GameUtils.drawDigitText(renderGfx, digitSheet, (new StringBuffer()).append(targetCharc.getStat(7, 0) + targetCharc.getStat(7, 3)).append(screenState == 2 ? cursorMarks[3] : "").toString(),
                                        drawX + mainAnimation.offsetX(mainAnimation.frame(), 9), 2 + (drawY + mainAnimation.offsetY(mainAnimation.frame(), 9)),digitSheet.getWidth() / 13, digitSheet.getHeight());
		GameUtils.drawDigitText(renderGfx, digitSheet, (new StringBuffer()).append(targetCharc.getStat(8, 0) + targetCharc.getStat(8, 3)).append(screenState == 2 ? cursorMarks[4] : "").toString(),
                                        drawX + mainAnimation.offsetX(mainAnimation.frame(), 10), 2 + (drawY + mainAnimation.offsetY(mainAnimation.frame(), 10)),digitSheet.getWidth() / 13, digitSheet.getHeight());
		GameUtils.drawDigitText(renderGfx, digitSheet, (new StringBuffer()).append(targetCharc.getStat(9, 0) + targetCharc.getStat(9, 3)).append(screenState == 2 ? cursorMarks[5] : "").toString(),
                                        drawX + mainAnimation.offsetX(mainAnimation.frame(), 11), 2 + (drawY + mainAnimation.offsetY(mainAnimation.frame(), 11)),digitSheet.getWidth() / 13, digitSheet.getHeight());

		// The member-switch arrows appear only while actionMode is set and a panel, not the tab
		// bar, has focus.
		if(actionMode && !atTopLevel) {
			// Left/right arrows bounce back and forth between offsets -1 and 4
			pulseOffset += pulseUp ? 1 : -1;
			if(pulseOffset > 3) pulseUp = false;
			else if(pulseOffset < 0) pulseUp = true;
			// The left arrow moves right as pulseOffset grows and the right arrow moves left, so
			// the pair pulses inward and outward together.
			int leftArrowX = drawX + mainAnimation.offsetX(mainAnimation.frame(), 12) - cellWidth / 2 + pulseOffset;
			int leftArrowY = drawY + mainAnimation.offsetY(mainAnimation.frame(), 12);
			renderGfx.setClip(leftArrowX, leftArrowY, cellWidth, cellHeight);
			// The arrow sheet holds four cells side by side. Drawing the sheet two cells to the
			// left puts cell 2 inside the clip for the left arrow. The draw below shifts it three
			// cells, which shows cell 3 for the right arrow.
			renderGfx.drawImage(arrowImage,leftArrowX - (cellWidth << 1), leftArrowY,20);
			int rightArrowX = drawX + mainAnimation.offsetX(mainAnimation.frame(), 13) - cellWidth / 2 - pulseOffset;
			int rightArrowY = drawY + mainAnimation.offsetY(mainAnimation.frame(), 13);
			renderGfx.setClip(rightArrowX, rightArrowY, cellWidth, cellHeight);
			renderGfx.drawImage(arrowImage,rightArrowX - cellWidth * 3, rightArrowY,20);
		}
	}
}
