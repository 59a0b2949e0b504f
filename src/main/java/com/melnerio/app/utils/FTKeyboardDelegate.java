/*
 * Inflates a numeric on-screen keyboard into a given container and drives it for input screens.
 * showKeyBoard first sets up the unit strip and keypad from an OptionsUnits value (time,
 * weight-assist or plain units). Then, if the keyboard is hidden, it animates the keyboard in with
 * this object as the animation listener. Key presses, unit taps and show/hide transitions reach
 * the rest of the app only as events sent through SpaceShip.hail, using the nested event classes.
 * The Enter key closes the keyboard instead of being forwarded.
 */
package com.melnerio.app.utils;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnerio.app.R;
import com.melnerio.app.activities.InputActivity;
import com.melnerio.app.fragments.InputFragment;
import com.melnerio.app.ui.keyboard.FTKeyboardNumeric;
import com.melnerio.app.ui.keyboard.FTUnitHolder;
import com.nineoldandroids.animation.Animator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

public class FTKeyboardDelegate implements FTKeyboardNumeric.OnKeyboardPressListener, Animator.AnimatorListener {

    /**
     * The inflated keyboard; every method reaches the unit strip and keypad through it.
     */
    private FTKeyboardNumeric keyboard;

    public FTKeyboardDelegate(ViewGroup keyboardContainer) {
        // Inflated with attachToRoot false and then added explicitly, so the container's layout
        // params apply and the returned view is the keyboard itself, which allows the cast.
        this.keyboard = (FTKeyboardNumeric) LayoutInflater.from(keyboardContainer.getContext())
                .inflate(R.layout.layout_keyboard_numeric, keyboardContainer, false);
        keyboardContainer.addView(keyboard);
        // Key presses from the keyboard arrive in onKeyPress below.
        keyboard.setKeyPressListener(this);
    }

    public boolean isKeyboardVisible()
    {
        return keyboard.isKeyboardVisible();
    }

    /**
     * The branch is chosen on every call, even when the keyboard is already up, so moving to
     * another field reconfigures the strip in place. Time takes priority over weight-assist, and
     * anything else is treated as plain units.
     */
    public void showKeyBoard(InputActivity.OptionsUnits op, int selectedUnitId, String selectedUnitName)
    {
        if (op.isTime())
        {
            setupTime(op);
        }
        else if (op.isWeightAssist())
        {
            setupWeightAssist(op, selectedUnitName);
        }
        else
        {
            setUnits(op, selectedUnitId);
        }

        // Only a hidden keyboard is animated in. This object is handed in as the animation
        // listener, and its onAnimationEnd hails KeyboardShownEvent.
        if (!isKeyboardVisible())
        {
            SpaceShip.hail(new InputFragment.ShowIndicatorEvent(false));
            keyboard.showKeyboard(this);
        }
    }

    private void setupTime(InputActivity.OptionsUnits op)
    {
        // Time input gets no unit strip and no decimal point, so the strip is hidden and the dot
        // key disabled.
        hideUnits();
        keyboard.setEnableDot(false);
    }

    private void setupWeightAssist(final InputActivity.OptionsUnits op, final String selectedUnitName)
    {
        final FTUnitHolder unitHolder = keyboard.getUnitHolder();
        keyboard.setEnableDot(true);

        // The five labels are fixed here whatever op offers. Their order matters because index 0
        // ("BW") is the entry whose click hides the keypad.
        final Collection<String> keys = Arrays.asList("BW", "+lb", "-lb", "+kg", "-kg");
        unitHolder.removeAllViews();

        // The strip is emptied now but refilled in a posted Runnable, so the new units are added
        // on a later pass of the view's message queue, after this call returns.
        unitHolder.post(new Runnable() {

            @Override
            public void run()
            {
                int selection = 0;
                int i = 0;
                for (String unitName : keys)
                {
                    String realUnitName;
                    // Labels map to a unit by substring: "+kg" and "-kg" give kg, and everything
                    // else, "BW" included, gives lb.
                    if (unitName.contains("kg"))
                    {
                        realUnitName = "kg";
                    }
                    else
                    {
                        realUnitName = "lb";
                    }
                    // "+" means Weighted and anything else means Assisted; for "-kg" this yields
                    // unit kg with option Assisted.
                    String optionName = unitName.contains("+") ? "Weighted" : "Assisted";
                    int unitId = op.getUnitId(realUnitName);
                    int optionId = op.getOptionId(optionName);
                    // Body weight carries no option, so its option id is forced to -1 after the
                    // lookup.
                    if (unitName.equals("BW"))
                    {
                        optionId = -1;
                    }
                    
                    float conversionFactor = op.getConversionFactor(unitId);
                    unitHolder.addUnit(unitName,
                            getUnitClickListenerForWeightAssist(i, realUnitName, unitId, optionId, conversionFactor));
                    // Selection is matched by label text; if nothing matches it stays 0, which
                    // selects "BW".
                    if (unitName.equals(selectedUnitName))
                    {
                        selection = i;
                    }
                    i++;
                }
                keyboard.showKeyPad();
                keyboard.requestLayout();
                unitHolder.setSelection(selection, true);
                ((View) unitHolder.getParent()).setVisibility(View.VISIBLE);
            }
        });
    }

