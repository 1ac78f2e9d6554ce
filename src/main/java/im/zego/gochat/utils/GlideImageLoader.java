/*
 * Picks one of six bundled avatar names for a nickname, and draws an avatar name, looked up as a
 * mipmap resource, circle-cropped into an ImageView.
 */
package im.zego.gochat.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Avatars are the names of images bundled with the app.
 */
public class GlideImageLoader {
    private static final String[] AVATARS = {"avatar_1", "avatar_2", "avatar_3", "avatar_4", "avatar_5", "avatar_6"};
    private static final GlideImageLoader INSTANCE = new GlideImageLoader();

    public static GlideImageLoader getInstance() {
        return INSTANCE;
    }

    /**
     * The same nickname always gives the same avatar.
     */
    public String getAvatarByNickname(String nickName) {
        // Clearing the sign bit keeps the index from going negative; for example "a" hashes to 97,
        // and 97 % 6 is 1, giving avatar_2.
        return AVATARS[(nickName.hashCode() & Integer.MAX_VALUE) % AVATARS.length];
    }

    public void displayImageByAvatar(String avatar, ImageView imageView) {
        Context context = imageView.getContext();
        int resId = context.getResources().getIdentifier(avatar, "mipmap", context.getPackageName());
        Glide.with(imageView).load(resId).circleCrop().into(imageView);
    }
}
