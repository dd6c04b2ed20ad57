/*
 * Builds one page of a seven-page setup wizard. onCreateView reads the page index from the
 * fragment arguments, picks that page's layout, picture and one or two tip strings, decodes the
 * picture into a mutable bitmap and hands it to drawWizardTips. drawWizardTips finds a horizontal
 * band marked in the picture's left column, erases the band's marking, and paints the tips at
 * positions tied to that band, with dark backdrops on every page except the last. Only the last
 * page wires a start button. That button clears the first-run flag and asks the host, held in
 * listener between onAttach and onDetach, to navigate back.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;

public class WizardFragment extends BaseFragment {
    //---------------------------------------------------------------------
    // Instance Variables
    //---------------------------------------------------------------------
    CameraPanelController listener;

    //---------------------------------------------------------------------
    // Public Methods
    //---------------------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        // The cast below throws ClassCastException when the hosting context does not implement
        // CameraPanelController, so this fragment can only be attached to such a host.
        super.onAttach(context);
        // Save reference to host
        listener = (CameraPanelController) context;
    }

    @Override
    public void onDetach() {
        // listener stays null from here on; the start-button click checks for null before
        // navigating.
        super.onDetach();
        // Clear reference to host
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Without arguments the page defaults to index 4 (app settings); with arguments but no
        // "position" key it becomes 0.
        int wizard_page = 4;
        if (bundle != null) {
            wizard_page = bundle.getInt("position", 0);
        }

        Resources resources = BtCamApp.getAppResources();
        String primaryTip = "";
        String secondaryTip = "";
        // These defaults serve page 0 and any index outside 0..6; an index outside that range also
        // keeps both tips empty.
        int resId = R.drawable.ic_wizard_page1;
        int layoutResId = R.layout.fragment_wizard_page1;
        // Page index n uses layout and drawable number n + 1, e.g. index 3 gets
        // fragment_wizard_page4 and ic_wizard_page4. Within 0..6 only page 6 leaves secondaryTip
        // empty, and pages 1 and 3 share the same secondary string.
        switch (wizard_page) {
            case 6: // App note
                primaryTip = resources.getString(R.string.wizard_tips_app_note);
                layoutResId = R.layout.fragment_wizard_page7;
                resId = R.drawable.ic_wizard_page7;
                break;
            case 5: // Share APK
                primaryTip = resources.getString(R.string.wizard_tips_share_apk1);
                secondaryTip = resources.getString(R.string.wizard_tips_share_apk2);
                layoutResId = R.layout.fragment_wizard_page6;
                resId = R.drawable.ic_wizard_page6;
                break;
            case 4: // App settings
                primaryTip = resources.getString(R.string.wizard_tips_app_settings1);
                secondaryTip = resources.getString(R.string.wizard_tips_app_settings2);
                layoutResId = R.layout.fragment_wizard_page5;
                resId = R.drawable.ic_wizard_page5;
                break;
            case 3: // Shutter
                primaryTip = resources.getString(R.string.wizard_tips_shutter);
                secondaryTip = resources.getString(R.string.wizard_tips_camera_shutter_hide_ui);
                layoutResId = R.layout.fragment_wizard_page4;
                resId = R.drawable.ic_wizard_page4;
                break;
            case 2: // Shutter scan
                primaryTip = resources.getString(R.string.wizard_tips_shutter_scan1);
                secondaryTip = resources.getString(R.string.wizard_tips_shutter_scan2);
                layoutResId = R.layout.fragment_wizard_page3;
                resId = R.drawable.ic_wizard_page3;
                break;
            case 1: // Camera
                primaryTip = resources.getString(R.string.wizard_tips_camera);
                secondaryTip = resources.getString(R.string.wizard_tips_camera_shutter_hide_ui);
                layoutResId = R.layout.fragment_wizard_page2;
                resId = R.drawable.ic_wizard_page2;
                break;
            case 0: // Roles
                primaryTip = resources.getString(R.string.wizard_tips_role1);
                secondaryTip = resources.getString(R.string.wizard_tips_role2);
                break;
        }

        View view = inflater.inflate(layoutResId, container, false);
        // Only the last page has a start button to look up and wire.
        if (wizard_page == 6) {
            AppCompatTextView startApp = view.findViewById(R.id.start);
            startApp.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // The flag is cleared both in preferences, for later launches, and in the
                    // in-memory field, so the running app sees the change at once; apply() writes
                    // to disk asynchronously.
                    if (BtCamApp.wizardFirstRun) {
                        BtCamApp.getPreferences().edit().putBoolean("wizard_first_run", false).apply();
                        BtCamApp.wizardFirstRun = false;
                    }
                    if (listener != null) {
                        listener.navigateBack(false, false, -1);
                    }
                }
            });
        }

        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bitmap must be mutable because drawWizardTips calls setPixel on it and wraps it
            // in a Canvas. ARGB_8888 keeps a full alpha channel, so pixels compare against the
            // transparent color as exact ARGB values.
            options.inMutable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeResource(resources, resId, options);
        }
        catch (Exception error) {
            // A decode failure leaves bitmap null, so the image view below is never given a
            // bitmap.
            Log.e("WizardFrag", "onCreateView(): Failed to load bitmap: ", error);
        }
        if (bitmap != null) {
            try {
                drawWizardTips(bitmap, wizard_page, primaryTip, secondaryTip);
            } catch (Exception error) {
                // A drawing failure is only logged; the bitmap, possibly half drawn, is still
                // shown.
                Log.e("WizardFrag", "onCreateView(): Failed to draw bitmap: ", error);
            }
            AppCompatImageView imageview = view.findViewById(R.id.wizard_page_image);
            imageview.setImageBitmap(bitmap);
        }
        return view;
    }

    //---------------------------------------------------------------------
    // Private Methods
    //---------------------------------------------------------------------

    /**
     * Clears the marked band of the image (found by scanning its left column)
     * and draws the tip texts around that band.
     */
    private void drawWizardTips(Bitmap bitmap, final int position, String primaryTipString, String secondaryTipString) {
        Context context = BtCamApp.getInstance().getApplicationContext();
        Canvas canvas = new Canvas(bitmap);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // Pixels are compared as exact color ints against this resource color.
        int transparent = ContextCompat.getColor(context, R.color.transparent);
        // Rows are scanned top to bottom. The first row whose left pixel differs from transparent
        // starts the band (markedStartY), and the first later row whose left pixel is transparent
        // ends it, with markedEndY set to the row above. If no row is marked both stay -1; if the
        // band reaches the last row, markedEndY stays -1.
        int markedStartY = -1;
        int markedEndY = -1;
        for (int y = 0; y < height; ++y) {
            int color = bitmap.getPixel(0, y);
            if (markedStartY == -1 && color != transparent) {
                // On each band row the leftmost run of non-transparent pixels is set transparent,
                // which erases the marking.
                int x = 0;
                while (x < width) {
                    color = bitmap.getPixel(x, y);
                    if (color == transparent) {
                        break;
                    }
                    bitmap.setPixel(x ,y , transparent);
                    ++x;
                }
                markedStartY = y;
            } else if (markedStartY != -1 && color == transparent) {
                markedEndY = y - 1;
                break;
            } else {
                // Rows before the band start with a transparent pixel, so this loop stops at x = 0
                // and changes nothing; only rows inside the band are erased here.
                int x = 0;
                while (x < width) {
                    color = bitmap.getPixel(x, y);
                    if (color == transparent) {
                        break;
                    }
                    bitmap.setPixel(x ,y , transparent);
                    ++x;
                }
            }
        }
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        // The last page shows a single 16sp tip at full width with no backdrop, vertically
        // centered on the band. E.g. band rows 400..600 and a 60 px tall tip give tipsStartY = 400
        // + 100 - 30 = 470. Without a band the tip is centered in the image.
        if (position == 6) {
            // scaledDensity converts sp to pixels, so the text follows the user's font-size
            // setting.
            textPaint.setTextSize(16 * BtCamApp.getAppResources().getDisplayMetrics().scaledDensity);
            StaticLayout primaryTip = new StaticLayout(primaryTipString, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            int primaryTipHeight = primaryTip.getHeight();

            int tipsStartY =  markedStartY == -1 ? height / 2 - primaryTipHeight / 2 : markedStartY + (markedEndY - markedStartY) / 2 - primaryTipHeight / 2;

            canvas.save();
            canvas.translate(0, tipsStartY);
            primaryTip.draw(canvas);
        } else {
            Paint paint = new Paint();
            paint.setColor(ContextCompat.getColor(context, R.color.opacity_40_percent_black_color));
            textPaint.setTextSize(14 * BtCamApp.getAppResources().getDisplayMetrics().scaledDensity);
            // The margin is a tenth of the width. Width 1080 gives (int)(0.2 * 540) = 108, so tips
            // wrap at 864 px and backdrops span x 93..987, 15 px wider than the text on each side.
            int margin = (int)(0.2 * (width / 2));
            StaticLayout primaryTip = new StaticLayout(primaryTipString, textPaint, width - margin * 2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            int primaryTipHeight = primaryTip.getHeight();
            int alphaLeft = margin - 15;
            int alphaRight = width - margin + 15;
            // On page 0 the primary backdrop sits just above the band (markedStartY - h - 20 to
            // markedStartY); on other pages it hangs inside the band from its top (markedStartY to
            // markedStartY + h + 20). E.g. markedStartY 400 and h 60 give 320..400 on page 0.
            // Without a band it is centered at height / 2 with 10 px of padding.
            int alphaTop = markedStartY == -1 ? height / 2 - primaryTipHeight / 2 - 10 : markedStartY;
            if ((position == 0)) {
                alphaTop = markedStartY == -1 ? height / 2 - primaryTipHeight / 2 - 10 : markedStartY - primaryTipHeight - 20;
            }
            int alphaBottom = markedStartY == -1 ? height / 2 + primaryTipHeight / 2 + 10 : markedStartY + primaryTipHeight + 20;
            if ((position == 0)) {
                alphaBottom = markedStartY == -1 ? height / 2 + primaryTipHeight / 2 + 10 : markedStartY;
            }
            canvas.drawRect(alphaLeft, alphaTop, alphaRight, alphaBottom, paint);

            canvas.save();
            int tipsStartY = 0;
            // The text starts 10 px inside its backdrop, e.g. at 330 for the 320..400 backdrop,
            // which leaves 10 px below a 60 px tip.
            if ((position == 0)) {
                tipsStartY = markedStartY == -1 ? height / 2 - primaryTipHeight / 2 : markedStartY - primaryTipHeight - 10;
            } else {
                tipsStartY = markedStartY == -1 ? height / 2 - primaryTipHeight / 2 : markedStartY + 10;
            }

            canvas.translate(margin, tipsStartY);
            primaryTip.draw(canvas);
            // Restoring here keeps the primary tip's translation from shifting the secondary
            // backdrop, which is drawn in image coordinates.
            canvas.restore();

            StaticLayout secondaryTip = new StaticLayout(secondaryTipString, textPaint, width - margin * 2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            int secondaryTipHeight = secondaryTip.getHeight();
            // The secondary backdrop mirrors the primary around the band's bottom row. On pages 0
            // and 5 it sits below markedEndY; otherwise it rises inside the band from markedEndY.
            // When markedEndY is -1 it falls back to the image's vertical center.
            alphaTop = markedEndY == -1 ? height / 2 - secondaryTipHeight / 2 - 10 : markedEndY - secondaryTipHeight - 20;
            if ((position == 0 || position == 5)) {
                alphaTop = markedEndY == -1 ? height / 2 - secondaryTipHeight / 2 - 10 : markedEndY;
            }
            alphaBottom = markedEndY == -1 ? height / 2 + secondaryTipHeight / 2 + 10 : markedEndY;
            if ((position == 0 || position == 5)) {
                alphaBottom = markedEndY == -1 ? height / 2 + secondaryTipHeight / 2 + 10 : markedEndY + secondaryTipHeight + 20;
            }
            canvas.drawRect(alphaLeft, alphaTop, alphaRight, alphaBottom, paint);

            canvas.save();
            tipsStartY = 0;
            if ((position == 0 || position == 5)) {
                tipsStartY = markedEndY == -1 ? height / 2 - secondaryTipHeight / 2 : markedEndY + 10;
            } else {
                tipsStartY = markedEndY == -1 ? height / 2 - secondaryTipHeight / 2 : markedEndY - secondaryTipHeight - 10;
            }
            canvas.translate(margin, tipsStartY);
            secondaryTip.draw(canvas);
        }

        // Undoes the one save still open in either branch, leaving the canvas balanced.
        canvas.restore();
    }
}
