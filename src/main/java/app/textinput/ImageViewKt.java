package app.textinput;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melvinia.beacon.ui.R;

public final class ImageViewKt {
    public static final void setTintedImageDrawable(ImageView imageView, int drawableRes, int color) {
        // When no drawable is returned, the image view is left unchanged.
        Drawable drawable = f.a_2.b(imageView.getContext(), drawableRes);
        if (drawable != null) {
            DrawableKt.tintDrawable(drawable, color);
            imageView.setImageDrawable(drawable);
        }
    }

    public static final void startVectorDrawableAnimation(final ImageView imageView, int drawableRes, boolean repeat) {
        l1.c_2 animatedVector = l1.c_2.a(imageView.getContext(), drawableRes);
        // If the animation cannot be created, no listener is added, the image is cleared below,
        // and nothing starts.
        if (animatedVector != null && repeat) {
            final l1.c_2 repeatingVector = animatedVector;
            // Restarts the animation each time it ends.
            repeatingVector.c(new l1.b_2() {
                @Override
                public void b(Drawable drawable) {
                    // The restart is posted, so it runs after this end callback has returned.
                    imageView.post(new InvokeRunnable(new VectorDrawableStarter(repeatingVector)));
                }
            });
        }
        imageView.setImageDrawable(animatedVector);
        if (animatedVector != null) {
            animatedVector.start();
        }
    }

    public static final void stopVectorDrawableAnimation(ImageView imageView, boolean hide) {
        Drawable drawable = imageView.getDrawable();
        // Only a drawable of type l1.c_2 is stopped; any other drawable is left as is.
        l1.c_2 animatedVector = drawable instanceof l1.c_2 ? (l1.c_2) drawable : null;
        if (animatedVector != null) {
            animatedVector.setCallback(null);
            animatedVector.stop();
        }
        if (hide) {
            // The view is hidden only on request, whether or not an animation was running.
            ViewVisibilityKt.hide(imageView);
        }
    }

    public static final void loadAvatarImage(ImageView imageView, String imageUrl, a3.d_2 target) {
        Glide.with(imageView.getContext()).load(imageUrl).j0(R.color.hs_beacon_white).p().b(new z2.i_2().g()).G0(target);
    }
}
