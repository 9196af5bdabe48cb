/*
 * Builds a menu row in code and checks its defaults: 16 dp title text in #444444 and a right arrow
 * image. It then checks that a new left icon, hiding it, and a red arrow tint each reach the
 * views.
 */
package com.bravivio.android.base.views.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravivio.android.base.R;
import com.bravivio.android.base.utils.DensityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BravivioHMenuLayoutTest {

    /**
     * A row made in code shows its title and arrow with the attributes' defaults, and a new left
     * icon, its hiding or a new arrow colour set later reaches the screen.
     */
    @Test
    public void codeMadeRowShowsDefaultsAndNewValues() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BravivioHMenuLayout menu = new BravivioHMenuLayout(activity);
        menu.setText("设置");
        TextView title = menu.findViewById(R.id.android_base_tvTitle);
        // The text size is read in pixels, so 16 dp is converted with the same helper; delta 0
        // requires an exact match.
        assertEquals(DensityUtils.dip2px(16.0F), title.getTextSize(), 0);
        assertEquals(Color.parseColor("#444444"), title.getCurrentTextColor());
        ImageView arrow = menu.findViewById(R.id.rightImgIcon);
        assertNotNull(arrow.getDrawable());

        // The left icon is looked up before it is set, so the same view instance is checked
        // afterward.
        ImageView left = menu.findViewById(R.id.android_base_leftImgIcon);
        menu.setLeftIcon(R.drawable.android_base_ic_right_arrow);
        assertNotNull(left.getDrawable());
        menu.setLeftIconHidden(true);
        // GONE rather than INVISIBLE, so the hidden icon takes no space in the row.
        assertEquals(View.GONE, left.getVisibility());

        menu.setRightIconColor(Color.RED);
        Drawable drawable = arrow.getDrawable();
        // Drawing into a real bitmap shows the tint as pixel values.
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 24, 24);
        drawable.draw(new Canvas(bitmap));
        // The sampled pixel has to be covered by the arrow to read as red.
        assertEquals(Color.RED, bitmap.getPixel(14, 12));
    }
}
