/*
 * Holds a list of child items with one selection, showing the selection at full alpha and
 * deselected items faded. Items added through createItem or addItem are stacked with appendBelow.
 * handleInput turns clicks, navigation keys and item key codes into a new selection and returns
 * the chosen key code. A zero layoutMode keeps the stacked list. Any other value is a cell size
 * that addHeaderBox and layoutItems use to arrange items in two columns and a bottom row.
 */
package app.terrain;

public class Menu extends Sprite {
    static int defaultColour;
    public static boolean wideSpacing;
    public static ImageSource font;

    /**
     * The child currently selected; highlightSelected falls back to firstChild when this is null.
     */
    public Sprite selectedItem;
    /**
     * Alpha that fadeLastItem gives a deselected item, and the floor that the grid-mode fade in
     * handleInput stops at.
     */
    public int fadeLimit;
    /**
     * Zero selects list behaviour; any other value is the cell size in pixels for the grid and
     * header boxes.
     */
    public int layoutMode;

    public Menu() {
        colour = defaultColour;
        fadeLimit = 16384;
        // insertByZOrder keeps children in descending z-order, so -1000 places the menu after
        // siblings with higher values.
        zOrder = -1000;
    }

    public final TextBlock createKeyedItem(String text) {
        // The first character becomes the key code. With wideSpacing and a space as the second
        // character, both are cut from the shown text, so "S Start" shows "Start" under key 'S'.
        char keyCode = text.charAt(0);
        if (wideSpacing && text.charAt(1) == ' ') {
            text = text.substring(2);
        }

        return createItem(text, keyCode);
    }

    public final TextBlock createItem(String text, int keyCode) {
        TextBlock item = new TextBlock();
        item.setText(text);
        item.setKeyCode(keyCode);
        // Padding goes on both sides because appendBelow places the item at the current height, so
        // in an empty narrow menu the item sits at y 2 and the menu ends 2 pixels below it.
        if (wideSpacing) {
            height += 4;
        } else {
            height += 2;
        }
        addItem(item);
        if (wideSpacing) {
            height += 4;
        } else {
            height += 2;
        }
        return item;
    }

    public final TextBlock createKeyedItemAt(String text, int frame) {
        TextBlock item = createKeyedItem(text);
        item.setFrame(frame);
        return item;
    }

    public final void addItem(Sprite sprite) {
        // The first item added becomes the selection; later ones start at half alpha.
        if (selectedItem == null) {
            selectedItem = sprite;
        } else {
            sprite.setAlpha(16384);
        }

        appendBelow(sprite);
    }

    public final void addHeaderBox(int keyCode, int frame) {
        // The box is a square with side layoutMode, appended without stacking. The font frame is
        // centred in it, so a 16 by 20 glyph in a 48 cell sits at (16, 14).
        int cell = layoutMode;
        int boxContainer = cell;
        Sprite box = new Sprite();
        box.colour = colour;
        box.setKeyCode(keyCode);
        box.setSize(cell, boxContainer);
        appendChild(box);
        Sprite header = new Sprite();
        header.setImage(font, frame);
        header.setPositionPx(cell - header.width >> 1, boxContainer - header.height >> 1);
        header.setAlpha(fadeLimit);
        box.insertByZOrder(header);
    }

    private final void fadeLastItem() {
        Sprite item = getLastItem();
        if (item != null) {
            item.setAlpha(fadeLimit);
        }
    }

    public final Sprite getLastItem() {
        // Returns the selected item's last child when it has children, otherwise the item itself,
        // so header boxes fade and highlight their glyph rather than the box.
        Sprite current = selectedItem;
        if (current == null || current.firstChild == null) {
            return current;
        }

        current = current.firstChild;
        while (current.nextSibling != null) {
            current = current.nextSibling;
        }
        return current;
    }

    public final TextBlock getSelectedTextItem() {
        Sprite item = getLastItem();
        // An item with frame -1 is cast to a text item; one with an image frame gives null.
        if (item == null || item.frame != -1) {
            return null;
        }

        return (TextBlock) item;
    }

