/*
 * Shows a right-to-left, horizontally scrolling strip of ad cards with a row of page dots.
 * setItems builds one card per AdItem in one of three layouts: a full image, an image above text,
 * or a drawn header with a round logo. It skips all rebuilding when the items' fields are
 * unchanged. Images come from a static cache or are queued on one shared background thread, and
 * downloadAdImage fetches and downsamples them. findCenteredIndex, scrollToItem and updateDots
 * keep selectedIndex and the dots in step with the scroll position, and lifting a finger posts a
 * delayed task back to this view.
 */
package app.ui;

import app.callbacks.CardImageLoader;
import app.callbacks.MainActivityCallbacks;
import app.device.BackgroundTask;
import app.util.AdItem;
import app.util.AppUtils;
import app.util.ColorTheme;
import app.util.InputRules;
import app.util.OrdinalUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvalor.boxit.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class AdCarousel extends HorizontalScrollView {
    /**
     * Bitmaps keyed by image name, shared by every carousel instance because the field is static;
     * it is a plain HashMap, so the lookups in setItems take its monitor before reading.
     */
    public static final HashMap<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * One worker thread for all image loads, so queued loads run one at a time in the order
     * setItems submits them.
     */
    public static final ExecutorService imageExecutor = Executors.newSingleThreadExecutor();
    public MainActivityCallbacks callback;
    /**
     * Fingerprint of the item list last built by setItems; it starts null, so the first call
     * always builds, even for an empty list.
     */
    public String lastKey = null;
    /**
     * Index of the highlighted dot; setItems sets it to -1 just before calling updateDots(0) so
     * that call cannot hit the unchanged-index early return.
     */
    public int selectedIndex = 0;
    public final LinearLayout itemContainer;
    public final LinearLayout dotContainer;

    /**
     * Starts hidden (GONE) with right-to-left layout; setItems makes it visible once it has items.
     */
    public AdCarousel(MainActivity activity) {
        super(activity);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(false);
        setVisibility(View.GONE);
        setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Horizontal row holding the cards, sized wrap_content both ways so it can grow wider than
        // the viewport and be scrolled.
        LinearLayout linearLayout = new LinearLayout(activity);
        this.itemContainer = linearLayout;
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        addView(linearLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Dot row, centered, right-to-left, hidden and excluded from accessibility until setItems
        // decides there is more than one item.
        LinearLayout linearLayout2 = new LinearLayout(activity);
        this.dotContainer = linearLayout2;
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout2.setGravity(Gravity.CENTER);
        linearLayout2.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        linearLayout2.setVisibility(View.GONE);
        linearLayout2.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setOnScrollChangeListener(new ScrollListener(this));
    }

    /**
     * Puts the bitmap in the front view and picks a scale mode from its aspect ratio; the second
     * view is a backdrop behind it. Near 2:1 (width/height within 0.15 of 2.0), for example
     * 1200x600, the image fills the card with CENTER_CROP and the backdrop is hidden, since wide
     * cards are laid out at exactly 2:1. For other shapes, for example 800x600 (ratio 1.33), the
     * image is letterboxed with FIT_CENTER. The backdrop then gets a 1/24 copy (33x25) that is
     * stretched back over the card, which fills the empty bands with blurred colour.
     */
    public static void bindImage(ImageView imageView, ImageView imageView2, Bitmap bitmap) {
        imageView.setBackground(null);
        // Math.max(1, height) keeps a zero-height bitmap from dividing by zero.
        if (Math.abs(((float) bitmap.getWidth()) / ((float) Math.max(1, bitmap.getHeight())) - 2.0f) < 0.15f) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView2.setVisibility(8);
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView2.setImageBitmap(Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 24), Math.max(1, bitmap.getHeight() / 24), true));
            imageView2.setAlpha(0.9f);
            imageView2.setVisibility(0);
        }
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Fetches an ad image by name and decodes it no larger than needed; every failure path returns
     * null rather than throwing an Exception. Names that fail InputRules.IMAGE_FILE_PATTERN never
     * reach the network.
     */
    public static Bitmap downloadAdImage(int targetWidth, String imageName) {
        boolean empty = (InputRules.IMAGE_FILE_PATTERN.matcher(imageName).matches() ? imageName : "").isEmpty();
        if (empty) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(System.getProperty("boxit.images", "https://images.example") + "/api/ad-image/" + imageName);
            // The scheme is checked on the built URL before any connection is opened.
            if (!url.getProtocol().equals("https")) {
                return null;
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(25000);
            connection.setReadTimeout(45000);
            // Redirects are not followed, so a 3xx reply fails the 200 check below and returns
            // null.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != 200) {
                connection.disconnect();
                return null;
            }
            // Reads in 8 KB chunks into memory, because the bytes are decoded twice: once for
            // bounds and once for pixels.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            InputStream inputStream = connection.getInputStream();
            boolean tooLarge = false;
            try {
                byte[] buffer = new byte[8192];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    // Images above this size are rejected
                    if (byteArrayOutputStream.size() + read > 1600000) {
                        tooLarge = true;
                        break;
                    }
                    byteArrayOutputStream.write(buffer, 0, read);
                }
            } catch (Throwable th) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            inputStream.close();
            if (tooLarge) {
                connection.disconnect();
                return null;
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // First decode reads only the header (inJustDecodeBounds), so a non-image body is
            // rejected without allocating pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                connection.disconnect();
                return null;
            }
            // Largest power of two that keeps the width at or above the target
            int sampleSize = 1;
            // The floor is 320 pixels even for smaller targets. Example: outWidth 2000,
            // targetWidth 400: 2000/2=1000 and 2000/4=500 both pass, 2000/8=250 fails, so
            // sampleSize is 4 and the bitmap decodes about 500 wide.
            while (options.outWidth / (sampleSize * 2) >= Math.max(320, targetWidth)) {
                sampleSize *= 2;
            }
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = sampleSize;
            // This decode can still return null for data the header pass accepted, and that null
            // is returned as is.
            Bitmap decodeByteArray = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options2);
            connection.disconnect();
            return decodeByteArray;
        } catch (Exception e) {
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        } catch (Throwable th3) {
            if (connection != null) {
                connection.disconnect();
            }
            throw th3;
        }
    }

    /**
     * Builds a label with the given size, colour and line limit, overflowing with an ending
     * ellipsis. z selects bold. Text direction is forced right-to-left and auto-linking is off, so
     * ad text never becomes tappable links.
     */
    public static TextView createTextView(Context context, String str, float f, boolean z, int i, int i2) {
        TextView textView = new TextView(context);
        textView.setText(str);
        textView.setTextSize(f);
        textView.setTextColor(i);
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(i2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        if (z) {
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        textView.setTextDirection(View.TEXT_DIRECTION_RTL);
        textView.setAutoLinkMask(0);
        textView.setLinksClickable(false);
        return textView;
    }

    /**
     * Redraws every dot for the new index. The selected dot is a 16 dp wide pill in a fixed colour
     * and the others are 6 dp circles in the theme border colour. It returns early when the index
     * is unchanged, so callers that must force a redraw reset selectedIndex first.
     */
    public final void updateDots(int i) {
        if (i == this.selectedIndex) {
            return;
        }
        this.selectedIndex = i;
        Context context = getContext();
        for (int i2 = 0; i2 < this.dotContainer.getChildCount(); i2++) {
            View childAt = this.dotContainer.getChildAt(i2);
            boolean z = i2 == i;
            // A new LayoutParams is built per dot rather than mutating the old one, so the width
            // change is applied through setLayoutParams.
            ViewGroup.MarginLayoutParams marginLayoutParams = new LinearLayout.LayoutParams(Styles.dp(context, z ? 16.0f : 6.0f), Styles.dp(context, 6.0f));
            marginLayoutParams.setMargins(Styles.dp(context, 3.0f), Styles.dp(context, 8.0f), Styles.dp(context, 3.0f), Styles.dp(context, 4.0f));
            childAt.setLayoutParams(marginLayoutParams);
            childAt.setBackground(Styles.solidRoundedDrawable(context, z ? -11918527 : Styles.style.borderColor, 3));
        }
    }

    /**
     * Returns the index of the card whose horizontal midpoint is nearest the viewport's midpoint.
     * Example: scrollX 500, width 1000 gives a viewport centre of 1000; cards centred at 600 and
     * 1300 are 400 and 300 away, so index 1 wins. Ties keep the lower index because the comparison
     * is strict, and an empty row returns 0.
     */
    public final int findCenteredIndex() {
        int scrollX = getScrollX() + (getWidth() / 2);
        int i = 0;
        int i2 = Integer.MAX_VALUE;
        int i3 = 0;
        while (true) {
            LinearLayout linearLayout = this.itemContainer;
            if (i >= linearLayout.getChildCount()) {
                return i3;
            }
            View childAt = linearLayout.getChildAt(i);
            int abs = Math.abs(((childAt.getRight() + childAt.getLeft()) / 2) - scrollX);
            if (abs < i2) {
                i2 = abs;
                i3 = i;
            }
            i++;
        }
    }

    /**
     * Rebuilds the cards and dots only when the list's content changes. A fingerprint of the
     * displayed fields is compared with lastKey, so repeated calls with equal data keep the
     * existing views and do not queue the images again. A null list and an empty list produce the
     * same fingerprint and both hide the carousel.
     */
    public final void setItems(List<AdItem> list) {
        Pattern hexColorPattern = InputRules.HEX_COLOR_PATTERN;
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (AdItem adItem : list) {
                sb.append(adItem.id);
                sb.append(adItem.imageOnly ? "i" : "");
                sb.append('|');
                sb.append(adItem.title);
                sb.append('|');
                sb.append(adItem.subtitle);
                sb.append('|');
                sb.append(adItem.colorName);
                sb.append('|');
                sb.append(adItem.restaurantName);
                sb.append(';');
            }
        }
        String sb2 = sb.toString();
        // The second pass appends more fields after the first string with no separators, so the
        // key only has to differ when any of them differ; it is never parsed back.
        StringBuilder sb3 = new StringBuilder(sb2);
        if (list != null) {
            for (AdItem adItem2 : list) {
                sb3.append(adItem2.badge);
                sb3.append(adItem2.location);
                sb3.append(adItem2.bgColor);
                sb3.append(adItem2.logoColor);
                sb3.append(adItem2.logoText);
                sb3.append(adItem2.imageName);
                sb3.append(adItem2.type);
                sb3.append(adItem2.address);
            }
        }
        String sb4 = sb3.toString();
        if (sb4.equals(this.lastKey)) {
            return;
        }
        this.lastKey = sb4;
        // Old views are dropped before the empty check, so an empty or null list also clears stale
        // cards.
        this.itemContainer.removeAllViews();
        this.dotContainer.removeAllViews();
        Context context = getContext();
        if (list == null || list.isEmpty()) {
            setVisibility(8);
            this.dotContainer.setVisibility(8);
            return;
        }
        setVisibility(0);
        int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
        // Wide cards when every item is an image ad or a charity card
        boolean allWide = true;
        for (AdItem adItem3 : list) {
            allWide &= adItem3.imageOnly || "charity".equals(adItem3.type);
        }
        int size = list.size();
        // Width is a share of the screen width: wide layouts use 0.92 for one card and 0.88 for
        // several, others 0.8 and 0.72. Example: a 1080 px screen with three mixed cards gives
        // round(777.6) = 778 px, leaving part of the next card visible.
        int cardWidth = Math.round(widthPixels * (allWide ? size == 1 ? 0.92f : 0.88f : size == 1 ? 0.8f : 0.72f));
        for (int i4 = 0; i4 < list.size(); i4++) {
            AdItem adItem4 = list.get(i4);
            View card;
            // Image-only branch: an image-only item with no image name falls through to the later
            // branches.
            if (adItem4.imageOnly && !adItem4.imageName.isEmpty()) {
                FrameLayout frameLayout = new FrameLayout(context);
                frameLayout.setBackground(Styles.roundedStrokeBackground(context, 22));
                frameLayout.setClipToOutline(true);
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImportantForAccessibility(2);
                // This view, added first, sits behind the second one and is passed to bindImage as
                // the backdrop, so it stays hidden until bindImage decides the image needs
                // letterboxing.
                imageView.setVisibility(8);
                frameLayout.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
                ImageView imageView2 = new ImageView(context);
                imageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView2.setImportantForAccessibility(2);
                // The front view shows the border colour as a placeholder until a bitmap arrives;
                // bindImage clears that background.
                imageView2.setBackgroundColor(Styles.style.borderColor);
                frameLayout.addView(imageView2, new FrameLayout.LayoutParams(-1, -1));
                Bitmap bitmap;
                synchronized (bitmapCache) {
                    bitmap = bitmapCache.get(adItem4.imageName);
                }
                if (bitmap != null) {
                    // Argument order matters: the front view (imageView2) is the main image and
                    // imageView is the backdrop.
                    bindImage(imageView2, imageView, bitmap);
                } else {
                    imageExecutor.execute(new BackgroundTask(adItem4.imageName, context, imageView2, imageView, 1));
                }
                // Accessibility text is a fixed prefix, plus ": " and the restaurant name when one
                // is given.
                frameLayout.setContentDescription("\u0625\u0639\u0644\u0627\u0646" + (adItem4.restaurantName.isEmpty() ? "" : ": " + adItem4.restaurantName));
                frameLayout.setImportantForAccessibility(1);
                card = frameLayout;
            } else if (!"charity".equals(adItem4.type) && !adItem4.imageName.isEmpty()) {
                FrameLayout frameLayout = new FrameLayout(context);
                frameLayout.setBackground(Styles.roundedStrokeBackground(context, 18));
                frameLayout.setClipToOutline(true);
                ImageView imageView = new ImageView(context);
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImportantForAccessibility(2);
                // The minimum height keeps a visible coloured block while the image is still
                // loading.
                imageView.setMinimumHeight(Styles.dp(context, 92.0f));
                int baseColor;
                // The colour name picks a theme colour (accent slots 3 and 4 via
                // OrdinalUtils.toZeroBased, or the text colour), with a fixed colour for any other
                // name. That base and the item's bgColor are both passed to
                // InputRules.parseColor.
                switch (adItem4.colorName) {
                    case "blue":
                        baseColor = Styles.style.accentColors[OrdinalUtils.toZeroBased(3)];
                        break;
                    case "green":
                        baseColor = Styles.style.accentColors[OrdinalUtils.toZeroBased(4)];
                        break;
                    case "white":
                        baseColor = Styles.style.textColor;
                        break;
                    default:
                        baseColor = -11918527;
                        break;
                }
                imageView.setBackgroundColor(InputRules.parseColor(baseColor, adItem4.bgColor));
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(1);
                linearLayout.addView(imageView, new LinearLayout.LayoutParams(-1, -2));
                LinearLayout linearLayout2 = new LinearLayout(context);
                linearLayout2.setOrientation(1);
                int dp = Styles.dp(context, 12.0f);
                linearLayout2.setPadding(dp, Styles.dp(context, 10.0f), dp, dp);
                TextView titleView = createTextView(context, adItem4.title, 16.0f, true, Styles.style.buttonColor, 1);
                titleView.setGravity(8388611);
                linearLayout2.addView(titleView);
                if (!adItem4.subtitle.isEmpty()) {
                    TextView subtitleView = createTextView(context, adItem4.subtitle, 13.0f, false, Styles.style.hintColor, 2);
                    subtitleView.setGravity(8388611);
                    linearLayout2.addView(subtitleView);
                }
                if (!adItem4.location.isEmpty()) {
                    TextView locationView = createTextView(context, "\ud83d\udccd ".concat(adItem4.location), 11.0f, false, Styles.style.hintColor, 1);
                    locationView.setGravity(8388611);
                    linearLayout2.addView(locationView);
                }
                linearLayout.addView(linearLayout2, new LinearLayout.LayoutParams(-1, -2));
                frameLayout.addView(linearLayout, new FrameLayout.LayoutParams(-1, -2));
                Bitmap bitmap;
                synchronized (bitmapCache) {
                    bitmap = bitmapCache.get(adItem4.imageName);
                }
                if (bitmap != null) {
                    // A cached bitmap replaces the placeholder colour at once; otherwise
                    // CardImageLoader gets the name, context and view on the shared executor.
                    imageView.setBackground(null);
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageExecutor.execute(new CardImageLoader(adItem4.imageName, context, imageView));
                }
                if (!adItem4.badge.isEmpty()) {
                    TextView badgeView = createTextView(context, adItem4.badge, 12.0f, true, -15658735, 1);
                    badgeView.setBackground(Styles.solidRoundedDrawable(context, -1, 12));
                    int dp2 = Styles.dp(context, 9.0f);
                    badgeView.setPadding(dp2, Styles.dp(context, 3.0f), dp2, Styles.dp(context, 3.0f));
                    // The badge is pinned to the top-end corner and the logo below to the
                    // top-start corner, so in right-to-left layout they sit on opposite sides.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2, 8388661);
                    layoutParams.topMargin = Styles.dp(context, 8.0f);
                    layoutParams.setMarginEnd(Styles.dp(context, 8.0f));
                    frameLayout.addView(badgeView, layoutParams);
                }
                if (!adItem4.logoText.isEmpty()) {
                    // The logo circle colour comes from InputRules.parseColor with white (-1)
                    // as the default.
                    int logoColor = InputRules.parseColor(-1, adItem4.logoColor);
                    // Pick white or dark text, whichever contrasts more with the logo color
                    double whiteLuminance = AppUtils.relativeLuminance(-1);
                    double logoLuminance = AppUtils.relativeLuminance(logoColor);
                    // Uses the WCAG contrast ratio (lighter + 0.05) / (darker + 0.05). Example: a
                    // black logo (luminance 0) against white (luminance 1) gives 1.05 / 0.05 = 21,
                    // the maximum, so white is chosen. Ties also go to white because of the >=
                    // comparison.
                    double whiteContrast = whiteLuminance >= logoLuminance ? (whiteLuminance + 0.05) / (logoLuminance + 0.05) : (logoLuminance + 0.05) / (whiteLuminance + 0.05);
                    int textColor = -15658735;
                    double darkLuminance = AppUtils.relativeLuminance(-15658735);
                    double logoLuminance2 = AppUtils.relativeLuminance(logoColor);
                    if (whiteContrast >= (darkLuminance >= logoLuminance2 ? (darkLuminance + 0.05) / (logoLuminance2 + 0.05) : (logoLuminance2 + 0.05) / (darkLuminance + 0.05))) {
                        textColor = -1;
                    }
                    TextView logoView = createTextView(context, adItem4.logoText, 18.0f, true, textColor, 1);
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setShape(1);
                    gradientDrawable.setColor(logoColor);
                    gradientDrawable.setStroke(Styles.dp(context, 2.0f), -1);
                    logoView.setBackground(gradientDrawable);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Styles.dp(context, 40.0f), Styles.dp(context, 40.0f), 8388659);
                    layoutParams.topMargin = Styles.dp(context, 8.0f);
                    layoutParams.setMarginStart(Styles.dp(context, 8.0f));
                    frameLayout.addView(logoView, layoutParams);
                }
                String subtitleSuffix = adItem4.subtitle.isEmpty() ? "" : " \u2014 ".concat(adItem4.subtitle);
                frameLayout.setContentDescription("\u0625\u0639\u0644\u0627\u0646: " + adItem4.title + subtitleSuffix);
                // Only restaurant_card items are clickable; the others are exposed to
                // accessibility as plain labelled content.
                if ("restaurant_card".equals(adItem4.type)) {
                    frameLayout.setClickable(true);
                    frameLayout.setFocusable(true);
                    frameLayout.setOnClickListener(new ClickHandler(this, adItem4, 1));
                } else {
                    frameLayout.setImportantForAccessibility(1);
                }
                card = frameLayout;
            } else {
                // Drawn branch: a ShadeView header 92 dp tall in the card's colours, a text column
                // below it, and a round logo straddling the boundary between them.
                boolean isCharity = "charity".equals(adItem4.type);
                int bgColor;
                // Charity cards use fixed header colours; other cards go through the same
                // colour-name mapping as the image-with-text branch.
                if (isCharity) {
                    bgColor = -14710196;
                } else {
                    int baseColor;
                    switch (adItem4.colorName) {
                        case "blue":
                            baseColor = Styles.style.accentColors[OrdinalUtils.toZeroBased(3)];
                            break;
                        case "green":
                            baseColor = Styles.style.accentColors[OrdinalUtils.toZeroBased(4)];
                            break;
                        case "white":
                            baseColor = Styles.style.textColor;
                            break;
                        default:
                            baseColor = -11918527;
                            break;
                    }
                    bgColor = InputRules.parseColor(baseColor, adItem4.bgColor);
                }
                int logoColor;
                if (isCharity) {
                    logoColor = -9650037;
                } else {
                    // A default of 0 marks "no usable logo colour"; it is replaced with the theme
                    // text colour further down, after ShadeView has already received the 0.
                    logoColor = InputRules.parseColor(0, adItem4.logoColor);
                }
                FrameLayout frameLayout = new FrameLayout(context);
                frameLayout.setBackground(Styles.roundedStrokeBackground(context, 18));
                frameLayout.setClipToOutline(true);
                ShadeView shadeView = new ShadeView(context, bgColor, logoColor);
                frameLayout.addView(shadeView, new FrameLayout.LayoutParams(-1, Styles.dp(context, 92.0f)));
                if (!adItem4.badge.isEmpty()) {
                    TextView badgeView = createTextView(context, adItem4.badge, 12.0f, true, -15658735, 1);
                    badgeView.setBackground(Styles.solidRoundedDrawable(context, -1, 12));
                    int dp = Styles.dp(context, 9.0f);
                    badgeView.setPadding(dp, Styles.dp(context, 3.0f), dp, Styles.dp(context, 3.0f));
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2, 8388661);
                    layoutParams.topMargin = Styles.dp(context, 10.0f);
                    layoutParams.setMarginEnd(Styles.dp(context, 10.0f));
                    frameLayout.addView(badgeView, layoutParams);
                }
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(1);
                int dp2 = Styles.dp(context, 12.0f);
                // The 32 dp top padding below the 92 dp header margin leaves room for the logo: it
                // spans 59 to 117 dp, and the title starts at 124 dp.
                linearLayout.setPadding(dp2, Styles.dp(context, 32.0f), dp2, dp2);
                String titleText = isCharity
                        ? "\u062c\u0632\u0621 \u0645\u0646 \u0623\u0631\u0628\u0627\u062d\u0646\u0627 \u0644\u0644\u062e\u064a\u0631"
                        : adItem4.title;
                String extraText;
                if (isCharity) {
                    // Charity cards show a fixed title, and the item's own title, with its leading
                    // pattern removed by replaceFirst, becomes the secondary line.
                    extraText = adItem4.title.replaceFirst("^\ud83d\udc9b\\s*", "");
                } else if ("restaurant_card".equals(adItem4.type) && adItem4.subtitle.isEmpty()) {
                    extraText = adItem4.restaurantName;
                } else {
                    extraText = adItem4.subtitle;
                }
                TextView titleView = createTextView(context, titleText, 16.0f, true, Styles.style.buttonColor, 1);
                titleView.setGravity(8388611);
                linearLayout.addView(titleView);
                if (!extraText.isEmpty()) {
                    TextView extraView = createTextView(context, extraText, 13.0f, false, Styles.style.hintColor, 2);
                    extraView.setGravity(8388611);
                    linearLayout.addView(extraView);
                }
                String mapAddress;
                // The location chip prefers the item's location and falls back to the restaurant's
                // location only for restaurant_card items.
                if (!adItem4.location.isEmpty()) {
                    mapAddress = adItem4.location;
                } else if ("restaurant_card".equals(adItem4.type)) {
                    mapAddress = adItem4.address;
                } else {
                    mapAddress = "";
                }
                if (!mapAddress.isEmpty()) {
                    TextView locationView = createTextView(context, "\ud83d\udccd ".concat(mapAddress), 11.0f, false, Styles.style.hintColor, 1);
                    GradientDrawable chip = Styles.solidRoundedDrawable(context, Styles.style.surfaceColor, 12);
                    chip.setStroke(Styles.dp(context, 1.0f), Styles.style.borderColor);
                    locationView.setBackground(chip);
                    int dp3 = Styles.dp(context, 8.0f);
                    locationView.setPadding(dp3, Styles.dp(context, 3.0f), dp3, Styles.dp(context, 3.0f));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                    layoutParams.topMargin = Styles.dp(context, 8.0f);
                    linearLayout.addView(locationView, layoutParams);
                }
                FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(-1, -2);
                textParams.topMargin = Styles.dp(context, 92.0f);
                frameLayout.addView(linearLayout, textParams);
                String logoLabel;
                if (isCharity) {
                    logoLabel = "\ud83d\udc9a";
                } else if (!adItem4.logoText.isEmpty()) {
                    logoLabel = adItem4.logoText;
                } else {
                    // First letter of the title, or a bullet when it has no letters
                    String letters = adItem4.title.replaceAll("[^\\p{L}]", "");
                    // offsetByCodePoints takes one whole code point, so a letter outside the Basic
                    // Multilingual Plane is not split mid-surrogate. Example: "2 Burgers!" keeps
                    // only letters ("Burgers") and shows "B".
                    logoLabel = letters.isEmpty() ? "\u2022" : letters.substring(0, letters.offsetByCodePoints(0, 1));
                }
                // These changes happen after ShadeView was built, so they only affect the logo
                // circle and its letter. Charity logos become white here, replacing the colour
                // given to the header.
                if (isCharity) {
                    logoColor = -1;
                } else if (logoColor == 0) {
                    logoColor = Styles.style.textColor;
                }
                ColorTheme colorTheme = Styles.style;
                // When the background equals the theme text colour, the button colour is used as
                // the dark text choice instead, so the letter does not take on the same colour as
                // the theme text.
                if (bgColor == colorTheme.textColor) {
                    bgColor = colorTheme.buttonColor;
                }
                // Pick white or the background color for the initial, whichever contrasts more with the logo color
                double whiteLuminance = AppUtils.relativeLuminance(-1);
                double logoLuminance = AppUtils.relativeLuminance(logoColor);
                double whiteContrast = whiteLuminance >= logoLuminance ? (whiteLuminance + 0.05) / (logoLuminance + 0.05) : (logoLuminance + 0.05) / (whiteLuminance + 0.05);
                double bgLuminance = AppUtils.relativeLuminance(bgColor);
                double logoLuminance2 = AppUtils.relativeLuminance(logoColor);
                // The letter is white or the card background colour, whichever has the higher WCAG
                // contrast against the logo circle; ties go to white.
                TextView logoView = createTextView(context, logoLabel, 24.0f, true,
                        whiteContrast >= (bgLuminance >= logoLuminance2 ? (bgLuminance + 0.05) / (logoLuminance2 + 0.05) : (logoLuminance2 + 0.05) / (bgLuminance + 0.05)) ? -1 : bgColor, 1);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(1);
                gradientDrawable.setColor(logoColor);
                gradientDrawable.setStroke(Styles.dp(context, 3.0f), Styles.style.textColor);
                logoView.setBackground(gradientDrawable);
                logoView.setPadding(0, 0, 0, 0);
                FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(Styles.dp(context, 58.0f), Styles.dp(context, 58.0f), 8388659);
                logoParams.topMargin = Styles.dp(context, 59.0f);
                logoParams.setMarginStart(Styles.dp(context, 12.0f));
                frameLayout.addView(logoView, logoParams);
                if ("restaurant_card".equals(adItem4.type)) {
                    frameLayout.setClickable(true);
                    frameLayout.setFocusable(true);
                    frameLayout.setContentDescription("\u0625\u0639\u0644\u0627\u0646: " + titleText + " \u2014 " + adItem4.restaurantName
                            + " (\u0627\u0636\u063a\u0637 \u0644\u0639\u0631\u0636 \u0628\u0637\u0627\u0642\u0629 \u0627\u0644\u0645\u0637\u0639\u0645)");
                    frameLayout.setOnClickListener(new ClickHandler(this, adItem4, 0));
                } else {
                    frameLayout.setContentDescription(new StringBuilder()
                            .append(isCharity ? "" : "\u0625\u0639\u0644\u0627\u0646: ").append(titleText)
                            .append(extraText.isEmpty() ? "" : " \u2014 ".concat(extraText))
                            .append(mapAddress.isEmpty() ? "" : " \u2014 ".concat(mapAddress)).toString());
                    frameLayout.setImportantForAccessibility(1);
                }
                card = frameLayout;
            }
            // Wide cards are exactly 2:1, matching the ratio that bindImage shows with
            // CENTER_CROP. Example: one wide card on a 1080 px screen is 994 x 497. Other cards
            // match the row's height.
            int cardHeight = allWide ? Math.round(cardWidth / 2.0f) : -1;
            ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(cardWidth, cardHeight);
            // Only the gaps between cards get a 10 dp end margin, so the last card has none.
            if (i4 < list.size() - 1) {
                layoutParams.setMarginEnd(Styles.dp(context, 10.0f));
            }
            this.itemContainer.addView(card, layoutParams);
            // One dot per card keeps the dot indices aligned with the card indices that
            // updateDots, scrollToItem and findCenteredIndex use.
            this.dotContainer.addView(new View(context));
        }
        // Dots are shown only for two or more cards.
        this.dotContainer.setVisibility(list.size() > 1 ? 0 : 8);
        this.selectedIndex = -1;
        updateDots(0);
        // RetryTask is posted instead of run directly, so it executes after this pass has been
        // handed to the message queue.
        post(new RetryTask(this, 0));
    }

    /**
     * Centres card i in the viewport, smoothly when z is true, then updates the dots. It does
     * nothing for an out-of-range index or before layout, when the width is still 0.
     */
    public final void scrollToItem(int i, boolean z) {
        if (i < 0 || i >= this.itemContainer.getChildCount() || getWidth() == 0) {
            return;
        }
        View childAt = this.itemContainer.getChildAt(i);
        // The target is the card's midpoint minus half the viewport, clamped to the scrollable
        // range. Example: viewport 1080, content 2400 and card centre 1500 give 1500 - 540 = 960,
        // which lies within 0..1320.
        int max = Math.max(0, Math.min(this.itemContainer.getWidth() - getWidth(), ((childAt.getRight() + childAt.getLeft()) / 2) - (getWidth() / 2)));
        if (z) {
            smoothScrollTo(max, 0);
        } else {
            scrollTo(max, 0);
        }
        updateDots(i);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // The scroll view's own handling runs first, and its return value is passed back
        // unchanged.
        boolean onTouchEvent = super.onTouchEvent(motionEvent);
        // Action 1 is ACTION_UP and 3 is ACTION_CANCEL. The task is posted 80 ms later so it runs
        // after the scroll view has finished reacting to the finger lifting.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            postDelayed(new RetryTask(this, 1), 80L);
        }
        return onTouchEvent;
    }
}
