/*
 * Builds pieces of result dialogs and prepares picked images. An instance holds the activity,
 * whose resources and content resolver every view helper and loader use, along with public dialog
 * state fields; the static formatters need no instance. Both loaders follow one sequence: read the
 * whole stream under a byte cap, probe the bounds, decode with a power-of-two sample size, then
 * apply the EXIF orientation. loadJpegBytes goes on to resize and re-encode the result.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog building helpers: styled inputs, section headers, badges and buttons, tier
 * labels, and loading of picked images.
 */
public final class ResultViews {
    public AlertDialog dialog;
        public ImageView preview;
        public TextView statusView;
        public Button primaryButton;
        public Button secondaryButton;
        public byte[] imageData;
        public int imageRequestId;
        public boolean busy;
        public RadioGroup choiceGroup;
        public final ArrayList items = new ArrayList<>();
        public final Activity activity;
        public final com.selvalor.boxit.BoxitApp app;

        public ResultViews(Activity activity, com.selvalor.boxit.BoxitApp app) {
            this.activity = activity;
            this.app = app;
        }

        /** Appends the tier label and, when given, the days left to a name. */
        public static String formatTier(String name, JSONObject info) {
            // isNull is true for a missing key as well as a JSON null, so either one gives an
            // empty tier and no days suffix.
            String tier = info.isNull("tier") ? "" : info.optString("tier", "");
            String daysLeft = info.isNull("days_left") ? ""
                    : " · باقي " + info.optInt("days_left") + " يوم";
            // Only the four known tiers get a label. trial and free map to the same text, and any
            // other tier adds no parentheses.
            String label;
            if (tier.equals("trial")) {
                label = "مجاني";
            } else if (tier.equals("paid")) {
                label = "مدفوع";
            } else if (tier.equals("gift")) {
                label = "هدية من الإدارة";
            } else if (tier.equals("free")) {
                label = "مجاني";
            } else {
                label = "";
            }
            // Example: name X with tier paid and days_left 5 gives X, then the paid label in
            // parentheses, then the days suffix containing 5.
            return name + (!label.isEmpty() ? " (" + label + ")" : "") + daysLeft;
        }

        /** One checkmarked line per entry, each starting on a new line. */
        public static String formatChecklist(JSONArray entries) {
            StringBuilder builder = new StringBuilder();
            // A null array returns an empty string. An empty array does too, since nothing is
            // appended.
            if (entries == null) {
                return "";
            }
            for (int i = 0; i < entries.length(); i++) {
                // Each entry is preceded by a newline rather than followed by one, so a non-empty
                // result starts with a line break.
                builder.append("\n   ✓ ");
                builder.append(entries.optString(i));
            }
            return builder.toString();
        }

        /**
         * Converts dp to pixels through Styles for the held activity. Every margin and padding in
         * this class goes through it.
         */
        public int dp(int v) {
            return Styles.dp(activity, v);
        }

        public EditText createInput(int limit, String hint) {
            EditText field = new EditText(activity);
            field.setHint(hint);
            field.setTextColor(Styles.style.textColor);
            field.setHintTextColor(Styles.style.hintColor);
            // The LengthFilter stops the text from growing past limit characters.
            field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
            return field;
        }

        public void addSectionHeader(LinearLayout parent, String text) {
            View line = new View(activity);
            line.setBackgroundColor(Styles.style.borderColor);
            // The divider is at least 1 px tall even if dp(1) rounds to 0.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
            lp.topMargin = dp(16);
            lp.bottomMargin = dp(4);
            parent.addView(line, lp);
            TextView label = Styles.createLabel(activity, text, 13f, true);
            label.setGravity(Gravity.START);
            label.setTextColor(Styles.style.hintColor);
            label.setPadding(0, dp(6), 0, 0);
            // The label also gets the shared 8 dp top margin from addPaddedView, on top of its own
            // 6 dp padding.
            addPaddedView(parent, label);
        }

