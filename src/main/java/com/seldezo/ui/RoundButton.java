/*
 * Draws a round push button, stretched into a stadium shape in some landscape layouts, that
 * reports presses and releases from touch or the center and Enter keys to an ActionListener, and
 * that can also act as a rotary knob. Every onDraw recomputes radius, stretch and bounds from the
 * view size, margins and orientation, and hitTest, angleAt and setState then read those stored
 * values. A touch that moves onto the shape without pressing it turns angle changes into a knob
 * position clamped to [-2, 2] turns. That position goes to a KnobListener and is shown as an arc
 * and a number while the finger is down. setState picks ring colors and, for states 102, 103 and
 * 104 (the last two only with the meter enabled), starts run() as a self-reposting 20 ms loop that
 * either shifts a dash pattern around the ring or updates a level meter along the bottom edge.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.ui.AppGlobals;
import app.chat.IncomingMessage;
import app.chat.Log2;
import app.chat.MessageManager;
import app.chat.OutgoingMessage;
import com.ibnux.banten.R;
import app.core2.AppState;
import app.icons.IconTint;
import app.icons.Icons;
import app.messaging.MessagingContext;

import java.util.Objects;
import java.util.Vector;

/**
 * Implements Runnable so the view itself can be posted with postDelayed; every post is preceded by
 * removeCallbacks(this), which keeps at most one pending run in the queue.
 */
public class RoundButton extends View implements Runnable {
   /**
    * When set, the button neither looks pressed nor draws a shadow, yet notifyPress and
    * notifyRelease still call the listener regardless of clickable and enabled.
    */
   private boolean actionDisabled;
   /**
    * True while setState has started the run() loop; setState and onDetachedFromWindow clear it
    * before removing pending callbacks.
    */
   private boolean animating;
   private ActionListener listener;
   private KnobListener knobListener;
   /**
    * Starts at 101; any value other than 101 to 104 leaves the ring color as last set and starts
    * no animation.
    */
   private int state = 101;
   private boolean light = false;
   /**
    * Full view width and one diameter tall, shifted down by onDraw; its center is the button
    * center used by hitTest and angleAt.
    */
   private final RectF bounds = new RectF();
   /**
    * Scratch rectangle reused in onDraw for the shadow, face, ring and knob arc, so drawing
    * allocates no rectangles.
    */
   private final RectF barRect = new RectF();
   /**
    * Receives the measured bounds of the knob value text so it can be centered vertically.
    */
   private final Rect textBounds = new Rect();
   private boolean pressed = false;
   /**
    * Set by every onDraw; until the first draw it is 1, and hitTest, angleAt and setState's dash
    * sizing use that value.
    */
   private float radius = 1.0F;
   private float ringWidth = 1.0F;
   /**
    * Length of the straight middle part of the stadium shape, 0 for a plain circle; recomputed by
    * onDraw.
    */
   private float stretch = 0.0F;
   private boolean meterEnabled;
   private boolean touchEnabled;
   private boolean ignoreTopPadding;
   private boolean cancelOnMoveOutside;
   /**
    * Set once a move outside cancels the press, so the rest of the gesture cannot enter knob mode;
    * cleared by the next up or cancel that finds no press.
    */
   private boolean touchCancelled;
   /**
    * Caps the button at 600 dp however large the view is.
    */
   private int maxDiameter;
   private Resources resources;
   private DisplayMetrics displayMetrics;
   private IconTint theme;
   private Drawable micIcon;
   private Drawable micRecordingIcon;
   private Object data;
   private float strokeWidth;
   private float barWidth;
   private float barMargin;
   private float barGap;
   /**
    * Compared as a percentage: bar index against peakLevel * barCount / 100, so a peakLevel of 50
    * lights half the bars.
    */
   private float level;
   private float peakLevel;
   private final Paint facePaint;
   private final Paint shadowPaint;
   private BlurMaskFilter shadowBlur;
   private BlurMaskFilter pressedShadowBlur;
   private final Paint ringPaint;
   private final Paint dashPaint;
   private final Paint signalPaint;
   private final Paint signalDimPaint;
   private final Paint textPaint;
   private int plateFocusedColor;
   /**
    * Thirty phase-shifted copies of one dash pattern, rebuilt by setState for state 102 and
    * stepped through by run().
    */
   private final Vector<DashPathEffect> dashEffects;
   private int dashIndex;
   private boolean knobMode;
   private boolean knobTouching;
   /**
    * Angle where the open drag segment began; -3 * PI, the value angleAt returns near the center,
    * marks that no segment is open.
    */
   private double startAngle;
   private double lastAngle;
   /**
    * Position in turns collected from earlier drag segments or set by setKnobPosition.
    */
   private double baseKnob;
   private double knobPosition;
   /**
    * Whole turns counted in the open segment by crossing the bottom point.
    */
   private int revolutions;
   /**
    * Units shown per full turn; with the default 20 and the clamp of ±2 turns, the display spans
    * -40 to 40.
    */
   private int unitsPerRevolution;

   /**
    * Both constructors set the same defaults and then call init, which needs the Context for
    * resources and display metrics.
    */
   public RoundButton(Context context) {
      super(context);
      this.facePaint = new Paint();
      this.shadowPaint = new Paint();
      this.ringPaint = new Paint();
      this.dashPaint = new Paint();
      this.signalPaint = new Paint();
      this.signalDimPaint = new Paint();
      this.textPaint = new Paint();
      this.dashEffects = new Vector<>();
      this.meterEnabled = true;
      this.touchEnabled = true;
      this.ignoreTopPadding = true;
      this.cancelOnMoveOutside = false;
      this.touchCancelled = false;
      this.startAngle = 0.0;
      this.lastAngle = 0.0;
      this.baseKnob = 0.0;
      this.knobPosition = 0.0;
      this.revolutions = 0;
      this.unitsPerRevolution = 20;
      this.init(context);
   }

