/*
 * Shows one line of text on a pair of page views and animates each change of text as a flip or a
 * vertical scroll. setup must run first: it builds a root layout holding two identical pages and
 * adds it to the parent. Each flipTo then writes the new text into the front page, animates the
 * front page in and the back page out, and swaps the two references. The next call therefore
 * writes into the view that just left. The direction of motion comes from comparing the numeric
 * parts of the old and new text.
 */
package com.minetro.annie;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

public class FlipPageView extends OverlayScreen {
    /**
     * PAGING rotates pages about their top edge with a background fade; SCROLLING slides them
     * vertically by one page height.
     */
    public static enum FlipStyle {
        SCROLLING, PAGING}
    FlipStyle style;

    /**Page containers, rotated or translated when flipping*/
    ViewGroup frontPage, backPage;
    /**
     * Used only by PAGING. backGradients holds the same two drawables as frontGradients in reverse
     * order, so the incoming page fades from light gray to the background while the outgoing one
     * fades the other way.
     */
    GradientDrawable[] frontGradients, backGradients;

    /**
     * Distance each page travels in SCROLLING.
     */
    float pageHeight;
    int backgroundColor;

    /**
     * Passed unchanged to ViewUtils.addTextNoSize when each page's text view is made.
     */
    int pageNumber;
    /**
     * Text now shown. setup resets it to empty, and flipTo relies on it being non-null.
     */
    String currentPage;

    /**
     * Builds one page panel inside layout at x = pageWidth/4. The pivot at top-center makes
     * rotationX hinge on the page's top edge.
     */
    ViewGroup createPage(float pageWidth, float pageHeight, float textSize) {
        ViewGroup viewGroup = null;
        switch(style) {
        case PAGING:
            // The text top at (pageHeight-textSize)/2 centers it vertically, for example 40 for a
            // page 100 high with text size 20. Id 93000 is how flipTo finds this view again
            // through setTextById.
            viewGroup = ViewUtils.addColorPanel(layout, pageWidth/4, 0,
                    pageWidth, pageHeight, 0);
            viewGroup.setCameraDistance(1800f);
            viewGroup.setPivotX(pageWidth/2);
            viewGroup.setPivotY(0);

            //add text view
            ViewUtils.addTextNoSize(
                    viewGroup, currentPage, pageWidth/2, (pageHeight-textSize)/2, textSize, pageNumber,
                    Gravity.CENTER_HORIZONTAL)
                    .setId(93000);
            break;
        default:
            //container
            viewGroup = ViewUtils.addColorPanel(layout, pageWidth/4, 0,
                    pageWidth, pageHeight, 0);
            viewGroup.setCameraDistance(1800f);
            viewGroup.setPivotX(pageWidth/2);
            viewGroup.setPivotY(0);

            //add text view
            ViewUtils.addTextNoSize(
                    viewGroup, currentPage, pageWidth/2, (pageHeight-textSize)/2, textSize, pageNumber,
                    Gravity.CENTER_HORIZONTAL)
                    .setId(93000);
            break;
        }
        return viewGroup;
    }

    /**
     * The root is 1.5*pageWidth wide with each page inset by pageWidth/4, leaving a quarter-width
     * margin on both sides. Shifting the root left by that inset puts the page's left edge at x.
     */
    void setup(FlipStyle style, ViewGroup viewGroup, float x, float y,
            float pageWidth, float pageHeight,
            float textSize, int pageNumber, int backgroundColor) {
        this.style = style;
        this.pageHeight = pageHeight;
        this.pageNumber = pageNumber;
        this.backgroundColor = backgroundColor;

        //reset
        currentPage = "";

        //pre-set
        layout = new RelativeLayout(viewGroup.getContext());
        layout.setX(x-pageWidth/4);
        layout.setY(y);

        // Two identical pages; which one is front changes on every flip.
        frontPage = createPage(pageWidth, pageHeight, textSize);
        backPage = createPage(pageWidth, pageHeight, textSize);

        //transition
        switch(this.style) {
        // Only PAGING builds gradients. In SCROLLING the pages keep a flat backgroundColor, and
        // flipTo never reads the gradient arrays.
        case PAGING:
            frontGradients = new GradientDrawable[]{new GradientDrawable(),
                    new GradientDrawable()};
            frontGradients[0].setColor(Color.LTGRAY);
            frontGradients[1].setColor(backgroundColor);
            backGradients = new GradientDrawable[]{frontGradients[1], frontGradients[0]};
            break;
        default:
            frontPage.setBackgroundColor(backgroundColor);
            backPage.setBackgroundColor(backgroundColor);
        }

        //add root
        viewGroup.addView(layout, (int)(1.5f*pageWidth), (int)pageHeight);
    }

