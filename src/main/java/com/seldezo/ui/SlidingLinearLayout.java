package com.seldezo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.lanrinex.pocid.shared.StyleableIds;

/**
 * Linear layout that shows and hides itself by growing its height, or width when horizontal,
 * between 0 and its measured content size. A CountDownTimer ticks every 10 ms to drive the size.
 */
public class SlidingLinearLayout extends LinearLayout {
    private boolean vertical = true;
    private int durationMs = 250;
    private boolean animateEnabled = true;
    private long uiThreadId;
    private boolean settingVisibility;
    private CountDownTimer animTimer;

    /**
     * Отображается ли лейаут.
     */
    private boolean showing;

    /**
     * Скрывается ли лейаут.
     */
    private boolean hiding;

    /**
     * Размеры вьюхи после применения контенту подходящего размера.
     */
    private int measuredWidth;
    private int measuredHeight;

    /**
     * Действие, которое надо выполнить после окончания показа или скрытия лейаута.
     */
    private Runnable endAction;

    /**
     * Исходные размеры лейаута, заданные в лейаутах. Могут быть отрицательными (WRAP_CONTENT, MATCH_PARENT)
     * или конкретным размером в пикселях.
     */
    private int originalWidth;
    private int originalHeight;

    /**
     * Данные лейаута уже захвачены.
     */
    private boolean layoutCaptured;

    public SlidingLinearLayout(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    public SlidingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public SlidingLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        readAttributes(context, attrs, defStyle);
    }

