package androidx.recyclerview.widget;

import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.animation.SeslwAnimationUtils;

public class SeslwSnapScrollHelper extends SnapHelper {
    static final String TAG = "SeslwSnapScrollHelper";

    @Nullable
    private OrientationHelper mVerticalHelper;
    private SnapInterface mSnapInterface = null;

    @Nullable
    private View findSnapTargetView(RecyclerView.LayoutManager layoutManager, OrientationHelper orientationHelper) {
        int bottom, threshold, snapHeight;
        View view;
        if (layoutManager.getChildCount() == 0) {
            return null;
        }

        if (!seslwIsNeedToSnap()) {
            return null;
        }

        view = layoutManager.getChildAt(0);
        bottom = orientationHelper.getDecoratedEnd(view);
        int containerHeight = orientationHelper.getTotalSpace();

        // Generic scroll events snap at any offset; other scrolls use 1/8 of the total space, e.g.
        // 800 px gives a threshold of 100.
        threshold = mRecyclerView.seslwIsGenericScrollEvent() ? 0 : orientationHelper.getTotalSpace() / 8;
        snapHeight = getSnapHeight(mRecyclerView.findFirstVisibleItemPosition());
        Log.d(TAG, "snapHeight(" + mRecyclerView.findFirstVisibleItemPosition() + "): " + snapHeight + ", threshold: " + threshold + ", containerHeight: " + containerHeight + ", bottom: " + bottom);

        // With a positive drag the first child is chosen only once at least snapHeight of space is
        // free below its bottom edge. When the gap also exceeds threshold + snapHeight, the second
        // child is chosen.
        if (seslwGetDragDistance() > 0) {
            if ((containerHeight - snapHeight) - bottom >= 0) {
                if (containerHeight - bottom > threshold + snapHeight) {
                    view = layoutManager.getChildAt(1);
                }

                return view;
            }
        } else {
            if (bottom > containerHeight) {
                return null;
            }

            if (bottom > threshold) {
                return view;
            }

            // This is null when only one child is laid out, so findSnapView then reports no snap
            // view.
            return layoutManager.getChildAt(1);
        }

        return null;
    }

    /**
     * Returns 0 when no SnapInterface is set.
     */
    private int getSnapHeight(int i) {
        SnapInterface snapInterface = this.mSnapInterface;
        if (snapInterface != null) {
            int snapHeight = snapInterface.getSnapHeight(i);
            // Clamps to 0..200, e.g. 250 becomes 200 and -5 becomes 0.
            return snapHeight > 200 ? 200 : snapHeight >= 0 ? snapHeight : 0;
        }
        return 0;
    }