    private void setUnits(final InputActivity.OptionsUnits op, final int selectedUnitId)
    {
        final FTUnitHolder unitHolder = keyboard.getUnitHolder();
        keyboard.setEnableDot(true);
        final Set<String> unitKeys = op.getUnitNames();
        final Set<String> optionKeys = op.getOptions();

        // Options win over units: if op has any options they fill the strip and the keypad is
        // hidden; otherwise the unit names fill it and the keypad is shown.
        final boolean isOptions = optionKeys.size() > 0;
        final Collection<String> keys = isOptions ? optionKeys : unitKeys;
        // With zero or one choice there is nothing to pick, so the strip is hidden instead and the
        // keypad shown.
        if (keys.size() > 1)
        {
            unitHolder.removeAllViews();

            unitHolder.post(new Runnable() {

                @Override
                public void run()
                {
                    int selection = 0;
                    int i = 0;
                    for (String unitName : keys)
                    {
                        // Each label's id comes from op. The initial selection is the entry whose
                        // id equals selectedUnitId, and it defaults to the first entry.
                        int unitId = op.getId(unitName);
                        
                        float conversionFactor = op.getConversionFactor(unitId);
                        unitHolder.addUnit(unitName,
                                getUnitClickListener(i, unitName, unitId, conversionFactor));
                        if (unitId == selectedUnitId)
                        {
                            selection = i;
                        }
                        i++;
                    }

                    if (isOptions)
                    {
                        keyboard.hideKeyPad();
                    }
                    else
                    {
                        keyboard.showKeyPad();
                    }
                    keyboard.requestLayout();
                    unitHolder.setSelection(selection, true);
                    ((View) unitHolder.getParent()).setVisibility(View.VISIBLE);
                }
            });
        }
        else
        {
            hideUnits();
        }
    }

    private void hideUnits()
    {
        // Hides the strip's parent rather than the strip itself, and always leaves the keypad
        // visible.
        FTUnitHolder unitHolder = keyboard.getUnitHolder();
        ((View) unitHolder.getParent()).setVisibility(View.GONE);
        keyboard.showKeyPad();
    }

    /**
     * Plain unit and option taps always report -1 as the secondary id. The index moves the strip's
     * highlight to the tapped entry.
     */
    private View.OnClickListener getUnitClickListener(final int index, final String name, final int id, final float conversionFactor)
    {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                keyboard.getUnitHolder().setSelection(index, false);
                SpaceShip.hail(new UnitClickedEvent(id, -1, name, conversionFactor));
            }
        };
    }

    private View.OnClickListener getUnitClickListenerForWeightAssist(final int index, final String name, final int id,
            final int secondaryId, final float conversionFactor)
    {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                keyboard.getUnitHolder().setSelection(index, false);
                // Index 0 is "BW" in setupWeightAssist's fixed order. Body weight needs no number,
                // so the keypad is hidden for it and shown for every other entry.
                if (index == 0)
                {
                    keyboard.hideKeyPad();
                }
                else
                {
                    keyboard.showKeyPad();
                }
                SpaceShip.hail(new UnitClickedEvent(id, secondaryId, name, conversionFactor));
            }
        };
    }

    /**
     * ClearFocusEvent is hailed before the hide animation starts. ShowIndicatorEvent(true) and
     * then HideKeyboardEvent are hailed only from onAnimationEnd.
     */
    public void hideKeyboard()
    {
        SpaceShip.hail(new ClearFocusEvent());
        keyboard.hideKeyboard(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                SpaceShip.hail(new InputFragment.ShowIndicatorEvent(true));
                SpaceShip.hail(new HideKeyboardEvent());
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {
            }
        });
    }

    @Override
    public void onKeyPress(int keyCode)
    {
        // Enter closes the keyboard and is not forwarded; every other key code is hailed as a
        // KeyCodeEvent for subscribers to apply.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                hideKeyboard();
                break;
            default:
                SpaceShip.hail(new KeyCodeEvent(keyCode));
        }
    }

    public static class KeyboardShownEvent {

    }

    public static class HideKeyboardEvent {

    }

    public static class ClearFocusEvent {

    }

    @Override
    public void onAnimationStart(Animator animator)
    {
    }

    /**
     * Runs at the end of the show animation started in showKeyBoard.
     */
    @Override
    public void onAnimationEnd(Animator animator)
    {
        SpaceShip.hail(new KeyboardShownEvent());
    }

    @Override
    public void onAnimationCancel(Animator animator)
    {
    }

    @Override
    public void onAnimationRepeat(Animator animator)
    {
    }

    public static class KeyCodeEvent {
        private int keyCode;

        public KeyCodeEvent(int keyCode) {
            this.keyCode = keyCode;
        }

        public int getKeyCode()
        {
            return keyCode;
        }
    }

    /**
     * Carries a unit tap: getId is the unit id, getSecondaryId is the option id or -1 when there
     * is none, and the conversion factor is the one looked up from op for that unit.
     */
    public static class UnitClickedEvent {
        private int unitId;
        private int optionId;
        private String name;
        private float conversionFactor;

        public UnitClickedEvent(int unitId, int optionId, String name, float conversionFactor) {
            this.unitId = unitId;
            this.optionId = optionId;
            this.name = name;
            this.conversionFactor = conversionFactor;
        }

        public int getId() {
            return unitId;
        }
        public int getSecondaryId() {
            return optionId;
        }
        public String getName() {
            return name;
        }
        public float getConversionFactor() {
            return conversionFactor;
        }
    }

}
