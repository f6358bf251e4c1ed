/*
 * Shows the cells recorded in SignalState.history as a list of heading rows and two-line cell
 * rows, rebuilt by a Handler loop that ticks every second between onResume and onPause. On each
 * tick, refreshCellList checks whether the snapshot count has grown past lastUpdate. If it has, it
 * clears the static rows list and refills it through addRow, registered cells first and then
 * non-registered cells grouped by type. Each row is a map of format, strength, color, line1 and
 * line2 strings, and getCellDescription with the describe*Band helpers builds line2 from cell
 * identity and channel numbers. The SimpleAdapter made in onResume reads the same rows and picks a
 * layout for each row from its format value.
 */
package com.velrilia.andsignal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment listing the cells in SignalState.history, grouped under heading rows and
 * refreshed about once a second while refreshing is true.
 */
public class CellTowerFragment extends androidx.fragment.app.Fragment {
    /**
     * Kept from onCreateView so onResume can find the ListView, which means onResume relies on
     * onCreateView having run first.
     */
    View rootView;

    // cell strength and band details
    int lastUpdate = 0;
    /**
     * Created in onResume with no looper argument, so it is bound to the calling thread's looper
     * and refreshTask runs there. It stays null until the first onResume, which onPause checks
     * for.
     */
    Handler handler;
    /**
     * Self-reposting tick. onPause removes it by this reference, so it must be the same object
     * that was posted.
     */
    Runnable refreshTask;
    /**
     * Gate for the loop. A tick that finds it false returns before reposting, so the chain ends
     * even if a callback was already queued.
     */
    boolean refreshing = false;
    /**
     * Static, and replaced by a new instance on each onResume. addRow notifies whichever adapter
     * is current, and every instance reads the static rows list.
     */
    private static SimpleAdapter adapter;
    /**
     * Maps an LTE channel number to its band by walking fixed ranges, then derives the frequency
     * as base + (freqNum - min) * 0.1. Example: 1300 falls in 1200..1949, giving band 3 and base
     * 1805, so 1805 + 100 * 0.1 = 1815 and the text "LTE band 3 (1815 MHz)". Numbers in no range,
     * such as 5000 or any negative value, leave band at MAX_VALUE and give "".
     */
    private String describeLteBand(int freqNum) {
        String str = "";
        // MAX_VALUE marks that no range matched, and the check after the chain relies on it.
        int band = Integer.MAX_VALUE;
        int min = 0;
        double base = 0;
        double freqMHz;
        try {
            // The ranges are closed and none overlap, so the order of the checks does not change
            // the result. Some gaps are left between them, for example 10360..35999 and
            // 60140..65535.
            if ((freqNum >= 0) && (freqNum <= 599)) {
                min = 0;
                band = 1;
                base = 2110;
            } else
            if ((freqNum >= 600) && (freqNum <= 1199)) {
                min = 600;
                band = 2;
                base = 1930;
            } else
            if ((freqNum >= 1200) && (freqNum <= 1949)) {
                min = 1200;
                band = 3;
                base = 1805;
            } else
            if ((freqNum >= 1950) && (freqNum <= 2399)) {
                min = 1950;
                band = 4;
                base = 2110;
            } else
            if ((freqNum >= 2400) && (freqNum <= 2649)) {
                min = 2400;
                band = 5;
                base = 869;
            } else
            if ((freqNum >= 2650) && (freqNum <= 2749)) {
                min = 2650;
                band = 6;
                base = 875;
            } else
            if ((freqNum >= 2750) && (freqNum <= 3449)) {
                min = 2750;
                band = 7;
                base = 2620;
            } else
            if ((freqNum >= 3450) && (freqNum <= 3799)) {
                min = 3450;
                band = 8;
                base = 925;
            } else
            if ((freqNum >= 3800) && (freqNum <= 4149)) {
                min = 3800;
                band = 9;
                base = 1844.9;
            } else
            if ((freqNum >= 4150) && (freqNum <= 4749)) {
                min = 4150;
                band = 10;
                base = 2110;
            } else
            if ((freqNum >= 4750) && (freqNum <= 4949)) {
                min = 4750;
                band = 11;
                base = 1475.9;
            } else
            if ((freqNum >= 5010) && (freqNum <= 5179)) {
                min = 5010;
                band = 12;
                base = 729;
            } else
            if ((freqNum >= 5180) && (freqNum <= 5279)) {
                min = 5180;
                band = 13;
                base = 746;
            } else
            if ((freqNum >= 5280) && (freqNum <= 5379)) {
                min = 5280;
                band = 14;
                base = 758;
            } else
            if ((freqNum >= 5730) && (freqNum <= 5849)) {
                min = 5730;
                band = 17;
                base = 734;
            } else
            if ((freqNum >= 5850) && (freqNum <= 5999)) {
                min = 5850;
                band = 18;
                base = 860;
            } else
            if ((freqNum >= 6000) && (freqNum <= 6149)) {
                min = 6000;
                band = 19;
                base = 875;
            } else
            if ((freqNum >= 6150) && (freqNum <= 6449)) {
                min = 6150;
                band = 20;
                base = 791;
            } else
            if ((freqNum >= 6450) && (freqNum <= 6599)) {
                min = 6450;
                band = 21;
                base = 1495.9;
            } else
            if ((freqNum >= 6600) && (freqNum <= 7399)) {
                min = 6600;
                band = 22;
                base = 3510;
            } else
            if ((freqNum >= 7500) && (freqNum <= 7699)) {
                min = 7500;
                band = 23;
                base = 2180;
            } else
            if ((freqNum >= 7700) && (freqNum <= 8039)) {
                min = 7700;
                band = 24;
                base = 1525;
            } else
            if ((freqNum >= 8040) && (freqNum <= 8689)) {
                min = 8040;
                band = 25;
                base = 1930;
            } else
            if ((freqNum >= 8690) && (freqNum <= 9039)) {
                min = 8690;
                band = 26;
                base = 859;
            } else
            if ((freqNum >= 9040) && (freqNum <= 9209)) {
                min = 9040;
                band = 27;
                base = 852;
            } else
            if ((freqNum >= 9210) && (freqNum <= 9659)) {
                min = 9210;
                band = 28;
                base = 758;
            } else
            if ((freqNum >= 9660) && (freqNum <= 9769)) {
                min = 9660;
                band = 29;
                base = 717;
            } else
            if ((freqNum >= 9770) && (freqNum <= 9869)) {
                min = 9770;
                band = 30;
                base = 2350;
            } else
            if ((freqNum >= 9870) && (freqNum <= 9919)) {
                min = 9870;
                band = 31;
                base = 462.5;
            } else
            if ((freqNum >= 9920) && (freqNum <= 10359)) {
                min = 9920;
                band = 32;
                base = 1452;
            } else
            if ((freqNum >= 36000) && (freqNum <= 36199)) {
                min = 36000;
                band = 33;
                base = 1900;
            } else
            if ((freqNum >= 36200) && (freqNum <= 36349)) {
                min = 36200;
                band = 34;
                base = 2010;
            } else
            if ((freqNum >= 36350) && (freqNum <= 36949)) {
                min = 36350;
                band = 35;
                base = 1850;
            } else
            if ((freqNum >= 36950) && (freqNum <= 37549)) {
                min = 36950;
                band = 36;
                base = 1930;
            } else
            if ((freqNum >= 37550) && (freqNum <= 37749)) {
                min = 37550;
                band = 37;
                base = 1910;
            } else
            if ((freqNum >= 37750) && (freqNum <= 38249)) {
                min = 37750;
                band = 38;
                base = 2570;
            } else
            if ((freqNum >= 38250) && (freqNum <= 38649)) {
                min = 38250;
                band = 39;
                base = 1880;
            } else
            if ((freqNum >= 38650) && (freqNum <= 39649)) {
                min = 38650;
                band = 40;
                base = 2300;
            } else
            if ((freqNum >= 39650) && (freqNum <= 41589)) {
                min = 39650;
                band = 41;
                base = 2496;
            } else
            if ((freqNum >= 41590) && (freqNum <= 43589)) {
                min = 41590;
                band = 42;
                base = 3400;
            } else
            if ((freqNum >= 43590) && (freqNum <= 45589)) {
                min = 43590;
                band = 43;
                base = 3600;
            } else
            if ((freqNum >= 45590) && (freqNum <= 46589)) {
                min = 45590;
                band = 44;
                base = 703;
            } else
            if ((freqNum >= 46590) && (freqNum <= 46789)) {
                min = 46590;
                band = 45;
                base = 1447;
            } else
            if ((freqNum >= 46790) && (freqNum <= 54539)) {
                min = 46790;
                band = 46;
                base = 5150;
            } else
            if ((freqNum >= 54540) && (freqNum <= 55239)) {
                min = 54540;
                band = 47;
                base = 5855;
            } else
            if ((freqNum >= 55240) && (freqNum <= 56739)) {
                min = 55240;
                band = 48;
                base = 3550;
            } else
            if ((freqNum >= 56740) && (freqNum <= 58239)) {
                min = 56740;
                band = 49;
                base = 3550;
            } else
            if ((freqNum >= 58240) && (freqNum <= 59089)) {
                min = 58240;
                band = 50;
                base = 1432;
            } else
            if ((freqNum >= 59090) && (freqNum <= 59139)) {
                min = 59090;
                band = 51;
                base = 1427;
            } else
            if ((freqNum >= 59140) && (freqNum <= 60139)) {
                min = 59140;
                band = 52;
                base = 3300;
            } else
            if ((freqNum >= 65536) && (freqNum <= 66435)) {
                min = 65536;
                band = 65;
                base = 2110;
            } else
            if ((freqNum >= 66436) && (freqNum <= 67335)) {
                min = 66436;
                band = 66;
                base = 2110;
            } else
            if ((freqNum >= 67336) && (freqNum <= 67535)) {
                min = 67336;
                band = 67;
                base = 738;
            } else
            if ((freqNum >= 67536) && (freqNum <= 67835)) {
                min = 67536;
                band = 68;
                base = 753;
            } else
            if ((freqNum >= 67836) && (freqNum <= 68335)) {
                min = 67836;
                band = 69;
                base = 2570;
            } else
            if ((freqNum >= 68336) && (freqNum <= 68585)) {
                min = 68336;
                band = 70;
                base = 1995;
            } else
            if ((freqNum >= 68586) && (freqNum <= 68935)) {
                min = 68586;
                band = 71;
                base = 617;
            } else
            if ((freqNum >= 68936) && (freqNum <= 68985)) {
                min = 68936;
                band = 72;
                base = 461;
            } else
            if ((freqNum >= 68986) && (freqNum <= 69035)) {
                min = 68986;
                band = 73;
                base = 460;
            } else
            if ((freqNum >= 69036) && (freqNum <= 69465)) {
                min = 69036;
                band = 74;
                base = 1475;
            } else
            if ((freqNum >= 69466) && (freqNum <= 70315)) {
                min = 69466;
                band = 75;
                base = 1432;
            } else
            if ((freqNum >= 70316) && (freqNum <= 70365)) {
                min = 70316;
                band = 76;
                base = 1427;
            } else
            if ((freqNum >= 70366) && (freqNum <= 70545)) {
                min = 70366;
                band = 85;
                base = 728;
            }
            if (band != Integer.MAX_VALUE) {
                // The step is the float literal 0.1f widened to double. The (int) cast in the
                // format below drops the fraction, so band 9 at channel 3800 gives 1844.9 and
                // shows as 1844 MHz.
                freqMHz = base + (((double)freqNum - min) * 0.1f);
                // With the table above, every matched channel lands between 0 and 10000, the
                // highest being about 5925 MHz. The guard only matters if the table changes.
                if ((freqMHz > 0) && (freqMHz < 10000)) {
                    str = String.format("LTE band %d (%d MHz)", band, (int)freqMHz);
                }
            }
        } catch (Exception ex) { }
        // Empty on no match or on any exception. getCellDescription treats empty as the signal to
        // show the raw RF CH number instead.
        return str;
    }
    /**
     * Cached statically across all instances. describeGsmBand and describeUmtsBand fill it on
     * first use and keep querying TelephonyManager while it is still PHONE_TYPE_NONE.
     */
    static int phoneType = 0; // 1 = GSM, 2 = CDMA
    /**
     * Returns "(F MHz)" for GSM channels 0..124 as 935 + n * 0.2. Example: 62 gives "(947.4 MHz)".
     * Returns "" when the phone type is not GSM, or when the channel is outside 0..124.
     */
    private String describeGsmBand(int freqNum) {
        String str = "";
        double freqMHz;
        try {
            // Only asks the system when nothing is cached yet. This needs MainActivity.appContext
            // to be set; otherwise the exception is swallowed and "" is returned.
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                TelephonyManager telManager = (TelephonyManager) MainActivity.appContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (telManager != null) {
                    phoneType = telManager.getPhoneType(); // 0 = NONE, 1 = GSM, 2 = CDMA
                }
            }
            // CDMA, SIP or still-unknown phones get no frequency text, so the caller prints the
            // raw RF CH instead.
            if (phoneType != TelephonyManager.PHONE_TYPE_GSM) {
                return ""; // not GSM phone
            }
            // Channels 0..124 in 0.2 MHz steps above 935 reach at most 935 + 24.8 = 959.8, so the
            // check below passes for every channel in this range. Other channel numbers give "".
            if ((freqNum >= 0) && (freqNum <= 124)) {
                freqMHz = 935 + (freqNum * 0.2);
                if ((freqMHz >= 935) && (freqMHz < 1000)) {
                    str = String.format("(%.1f MHz)", freqMHz);
                }
            }
        } catch (Exception ex) { }
        return str;
    }
    /**
     * Maps a UMTS channel number to a band by the first matching range, then computes offset +
     * freqNum * 0.2 MHz. Example: 1600 matches 1537..1738, giving band 4 with offset 1805, so 1805
     * + 320 = 2125. With includeFrequencyDesc this reads "UMTS band 4 (2125 MHz)", and without it
     * just "UMTS band 4". Unmatched numbers give "".
     */
    private String describeUmtsBand(int freqNum, boolean includeFrequencyDesc) {
        String str = "";
        int offset = 0;
        int band = Integer.MAX_VALUE;
        try {
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                TelephonyManager telManager = (TelephonyManager)MainActivity.appContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (telManager != null) {
                    phoneType = telManager.getPhoneType(); // 0 = NONE, 1 = GSM, 2 = CDMA
                }
            }
            // Only a GSM phone gets UMTS band text. Every other type returns "", and the caller
            // then shows the raw "RF CH" number instead.
            if (phoneType != TelephonyManager.PHONE_TYPE_GSM) {
                return ""; // not GSM phone
            }
            // Unlike the LTE table, these ranges overlap: 4357..4458 contains 4387..4413, and
            // 9250..9550 overlaps both 9237..9387 and 9500..9600. The order of the checks
            // therefore decides the band, and reordering them changes results.
            if ((freqNum >= 10562) && (freqNum <= 10838)) {
                band = 1;
                offset = 0;
            } else if ((freqNum >= 9662) && (freqNum <= 9938)) {
                band = 2;
                offset = 0;
            } else if ((freqNum >= 1162) && (freqNum <= 1513)) {
                band = 3;
                offset = 1575;
            } else if ((freqNum >= 1537) && (freqNum <= 1738)) {
                band = 4;
                offset = 1805;
            } else if ((freqNum >= 4357) && (freqNum <= 4458)) {
                band = 5;
                offset = 0;
            } else if ((freqNum >= 4387) && (freqNum <= 4413)) {
                band = 6;
                offset = 0;
            } else if ((freqNum >= 2237) && (freqNum <= 2563)) {
                band = 7;
                offset = 2175;
            } else if ((freqNum >= 2937) && (freqNum <= 3088)) {
                band = 8;
                offset = 340;
            } else if ((freqNum >= 9237) && (freqNum <= 9387)) {
                band = 9;
                offset = 0;
            } else if ((freqNum >= 3112) && (freqNum <= 3388)) {
                band = 10;
                offset = 1490;
            } else if ((freqNum >= 3712) && (freqNum <= 3787)) {
                band = 11;
                offset = 736;
            } else if ((freqNum >= 3842) && (freqNum <= 3903)) {
                band = 12;
                offset = -37;
            } else if ((freqNum >= 4017) && (freqNum <= 4043)) {
                band = 13;
                offset = -55;
            } else if ((freqNum >= 4117) && (freqNum <= 4143)) {
                band = 14;
                offset = -63;
            } else if ((freqNum >= 712) && (freqNum <= 763)) {
                band = 19;
                offset = 735;
            } else if ((freqNum >= 4512) && (freqNum <= 4638)) {
                band = 20;
                offset = -109;
            } else if ((freqNum >= 862) && (freqNum <= 912)) {
                band = 21;
                offset = 1326;
            } else if ((freqNum >= 4662) && (freqNum <= 5038)) {
                band = 22;
                offset = 2580;
            } else if ((freqNum >= 5112) && (freqNum <= 5413)) {
                band = 25;
                offset = 910;
            } else if ((freqNum >= 5762) && (freqNum <= 5913)) {
                band = 26;
                offset = -291;
            } else if ((freqNum >= 6617) && (freqNum <= 6813)) {
                band = 32;
                offset = 131;
            } else if ((freqNum >= 9500) && (freqNum <= 9600)) {
                band = 33;
                offset = 0;
            } else if ((freqNum >= 10050) && (freqNum <= 10125)) {
                band = 34;
                offset = 0;
            } else if ((freqNum >= 9250) && (freqNum <= 9550)) {
                band = 35;
                offset = 0;
            } else if ((freqNum >= 9650) && (freqNum <= 9950)) {
                band = 36;
                offset = 0;
            } else if ((freqNum >= 9550) && (freqNum <= 9650)) {
                band = 37;
                offset = 0;
            } else if ((freqNum >= 12850) && (freqNum <= 13100)) {
                band = 38;
                offset = 0;
            } else if ((freqNum >= 9400) && (freqNum <= 9600)) {
                band = 39;
                offset = 0;
            } else if ((freqNum >= 11500) && (freqNum <= 12000)) {
                band = 40;
                offset = 0;
            }
            // MAX_VALUE here means no range matched, so the text stays empty.
            if (band != Integer.MAX_VALUE) {
                // Negative offsets still give positive results because those channels are in the
                // thousands. Band 20 at 4512 gives 902.4 - 109 = 793.4, shown as 793.
                double freqMHz = offset + (freqNum * 0.2);
                if ((freqMHz > 0) && (freqMHz < 10000)) {
                    // Chosen by getCellDescription: true for the registered cell, false for the
                    // others.
                    if (includeFrequencyDesc) {
                        str = String.format("UMTS band %d (%d MHz)", band, (int) freqMHz);
                    } else {
                        str = String.format("UMTS band %d", band);
                    }
                }
            }
        } catch (Exception ex) { }
        return str;
    }
    /**
     * Appends every unregistered cell of the given type, led by one heading taken from the
     * first such cell's networkType. Nothing at all is added when no cell matches.
     */
    private void addCellsOfType(CellHistory cellHistory, int type) {
        // general
        int ix;
        // Counts matches only so that the heading is added once, before the first matching cell.
        int count = 0;
        try {
            // Scans the whole snapshot with no 40-entry limit, unlike the loops in
            // refreshCellList.
            for (ix = 0; ix < cellHistory.snapshotSize; ix++) {
                if ((!cellHistory.snapshot[ix].registered) && (cellHistory.snapshot[ix].type == type)) {
                    if (count == 0) {
                        // The heading uses the first match's networkType followed by " cells". The
                        // networkType of later matches does not appear in any heading.
                        addRow("Heading", "-", "", cellHistory.snapshot[ix].networkType + " cells", "");
                    }
                    // Strength and colour come from the helper methods. line1 is the operator key,
                    // and line2 is the identity and band text.
                    addRow("All", getStrengthText(cellHistory.snapshot[ix]), getColorName(cellHistory.snapshot[ix]), cellHistory.snapshot[ix].operatorKey, getCellDescription(cellHistory.snapshot[ix]));
                    count++;
                }
            }
        } catch (Exception ex) { }
    }
    /**
     * Same as addCellsOfType, but also drops cells whose type equals excludedType. The caller
     * passes 0, so this removes the type-0 cells it already listed.
     */
    private void addCellsOfOtherType(CellHistory cellHistory, int excludedType, int type) {
        // non-registered cells of the given type, leaving out any of type excludedType
        int ix;
        // As in addCellsOfType, used only to place the heading before the first match.
        int count = 0;
        try {
            for (ix = 0; ix < cellHistory.snapshotSize; ix++) {
                    // With excludedType 0 and a type of 1..6, as refreshCellList passes them, the
                    // middle test never rejects a cell that the type test accepts. If type
                    // equalled excludedType, nothing would be added.
                    if ((!cellHistory.snapshot[ix].registered) && (cellHistory.snapshot[ix].type != excludedType) && (cellHistory.snapshot[ix].type == type)) {
                    if (count == 0) {
                        // The same heading text as addCellsOfType, taken from the first matching
                        // cell.
                        addRow("Heading", "-", "", cellHistory.snapshot[ix].networkType + " cells", "");
                    }
                    addRow("All", getStrengthText(cellHistory.snapshot[ix]), getColorName(cellHistory.snapshot[ix]), cellHistory.snapshot[ix].operatorKey, getCellDescription(cellHistory.snapshot[ix]));
                    count++;
                }
            }
        } catch (Exception ex) { }
    }
    /**
     * Treats MAX_VALUE and 0 as having no reading and shows "-". Any other value, for example -95,
     * is printed as "-95", and the row layout's strengthunit view sits next to it.
     */
    private String getStrengthText(CellInfo2 cellInfo) {
        String str = "";
        try {
            if ((cellInfo.signalDbm == Integer.MAX_VALUE) || (cellInfo.signalDbm == 0)) {
                str = "-";
            } else {
                str = String.format("%d", cellInfo.signalDbm);
            }
        } catch (Exception ex) { }
        return str;
    }
    /**
     * Turns the cell's colour int back into a word stored in the row map, and getView turns that
     * word into a colour again by matching these same words. MAX_VALUE or any other colour gives
     * "", which getView draws in white.
     */
    private String getColorName(CellInfo2 cellInfo) {
        String str = "";
        try {
            if (cellInfo.colour != Integer.MAX_VALUE) {
                if (cellInfo.colour == Color.GREEN) {
                    str = "green";
                } else
                if (cellInfo.colour == -1445619) {
                    str = "orange";
                } else
                if (cellInfo.colour == Color.RED) {
                    str = "red";
                }
            }
        } catch (Exception ex) { }
        return str;
    }
    /**
     * Builds line2 from an identity part and then a type-specific area code and channel part. A
     * cellId of MAX_VALUE or 0 empties the whole description. Example: a type 2 cell with cellId
     * 1234, extendedCellId at Long.MAX_VALUE, lac 56 and arfcn 62 on a GSM phone gives "CID: 1234
     * LAC: 56 (947.4 MHz)".
     */
    private String getCellDescription(CellInfo2 cellInfo) {
        String str = "";
        try {
            String cidDesc = "CID: ";
            String tacDesc = "TAC";
            String lacDesc = "LAC";
            // Type 3 only changes the label. It has no branch below, so its text ends after the
            // id.
            if (cellInfo.type == 3) { // CDMA cells are identified by System Id
                cidDesc = "System Id: ";
            }
            // Checked before anything is appended, so a cell without an id contributes an empty
            // line2.
            if ((cellInfo.cellId == Integer.MAX_VALUE) || (cellInfo.cellId == 0)) {
                return "";
            }
            // Long.MAX_VALUE means there is no extended id; any other value replaces cellId in the
            // text.
            if (cellInfo.extendedCellId != Long.MAX_VALUE) {
                str += cidDesc + cellInfo.extendedCellId;
            } else {
                str += cidDesc + cellInfo.cellId;
            }
            // Type 4 shows the LAC and passes the ARFCN to describeUmtsBand as the channel
            // number.
            if (cellInfo.type == 4) {
                // A missing LAC ends the text after the id.
                if (cellInfo.lac == Integer.MAX_VALUE) {
                    return str;
                }
                str += " " + lacDesc + ": " + cellInfo.lac;
                if ((cellInfo.cellId == Integer.MAX_VALUE) || (cellInfo.cellId == 0)) {
                    return str;
                }
                // Without a usable channel number, neither band text nor RF CH is added.
                if ((cellInfo.arfcn == Integer.MAX_VALUE) || (cellInfo.arfcn == 0)) {
                    return str;
                }
                String bandText;
                // Only the registered cell gets the frequency in its band text. Other cells show
                // the band alone.
                if (cellInfo.registered) {
                    bandText = describeUmtsBand(cellInfo.arfcn, true);
                } else {
                    // band only, without frequency, for cells that are not registered
                    bandText = describeUmtsBand(cellInfo.arfcn, false);
                }
                // Empty band text means no UMTS range matched or the phone is not GSM, so the raw
                // channel stays visible as RF CH.
                if (bandText.length() > 0) {
                    str += "\n" + bandText;
                } else {
                    str += " " + "RF CH: " + cellInfo.arfcn;
                }
            } else if (cellInfo.type == 1) {
                // A missing TAC ends the text after the id.
                if (cellInfo.tac == Integer.MAX_VALUE) {
                    return str;
                }
                // Type 1 shows the TAC. The LTE band lookup runs only for registered cells.
                str += " " + tacDesc + ": " + cellInfo.tac;
                if (!cellInfo.registered) {
                    // whichever connected cell description is being highlighted gets the detail
                    return str;
                }
                if ((cellInfo.cellId == Integer.MAX_VALUE) || (cellInfo.cellId == 0) || (cellInfo.arfcn == Integer.MAX_VALUE) || (cellInfo.arfcn == 0)) {
                    return str;
                }
                // For example, arfcn 1300 appends a new line reading "LTE band 3 (1815 MHz)",
                // while a number in a gap such as 5000 appends " RF CH: 5000" instead.
                String bandText = describeLteBand(cellInfo.arfcn);
                if (bandText.length() > 0) {
                    str += "\n" + bandText;
                } else {
                    str += " " + "RF CH: " + cellInfo.arfcn;
                }
            } else if (cellInfo.type == 2) {
                // A missing LAC ends the text after the id.
                if (cellInfo.lac == Integer.MAX_VALUE) {
                    return str;
                }
                str += " " + lacDesc + ": " + cellInfo.lac;
                if ((cellInfo.cellId == Integer.MAX_VALUE) || (cellInfo.cellId == 0) || (cellInfo.arfcn == Integer.MAX_VALUE) || (cellInfo.arfcn == 0)) {
                    return str;
                }
                // GSM text goes on the same line after a space, not on a new line as for types 1
                // and 4.
                String bandText = describeGsmBand(cellInfo.arfcn);
                if (bandText.length() > 0) {
                    str += " " + bandText;
                } else {
                    str += " " + "RF CH: " + cellInfo.arfcn;
                }
            } else if (cellInfo.type == 5) {
                // A missing LAC ends the text after the id.
                if (cellInfo.lac == Integer.MAX_VALUE) {
                    return str;
                }
                str += " " + lacDesc + ": " + cellInfo.lac;
                if ((cellInfo.cellId == Integer.MAX_VALUE) || (cellInfo.cellId == 0) || (cellInfo.arfcn == Integer.MAX_VALUE) || (cellInfo.arfcn == 0)) {
                    return str;
                }
                // Type 5 has no band lookup and always shows the raw channel once the checks above
                // pass.
                str += " " + "RF CH: " + cellInfo.arfcn;
            } else if (cellInfo.type == 6) {
                // A missing TAC ends the text after the id.
                if (cellInfo.tac == Integer.MAX_VALUE) {
                    return str;
                }
                str += " " + tacDesc + ": " + cellInfo.tac;
                // Unlike the other types, type 6 still prints "RF CH: 0" when arfcn is 0.
                // Only MAX_VALUE stops it.
                if ((cellInfo.cellId == Integer.MAX_VALUE) || (cellInfo.cellId == 0) || (cellInfo.arfcn == Integer.MAX_VALUE)) {
                    return str;
                }
                str += " " + "RF CH: " + cellInfo.arfcn;
            }
        } catch (Exception ex) { }
        return str;
    }
    /**
     * Static backing list shared by every adapter this class creates. refreshCellList clears and
     * refills it, and getView reads it by position, so its content outlives any one fragment
     * instance.
     */
    static ArrayList<HashMap<String, String>> rows = new ArrayList<>();
    /**
     * The keys stored here are the ones getView and the SimpleAdapter mapping read. rows.add runs
     * before the notify, so a row is kept even when adapter is still null and the notify throws
     * into the empty catch.
     */
    private static void addRow(String type, String strength, String color, String line1, String line2) {
        try {
            HashMap<String, String> newRow = new HashMap<>();
            newRow.put("format", type);
            newRow.put("strength", strength);
            newRow.put("color", color);
            newRow.put("line1", line1);
            newRow.put("line2", line2);
            rows.add(newRow);
            adapter.notifyDataSetChanged();
        } catch (Exception ex) { }
    }
    /**
     * Rebuilds rows from the current snapshot at most once per new snapshot count. Without a cell
     * monitor, it shows a permission message or leaves the list as it is. Otherwise it brackets
     * the read with setFrozen(true) and setFrozen(false), lists registered cells and then
     * non-registered cells by type, and records the count it used.
     */
    private void refreshCellList() {
        CellHistory cellHistory;
        int ix;
        try {
            // Both return paths skip updating lastUpdate, so the list is rebuilt once a monitor
            // exists.
            if (MainActivity.cellMonitor == null) {
                if (!MainActivity.permissionHandler.locationGranted) {
                    rows.clear();
                    // Replaces any earlier content with two full-width message rows, rewritten on
                    // each tick while permission is missing.
                    addRow("FullWidth", "", "", "Signal: permission not granted", "");
                    addRow("FullWidth", "", "", "Unable to retrieve signal information", "");
                    return;
                }
                return;
            }
            // snapshotCount is compared with the value saved at the end of the last rebuild. If it
            // has not grown, the tick does nothing; with lastUpdate at 0, a count of 0 is also
            // skipped.
            if (SignalState.history.snapshotCount <= lastUpdate) { return; } // nothing new
            cellHistory = null;
            try {
                cellHistory = SignalState.history;
                // The history stays frozen from here until after lastUpdate is saved.
                cellHistory.setFrozen(true);
            } catch (Exception ex) { }
            try {
                // Cleared in place rather than replaced, because the adapter holds this same list
                // object.
                rows.clear();
                int cellCount = 0;
                int cellCountTotal = 0;
                int cellTypeFirst = 0;
                boolean sameType = true;
                // Counts registered cells among the first 40 snapshot entries. sameType
                // compares only the first two registered cells.
                for (ix = 0; (ix < cellHistory.snapshotSize) && (ix < 40); ix++) {
                    if (cellHistory.snapshot[ix].registered) {
                        cellCountTotal++;
                        if (cellCountTotal == 1) {
                            cellTypeFirst = cellHistory.snapshot[ix].type;
                        } else if (cellCountTotal == 2) {
                            sameType = cellHistory.snapshot[ix].type == cellTypeFirst;
                        }
                    }
                }
                // sameType stays true when there are zero or one registered cells, so those cases
                // also take this branch.
                if (sameType) {
                    for (ix = 0; (ix < cellHistory.snapshotSize) && (ix < 40); ix++) {
                        if (cellHistory.snapshot[ix].registered) {
                            if (cellCount == 0) {
                                // The heading is singular or plural by the total count. With
                                // cellCountTotal at 2 it reads "<networkType> - registered cells",
                                // using the first registered cell's networkType.
                                if (cellCountTotal == 1) {
                                    addRow("Heading", "", "", cellHistory.snapshot[ix].networkType + " - registered cell", "");
                                } else {
                                    addRow("Heading", "", "", cellHistory.snapshot[ix].networkType + " - registered cells", "");
                                }
                            }
                            addRow("All", getStrengthText(cellHistory.snapshot[ix]), getColorName(cellHistory.snapshot[ix]), cellHistory.snapshot[ix].operatorKey, getCellDescription(cellHistory.snapshot[ix]));
                            cellCount++;
                        }
                    }
                    if (cellCount == 0) {
                        // no registered cells
                        addRow("Heading", "", "", "Registered cells", "");
                        String description = "None";
                        // Below Android 10 the text stays "None" without any checks.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // Android 10 and later: explain missing location permission or location being off
                            int fineLocation = ActivityCompat.checkSelfPermission(MainActivity.appContext, Manifest.permission.ACCESS_FINE_LOCATION);
                            if (fineLocation != PackageManager.PERMISSION_GRANTED) {
                                description = "Unknown (location permission required)";
                            } else {
                                if (!MainActivity.isLocationEnabled(MainActivity.appContext)) {
                                    description = "Unknown (location needs to be turned on)";
                                } else {
                                    description = "None";
                                }
                            }
                        }
                        // A full-width row carrying only the explanation text.
                        addRow("FullWidth", "", "", description, "");
                    }
                    // Reset so that the type-0 group gets its own heading.
                    cellCount = 0;
                    for (ix = 0; (ix < cellHistory.snapshotSize) && (ix < 40); ix++) {
                        if ((!cellHistory.snapshot[ix].registered) && (cellHistory.snapshot[ix].type == 0)) {
                            if (cellCount == 0) {
                                // This heading is the bare networkType, without the " cells"
                                // suffix the other groups get.
                                addRow("Heading", "", "", cellHistory.snapshot[ix].networkType, "");
                            }
                            addRow("All", getStrengthText(cellHistory.snapshot[ix]), getColorName(cellHistory.snapshot[ix]), cellHistory.snapshot[ix].operatorKey, getCellDescription(cellHistory.snapshot[ix]));
                            cellCount++;
                        }
                    }
                    // remaining non-registered cells, grouped by type
                    addCellsOfOtherType(cellHistory, 0, 6);
                    addCellsOfOtherType(cellHistory, 0, 1);
                    addCellsOfOtherType(cellHistory, 0, 2);
                    addCellsOfOtherType(cellHistory, 0, 3);
                    addCellsOfOtherType(cellHistory, 0, 4);
                    addCellsOfOtherType(cellHistory, 0, 5);
                } else {
                    // For mixed registered types, one generic heading is used and each row's line1
                    // is prefixed with its networkType.
                    for (ix = 0; (ix < cellHistory.snapshotSize) && (ix < 40); ix++) {
                        if (cellHistory.snapshot[ix].registered) {
                            if (cellCount == 0) {
                                addRow("Heading", "", "", "Registered cells", "");
                            }
                            addRow("All", getStrengthText(cellHistory.snapshot[ix]), getColorName(cellHistory.snapshot[ix]), cellHistory.snapshot[ix].networkType + ": " + cellHistory.snapshot[ix].operatorKey, getCellDescription(cellHistory.snapshot[ix]));
                            cellCount++;
                        }
                    }
                    if (cellCount == 0) {
                        // no registered cells
                        addRow("Heading", "", "", "Registered cells", "");
                        addRow("FullWidth", "", "", "None", "");
                    }
                    // The calls cover types 6 and 1..5 only, so non-registered type-0 cells are
                    // not listed in this branch.
                    addCellsOfType(cellHistory, 6);
                    addCellsOfType(cellHistory, 1);
                    addCellsOfType(cellHistory, 2);
                    addCellsOfType(cellHistory, 3);
                    addCellsOfType(cellHistory, 4);
                    addCellsOfType(cellHistory, 5);
                }
                // One more notify after the whole list is rebuilt, on top of the one addRow makes
                // for each row.
                adapter.notifyDataSetChanged();
            } catch (Exception ex) { }
            // Saved even if building the rows threw, so a failing snapshot is not retried until
            // the count grows.
            lastUpdate = cellHistory.snapshotCount;
            // Releases the history frozen above.
            cellHistory.setFrozen(false);
        } catch (Exception ex) { }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching, since the fragment framework adds the returned view to
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_cell_tower, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // A new adapter is made on each resume over the same static rows, so rows from before
            // the pause show again at once. lastUpdate is kept, so they are not rebuilt until the
            // snapshot count grows.
            adapter = new SimpleAdapter(MainActivity.appContext, rows,
                    R.layout.main_item_two_line_row,
                    new String[]{"format", "line1", "line2"},
                    new int[]{R.id.format, R.id.text1, R.id.text2})
            {
                // support for custom view with different formatting
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Every branch below inflates a fresh view and ignores convertView, so a
                    // recycled heading view is never reused for a cell row or the other way round.
                    View v = convertView;
                    try {
                        HashMap<String, String> entry = rows.get(position);
                        if (entry != null) {
                            // Matching the plain word "FullWidth" tests for the whole string. Such
                            // rows reuse the two-line layout but hide line2 and the strength unit.
                            if (entry.get("format").matches("FullWidth")) {
                                LayoutInflater vi = (LayoutInflater)MainActivity.currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                v = vi.inflate(R.layout.main_item_two_line_row, parent, false);
                                TextView tt = v.findViewById(R.id.text1);
                                if(tt != null) {
                                    tt.setText(entry.get("line1"));
                                }
                                tt = v.findViewById(R.id.text2);
                                if(tt != null) {
                                    tt.setVisibility(View.GONE);
                                }
                                tt = v.findViewById(R.id.strengthunit);
                                if(tt != null) {
                                    tt.setVisibility(View.GONE);
                                }
                                return v;
                            }
                            if (entry.get("format").matches("Heading")) {
                                LayoutInflater vi = (LayoutInflater)MainActivity.currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                // Headings use their own layout and show only line1.
                                v = vi.inflate(R.layout.main_item_header, parent, false);
                                TextView tt = v.findViewById(R.id.text1);
                                if(tt != null) {
                                    tt.setText(entry.get("line1"));
                                }
                                return v;
                            } else {
                                LayoutInflater vi = (LayoutInflater)MainActivity.currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                // Any other format, in practice "All", gets strength, colour and
                                // both text lines.
                                v = vi.inflate(R.layout.main_item_two_line_row, parent, false);
                                if(v != null) {
                                    TextView tt = v.findViewById(R.id.strength);
                                    if(tt != null) {
                                        tt.setText(entry.get("strength"));
                                        TextView unit = v.findViewById(R.id.strengthunit);
                                        if(unit != null) {
                                            // White is the default for an empty or unknown colour
                                            // name, such as the "" getColorName returns for
                                            // unmatched colours.
                                            int colour = Color.WHITE;
                                            if (entry.get("color").contains("red")) {
                                                colour = Color.RED;
                                            } else if (entry.get("color").contains("orange")) {
                                                // The same constant getColorName maps to "orange".
                                                colour = -1445619;
                                            } else if (entry.get("color").contains("green")) {
                                                colour = Color.GREEN;
                                            }
                                            // value and unit share the colour
                                            tt.setTextColor(colour);
                                            unit.setTextColor(colour);
                                        }
                                    }
                                    tt = v.findViewById(R.id.text1);
                                    if(tt != null) {
                                        tt.setText(entry.get("line1"));
                                    }
                                    tt = v.findViewById(R.id.text2);
                                    if(tt != null) {
                                        tt.setVisibility(View.VISIBLE);
                                        tt.setText(entry.get("line2"));
                                    }
                                }
                                return v;
                            }
                        }
                    } catch (Exception ex) { }
                    // Reached when the row map is null or a lookup throws. The base SimpleAdapter
                    // then binds format, line1 and line2 to R.id.format, text1 and text2.
                    return super.getView(position, convertView, parent);
                }
            };
            // Needs rootView from onCreateView. If that lookup throws, the catch also skips
            // starting the refresh loop.
            ListView listView = rootView.findViewById(R.id.list);
            listView.setAdapter(adapter);

            // cause periodic refresh
            handler = new Handler();
            // Runs refreshCellList on the handler's thread once per tick and schedules the next
            // tick itself.
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!refreshing) {
                            return;
                        }
                        refreshCellList();
                    } catch (Exception ex) { }
                    // Reposts itself every 1000 ms, even after a failed refresh, so only the
                    // refreshing check above ends the chain.
                    handler.postDelayed(this, 1000L);
                }
            };
            // Set before the first post so that the first run proceeds.
            refreshing = true;
            // A delay of 0 queues the first refresh on the handler's thread rather than running it
            // inside onResume.
            handler.postDelayed(refreshTask, 0);
        } catch (Exception ex) { }
    }
    @Override
    public void onPause() {
        // Clearing this flag and removing the posted callback stop the refresh loop.
        refreshing = false;
        // handler is null if onResume has never reached the point of creating it.
        if (handler != null)
            handler.removeCallbacks(refreshTask);
        super.onPause();
    }

    /**
     * Only delegates to the base class. The refresh loop has already been stopped in onPause, and
     * the static rows list and adapter outlive the instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
