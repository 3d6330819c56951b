/*
 * Decodes one camera frame on a worker thread and reports the result through the rate gate. Each
 * step feeds the next. The integral image drives a per-pixel dark/light map, which is wrapped in a
 * BoolGrid that both the row scan and the QrDecoder helpers read. Candidates from the row scan are
 * grouped into oriented triples, and each triple is sampled at a few version sizes until one
 * decodes. A frame that fails the size check skips all of this and reports null, so the gate is
 * consulted once per run.
 */
package app.ui;

/**
 * Looks for a QR code in a luminance frame on a background thread: local
 * thresholding, a finder pattern search along sampled rows, selection of the best
 * finder triples, and grid sampling for versions 1 to 10. The outcome is passed to
 * the rate gate and, unless the gate answers 1, posted to the owner's handler.
 *
 * The frame dimensions are checked against the pixel array before any loop uses them.
 */
public final class ScanTask implements Runnable {
    public final app.ui.CameraPreview owner;
        public final byte[] luma;
        public final int width;
        public final int height;
        /**
         * Distance between row starts in luma. It may exceed width, and only the first width bytes
         * of each row are read.
         */
        public final int stride;
        public final app.util.RateGate options;
        /**
         * Passed unchanged into the posted FeedbackTask.
         */
        public final int requestId;

        public ScanTask(app.ui.CameraPreview owner, byte[] luma, int width, int height, int stride, app.util.RateGate options, int requestId) {
            this.owner = owner;
            this.luma = luma;
            this.width = width;
            this.height = height;
            this.stride = stride;
            this.options = options;
            this.requestId = requestId;
        }

