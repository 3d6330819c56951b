/*
 * Stateless helpers for the app. They parse and check user-typed amounts, minutes, phone text,
 * reference codes and closure forms, after mapping Arabic-Indic digits to ASCII. They turn order
 * and provider states into Arabic status strings, choose and grade location readings, and do
 * image-pan and camera-size math. They also hold a self-contained QR encoder: encodeQrCode sizes
 * the payload, builds Reed-Solomon blocks, calls drawFunctionPatterns, places data in a zigzag and
 * then tries every mask. The QR helpers share a modules grid and a parallel reserved grid, both
 * indexed [row][column]; setModule marks cells reserved, so function patterns must be drawn before
 * data placement, and applyMask skips reserved cells.
 */
package app.util;

import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;

public abstract class AppUtils {
    public static final String[] ARABIC_LETTERS = {"س", "ح", "ن", "ث", "ر", "خ", "ج"};
    /**
     * Parallel to CLOSE_REASON_LABELS: the key at index i is shown with the label at the same
     * index. closureValidationError walks both with a fixed count of four, so the arrays must stay
     * equal in length and order.
     */
    public static final String[] CLOSE_REASON_KEYS = {"sold_out", "holiday", "emergency", "other"};
    public static final String[] CLOSE_REASON_LABELS = {"خلصت الكمية", "عطلة", "ظرف طارئ", "غير ذلك"};
    /**
     * Indexed by QR version 1 to 10, with index 0 unused. Together with EC_CODEWORDS_PER_BLOCK,
     * this gives the block count and the error-correction codewords per block that encodeQrCode
     * uses for level M.
     */
    public static final int[] EC_BLOCK_COUNTS = {-1, 1, 1, 1, 2, 2, 4, 4, 4, 5, 5};
    public static final int[] EC_CODEWORDS_PER_BLOCK = {-1, 10, 16, 26, 18, 24, 16, 18, 22, 22, 26};
    /**
     * Five, fifteen and thirty minutes, in milliseconds.
     */
    public static final long[] RETRY_DELAYS_MS = {300000, 900000, 1800000};