   public RoundButton(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.facePaint = new Paint();
      this.shadowPaint = new Paint();
      this.ringPaint = new Paint();
      this.dashPaint = new Paint();
      this.signalPaint = new Paint();
      this.signalDimPaint = new Paint();
      this.textPaint = new Paint();
      this.dashEffects = new Vector<>();
      this.meterEnabled = true;
      this.touchEnabled = true;
      this.ignoreTopPadding = true;
      this.cancelOnMoveOutside = false;
      this.touchCancelled = false;
      this.startAngle = 0.0;
      this.lastAngle = 0.0;
      this.baseKnob = 0.0;
      this.knobPosition = 0.0;
      this.revolutions = 0;
      this.unitsPerRevolution = 20;
      this.init(context);
   }

   /**
    * Tests against a circle around the bounds center or, with a positive stretch, against a
    * rectangle stretch wide capped by two half-circles; for radius 100 and stretch 200 the point
    * dx = 180, dy = 0 lies 80 past the straight part and is inside since 80 * 80 < 100 * 100.
    */
   private boolean hitTest(float x, float y, float radius, float stretch) {
      float dx = x - this.bounds.width() / 2.0F - this.bounds.left;
      float dy = y - this.bounds.height() / 2.0F - this.bounds.top;
      if (stretch > 0.0F) {
         // Stadium shape: a straight middle part of the stretch width with round ends
         if (Math.abs(dy) < radius && Math.abs(dx) < radius + stretch / 2.0F) {
            float absX = Math.abs(dx);
            if (absX <= stretch / 2.0F) {
               return true;
            }

            float edgeX = absX - stretch / 2.0F;
            return edgeX * edgeX + dy * dy < radius * radius;
         }

         return false;
      } else {
         // Strict comparison: a point exactly on the circle counts as outside.
         return dx * dx + dy * dy < radius * radius;
      }
   }

   /**
    * Converts the fixed dp sizes to pixels once and configures the paints; dashPaint, signalPaint
    * and signalDimPaint copy ringPaint or facePaint, so those two must be set up before the
    * copies.
    */
   private void init(Context context) {
      this.setFocusable(true);
      this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      Resources res = context.getResources();
      this.resources = res;
      this.displayMetrics = res.getDisplayMetrics();
      this.plateFocusedColor = this.resources.getColor(R.color.ptt_button_face_focused);
      // Rounded and kept at least 1 px so no density gives zero-width bars or gaps; the meter's
      // bar count divides by these.
      this.barWidth = (float)Math.max(1, Math.round(this.toPixels(20.0F)));
      this.barMargin = (float)Math.max(1, Math.round(this.toPixels(6.0F)));
      this.barGap = (float)Math.max(1, Math.round(this.toPixels(3.0F)));
      // Truncated to whole pixels; also used as the ring stroke width and in the icon size check
      // in onDraw.
      this.strokeWidth = (float)((int)this.toPixels(4.0F));
      this.maxDiameter = (int)this.toPixels(600.0F);
      this.facePaint.setColor(this.resources.getColor(R.color.ptt_button_face_dark));
      this.facePaint.setStyle(Style.FILL);
      this.facePaint.setAntiAlias(true);
      this.facePaint.setStrokeWidth(this.toPixels(0.5F));
      // OUTER blur draws only outside the shape, so the halo does not tint the face; the pressed
      // look uses the wider 16 dp blur.
      this.shadowBlur = new BlurMaskFilter(this.toPixels(6.0F), Blur.OUTER);
      this.pressedShadowBlur = new BlurMaskFilter(this.toPixels(16.0F), Blur.OUTER);
      this.shadowPaint.setStyle(Style.FILL);
      this.shadowPaint.setAntiAlias(true);
      this.ringPaint.setStyle(Style.STROKE);
      this.ringPaint.setStrokeWidth(this.strokeWidth);
      this.ringPaint.setAntiAlias(true);
      this.ringPaint.setFilterBitmap(true);
      this.textPaint.setAntiAlias(true);
      this.textPaint.setTextAlign(Align.CENTER);
      this.textPaint.setTextSize(this.toPixels(40.0F));
      this.dashPaint.set(this.ringPaint);
      this.signalPaint.set(this.facePaint);
      this.signalDimPaint.set(this.facePaint);
      this.light = false;
      this.invalidate();
   }

   /**
    * Closes a knob drag by folding the segment into baseKnob, telling the listener and leaving
    * knobMode; if the listener refused knob mode, only knobTouching is cleared.
    */
   private void endKnobMode() {
      if (this.knobTouching) {
         this.knobTouching = false;
         if (this.knobMode) {
            this.accumulateRevolutions();
            KnobListener knob = this.knobListener;
            if (knob != null) {
               knob.onKnobRelease();
            }

            this.knobMode = false;
            this.invalidate();
         }
      }
   }

   /**
    * The listener is called when the view is both clickable and enabled, or whenever
    * actionDisabled is set; the redraw happens in every case so the pressed look follows the
    * pressed flag.
    */
   private void notifyPress() {
      boolean active;
      if ((!this.isClickable() || !this.isEnabled()) && !this.actionDisabled) {
         active = false;
      } else {
         active = true;
      }

      ActionListener action = this.listener;
      if (action != null && active) {
         action.onPress(this);
      }

      this.invalidate();
   }