    /**
     * Asking for the text already shown does nothing, so a repeated call never restarts an
     * animation.
     */
    void flipTo(String page) {
        if(currentPage.equals(page)) return;

        //directing
        float direction = 1;
        // Element 0 of each split is read as an Integer and tested for null; element 1 is read as
        // a String.
        Object[][] currentNumberAndText = {ViewUtils.splitNumberAndText(currentPage),
                ViewUtils.splitNumberAndText(page)};

        // Direction stays +1 (backward) unless both texts have a number and the new one is higher,
        // or the numbers match and the new element 1 is non-empty. For example, 3 to 4 gives -1
        // and 4 to 3 gives +1. Text without a number always animates backward.
        if(currentNumberAndText[0][0]!=null && currentNumberAndText[1][0]!=null) {
            if((int)(Integer)currentNumberAndText[0][0] <
                    (int)(Integer)currentNumberAndText[1][0]) {
                //forward: to the next page
                direction = -1;
            } else {
                //same or earlier page number
                if((int)(Integer)currentNumberAndText[0][0] ==
                        (int)(Integer)currentNumberAndText[1][0]) {
                    if(((String) currentNumberAndText[1][1]).length() > 0) {
                        //forward: begin the tail
                        direction = -1;
                    }
                }
            }
        }

        //set text
        currentPage = page;
        // Only the front page gets the new text; the back page keeps the old text, and that is the
        // page that animates out.
        ViewUtils.setTextById(frontPage, 93000, page, Gravity.CENTER_HORIZONTAL);
        // Cancelling stops any unfinished flip, so the start values set below apply from rest.
        frontPage.animate().cancel();
        backPage.animate().cancel();

        //animate transition
        switch(style) {
        case PAGING:
            //alpha for gradient transition
            TransitionDrawable transition = new TransitionDrawable(frontGradients);
            frontPage.setBackground(transition);
            transition.startTransition(250);
            TransitionDrawable backTransition = new TransitionDrawable(backGradients);
            backPage.setBackground(backTransition);
            backTransition.startTransition(250);

            // Backward: the new page starts at 90 degrees about its top edge and bounces flat over
            // 500 ms. Forward: the old page is raised above the new one and turns to 90 degrees
            // (direction*-90 with direction -1) in 150 ms, uncovering the new page.
            if(direction > 0) {
                //backward: the new page drops from the top
                frontPage.bringToFront();
                frontPage.setRotationX(direction * 90);
                frontPage.animate()
                    .withLayer()
                    .rotationX(0)
                    .setDuration(500)
                    .setInterpolator(new BounceInterpolator());
                backPage.setRotationX(0);
            } else {
                //forward: the old page flips away
                backPage.bringToFront();
                frontPage.setRotationX(0);
                backPage.animate()
                .withLayer()
                .rotationX(direction * -90)
                .setDuration(150)
                .setInterpolator(new DecelerateInterpolator());
            }
            break;
        case SCROLLING:
            // With direction -1 the new page starts one page height below and slides up while the
            // old page moves up to -pageHeight; +1 reverses both. Equal 100 ms linear runs keep
            // the two pages moving together.
            frontPage.setTranslationY(-direction * pageHeight);
            backPage.setTranslationY(0);
            frontPage.animate()
                .translationY(0)
                .setDuration(100)
                .setInterpolator(new LinearInterpolator());
            backPage.animate()
                .translationY(direction * pageHeight)
                .setDuration(100)
                .setInterpolator(new LinearInterpolator());
            break;
        default:
        }
        // After the swap, the view that just left becomes the front page for the next call, so the
        // two views alternate.
        ViewGroup temp = frontPage;
        frontPage = backPage;
        backPage = temp;
    }
}