    @SuppressWarnings("OverlyComplexMethod")
    public final char handleInput(char key, int mouseX, int mouseY) {
        // In grid mode each call lowers the selection's (or its glyph's) alpha by 512 while it is
        // above fadeLimit, so a highlight fades back over successive calls.
        if (layoutMode != 0 && selectedItem != null) {
            Sprite item = selectedItem;
            if (item.firstChild != null) {
                item = item.firstChild;
            }

            if (item.alpha > fadeLimit) {
                item.alpha -= 512;
            }
        }

        // Key 5 with a non-zero pointer is a click. Grid mode tests each child's bounds
        // inclusively. List mode first requires the point to be inside the menu, then matches a
        // child by y only. A click that hits nothing becomes key 0, so the method returns 0.
        if (key == 5 && (mouseX != 0 || mouseY != 0)) {
            if (layoutMode != 0) {
                for (Sprite child = firstChild; child != null; child = child.nextSibling) {
                    if (mouseX >= child.boundLeft
                        && mouseX <= child.boundRight
                        && mouseY >= child.boundTop
                        && mouseY <= child.boundBottom) {
                        fadeLastItem();
                        selectedItem = child;
                        highlightSelected();
                        return (char) child.keyCode;
                    }
                }
            } else if (mouseX >= boundLeft
                && mouseX < boundRight
                && mouseY >= boundTop
                && mouseY < boundBottom) {
                for (Sprite child = firstChild; child != null; child = child.nextSibling) {
                    if (mouseY >= child.boundTop && mouseY < child.boundBottom) {
                        fadeLastItem();
                        selectedItem = child;
                        highlightSelected();
                        return (char) child.keyCode;
                    }
                }
            }

            key = 0;
        }

        if (layoutMode == 0) {
            if (key == 3) {
                fadeLastItem();

                // Walks to the item before the selection. When the first item is selected, the
                // walk runs off the end and leaves the last item, wrapping around.
                Sprite previous = firstChild;
                Sprite candidate = previous.nextSibling;
                while (candidate != selectedItem && candidate != null) {
                    previous = candidate;
                    candidate = candidate.nextSibling;
                }
                selectedItem = previous;
                highlightSelected();
                return 0;
            }

            if (key == 4) {
                fadeLastItem();
                // Past the last item the selection wraps to the first.
                selectedItem = selectedItem.nextSibling;
                if (selectedItem == null) {
                    selectedItem = firstChild;
                }
                highlightSelected();
                return 0;
            }

            if (key == 5 || key == 10) {
                return (char) selectedItem.keyCode;
            }

            // Keys 1 and 2 return the selection's key code only for a text item containing a
            // colon; otherwise they fall through to the key-code search.
            if (key == 1 || key == 2) {
                TextBlock current = getSelectedTextItem();
                if (current != null) {
                    if (current.text.indexOf(':') != -1) {
                        return (char) selectedItem.keyCode;
                    }
                }
            }
        }

        // Any remaining key selects the first child with that key code; unmatched keys are
        // returned unchanged.
        if (key != 0) {
            Sprite child = firstChild;
            while (child != null) {
                if (child.keyCode == key) {
                    fadeLastItem();
                    selectedItem = child;
                    highlightSelected();
                    return key;
                }

                child = child.nextSibling;
            }
        }

        return key;
    }

    public final void layoutItems(int width, int height) {
        int cellSize = layoutMode;
        if (cellSize == 0) {
            return;
        }

        int itemCount = 0;
        Sprite child = firstChild;
        while (child != null) {
            ++itemCount;
            child = child.nextSibling;
        }

        // Seven items give 3 rows. With width 240 and height 320 the margin stays 32 and
        // columnStride is 32 + 112/3 = 69. rowHeight 106 is capped to 69 and both spacings are 18.
        // Two rows of pairs take four items, and the last three run along the bottom row 69 pixels
        // apart.
        int rows = itemCount - 1 >> 1;
        int margin = 32;
        if (width > 320 && height > 320) {
            margin <<= 1;
        }

        int rowHeight = height / rows;
        if (rowHeight > 160) {
            rowHeight = 160;
        }

        int columnStride = margin + (width - (margin << 2)) / 3;
        int spacingX = columnStride - margin >> 1;
        if (rowHeight > columnStride) {
            rowHeight = columnStride;
        }
        int spacingY = rowHeight - margin >> 1;
        int marginX = -spacingX;
        int marginY = 0;

        // With zero width the menu is rendered within its parent's clip, updateTransform skips its
        // own bounds, and hit tests go to its children.
        this.width = 0;
        this.height = rows * rowHeight - spacingY;
        int centerOffsetX = columnStride - cellSize >> 1;
        int centerOffsetY = rowHeight - cellSize >> 1;
        child = firstChild;
        // Pairs of items fill the left and right columns, the rest go along the last row.
        while (child != null && rows > 1) {
            child.setPositionPx(marginX + centerOffsetX, marginY + centerOffsetY);
            Sprite rightChild = child.nextSibling;
            rightChild.setPositionPx(width + spacingX - columnStride + centerOffsetX, marginY + centerOffsetY);
            child = rightChild.nextSibling;
            marginY += rowHeight;
            --rows;
        }

        while (child != null) {
            child.setPositionPx(marginX + centerOffsetX, marginY + centerOffsetY);
            child = child.nextSibling;
            marginX += columnStride;
        }
    }

    public final void highlightSelected() {
        if (selectedItem == null) {
            selectedItem = firstChild;
        }

        Sprite target = getLastItem();
        if (target == null) {
            return;
        }

        target.setAlpha(32768);
    }

    public final void selectByKeyCode(int keyCode) {
        Sprite current = firstChild;
        while (current != null) {
            // Every child is visited, so with duplicate key codes the last match ends up selected.
            if (current.keyCode == keyCode && current != selectedItem) {
                if (selectedItem != null) {
                    fadeLastItem();
                }

                selectedItem = current;
                highlightSelected();
            }

            current = current.nextSibling;
        }
    }

    public final void selectByIndex(int index) {
        // The old selection fades first; an index past the end leaves it selected but faded.
        if (selectedItem != null) {
            fadeLastItem();
        }

        Sprite current = firstChild;
        int currentIndex = 0;
        while (current != null) {
            if (currentIndex == index) {
                selectedItem = current;
                highlightSelected();
                return;
            }

            ++currentIndex;
            current = current.nextSibling;
        }
    }

    public final int getSelectedIndex() {
        int positionIndex = 0;
        Sprite current = firstChild;
        // Returns the child count when the selection is null or not a child.
        while (current != null && current != selectedItem) {
            ++positionIndex;
            current = current.nextSibling;
        }

        return positionIndex;
    }

    public static final void setDefaultColour(int colour) {
        defaultColour = colour;
    }
}