    @NonNull
    private OrientationHelper getVerticalHelper(@NonNull RecyclerView.LayoutManager layoutManager) {
        OrientationHelper orientationHelper = this.mVerticalHelper;
        // The helper is bound to one layout manager, so it is rebuilt whenever a different one is
        // passed.
        if (orientationHelper == null || orientationHelper.mLayoutManager != layoutManager) {
            this.mVerticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return this.mVerticalHelper;
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
        seslwSetInterpolator(SeslwAnimationUtils.SINE_OUT_60);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View view) {
        int bottom;
        // Only the vertical distance is set; the horizontal entry is always 0.
        int[] iArr = new int[2];
        if (layoutManager.canScrollVertically()) {
            OrientationHelper verticalHelper = getVerticalHelper(layoutManager);
            int totalSpace = verticalHelper.getTotalSpace();
            int decoratedMeasurement = verticalHelper.getDecoratedMeasurement(view);
            int decoratedStart = verticalHelper.getDecoratedStart(view) - verticalHelper.getStartAfterPadding();
            // An item that fits is snapped so its top meets the top padding.
            if (decoratedMeasurement <= totalSpace) {
                iArr[1] = decoratedStart;
            } else {
                bottom = verticalHelper.getDecoratedEnd(view);
                int endAfterPadding = verticalHelper.getEndAfterPadding();
                int snapHeight = getSnapHeight(mRecyclerView.findFirstVisibleItemPosition());
                // For a taller item, the distance aligns its bottom with the end padding plus
                // snapHeight, or aligns its top. Which one depends on drag sign and edge
                // positions.
                if (Math.abs(decoratedStart) <= totalSpace) {
                    if (seslwGetDragDistance() >= 0 && bottom < decoratedMeasurement) {
                        bottom = (bottom - endAfterPadding) + snapHeight;
                    } else if (bottom == endAfterPadding) {
                        bottom = 0;
                    } else if (seslwGetDragDistance() < 0 && decoratedStart < 0) {
                        bottom = (bottom - endAfterPadding) + snapHeight;
                    } else {
                        bottom = decoratedStart;
                    }
                } else {
                    // If the item's start is more than a full viewport away, its bottom is always
                    // aligned.
                    bottom = (bottom - endAfterPadding) + snapHeight;
                }

                iArr[1] = bottom;
            }
        } else {
            iArr[1] = 0;
        }
        return iArr;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        View findSnapTargetView = null;
        if (layoutManager.canScrollVertically()) {
            findSnapTargetView = findSnapTargetView(layoutManager, getVerticalHelper(layoutManager));
        }
        return findSnapTargetView;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        int decoratedEnd, scrollDistance, decoratedStart;
        View mView;
        int threshold;
        int snapHeight;
        View findSnapTargetView;
        // Returns -1 whenever no position is picked. Some branches call seslwScrollToBottom or
        // seslwStopFlingAndSnap instead of returning a position.
        if ((layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider) && layoutManager.getItemCount() != 0) {
            View childAt = layoutManager.getChildAt(0);
            if (childAt == null) {
                return -1;
            }
            View findSnapView = findSnapView(layoutManager);
            if (findSnapView == null) {
                // With no snap view, the first child is used only if the list can still scroll in
                // the fling direction.
                if (!mRecyclerView.canScrollVertically(velocityY)) {
                    return -1;
                }
                findSnapTargetView = childAt;
            } else {
                findSnapTargetView = findSnapView;
            }
            OrientationHelper verticalHelper = getVerticalHelper(layoutManager);
            decoratedStart = verticalHelper.getDecoratedStart(childAt);
            decoratedEnd = verticalHelper.getDecoratedEnd(childAt);
            int totalSpace = verticalHelper.getTotalSpace();
            scrollDistance = seslwCalculateScrollDistance(velocityX, velocityY);
            // Unlike findSnapTargetView, this threshold is never 0 for generic scroll events.
            threshold = totalSpace / 8;
            mView = findSnapTargetView;
            snapHeight = getSnapHeight(mRecyclerView.findFirstVisibleItemPosition());
            if (velocityY > 0) {
                // The gap is the space below the first child minus snapHeight. A gap between 0 and
                // threshold stops the fling.
                if (((totalSpace - decoratedEnd) - snapHeight) < 0 || (totalSpace - decoratedEnd) - snapHeight > threshold) {
                    if (((totalSpace - decoratedEnd) - snapHeight) > threshold) {
                        return layoutManager.getPosition(mView);
                    }
                    if (((totalSpace - decoratedEnd) - snapHeight) + scrollDistance > 0) {
                        seslwScrollToBottom(-((totalSpace - decoratedEnd) - snapHeight));
                    }
                } else {
                    seslwStopFlingAndSnap();
                }
            } else {
                // The target position is returned only while the first child's end lies in the
                // band (threshold, totalSpace - threshold].
                if (decoratedEnd > threshold) {
                    if (decoratedEnd <= totalSpace - threshold) {
                        return layoutManager.getPosition(mView);
                    }
                    if ((decoratedStart - scrollDistance) > 0) {
                        seslwScrollToBottom(decoratedStart);
                    }
                } else {
                    seslwStopFlingAndSnap();
                }
            }
        }
        return -1;
    }

    public void setSnapInterface(SnapInterface snapInterface) {
        this.mSnapInterface = snapInterface;
    }

    public interface SnapInterface {
        int getSnapHeight(int snapPosition);
    }
}