    /**
     * Draws a 9x9 square centred on (centerX, centerY) by Chebyshev distance. Distances 0, 1 and 3
     * are dark and 2 and 4 are light, so the 7x7 finder gets its light separator ring. Cells
     * outside the grid are skipped, which clips the separator at the symbol edge when a centre is
     * 3.
     */
    public static void drawFinderPattern(boolean[][] modules, boolean[][] reserved, int centerX, int centerY) {
        int length = modules.length;
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                int distance = Math.max(Math.abs(dx), Math.abs(dy));
                int x = centerX + dx;
                int y = centerY + dy;
                if (x >= 0 && x < length && y >= 0 && y < length) {
                    setModule(modules, reserved, x, y, (distance == 2 || distance == 4) ? false : true);
                }
            }
        }
    }

    /**
     * Returns 0 for anything not accepted, so 0 doubles as "no valid amount". After digit mapping
     * it drops ASCII commas and the Arabic thousands separator. It then needs 1 to 7 digits inside
     * [max(1, minFee), maxFee], where a maxFee of 0 or less means no upper limit. Example: "١٬٥٠٠"
     * becomes "1500" and is accepted with minFee 500 and maxFee 0; "12345678" fails the length
     * test.
     */
    public static int parseAmount(String text, DispatchConfig config) {
        if (config == null) {
            return 0;
        }
        int minFee = config.minFare;
        int maxFee = config.maxFare;
        String digits = toWesternDigits(text).trim().replace(",", "").replace("٬", "");
        if (digits.matches("[0-9]{1,7}")) {
            int amount = Integer.parseInt(digits);
            if (amount >= Math.max(1, minFee) && (maxFee <= 0 || amount <= maxFee)) {
                return amount;
            }
        }
        return 0;
    }

    /**
     * True only when a minimum fee is set, the stripped text is not empty, and parseAmount still
     * rejects it. Blank input therefore never counts as invalid.
     */
    public static boolean hasInvalidAmount(String text, DispatchConfig config) {
        return config != null && config.minFare > 0
                && !toWesternDigits(text).trim().replace(",", "").replace("٬", "").isEmpty()
                && parseAmount(text, config) == 0;
    }

    /**
     * Accepts a bare code or a link form and returns the 8-character code, or null. Input over 120
     * characters is rejected before any stripping. The two absolute link prefixes are matched
     * case-insensitively over their exact lengths of 25 and 39 characters, while "/j/" is matched
     * case-sensitively; one trailing slash is then dropped.
     */
    public static String extractReferenceCode(String text) {
        if (text == null || text.length() > 120) {
            return null;
        }
        String code = toWesternDigits(text).trim();
        if (code.regionMatches(true, 0, "https://refapp.example/j/", 0, 25)) {
            code = code.substring(25);
        } else if (code.regionMatches(true, 0, "https://courier-go.appvendor.example/j/", 0, 39)) {
            code = code.substring(39);
        } else if (code.startsWith("/j/")) {
            code = code.substring(3);
        }
        if (code.endsWith("/")) {
            code = code.substring(0, code.length() - 1);
        }
        // Removing whitespace and hyphens and upper-casing turns "ab cd-2345" into "ABCD2345". A
        // role-tagged "REF/C/", "REF/D/" or "REF/R/" form, as buildReferenceLink produces, loses
        // its 6-character prefix. The alphabet excludes I, L, O, 0 and 1, and anything other than
        // exactly 8 of its characters yields null.
        String normalized = code.replaceAll("[\\s\\-]", "").toUpperCase(Locale.ROOT);
        if (normalized.matches("REF/[CDR]/[ABCDEFGHJKMNPQRSTUVWXYZ23456789]{8}")) {
            normalized = normalized.substring(6);
        }
        if (normalized.matches("[ABCDEFGHJKMNPQRSTUVWXYZ23456789]{8}")) {
            return normalized;
        }
        return null;
    }

    /**
     * Maps every value other than "delegate" and "customer", null included, to "restaurant";
     * sanitizeRole instead yields "" for unknown values.
     */
    public static String normalizeRole(String role) {
        return ("delegate".equals(role) || "customer".equals(role)) ? role : "restaurant";
    }

    /**
     * Reduces order state to a code from 1 to 5, and closed always gives 5 without reading config.
     * With no active order, awaitingOrder gives 2, a lastStatus of "delivered" gives 4, any other
     * non-empty lastStatus gives 5 and an empty one gives 1. With an active order, "assigned"
     * gives 3, "delivered" 4, "cancelled" or "expired" 5, and any other status 2.
     */
    public static int orderStatusCode(DispatchConfig config, boolean awaitingOrder, boolean closed) {
        ActiveOrder activeOrder;
        if (closed || (activeOrder = config.selectedOrder) == null) {
            if (!closed) {
                if (awaitingOrder) {
                    return 2;
                }
                if (config.lastClosedStatus.equals("delivered")) {
                    return 4;
                }
                return !config.lastClosedStatus.isEmpty() ? 5 : 1;
            }
            return 5;
        }
        if (activeOrder.status.equals("assigned")) {
            return 3;
        }
        if (activeOrder.status.equals("delivered")) {
            return 4;
        }
        return (activeOrder.status.equals("cancelled") || activeOrder.status.equals("expired")) ? 5 : 2;
    }

    /**
     * Returns the role only when not locked and it is one of the three known roles; otherwise "".
     */
    public static String sanitizeRole(String role, boolean locked) {
        return (locked || role == null) ? "" : ("delegate".equals(role) || "restaurant".equals(role) || "customer".equals(role)) ? role : "";
    }

    // Maps Arabic-Indic and Eastern Arabic-Indic digits to ASCII digits.
    public static String toWesternDigits(CharSequence text) {
        // Characters in U+0660–U+0669 or U+06F0–U+06F9 are shifted down by their block's distance
        // to '0', so both digit sets land on 48–57, and every other character passes through
        // unchanged. Null gives "", which lets callers chain trim() and regex checks without a
        // null test.
        StringBuilder sb = new StringBuilder();
        if (text == null) {
            return "";
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch >= 1632 && ch <= 1641) {
                ch = (char) ((ch - 1584) & 65535);
            }
            if (ch >= 1776 && ch <= 1785) {
                ch = (char) ((ch - 1728) & 65535);
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Compares pattern with consecutive cells from start, along row line when horizontal and down
     * column line otherwise. The caller must keep start + pattern.length inside the grid, since
     * there is no bounds check.
     */
    public static boolean matchesPattern(boolean[][] modules, int line, int start, boolean horizontal, boolean[] pattern) {
        for (int i = 0; i < pattern.length; i++) {
            if ((horizontal ? modules[line][start + i] : modules[start + i][line]) != pattern[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expects exactly "lat,lng", and Double.parseDouble tolerates surrounding whitespace. A parse
     * failure, the wrong part count, an out-of-range value, NaN (which fails the range
     * comparisons) or the exact point 0,0 all fall back to the fixed default pair, so the result
     * is never null.
     */
    public static double[] parseLatLng(String text) {
        if (text != null) {
            String[] parts = text.split(",");
            if (parts.length == 2) {
                try {
                    double latitude = Double.parseDouble(parts[0]);
                    double longitude = Double.parseDouble(parts[1]);
                    if (Math.abs(latitude) <= 90.0d && Math.abs(longitude) <= 180.0d && (latitude != 0.0d || longitude != 0.0d)) {
                        return new double[]{latitude, longitude};
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return new double[]{35.13d, 36.75d};
    }

    /**
     * XORs every non-reserved cell that maskMatches selects, with x as the column and y as the
     * row. Applying the same mask twice restores the grid, which encodeQrCode relies on to undo
     * each trial mask.
     */
    public static void applyMask(int mask, boolean[][] modules, boolean[][] reserved) {
        for (int row = 0; row < modules.length; row++) {
            for (int col = 0; col < modules.length; col++) {
                if (!reserved[row][col] && maskMatches(mask, col, row)) {
                    modules[row][col] ^= true;
                }
            }
        }
    }

    /**
     * Gives the same result as isRestaurantRole: null or unrecognized roles count as restaurant
     * because normalizeRole defaults to it.
     */
    public static boolean isRestaurantType(String role) {
        return normalizeRole(role).equals("restaurant");
    }

    /**
     * A negative countdown counts as 0. The button is enabled only when idle with the countdown at
     * 0. The switch option appears only when idle, switching is allowed and exactly one attempt
     * has been made. With secondsLeft 42, the label carries the 42-second countdown and the button
     * is disabled.
     */
    public static SessionInfo resendAction(boolean busy, int secondsLeft, boolean canSwitch, int attempts) {
        int remaining = Math.max(0, secondsLeft);
        boolean enabled = !busy && remaining == 0;
        boolean showSwitch = !busy && canSwitch && attempts == 1;
        return new SessionInfo(remaining > 0 ? "إعادة الإرسال بعد " + remaining + " ث" : "إعادة الإرسال", enabled, showSwitch);
    }

    /**
     * Accepts 1 to 3 digits giving a value from 1 to maxMinutes, or from 1 to 180 when maxMinutes
     * is 0 or less; anything else returns 0. Example: "٤٥" becomes 45 and passes with maxMinutes
     * 60, while "200" fails with maxMinutes 0.
     */
    public static int parseDelayMinutes(int maxMinutes, String text) {
        String digits = toWesternDigits(text).trim();
        if (!digits.matches("[0-9]{1,3}")) {
            return 0;
        }
        int minutes = Integer.parseInt(digits);
        if (minutes >= 1 && minutes <= (maxMinutes <= 0 ? 180 : maxMinutes)) {
            return minutes;
        }
        return 0;
    }

    // Far newer or far older fixes win by time; otherwise the more accurate one is kept.
    public static TimedLocation pickLatestLocation(TimedLocation current, TimedLocation candidate) {
        // An invalid candidate never replaces current, and a valid candidate always replaces an
        // invalid current. The window is 120 s in nanoseconds: a candidate more than 2 minutes
        // newer wins outright, and one more than 2 minutes older loses outright. Inside the window
        // the smaller accuracy value wins; on equal accuracy only a strictly newer candidate wins,
        // so an identical reading keeps current.
        if (!isValidLocation(candidate)) {
            return current;
        }
        if (!isValidLocation(current)) {
            return candidate;
        }
        long timeDelta = candidate.startNanos - current.startNanos;
        if (timeDelta <= 120000000000L) {
            if (timeDelta < -120000000000L) {
                return current;
            }
            int accuracyDelta = candidate.radiusMeters - current.radiusMeters;
            return (accuracyDelta < 0 || (timeDelta > 0 && accuracyDelta == 0)) ? candidate : current;
        }
        return candidate;
    }

    /**
     * Returns 2 for null or unusable coordinates. Otherwise it checks in order: 5 for a mocked
     * reading when mocks are rejected, 3 for accuracy above the limit, 4 for age above the limit,
     * and 1 when all pass. Because of this order, a mocked reading that is also stale reports 5.
     * requirements is read only once the coordinates are valid.
     */
    public static int locationQuality(TimedLocation location, long now, RoutingConfig requirements) {
        if (location != null) {
            double longitude = location.longitude;
            double latitude = location.latitude;
            if (!Double.isNaN(latitude) && !Double.isNaN(longitude) && !(Math.abs(latitude) > 90.0d) && !(Math.abs(longitude) > 180.0d)
                    && (latitude != 0.0d || longitude != 0.0d)) {
                if (location.enabled && requirements.rejectMock) {
                    return 5;
                }
                if (location.radiusMeters > requirements.maxAccuracyMeters) {
                    return 3;
                }
                if (location.secondsSince(now) > requirements.maxAgeSeconds) {
                    return 4;
                }
                return 1;
            }
        }
        return 2;
    }

    /**
     * mode and prepEnteredBy are compared with equals on the fields, so both must be non-null
     * whenever config is.
     */
    public static boolean isSelvalor4Restaurant(DispatchConfig config) {
        return config != null && config.mode.equals("selvalor4") && config.prepEnteredBy.equals("restaurant");
    }

    /**
     * Returns the number of modules left for data and error-correction bits at this version,
     * counted in bits; callers divide by 8 to get codewords. Version 1: 208 bits, 26 codewords.
     * Version 2 subtracts 25 for one alignment pattern, net of its timing overlap: 384 - 25 = 359
     * bits, 44 codewords. From version 7, another 36 modules go to version information, so version
     * 7 gives 1744 - 140 - 36 = 1568 bits, 196 codewords.
     */
    public static int qrTotalCodewords(int version) {
        int modules = ((version * 16) + 128) * version + 64;
        if (version >= 2) {
            int alignCount = (version / 7) + 2;
            modules -= (((alignCount * 25) - 10) * alignCount) - 55;
            if (version >= 7) {
                modules -= 36;
            }
        }
        return modules;
    }

    /**
     * Fills and reserves every function module. The timing lines along row 6 and column 6 are
     * first written across the full width, then the three finders overwrite their corners, so the
     * order of these calls matters.
     */
    public static void drawFunctionPatterns(int version, boolean[][] modules, boolean[][] reserved) {
        int length = modules.length;
        for (int index = 0; index < length; index++) {
            int parity = index % 2;
            boolean dark = true;
            setModule(modules, reserved, 6, index, parity == 0);
            if (parity != 0) {
                dark = false;
            }
            setModule(modules, reserved, index, 6, dark);
        }
        drawFinderPattern(modules, reserved, 3, 3);
        int far = length - 4;
        drawFinderPattern(modules, reserved, far, 3);
        drawFinderPattern(modules, reserved, 3, far);
        // Alignment centres start at 6, then run back from 4*version + 10 in even steps. Version
        // 2: count 2, step (16+6+5)/4*2 = 12, giving 6 and 18. Version 7: count 3, step 70/8*2 =
        // 16, giving 6, 22 and 38.
        int[] alignPositions = version == 1 ? new int[0] : new int[(version / 7) + 2];
        if (version != 1) {
            int count = (version / 7) + 2;
            int step = ((((version * 8) + (count * 3)) + 5) / ((count * 4) - 4)) * 2;
            int position = (version * 4) + 10;
            alignPositions[0] = 6;
            int index = count - 1;
            while (index >= 1) {
                alignPositions[index] = position;
                index--;
                position -= step;
            }
        }
        // Each pair of centres gets a 5x5 pattern, except the three pairs that fall on finder
        // corners; the ring at distance 1 is light and the rest is dark.
        for (int row = 0; row < alignPositions.length; row++) {
            for (int col = 0; col < alignPositions.length; col++) {
                if ((row != 0 || col != 0) && ((row != 0 || col != alignPositions.length - 1) && (row != alignPositions.length - 1 || col != 0))) {
                    for (int dy = -2; dy <= 2; dy++) {
                        for (int dx = -2; dx <= 2; dx++) {
                            setModule(modules, reserved, alignPositions[row] + dx, alignPositions[col] + dy, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
                        }
                    }
                }
            }
        }
        // Reserves the format-information cells, with mask 0 as a placeholder; encodeQrCode
        // rewrites them for each trial mask and again for the final one.
        drawFormatInfo(0, modules, reserved);
        if (version >= 7) {
            // For versions 7 and up, a 12-bit BCH remainder of the 6-bit version is appended below
            // it. The 18 bits are then written into two mirrored 6x3 blocks beside the top-right
            // and bottom-left finders.
            int versionBits = version << 12;
            int remainder = version;
            for (int i = 0; i < 12; i++) {
                remainder = ((remainder >>> 11) * 7973) ^ (remainder << 1);
            }
            int bits = remainder | versionBits;
            for (int i = 0; i < 18; i++) {
                boolean bitSet = ((bits >>> i) & 1) != 0;
                int edge = (length - 11) + (i % 3);
                int offset = i / 3;
                setModule(modules, reserved, edge, offset, bitSet);
                setModule(modules, reserved, offset, edge, bitSet);
            }
        }
    }

    /**
     * Returns -1 on any rejection, so valid results are always at least 1. Spaces, ASCII and
     * Arabic commas, the Arabic thousands separator and apostrophes are removed first. At most 13
     * digits are parsed, which always fits in a long. Example: "1 250 000" gives 1250000 when it
     * lies within [min, max].
     */
    public static long parseBoundedLong(String text, long min, long max) {
        if (text == null) {
            return -1L;
        }
        String digits = toWesternDigits(text).trim().replaceAll("[\\s,٬،'’]", "");
        if (!digits.matches("[0-9]{1,13}")) {
            return -1L;
        }
        long value = Long.parseLong(digits);
        if (value < Math.max(1L, min) || value > max) {
            return -1L;
        }
        return value;
    }

    /**
     * Returns {scale, offsetX, offsetY}. minScale is the smallest scale at which the image covers
     * the whole view, and the requested scale is clamped between that and six times it. Offsets
     * move so the focus point stays fixed on screen: with focus 100, offset 0 and a ratio of 2,
     * the new offset is 100 - 100*2 = -100, which clampOffset then bounds. currentScale must not
     * be 0.
     */
    public static float[] fitImageBounds(int imageWidth, int imageHeight, float viewWidth, float viewHeight, float currentScale, float offsetX, float offsetY, float requestedScale, float focusX, float focusY) {
        float minScale = Math.max(viewWidth / Math.max(1, imageWidth), viewHeight / Math.max(1, imageHeight));
        float scale = Math.max(minScale, Math.min(6.0f * minScale, requestedScale));
        float ratio = scale / currentScale;
        return new float[]{scale, clampOffset(focusX - ((focusX - offsetX) * ratio), viewWidth, imageWidth * scale), clampOffset(focusY - ((focusY - offsetY) * ratio), viewHeight, imageHeight * scale)};
    }

    // Format information: BCH-protected error-correction level M and mask bits.
    public static void drawFormatInfo(int mask, boolean[][] modules, boolean[][] reserved) {
        // The 5 data bits are the level bits (zero for M) followed by the mask. A 10-bit BCH
        // remainder is appended and the result is XORed with 21522. The first copy runs up column
        // 8 near the top-left corner, skipping timing row 6, for bits 0–8. Bits 9–14 then run
        // along row 8, skipping column 6.
        int remainder = mask;
        for (int i = 0; i < 10; i++) {
            remainder = ((remainder >>> 9) * 1335) ^ (remainder << 1);
        }
        int bits = ((mask << 10) | remainder) ^ 21522;
        int length = modules.length;
        for (int i = 0; i <= 5; i++) {
            setModule(modules, reserved, 8, i, getBit(bits, i));
        }
        setModule(modules, reserved, 8, 7, getBit(bits, 6));
        setModule(modules, reserved, 8, 8, getBit(bits, 7));
        setModule(modules, reserved, 7, 8, getBit(bits, 8));
        for (int i = 9; i < 15; i++) {
            setModule(modules, reserved, 14 - i, 8, getBit(bits, i));
        }
        // The second copy puts bits 0–7 along row 8, leftward from the right edge, and bits 8–14
        // down column 8 near the bottom. The cell at column 8, row length-8 is always dark.
        for (int i = 0; i < 8; i++) {
            setModule(modules, reserved, length - 1 - i, 8, getBit(bits, i));
        }
        for (int i = 8; i < 15; i++) {
            setModule(modules, reserved, 8, length - 15 + i, getBit(bits, i));
        }
        setModule(modules, reserved, 8, length - 8, true);
    }

    /**
     * captainArrivalAt and now are in seconds, and minutes are rounded up: 61 s left gives 2, and
     * 30 s gives 1. Once the arrival time has passed, the integer division yields 0 and the
     * arriving text is used. Without both timestamps it falls back to etaMinutes, and returns ""
     * when that is not positive either.
     */
    public static String etaSuffix(ActiveOrder order, long now) {
        long arrivalAt = order.captainArrivalAt;
        if (arrivalAt > 0 && now > 0) {
            long minutes = ((arrivalAt - now) + 59) / 60;
            if (minutes > 0) {
                return " · الكابتن جاي خلال " + minutes + " د";
            }
            return " · الكابتن على وصول";
        }
        if (order.etaMinutes > 0) {
            return " · الكابتن جاي خلال " + order.etaMinutes + " د";
        }
        return "";
    }

    public static String orderLabel(ActiveOrder order) {
        return order.orderNumber > 0 ? "طلب رقم " + order.orderNumber : "طلب";
    }

    /**
     * Widget subtitle for an assigned order: its label and the captain ETA. The server clock is
     * extrapolated from syncedAt (server seconds) by the elapsedRealtime milliseconds passed since
     * syncedElapsed; without a sync time etaSuffix falls back to etaMinutes.
     */
    public static String assignedSummary(ActiveOrder order, long syncedElapsed, long syncedAt) {
        long now = syncedAt > 0 ? syncedAt + Math.max(0L, SystemClock.elapsedRealtime() - syncedElapsed) / 1000L : 0L;
        return orderLabel(order) + etaSuffix(order, now);
    }

    /**
     * Widget subtitle for an active order with no captain yet: its label and the search status.
     */
    public static String pendingSummary(ActiveOrder order) {
        return orderLabel(order) + " · " + captainStatusText(order);
    }

    /**
     * Weights the linearised red, green and blue channels of a packed 0xRRGGBB value. Bits above
     * 24, such as alpha, are ignored. The result runs from 0 for black to 1 for white.
     */
    public static double relativeLuminance(int color) {
        return (srgbToLinear((color >> 16) & 255) * 0.2126d) + (srgbToLinear((color >> 8) & 255) * 0.7152d) + (srgbToLinear(color & 255) * 0.0722d);
    }

    /**
     * When stage is empty, it is derived from status: "pool" becomes searching, "assigned" becomes
     * on_way, and any other status is used as the stage directly. Unrecognised stages yield the
     * generic updating text. stage, status and dispatchState must be non-null.
     */
    public static String captainStatusText(ActiveOrder order) {
        String captain;
        if (order == null) {
            return "";
        }
        if (order.captainName == null || order.captainName.isEmpty()) {
            captain = "الكابتن";
        } else {
            captain = "الكابتن " + order.captainName;
        }
        String stage = order.trackingStatus.isEmpty() ? order.status.equals("pool") ? "searching" : order.status.equals("assigned") ? "on_way" : order.status : order.trackingStatus;
        switch (stage) {
            case "picked_up":
                return "تم استلام الطلب و" + captain + " بطريقه للزبون";
            case "expired":
                return "لا يوجد كباتن متوفرة حالياً";
            case "on_way":
                return captain + " بطريقه إليك" + (order.etaMinutes > 0 ? " — خلال " + order.etaMinutes + " د" : "");
            case "arrived":
                return captain + " عند الزبون";
            case "delivered":
                return "تم تسليم الطلب ✅";
            case "cancelled":
                return "أُلغي الطلب";
            case "searching":
                return order.dispatchState.equals("publishing") ? "جارٍ إبلاغ الكباتن…" : "جاري البحث عن كابتن";
            default:
                return "جارٍ تحديث الحالة…";
        }
    }

    /**
     * Builds "id:suffix", treating a null suffix as empty: 42 and "a" give "42:a", and 42 and null
     * give "42:". Ids of 0 or less give "".
     */
    public static String formatOrderKey(long orderId, String suffix) {
        if (orderId <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(orderId);
        sb.append(":");
        if (suffix == null) {
            suffix = "";
        }
        sb.append(suffix);
        return sb.toString();
    }

    public static boolean getBit(int value, int bit) {
        return ((value >>> bit) & 1) != 0;
    }

    /**
     * Decodes only %25 and %7C/%7c, in a single pass; other percent sequences stay as written.
     * Decoded output is not rescanned, so "%257C" becomes "%7C", not "|".
     */
    public static String unescapePercentPipe(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '%' && i + 2 < text.length()) {
                String hex = text.substring(i + 1, i + 3);
                if (hex.equals("25")) {
                    sb.append('%');
                    i += 2;
                    continue;
                } else if (hex.equals("7C") || hex.equals("7c")) {
                    sb.append('|');
                    i += 2;
                    continue;
                }
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Returns "" when the form is valid. Otherwise it returns the message for the first failing
     * check, in this order: when, close time (only for "at"), until, reopen time (unless
     * "manual"), reason key, text for "other", text length. Times must be zero-padded 24-hour
     * HH:mm, so "9:30" fails and "09:30" passes.
     */
    public static String closureValidationError(String when, String closeTime, String until, String reopenTime, String reasonKey, String reasonText) {
        String reasonLabel = "";
        if (!"now".equals(when) && !"at".equals(when)) {
            return "اختار إيمتى بدك تسكّر";
        }
        if ("at".equals(when) && (closeTime == null || !closeTime.matches("([01]\\d|2[0-3]):[0-5]\\d"))) {
            return "اختار ساعة الإغلاق";
        }
        if (!"manual".equals(until) && !"today".equals(until) && !"tomorrow".equals(until)) {
            return "اختار لإيمتى بدك تسكّر";
        }
        if (!"manual".equals(until) && (reopenTime == null || !reopenTime.matches("([01]\\d|2[0-3]):[0-5]\\d"))) {
            return "اختار ساعة الفتح";
        }
        int i = 0;
        while (true) {
            if (i >= 4) {
                reasonLabel = "";
                break;
            }
            if (CLOSE_REASON_KEYS[i].equals(reasonKey)) {
                reasonLabel = CLOSE_REASON_LABELS[i];
                break;
            }
            i++;
        }
        if (reasonLabel.isEmpty()) {
            return "اختار سبب الإغلاق";
        }
        // The 120-character limit applies to the trimmed text for every reason key; "other" also
        // needs at least 2 characters.
        String reason = reasonText == null ? "" : reasonText.trim();
        if ("other".equals(reasonKey) && reason.length() < 2) {
            return "اكتب سبب الإغلاق";
        }
        return reason.length() > 120 ? "السبب أطول من 120 حرف" : "";
    }

    // Multiplication in GF(256) reduced by the QR polynomial 0x11D.
    public static int gfMultiply(int x, int y) {
        // Shift-and-add from the high bit of y. Each step doubles the product, folds bit 8 back
        // with 285 when bit 7 was set, and adds x when the current bit of y is set, so the product
        // stays below 256. Example: 2 times 128 reaches 256, which reduces to 29.
        int product = 0;
        for (int bit = 7; bit >= 0; bit--) {
            product = ((product >>> 7) * 285) ^ (product << 1) ^ (((y >>> bit) & 1) * x);
        }
        return product & 255;
    }

    /**
     * Keeps offset in [min(0, viewSize - contentSize), 0]: with view 100 and content 300 the range
     * is -200 to 0. Content smaller than the view pins the offset at 0.
     */
    public static float clampOffset(float offset, float viewSize, float contentSize) {
        float minOffset = Math.min(0.0f, viewSize - contentSize);
        return Math.max(minOffset, Math.min(0.0f, offset));
    }

    public static boolean isWhatsAppLink(String url) {
        return url != null && url.startsWith("https://wa.me/") && url.length() < 600 && !url.contains(" ");
    }

    // Prefers sizes within 1920x1080 closest to 1280x720 and 16:9; otherwise the smallest size.
    public static int[] pickCameraResolution(int[][] sizes) {
        // Score is |area - 921600| + |9*long - 16*short|, plus 2^40 when the short side is under
        // 480 or the long side under 640. Any adequately sized option therefore beats a tiny one.
        // 1280x720 scores 0, 1920x1080 scores 1152000, and 640x480 scores 614400 + 1920.
        // Orientation is kept as given, and ties keep the earlier entry.
        int[] best = null;
        long bestScore = Long.MAX_VALUE;
        for (int[] size : sizes) {
            if (size != null && size.length >= 2 && size[0] > 0 && size[1] > 0) {
                int longSide = Math.max(size[0], size[1]);
                int shortSide = Math.min(size[0], size[1]);
                if (longSide <= 1920 && shortSide <= 1080) {
                    long tooSmallPenalty = (shortSide < 480 || longSide < 640) ? 1099511627776L : 0L;
                    long longLength = longSide;
                    long shortLength = shortSide;
                    long areaScore = tooSmallPenalty + Math.abs((longLength * shortLength) - 921600);
                    long score = areaScore + Math.abs((longLength * 9) - (shortLength * 16));
                    if (score < bestScore) {
                        best = new int[]{size[0], size[1]};
                        bestScore = score;
                    }
                }
            }
        }
        // The fallback runs only when nothing fits within 1920x1080, and picks the smallest area.
        // It returns null when no entry has two positive sides.
        if (best != null) {
            return best;
        }
        for (int[] size : sizes) {
            if (size != null && size.length >= 2 && size[0] > 0 && size[1] > 0 && (best == null || ((long) size[0] * size[1]) < ((long) best[0] * best[1]))) {
                best = new int[]{size[0], size[1]};
            }
        }
        return best;
    }

    // Byte-mode QR code, error-correction level M, versions 1 to 10.
    public static BitWriter encodeQrCode(String text) {
        // Picks the smallest version whose data capacity holds the 4-bit mode, the length field (8
        // bits up to version 9, 16 at version 10) and 8 bits per byte. A 20-byte payload needs 172
        // bits: version 1 offers (26 - 10) * 8 = 128 and version 2 offers (44 - 16) * 8 = 224, so
        // version 2 is used.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes == null) {
            throw new IllegalArgumentException("data");
        }
        int length = bytes.length;
        int[] blockCounts = EC_BLOCK_COUNTS;
        int[] ecLengths = EC_CODEWORDS_PER_BLOCK;
        int version = -1;
        if (length >= 0) {
            int candidate = 1;
            while (true) {
                if (candidate > 10) {
                    break;
                }
                if ((length * 8) + ((candidate <= 9 ? 8 : 16) + 4) <= (((qrTotalCodewords(candidate) / 8) - (ecLengths[candidate] * blockCounts[candidate])) * 8)) {
                    version = candidate;
                    break;
                }
                candidate++;
            }
        }
        if (version < 0) {
            throw new IllegalArgumentException("Payload exceeds version 10-M capacity");
        }
        int dataBits = (((qrTotalCodewords(version) / 8) - (ecLengths[version] * blockCounts[version])) * 8);
        BitWriter bitWriter = new BitWriter(dataBits);
        // Writes byte mode 0100, then the length and the bytes, then up to 4 zero terminator bits
        // and zero fill to a byte boundary. Pad bytes alternate between 236 and 17 (236 XOR 253)
        // until capacity is reached.
        bitWriter.writeBits(4, 4);
        bitWriter.writeBits(bytes.length, version <= 9 ? 8 : 16);
        for (byte value : bytes) {
            bitWriter.writeBits(value & 255, 8);
        }
        bitWriter.writeBits(0, Math.min(4, dataBits - bitWriter.bitPos));
        bitWriter.writeBits(0, (8 - (bitWriter.bitPos % 8)) % 8);
        int pad = 236;
        while (bitWriter.bitPos < dataBits) {
            bitWriter.writeBits(pad, 8);
            pad ^= 253;
        }
        byte[] data = (byte[]) bitWriter.buffer;
        // Splits the raw codewords into blocks as evenly as possible, with the last blocks one
        // byte longer. Version 8 has 242 raw codewords in 4 blocks with 22 EC each: 2 short blocks
        // of 60 (38 data) and 2 long blocks of 61 (39 data). Every block array has
        // shortBlockLength + 1 slots, which leaves one unused gap in short blocks between data and
        // EC bytes.
        int numBlocks = blockCounts[version];
        int ecLength = ecLengths[version];
        int rawCodewords = qrTotalCodewords(version) / 8;
        int numShortBlocks = numBlocks - (rawCodewords % numBlocks);
        int shortBlockLength = rawCodewords / numBlocks;
        // Reed-Solomon generator polynomial
        byte[] generator = new byte[ecLength];
        // Builds the product of (x - 2^i) for i from 0 to ecLength - 1. It keeps the coefficients
        // below the implicit leading 1, highest degree first.
        generator[ecLength - 1] = 1;
        int root = 1;
        for (int i = 0; i < ecLength; i++) {
            for (int j = 0; j < ecLength; j++) {
                generator[j] = (byte) gfMultiply(generator[j] & 255, root);
                if (j + 1 < ecLength) {
                    generator[j] = (byte) (generator[j] ^ generator[j + 1]);
                }
            }
            root = gfMultiply(root, 2);
        }
        byte[][] blocks = new byte[numBlocks][];
        int offset = 0;
        for (int blockIndex = 0; blockIndex < numBlocks; blockIndex++) {
            int end = (shortBlockLength - ecLength) + (blockIndex < numShortBlocks ? 0 : 1) + offset;
            byte[] blockData = Arrays.copyOfRange(data, offset, end);
            byte[] block = new byte[shortBlockLength + 1];
            System.arraycopy(blockData, 0, block, 0, blockData.length);
            byte[] ecc = new byte[ecLength];
            // Polynomial division in shift-register form. Each data byte XORed with the leading
            // remainder byte gives the factor; the remainder shifts left and the scaled generator
            // is XORed in. After the last byte, ecc holds the EC codewords.
            for (byte value : blockData) {
                int factor = (value ^ ecc[0]) & 255;
                System.arraycopy(ecc, 1, ecc, 0, ecLength - 1);
                ecc[ecLength - 1] = 0;
                for (int j = 0; j < ecLength; j++) {
                    ecc[j] = (byte) (ecc[j] ^ ((byte) gfMultiply(generator[j] & 255, factor)));
                }
            }
            System.arraycopy(ecc, 0, block, block.length - ecLength, ecLength);
            blocks[blockIndex] = block;
            offset = end;
        }
        byte[] codewords = new byte[rawCodewords];
        int written = 0;
        // Interleaves column by column across blocks: the first byte of each block, then the
        // second, and so on, so data bytes and then EC bytes are read round-robin.
        for (int column = 0; column < blocks[0].length; column++) {
            for (int blockIndex = 0; blockIndex < numBlocks; blockIndex++) {
                // Short blocks have no data byte at this position
                if (column != shortBlockLength - ecLength || blockIndex >= numShortBlocks) {
                    codewords[written] = blocks[blockIndex][column];
                    written++;
                }
            }
        }
        // 4*version + 17 modules per side, so 21 for version 1.
        int size = (version * 4) + 17;
        boolean[][] modules = new boolean[size][size];
        boolean[][] reserved = new boolean[size][size];
        drawFunctionPatterns(version, modules, reserved);
        int last = modules.length - 1;
        int right = last;
        int bitIndex = 0;
        // Zigzag placement in column pairs, skipping the vertical timing pattern
        while (right >= 1) {
            if (right == 6) {
                right = 5;
            }
            // Column pairs alternate between upward and downward; the first pair, at the right
            // edge, runs upward from the bottom. Bits go MSB first, and cells left over after
            // rawCodewords * 8 bits stay light.
            for (int step = 0; step < modules.length; step++) {
                for (int j = 0; j < 2; j++) {
                    int x = right - j;
                    int y = ((right + 1) & 2) == 0 ? last - step : step;
                    if (!reserved[y][x] && bitIndex < rawCodewords * 8) {
                        modules[y][x] = ((codewords[bitIndex >>> 3] >>> (7 - (bitIndex & 7))) & 1) != 0;
                        bitIndex++;
                    }
                }
            }
            right -= 2;
        }
        // Each mask is applied, the format bits drawn and the penalty scored, then the mask is
        // applied again to undo it. The grid is unmasked before the next trial; the format cells
        // are not undone, but they are rewritten each time.
        int bestPenalty = Integer.MAX_VALUE;
        int bestMask = -1;
        for (int mask = 0; mask < 8; mask++) {
            applyMask(mask, modules, reserved);
            drawFormatInfo(mask, modules, reserved);
            int n = modules.length;
            int penalty = 0;
            // Each run of 5 or more same-coloured cells in a row or column adds run - 2, so a run
            // of 5 adds 3.
            for (int direction = 0; direction < 2; direction++) {
                for (int line = 0; line < n; line++) {
                    int run = 1;
                    for (int pos = 1; pos < n; pos++) {
                        if ((direction == 0 ? modules[line][pos] : modules[pos][line]) == (direction == 0 ? modules[line][pos - 1] : modules[pos - 1][line])) {
                            run++;
                        } else {
                            if (run >= 5) {
                                penalty = (penalty + run) - 2;
                            }
                            run = 1;
                        }
                    }
                    if (run >= 5) {
                        penalty = (penalty + run) - 2;
                    }
                }
            }
            // Every 2x2 same-coloured square adds 3, with overlapping squares counted separately.
            for (int row = 0; row < n - 1; row++) {
                for (int col = 0; col < n - 1; col++) {
                    boolean color = modules[row][col];
                    if (color == modules[row][col + 1] && color == modules[row + 1][col] && color == modules[row + 1][col + 1]) {
                        penalty += 3;
                    }
                }
            }
            // The 1:1:3:1:1 finder-like shape, with four light cells on one side, adds 40 per
            // match in each direction.
            boolean[] finderLike = {true, false, true, true, true, false, true, false, false, false, false};
            boolean[] finderLikeReversed = {false, false, false, false, true, false, true, true, true, false, true};
            for (int line = 0; line < n; line++) {
                for (int start = 0; start + 11 <= n; start++) {
                    if (matchesPattern(modules, line, start, true, finderLike) || matchesPattern(modules, line, start, true, finderLikeReversed)) {
                        penalty += 40;
                    }
                    if (matchesPattern(modules, line, start, false, finderLike) || matchesPattern(modules, line, start, false, finderLikeReversed)) {
                        penalty += 40;
                    }
                }
            }
            // Adds 10 points for each full 5% step the dark share lies away from 50%. Version 1
            // has 441 cells; with 260 dark, |5200 - 4410| = 790 and ceil(790/441) - 1 = 1, which
            // adds 10.
            int dark = 0;
            for (boolean[] row : modules) {
                for (boolean cell : row) {
                    if (cell) {
                        dark++;
                    }
                }
            }
            int total = n * n;
            int score = Math.max(0, ((Math.abs((dark * 20) - (total * 10)) + total) - 1) / total - 1) * 10 + penalty;
            if (score < bestPenalty) {
                bestMask = mask;
                bestPenalty = score;
            }
            applyMask(mask, modules, reserved);
        }
        // The lowest score wins, and ties go to the lower mask number; its mask and format bits
        // are then written for good.
        applyMask(bestMask, modules, reserved);
        drawFormatInfo(bestMask, modules, reserved);
        return new BitWriter(modules);
    }

    /**
     * A countdown in seconds, formatted as m:ss, so 125 gives 2:05. A deadline of 0 or less gives
     * "", and an elapsed one gives the overdue warning.
     */
    public static String formatCountdown(long deadline, long now) {
        if (deadline <= 0) {
            return "";
        }
        long remaining = deadline - now;
        if (remaining <= 0) {
            return "⚠️ فاتت المهلة — أكّد هلّق، الإدارة ممكن تتصل فيك";
        }
        return "⏳ أكّد خلال " + (remaining / 60) + ":" + ((remaining % 60) < 10 ? "0" : "") + (remaining % 60);
    }

    /**
     * Walks requests from last to first and keeps each one whose id is not yet in seenIds.
     * LinkedHashSet.add returns false for repeats, including repeats within the same list. seenIds
     * is updated in place and trimmed to 60 by dropping the earliest inserted ids, so ids added in
     * this call can be evicted when more than 60 arrive. The returned list is in reverse input
     * order.
     */
    public static ArrayList dedupeAndTrimRecent(LinkedHashSet<String> seenIds, ArrayList<CashbackRequest> requests) {
        ArrayList<CashbackRequest> fresh = new ArrayList<>();
        for (int index = requests.size() - 1; index >= 0; index--) {
            CashbackRequest request = requests.get(index);
            if (seenIds.add(request.id)) {
                fresh.add(request);
            }
        }
        while (seenIds.size() > 60) {
            seenIds.remove(seenIds.iterator().next());
        }
        return fresh;
    }

    /**
     * Converts one 0–255 sRGB channel to linear light: linear below 0.03928 and a 2.4 power curve
     * above it.
     */
    public static double srgbToLinear(int channel) {
        double value = channel / 255.0d;
        return value <= 0.03928d ? value / 12.92d : Math.pow((value + 0.055d) / 1.055d, 2.4d);
    }

    public static boolean isRestaurantRole(String role) {
        return normalizeRole(role).equals("restaurant");
    }

    /**
     * Requires https, at most 300 characters, and a non-empty host part before the first slash
     * after the scheme. That host part must contain no '@', and the URL needs all three {z}, {x}
     * and {y} placeholders. 47 is '/'.
     */
    public static boolean isValidTileUrl(String url) {
        if (url == null || !url.startsWith("https://") || url.length() > 300) {
            return false;
        }
        String rest = url.substring(8);
        int slash = rest.indexOf(47);
        if (slash <= 0 || rest.substring(0, slash).contains("@") || !url.contains("{z}") || !url.contains("{x}") || !url.contains("{y}")) {
            return false;
        }
        return true;
    }

    /**
     * The same test as isValidLocation and as the coordinate check in locationQuality: non-null,
     * no NaN, within range, and not exactly 0,0.
     */
    public static boolean hasValidCoordinates(TimedLocation location) {
        return location != null && !Double.isNaN(location.latitude) && !Double.isNaN(location.longitude) && Math.abs(location.latitude) <= 90.0d && Math.abs(location.longitude) <= 180.0d && (location.latitude != 0.0d || location.longitude != 0.0d);
    }

    public static boolean isValidLocation(TimedLocation location) {
        return location != null && !Double.isNaN(location.latitude) && !Double.isNaN(location.longitude) && Math.abs(location.latitude) <= 90.0d && Math.abs(location.longitude) <= 180.0d && (location.latitude != 0.0d || location.longitude != 0.0d);
    }

    /**
     * A null status or phone is treated as empty, and unknown statuses return "", so callers can
     * treat "" as nothing to show. The phone goes into the mismatch text as given.
     */
    public static String verificationMessage(String status, String phone) {
        if (phone == null) {
            phone = "";
        }
        if (status == null) {
            status = "";
        }
        switch (status) {
            case "verified":
                return "وصلت رسالتك ✅ — جارٍ الدخول…";
            case "expired":
            case "done":
                return "انتهت صلاحية الطلب — غيّر الرقم واطلب من جديد";
            case "mismatch":
                return "وصلت رسالتك من واتساب رقمه غير " + phone + " — ابعت من واتساب الرقم الصحيح أو غيّر الرقم";
            case "unknown":
                return "وصلت رسالتك بس ما قدرنا نتأكد من رقمك — اطلب الرمز برسالة";
            default:
                return "";
        }
    }

    /**
     * Returns true only for 2 to 60 characters, after digit mapping and trimming, with no '@'. In
     * addition, no seven consecutive digits may remain once spaces, format characters, brackets,
     * punctuation, Arabic separators and dash variants are removed. Example: "093 123 4567"
     * collapses to "0931234567", which has seven digits in a row, so the result is false.
     */
    public static boolean isValidName(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = toWesternDigits(text).trim();
        if (trimmed.length() < 2 || trimmed.length() > 60 || trimmed.contains("@")) {
            return false;
        }
        return !trimmed.replaceAll("[\\s\\p{Cf}().,/:;_\u060c\u066b\u066c\u00b7\u2010-\u2015\u2212\\-]", "").matches(".*[0-9]{7}.*");
    }

    /**
     * x is the column and y the row; each of the eight conditions selects the cells applyMask
     * inverts. Any other mask value throws.
     */
    public static boolean maskMatches(int mask, int x, int y) {
        switch (mask) {
            case 0:
                return (y + x) % 2 == 0;
            case 1:
                return y % 2 == 0;
            case 2:
                return x % 3 == 0;
            case 3:
                return (y + x) % 3 == 0;
            case 4:
                return (((y / 2) + (x / 3)) % 2) == 0;
            case 5:
                int parity = (y * x) % 2;
                return ((y * x) % 3) + parity == 0;
            case 6:
                return ((((y * x) % 2) + ((y * x) % 3)) % 2) == 0;
            case 7:
                return ((((y + x) % 2) + ((y * x) % 3)) % 2) == 0;
            default:
                throw new IllegalArgumentException("mask");
        }
    }

    /**
     * Returns "" when no code can be extracted. The role picks a "ref/c/", "ref/d/" or "ref/r/"
     * segment placed before the code, and other roles get the bare code. extractReferenceCode
     * upper-cases and strips that segment again, so the link parses back to the same code.
     */
    public static String buildReferenceLink(String text, String role) {
        String code = extractReferenceCode(text);
        if (code == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("https://refapp.example/j/");
        String prefix = "customer".equals(role) ? "ref/c/" : "delegate".equals(role) ? "ref/d/" : "restaurant".equals(role) ? "ref/r/" : "";
        if (!prefix.isEmpty()) {
            code = prefix + code;
        }
        sb.append(code);
        return sb.toString();
    }

    /**
     * Grids are indexed [y][x], row first. Marking the cell reserved keeps data placement and
     * masking away from it.
     */
    public static void setModule(boolean[][] modules, boolean[][] reserved, int x, int y, boolean dark) {
        modules[y][x] = dark;
        reserved[y][x] = true;
    }

    /**
     * Trims, then keeps at most the first 200 characters.
     */
    public static String trimAndLimit(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        return trimmed.length() > 200 ? trimmed.substring(0, 200) : trimmed;
    }

    /**
     * Groups the digits of the absolute value in threes from the right, then restores the sign:
     * 1234567 gives "1,234,567" and -1500 gives "-1,500".
     */
    public static String formatThousands(long value) {
        String digits = Long.toString(Math.abs(value));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                sb.append(',');
            }
            sb.append(digits.charAt(i));
        }
        return (value < 0 ? "-" : "") + sb;
    }

    /**
     * Returns "" for empty or acceptable input. Otherwise it returns the first failing message:
     * non-digits or more than 7 digits, then below minFee, then above a positive maxFee. The lower
     * bound here is minFee itself, so "0" passes when minFee is 0. config must be non-null.
     */
    public static String feeValidationError(String text, DispatchConfig config) {
        String digits = toWesternDigits(text).trim().replace(",", "").replace("٬", "");
        if (digits.isEmpty()) {
            return "";
        }
        if (!digits.matches("[0-9]{1,7}")) {
            return "أجرة الطلب: أرقام بس";
        }
        long amount = Long.parseLong(digits);
        if (amount < config.minFare) {
            return "أجرة الطلب ما بتنقبل أقل من " + config.minFare + " ل.س (بالليرة الجديدة)";
        }
        int maxFee = config.maxFare;
        if (maxFee > 0 && amount > maxFee) {
            return "الأجرة كبيرة كتير (أكتر من " + config.maxFare + " ل.س) — اكتبها بالليرة الجديدة";
        }
        return "";
    }

    /**
     * Zero-padded "HH:mm", so 9 and 5 give "09:05"; out-of-range values give "".
     */
    public static String formatTime(int hour, int minute) {
        if (hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59) {
            return (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
        }
        return "";
    }

    /**
     * The provider-specific texts apply only to that provider with a non-empty providerStatus. An
     * unrecognised providerStatus, like any other provider, falls back to captainStatusText. For
     * "preparing", readyAt and now are in seconds and minutes round up as in etaSuffix, followed
     * by the captain ETA suffix.
     */
    public static String trackingText(ActiveOrder order, String provider, long now) {
        if (order == null) {
            return "";
        }
        if ("selvalor4".equals(provider) && !order.orderStatus.isEmpty()) {
            String providerStatus = order.orderStatus;
            switch (providerStatus) {
                case "preparing":
                    long readyAt = order.readyAt;
                    long minutesLeft = (readyAt > 0 && now > 0) ? ((readyAt - now) + 59) / 60 : 0L;
                    return (minutesLeft > 0 ? "قيد التجهيز — ينتهي خلال " + minutesLeft + " د" : "قيد التجهيز") + etaSuffix(order, now);
                case "arrived":
                    return "الكابتن وصل للزبون 📍";
                case "delivered":
                    return "تم التوصيل ✅";
                case "undelivered":
                    return "الزبون ما استلم — أُغلق الطلب ⚠️";
                case "delivering":
                    return order.deliveryEtaMinutes > 0 ? "على الطريق — خلال " + order.deliveryEtaMinutes + " د" : "على الطريق";
                case "waiting":
                    return "طلبك قيد الانتظار" + etaSuffix(order, now);
            }
        }
        return captainStatusText(order);
    }
}