   /**
    * Same gate as notifyPress; cancelled is true for ACTION_CANCEL and for a press dropped by
    * moving outside, false for a finger lift or key up.
    */
   private void notifyRelease(boolean cancelled) {
      boolean active;
      if ((!this.isClickable() || !this.isEnabled()) && !this.actionDisabled) {
         active = false;
      } else {
         active = true;
      }

      ActionListener action = this.listener;
      if (action != null && active) {
         action.onRelease(this, cancelled);
      }

      this.invalidate();
   }

   // Angle of the point around the button center, clockwise from the bottom;
   // -3 * PI when the point is too close to the center
   private double angleAt(float x, float y) {
      float dx = x - this.bounds.width() / 2.0F - this.bounds.left;
      float dy = y - this.bounds.height() / 2.0F - this.bounds.top;
      float r = this.radius;
      // The point must lie more than 0.3 * radius from the center, since 0.09 is 0.3 squared; with
      // radius 100 that means more than 30 px.
      if (dy * dy + dx * dx > 0.09F * r * r) {
         double angle;
         // Dividing the smaller offset by the larger keeps the atan argument within ±1; worked
         // values: straight below gives 0, straight right PI / 2, straight above PI, straight left
         // 3 * PI / 2, and every result falls in [0, 2 * PI).
         if (Math.abs(dy) > Math.abs(dx)) {
            angle = Math.atan(dx / dy);
            if (dy > 0.0F) {
               if (angle < 0.0) {
                  angle += 2.0 * Math.PI;
               }
            } else {
               angle += Math.PI;
            }
         } else {
            angle = (Math.PI / 2) - Math.atan(dy / dx);
            if (!(dx > 0.0F)) {
               angle += Math.PI;
            }
         }

         return angle;
      } else {
         return -3.0 * Math.PI;
      }
   }

   /**
    * Turns the open segment into a position, for example start PI, last 3 * PI / 2, base 0.5 and
    * no turns give 0.25 + 0.5 = 0.75. It clamps the result to [-2, 2] and stores it as the new
    * base, then closes the segment with the -3 * PI marker so the next valid angle opens a fresh
    * one.
    */
   private void accumulateRevolutions() {
      double base = this.baseKnob;
      double position = (this.lastAngle - this.startAngle) / (Math.PI * 2) + base + this.revolutions;
      if (position > 2.0) {
         position = 2.0;
      } else if (position < -2.0) {
         position = -2.0;
      }

      this.baseKnob = position;
      this.startAngle = -3.0 * Math.PI;
      this.lastAngle = -3.0 * Math.PI;
      this.revolutions = 0;
   }

   /**
    * Chooses the light or dark color set and icon tint at the next draw, which also drops the
    * cached microphone icons when the tint changes.
    */
   public final void setLightTheme(boolean light) {
      this.light = light;
      this.invalidate();
   }

   /**
    * Stops the animation loop and drops cached icons and both listeners, so listeners must be set
    * again after reattaching; state is kept while animating is cleared, so a setState with the
    * same value afterwards does not restart run().
    */
   @Override
   protected final void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      if (this.animating) {
         this.animating = false;
         this.removeCallbacks(this);
         this.dashPaint.setPathEffect(null);
      }

