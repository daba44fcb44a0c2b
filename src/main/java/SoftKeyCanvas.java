/*
 * Draws into a shared offscreen image with a centred 120x120 area, and turns key events into a
 * bitmask of directions and buttons. handleKey maps game actions and number keys to bits,
 * setKeyBit updates keyState, and takeKeyState returns the mask while clearing the 0x40 and 0x80
 * bits and calling onChanged. On press, soft keys -6 and -7 pass the command bound by addCommand
 * to the registered listener. paint copies the buffer and, when showSoftKeys is set, overlays the
 * command labels. Buffer, origin and size fields are static, so all instances share them.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SoftKeyCanvas extends FullCanvas
                                    implements CommandListener
{
    /**
     * Bits: 0x01 up, 0x02 down, 0x04 left, 0x08 right, 0x10 fire, 0x20 key 0, 0x40 left soft key,
     * 0x80 star.
     */
    private int keyState;

    public static Image buffer = null;
    public Graphics bufferGraphics;
    public static int originX,originY;
    public static int width,height;

    public Command leftCommand;
    public Command rightCommand;
    public CommandListener commandListener;
    public boolean showSoftKeys;

    public SoftKeyCanvas() {
        width = getWidth();
        height = getHeight();

        createBuffer(width, height);
        bufferGraphics = buffer.getGraphics();

        // For example, a 176x208 screen gives an origin of (28, 44).
        originX = (width-120)/2;
        originY = (height-120)/2;

        bufferGraphics.setColor(0x000000);
        bufferGraphics.fillRect(0,0,width,height);

        // The whole buffer is filled black first; after the clip and translate, drawing through
        // bufferGraphics uses coordinates 0..119 inside the centred square.
        bufferGraphics.setClip(originX,originY,120,120);
        bufferGraphics.translate(originX,originY);

        showSoftKeys=false;
    }

    public final int takeKeyState() {
        // The snapshot is taken before clearing, so the caller still sees each one-shot bit once.
        int ks = keyState;

        // the left soft key and star bits are only reported once per press
        if ((keyState & 0x40) != 0) {
            keyState &= ~0x40;
            onChanged(1, 0x40);
        }

        if ((keyState & 0x80) != 0) {
            keyState &= ~0x80;
            onChanged(1, 0x80);
        }

        return ks;
    }

    public final void resetKeyState() {
        keyState = 0;
    }

    public void paint(Graphics gr) {
        // Anchor 20 is TOP|LEFT; 36 and 40 below are BOTTOM|LEFT and BOTTOM|RIGHT, which puts the
        // labels on the bottom strip.
        gr.drawImage(buffer, 0,0, 20);

        if (showSoftKeys && (leftCommand != null || rightCommand != null)) {
            // The label strip is exactly one font line tall.
            int ht = gr.getFont().getHeight();

            gr.setColor(0xffffff);
            gr.fillRect(0, height - ht, width, ht);
            gr.setColor(0x000000);

            if (leftCommand != null) {
                gr.drawString(leftCommand.getLabel(),2,height,36);
            }
            if (rightCommand != null) {
                gr.drawString(rightCommand.getLabel(),width-2,height,40);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        handleKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        handleKey(keyCode, false);
    }

    private void handleKey(int keyCode, boolean pressed) {
        int bit = 0;
        int game = getGameAction(keyCode);

        // soft keys
        if (keyCode == -6 || keyCode == -7) {
            // Zeroing the game action stops the soft key codes from also setting a direction bit.
            game = 0; // cancel direction
        }

        switch (game) {
            case LEFT:  bit = 0x04; break;
            case DOWN:  bit = 0x02; break;
            case UP:    bit = 0x01; break;
            case RIGHT: bit = 0x08; break;
            case FIRE:  bit = 0x10; break;
        }

        // Digit bits are ORed onto any game-action bits, and diagonals join two directions:
        // KEY_NUM1 gives 0x05 (up and left), and KEY_NUM9 gives 0x0a (down and right).
        switch (keyCode) {
            case Canvas.KEY_STAR:    bit |= 0x80;  break;
            case Canvas.KEY_NUM0:    bit |= 0x20;  break;
            
            case Canvas.KEY_NUM1:    bit |= 0x05; break;
            case Canvas.KEY_NUM2:    bit |= 0x01; break;
            case Canvas.KEY_NUM3:    bit |= 0x09; break;
            case Canvas.KEY_NUM4:    bit |= 0x04; break;

            case Canvas.KEY_NUM5:    bit |= 0x10; break;

            case Canvas.KEY_NUM6:    bit |= 0x08; break;
            case Canvas.KEY_NUM7:    bit |= 0x06; break;
            case Canvas.KEY_NUM8:    bit |= 0x02; break;
            case Canvas.KEY_NUM9:    bit |= 0x0a; break;

            case -6: // left soft key
                if (commandListener != null) {
                    // The command fires only on press; the 0x40 bit below is set on press and
                    // cleared on release either way.
                    if (leftCommand != null && pressed) {
                        commandListener.commandAction(leftCommand, this);
                    }
                }
                bit |= 0x40;
                break;
            case -7: // right soft key
                if (commandListener != null) {
                    if (rightCommand != null && pressed) {
                        commandListener.commandAction(rightCommand, this);
                    }
                }
                // The right soft key sets no bit in keyState.
                break;
        }

        setKeyBit(bit, pressed);
    }

    public void setKeyBit(int bit, boolean pressed) {
        if (pressed) {
            keyState |= bit;
        } else {
            // Release clears every bit in the mask, so letting go of key 1 clears both up and left
            // even if another held key also set one of them.
            keyState &= ~bit;
        }
    }

    public void onChanged(int kind, int flags) {
        // do nothing
    }

    public void createBuffer(int width, int height) {
        buffer = Image.createImage(width, height);
    }

    public void addCommand(Command com) {
        // Priority 1 binds to the left soft key and 2 to the right; other priorities are ignored,
        // and a later command with the same priority replaces the earlier one.
        if (com.getPriority() == 1) {
            leftCommand = com;
        } else if (com.getPriority() == 2) {
            rightCommand = com;
        }
    }

    public void removeCommand(Command com) {
        // Commands are matched by reference, not by label.
        if (leftCommand == com) {
            leftCommand = null;
        } else if (rightCommand == com) {
            rightCommand = null;
        }
    }

    public void setCommandListener(CommandListener commandListener) {
        this.commandListener = commandListener;
    }

    abstract public void commandAction(Command command, Displayable displayable);

    abstract public void releaseResources();
}