        public void styleButton(Button button) {
            // A null button is ignored, so callers need not check first.
            if (button == null) return;
            button.setAllCaps(false);
            button.setMinHeight(dp(48));
            button.setPadding(dp(16), 0, dp(16), 0);
            // Margins are set only when the button already has LinearLayout params. The params are
            // set again so the changed margins take effect.
            if (button.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button.getLayoutParams();
                lp.leftMargin = dp(6);
                lp.rightMargin = dp(6);
                button.setLayoutParams(lp);
            }
        }

        public void addBadge(LinearLayout parent, String text, int tone) {
            TextView badge = Styles.createLabel(activity, text, 16f, true);
            badge.setGravity(Gravity.START);
            badge.setTextColor(Styles.colorFor(tone));
            badge.setBackground(Styles.tintedBackground(activity, tone));
            badge.setPadding(dp(12), dp(10), dp(12), dp(10));
            addPaddedView(parent, badge);
        }

        public void addPaddedView(LinearLayout parent, View child) {
            // Children fill the parent's width, take their own height and are separated by an 8 dp
            // top margin.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(8);
            parent.addView(child, lp);
        }

        /** Reads a picked image (at most 25 MB, 100 megapixels), decodes it to about
         *  2000 px on the long side and applies its EXIF orientation. */
        public Bitmap loadBitmap(Uri uri) throws IOException {
            // The whole stream is buffered because the bytes are decoded twice and read again for
            // EXIF.
            InputStream in = activity.getContentResolver().openInputStream(uri);
            byte[] data;
            // try-with-resources skips closing a null resource, so the check inside turns a
            // missing stream into an IOException. Any real stream is closed on every path.
            try (in) {
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                if (in == null) {
                    throw new IOException();
                }
                while ((read = in.read(buffer)) != -1) {
                    // The cap is checked before each chunk is written, so the buffer never exceeds
                    // 25,000,000 bytes. A chunk that would pass it throws.
                    if (raw.size() + read > 25_000_000) {
                        throw new IOException();
                    }
                    raw.write(buffer, 0, read);
                }
                data = raw.toByteArray();
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            // Undecodable data leaves them below 1 and is rejected together with oversized images.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth < 1 || bounds.outHeight < 1
                    || (long) bounds.outWidth * bounds.outHeight > 100_000_000L) {
                throw new IOException();
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            // inSampleSize doubles until the long side divided by it is at most 2000. A 6000 px
            // side stops at 4 and decodes to about 1500 px.
            while (Math.max(bounds.outWidth, bounds.outHeight) / opts.inSampleSize > 2000) {
                opts.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            if (bitmap == null) {
                throw new IOException();
            }
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // Any failure reading EXIF leaves the orientation normal instead of failing the load.
            try (InputStream exifIn = new ByteArrayInputStream(data)) {
                orientation = new ExifInterface(exifIn).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (Exception ignored) {
            }
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    // -90 degrees is the same rotation as 270.
                    matrix.setRotate(-90);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setScale(1, -1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    // Transpose and transverse are a quarter turn followed by a horizontal mirror.
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                default:
                    // Normal or unrecognised orientations return the decoded bitmap as is, with no
                    // copy.
                    return bitmap;
            }
            Bitmap oriented = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap may return the source itself, so the source is recycled only when a new
            // bitmap came back.
            if (oriented != bitmap) {
                bitmap.recycle();
            }
            return oriented;
        }

        /** Reads a picked image (at most 20 MB), applies its EXIF orientation, scales
         *  it to fit 1200 px and returns it as a JPEG of at most 800 KB, trying lower
         *  qualities in turn. */
        public byte[] loadJpegBytes(android.net.Uri uri) throws java.io.IOException {
            java.io.InputStream in = activity.getContentResolver().openInputStream(uri);
            byte[] data;
            try (in) {
                java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                if (in == null) {
                    throw new java.io.IOException();
                }
                while ((read = in.read(buffer)) != -1) {
                    // Same read as loadBitmap, but capped at 20,000,000 bytes.
                    if (raw.size() + read > 20_000_000) {
                        throw new java.io.IOException();
                    }
                    raw.write(buffer, 0, read);
                }
                data = raw.toByteArray();
            }
            android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth < 1 || bounds.outHeight < 1
                    || (long) bounds.outWidth * bounds.outHeight > 100_000_000L) {
                throw new java.io.IOException();
            }
            android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
            opts.inSampleSize = 1;
            // Decoding targets 1600 px here. A 4000 px side stops at sample size 4 and decodes to
            // 1000 px.
            while (Math.max(bounds.outWidth, bounds.outHeight) / opts.inSampleSize > 1600) {
                opts.inSampleSize *= 2;
            }
            android.graphics.Bitmap decoded = android.graphics.BitmapFactory.decodeByteArray(
                    data, 0, data.length, opts);
            if (decoded == null) {
                throw new java.io.IOException();
            }
            // The outer finally recycles whatever decoded holds when the method leaves, including
            // the rotated copy that replaces it below.
            try {
                // Apply the EXIF orientation.
                int orientation = android.media.ExifInterface.ORIENTATION_NORMAL;
                try (java.io.InputStream exifIn = new java.io.ByteArrayInputStream(data)) {
                    android.media.ExifInterface exif = new android.media.ExifInterface(exifIn);
                    orientation = exif.getAttributeInt(
                            android.media.ExifInterface.TAG_ORIENTATION,
                            android.media.ExifInterface.ORIENTATION_NORMAL);
                } catch (Exception ignored) {
                }
                android.graphics.Matrix matrix = new android.graphics.Matrix();
                switch (orientation) {
                    case android.media.ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.setRotate(90);
                        break;
                    case android.media.ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.setRotate(180);
                        break;
                    case android.media.ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.setRotate(-90);
                        break;
                    case android.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.setScale(-1, 1);
                        break;
                    case android.media.ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.setScale(1, -1);
                        break;
                    case android.media.ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix.setRotate(90);
                        matrix.postScale(-1, 1);
                        break;
                    case android.media.ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix.setRotate(-90);
                        matrix.postScale(-1, 1);
                        break;
                    default:
                        // Unlike loadBitmap, a normal orientation does not return early: the
                        // identity matrix still goes through createBitmap.
                        break;
                }
                android.graphics.Bitmap oriented = android.graphics.Bitmap.createBitmap(
                        decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                // The unrotated bitmap is recycled only when createBitmap made a new one. decoded
                // then points at the copy so the outer finally frees it.
                if (oriented != decoded) {
                    decoded.recycle();
                    decoded = oriented;
                }
                // The scale never exceeds 1, so small images are not enlarged. 1500x1000 becomes
                // 1200x800, while 900x600 stays as is.
                float scale = Math.min(1f, 1200f / Math.max(decoded.getWidth(), decoded.getHeight()));
                // Each side is kept at least 1 px so createBitmap gets a valid size.
                int w = Math.max(1, Math.round(decoded.getWidth() * scale));
                int h = Math.max(1, Math.round(decoded.getHeight() * scale));
                // Draw over opaque white so transparent areas come out white in the JPEG.
                android.graphics.Bitmap scaled = android.graphics.Bitmap.createBitmap(
                        w, h, android.graphics.Bitmap.Config.ARGB_8888);
                try {
                    android.graphics.Canvas canvas = new android.graphics.Canvas(scaled);
                    canvas.drawColor(android.graphics.Color.WHITE);
                    canvas.drawBitmap(decoded, null, new android.graphics.Rect(0, 0, w, h),
                            new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG));
                    // Qualities are tried from 85 down to 40, and the first encoding of at most
                    // 800,000 bytes is returned. Both finally blocks still recycle their bitmaps
                    // on that return.
                    for (int quality : new int[]{85, 70, 55, 40}) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, out);
                        if (out.size() <= 800_000) {
                            return out.toByteArray();
                        }
                    }
                } finally {
                    scaled.recycle();
                }
                // Reached only when even quality 40 exceeds 800,000 bytes.
                throw new java.io.IOException();
            } finally {
                decoded.recycle();
            }
        }
}