        @Override
        public void run() {
            String decoded = null;
            // 21 is the smallest grid side tried. The limit on width*height is computed in long.
            // The last test makes sure the final row's width bytes lie inside luma. Example:
            // 640x480 with stride 640 needs 640*479+640 = 307200 bytes.
            if (width >= 21 && height >= 21 && stride >= width
                    && (long) width * height <= 16777216L
                    && (long) stride * (height - 1) + width <= luma.length) {
                // Integral image of the luminance for box sums
                int[] integral = new int[(width + 1) * (height + 1)];
                // Row 0 and column 0 of integral stay zero, so cell (x+1,y+1) holds the sum of all
                // pixels up to x and y: the cell above plus this row's running sum. The & 0xFF
                // turns the signed byte into 0 to 255.
                for (int y = 0; y < height; y++) {
                    int rowOffset = y * stride;
                    int rowAccumulator = 0;
                    for (int x = 0; x < width; x++) {
                        rowAccumulator += luma[rowOffset + x] & 0xFF;
                        integral[(y + 1) * (width + 1) + (x + 1)] = integral[y * (width + 1) + (x + 1)] + rowAccumulator;
                    }
                }
                // A pixel is dark when its 3x3 neighborhood averages below 90% of the
                // average of the larger window around it.
                int windowRadius = Math.max(6, Math.min(width, height) / 16);
                // windowRadius is a sixteenth of the shorter side but at least 6. For 640x480 it
                // is 30, so interior pixels compare against a 61x61 window.
                boolean[] bits = new boolean[width * height];
                for (int y = 0; y < height; y++) {
                    // Both windows are clipped to the frame, and the areas below use the clipped
                    // bounds, so border pixels compare true means.
                    int y0 = Math.max(0, y - windowRadius);
                    int y1 = Math.min(height, y + windowRadius + 1);
                    int y0s = Math.max(0, y - 1);
                    int y1s = Math.min(height, y + 2);
                    for (int x = 0; x < width; x++) {
                        int x0 = Math.max(0, x - windowRadius);
                        int x1 = Math.min(width, x + windowRadius + 1);
                        int x0s = Math.max(0, x - 1);
                        int x1s = Math.min(width, x + 2);
                        long localSum = app.util.QrDecoder.rectSum(integral, width, x0, y0, x1, y1);
                        int localArea = (x1 - x0) * (y1 - y0);
                        long neighborSum = app.util.QrDecoder.rectSum(integral, width, x0s, y0s, x1s, y1s);
                        int neighborArea = (x1s - x0s) * (y1s - y0s);
                        // The means are compared by cross-multiplying in long instead of dividing.
                        // Example: a 3x3 sum of 900 (mean 100) against a local mean of 120 gives
                        // 90000*A on the left and 97200*A on the right, so the pixel is dark.
                        boolean isDark = neighborSum * localArea * 100L < localSum * neighborArea * 90L;
                        bits[y * width + x] = isDark;
                    }
                }
                app.util.BoolGrid grid = new app.util.BoolGrid(bits, width, height);

                // Find candidate finder centers
                java.util.ArrayList<app.util.Candidate> candidates = new java.util.ArrayList<>();
                // Rows are sampled every height/240 lines, at least every line. A 1080-row frame
                // scans every fourth row.
                int lineStep = Math.max(1, height / 240);
                int[] runs = new int[5];
                for (int y = 0; y < grid.height; y += lineStep) {
                    java.util.Arrays.fill(runs, 0);
                    // state indexes runs. Even states count dark pixels and odd states light ones,
                    // so a full dark-light-dark-light-dark sequence ends in state 4.
                    int state = 0;
                    for (int x = 0; x < width; x++) {
                        if (grid.cells[y * width + x]) {
                            if ((state & 1) == 1) {
                                state++;
                            }
                            runs[state]++;
                        } else {
                            if ((state & 1) == 1) {
                                runs[state]++;
                            } else {
                                if (state == 0 && runs[0] == 0) {
                                    // Light pixels before the first dark pixel of a row are
                                    // skipped.
                                    continue;
                                }
                                if (state == 4) {
                                    // A light pixel after the fifth run closes the pattern. x is
                                    // the first pixel past it and is passed as the end position.
                                    if (app.util.QrDecoder.isFinderPattern(runs)
                                            && app.util.QrDecoder.addFinderCandidate(grid, runs, x, y, candidates)) {
                                        java.util.Arrays.fill(runs, 0);
                                        state = 0;
                                    } else {
                                        // When the five runs are not accepted, the last
                                        // dark-light-dark runs become the first three and the
                                        // current light pixel starts run 3, so an overlapping
                                        // pattern can still complete.
                                        runs[0] = runs[2];
                                        runs[1] = runs[3];
                                        runs[2] = runs[4];
                                        runs[3] = 1;
                                        runs[4] = 0;
                                        state = 3;
                                    }
                                } else {
                                    runs[++state]++;
                                }
                            }
                        }
                    }
                    // A pattern whose last dark run reaches the row end is checked with width as
                    // its end.
                    if (state == 4 && app.util.QrDecoder.isFinderPattern(runs)) {
                        app.util.QrDecoder.addFinderCandidate(grid, runs, width, y, candidates);
                    }
                }

                // Score every triple among the first ten sorted candidates.
                if (candidates.size() >= 3) {
                    // The copy is sorted with ValueComparator(0), and only its first ten entries
                    // are combined, which caps the search at 120 triples.
                    java.util.ArrayList<app.util.Candidate> sorted = new java.util.ArrayList<>(candidates);
                    sorted.sort(new app.util.ValueComparator(0));
                    java.util.List<app.util.Candidate> pool = sorted.size() > 10
                            ? sorted.subList(0, 10) : sorted;
                    java.util.ArrayList<double[]> scored = new java.util.ArrayList<>();
                    java.util.ArrayList<app.util.Candidate[]> groups = new java.util.ArrayList<>();
                    for (int i = 0; i < pool.size(); i++) {
                        for (int j = i + 1; j < pool.size(); j++) {
                            for (int k = j + 1; k < pool.size(); k++) {
                                app.util.Candidate item1 = pool.get(i);
                                app.util.Candidate item2 = pool.get(j);
                                app.util.Candidate item3 = pool.get(k);
                                double minZ = Math.min(item1.weightZ, Math.min(item2.weightZ, item3.weightZ));
                                double maxZ = Math.max(item1.weightZ, Math.max(item2.weightZ, item3.weightZ));
                                // weightZ is used as a module size below, so the three must be
                                // similar. A spread of 4 to 7 fails because 7 exceeds 6.4.
                                if (maxZ > minZ * 1.6) {
                                    continue;
                                }
                                // The corner finder is the one opposite the longest side
                                double d12 = app.util.QrDecoder.distance(item1, item2);
                                double d13 = app.util.QrDecoder.distance(item1, item3);
                                double d23 = app.util.QrDecoder.distance(item2, item3);
                                app.util.Candidate ptB;
                                app.util.Candidate ptA;
                                app.util.Candidate ptC;
                                // ptA becomes the point opposite the longest side, the corner
                                // between the other two.
                                if (d23 >= d12 && d23 >= d13) {
                                    ptA = item1;
                                    ptB = item2;
                                    ptC = item3;
                                } else if (d13 >= d12 && d13 >= d23) {
                                    ptA = item2;
                                    ptB = item1;
                                    ptC = item3;
                                } else {
                                    ptA = item3;
                                    ptB = item1;
                                    ptC = item2;
                                }
                                // The sign of the cross product of B-A and C-A gives the
                                // triangle's winding. Swapping B and C when it is not positive
                                // gives every accepted triple the same winding, with the corner
                                // first.
                                double crossZ = (ptB.weightX - ptA.weightX) * (ptC.weightY - ptA.weightY)
                                        - (ptB.weightY - ptA.weightY) * (ptC.weightX - ptA.weightX);
                                app.util.Candidate[] oriented = crossZ > 0 ? new app.util.Candidate[]{ptA, ptB, ptC} : new app.util.Candidate[]{ptA, ptC, ptB};

                                double dTL = app.util.QrDecoder.distance(oriented[0], oriented[1]);
                                double dTR = app.util.QrDecoder.distance(oriented[0], oriented[2]);
                                double dBL = app.util.QrDecoder.distance(oriented[1], oriented[2]);
                                // The mean weightZ scaled by patternAngleFactor. moduleSize below
                                // repeats this formula, so the two must change together.
                                double estModule = (item1.weightZ + item2.weightZ + item3.weightZ) / 3.0
                                        * app.util.QrDecoder.patternAngleFactor(oriented);
                                // Reject triples whose finders are too close together or
                                // too far from an isosceles right angle.
                                if (Math.min(dTL, dTR) < estModule * 12.0) {
                                    continue;
                                }
                                double asymmetry = Math.abs(dTL - dTR) / Math.max(dTL, dTR);
                                // The Pythagoras residual normalised by the squared hypotenuse,
                                // plus the leg asymmetry. Legs 100 and 100 with hypotenuse 141.4
                                // score 0. Legs 100 and 80 with hypotenuse 128.1 score about 0.2.
                                double rightAngle = Math.abs(dTR * dTR + dTL * dTL - dBL * dBL) / (dBL * dBL) + asymmetry;
                                if (rightAngle > 0.6) {
                                    continue;
                                }
                                // Each scored entry holds the score and the triple's index in
                                // groups, stored as a double and cast back after sorting, so the
                                // two lists must grow in step.
                                scored.add(new double[]{rightAngle, groups.size()});
                                groups.add(oriented);
                            }
                        }
                    }
                    scored.sort(new app.util.ValueComparator(1));
                    java.util.ArrayList<app.util.Candidate[]> orderedGroups = new java.util.ArrayList<>();
                    // At most four triples from the head of the sorted scores are tried.
                    for (int i = 0; i < Math.min(4, scored.size()); i++) {
                        orderedGroups.add(groups.get((int) scored.get(i)[1]));
                    }

                    // Try the estimated version first, then its neighbours.
                    for (app.util.Candidate[] oriented : orderedGroups) {
                        double moduleSize = (oriented[0].weightZ + oriented[1].weightZ + oriented[2].weightZ) / 3.0
                                * app.util.QrDecoder.patternAngleFactor(oriented);
                        double topWidth = app.util.QrDecoder.distance(oriented[0], oriented[1]);
                        double sideHeight = app.util.QrDecoder.distance(oriented[0], oriented[2]);
                        // Centres of two finders on one side are size-7 modules apart, and size is
                        // 17+4v, so v = (d/m + 7 - 17)/4 from the mean side d. Example: sides
                        // averaging 18 modules give (18-10)/4 = 2, which is version 2 with 25
                        // modules.
                        double estimate = ((topWidth + sideHeight) / (2.0 * moduleSize) + 7.0 - 17.0) / 4.0;
                        int center = (int) Math.round(estimate);
                        int offsets = 5;
                        int[] offs = new int[offsets];
                        // Versions are tried as the estimate, +1, -1, +2, -2. Values outside 1 to
                        // 10 are skipped below.
                        offs[0] = center;
                        offs[1] = center + 1;
                        offs[2] = center - 1;
                        offs[3] = center + 2;
                        offs[4] = center - 2;
                        for (int off : offs) {
                            // Only versions 1 (21x21) to 10 (57x57) are tried.
                            if (off < 1 || off > 10) {
                                continue;
                            }
                            int qrSize = 17 + 4 * off;
                            decoded = app.util.QrDecoder.sampleQrGrid(grid, oriented, qrSize, off, true);
                            // Versions 2 and up get a second attempt with the last flag false when
                            // the first returns null.
                            if (decoded == null && off >= 2) {
                                decoded = app.util.QrDecoder.sampleQrGrid(grid, oriented, qrSize, off, false);
                            }
                            if (decoded != null) {
                                // The first non-null result ends both loops and leaves decoded set
                                // for the report below.
                                break;
                            }
                        }
                        if (decoded != null) {
                            break;
                        }
                    }
                }
            }
            // decoded is still null when the frame failed the size check, had fewer than three
            // candidates, or no attempt decoded, and the gate sees that null too. An outcome of 1
            // posts nothing. Any other outcome posts a FeedbackTask to the owner's main handler.
            int outcome = options.checkValue(decoded);
            if (outcome != 1) {
                owner.mainHandler.post(new app.ui.FeedbackTask(owner, requestId, outcome, decoded));
            }
        }
    }
