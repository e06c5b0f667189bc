/*
 * Reads a monster's CP, HP and name from a screenshot bitmap. It binarises regions of the image,
 * runs text recognition on each binarised copy and parses the lines, tolerating common misread
 * characters. CP comes from a fixed top band tried against up to twelve threshold and channel
 * combinations. HP and name both come from the bottom band tried against four thresholds, each
 * stopping at the first attempt that leaves the matching MonsterData error null. Recognised lines
 * are cached per attempt in the two maps and never cleared, so the HP and name passes share
 * bottom-band results and an instance keeps the results of the first image it parses.
 */
package com.e46.poke;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageToMonster {
    /**
     * Bit flags combined with | to choose which colour channels the threshold tests look at;
     * ALL_CHANNELS is 7.
     */
    static int RED_CHANNEL = (int)Math.pow(2,0);
    static int GREEN_CHANNEL = (int)Math.pow(2,1);
    static int BLUE_CHANNEL = (int)Math.pow(2,2);
    static int ALL_CHANNELS = RED_CHANNEL | GREEN_CHANNEL | BLUE_CHANNEL;

    /**
     * Recognised CP-band lines keyed by attempt index rather than threshold, because the same
     * threshold value appears with several channels.
     */
    Map<Integer, String[]> parsedTopsMap = new HashMap<>();
    /**
     * Recognised bottom-band lines keyed by threshold, filled lazily and read by both the HP loop
     * and the name loop.
     */
    Map<Float, String[]> parsedBottomsMap = new HashMap<>();

    /**
     * Parallel to cpChannelList: attempt i uses cpThresholdList[i] with the channels in
     * cpChannelList[i], so attempts run 0.85 with all, red, green and blue, then 0.80, then 0.9.
     */
    Float[] cpThresholdList = {.85f, .85f, .85f, .85f,
                               .80f, .80f, .80f, .80f,
                               .9f,  .9f,  .9f,  .9f};
    int[]   cpChannelList   = {ALL_CHANNELS, RED_CHANNEL, GREEN_CHANNEL, BLUE_CHANNEL,
                               ALL_CHANNELS, RED_CHANNEL, GREEN_CHANNEL, BLUE_CHANNEL,
                               ALL_CHANNELS, RED_CHANNEL, GREEN_CHANNEL, BLUE_CHANNEL};

    /**
     * Bottom-band thresholds in the order they are tried: 0.8, then 0.6, 0.9 and 0.7.
     */
    Float[] bottomPartThresholdList = {
        .8f,
        .6f,
        .9f,
        .7f,
    };

    /**
     * Retries once after an OutOfMemoryError. It requests garbage collection and parses the bitmap
     * returned by Utils.downsizeBitmap(image, 2); an error thrown by the retry is not caught and
     * reaches the caller.
     */
    public MonsterData parseImage(Bitmap image) {
        MonsterData ret;
        try {
            ret = parseImageInternal(image);
        } catch (OutOfMemoryError e) {
            System.gc();
            image = Utils.downsizeBitmap(image, 2);
            ret = parseImageInternal(image);
        }

        return ret;
    }

    MonsterData parseImageInternal(Bitmap image) {
        // region constants for (very) hardcoded stuff
        // start with top region
        int cpRegionR1 = (int)(image.getWidth() * 0.06f);
        // The CP band spans rows from 6% to 27% of the width and columns from 25% to 75% of it,
        // ends inclusive; for a 1080-pixel-wide image that is rows 64..291 and columns 270..810, a
        // 541 by 228 crop.
        int cpRegionR2 = (int)(image.getWidth() * 0.27f);
        int cpRegionC1 = (int)(image.getWidth() * 0.25f);
        int cpRegionC2 = (int)(image.getWidth() * 0.75f);
        Bitmap cpRegionBmp =
                extractBitmapRegion(image, cpRegionR1, cpRegionR2, cpRegionC1, cpRegionC2);
        MonsterData monster = new MonsterData();

        // Tries CP attempts in order and stops at the first after which cpError is null; if none
        // succeeds, monster keeps whatever the last attempt recorded.
        for (int i = 0; i < cpThresholdList.length; i++) {
            ocrTopWithThresholdLazy(cpRegionBmp, i);
            String[] lines = parsedTopsMap.get(i);
            parseCPFromString(lines, monster);
            if (monster.cpError == null) {
                System.out.println("----- CP detected on " + i + " ------");
                break;
            }
        }

        // The HP and name loops run separately over the same thresholds, so each may settle on a
        // different one; the lazy call only runs recognition for thresholds not cached yet.
        for (float threshold : bottomPartThresholdList) {
            ocrBottomWithThresholdLazy(image, threshold);
            String[] lines = parsedBottomsMap.get(threshold);
            parseHPFromString(lines, monster);
            if (monster.hpError == null) {
                System.out.println("----- HP detected on " + threshold + " ------");
                break;
            }
        }

        for (float threshold : bottomPartThresholdList) {
            ocrBottomWithThresholdLazy(image, threshold);
            String[] lines = parsedBottomsMap.get(threshold);
            parseNameFromString(lines, monster);
            if (monster.nameError == null) {
                System.out.println("----- Name detected on " + threshold + " ------");
                break;
            }
        }
        return monster;
    }

    /**
     * returns a new bitmap with the specified region from in
     */
    public Bitmap extractBitmapRegion(Bitmap in, int rowStart, int rowEnd,
                                      int columnStart, int columnEnd) {
        // Both ends are inclusive, hence the +1 sizes. Drawing at the negative start offsets moves
        // source pixel (columnStart, rowStart) to the origin of out, and anything beyond out's
        // bounds is clipped.
        Bitmap out = Bitmap.createBitmap(columnEnd + 1 - columnStart, rowEnd + 1 - rowStart, Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint();
        canvas.drawBitmap(in, -columnStart, -rowStart, paint);
        return out;
    }

    /**
     * Binarises and recognises attempt i only when no result for i is cached, then stores the text
     * split into lines.
     */
    void ocrTopWithThresholdLazy(Bitmap bm, int i) {
        float threshold = cpThresholdList[i];
        int channel = cpChannelList[i];
        if (!parsedTopsMap.containsKey(i)) {
            Bitmap bm2 = thresholdImage(bm, threshold, channel);
            String ocrText = ocrImage(bm2, threshold, channel);
            String[] lines = ocrText.split("\n");
            parsedTopsMap.put(i, lines);
        }
    }

    void ocrBottomWithThresholdLazy(Bitmap image, float threshold) {
        if (!parsedBottomsMap.containsKey(threshold)) {
            int bottomPartR1 = (int)(image.getWidth() * 0.67f);
            int bottomPartR2 = image.getHeight() - 1;
            // Only the rows from bottomPartR1 through the last row are binarised and recognised;
            // the cache key is the threshold alone.
            Bitmap bottomPart = thresholdImageInRange(image,
                    bottomPartR1, bottomPartR2, threshold);
            String ocrText = ocrImage(bottomPart, threshold, ALL_CHANNELS);
            String[] lines = ocrText.split("\n");
            parsedBottomsMap.put(threshold, lines);
        }
    }

    String ocrImage(Bitmap image, double threshold, int channel) {
        // OCR is disabled; no text is recognized
        return "";
    }

    void parseHPFromString(String[] lines, MonsterData intoMonster) {
        int hpLinesIdx = 0;
        String hpLine = null;
        for (String line : lines) {
            if (line.startsWith("HP")) {
                hpLine = line;
                break;
            }
        }
        if (hpLine == null) {
            intoMonster.setHpCandidate(0, hpLinesIdx + 1, "HP line not found in Image");
            return;
        }

        String[] parts = hpLine.split("[/Il|]");
        if (parts.length != 2) {
            intoMonster.setHpCandidate(0, hpLinesIdx + 1, "hp / maxHp not found: " + hpLine);
            return;
        }

        String hpCandidate = parts[1];
        Integer hp = parseIntRobust(hpCandidate, "HP");
        if (hp == null) {
            intoMonster.setHpCandidate(0, hpLinesIdx + 1, "hp not a number: " + hpCandidate);
        } else {
            // hp is valid
            intoMonster.setHpValid(hp);
        }
    }

    void parseCPFromString(String[] lines, MonsterData intoMonster) {
        int cpLineIdx = 0;

        // Process the CP.
        String cpCandidate = null;
        // Matches a line ending in C, c or L, an optional space and P, p or F, then captures from
        // the next digit to the end of the line; "CP 512" captures "512" and "LF12x" captures
        // "12x".
        Pattern p = Pattern.compile(".*[cCL] ??[pPF]([0-9].*)( [^ 0-9]*)??\\z");
        for (String line : lines) {
            Matcher m = p.matcher(line);
            if (m.find()) {
                cpCandidate = m.group(1);
                break;
            }
        }
        if (cpCandidate == null) {
            intoMonster.setCpCandidate(0, cpLineIdx + 1, "CP line not found in Image");
            return;
        }

        // get the function to clean up the string
        Integer cp = parseIntRobust(cpCandidate, "CP");
        if (cp == null) {
            intoMonster.setCpCandidate(0, cpLineIdx + 1, "CP not a number");
            return;
        }

        // check if CP in correct range
        if ( cp < 10 || cp >= 10000) {
            intoMonster.setCpCandidate(cp, cpLineIdx + 1, "CP out of range");
            return;
        }


        // we got here! CP is valid
        intoMonster.setCpValid(cp);
        System.out.println("Recognized CP: " + cp);
    }

    /**
     * After spaces are removed, rejects a candidate whose digits are outnumbered by other
     * characters; a tie passes. "5l2" has two digits and one letter, passes, and becomes 512,
     * while "SOO" has no digits and returns null. A string that still isn't an int after the
     * replacements, including one too large for int, also returns null.
     */
    Integer parseIntRobust(String cpCandidate, String logName) {
        cpCandidate = cpCandidate.replaceAll(" ", "");
        int numberCharCount = 0;
        for (int i = 0; i < cpCandidate.length(); i++ ){
            if ( Character.isDigit(cpCandidate.charAt(i) ) )
                numberCharCount++;
        }
        if ( numberCharCount < cpCandidate.length() - numberCharCount ) {
            System.out.println(logName + " candidate has too much garbage");
            return null;
        }
        String newStr = replaceAssumingNumber(cpCandidate);
        Integer cp = null;
        try {
            int cpi = Integer.parseInt(newStr);
            cp = new Integer(cpi);
        } catch (NumberFormatException e) {
            System.out.println(logName + " still not a number after processing: " + newStr);
            return null;
        }
        return cp;
    }

    String replaceAssumingNumber(String s) {
        // Maps characters often misread for digits: S to 5, Z to 2, O to 0, and l, I, i and | to
        // 1. It drops apostrophes, commas and periods, so "1,O2l" becomes "1021".
        String s1 = s.replaceAll("[Ss]", "5").replaceAll("[Zz]", "2").replaceAll("[Oo]", "0")
                .replaceAll("[lIi|]", "1").replaceAll("['‘,.]", "");
        return s1;
    }

    String replaceAssumingName(String str) {
        String str2 = str.replaceAll("x['‘]", "").replaceAll("07['‘]", "o").replaceAll("0", "o")
                .replaceAll("3", "a").replaceAll("[$]", "q").replaceAll("9", "g");
        String head = str2.substring(0,1);
        String tail = str2.substring(1);
        head = head.replaceAll("[|l]", "I");
        tail = tail.replaceAll("[|]", "l");
        return head.concat(tail);
    }

    /**
     * Looks for the first line containing "HP" anywhere, whereas the HP parser needs it at the
     * start, then walks upward to the nearest earlier line with an ASCII letter. An HP line at
     * index 0, or no HP line, means no name line.
     */
    void parseNameFromString(String[] lines, MonsterData intoMonster) {
        // starts before first line that contains "HP"
        int hpLineIdx = -1;
        String nameLine = null;
        for (int i = 0; i < lines.length; i++ ) {
            if ( lines[i].indexOf( "HP" ) != -1 ) {
                hpLineIdx = i;
                break;
            }
        }
        if ( hpLineIdx != -1 ) {
            for ( int i = hpLineIdx - 1; i >= 0; i-- ) {
                String ln = lines[i].replaceAll("[^a-zA-Z]", "");
                if ( !ln.isEmpty() ) {
                    nameLine = lines[i];
                    break;
                }
            }
        }
        if ( nameLine == null ) {
            intoMonster.setNameCandidate(null, 1, "Name line not found");
            return;
        }

        String nameCandidate = nameLine;

        if ( !testIfLettersInMajority(nameCandidate) ) {
            intoMonster.setNameCandidate(nameCandidate, 1, "Name section has too much garbage");
            return;
        }

        // fix common OCR misreadings of letters
        nameCandidate = replaceAssumingName(nameCandidate);

        // try to parse exactly
        Pattern p = Pattern.compile("([a-zA-Z ]*)");
        // Group 1 is the leading run of letters and spaces, cut at the first other character;
        // spaces are then removed and the result is capitalised, so "Iabo g!x" becomes "Iabog".
        Matcher m = p.matcher(nameCandidate);
        if (m.find()) {
            nameCandidate = m.group(1).replaceAll("[^a-zA-Z]", "");
            if ( nameCandidate.length() == 0 ) {
                intoMonster.setNameCandidate(nameCandidate, 1, "Name section has too much garbage");
                return;
            }

            nameCandidate = nameCandidate.substring(0,1).toUpperCase()
            .concat(nameCandidate.substring(1).toLowerCase());
        } else {
            intoMonster.setNameCandidate(nameCandidate, 1, "Name section has too much garbage");
            return;
        }

        String resultName;
        // An exact Pokedex entry is used as is; otherwise identifyName supplies a replacement, and
        // a null from it records the cleaned candidate with an error.
        if ( Pokedex.sharedInstance.contains(nameCandidate) ) {
            resultName = nameCandidate;
        } else {
            resultName = Pokedex.sharedInstance.identifyName(nameCandidate);
            if ( resultName == null ) {
                intoMonster.setNameCandidate(nameCandidate, 1, "Name not found in index");
                return;
            } else {
                nameCandidate = resultName;
            }
        }

        // we got here! Name is valid
        intoMonster.setNameValid(nameCandidate);
        System.out.println("Recognized Name = " + nameCandidate);
    }

    /**
     * Counts a character only when it fits name case: the first must be an uppercase letter and
     * the rest lowercase letters, after spaces are removed. The test passes when those are at
     * least half, so "Ab12" scores 2 of 4 and passes while "ABC" scores 1 of 3 and fails. The
     * length check runs before spaces are stripped.
     */
    boolean testIfLettersInMajority(String nameCandidate) {
        if ( nameCandidate.length() < 2 ) {
            return false;
        }
        nameCandidate = nameCandidate.replaceAll(" ", "");

        int letterCount = 0;
        if ( Character.isLetter(nameCandidate.charAt(0))
                && Character.isUpperCase(nameCandidate.charAt(0)) )
            letterCount++;
        for (int i = 1; i < nameCandidate.length(); i++ ){
            if ( Character.isLetter(nameCandidate.charAt(i))
                    && Character.isLowerCase(nameCandidate.charAt(i)))
                letterCount++;
        }
        if (letterCount >= nameCandidate.length() - letterCount) {
            return true;
        }

        return false;
    }

    /**
     * Binarises the whole bitmap: a pixel turns black if any selected channel is at or below 255
     * times percent, truncated, and white otherwise, keeping its alpha. With 0.85 and ALL_CHANNELS
     * the cut-off is 216, so only pixels whose red, green and blue all exceed 216 stay white.
     * Works on a mutable copy and leaves bmap unchanged.
     */
    public Bitmap thresholdImage(Bitmap bmap, double percent, int channel) {
        int[] pix = new int[bmap.getWidth() * bmap.getHeight()];
        int w = bmap.getWidth();
        int h = bmap.getHeight();

        bmap.getPixels(pix, 0, w, 0, 0, w, h);

        int thresh = (int) (255*percent);

        for(int i = 0; i < pix.length; i++){
            int a,b,g,r;
            a = pix[i];
            // Peels blue, green and red off the low bytes, with the mask fixing the sign of % on
            // negative values; after three arithmetic shifts a holds the alpha byte, which << 24
            // puts back.
            b = (a % 256) & 0x000000FF; a = a >> 8;
            g = (a % 256) & 0x000000FF; a = a >> 8;
            r = (a % 256) & 0x000000FF; a = a >> 8;

            if ( ( (channel & RED_CHANNEL) != 0 && r <= thresh)
                    || ( (channel & GREEN_CHANNEL) != 0 && g <= thresh)
                    || ( (channel & BLUE_CHANNEL) != 0 && b <= thresh)
            ) {
                r = 0;
                g = 0;
                b = 0;
            } else {
                r = 255;
                g = 255;
                b = 255;
            }
            pix[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }

        bmap = bmap.copy(Config.ARGB_8888, true);
        bmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bmap;
    }

    /**
     * @param bmap -- the bitmap
     * @param r1 -- start row
     * @param r2 -- end row
     * @param percent -- threshold as percentage between 0 and 1
     */
    public Bitmap thresholdImageInRange(Bitmap bmap, int r1, int r2, double percent) {
        // Binarises rows r1 through r2 inclusive into a new bitmap of that height; a pixel is
        // white only when red, green and blue all exceed the cut-off, else black, with its alpha
        // kept. pix is indexed from the band start, hence the offs subtraction. At 0.8 the cut-off
        // is 204.
        int[] pix0 = new int[bmap.getWidth() * bmap.getHeight()];
        int[] pix = new int[bmap.getWidth() * (r2+1-r1)];
        int w = bmap.getWidth();
        int h = bmap.getHeight();

        bmap.getPixels(pix0, 0, w, 0, 0, w, h);

        int thresh = (int) (255*percent);

        int offs = r1 * bmap.getWidth();
        for(int i = r1 * bmap.getWidth(); i < (r2+1) * bmap.getWidth(); i++){
            int a,b,g,r;
            a = pix0[i];
            b = (a % 256) & 0x000000FF; a = a >> 8;
            g = (a % 256) & 0x000000FF; a = a >> 8;
            r = (a % 256) & 0x000000FF; a = a >> 8;

            if ( r > thresh && g > thresh && b > thresh) {
                r = 255;
                g = 255;
                b = 255;
            } else {
                r = 0;
                g = 0;
                b = 0;
            }
            pix[i-offs] = (a << 24) | (r << 16) | (g << 8) | b;
        }

        bmap = Bitmap.createBitmap(bmap.getWidth(), r2+1-r1, Config.ARGB_8888);
        bmap.setPixels(pix, 0, w, 0, 0, w, r2+1-r1);
        return bmap;
    }

    /**
     * A pixel turns white when the mean of (255 minus channel)^1.5 over its three channels is
     * below (255 minus cut-off)^1.2, else black. At 0.8 the cut-off is 204 and the bound is about
     * 112, so a grey of 240 (15^1.5 ≈ 58) stays white and a grey of 230 (25^1.5 = 125) goes black.
     */
    public Bitmap thresholdImageAvg(Bitmap bmap, double percent) {
        int[] pix = new int[bmap.getWidth() * bmap.getHeight()];
        int w = bmap.getWidth();
        int h = bmap.getHeight();

        bmap.getPixels(pix, 0, w, 0, 0, w, h);

        int thresh = (int) (255*percent);

        for(int i = 0; i < pix.length; i++){
            int a,b,g,r;
            a = pix[i];
            b = (a % 256) & 0x000000FF; a = a >> 8;
            g = (a % 256) & 0x000000FF; a = a >> 8;
            r = (a % 256) & 0x000000FF; a = a >> 8;

            if ( (  Math.pow(255-r, 1.5)
                        + Math.pow(255-g, 1.5)
                        + Math.pow(255-b, 1.5))/3
                    < Math.pow(255-thresh, 1.2)) {
                r = 255;
                g = 255;
                b = 255;
            } else {
                r = 0;
                g = 0;
                b = 0;
            }
            pix[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }

        bmap = bmap.copy(Config.ARGB_8888, true);
        bmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bmap;
    }


    // a pixel becomes bright if it or one of the offset positions around it passes the threshold
    public Bitmap thresholdImageAllowNeighbors(Bitmap bmap,
        int r1, int r2,
        int c1, int c2,
        float thresh, int channel) {
        // Output covers rows r1..r2 and columns c1..c2 inclusive. A pixel turns white as soon as
        // any of the nine source pixels in its 3 by 3 block, reached by flat offsets of ±1 and
        // ±width, has every selected channel above the cut-off. Unselected channels are ignored
        // and offsets outside the pixel array are skipped.
        int[] pix0 = new int[bmap.getWidth() * bmap.getHeight()];
        int[] pix = new int[(c2+1-c1) * (r2+1-r1)];
        int w = c2+1-c1;
        int h = r2+1-r1;

        bmap.getPixels(pix0, 0, bmap.getWidth(), 0, 0, bmap.getWidth(), bmap.getHeight());

        int thresh2 = (int) (255*thresh);

        int[] neighborOffset = new int[9];
        neighborOffset[0] = - bmap.getWidth() - 1;
        neighborOffset[1] = - bmap.getWidth();
        neighborOffset[2] = - bmap.getWidth() + 1;
        neighborOffset[3] = - 1;
        neighborOffset[4] = 0;
        neighborOffset[5] = 1;
        neighborOffset[6] = bmap.getWidth() - 1;
        neighborOffset[7] = bmap.getWidth();
        neighborOffset[8] = bmap.getWidth() + 1;

        int offs = r1 * bmap.getWidth();
        for(int i = 0; i < pix.length; i++) {
            int nrow = (int)Math.floor(i / w);
            // Maps output index i to the flat source index at row r1 + i / w and column c1 + i %
            // w.
            int pixPos = offs + nrow * bmap.getWidth() + c1 + (i % w);

            int j = 0;
            for (; j < neighborOffset.length; j++ ) {
                int index = pixPos + neighborOffset[j];
                if ( index < 0 || index >= pix0.length ) continue;

                int a,b,g,r;
                a = pix0[index];
                b = (a % 256) & 0x000000FF; a = a >> 8;
                g = (a % 256) & 0x000000FF; a = a >> 8;
                r = (a % 256) & 0x000000FF; a = a >> 8;

                if (((channel & RED_CHANNEL) == 0 || r > thresh2) && ((channel & GREEN_CHANNEL) == 0 || g > thresh2)
                        && ((channel & BLUE_CHANNEL) == 0 || b > thresh2)) {
                    r = 255;
                    g = 255;
                    b = 255;
                    pix[i] = (a << 24) | (r << 16) | (g << 8) | b;
                    break;
                }
            }

            // j reaches 9 only when no neighbour passed; the pixel is then black but keeps the
            // source pixel's alpha.
            if ( j == neighborOffset.length ) { // black
                pix[i] = ( pix0[pixPos] )  & 0xFF000000;
            }
        }

        bmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
        bmap.setPixels(pix, 0, w, 0, 0, w, h);

        return bmap;
    }

}
