/*
 * Full-screen dialog for drawing over an optional image with two pens, each keeping its own color
 * and stroke width, and handing the result to a SaveListener. The image path arrives as a fragment
 * argument. onCreate parses it, and onCreateView loads the matching bitmap into the PaintView.
 * Every button routes through onClick, which dispatches to pen selection, color and size setters;
 * these update both the current pen's fields and the PaintView. The PaintView reports changes to
 * its shape list through onShapesChanged, which sets whether the undo button is enabled.
 */
package com.dranozo.android.phone.webedit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.android.phone.webedit.paintview.DrawShape;
import com.dranozo.android.phone.webedit.paintview.PaintView;
import com.github.johnkil.print.PrintView;

import java.util.ArrayList;

/**
 * 手写板UI响应和交互
 */
public class PaintViewFragment extends DialogFragment implements View.OnClickListener, PaintView.OnDrawListener {

    private PaintView paintView;
    private LinearLayout penSetLayout;
    private View rootView;
    private PrintView penButton1, penButton2, penColorButton1, penColorButton2, undoButton;
    /**
     * pen1Selected picks which width and color pair the color and size buttons edit; hasImageUri
     * is true only when a non-empty path was passed.
     */
    private boolean pen1Selected = true, hasImageUri = false;
    /**
     * Widths are kept in pixels and converted to dp only for the size panel. penWidth and penColor
     * belong to the first pen, eraserWidth and penColor2 to the second.
     */
    private int penWidth, eraserWidth, penColor, penColor2;
    private SaveListener listener;
    private Uri imageUri;