      this.removeCallbacks(this);
      this.theme = null;
      this.micRecordingIcon = null;
      this.micIcon = null;
      this.listener = null;
      this.knobListener = null;
   }

   /**
    * Paints everything in one pass: sizing, vertical placement, bottom meter, shadow, face, focus
    * overlay, edge, then either the knob display or the ring with its icon. It stores radius,
    * stretch and bounds for the touch and animation code, so those always reflect the last drawn
    * frame.
    */
   @Override
   @SuppressLint({"DrawAllocation"})
   protected final void onDraw(Canvas canvas) {
      // Balanced by the restore at the end; the icon branch restores and saves again in between,
      // leaving the save count unchanged.
      canvas.save();
      int marginTop = (int)this.toPixels(24.0F);
      int marginBottom = (int)this.toPixels(24.0F);
      int marginSide = (int)this.toPixels(24.0F);
      int width = this.getWidth();
      int height = this.getHeight();
      int availableWidth = width - marginSide * 2;
      // The diameter is limited by the smaller of the width and the height left after the 24 dp
      // margins, and then by maxDiameter.
      int available = Math.min(availableWidth, height - marginTop - marginBottom);
      int diameter = Math.min(this.maxDiameter, available);
      // Masking with 15 keeps the screen-size bits of screenLayout; 3 and 4 are the large and
      // extra-large size classes.
      int screenSize = AppGlobals.getAppContext().getResources().getConfiguration().screenLayout & 15;
      boolean largeScreen = screenSize == 3 || screenSize == 4;

      // Large screens in portrait keep the button centered vertically
      boolean centered;
      if (largeScreen && !UiUtils.isLandscape()) {
         centered = true;
      } else {
         centered = false;
      }

      float diameterSize = (float)diameter;
      this.radius = diameterSize / 2.0F;
      // In landscape without vertical centering, spare width becomes the stretch, capped at one
      // diameter, and a stretch of half a radius or less is dropped to keep a circle;
      // availableWidth 800 and diameter 300 give radius 150 and stretch min(500, 300) = 300.
      if (availableWidth > diameter - marginTop - marginBottom && !centered && UiUtils.isLandscape()) {
         float r = this.radius;
         this.stretch = Math.min((float)availableWidth - r * 2.0F, r * 2.0F);
         if (this.stretch <= this.radius / 2.0F) {
            this.stretch = 0.0F;
         }
      } else {
         this.stretch = 0.0F;
      }

      // Colors are read from resources on every frame, so setLightTheme takes effect at the next
      // draw.
      Paint paint = this.dashPaint;
      Resources res = this.resources;
      int colorId;
      if (this.light) {
         colorId = R.color.ptt_button_ring_sending_light;
      } else {
         colorId = R.color.ptt_button_ring_sending_dark;
      }

      paint.setColor(res.getColor(colorId));
      paint = this.signalPaint;
      res = this.resources;
      if (this.light) {
         colorId = R.color.ptt_button_signal_level_light;
      } else {
         colorId = R.color.ptt_button_signal_level_dark;
      }

      paint.setColor(res.getColor(colorId));
      paint = this.signalDimPaint;
      res = this.resources;
      if (this.light) {
         colorId = R.color.ptt_button_ring_sending_light;
      } else {
         colorId = R.color.ptt_button_ring_sending_dark;
      }

      paint.setColor(res.getColor(colorId));
      float widthSize = (float)width;
      // bounds starts at the top, spanning the full width and one diameter; the branches below
      // only shift it down or trim its bottom.
      this.bounds.set(0.0F, 0.0F, widthSize, diameterSize);
      float needed = this.bounds.height() + (float)marginTop + (float)marginBottom + (float)this.getPaddingTop();
      float heightSize = (float)height;
      boolean overflow;
      // overflow means the button plus both margins and the top padding do not fit in the view
      // height.
      if (needed > heightSize) {
         overflow = true;
      } else {
         overflow = false;
      }

      // When overflowing and allowed, the top padding is dropped and only the top margin kept.
      if (overflow && this.ignoreTopPadding) {
         this.bounds.offset(0.0F, (float)marginTop);
      } else if (centered) {
         this.bounds.offset(0.0F, (heightSize - this.bounds.height()) / 2.0F);
      } else {
         this.bounds.offset(0.0F, (float)(this.getPaddingTop() + marginTop));
         // Otherwise an overflow is absorbed by cutting the top margin off the bottom, which
         // shrinks the diameter by 24 dp and turns the stadium back into a circle.
         if (overflow && !this.ignoreTopPadding) {
            RectF shrunk = this.bounds;
            shrunk.bottom -= (float)marginTop;
            diameter = (int)shrunk.height();
            this.radius = (float)diameter / 2.0F;
            this.stretch = 0.0F;
         }
      }

      int currentState = this.state;
      // The meter is a strip from barMargin up to barGap above the bottom edge, with bars mirrored
      // left and right of the center and growing outward.
      if ((currentState == 104 || currentState == 103) && this.meterEnabled) {
         float half = widthSize / 2.0F;
         // At density 2 on a 720 px view, barWidth 40, barGap 6 and barMargin 12 give half 360,
         // barCount 360 / 52 = 6 and step (360 - 3) / 6 = 59.5; a peakLevel of 50 lights bars 0 to
         // 2.
         int barCount = (int)(half / (this.barGap * 2.0F + this.barWidth));
         float barTop = heightSize - this.barMargin;
         float barBottom = heightSize - this.barGap;
         float barCountSize = (float)barCount;
         float step = (half - this.barGap / 2.0F) / barCountSize;
         float rightStart = this.barGap / 2.0F + half;
         float leftStart = half - this.barGap / 2.0F;

         for (int bar = 0; bar < barCount; ++bar) {
            if ((double)bar < this.peakLevel * barCountSize / 100.0) {
               Paint barPaint;
               // Bars from seven eighths of the count on use signalDimPaint; with 6 bars, 6 * 7 /
               // 8 is 5 in integer math, so only the last bar does.
               if (bar < barCount * 7 / 8) {
                  barPaint = this.signalPaint;
               } else {
                  barPaint = this.signalDimPaint;
               }

               float offset = step * (float)bar;
               float nextOffset = step * (float)(bar + 1);
               canvas.drawRect(rightStart + offset, barTop, rightStart + nextOffset - this.barGap, barBottom, barPaint);
               canvas.drawRect(this.barGap + (leftStart - nextOffset), barTop, leftStart - offset, barBottom, barPaint);
            }
         }
      }

      boolean pressedLook;
      // The pressed look needs the pressed flag plus an enabled view with actions allowed; key and
      // touch presses both set that flag.
      if (this.pressed && !this.actionDisabled && this.isEnabled()) {
         pressedLook = true;
      } else {
         pressedLook = false;
      }

      if (!this.actionDisabled && this.isEnabled()) {
         if (this.light) {
            res = this.resources;
            if (pressedLook) {
               colorId = R.color.ptt_button_shadow_pressed_light;
            } else {
               colorId = R.color.ptt_button_shadow_normal_light;
            }
         } else {
            res = this.resources;
            if (pressedLook) {
               colorId = R.color.ptt_button_shadow_pressed_dark;
            } else {
               colorId = R.color.ptt_button_shadow_normal_dark;
            }
         }

         int shadowColor = res.getColor(colorId);
         // A color of 0 is fully transparent, so the shadow is skipped rather than drawn
         // invisibly.
         if (shadowColor != 0) {
            this.shadowPaint.setColor(shadowColor);
            Paint shadow = this.shadowPaint;
            BlurMaskFilter blur;
            if (pressedLook) {
               blur = this.pressedShadowBlur;
            } else {
               blur = this.shadowBlur;
            }

            shadow.setMaskFilter(blur);
            float blurSize;
            // Matches the dp radius of the chosen blur filter; the shadow rectangle is inset by
            // half the blur on each side and pushed down by the full blur.
            if (pressedLook) {
               blurSize = 16.0F;
            } else {
               blurSize = 6.0F;
            }

            float blurWidth = this.toPixels(blurSize);
            float center = widthSize / 2.0F;
            float halfBlur = blurWidth / 2.0F;
            float top = this.bounds.top;
            this.barRect
                  .set(
                     center - this.stretch / 2.0F - this.radius + halfBlur,
                     blurWidth + top,
                     this.stretch / 2.0F + center + this.radius - halfBlur,
                     top + (float)diameter
                  );
            canvas.drawRoundRect(
               this.barRect, this.radius + halfBlur, this.radius + halfBlur, this.shadowPaint
            );
         }
      }

      float centerX = widthSize / 2.0F;
      float buttonSize = (float)diameter;
      this.barRect
         .set(
            centerX - this.stretch / 2.0F - this.radius,
            this.bounds.top,
            this.stretch / 2.0F + centerX + this.radius,
            this.bounds.top + buttonSize
         );
      Paint face;
      if (pressedLook) {
         face = this.facePaint;
         if (this.light) {
            colorId = R.color.ptt_button_pressed_light;
         } else {
            colorId = R.color.ptt_button_pressed_dark;
         }

         face.setColor(this.resources.getColor(colorId));
      } else {
         face = this.facePaint;
         if (this.light) {
            colorId = R.color.ptt_button_face_light;
         } else {
            colorId = R.color.ptt_button_face_dark;
         }

         face.setColor(this.resources.getColor(colorId));
      }

      // Style and shader are reset each frame because the edge stroke below leaves facePaint in
      // STROKE style.
      this.facePaint.setStyle(Style.FILL);
      this.facePaint.setShader(null);
      canvas.drawRoundRect(this.barRect, this.radius, this.radius, this.facePaint);
      // The focus color is painted over the face, so a translucent plateFocusedColor tints it
      // rather than replacing it.
      if (this.isFocused()) {
         this.facePaint.setColor(this.plateFocusedColor);
         canvas.drawRoundRect(this.barRect, this.radius, this.radius, this.facePaint);
      }

      if (this.light) {
         res = this.resources;
         if (pressedLook) {
            colorId = R.color.ptt_button_edge_pressed_light;
         } else {
            colorId = R.color.ptt_button_edge_normal_light;
         }
      } else {
         res = this.resources;
         if (pressedLook) {
            colorId = R.color.ptt_button_edge_pressed_dark;
         } else {
            colorId = R.color.ptt_button_edge_normal_dark;
         }
      }

      int edgeColor = res.getColor(colorId);
      // The edge is stroked with the 0.5 dp width set in init and is skipped when its color is 0.
      if (edgeColor != 0) {
         this.facePaint.setColor(edgeColor);
         this.facePaint.setStyle(Style.STROKE);
         this.facePaint.setShader(null);
         canvas.drawRoundRect(this.barRect, this.radius, this.radius, this.facePaint);
      }

      // Disabled views use the disabled ring color; otherwise an active knob drag overrides the
      // state color, and states 101 and 102 use the ring_ready resource, 103 ring_sending and 104
      // ring_receiving.
      if (this.isEnabled()) {
         if (this.knobTouching && this.knobMode) {
            this.ringPaint
               .setColor(this.resources.getColor(this.light ? R.color.ptt_button_volume_ring_light : R.color.ptt_button_volume_ring_dark));
         } else {
            switch(this.state) {
               case 101:
               case 102:
                  this.ringPaint
                     .setColor(this.resources.getColor(this.light ? R.color.ptt_button_ring_ready_light : R.color.ptt_button_ring_ready_dark));
                  break;
               case 103:
                  this.ringPaint
                     .setColor(this.resources.getColor(this.light ? R.color.ptt_button_ring_sending_light : R.color.ptt_button_ring_sending_dark));
                  break;
               case 104:
                  this.ringPaint
                     .setColor(this.resources.getColor(this.light ? R.color.ptt_button_ring_receiving_light : R.color.ptt_button_ring_receiving_dark));
                  break;
               default:
                  break;
            }
         }
      } else {
         Paint ring = this.ringPaint;
         Resources ringResources = this.resources;
         if (this.light) {
            colorId = R.color.ptt_button_ring_disabled_light;
         } else {
            colorId = R.color.ptt_button_ring_disabled_dark;
         }

         ring.setColor(ringResources.getColor(colorId));
      }

      // The ring path is inset 20 dp from the edge, halved when the radius is at most three times
      // that, so a 50 dp radius gets a 10 dp inset; innerRadius is where the 4 dp ring stroke
      // runs.
      float fullRingWidth = this.toPixels(20.0F);
      this.ringWidth = fullRingWidth;
      if (this.radius <= (float)((int)(3.0F * fullRingWidth))) {
         this.ringWidth = fullRingWidth / 2.0F;
      }

      float innerRadius = this.radius - this.ringWidth;
      float halfSize = buttonSize / 2.0F;
      if (this.knobTouching && this.knobMode) {
         // Here barRect still holds the face, so the knob display needs the diameter to be at
         // least the ring inset.
         if (this.barRect.height() >= this.radius - innerRadius) {
            canvas.drawCircle(
               centerX,
               this.bounds.top + halfSize,
               innerRadius,
               this.ringPaint
            );
            this.ringPaint
               .setColor(this.resources.getColor(this.light ? R.color.ptt_button_volume_indicator_light : R.color.ptt_button_volume_indicator_dark));
            // The shown value is the negated position: with 20 units per turn, a position of -0.5
            // shows 10 dB and starts the 16-degree arc at 360 / 20 * 10 - 90 - 8 = 82 degrees,
            // centering it half a turn clockwise from the top, while 0 centers it at the top.
            double value = -this.knobPosition;
            float units = (float)Math.round((double)this.unitsPerRevolution * value);
            float indicatorAngle = 360.0F / (float)this.unitsPerRevolution * units + -90.0F - 8.0F;
            float top = this.bounds.top;
            this.barRect.set(centerX - innerRadius, top + halfSize - innerRadius, centerX + innerRadius, top + halfSize + innerRadius);
            canvas.drawArc(this.barRect, indicatorAngle, 16.0F, false, this.ringPaint);
            this.textPaint
               .setColor(this.resources.getColor(this.light ? R.color.ptt_button_volume_text_light : R.color.ptt_button_volume_text_dark));
            // The text size is capped at a sixth of the diameter so it fits small buttons.
            this.textPaint.setTextSize(Math.min(this.toPixels(40.0F), buttonSize / 6.0F));
            String text = Math.round(value * (double)this.unitsPerRevolution) + " dB";
            this.textPaint.getTextBounds(text, 0, text.length(), this.textBounds);
            float centerY = this.bounds.top + halfSize;
            // textBounds.top is negative above the baseline, so subtracting it and half the text
            // height puts the text's vertical middle on the button center.
            canvas.drawText(
               text, centerX, centerY - (float)this.textBounds.top - (float)this.textBounds.height() / 2.0F, this.textPaint
            );
         }
      } else {
         float top = this.bounds.top;
         this.barRect
            .set(
               centerX - innerRadius - this.stretch / 2.0F,
               top + halfSize - innerRadius,
               this.stretch / 2.0F + (centerX + innerRadius),
               top + halfSize + innerRadius
            );
         // Drawn only when 2 * innerRadius is at least the inset; in state 102 the animated
         // dashPaint is drawn over the solid ring in the same rectangle.
         if (this.barRect.height() >= this.radius - innerRadius) {
            canvas.drawRoundRect(this.barRect, innerRadius, innerRadius, this.ringPaint);
            if (this.state == 102) {
               canvas.drawRoundRect(this.barRect, innerRadius, innerRadius, this.dashPaint);
            }
         }

         // The recording microphone icon is chosen only when the contacts store exists and reports
         // hasPendingSync.
         MessagingContext messaging = AppState.getContactsStore();
         boolean recording;
         if (messaging != null && messaging.hasPendingSync()) {
            recording = true;
         } else {
            recording = false;
         }

         IconTint tint;
         if (this.light) {
            tint = IconTint.LIGHT;
         } else {
            tint = IconTint.DARK;
         }

         // Cached icons belong to one tint; a tint change drops both so they are loaded again in
         // the new tint.
         if (this.theme != tint) {
            this.micIcon = null;
            this.micRecordingIcon = null;
         }

         this.theme = tint;
         Drawable icon;
         if (recording) {
            if (this.micRecordingIcon == null) {
               this.micRecordingIcon = Icons.getDrawableForSize("ic_microphone_recording", tint, (int)this.toPixels(48.0F));
            }

            icon = this.micRecordingIcon;
         } else {
            if (this.micIcon == null) {
               this.micIcon = Icons.getDrawableForSize("ic_microphone", tint, (int)this.toPixels(48.0F));
            }

            icon = this.micIcon;
         }

         if (icon != null) {
            int iconWidth = icon.getIntrinsicWidth();
            int iconHeight = icon.getIntrinsicHeight();
            if (iconWidth > 0 && iconHeight > 0) {
               float iconHeightSize = (float)iconHeight;
               // The icon is drawn only if it fits: innerRadius must exceed 40 % of its height
               // plus the stroke width, so a 96 px icon with an 8 px stroke needs more than 46.4
               // px.
               if (innerRadius > iconHeightSize / 2.5F + this.strokeWidth) {
                  // Restoring and saving gives a fresh canvas state for the translate, and the
                  // final restore undoes it.
                  canvas.restore();
                  canvas.save();
                  icon.setBounds(0, 0, iconWidth, iconHeight);
                  canvas.translate(centerX - iconWidth / 2.0F, this.bounds.top + halfSize - iconHeightSize / 2.0F);
                  icon.draw(canvas);
               }
            }
         }
      }

      canvas.restore();
   }

   /**
    * Presses on the center or Enter key; the return value comes from super either way.
    */
   @Override
   public final boolean onKeyDown(int keyCode, KeyEvent event) {
      // The repeat count and pressed checks keep
      // auto-repeat from pressing again.
      if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && event.getRepeatCount() == 0 && !this.pressed) {
         this.pressed = true;
         this.notifyPress();
      }

      return super.onKeyDown(keyCode, event);
   }

   @Override
   public final boolean onKeyUp(int keyCode, KeyEvent event) {
      // Releases only a press in progress for the same two keys and consumes that key up; a touch
      // press can also end here, since both share the pressed flag.
      if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER || !this.pressed) {
         return super.onKeyUp(keyCode, event);
      } else {
         this.pressed = false;
         this.notifyRelease(false);
         return true;
      }
   }

   /**
    * super.onTouchEvent runs first for standard View handling, but its result is ignored; a false
    * return from ACTION_DOWN makes the view miss the rest of the gesture.
    */
   @Override
   @SuppressLint({"ClickableViewAccessibility"})
   public final boolean onTouchEvent(MotionEvent event) {
      super.onTouchEvent(event);
      float x = event.getX();
      float y = event.getY();
      switch(event.getAction()) {
         // A touch that is already turning the knob cannot press the button.
         case MotionEvent.ACTION_DOWN:
            if (this.hitTest(x, y, this.radius, this.stretch) && !this.knobTouching) {
               if (!this.pressed) {
                  this.pressed = true;
                  this.notifyPress();
               }

               return true;
            } else {
               // A down outside the shape is still claimed when it lies below a quarter of the
               // button height from the view top, so a later move onto the shape can start knob
               // tracking.
               return y > this.bounds.height() / 4.0F;
            }
         // Only a cancel reports the release as
         // cancelled.
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
            boolean cancelled;
            if (event.getAction() != MotionEvent.ACTION_CANCEL) {
               cancelled = false;
            } else {
               cancelled = true;
            }

            // Up or cancel with no press in progress ends any knob drag and clears the move-out
            // flag for the next gesture.
            if (this.pressed) {
               this.pressed = false;
               this.notifyRelease(cancelled);
               return true;
            } else {
               this.endKnobMode();
               this.touchCancelled = false;
               return false;
            }
         // A press in progress, or a press already cancelled by moving out,
         // blocks knob mode for the rest of the gesture.
         case MotionEvent.ACTION_MOVE:
            // Once knobTouching is set the drag continues even outside the shape; because a down
            // inside the shape sets pressed, such a touch never reaches the knob code.
            if (this.touchEnabled
               && (this.hitTest(x, y, this.radius, this.stretch) || this.knobTouching)) {
               if (this.pressed || this.touchCancelled) {
                  return false;
               }

               if (!this.knobTouching) {
                  this.knobTouching = true;
                  // The first move records the start angle whether or not the listener allows knob
                  // mode, and a refusal leaves knobTouching set so later moves return early; if
                  // that move is near the center, the first valid angle later opens the segment.
                  this.lastAngle = this.startAngle = this.angleAt(x, y);
                  KnobListener knob = this.knobListener;
                  if (knob != null && knob.canStartKnob()) {
                     this.knobMode = true;
                     Log2.logDebug("Enter knob mode at " + this.startAngle * 180.0 / Math.PI);
                     this.invalidate();
                  }

                  return false;
               }

               if (!this.knobMode) {
                  return false;
               }

               double angle = this.angleAt(x, y);
               // Moving into the center folds the drag into baseKnob once; the next angle outside
               // the center becomes the new start angle.
               if (angle == -3.0 * Math.PI) {
                  if (this.lastAngle != -3.0 * Math.PI) {
                     this.accumulateRevolutions();
                  }
               } else {
                  double previous = this.lastAngle;
                  if (previous != -3.0 * Math.PI) {
                     // Count full turns when crossing the bottom point
                     if (angle < Math.PI / 2 && previous > 3.0 * Math.PI / 2.0) {
                        // A previous angle of 6.1 rad followed by 0.2 rad means the drag passed 2
                        // * PI going up, so counting the turn keeps the position growing instead
                        // of dropping by a whole turn.
                        ++this.revolutions;
                     } else if (previous < Math.PI / 2 && angle > 3.0 * Math.PI / 2.0) {
                        --this.revolutions;
                     }
                  } else {
                     this.startAngle = angle;
                  }

                  this.lastAngle = angle;
               }

               double base = this.baseKnob;
               // Same formula and clamp as accumulateRevolutions but without closing the segment;
               // base 0, one counted turn and a segment of PI give 1.5.
               double position = (this.lastAngle - this.startAngle) / (Math.PI * 2) + base + this.revolutions;
               if (position > 2.0) {
                  position = 2.0;
               } else if (position < -2.0) {
                  position = -2.0;
               }

               // Changes of 0.005 turn or less, a tenth of a unit at 20 units per turn, are not
               // reported, but the view still redraws.
               if (Math.abs(position - this.knobPosition) > 0.005) {
                  this.knobPosition = position;
                  KnobListener knob = this.knobListener;
                  if (knob != null) {
                     knob.onKnobChanged(position);
                  }
               }

               this.invalidate();
               return false;
            } else {
               this.endKnobMode();
               // With move-out cancelling enabled, a press dragged off the shape is released as
               // cancelled and the gesture is still claimed.
               if (this.cancelOnMoveOutside && this.pressed && !this.hitTest(x, y, this.radius, this.stretch)) {
                  this.pressed = false;
                  this.notifyRelease(true);
                  this.touchCancelled = true;
                  return true;
               } else {
                  return false;
               }
            }
         default:
            return false;
      }
   }

   /**
    * Runs on the UI thread every 20 ms while animating; each pass reposts itself, and a state
    * other than 102, 103 or 104 returns without reposting, ending the loop.
    */
   @Override
   public void run() {
      int currentState = this.state;
      if (currentState == 102) {
         // Steps through the 30 phase offsets and wraps to 0, moving the dashes one full
         // dash-plus-gap period every 30 ticks, about 600 ms.
         this.dashIndex = this.dashIndex + 1;
         if (this.dashIndex >= this.dashEffects.size()) {
            this.dashIndex = 0;
         }

         if (!this.dashEffects.isEmpty()) {
            this.dashPaint.setPathEffect(this.dashEffects.get(this.dashIndex));
         }

         this.invalidate();
         this.removeCallbacks(this);
         this.postDelayed(this, 20L);
      } else if (currentState == 104 || currentState == 103) {
         // Objects.requireNonNull throws if the application instance is missing, before the client
         // is used.
         Objects.requireNonNull(SeldezoBaseApplication.getInstance());
         MessageManager manager = ClientHolder.getClient().getMessageManager();
         IncomingMessage incoming = manager.getActiveIncoming();
         OutgoingMessage outgoing = manager.getOutgoing();
         if (incoming != null) {
            // An incoming message's decoder position takes priority over outgoing progress.
            this.level = incoming.getDecoderPosition();
         } else if (outgoing != null) {
            this.level = outgoing.getProgress();
         } else {
            // With no message the level decays by 10 % per tick, for example 50, 45, 40.5.
            this.level = (float)((double)this.level * 0.9);
         }

         float current = this.level;
         float peak = this.peakLevel;
         // The peak jumps up at once and otherwise decays by 10 % per tick, so lit bars fall back
         // gradually.
         if (current > peak) {
            this.peakLevel = current;
         } else {
            this.peakLevel = (float)((double)peak * 0.9);
         }

         int height = this.getHeight();
         // Only the meter strip along the bottom is redrawn.
         this.invalidate(0, height - (int)this.barMargin, this.getWidth(), height);
         this.removeCallbacks(this);
         this.postDelayed(this, 20L);
      }
   }

   /**
    * Decides what onDraw does on overflow: drop the top padding, or keep it and shrink the button;
    * only a change triggers layout and redraw.
    */
   public void setAllowToIgnoreTopPadding(boolean ignoreTopPadding) {
      if (this.ignoreTopPadding != ignoreTopPadding) {
         this.ignoreTopPadding = ignoreTopPadding;
         this.requestLayout();
         this.invalidate();
      }
   }

   /**
    * Sets the position from outside, clamped to [-2, 2]; during a drag the open segment restarts
    * at the last angle with no counted turns, so the finger continues from the new value without a
    * jump. Redraws only while touching, since the knob display is drawn only then.
    */
   public void setKnobPosition(double position) {
      boolean touching = this.knobTouching;
      if (touching && this.lastAngle != -3.0 * Math.PI) {
         this.startAngle = this.lastAngle;
         this.revolutions = 0;
      }

      if (position > 2.0) {
         position = 2.0;
      } else if (position < -2.0) {
         position = -2.0;
      }

      this.baseKnob = position;
      this.knobPosition = position;
      if (touching) {
         this.invalidate();
      }
   }

   /**
    * Ignores repeats of the current state. Any running loop is stopped first, then run() starts
    * again for 102, or for 103 and 104 when the meter is enabled, with level and peak reset to 0.
    */
   public void setState(int state) {
      if (state != this.state) {
         this.state = state;
         if (this.animating) {
            this.animating = false;
            this.removeCallbacks(this);
            this.dashPaint.setPathEffect(null);
         }

         int current = this.state;
         if ((current == 102 || current == 104 || current == 103) && !this.animating
               && (current == 102 || (current == 104 || current == 103) && this.meterEnabled)) {
            this.animating = true;
            this.dashIndex = 0;
            this.level = 0.0F;
            this.peakLevel = 0.0F;
            if (current == 102) {
               // Sizes dashes to the ring path, 2 * stretch plus the inner circumference, using
               // radius and stretch from the last onDraw; at density 1 a 1000 px path gives
               // (int)(1000 / 80) = 12, so dash = 1000 / 24 ≈ 41.7 px, and 12 dash-gap pairs fit
               // exactly.
               float circumference = (float)((this.radius - this.ringWidth) * (Math.PI * 2));
               float length = this.stretch * 2.0F + circumference;
               float dash = Math.max(length / ((int)(length / (this.toPixels(40.0F) * 2.0F)) * 2.0F), this.toPixels(5.0F));
               this.dashEffects.clear();
               this.dashEffects.ensureCapacity(30);
               float[] intervals = new float[]{dash, dash};

               for (int index = 0; index < 30; ++index) {
                  // Phases step back by 2 * dash / 30, so the 30 effects together span exactly one
                  // dash-plus-gap period.
                  this.dashEffects.add(new DashPathEffect(intervals, -dash * (float)index * 2.0F / 30));
               }

               if (!this.dashEffects.isEmpty()) {
                  this.dashPaint.setPathEffect(this.dashEffects.get(this.dashIndex % this.dashEffects.size()));
               }
            }

            this.removeCallbacks(this);
            this.postDelayed(this, 20L);
         }

         this.invalidate();
      }
   }

   private float toPixels(float dp) {
      // The result is dp times the display density.
      return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.displayMetrics);
   }

   /**
    * Read only by ACTION_MOVE, so disabling it blocks knob drags while taps still press.
    */
   public final void setTouchEnabled(boolean touchEnabled) {
      this.touchEnabled = touchEnabled;
   }

   public final double getKnobPosition() {
      return this.knobPosition;
   }

   public final Object getData() {
      return this.data;
   }

   /**
    * Read by onDraw and by setState when starting the loop; changing it alone neither starts nor
    * stops run().
    */
   public final void setMeterEnabled(boolean meterEnabled) {
      this.meterEnabled = meterEnabled;
   }

   /**
    * Takes effect at the next draw and the next press or release notification; no redraw is
    * requested here.
    */
   public void setActionDisabled(boolean actionDisabled) {
      this.actionDisabled = actionDisabled;
   }

   public void setData(Object data) {
      this.data = data;
   }

   public void setKnobListener(KnobListener knobListener) {
      this.knobListener = knobListener;
   }

   public void setListener(ActionListener listener) {
      this.listener = listener;
   }

   public void setMovingOutsideBoundsCancelsClick(boolean cancelOnMoveOutside) {
      this.cancelOnMoveOutside = cancelOnMoveOutside;
   }

   /**
    * Replaces the resource default loaded in init; used only for the overlay drawn while focused.
    */
   public void setPlateFocusedColor(int color) {
      this.plateFocusedColor = color;
   }

   /**
    * Scales both the indicator arc and the number shown during a knob drag; the stored position in
    * turns is unchanged.
    */
   public void setUnitsPerRevolution(int units) {
      this.unitsPerRevolution = units;
   }

   /**
    * canStartKnob is asked once per gesture at the first move on the shape, onKnobChanged receives
    * the clamped position in turns, and onKnobRelease follows when a gesture ends with knob mode
    * active.
    */
   interface KnobListener {
      void onKnobRelease();

      boolean canStartKnob();

      void onKnobChanged(double position);
   }

   /**
    * onPress and onRelease come in pairs driven by the pressed flag; the release flag is true for
    * a cancel or a move-out.
    */
   interface ActionListener {
      void onRelease(RoundButton button, boolean cancelled);

      void onPress(RoundButton button);
   }
}
