/*
 * Animates a view from its captured start bounds to its end bounds. captureStartValues and
 * captureEndValues both store the view's bounds and parent, and, when the flags are set, its
 * window position and clip, under the PROPS keys. createAnimator compares the two captures and
 * picks one animator: a position and clip animation when resizeClip is set; one or two corner path
 * animators or a plain move otherwise; or, when reparent is set and the parent changed, a bitmap
 * snapshot moved across the window. While an in-parent animation runs, the parent's layout is
 * suppressed, and a transition listener lifts and restores that on pause, resume and end.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

public final class ChangeBounds extends Transition {
    private static final String PROPNAME_BOUNDS = "android:changeBounds:bounds";
    private static final String PROPNAME_CLIP = "android:changeBounds:clip";
    private static final String PROPNAME_PARENT = "android:changeBounds:parent";
    private static final String PROPNAME_WINDOW_X = "android:changeBounds:windowX";
    private static final String PROPNAME_WINDOW_Y = "android:changeBounds:windowY";
    /**
     * getTransitionProperties returns these keys.
     */
    private static final String[] PROPS = new String[]{PROPNAME_BOUNDS, PROPNAME_CLIP, PROPNAME_PARENT, PROPNAME_WINDOW_X, PROPNAME_WINDOW_Y};

    /**
     * Moves a Drawable so that its top-left corner follows the point, keeping its size. For
     * example, bounds (10,20,60,80) set to (30.4,5.6) round to offsetTo(30,6), giving
     * (30,6,80,66). tempBounds is reused on every call.
     */
    private static final Property<Drawable, PointF> boundsOriginProperty = new Property(PointF.class, "boundsOrigin") {
        private Rect tempBounds = new Rect();

        @Override
        public final PointF get(Object target) {
            ((Drawable) target).copyBounds(this.tempBounds);
            return new PointF(this.tempBounds.left, this.tempBounds.top);
        }

        @Override
        public final void set(Object target, Object value) {
            Drawable drawable = (Drawable) target;
            PointF pointF = (PointF) value;
            drawable.copyBounds(tempBounds);
            tempBounds.offsetTo(Math.round(pointF.x), Math.round(pointF.y));
            drawable.setBounds(tempBounds);
        }
    };

    /**
     * Writes the bottom-right corner into a ViewBounds and counts the write. The view is updated
     * only when the top-left count matches, so each frame applies both corners together. For
     * example, one top-left write and one bottom-right write make both counts 1, which applies the
     * bounds and resets both to 0.
     */
    private static final Property<ViewBounds, PointF> bottomRightProperty = new Property(PointF.class, "bottomRight") {
        @Override
        public final PointF get(Object target) {
            return null;
        }

        @Override
        public final void set(Object target, Object value) {
            ViewBounds viewBounds = (ViewBounds) target;
            PointF pointF = (PointF) value;
            viewBounds.right = Math.round(pointF.x);
            viewBounds.bottom = Math.round(pointF.y);
            viewBounds.bottomRightCount++;
            if (viewBounds.topLeftCount == viewBounds.bottomRightCount) {
                viewBounds.applyBounds();
            }
        }
    };

    /**
     * Moves only the bottom-right corner; the view's current left and top are kept.
     */
    private static final Property<View, PointF> bottomRightOnlyProperty = new Property(PointF.class, "bottomRight") {
        @Override
        public final PointF get(Object target) {
            return null;
        }

        @Override
        public final void set(Object target, Object value) {
            View view = (View) target;
            PointF pointF = (PointF) value;
            ViewPropertyHelper.setLeftTopRightBottom(view, view.getLeft(), view.getTop(), Math.round(pointF.x), Math.round(pointF.y));
        }
    };

    /**
     * The top-left counterpart of bottomRightProperty, with the same pairing by count.
     */
    private static final Property<ViewBounds, PointF> topLeftProperty = new Property(PointF.class, "topLeft") {
        @Override
        public final PointF get(Object target) {
            return null;
        }

        @Override
        public final void set(Object target, Object value) {
            ViewBounds viewBounds = (ViewBounds) target;
            PointF pointF = (PointF) value;
            viewBounds.left = Math.round(pointF.x);
            viewBounds.top = Math.round(pointF.y);
            viewBounds.topLeftCount++;
            if (viewBounds.topLeftCount == viewBounds.bottomRightCount) {
                viewBounds.applyBounds();
            }
        }
    };

    /**
     * Moves only the top-left corner; the view's current right and bottom are kept.
     */
    private static final Property<View, PointF> topLeftOnlyProperty = new Property(PointF.class, "topLeft") {
        @Override
        public final PointF get(Object target) {
            return null;
        }

        @Override
        public final void set(Object target, Object value) {
            View view = (View) target;
            PointF pointF = (PointF) value;
            ViewPropertyHelper.setLeftTopRightBottom(view, Math.round(pointF.x), Math.round(pointF.y), view.getRight(), view.getBottom());
        }
    };

    /**
     * Moves the whole view and keeps its size. For example, a 100x40 view set to (12.6,7.2) gets
     * bounds (13,7,113,47).
     */
    private static final Property<View, PointF> positionProperty = new Property(PointF.class, "position") {
        @Override
        public final PointF get(Object target) {
            return null;
        }

        @Override
        public final void set(Object target, Object value) {
            View view = (View) target;
            PointF pointF = (PointF) value;
            int x = Math.round(pointF.x);
            int y = Math.round(pointF.y);
            ViewPropertyHelper.setLeftTopRightBottom(view, x, y, view.getWidth() + x, view.getHeight() + y);
        }
    };

    /**
     * Interpolates the clipBounds Rect for the clip animator.
     */
    private static RectEvaluator rectEvaluator = new RectEvaluator();
    /**
     * Scratch array filled by getLocationInWindow in captureValues and createAnimator.
     */
    private int[] tempLocation = new int[2];
    private boolean resizeClip = false;
    private boolean reparent = false;

    private void captureValues(TransitionValues transitionValues) {
        View view = transitionValues.view;
        // A view that is not laid out and has zero width and height stores nothing. createAnimator
        // then finds no parent and returns null.
        if (ViewUtils.isLaidOut(view) || view.getWidth() != 0 || view.getHeight() != 0) {
            transitionValues.values.put(PROPNAME_BOUNDS, new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
            transitionValues.values.put(PROPNAME_PARENT, transitionValues.view.getParent());
            if (this.reparent) {
                transitionValues.view.getLocationInWindow(this.tempLocation);
                transitionValues.values.put(PROPNAME_WINDOW_X, Integer.valueOf(this.tempLocation[0]));
                transitionValues.values.put(PROPNAME_WINDOW_Y, Integer.valueOf(this.tempLocation[1]));
            }
            if (this.resizeClip) {
                transitionValues.values.put(PROPNAME_CLIP, ViewUtils.getClipBounds(view));
            }
        }
    }

    @Override
    public final Animator createAnimator(final ViewGroup viewGroup, TransitionValues startValues, TransitionValues endValues) {
        Animator animator;
        // With no capture on either side there is nothing to animate.
        if (startValues == null || endValues == null) {
            return null;
        }
        final Map startMap = startValues.values;
        final Map endMap = endValues.values;
        final ViewGroup startParent = (ViewGroup) startMap.get(PROPNAME_PARENT);
        final ViewGroup endParent = (ViewGroup) endMap.get(PROPNAME_PARENT);
        if (startParent == null || endParent == null) {
            return null;
        }
        final View view = endValues.view;
        boolean parentMatches;
        // With reparent set, the parent counts as unchanged when endParent is the view matched to
        // startParent's capture. With no match, the two parents must be the same object. With
        // reparent off, the parent always counts as unchanged.
        if (this.reparent) {
            TransitionValues matchedValues = getMatchedTransitionValues(startParent, true);
            parentMatches = matchedValues == null ? startParent == endParent : endParent == matchedValues.view;
        } else {
            parentMatches = true;
        }
        if (parentMatches) {
            Rect startBounds = (Rect) startValues.values.get(PROPNAME_BOUNDS);
            final Rect endBounds = (Rect) endValues.values.get(PROPNAME_BOUNDS);
            final int startLeft = startBounds.left;
            final int endLeft = endBounds.left;
            final int startTop = startBounds.top;
            final int endTop = endBounds.top;
            final int startRight = startBounds.right;
            final int endRight = endBounds.right;
            final int startBottom = startBounds.bottom;
            final int endBottom = endBounds.bottom;
            int startWidth = startRight - startLeft;
            int startHeight = startBottom - startTop;
            int endWidth = endRight - endLeft;
            int endHeight = endBottom - endTop;
            // Counts a moved top-left corner, a moved bottom-right corner and a changed clip.
            int numChanges = 0;
            Rect startClip = (Rect) startMap.get(PROPNAME_CLIP);
            final Rect endClip = (Rect) endMap.get(PROPNAME_CLIP);
            // Corner moves count only when the view has a non-zero area at the start or the end. A
            // view that goes from 0x50 to 0x80 adds nothing here; only a clip change can count.
            if ((startWidth != 0 && startHeight != 0) || (endWidth != 0 && endHeight != 0)) {
                numChanges = (startLeft == endLeft && startTop == endTop) ? 0 : 1;
                if (startRight != endRight || startBottom != endBottom) {
                    numChanges++;
                }
            }
            // Counts a clip change when the start clip differs from the end clip (including an end
            // of null), or when only the end clip exists.
            if ((startClip != null && !startClip.equals(endClip)) || (startClip == null && endClip != null)) {
                numChanges++;
            }
            if (numChanges > 0) {
                if (this.resizeClip) {
                    // The view is placed at its start corner with the larger of the two sizes, so
                    // the clip alone shows the change in size. For example, start (10,20) 100x50
                    // and end 80x120 give (10,20,110,140).
                    ViewPropertyHelper.setLeftTopRightBottom(view, startLeft, startTop, Math.max(startWidth, endWidth) + startLeft, Math.max(startHeight, endHeight) + startTop);
                    // No position animator is made when the top-left corner did not move.
                    ObjectAnimator positionAnimator = (startLeft == endLeft && startTop == endTop) ? null : PathAnimatorFactory.createPathAnimator(view, positionProperty, pathFactory.createPath(startLeft, startTop, endLeft, endTop));
                    // A missing clip stands for the view's full size in its own coordinates at
                    // that end.
                    if (startClip == null) {
                        startClip = new Rect(0, 0, startWidth, startHeight);
                    }
                    Rect targetClip;
                    if (endClip == null) {
                        targetClip = new Rect(0, 0, endWidth, endHeight);
                    } else {
                        targetClip = endClip;
                    }
                    ObjectAnimator clipAnimator;
                    // The start clip is applied now, so the first frame already matches it.
                    if (!startClip.equals(targetClip)) {
                        ViewUtils.setClipBounds(view, startClip);
                        clipAnimator = ObjectAnimator.ofObject(view, "clipBounds", rectEvaluator, startClip, targetClip);
                        clipAnimator.addListener(new AnimatorListenerAdapter() {
                            private boolean canceled;

                            @Override
                            public final void onAnimationCancel(Animator anim) {
                                this.canceled = true;
                            }

                            @Override
                            public final void onAnimationEnd(Animator anim) {
                                if (!this.canceled) {
                                    ViewUtils.setClipBounds(view, endClip);
                                    ViewPropertyHelper.setLeftTopRightBottom(view, endLeft, endTop, endRight, endBottom);
                                }
                            }
                        });
                    } else {
                        clipAnimator = null;
                    }
                    // Combines the position and clip animators; either one may be null at this
                    // point.
                    animator = AnimatorMerger.mergeAnimators(positionAnimator, clipAnimator);
                } else {
                    // The view is reset to its start bounds before any corner animation starts.
                    ViewPropertyHelper.setLeftTopRightBottom(view, startLeft, startTop, startRight, startBottom);
                    // When the count is not two, only one corner is animated: the bottom-right if
                    // the top-left stayed put, otherwise the top-left.
                    if (numChanges != 2) {
                        animator = (startLeft == endLeft && startTop == endTop) ? PathAnimatorFactory.createPathAnimator(view, bottomRightOnlyProperty, pathFactory.createPath(startRight, startBottom, endRight, endBottom)) : PathAnimatorFactory.createPathAnimator(view, topLeftOnlyProperty, pathFactory.createPath(startLeft, startTop, endLeft, endTop));
                    } else if (startWidth != endWidth || startHeight != endHeight) {
                        ViewBounds viewBounds = new ViewBounds(view);
                        Path topLeftPath = pathFactory.createPath(startLeft, startTop, endLeft, endTop);
                        ObjectAnimator topLeftAnimator = PathAnimatorFactory.createPathAnimator(viewBounds, topLeftProperty, topLeftPath);
                        Path bottomRightPath = pathFactory.createPath(startRight, startBottom, endRight, endBottom);
                        ObjectAnimator bottomRightAnimator = PathAnimatorFactory.createPathAnimator(viewBounds, bottomRightProperty, bottomRightPath);
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.playTogether(topLeftAnimator, bottomRightAnimator);
                        animatorSet.addListener(new AnimatorListenerAdapter() {
                            // Keeps the bounds holder referenced while the set runs.
                            private ViewBounds mViewBounds = viewBounds;
                        });
                        animator = animatorSet;
                    } else {
                        animator = PathAnimatorFactory.createPathAnimator(view, positionProperty, pathFactory.createPath(startLeft, startTop, endLeft, endTop));
                    }
                }
                if (view.getParent() instanceof ViewGroup) {
                    final ViewGroup parentGroup = (ViewGroup) view.getParent();
                    // Layout in the parent is suppressed so that a layout pass does not reset the
                    // animated bounds. The listener lifts this on pause and end and restores it on
                    // resume, and removes itself when the transition ends.
                    LayoutSuppressor.suppressLayout(parentGroup, true);
                    addListener(new TransitionListener() {
                        boolean suppressed = false;

                        @Override
                        public final void onTransitionPause() {
                            LayoutSuppressor.suppressLayout(parentGroup, false);
                        }

                        @Override
                        public final void onTransitionEnd(Transition transition) {
                            if (!this.suppressed) {
                                LayoutSuppressor.suppressLayout(parentGroup, false);
                            }
                            transition.removeListener(this);
                        }

                        @Override
                        public final void onTransitionResume() {
                            LayoutSuppressor.suppressLayout(parentGroup, true);
                        }
                    });
                }
                return animator;
            }
        } else {
            // The window coordinates exist only when reparent was set during capture, which is the
            // only way to reach this branch.
            int startX = ((Integer) startValues.values.get(PROPNAME_WINDOW_X)).intValue();
            int startY = ((Integer) startValues.values.get(PROPNAME_WINDOW_Y)).intValue();
            int endX = ((Integer) endValues.values.get(PROPNAME_WINDOW_X)).intValue();
            int endY = ((Integer) endValues.values.get(PROPNAME_WINDOW_Y)).intValue();
            // If the window position did not change, nothing is animated and null is returned.
            if (startX != endX || startY != endY) {
                // Subtracting the container's window location puts the path in container
                // coordinates. For example, a start at window (200,300) with the container at
                // (0,100) starts the path at (200,200).
                viewGroup.getLocationInWindow(this.tempLocation);
                // The view is drawn into a bitmap and hidden with transition alpha 0. The snapshot
                // is added as a drawable to the ghostFor overlay of viewGroup and moves there in
                // the view's place.
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                final BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                float transitionAlpha = ViewPropertyHelper.getTransitionAlpha(view);
                ViewPropertyHelper.setTransitionAlpha(view, 0.0f);
                ViewPropertyHelper.ghostFor(viewGroup).addDrawable(bitmapDrawable);
                Path path = pathFactory.createPath(startX - this.tempLocation[0], startY - this.tempLocation[1], endX - this.tempLocation[0], endY - this.tempLocation[1]);
                Property<Drawable, PointF> property = boundsOriginProperty;
                // On API 21 and later the holder follows the path directly; earlier versions drive
                // a PathPropertyAdapter with a fraction from 0 to 1.
                PropertyValuesHolder valuesHolder = Build.VERSION.SDK_INT >= 21 ? PropertyValuesHolder.ofObject(property, null, path) : PropertyValuesHolder.ofFloat(new PathPropertyAdapter(property, path), 0.0f, 1.0f);
                ObjectAnimator drawableAnimator = ObjectAnimator.ofPropertyValuesHolder(bitmapDrawable, valuesHolder);
                final float savedAlpha = transitionAlpha;
                final View targetView = view;
                drawableAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public final void onAnimationEnd(Animator anim) {
                        // Removes the snapshot and restores the alpha saved before it was hidden
                        // to 0.
                        ViewPropertyHelper.ghostFor(viewGroup).removeDrawable(bitmapDrawable);
                        ViewPropertyHelper.setTransitionAlpha(targetView, savedAlpha);
                    }
                });
                return drawableAnimator;
            }
        }
        return null;
    }

    @Override
    public final String[] getTransitionProperties() {
        return PROPS;
    }

    @Override
    public final void captureEndValues(TransitionValues transitionValues) {
        // Both phases use the same capture, so the start and end maps hold the same keys.
        captureValues(transitionValues);
    }

    @Override
    public final void captureStartValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    /**
     * Collects corners from the two animators in the two-corner case. Separate write counts let
     * the view change only once both corners of a frame have arrived.
     */
    static final class ViewBounds {
        int bottom;
        int bottomRightCount;
        int left;
        int right;
        private View view;
        int top;
        int topLeftCount;

        ViewBounds(View view) {
            this.view = view;
        }

        final void applyBounds() {
            // The counts are reset after applying, so the next frame's pair has to match again.
            ViewPropertyHelper.setLeftTopRightBottom(this.view, this.left, this.top, this.right, this.bottom);
            this.bottomRightCount = 0;
            this.topLeftCount = 0;
        }
    }
}
