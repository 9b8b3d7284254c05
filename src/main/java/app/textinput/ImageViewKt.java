/*
 * Image-view helpers for tinted resource drawables, animated vector drawables and circular
 * avatars. startVectorDrawableAnimation and stopVectorDrawableAnimation work as a pair. The first
 * can register a callback that restarts the animation by posting a VectorDrawableStarter to the
 * view; the second clears that callback before stopping, so the loop ends. Avatar loading goes
 * through Glide into a target the caller supplies.
 */
package app.textinput;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.melvinia.beacon.ui.R;

public final class ImageViewKt {
    public static final void setTintedImageDrawable(ImageView imageView, int drawableRes, int color) {
        Drawable drawable = AppCompatResources.getDrawable(imageView.getContext(), drawableRes);
        // A missing resource leaves the current image unchanged.
        if (drawable != null) {
            DrawableKt.tintDrawable(drawable, color);
            imageView.setImageDrawable(drawable);
        }
    }

    public static final void startVectorDrawableAnimation(final ImageView imageView, int drawableRes, boolean repeat) {
        AnimatedVectorDrawableCompat animatedVector = AnimatedVectorDrawableCompat.create(imageView.getContext(), drawableRes);
        if (animatedVector != null && repeat) {
            final AnimatedVectorDrawableCompat repeatingVector = animatedVector;
            // Restarts the animation each time it ends.
            repeatingVector.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    // Posting defers the restart until the end callback has returned; the restart
                    // then runs later on the view's message queue.
                    imageView.post(new InvokeRunnable(new VectorDrawableStarter(repeatingVector)));
                }
            });
        }
        // When the resource cannot be created as an animated vector, null is set and the view
        // shows no image.
        imageView.setImageDrawable(animatedVector);
        if (animatedVector != null) {
            animatedVector.start();
        }
    }

    public static final void stopVectorDrawableAnimation(ImageView imageView, boolean hide) {
        Drawable drawable = imageView.getDrawable();
        // Only a drawable of type AnimatedVectorDrawableCompat is stopped; any other drawable is left as is.
        AnimatedVectorDrawableCompat animatedVector = drawable instanceof AnimatedVectorDrawableCompat ? (AnimatedVectorDrawableCompat) drawable : null;
        if (animatedVector != null) {
            // Callbacks are cleared first so that the repeat callback cannot start the animation
            // again after it stops.
            animatedVector.clearAnimationCallbacks();
            animatedVector.stop();
        }
        if (hide) {
            ViewVisibilityKt.hide(imageView);
        }
    }

    public static final void loadAvatarImage(ImageView imageView, String imageUrl, DrawableImageViewTarget target) {
        // The white colour shows while loading; the image view only supplies the context, and the
        // circle-cropped result goes to target.
        Glide.with(imageView.getContext()).load(imageUrl).placeholder(R.color.hs_beacon_white).dontAnimate().apply(new RequestOptions().circleCrop()).into(target);
    }
}