    /**
     * Stores the path under the "imagePath" key that onCreate reads; a null or empty path leaves
     * no image Uri set.
     */
    public static PaintViewFragment newInstance(String imagePath) {
        PaintViewFragment fragment = new PaintViewFragment();
        Bundle ar = new Bundle();
        ar.putString("imagePath", imagePath);
        fragment.setArguments(ar);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        // Without arguments, hasImageUri keeps its false default and imageUri stays null.
        if (getArguments() != null) {
            String s = getArguments().getString("imagePath");
            if (s != null && !s.isEmpty()) {
                imageUri = Uri.parse(s);
                hasImageUri = true;
            } else
                hasImageUri = false;
        }

        // The first pen defaults to 1 dp and the second to 8 dp, both converted to pixels for the
        // current screen density.
        penWidth = DensityUtils.dp2px(getContext(), 1.0F);
        eraserWidth = DensityUtils.dp2px(getContext(), 8.0F);
        penColor = Color.parseColor("#DC3545");
        penColor2 = Color.parseColor("#000000");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.paint_view_fragment, container, false);
        penSetLayout = (LinearLayout) rootView.findViewById(R.id.ly_penSet);
        paintView = (PaintView) rootView.findViewById(R.id.view_paint);
        paintView.setColor(penColor);
        paintView.setBgColor(Color.WHITE);
        paintView.setStrokeWidth(penWidth);
        paintView.setOnDrawListener(this);
        // Any touch on the canvas hides the size panel. Returning false leaves the event
        // unconsumed, so the PaintView still receives it and draws.
        paintView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                penSetLayout.setVisibility(View.GONE);
                return false;
            }
        });
        // This is called even when imageUri is null; the canvas only takes a bitmap when a
        // non-null one comes back.
        Bitmap oriBitmap = AnnexUtil.getBitmap(getContext(), imageUri);
        if (oriBitmap != null) {
            paintView.setBitmap(oriBitmap);
        }

        rootView.findViewById(R.id.ry_pen1).setOnClickListener(this);
        rootView.findViewById(R.id.ry_pen2).setOnClickListener(this);
        penButton1 = (PrintView) rootView.findViewById(R.id.btn_pen1);
        // The first pen starts highlighted, matching pen1Selected's initial true.
        penButton1.setIconColorRes(R.color.penNow);
        penButton2 = (PrintView) rootView.findViewById(R.id.btn_pen2);
        penColorButton1 = (PrintView) rootView.findViewById(R.id.btn_pen1Color);
        penColorButton1.setIconColor(penColor);
        penColorButton2 = (PrintView) rootView.findViewById(R.id.btn_pen2Color);
        penColorButton2.setIconColor(penColor2);
        undoButton = (PrintView) rootView.findViewById(R.id.btn_undo);
        undoButton.setIconColorRes(R.color.textColorGary);
        // Undo starts disabled; onShapesChanged enables it once the PaintView holds shapes.
        undoButton.setEnabled(false);
        undoButton.setOnClickListener(this);
        rootView.findViewById(R.id.btn_return).setOnClickListener(this);
        rootView.findViewById(R.id.btn_save).setOnClickListener(this);
        rootView.findViewById(R.id.btn_clear).setOnClickListener(this);

        rootView.findViewById(R.id.btn_pencolor1).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pencolor2).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pencolor3).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pencolor4).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pencolor5).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pencolor6).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pencolor7).setOnClickListener(this);

        rootView.findViewById(R.id.btn_penSize1).setOnClickListener(this);
        rootView.findViewById(R.id.btn_penSize2).setOnClickListener(this);
        rootView.findViewById(R.id.btn_penSize3).setOnClickListener(this);
        rootView.findViewById(R.id.btn_penSize4).setOnClickListener(this);
        rootView.findViewById(R.id.btn_penSize5).setOnClickListener(this);
        rootView.findViewById(R.id.btn_penSize6).setOnClickListener(this);
        rootView.findViewById(R.id.btn_penSize7).setOnClickListener(this);
        rootView.findViewById(R.id.btn_penSize8).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, a save after detach reaches no callback.
        listener = null;
    }

    @Override
    public void onClick(View v) {
        // The seven color buttons and eight size buttons share handlers that read each view's tag,
        // so a new button needs its id listed here and a valid tag.
        switch (v.getId()) {
            case R.id.btn_clear:
                paintView.clear();
                break;
            case R.id.btn_return:
                dismiss();
                break;
            case R.id.btn_save:
                saveImage();
                break;
            case R.id.ry_pen1:
                selectPen(true);
                break;
            case R.id.ry_pen2:
                selectPen(false);
                break;
            case R.id.btn_undo:
                paintView.undo();
                break;
            case R.id.btn_pencolor1:
            case R.id.btn_pencolor2:
            case R.id.btn_pencolor3:
            case R.id.btn_pencolor4:
            case R.id.btn_pencolor5:
            case R.id.btn_pencolor6:
            case R.id.btn_pencolor7:
                setPenColor(v);
                break;
            case R.id.btn_penSize1:
            case R.id.btn_penSize2:
            case R.id.btn_penSize3:
            case R.id.btn_penSize4:
            case R.id.btn_penSize5:
            case R.id.btn_penSize6:
            case R.id.btn_penSize7:
            case R.id.btn_penSize8:
                setPenSize(v);
                break;
        }
    }

    /**
     * Tapping the pen that is already active toggles the size panel. Tapping the other pen
     * switches to it: its stored color and width go into the PaintView and the highlight swaps,
     * without opening the panel.
     */
    private void selectPen(boolean isPen1) {
        if (isPen1) {
            if (pen1Selected) {
                if (penSetLayout.getVisibility() == View.VISIBLE)
                    penSetLayout.setVisibility(View.GONE);
                else
                    showPenSizes(true);
            } else {
                paintView.setColor(penColor);
                paintView.setStrokeWidth(penWidth);
                penButton1.setIconColorRes(R.color.penNow);
                penButton2.setIconColorRes(R.color.webButton);
                pen1Selected = true;
            }
        } else {
            if (!pen1Selected) {
                if (penSetLayout.getVisibility() == View.VISIBLE)
                    penSetLayout.setVisibility(View.GONE);
                else
                    showPenSizes(false);
            } else {
                paintView.setColor(penColor2);
                paintView.setStrokeWidth(eraserWidth);
                penButton2.setIconColorRes(R.color.penNow);
                penButton1.setIconColorRes(R.color.webButton);
                pen1Selected = false;
            }
        }
    }

    private void showPenSizes(boolean isPen1) {
        penSetLayout.setVisibility(View.VISIBLE);
        // Widths are stored in px but the buttons' tags are dp, so the width is converted back
        // before comparing. For example, the first pen's 1 dp default highlights the child tagged
        // 1; if no tag equals the value, every child stays black.
        int penSize = isPen1 ? penWidth : eraserWidth;
        penSize = DensityUtils.pxToDp(getContext(), penSize);

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.ly_penSize);
        for (int i = 0; i < layout.getChildCount(); i++) {
            PrintView ps = (PrintView) layout.getChildAt(i);
            // Every child of ly_penSize must be a PrintView whose tag is an integer string,
            // otherwise the cast or parseInt throws.
            int tag = Integer.parseInt(ps.getTag().toString());
            if (tag == penSize)
                ps.setIconColor(Color.RED);
            else
                ps.setIconColor(Color.BLACK);
        }
    }

    /**
     * Highlights a button by comparing tag strings directly, then parses the same tag as dp and
     * converts it to px for storage and for the PaintView.
     */
    private void setPenSize(View v) {
        String s = v.getTag().toString();
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.ly_penSize);
        for (int i = 0; i < layout.getChildCount(); i++) {
            PrintView ps = (PrintView) layout.getChildAt(i);
            if (ps.getTag().toString().equals(s))
                ps.setIconColor(Color.RED);
            else
                ps.setIconColor(Color.BLACK);
        }

        int penSize = DensityUtils.dp2px(getContext(), Integer.parseInt(s));
        // Only the active pen's width changes; the other pen keeps its value for when it is
        // selected again.
        if (pen1Selected)
            penWidth = penSize;
        else
            eraserWidth = penSize;
        paintView.setStrokeWidth(penSize);
    }

    private void setPenColor(View v) {
        String s = v.getTag().toString();
        // Each tag must be in a format Color.parseColor accepts, otherwise it throws
        // IllegalArgumentException.
        int color = Color.parseColor(s);

        // The color is saved for the active pen and shown on that pen's indicator, so switching
        // pens later restores it.
        if (pen1Selected) {
            penColor = color;
            penColorButton1.setIconColor(color);
        } else {
            penColor2 = color;
            penColorButton2.setIconColor(color);
        }
        paintView.setColor(color);
    }

    private void saveImage() {
        // Nothing is delivered when the canvas has no content or no listener is set, but the
        // dialog is dismissed either way. The argument is true exactly when no image path was
        // given.
        if (paintView.hasContent() && listener != null) {
            listener.onSave(paintView.getBitmap(!hasImageUri));
        }
        dismiss();
    }

    private void updateUndoButton(ArrayList<DrawShape> shapes) {
        // An empty list disables undo and greys it; any shape enables it in the webButton color.
        if (shapes.size() == 0) {
            undoButton.setEnabled(false);
            undoButton.setIconColorRes(R.color.textColorGary);
        } else {
            undoButton.setEnabled(true);
            undoButton.setIconColorRes(R.color.webButton);
        }
    }

    @Override
    public void onSizeChanged(int w, int h) {
    }

    @Override
    public void onShapesChanged(ArrayList<DrawShape> shapes) {
        updateUndoButton(shapes);
    }

    /**
     * Receives the bitmap from saveImage when the canvas has content.
     */
    public void setListener(SaveListener listener) {
        this.listener = listener;
    }

    public interface SaveListener {
        void onSave(Bitmap bitmap);
    }
}