    /** Применяет размер для анимации.
     * @param size Размер, который требуется задать лейауту.
     */
    private void applySize(int size) {
        if (vertical) {
            setViewHeight(size);
        }
        else {
            setViewWidth(size);
        }
    }
    /** Вызывается, когда вьюху добавили в иерархию. */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The original size is captured once, by whichever runs first of this method and
        // setLayoutParams, so sizes set later by the animation are never taken as the original.
        if (!layoutCaptured) {
            layoutCaptured = true;
            ViewGroup.LayoutParams p = getLayoutParams();
            originalWidth = (p == null) ? ViewGroup.LayoutParams.WRAP_CONTENT : p.width;
            originalHeight = (p == null) ? ViewGroup.LayoutParams.WRAP_CONTENT : p.height;
        }
    }

    /** Вызывается, когда вьюху убрали из иерархии. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelAnimation();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (!layoutCaptured) {
            layoutCaptured = true;
            originalWidth = (params == null) ? ViewGroup.LayoutParams.WRAP_CONTENT : params.width;
            originalHeight = (params == null) ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height;
        }
    }

    public void setDuration(int value) {
        durationMs = (value < 0) ? 0 : value;
    }

    public void setVertical(boolean value) {
        vertical = value;
    }

    public void setViewHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if ((params != null) && (params.height != height)) {
            params.height = height;
            requestLayout();
        }
    }

    public void setViewWidth(int width) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if ((params != null) && (params.width != width)) {
            params.width = width;
            requestLayout();
        }
    }

    /**
     * Выставляет видимость лейаута.
     */
    @Override
    public void setVisibility(final int value) {
        // Calls from any thread other than the one that built the view are re-posted to the view.
        if (uiThreadId != Thread.currentThread().getId()) {
            post(() -> setVisibility(value));
            return;
        }
        // Internal calls from the animation pass through without cancelling it.
        if (settingVisibility) {
            super.setVisibility(value);
            return;
        }
        // An outside visibility change stops the animation, restores the original size and runs
        // any pending end action.
        cancelAnimation();
        super.setVisibility(value);
    }

    /**
     * Показывает или скрывает лейаут.
     *
     * @param value
     * Если true, то лейаут показывается; если false — скрывается.
     * @param animated
     * Если true, то анимировать видимость. В противном случае видимость сменится сразу.
     * @param completion
     * Действие, которое выполняется после окончания анимации.
     */
    public void setShown(
        final boolean value,
        final boolean animated,
        final Runnable completion) {

        if (uiThreadId != Thread.currentThread().getId()) {
            post(() -> setShown(value, animated, completion));
            return;
        }

        // Если показ задан без анимации или анимация отключена, то
        // показать или скрыть лейаут сразу.
        if (!animated || !animateEnabled) {
            if (animTimer != null) {
                animTimer.cancel();
                animTimer = null;
            }

            hiding = false;
            showing = false;

            // Restores the size from the layout params, which may be WRAP_CONTENT or MATCH_PARENT
            // rather than pixels.
            applySize((vertical ? originalHeight : originalWidth));
            setVisibilityQuietly(value ? View.VISIBLE : GONE);

            if (completion != null) {
                completion.run();
            }

            return;
        }

        if (!showing && !hiding) {
            // Если лейаут и так в нужном состоянии, то ничего не делать.
            if ((super.getVisibility() == View.VISIBLE) == value) {
                if (value) {
                    captureMeasuredSize();
                    applySize(vertical ? originalHeight : originalWidth);
                }
                if (completion != null) {
                    completion.run();
                }
                return;
            }
        } else if (value == showing) {
            // Показ или скрытие уже запущено, и задано то же действие: не делать ничего.
            if (value) {
                captureMeasuredSize();
            }
            if (completion != null) {
                completion.run();
            }
            return;
        }
        // Иначе скрытие отменяем и запускаем показ или наоборот.

        // Любое лишнее выполнение анимации приостанавливаем.
        cancelAnimation();

        // Получаем размер контента, на которое раздвигается лейаут.
        captureMeasuredSize();

        // Задаем действие, которое требуется совершить после окончания анимации.
        endAction = completion;

        // Задаем стартовый размер лейаута.
        if (value) {
            // Showing starts at size 0 and becomes visible at once. Hiding keeps the current size
            // and stays visible until onFinish.
            applySize(0);
            setVisibilityQuietly(View.VISIBLE);
        }
        showing = value;
        hiding = !value;

        // Запускаем анимацию.
        animTimer = new CountDownTimer(durationMs, 10) {
            /** Функция изменения скорости показа или скрытия. */
            private final DecelerateInterpolator interpolator = new DecelerateInterpolator(2.0f);

            /** Вызывается по окончанию анимации. */
            @Override
            public void onFinish() {
                // A cancelled or replaced timer may still deliver a callback; only the current one
                // acts.
                if (animTimer != this) {
                    return;
                }

                animTimer = null;

                // Если лейаут скрывался, то после окончания анимации прячем его.
                // После показа лейаута выставляем конечный размер.
                if (!value) {
                    setVisibilityInternal(SlidingLinearLayout.this, View.GONE);
                } else {
                    applyAnimatedSize(SlidingLinearLayout.this, vertical ? originalHeight : originalWidth);
                }

                showing = false;
                hiding = false;

                endAction = null;

                if (completion != null) {
                    completion.run();
                }
            }

            /**
             * Рассчитывает и выставляет очередной кадр анимации.
             * @param millisUntilFinished
             * Сколько времени осталось до конца анимации.
             */
            @Override
            public void onTick(long millisUntilFinished) {
                if (animTimer != this) {
                    return;
                }

                // Рассчитываем текущий прогресс анимации.
                float f = ((float)(durationMs - millisUntilFinished) / (float)durationMs);
                f = interpolator.getInterpolation(f);

                // Размер контента.
                int size = (vertical ? measuredHeight : measuredWidth);

                // Если прячется, то идем назад.
                if (!value) {
                    f = 1.0f - f;
                }

                // Выставляем текущий размер лейаута.
                size = (int)(size * f);
                applyAnimatedSize(SlidingLinearLayout.this, size);
            }
        };
        animTimer.start();
    }

    /**
     * Restores the original size and runs the pending end action, so an interrupted animation's
     * completion still runs once.
     */
    private void cancelAnimation() {
        if (animTimer != null) {
            animTimer.cancel();
            animTimer = null;
        }

        applySize((vertical ? originalHeight : originalWidth));

        showing = false;
        hiding = false;

        if (endAction != null) {
            endAction.run();
        }
        endAction = null;
    }

    private void captureMeasuredSize() {
        ListViews.measureView(this);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }

    private void setVisibilityQuietly(int state) {
        settingVisibility = true;
        setVisibility(state);
        settingVisibility = false;
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // This thread becomes the one setVisibility and setShown treat as the UI thread.
        uiThreadId = Thread.currentThread().getId();

        if (attrs == null) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.SlidingLinearLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        // Index 0 is the duration, with negatives clamped to 0; index 1 enables animation; index 2
        // set to true makes the layout horizontal.
        animateEnabled = a.getBoolean(1, true);
        vertical = !a.getBoolean(2, false);
        durationMs = a.getInteger(0, 250);
        if (durationMs < 0) {
            durationMs = 0;
        }

        a.recycle();
    }

    static void applyAnimatedSize(SlidingLinearLayout me, int size) {
        if (me.vertical) {
            me.setViewHeight(size);
        }
        else {
            me.setViewWidth(size);
        }
    }

    static void setVisibilityInternal(SlidingLinearLayout me, int value) {
        me.settingVisibility = true;
        me.setVisibility(value);
        me.settingVisibility = false;
    }
}
